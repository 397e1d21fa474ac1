/*
 * After delivery note audit, totals the tax amounts of audited delivery rows of target bill type 2
 * for each purchase order line, and writes each total onto that line.
 */
package kd.scm.scp.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;

/**
 * 发货单审核数据处理
 */
public class ScpScDataHandleHelper {

    /** 回写订单行已审核验收申请（tarbilltype 2）的价税合计；scconsistencyservice 只决定平台上的执行方式，此处直接写入 */
    public static void execSalOutStockAudit(DynamicObject[] bills, Boolean scconsistencyservice) {
        QFilter audited = new QFilter("tarbilltype", "=", "2").and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // Lines left without such rows are written as zero, and voided rows (status E) are
        // excluded.
        OrderUtil.updateOrderLines(ScpSalOutStockBillHelper.sumByPoEntryId(
                SaloutUtil.getPoEntryIdQtyMap(bills).keySet(), "taxamount", audited),
                "materialentry.poentryid,materialentry.sumapaccepttaxamount",
                (line, total) -> line.set("sumapaccepttaxamount", total));
    }
}
