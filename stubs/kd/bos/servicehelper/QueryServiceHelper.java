// Stand-in for the platform: queries over the store. A query that names an entry field
// returns one row per entry row, header fields repeated; the filters are tested on those rows.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, "id", filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy).stream().map(Row::new).toList());
    }
}
