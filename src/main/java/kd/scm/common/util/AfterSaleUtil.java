package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 售后
 */
public class AfterSaleUtil {

    /** The given (rejected) requests stop counting: sumrefundqty of their order lines is recomputed from the other requests. */
    public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection requests) {
        Set<Object> requestIds = new HashSet<>();
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject request : requests) {
            requestIds.add(request.getPkValue());
            for (DynamicObject row : request.getDynamicObjectCollection("materialentry")) {
                if (row.getString("poentryid") != null) {
                    poEntryIds.add(row.getString("poentryid"));
                }
            }
        }
        if (poEntryIds.isEmpty()) {
            return;
        }
        // 其余售后申请（作废行除外）的退货数量按订单行汇总
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds).and("id", "not in", requestIds)
                .and("materialentry.entrystatus", "!=", "E");
        Map<String, BigDecimal> refundQty = new HashMap<>();
        poEntryIds.forEach(id -> refundQty.put(id, BigDecimal.ZERO));
        for (DynamicObject row : QueryServiceHelper.query("scp_request",
                "materialentry.poentryid poentryid,materialentry.qty qty", filter.toArray())) {
            refundQty.merge(row.getString("poentryid"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        OrderUtil.updateOrderLines(refundQty, "materialentry.sumrefundqty", (line, total) -> line.set("sumrefundqty", total));
    }
}
