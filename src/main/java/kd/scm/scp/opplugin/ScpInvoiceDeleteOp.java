/*
 * Undoes an invoice's links when it is deleted. Before the transaction, pending accounting-record
 * ids are handled through ECCheckHelper. At the end of the transaction, check bills whose billno
 * matches the invoices' checkbillno are loaded. The invoice id is cleared from their sales-out and
 * in-stock entries, rows carrying it are removed from the invoice entry, and the check bills are
 * stored. The shared write-back utilities are then run with DEL_OP on the invoices.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ECCheckHelper;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * @description 发票删除操作插件
 **/
public class ScpInvoiceDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Entry keys of the check bill, each paired with the suffix of its invoice id field:
     * materialentry uses invoiceid, entryentity1 uses invoiceid1, and entryentity2 is read through
     * invoiceid2.
     */
    private static final String SALES_ENTRY = "materialentry";
    private static final String SALES_ENTRY_SUFFIX = "";
    private static final String INSTOCK_ENTRY = "entryentity1";
    private static final String INSTOCK_ENTRY_SUFFIX = "1";
    private static final String INVOICE_ENTRY = "entryentity2";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Header fields read in endOperationTransaction: checkbillno to find the check bills and
        // invoiceid to match their rows.
        e.getFieldKeys().add("checkbillno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("invoiceid");

        // Entry fields of the in-stock and deduction rows, loaded with the invoices that are
        // handed to the write-back helpers.
        e.getFieldKeys().add("entryentity1.qty1");
        e.getFieldKeys().add("entryentity1.srcbilltype1");
        e.getFieldKeys().add("entryentity1.srcentryid1");
        e.getFieldKeys().add("entryentity1.srcbillid1");
        e.getFieldKeys().add("entryentity1.checkbillno1");
        e.getFieldKeys().add("entryentity1.actchecktaxamount");

        e.getFieldKeys().add("deductentry.qtyde");
        e.getFieldKeys().add("deductentry.srcbilltypede");
        e.getFieldKeys().add("deductentry.srcbillidde");
        e.getFieldKeys().add("deductentry.srcentryidde");
        e.getFieldKeys().add("deductentry.deducttaxamount");
        e.getFieldKeys().add("deductentry.upstreamentryidde");

        // The accounting-record id and the row statuses are loaded as well.
        e.getFieldKeys().add("entryentity1.malstatdataid1");
        e.getFieldKeys().add("deductentry.entrystatusde");
        e.getFieldKeys().add("entryentity1.entrystatus1");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the base behaviour runs after the transaction.
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();

        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            // Only the "delete" key takes part; other keys pass through both transaction hooks
            // unchanged.
            case "delete":
                // 删除发票后，如果有存待删除的核算记录，则在当前准备删除发票中清空待删除核算id(后续通过核算删除接口删除)
                ECCheckHelper.writeBackTobeDeleteMalstatdataidByDelete(invoiceObjects);
                break;
            default:
                break;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            case "delete":
                // 回写入库单 采购订单 销售出库单 电子确认单发票号/发票ID
                List<String> checkBillNoList = new ArrayList<>();
                // Check bill numbers are gathered without duplicates, so each check bill is loaded
                // once even when several invoices share it.
                for (DynamicObject invoiceBillObject : invoiceObjects) {
                    // 来源校验单单号
                    String checkBillNo = invoiceBillObject.getString("checkbillno");
                    if (!checkBillNoList.contains(checkBillNo)) {
                        checkBillNoList.add(checkBillNo);
                    }
                }
                // 找到来源校验单
                DynamicObject[] checkObjs = getCheckBillByBillNo(checkBillNoList);
                // 进行回写
                for (DynamicObject checkBill : checkObjs) {
                    // 校验单单号
                    String checkBillNo = checkBill.getString("billno");
                    // Each loaded check bill is matched against every invoice; an invoice whose
                    // checkbillno is null matches none, because the loaded billno is compared to
                    // it with equals.
                    for (DynamicObject invoiceBill : invoiceObjects) {
                        String checkNo = invoiceBill.getString("checkbillno");
                        if (checkBillNo.equals(checkNo)) {
                            // 取发票ID
                            String invoiceKey = invoiceBill.getString("invoiceid");
                            // 对校验单的销售出库单、采购入库单进行回写
                            clearEntryInvoiceKey(checkBill, invoiceKey, SALES_ENTRY, SALES_ENTRY_SUFFIX);
                            // Example: invoice id "X" with suffix "1" clears the invoiceid1 field
                            // on every entryentity1 row that holds "X".
                            clearEntryInvoiceKey(checkBill, invoiceKey, INSTOCK_ENTRY, INSTOCK_ENTRY_SUFFIX);
                            // 对于采购订单的发票，直接在当前校验单的发票物料页签中清除相关信息
                            clearInvoiceEntry(checkBill, invoiceKey);
                        }
                    }
                }
                // The store call is skipped when no check bill was found.
                if (checkObjs.length > 0) {
                    // 保存数据
                    SRMStoreDataTraceHelper.saveStoreData(checkObjs);
                }
                // 回写清除业务订单入库单引用金额、数量、校验原始单据
                RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), RelateInvoiceWriteBackUtil.DEL_OP, "from_invoice_op");
                // 重算发票金额回写当前业务订单
                // 1.清除发票引用的金额、数量
                Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
                // These maps and the set below start empty and are not read again here.
                Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
                Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
                // The same relate write-back as in the cancel plugins, but run with DEL_OP.
                RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(Arrays.asList(invoiceObjects), tobeDelSrcEntryIdMap, tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.DEL_OP);
                // 2.清除校验子单据引用
                Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
                // Runs after the check bills were stored, as the last step of the delete.
                RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(invoiceObjects, tobeDelCheckDeductEntryIdSet, RelateInvoiceWriteBackUtil.DEL_OP);
                break;
            default:
                break;
        }

    }

    /**
     * Builds an in-filter on billno from the distinct numbers and loads scp_check with its header
     * fields plus the fields of its three entries.
     */
    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billNoList);
        params.put("billno", idMap);
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        // Each getEntrySelectfields call extends the field string, so all three entries end up in
        // one select list.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", SALES_ENTRY, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INSTOCK_ENTRY, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INVOICE_ENTRY, false);
        return ORMUtil.load("scp_check", selectfields, params);
    }

    /**
     * Clears rather than removes: matching rows stay in the entry with their invoice id field set
     * to null.
     */
    private void clearEntryInvoiceKey(DynamicObject checkObject, String invoiceKey, String entryKey, String suffix) {
        // 对校验单的销售出库单、采购入库单进行回写
        DynamicObjectCollection entrys = checkObject.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entrys) {
            String invoiceId = entry.getString("invoiceid" + suffix);
            // Rows linked to another invoice, or to none, are left alone.
            if (!invoiceKey.equals(invoiceId)) {
                continue;
            }
            entry.set("invoiceid" + suffix, null);
        }
    }

    /**
     * Every row with this invoice id is removed.
     */
    private void clearInvoiceEntry(DynamicObject checkObject, String invoiceKey) {
        // 取出来源校验单中的发票物料行，清除
        DynamicObjectCollection invoiceEntrys = checkObject.getDynamicObjectCollection(INVOICE_ENTRY);
        // The rows are walked from the last, so removing one does not move the rows still to come.
        for (int i = invoiceEntrys.size() - 1; i >= 0; i--) {
            DynamicObject invoiceEntry = invoiceEntrys.get(i);
            String invoiceId = invoiceEntry.getString("invoiceid2");
            // A row with no invoice id is kept, because the comparison starts from the invoice
            // key.
            if (invoiceKey.equals(invoiceId)) {
                invoiceEntrys.remove(i);
            }
        }

    }
}
