/*
 * Queries one business person by id. It returns the id, number, name and the linked user's id
 * under the alias userId, or null when no row matches.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务员
 */
public class PurBizPersonUtil {

    /** The business person (bd_operator) with this id, with its user's id as userId; null when none. */
    public static DynamicObject getPerson(Object pk) {
        DynamicObjectCollection persons = QueryServiceHelper.query("bd_operator", "id,number,name,user userId",
                new QFilter("id", "=", pk).toArray());
        return persons.isEmpty() ? null : persons.get(0);
    }
}
