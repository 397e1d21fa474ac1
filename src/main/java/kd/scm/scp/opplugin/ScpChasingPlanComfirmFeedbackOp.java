/*
 * Handles the supplier's confirmation of a chase plan at the end of the transaction. Every
 * material row not in the unconfirmed state is compared with the internally confirmed quantity and
 * date. The row is flagged as adjusted when either differs, and a purchaser-confirmed row is moved
 * back to unconfirmed. All bills are then saved.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 追料计划单供应商确认
 */
public class ScpChasingPlanComfirmFeedbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the row fields read and written below. Loading them here makes them present on
        // the entries when endOperationTransaction runs.
        List<String> filds = e.getFieldKeys();
        filds.add("supplier");
        filds.add("origin");
        filds.add("materialentry.promiseqty");
        filds.add("materialentry.promisedate");
        filds.add("materialentry.estimateddeliverydate");
        filds.add("materialentry.supplierremark");
        filds.add("materialentry.suppliercfmstatus");
        filds.add("materialentry.suppliercfm");
        filds.add("materialentry.suppliercfmdate");
        filds.add("materialentry.chaseqty");
        filds.add("materialentry.chasedate");
        filds.add("materialentry.isadjust");
        filds.add("materialentry.purcfmstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entrydys = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrydys) {
                // 供应商确认状态
                String suppliercfmstatus = entry.getString("suppliercfmstatus");
                // 状态为 “A-未确认” 的跳过
                if ("A".equals(suppliercfmstatus)) {
                    continue;
                }
                //  供应商反馈数量
                BigDecimal promiseqty = entry.getBigDecimal("promiseqty");
                //  内部确认数量
                BigDecimal chaseqty = entry.getBigDecimal("chaseqty");
                //  供应商反馈交期
                Date promisedate = entry.getDate("promisedate");
                //  内部确认交期
                Date chasedate = entry.getDate("chasedate");
                // BigDecimal compareTo ignores scale, so 10 and 10.00 count as equal and do not
                // flag the row. The dates are compared to the millisecond. The flag is only ever
                // set to true here, never cleared, so an earlier true value stays.
                if (promiseqty.compareTo(chaseqty) != 0 || promisedate.compareTo(chasedate) != 0) {
                    // 是否调整 是
                    entry.set("isadjust", true);
                }
                // 改变确认状态
                String purcfmstatus = entry.getString("purcfmstatus");
                // C-采购员已确认
                if ("C".equals(purcfmstatus)) {
                    // 改变为 “A-未确认”
                    entry.set("purcfmstatus", "A");
                }
            }
        }
        // Saves every bill in the operation, including bills whose rows were all skipped, so the
        // isadjust and purcfmstatus changes are written.
        SaveServiceHelper.save(dataEntities);
    }
}
