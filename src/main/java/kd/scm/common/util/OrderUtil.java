package kd.scm.common.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购订单
 */
public class OrderUtil {

    /** 含这些订单行（poentryid）的采购订单 */
    public static DynamicObject[] getOrdersByPoEntryIdS(String selector, Set<String> poEntryIds) {
        return BusinessDataServiceHelper.load("pur_order", selector,
                new QFilter("materialentry.poentryid", "in", poEntryIds).toArray());
    }

    public static void updateOrderCfmStatus(DynamicObject[] orders, List<String> poEntryIds) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    public static void updateMalOrderByOrder(DynamicObject[] orders) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
