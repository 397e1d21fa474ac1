package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购订单
 */
public class OrderUtil {

    public static DynamicObject[] getOrdersByPoEntryIdS(String selector, Set<String> poEntryIds) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    /** Mall orders (srcbilltype mal_order, srcbillid) take the confirm and logistics status of their order. */
    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        Map<Long, DynamicObject> orderByMalId = new HashMap<>();
        for (DynamicObject order : orders) {
            if ("mal_order".equals(order.getString("srcbilltype"))) {
                orderByMalId.put(order.getLong("srcbillid"), order);
            }
        }
        if (orderByMalId.isEmpty()) {
            return;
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
