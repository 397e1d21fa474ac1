package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数据
 */
public class DynamicObjectUtil {

    public static List<String> getProVal2List(DynamicObject[] bills, String entryKey, String field) {
        throw new UnsupportedOperationException("pending: check");
    }

    public static String getSelectfields(String entityName, boolean withEntry) {
        throw new UnsupportedOperationException("pending: invoice");
    }

    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey, boolean withSubEntry) {
        throw new UnsupportedOperationException("pending: invoice");
    }
}
