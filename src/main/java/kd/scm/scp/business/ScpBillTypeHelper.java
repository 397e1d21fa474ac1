package kd.scm.scp.business;

import java.util.Set;

/**
 * 单据类型
 */
public class ScpBillTypeHelper {

    public static Set<Long> assembleSelectRowIds(String listSelectedRowCollection) {
        throw new UnsupportedOperationException("pending: push");
    }
}
