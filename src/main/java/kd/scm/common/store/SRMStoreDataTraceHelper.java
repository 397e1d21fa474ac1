package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据保存
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
