/*
 * Derives an entry's basic quantity from its quantity through the material's unit conversion, and
 * uses the quantity itself when no conversion is needed.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协同单据
 */
public class ScpBillUtil {

    /** 按计量单位换算（bd_measureunitconv）由数量计算基本数量；单位相同或缺失时取数量，无换算时保留原值 */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject entry) {
        BigDecimal qty = entry.getBigDecimal("qty");
        long unitId = entry.getLong("unit");
        long basicUnitId = entry.getLong("basicunit");
        // A unit id of 0 means the reference is empty; for example, unit 0 with qty 5 sets
        // basicqty to 5.
        if (unitId == 0 || basicUnitId == 0 || unitId == basicUnitId) {
            entry.set("basicqty", qty);
            return;
        }
        QFilter filter = new QFilter("material", "=", entry.getLong("material"))
                .and("srcunit", "=", unitId).and("desunit", "=", basicUnitId);
        DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv", "numerator, denominator",
                filter.toArray());
        if (!convs.isEmpty()) {
            // If several conversions match, only the first one is used.
            DynamicObject conv = convs.get(0);
            // For example, qty 3 with numerator 12 and denominator 1 gives 36; the quotient is
            // rounded half-up to ten decimals, then trailing zeros are stripped.
            entry.set("basicqty", qty.multiply(conv.getBigDecimal("numerator"))
                    .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros());
        }
    }
}
