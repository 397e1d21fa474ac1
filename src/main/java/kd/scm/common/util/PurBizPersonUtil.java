package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务员
 */
public class PurBizPersonUtil {

    public static DynamicObject getPerson(Object pk) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
