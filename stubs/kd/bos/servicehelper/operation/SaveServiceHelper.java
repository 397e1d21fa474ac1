// Stand-in for the platform: saves bills to the store (new ids for bills and rows without).
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Store.save(bill);
        }
    }
}
