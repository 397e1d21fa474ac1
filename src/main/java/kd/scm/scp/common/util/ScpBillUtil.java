package kd.scm.scp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 协同单据
 */
public class ScpBillUtil {

    public static void updateEntryBasicQtyByLineIndex(DynamicObject entry) {
        throw new UnsupportedOperationException("pending: delivery");
    }
}
