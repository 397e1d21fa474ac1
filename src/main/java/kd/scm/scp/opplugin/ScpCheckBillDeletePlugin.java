/*
 * Handles deletion of check bills inside the delete transaction. It loads the quantity, amount and
 * source-link fields of the sales, purchase (suffix "1") and deduction rows. For bills whose
 * checksource is not "1", it refreshes the order-check data of the purchase orders they name.
 * Then, for every bill, it reverses the related amounts and quantities on the source bills using
 * DEL_OP. Any operation key other than delete passes through with no effect.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

public class ScpCheckBillDeletePlugin extends AbstractOperationServicePlugIn {
    private static final String SALES_ENTRYENTITY = "materialentry";
    private static final String PUR_ENTRYENTITY = "entryentity1";

    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";
    private static final String CHECKSOURCE = "checksource";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded now, because the order-check refresh and the write-back
        // below read them from the bills given to the transaction.
        List<String>filds=e.getFieldKeys();
        filds.add(CHECKSOURCE);
        filds.add("materialentry.qty");
        filds.add("materialentry.taxamount");
        filds.add("materialentry.srcbilltype");
        filds.add("materialentry.srcbillid");
        filds.add("materialentry.srcentryid");
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcbillid1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.pobillno1");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.pobillno1");
        filds.add("entryentity1.entrystatus1");
        filds.add("deductentry.qtyde");
        filds.add("deductentry.srcbilltypede");
        filds.add("deductentry.srcbillidde");
        filds.add("deductentry.srcentryidde");
        filds.add("deductentry.deducttaxamount");
        filds.add("deductentry.entrystatusde");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] checkObjs = e.getDataEntities();
        // Only the delete key is handled. The comparison ignores case, so "Delete" also matches.
        if ("delete".equalsIgnoreCase(key)) {

            // An empty batch cancels the operation, so neither update runs.
            if (checkObjs.length == 0) {
                e.setCancelOperation(true);
                return;
            }

            List<DynamicObject> checkObjList = new ArrayList<>();
            // Bills with checksource "1" are left out of the order-check refresh only. The
            // write-back below still gets the full checkObjs array.
            for (DynamicObject checkObj : checkObjs) {
                String checkSource = checkObj.getString(CHECKSOURCE);
                if ("1".equals(checkSource)) {
                    continue;
                }
                checkObjList.add(checkObj);
            }

            // Collects pobillno1 from the purchase rows of the kept bills. For example, two bills
            // whose rows name orders A and B give a list holding A and B, and that list with the
            // "delete" key drives the order-check update.
            List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[]{}), "entryentity1", "pobillno1");
            OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, key);


            // The three maps start empty and go to the write-back together with DEL_OP. Delete
            // gathers no to-be-removed entries first, unlike save and submit.
            Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
            Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
            Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
            RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjs), tobeDelSrcEntryIdMap, tobeDelClaimSrcBillIdMap
                    , tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.DEL_OP);
        }
    }
}
