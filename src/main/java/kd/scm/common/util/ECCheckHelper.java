package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子对账核算记录
 */
public class ECCheckHelper {

    public static void writeBackTobeDeleteMalstatdataidByAdd(DynamicObject[] invoices) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static void writeBackTobeDeleteMalstatdataidByDelete(DynamicObject[] invoices) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
