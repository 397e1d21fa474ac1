package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * 协同订单
 */
public class ScpOrderBillHelper {

    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum status) {
        throw new UnsupportedOperationException("pending: delivery");
    }

    public static Map<Long, Boolean> executeRemoteVerifyCanDeliverySchedule(List<ListSelectedRow> selectedRows) {
        throw new UnsupportedOperationException("pending: push");
    }

    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        throw new UnsupportedOperationException("pending: push");
    }
}
