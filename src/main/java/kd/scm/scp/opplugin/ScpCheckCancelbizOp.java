/*
 * Handles cancellation of check bills. It loads the same purchase-row, deduction-row, currency and
 * checksource fields as the save operation. When the transaction ends, it writes related amounts
 * and quantities back to the source bills with ADD_OP. Nothing is recorded at transaction start,
 * so the write-back receives three empty maps and no entries are marked for removal.
 * beginOperationTransaction only calls the base class.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

public class ScpCheckCancelbizOp extends AbstractOperationServicePlugIn {
    private static final String PUR_ENTRYENTITY = "entryentity1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // This field list matches the save operation's, so the write-back reads the same fields
        // here as it does on save.
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".qty1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcbilltype1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcentryid1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".srcbillid1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".entrystatus1");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".discounttype1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".dctrate1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".dctamount1");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".actchecktaxamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + ".taxamount1");
        e.getFieldKeys().add("checksource");
        e.getFieldKeys().add("deductentry.qtyde");
        e.getFieldKeys().add("deductentry.srcbilltypede");
        e.getFieldKeys().add("deductentry.srcbillidde");
        e.getFieldKeys().add("deductentry.srcentryidde");
        e.getFieldKeys().add("deductentry.entrystatusde");
        e.getFieldKeys().add("deductentry.deducttaxamount");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkObjs = e.getDataEntities();
        // These maps are never filled, so the write-back works from the bills alone, with no
        // source entries or bills to remove.
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelSrcBillIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);

        // 回写关联金额及数量

        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjs), tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap
                , tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
