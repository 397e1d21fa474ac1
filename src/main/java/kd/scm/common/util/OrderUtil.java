/*
 * Reads and writes purchase orders (pur_order) through their order line ids (poentryid).
 * updateOrderLines loads the orders holding the given lines and lets a caller-supplied setter
 * apply a total to each matching line. updateOrderCfmStatus derives each order's confirm status
 * from audited shipping lines. updateMalOrderByOrder copies confirm and logistics status from
 * orders to their source mall orders. Each writing method saves its bills at the end in one call.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 采购订单
 */
public class OrderUtil {

    /** 含这些订单行（poentryid）的采购订单 */
    public static DynamicObject[] getOrdersByPoEntryIdS(String selector, Set<String> poEntryIds) {
        return BusinessDataServiceHelper.load("pur_order", selector,
                new QFilter("materialentry.poentryid", "in", poEntryIds).toArray());
    }

    /** 按订单行（poentryid）把合计写到采购订单行上并保存订单 */
    public static void updateOrderLines(Map<String, BigDecimal> totals, String selector,
            BiConsumer<DynamicObject, BigDecimal> setter) {
        // The selector decides which fields are loaded. It must cover poentryid and whatever the
        // setter uses, as AfterSaleUtil does with sumrefundqty.
        DynamicObject[] orders = getOrdersByPoEntryIdS(selector, totals.keySet());
        for (DynamicObject order : orders) {
            for (DynamicObject line : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal total = totals.get(line.getString("poentryid"));
                // Lines of a loaded order whose id has no total are left untouched.
                if (total != null) {
                    setter.accept(line, total);
                }
            }
        }
        SaveServiceHelper.save(orders);
    }

    /** 订单有行存在已审核的发货单行时为已确认（B），否则为未确认，并保存 */
    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        Set<String> lineIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            order.getDynamicObjectCollection("materialentry").forEach(line -> lineIds.add(line.getString("poentryid")));
        }
        // Only lines on audited shipping bills (C) whose entry status is not E count. A line
        // shipped only on a saved bill leaves its order unconfirmed.
        QFilter filter = new QFilter("materialentry.poentryid", "in", lineIds).and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
                .and("materialentry.entrystatus", "!=", "E");
        Set<String> audited = new HashSet<>(16);
        QueryServiceHelper.query("scp_saloutstock", "materialentry.poentryid poentryid", filter.toArray())
                .forEach(row -> audited.add(row.getString("poentryid")));
        for (DynamicObject order : orders) {
            boolean confirmed = order.getDynamicObjectCollection("materialentry").stream()
                    .anyMatch(line -> audited.contains(line.getString("poentryid")));
            // One matching line is enough to mark the whole order confirmed.
            order.set("cfmstatus", confirmed ? "B" : ConfirmStatusEnum.UNCONFIRM.getVal());
        }
        SaveServiceHelper.save(orders);
    }

    /** Mall orders (the mal_order bills whose id is an order's srcbillid) take the confirm and logistics status of their order. */
    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        Map<Long, DynamicObject> orderByMalId = new HashMap<>();
        for (DynamicObject order : orders) {
            // Orders that share one srcbillid overwrite each other here, so the last of them sets
            // that mall order's status.
            orderByMalId.put(order.getLong("srcbillid"), order);
        }
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "cfmstatus,logstatus",
                new QFilter("id", "in", orderByMalId.keySet()).toArray());
        for (DynamicObject malOrder : malOrders) {
            DynamicObject order = orderByMalId.get(malOrder.getLong("id"));
            malOrder.set("cfmstatus", order.getString("cfmstatus"));
            malOrder.set("logstatus", order.getString("logstatus"));
        }
        SaveServiceHelper.save(malOrders);
    }
}
