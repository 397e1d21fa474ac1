package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息
 */
public class MessageUtil {

    public static String getDisplayName(DynamicObject bill, String field) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
