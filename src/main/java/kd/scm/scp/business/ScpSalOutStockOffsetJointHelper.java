/*
 * Follow-up work for delivery note audit and unaudit, and for order confirmation. Audit and
 * unaudit both recompute the logistics status of every purchase order the notes touch. They use
 * each line's cumulative shipped base quantity as saved when they are called. Audit can also
 * generate receipt and receipt notice bills according to organization settings, linked back
 * through srcbilltype, srcbillid and srcentryid. Unaudit finds those bills through the same link,
 * refuses if any of them is audited, and otherwise deletes them.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货单冲销及协同
 */
public class ScpSalOutStockOffsetJointHelper {

    /** 发货单审核后重算关联订单行及订单的物流状态 */
    public static void executeSalOutAudit(DynamicObject[] bills) {
        updateOrderLogStatus(bills);
    }

    /** 发货单反审核后重算关联订单行及订单的物流状态 */
    public static void executeSalOutUnAudit(DynamicObject[] bills) {
        // This does the same recomputation as audit; the result depends only on the cumulative
        // shipped quantities saved at call time.
        updateOrderLogStatus(bills);
    }

    /** 组织启用自动收货（自动生成收货通知）时按发货单生成收货单（收货通知单），单号写入 autorecbillno，物流状态为已收货 */
    public static void executeAuditAutoCreateBill(DynamicObject[] bills) {
        // Each organization is looked up once, however many bills share it.
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceipt = ScpAutoStockBillHelper.verifyAutoReceiptBill(orgIds);
        Map<Long, Boolean> autoNotice = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(orgIds);
        List<DynamicObject> targets = new ArrayList<>(8);
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            List<String> billNos = new ArrayList<>(2);
            if (autoReceipt.get(bill.getLong("org"))) {
                // The receipt is generated before the notice, so its number comes first in
                // autorecbillno.
                billNos.add(createAutoBill(AUTO_BILLS[0], bill, targets));
            }
            if (autoNotice.get(bill.getLong("org"))) {
                billNos.add(createAutoBill(AUTO_BILLS[1], bill, targets));
            }
            // A bill with neither option enabled is left unchanged and is not saved.
            if (!billNos.isEmpty()) {
                bill.set("autorecbillno", String.join(",", billNos));
                // The status becomes all-received as soon as any auto bill exists, even though the
                // generated bills are saved in draft status.
                bill.set("logstatus", LogisticsStatusEnum.ALLRECEIPT.getVal());
                changed.add(bill);
            }
        }
        // Generated bills are saved first, then the delivery notes that carry their numbers, each
        // as one batch.
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** 反审核时删除自动生成的收货单、收货通知单并清空 autorecbillno；其中有已审核单据时不删除并返回失败 */
    public static ScDataHandleResult executeUnAuditAutoDeleteBill(DynamicObject[] bills) {
        // Ids of all passed bills, whether or not they generated anything; a bill without auto
        // bills simply matches nothing.
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        // The same filter serves the audit check and the delete, so exactly the bills that were
        // checked are the ones deleted.
        QFilter filter = new QFilter("billentry.srcbilltype", "=", SALOUTSTOCK).and("billentry.srcbillid", "in", ids);
        // Insertion order keeps receipts before notices in the message, and each bill number is
        // listed once.
        Set<String> audited = new LinkedHashSet<>(4);
        for (String entity : AUTO_BILLS) {
            for (DynamicObject target : QueryServiceHelper.query(entity, "billno,billstatus", filter.toArray())) {
                if (BillStatusEnum.AUDIT.getVal().equals(target.getString("billstatus"))) {
                    audited.add(target.getString("billno"));
                }
            }
        }
        // One audited generated bill for any passed note fails the whole batch before anything is
        // deleted.
        if (!audited.isEmpty()) {
            return new ScDataHandleResult(false, ResManager.loadKDString("自动生成的下游单据{0}已审核，不允许撤销。",
                    "ScpSalOutStockOffsetJointHelper_0", "scm-scp-opplugin", String.join(",", audited)));
        }
        for (String entity : AUTO_BILLS) {
            DeleteServiceHelper.delete(entity, filter.toArray());
        }
        for (DynamicObject bill : bills) {
            // The field is cleared on the passed objects only; this method does not save them.
            bill.set("autorecbillno", "");
        }
        return new ScDataHandleResult(true, null);
    }

