/*
 * Handles the invoice cancel operations keyed "cancelbiz" and "cancelbizdeduct". For "cancelbiz",
 * the ids of selected entryentity1 rows on valid bills are stored before the transaction as a JSON
 * list in an operation option variable, and the end-of-transaction step reads that variable back.
 * Both keys first run the relate write-backs. Then "cancelbiz" writes back invoiced amounts for
 * the stored rows, both keys recompute deductions and store the invoices, and "cancelbizdeduct"
 * recomputes check sums with an empty row set.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;
import kd.scm.common.util.invoice.ScpWriteBackUtil;
import kd.scm.scp.business.ScpBillTypeHelper;
import kd.scm.scp.opplugin.validator.ScpInvoiceApFinalBillHasWriteenoffValidator;

/**
 * @description 发票取消业务操作后插件
 **/
public class ScpInvoiceCancelbizOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field of the bill type is added to the load list.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ScpInvoiceApFinalBillHasWriteenoffValidator());
    }

    /**
     * For "cancelbiz", this records the entryentity1 row ids selected in the list on the entities
     * that passed validation, before the transaction runs. endOperationTransaction reads them back
     * and leaves those rows out of the write-back; rows of entities rejected by validators are not
     * recorded.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        if ("cancelbiz".equals(operationKey)) {
            List<Long> entryIds = new ArrayList<>(8);
            // The list page's selected-row variable is read with an empty-string default and
            // turned into a set of row ids.
            Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(getOption().getVariableValue("bos_listselectedrowcollection", ""));
            for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
                for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1")) {
                    Object entryPrimaryKeyValue = row.getPkValue();
                    // Example: with selected ids {10, 11, 12} and rows 10, 11 and 20 on a valid
                    // bill, rows 10 and 11 are kept and stored as [10,11].
                    if (selectRowIds.contains(entryPrimaryKeyValue)) {
                        // The cast assumes entryentity1 primary keys are Long values.
                        entryIds.add((Long) entryPrimaryKeyValue);
                    }
                }
            }

            // 非完全核销的，也就是取消业务时，回写已匹配数量更新开票情况
            getOption().setVariableValue("cancelbizSuccessRows", SerializationUtils.toJsonString(entryIds));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] invoiceObjects = e.getDataEntities();
        // 重算发票金额回写当前业务订单
        // 1.清除发票引用的金额、数量
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
        // These relate write-backs run for every operation key this plugin receives, before the
        // key-specific steps.
        RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects), tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
        // 2.清除校验子单据引用
        Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
        RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.ADD_OP);

        String operationKey = e.getOperationKey();
        if ("cancelbiz".equals(operationKey)) {
            // 非完全核销的，也就是取消业务时，回写已匹配数量更新开票情况
            String cancelbizSuccessRows = getOption().getVariableValue("cancelbizSuccessRows");
            // A missing or empty variable leaves the set empty, so the write-back below receives
            // no row ids.
            Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
            if (!StringUtils.isEmpty(cancelbizSuccessRows)) {
                // The JSON text written in beforeExecuteOperationTransaction is parsed back into
                // Long ids.
                List<Long> list = SerializationUtils.fromJsonStringToList(cancelbizSuccessRows, Long.class);
                entryPrimaryKeyValues.addAll(list);
            }
            // The same id set feeds both this call and the check-sum call that follows.
            ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), entryPrimaryKeyValues, ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
            // 更新单子金额及数量
            RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, entryPrimaryKeyValues, "1", "entryentity1");
        }

        // Deductions are recomputed invoice by invoice against one deduct-bill set fetched once,
        // and then all invoices are stored together.
        if ("cancelbizdeduct".equals(operationKey) || "cancelbiz".equals(operationKey)) {
            // 取消核销时,更新开票情况
            Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
            for (DynamicObject invoiceObject : invoiceObjects) {
                PurInvoiceDeductionCalHelper.calDeduction(invoiceObject, deductBills);
            }
            SRMStoreDataTraceHelper.saveStoreData(invoiceObjects);
        }
        // Only this key recomputes check sums with no rows; "cancelbiz" has already done so with
        // its stored ids.
        if ("cancelbizdeduct".equals(operationKey)) {
            // 更新单子金额及数量
            RelateInvoiceWriteBackUtil.writeBackCheckSumInvAmtAndQty(invoiceObjects, new HashSet<>(1), "1", "entryentity1");
        }
    }
}
