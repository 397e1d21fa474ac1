package kd.scm.scp.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * 协同订单
 */
public class ScpOrderBillHelper {

    /** 回写订单行发货基本数量及按行数量/基本数量比例换算的数量：SAVE 关联发货，AUDIT 累计发货 */
    public static void updateSrcOrderData(Map<String, BigDecimal> poEntryBasicQtyMap, BillStatusEnum status) {
        boolean audit = status == BillStatusEnum.AUDIT;
        ScpSalOutStockBillHelper.updateOrderLines(poEntryBasicQtyMap,
                "materialentry.poentryid,materialentry.qty,materialentry.basicqty", (line, baseQty) -> {
                    BigDecimal lineBasicQty = line.getBigDecimal("basicqty");
                    BigDecimal qty = lineBasicQty.signum() == 0 ? baseQty
                            : baseQty.multiply(line.getBigDecimal("qty")).divide(lineBasicQty, 10, RoundingMode.HALF_UP)
                                    .stripTrailingZeros();
                    line.set(audit ? "sumoutstockbaseqty" : "relateoutstockbaseqty", baseQty);
                    line.set(audit ? "sumoutstockqty" : "relateoutstockqty", qty);
                });
    }

    public static Map<Long, Boolean> executeRemoteVerifyCanDeliverySchedule(List<ListSelectedRow> selectedRows) {
        throw new UnsupportedOperationException("pending: push");
    }

    public static ScpVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        throw new UnsupportedOperationException("pending: push");
    }
}
