/*
 * Sums the quantities of bill rows per order line id, keeping the order in which line ids first
 * appear.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 发货单
 */
public class SaloutUtil {

    /** 按订单行（poentryid）汇总单据行数量，无订单行的分录不计 */
    public static Map<String, Object> getPoEntryIdQtyMap(DynamicObject[] bills) {
        Map<String, Object> qtyMap = new LinkedHashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = row.getString("poentryid");
                if (StringUtils.isNotBlank(poEntryId)) {
                    // Values are BigDecimal held as Object. Rows of 2 and 3 on line L give L=5.
                    qtyMap.merge(poEntryId, row.getBigDecimal("qty"), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            }
        }
        return qtyMap;
    }
}
