package kd.scm.common.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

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

    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
