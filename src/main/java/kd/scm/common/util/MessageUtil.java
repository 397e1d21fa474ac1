/*
 * Gives the name of a referenced object on a bill. The result is an empty string when the
 * reference or its name is missing.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息
 */
public class MessageUtil {

    /** The name of the object the field refers to; empty when none. */
    public static String getDisplayName(DynamicObject bill, String field) {
        DynamicObject ref = bill.getDynamicObject(field);
        String name = ref == null ? null : ref.getString("name");
        return name == null ? "" : name;
    }
}
