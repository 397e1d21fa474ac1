package kd.scm.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按条件加载单据
 */
public class ORMUtil {

    public static DynamicObject[] load(String entityName, String selectFields, Map<String, Map<String, Object>> params) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
