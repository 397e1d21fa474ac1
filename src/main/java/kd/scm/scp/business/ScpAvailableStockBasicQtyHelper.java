package kd.scm.scp.business;

import java.math.BigDecimal;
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

    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParam) {
        throw new UnsupportedOperationException("pending: push");
    }

    /** Per source row (by source type): basicqty less relateinvqty, the quantity still invoiceable, keyed by row id as text. */
    public static Map<String, BigDecimal> assembleAvailableMatchQty(Map<String, Collection<Long>> srcEntryIds) {
        Map<String, BigDecimal> available = new HashMap<>(16);
        srcEntryIds.forEach((type, ids) -> {
            for (DynamicObject row : QueryServiceHelper.query(type, "billentry.id id, billentry.basicqty basicqty, billentry.relateinvqty relateinvqty",
                    new QFilter("billentry.id", "in", ids).toArray())) {
                available.put(row.getString("id"), row.getBigDecimal("basicqty").subtract(row.getBigDecimal("relateinvqty")));
            }
        });
        return available;
    }
}
