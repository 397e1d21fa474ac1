package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 售后
 */
public class AfterSaleUtil {

    public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection requests) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
