package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发货单
 */
public class SaloutUtil {

    public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
