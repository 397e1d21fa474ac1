/*
 * Looks up the inventory information of materials within one creating organisation and indexes the
 * rows by master material id. masterid is always added to the selected fields so it can serve as
 * the key.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料
 */
public class MaterialUtil {

    /** 组织下物料的库存信息（bd_materialinventoryinfo），按物料 id 索引 */
    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId, String selectFields) {
        QFilter filter = new QFilter("masterid", "in", materialIds).and("createorg", "=", orgId);
        Map<Object, DynamicObject> result = new HashMap<>(materialIds.size());
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", selectFields + ",masterid",
                filter.toArray())) {
            // Keys are Long, so callers must look up with Long values.
            result.put(info.getLong("masterid"), info);
        }
        return result;
    }
}
