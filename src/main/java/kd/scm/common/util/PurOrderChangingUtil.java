/*
 * Decides which selected purchase orders have a change bill from purchasing still open.
 * filterChangingOrders maps the selected rows to order numbers, asks purOrderIsChanging, and
 * returns the ids of the orders that are not changing. buildIdFilterPrefix turns that list into
 * the start of a filter expression.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单变更中
 */
public class PurOrderChangingUtil {

    /** Per order number: true while a change bill from purchasing (origin 1) is neither confirmed (B) nor closed (C). */
    public static Map<String, Boolean> purOrderIsChanging(List<String> billNos) {
        Map<String, Boolean> result = new HashMap<>(billNos.size());
        // Every number starts as false, so a number with no open change bill still has an entry
        // and a lookup never returns null.
        billNos.forEach(billNo -> result.put(billNo, Boolean.FALSE));
        QFilter filter = new QFilter("pobillno", "in", billNos).and("origin", "=", "1")
                .and("cfmstatus", "!=", "B").and("cfmstatus", "!=", "C");
        for (DynamicObject change : QueryServiceHelper.query("scp_ordchange", "id,pobillno", filter.toArray())) {
            result.put(change.getString("pobillno"), Boolean.TRUE);
        }
        return result;
    }

    /** Null when no selected order is changing; else the ids of the selected orders that are not (empty when all are). */
    public static List<Object> filterChangingOrders(BeforeBuildRowConditionEventArgs e) {
        List<Object> ids = e.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).distinct()
                .collect(Collectors.toList());
        Map<Object, String> billNos = new LinkedHashMap<>();
        for (DynamicObject order : QueryServiceHelper.query("scp_order", "id,billno",
                new QFilter("id", "in", ids).toArray())) {
            // Ids that match no stored order are dropped here and are never returned.
            billNos.put(order.get("id"), order.getString("billno"));
        }
        Map<String, Boolean> changing = purOrderIsChanging(new ArrayList<>(billNos.values()));
        // Null tells the caller that no narrowing is needed, and buildIdFilterPrefix turns null
        // into an empty prefix.
        if (!changing.containsValue(Boolean.TRUE)) {
            return null;
        }
        List<Object> validPks = new ArrayList<>();
        billNos.forEach((id, billNo) -> {
            // For example, orders 1 and 2 where only order 2 is changing give [1].
            if (!changing.get(billNo)) {
                validPks.add(id);
            }
        });
        return validPks;
    }

    /** The text "id in (..) and " that starts a filter expression; "" without ids. */
    public static String buildIdFilterPrefix(List<Object> pks) {
        if (pks == null) {
            return "";
        }
        return "id in (" + pks.stream().map(String::valueOf).collect(Collectors.joining(",")) + ") and ";
    }
}
