// Stand-in for the purchase application's available-quantity service, working on the store.
package host.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IPurAvailableStockBasicQtyService {

    /**
     * The available basic qty of each order line (by poentryid): its limit (saloutbaseqtyup when the
     * qty is controlled, else basicqty) less the total of
     * the "valueproperty" field already on it, plus the scheduled total passed in, floored at zero.
     */
    public static Map<String, BigDecimal> getCoreEntityAvailableBasicQty(Map<String, BigDecimal> scheduled,
            Map<String, String> params) {
        Map<String, BigDecimal> available = new HashMap<>();
        String used = params.get("valueproperty");
        for (DynamicObject line : Store.query("pur_order", "materialentry.poentryid poentryid,"
                + "materialentry.basicqty basicqty,materialentry.iscontrolqty iscontrolqty,materialentry.saloutbaseqtyup saloutbaseqtyup,materialentry." + used + " used",
                new QFilter("materialentry.poentryid", "in", scheduled.keySet()).toArray(), null)) {
            BigDecimal limit = line.getBigDecimal(line.getBoolean("iscontrolqty") ? "saloutbaseqtyup" : "basicqty");
            BigDecimal qty = limit.subtract(line.getBigDecimal("used"))
                    .add(scheduled.get(line.getString("poentryid")));
            available.merge(line.getString("poentryid"), qty.max(BigDecimal.ZERO), BigDecimal::add);
        }
        return available;
    }
}
