/*
 * Completes a full cancel of an invoice. Every field of the bill is loaded and a validator is
 * registered. At the end of the transaction, every entryentity1 and deductentry row is set to
 * status "E" and the invoices are stored. The shared write-back utilities are then called in turn
 * on the same invoices and on the collected entry ids.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;
import kd.scm.scp.opplugin.validator.ScpInvoiceCancelWriteenoffValidator;

/**
 * @description 发票取消业务操作后插件
 **/
public class ScpInvoiceBillCancelbizOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field of the bill type is added to the load list.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScpInvoiceCancelWriteenoffValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] invoiceObjects = e.getDataEntities();

        // 完全取消时，回写已匹配数量更新开票情况
        Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        // Ids come from all entryentity1 rows of every invoice, not from a row selection, so each
        // row takes part in the later write-backs.
        for (DynamicObject invoiceObject : invoiceObjects) {
            DynamicObjectCollection rows = invoiceObject.getDynamicObjectCollection("entryentity1");
            for (DynamicObject row : rows) {
                Long entryId = row.getLong("id");
                entryPrimaryKeyValues.add(entryId);
                // Status changes are made in memory and persisted by the store call below.
                row.set("entrystatus1", "E");
            }
            DynamicObjectCollection deductentryCol = invoiceObject.getDynamicObjectCollection("deductentry");
            for (DynamicObject row : deductentryCol) {
                row.set("entrystatusde", "E");
            }
        }

        // The invoices are stored here, before the write-back calls, so the "E" statuses are
        // persisted ahead of them.
        SRMStoreDataTraceHelper.saveStoreData(invoiceObjects);


        // 重算发票金额回写当前业务订单
        // 1.清除发票引用的金额、数量
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // The three maps start empty and are not read again in this method.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects), tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
        // 2.清除校验子单据引用
        Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
        // Uses the same ADD_OP mode as the call above, with a fresh empty set.
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);

        // 取消完全核销时,更新开票情况
        ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), entryPrimaryKeyValues, ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
        // 更新单子金额及数量
        RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, entryPrimaryKeyValues, "1", "entryentity1");
    }
}
