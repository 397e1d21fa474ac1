package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 可用数量
 */
public class ScpAvailableStockBasicQtyHelper {

    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParam) {
        throw new UnsupportedOperationException("pending: push");
    }

    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> srcEntryIds) {
        throw new UnsupportedOperationException("pending: check");
    }
}
