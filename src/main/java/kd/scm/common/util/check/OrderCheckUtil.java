package kd.scm.common.util.check;

import java.util.List;
import java.util.Map;

/**
 * 订单核对单
 */
public class OrderCheckUtil {

    public static void updateOrderCheckentry(String entityName, Map<String, Map<String, Object>> params) {
        throw new UnsupportedOperationException("pending: check");
    }

    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String operationKey) {
        throw new UnsupportedOperationException("pending: check");
    }
}
