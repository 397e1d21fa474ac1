/*
 * Reverses the refund quantity that rejected after-sale requests had put on purchase order lines.
 * Quantities are summed per order line id across all request rows. OrderUtil.updateOrderLines then
 * loads the orders holding those lines, subtracts each total from sumrefundqty and saves the
 * orders.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 售后
 */
public class AfterSaleUtil {

    /** The given (rejected) requests stop counting: the qty of each of their rows comes off sumrefundqty of its order line. */
    public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection requests) {
        Map<String, BigDecimal> rejectedQty = new HashMap<>();
        for (DynamicObject request : requests) {
            for (DynamicObject row : request.getDynamicObjectCollection("materialentry")) {
                // Rows without an order line are skipped. Two rows of 3 and 2 on the same line
                // take 5 off that line.
                if (row.getString("poentryid") != null) {
                    rejectedQty.merge(row.getString("poentryid"), row.getBigDecimal("qty"), BigDecimal::add);
                }
            }
        }
        if (rejectedQty.isEmpty()) {
            return;
        }
        OrderUtil.updateOrderLines(rejectedQty, "materialentry.poentryid,materialentry.sumrefundqty",
                (line, qty) -> line.set("sumrefundqty", line.getBigDecimal("sumrefundqty").subtract(qty)));
    }
}
