/*
 * Helpers for delivery notes (scp_saloutstock): summing a field of delivery rows per purchase
 * order line, reading two system parameters, and reloading bills by id. getPoEntryIdBasicQtyMap
 * and ScpScDataHandleHelper both total through sumByPoEntryId. That method puts a zero in for
 * every requested line first, so a line with no remaining rows still gets a total.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货单
 */
public class ScpSalOutStockBillHelper {

    /** 单据所涉订单行上全部发货单行（status 不为空时仅该状态的单据）的基本数量合计，无行时为零 */
    public static Map<String, BigDecimal> getPoEntryIdBasicQtyMap(DynamicObject[] bills, BillStatusEnum status) {
        // A null status adds no status condition, so rows of bills in every status are counted.
        QFilter filter = status == null ? null : new QFilter("billstatus", "=", status.getVal());
        // Only the keys of the bill's order-line map are used. The totals come from the database,
        // so they include other delivery notes on the same lines.
        return sumByPoEntryId(SaloutUtil.getPoEntryIdQtyMap(bills).keySet(), "basicqty", filter);
    }

    /** 系统参数 autoextentrypro 配置的自动抽取字段（字段标识 -> 字段标识），未配置时为空 */
    @SuppressWarnings("unchecked")
    public static Map<String, String> assembleAutoExtEntryPro() {
        String value = ParamUtil.getParamValue("autoextentrypro", null);
        // The parameter holds a JSON object; a blank value yields an empty map without parsing.
        return StringUtils.isBlank(value) ? new HashMap<>(0) : SerializationUtils.fromJsonString(value, Map.class);
    }

    /** The consumption moment (system parameter consumemoment); null when it is not set. */
    public static String getConsumeMoment() {
        return ParamUtil.getParamValue("consumemoment", null);
    }

    /** 从库中重新加载单据（id、单号），供场景处理 */
    public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] bills) {
        // Only the primary keys of the passed objects are used; the returned objects hold just id
        // and billno as saved in the database.
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return Arrays.asList(BusinessDataServiceHelper.load("scp_saloutstock", "id,billno",
                new QFilter("id", "in", ids).toArray()));
    }

    /** 各订单行上发货单行（分录状态非 E，且满足 filter）某字段的合计，无行时为零 */
    static Map<String, BigDecimal> sumByPoEntryId(Set<String> poEntryIds, String field, QFilter filter) {
        Map<String, BigDecimal> totals = new HashMap<>(poEntryIds.size());
        // Pre-filling zero keeps lines without matching rows in the result; for example, a line
        // whose only delivery row is voided maps to 0 rather than being absent.
        poEntryIds.forEach(id -> totals.put(id, BigDecimal.ZERO));
        // Rows with entry status E are left out of every total.
        QFilter rows = new QFilter("materialentry.poentryid", "in", poEntryIds).and("materialentry.entrystatus", "!=", "E");
        if (filter != null) {
            rows.and(filter);
        }
        for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock",
                "materialentry.poentryid poentryid, materialentry." + field + " total", rows.toArray())) {
            // Each row's value is added to the running total; two rows of 3 and 4 on one line give
            // 0 + 3 + 4 = 7.
            totals.merge(row.getString("poentryid"), row.getBigDecimal("total"), BigDecimal::add);
        }
        return totals;
    }
}
