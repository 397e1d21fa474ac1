/*
 * Fills a bill field with the current user's business person (scp_bizperson with status C) when
 * the bill has none. The person is looked up once for all bills. With no match nothing changes,
 * and with several matches the first one returned is used. The emptiness test reads field, while
 * the id is written to idField.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 供应商联系人
 */
public class PurSupplierContacterUtils {

    /** The current user's active business person, set (by id) on each bill whose field is empty. */
    public static void setSupplierContacter(ExtendedDataEntity[] entities, String field, String idField) {
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and("status", "=", "C");
        DynamicObjectCollection persons = QueryServiceHelper.query("scp_bizperson", "id", filter.toArray());
        if (persons.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            if (entity.getDataEntity().get(field) == null) {
                entity.getDataEntity().set(idField, persons.get(0).getLong("id"));
            }
        }
    }
}