    private static final String SALOUTSTOCK = "scp_saloutstock";
    private static final String[] AUTO_BILLS = {"pur_receipt", "pur_receiptnotice"};
    /**
     * Fields copied name for name from each delivery row to the generated bill row, so both
     * entities need fields with these names.
     */
    private static final String[] ROW_FIELDS = {"material", "unit", "qty", "basicunit", "basicqty", "pobillid", "pobillno", "poentryid"};

    /** 按订单行的累计发货基本数量重算行物流状态，按全部行重算订单物流状态 */
    private static void updateOrderLogStatus(DynamicObject[] bills) {
        // Only the keys of the order-line map are used to find the orders; every line of those
        // orders is then loaded.
        Set<String> poEntryIds = SaloutUtil.getPoEntryIdQtyMap(bills).keySet();
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS("logstatus,materialentry.poentryid,materialentry.basicqty,"
                + "materialentry.sumoutstockbaseqty,materialentry.rowlogstatus", poEntryIds);
        for (DynamicObject order : orders) {
            boolean allOut = true;
            boolean anyOut = false;
            for (DynamicObject line : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal outQty = line.getBigDecimal("sumoutstockbaseqty");
                // Shipped at or above the ordered base quantity gives all-out, a positive amount
                // below it gives partial, and nothing gives confirm. For example, with basicqty
                // 10, shipping 10 or 12 is all-out, 4 is partial and 0 is confirm.
                LogisticsStatusEnum status = outQty.compareTo(line.getBigDecimal("basicqty")) >= 0 ? LogisticsStatusEnum.ALLOUTSTOCK
                        : outQty.signum() > 0 ? LogisticsStatusEnum.PARTOUTSTOCK : LogisticsStatusEnum.CONFIRM;
                // Only lines fed by these notes get a new row status, but every line counts toward
                // the order status below.
                if (poEntryIds.contains(line.getString("poentryid"))) {
                    line.set("rowlogstatus", status.getVal());
                }
                // allOut stays true only if every line is fully shipped; anyOut turns true if any
                // line has shipped something.
                allOut &= status == LogisticsStatusEnum.ALLOUTSTOCK;
                anyOut |= status != LogisticsStatusEnum.CONFIRM;
            }
            // An order without lines keeps allOut true and so becomes all-out.
            order.set("logstatus", (allOut ? LogisticsStatusEnum.ALLOUTSTOCK
                    : anyOut ? LogisticsStatusEnum.PARTOUTSTOCK : LogisticsStatusEnum.CONFIRM).getVal());
        }
        SaveServiceHelper.save(orders);
    }

    /** 由发货单行生成一张自动单据（行以 srcbillid/srcentryid/srcbilltype 关联发货单），返回其单号 */
    private static String createAutoBill(String entity, DynamicObject bill, List<DynamicObject> targets) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entity);
        // The number comes from the target entity's code rule, applied for the delivery note's
        // organization.
        String billNo = CodeRuleServiceHelper.getNumber(entity, target, bill.getString("org_id"));
        target.set("billno", billNo);
        // Generated bills start in saved status, which the unaudit check does not block.
        target.set("billstatus", BillStatusEnum.SAVE.getVal());
        target.set("org", bill.get("org"));
        target.set("supplier", bill.get("supplier"));
        DynamicObjectCollection entries = target.getDynamicObjectCollection("billentry");
        for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
            DynamicObject entry = entries.addNew();
            for (String field : ROW_FIELDS) {
                entry.set(field, row.get(field));
            }
            entry.set("srcbilltype", SALOUTSTOCK);
            entry.set("srcbillid", bill.getPkValue());
            // The delivery row's own key links each generated row back to its source row.
            entry.set("srcentryid", row.getPkValue());
        }
        // Targets are only collected here; the caller saves them all in one batch.
        targets.add(target);
        return billNo;
    }

    /** The confirmed orders get cfmstatus B (confirmed) and the confirmation date, and are saved. */
    public static void executeOrderConfirm(DynamicObject[] orders) {
        // One timestamp is shared by every order in the batch.
        Date now = TimeServiceHelper.now();
        for (DynamicObject order : orders) {
            order.set("cfmstatus", "B");
            order.set("cfmdate", now);
        }
        SaveServiceHelper.save(orders);
    }
}
