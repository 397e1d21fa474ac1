/*
 * Handles the un-audit of accept-apply bills by recomputing the confirmation status of the
 * purchase orders they reference, once the transaction ends. It loads the same fields as the audit
 * plugin. Unlike the audit plugin, it changes no logistics status, writes no link and sends no
 * message.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/* 
*可接单单据反审核类
*/
public final class ScpAcceptApplyUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ScpAcceptApplyUnAuditOp.class);
    private static final String ENTRYENTITY = "materialentry";
    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String PERSON = "person";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Mirrors the field list of the audit plugin. The entry fields, plus any keys from the
        // helper's auto-extension map, are loaded onto the bills before the operation runs.
        List<String> filds = e.getFieldKeys();
        filds.add("materialentry.qty");
        filds.add("materialentry.basicqty");
        filds.add("materialentry.pobillid");
        filds.add("materialentry.poentryid");
        filds.add("materialentry.sumreceiptqty");
        filds.add("materialentry.suminstockqty");
        filds.add("materialentry.material");
        filds.add("materialentry.pobillno");
        filds.add("materialentry.unit");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.warehouse");
        filds.add("materialentry.trace");
        filds.add("materialentry.suplot");
        filds.add("materialentry.sumcheckqty");
        filds.add("materialentry.linetype");
        filds.add("person");
        filds.add("supplier");
        filds.add("billno");
        filds.add("cfmstatus");
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("qcodeurl");
        filds.add("suplot");
        filds.add("lot");
        filds.add("org");
        filds.add("businesstype");
        filds.add("qty");
        filds.add("basicqty");
        filds.add("tarbilltype");
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        if (!autoExtEntryPro.isEmpty()) {
            filds.addAll(autoExtEntryPro.keySet());
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Each key is a purchase order entry id taken from the bills being un-audited. The set
        // removes repeats, so each order entry is looked up and passed on once.
        Map<String, Object> poEntryIdQtyMap = SaloutUtil.getPoEntryIdQtyMap(e.getDataEntities());
        Set<String> poEntryPks = new HashSet<>(poEntryIdQtyMap.keySet());
        String selectFields = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,materialentry.srcbillid,"
            +"materialentry.pobillid, materialentry.poentryid,materialentry.suminstockretqty,materialentry.sumrecretqty,"
            +"materialentry.sumoutstockqty,materialentry.sumreceiptqty,materialentry.suminstockqty,materialentry.sumrefundqty,"
            +"materialentry.entrystatus,materialentry.rowlogstatus,materialentry.linetype,materialentry.taxamount,"
            +"materialentry.sumapaccepttaxamount,materialentry.sumaccepttaxamount,materialentry.relateapaccepttaxamount,"
            +"materialentry.basicunit,materialentry.material,materialentry.unit,materialentry.basicqty,materialentry.iscontrolqty,"
            +"materialentry.saloutbaseqtyup,materialentry.relateoutstockbaseqty,materialentry.sumoutstockbaseqty,materialentry.schedulebaseqty,"
            +"materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.sumrejqty,materialentry.sumrefundbaseqty,"
            +"materialentry.reavailableqty,materialentry.basereavailableqty";
        // Orders are loaded with only the listed header and material-entry fields. Both the loaded
        // orders and the entry id list go to the status update, which recomputes the confirmation
        // status from them.
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(selectFields, poEntryPks);
        //更新采购订单确认状态
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<>(poEntryPks));
    }


}
