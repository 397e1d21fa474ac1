// Stand-in for the platform: deletes the matching bills from the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
