package kd.scm.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料
 */
public class MaterialUtil {

    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, long orgId, String selectFields) {
        throw new UnsupportedOperationException("pending: delivery");
    }
}
