package kd.scm.common.checkmapping;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账映射
 */
public class PurCheckMappingUtils {

    public static Set<String> getDeductBill() {
        throw new UnsupportedOperationException("pending: check");
    }

    public static StringBuilder validateDeduction(List<DynamicObject> bills, String entryKey, String suffix) {
        throw new UnsupportedOperationException("pending: check");
    }
}
