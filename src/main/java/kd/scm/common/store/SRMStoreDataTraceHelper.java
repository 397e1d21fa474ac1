/*
 * Saves the given bills through the platform save service in one call and adds no checks of its
 * own.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据保存
 */
public class SRMStoreDataTraceHelper {

    /** Saves the bills. */
    public static void saveStoreData(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }
}
