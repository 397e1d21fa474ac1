/*
 * Keeps order check bills in step with the check bills (scp_check) whose rows name an order number
 * in pobillno1, matched against the order check bill's billno. One method rebuilds the order check
 * bill's rows from every such check row. The other sums the rows of check bills in status C into
 * the header. Both load, change and save their bills in one batch, and both read through
 * checkRows, so they count the same rows apart from the status filter.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;

/**
 * 订单核对单：按订单号（pobillno1）汇总对账单行
 */
public class OrderCheckUtil {

    private static final String ORDER_CHECK = "pur_ordercheck";

    /** Rebuilds each matching order check bill's entryentity: one row per check row on that order. */
    public static void updateOrderCheckentry(String entityName, Map<String, Map<String, Object>> params) {
        // Which bills load is decided by params through ORMUtil; the selector lists the row fields
        // written below so they are carried into the save.
        DynamicObject[] bills = ORMUtil.load(entityName, "id,billno,entryentity.id,entryentity.checkbillno,entryentity.qty,entryentity.taxamount", params);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // Old rows are dropped first, so the entry mirrors the query each time rather than
            // growing.
            rows.clear();
            // No status filter here: rows of check bills in any bill status are copied.
            for (DynamicObject checkRow : checkRows(bill.getString("billno"), null)) {
                DynamicObject row = rows.addNew();
                row.set("checkbillno", checkRow.getString("billno"));
                row.set("qty", checkRow.getBigDecimal("qty"));
                row.set("taxamount", checkRow.getBigDecimal("taxamount"));
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** Recomputes the order check bills' header totals from the rows of the audited check bills. */
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String operationKey) {
        // Order check bills are matched by billno, the same value that check rows carry in
        // pobillno1.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ORDER_CHECK, "id,billno,checkqty,checktaxamount", new QFilter("billno", "in", poBillNos).toArray());
        for (DynamicObject bill : bills) {
            // A bill with no matching rows gets zero totals.
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            for (DynamicObject checkRow : checkRows(bill.getString("billno"), "C")) {
                qty = qty.add(checkRow.getBigDecimal("qty"));
                taxAmount = taxAmount.add(checkRow.getBigDecimal("taxamount"));
            }
            bill.set("checkqty", qty);
            bill.set("checktaxamount", taxAmount);
        }
        SaveServiceHelper.save(bills);
    }

    /** The check rows on an order (not in status E), of check bills in the given status when one is given. */
    private static DynamicObjectCollection checkRows(String poBillNo, String billStatus) {
        // Rows in entry status E are left out of both the copied rows and the totals.
        QFilter filter = new QFilter("entryentity1.pobillno1", "=", poBillNo).and("entryentity1.entrystatus1", "!=", "E");
        if (billStatus != null) {
            filter.and("billstatus", "=", billStatus);
        }
        return QueryServiceHelper.query("scp_check", "billno, entryentity1.qty1 qty, entryentity1.taxamount1 taxamount", filter.toArray());
    }
}
