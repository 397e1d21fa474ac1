/*
 * Works out remaining quantities from stored rows: the open qty of order lines in basic and order
 * units, and the still invoiceable basic qty of source rows. Each method queries once per entity
 * and keys results by row id, so an id not found in the store is missing from the map. convert
 * carries quantities between units by a line's qty to basicqty ratio.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 可用数量
 */
public class ScpAvailableStockBasicQtyHelper {

    /**
     * Per order line id: the basic qty still open ("basicqty"): the limit (saloutbaseqtyup when the
     * qty is controlled, else basicqty) less the line's "valueproperty" field net of the refunded and
     * rejected qty (sumrefundqty, sumrejqty, in basic units), at least zero; and that as "qty", by the
     * line's qty / basicqty ratio.
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParam) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(orderEntryIds.size());
        String select = "materialentry.id entryid,materialentry.iscontrolqty iscontrolqty,materialentry.qty qty,"
                + "materialentry.basicqty basicqty,materialentry.saloutbaseqtyup saloutbaseqtyup,materialentry."
                + customParam.get("valueproperty") + " used,materialentry.sumrefundqty refundqty,materialentry.sumrejqty rejqty";
        for (DynamicObject line : QueryServiceHelper.query("pur_order", select,
                new QFilter("materialentry.id", "in", orderEntryIds).toArray())) {
            BigDecimal basicQty = line.getBigDecimal("basicqty");
            BigDecimal lineQty = line.getBigDecimal("qty");
            BigDecimal limit = line.getBoolean("iscontrolqty") ? line.getBigDecimal("saloutbaseqtyup") : basicQty;
            // Refunded and rejected qty are in order units and move to basic units: with qty 10
            // and basicqty 120, refund 1 plus rejected 1 gives 24.
            BigDecimal returned = convert(line.getBigDecimal("refundqty").add(line.getBigDecimal("rejqty")), basicQty, lineQty);
            // Continuing: limit 120, used 100 and returned 24 give 44; an overdrawn line gives
            // zero, never a negative.
            BigDecimal open = limit.subtract(line.getBigDecimal("used")).add(returned).max(BigDecimal.ZERO);
            Map<String, BigDecimal> qty = new HashMap<>(2);
            qty.put("basicqty", open);
            // Back to order units: 44 × 10 / 120 gives 3.6666666667.
            qty.put("qty", convert(open, lineQty, basicQty));
            result.put(line.getLong("entryid"), qty);
        }
        return result;
    }

    /** The qty times to / from (the qty as is when from is zero). */
    static BigDecimal convert(BigDecimal qty, BigDecimal to, BigDecimal from) {
        // Divides at 10 places, half up, then strips trailing zeros; a zero divisor returns the
        // qty unchanged rather than throwing.
        return from.signum() == 0 ? qty : qty.multiply(to).divide(from, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** Per source row (by source type): basicqty less relateinvqty, the quantity still invoiceable, keyed by row id as text. */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> srcEntryIds) {
        Map<String, BigDecimal> available = new HashMap<>(16);
        srcEntryIds.forEach((type, ids) -> {
            for (DynamicObject row : QueryServiceHelper.query(type, "billentry.id id, billentry.basicqty basicqty, billentry.relateinvqty relateinvqty",
                    new QFilter("billentry.id", "in", ids).toArray())) {
                // Ids of all source types share one map, keyed by text.
                available.put(row.getString("id"), row.getBigDecimal("basicqty").subtract(row.getBigDecimal("relateinvqty")));
            }
        });
        return available;
    }
}
