/*
 * Links purchase order lines to their deliveries. One method writes shipped base quantities back
 * onto order lines. The others decide which selected order lines already have delivery schedules:
 * bill-level selections are expanded into all their lines, every line starts as false, and a line
 * becomes true when a scp_scheduledelivery row names it as its source entry. verifyCanSalOutStock
 * keeps only the true lines and attaches the refusal message. Both lookups query the database, so
 * they see saved data only.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * 协同订单
 */
public class ScpOrderBillHelper {

    /** 回写订单行发货基本数量及按行数量/基本数量比例换算的数量：SAVE 关联发货，AUDIT 累计发货 */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum status) {
        // Any status other than AUDIT, including null, writes the relate* fields rather than the
        // cumulative sum* fields.
        boolean audit = status == BillStatusEnum.AUDIT;
        OrderUtil.updateOrderLines(poEntryBasicQtyMap,
                "materialentry.poentryid,materialentry.qty,materialentry.basicqty,materialentry.relateoutstockbaseqty,"
                        + "materialentry.relateoutstockqty,materialentry.sumoutstockbaseqty,materialentry.sumoutstockqty", (line, baseQty) -> {
                    BigDecimal qty = ScpAvailableStockBasicQtyHelper.convert(baseQty, line.getBigDecimal("qty"), line.getBigDecimal("basicqty"));
                    line.set(audit ? "sumoutstockbaseqty" : "relateoutstockbaseqty", baseQty);
                    line.set(audit ? "sumoutstockqty" : "relateoutstockqty", qty);
                });
    }

    /**
     * Per selected order line id (a selected row without an entry id stands for every line of its
     * bill): true when a delivery schedule row already comes from that line.
     */
    public static Map<Long, Boolean> executeRemoteVerifyCanDeliverySchedule(List<ListSelectedRow> selectedRows) {
        Map<Long, Boolean> result = new HashMap<>(selectedRows.size());
        // Primary keys of bills selected as a whole, without an entry key; their lines are looked
        // up below.
        Set<Object> wholeBills = new HashSet<>(4);
        for (ListSelectedRow row : selectedRows) {
            if (row.getEntryPrimaryKeyValue() != null) {
                // Every known line starts as false, so lines without a schedule still appear in
                // the result.
                result.put(Long.valueOf(row.getEntryPrimaryKeyValue().toString()), Boolean.FALSE);
            } else {
                wholeBills.add(row.getPrimaryKeyValue());
            }
        }
        // The query is skipped when no whole bill was selected, which avoids an in filter over an
        // empty set.
        if (!wholeBills.isEmpty()) {
            for (DynamicObject line : QueryServiceHelper.query("pur_order", "materialentry.id entryid",
                    new QFilter("id", "in", wholeBills).toArray())) {
                // Lines of whole bills are added under their entry id; a line that was also
                // selected on its own is simply set to false again.
                result.put(line.getLong("entryid"), Boolean.FALSE);
            }
        }
        if (!result.isEmpty()) {
            // One query covers all collected line ids; several schedule rows from the same line
            // mark it true only once.
            for (DynamicObject scheduleRow : QueryServiceHelper.query("scp_scheduledelivery",
                    "materialentry.srcentryid srcentryid", new QFilter("materialentry.srcentryid", "in", result.keySet()).toArray())) {
                result.put(scheduleRow.getLong("srcentryid"), Boolean.TRUE);
            }
        }
        // An empty selection returns an empty map without any query.
        return result;
    }

    /** The selected order lines that already have a delivery schedule: they ship through the schedule. */
    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        ScpVerifyResult result = new ScpVerifyResult();
        // Entries mapped to false are dropped, so data holds only the lines that must ship through
        // their schedule.
        executeRemoteVerifyCanDeliverySchedule(selectedRows).forEach((entryId, scheduled) -> {
            if (scheduled) {
                result.getData().add(entryId);
            }
        });
        // The message is set whether or not any line is blocked; only data tells the two cases
        // apart.
        result.setMessage(ResManager.loadKDString("已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。",
                "ScpOrderBillHelper_0", "scm-scp-business"));
        return result;
    }
}
