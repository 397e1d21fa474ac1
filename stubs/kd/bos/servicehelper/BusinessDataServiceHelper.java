// Stand-in for the platform: bills read from and created for the store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    /** Whole bills that have a (flattened) row passing the filters; the select list is not narrowed. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] bills = Store.load(entityName, new QFilter("id", "=", pk).toArray());
        return bills.length == 0 ? null : bills[0];
    }
}
