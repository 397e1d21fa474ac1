/*
 * Audits accept-apply bills and then updates the purchase orders and documents that depend on
 * them. Before the transaction, every bill header and every material row is set to the
 * all-out-stock logistics status. When the transaction ends, the bills' purchase order entry ids
 * select the orders whose confirmation status is recomputed. Outbound-stock audit handling then
 * runs with the consistency-service flag. Last, a mobile link is written into each bill, the bills
 * are saved and a message operation is run on them.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SaloutUtil;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpScDataHandleHelper;

/* 
*可接单单据审核类
*/
public class ScpAcceptApplyAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(ScpAcceptApplyAuditOp.class);
    private static final String ENTRYENTITY = "materialentry";
    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String PERSON = "person";
    /**
     * Read once per plugin instance from the cached parameter config and passed unchanged to the
     * outbound-stock audit handler in endOperationTransaction.
     */
    private final Boolean scconsistencyservice = ParamConfigUtil.getCacheBooleanParamConfig("scconsistencyservice");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded onto the data entities for the later steps. Among them are
        // logstatus and rowlogstatus, written before the transaction, and qcodeurl, written in
        // sendMsg.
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
        // Extra entry properties from the helper are added only when the map is non-empty, using
        // its keys as field names.
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        if (!autoExtEntryPro.isEmpty()) {
            filds.addAll(autoExtEntryPro.keySet());
        }
    }

    /**
     * Overwrites the header and every material row with the all-out-stock status whatever their
     * earlier values were, so the audited bill carries the new status.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("logstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            DynamicObjectCollection dynamicObjectCollection  = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            }
        }
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the map's keys are used, as purchase order entry ids. Copying them into a HashSet
        // collapses duplicate ids when several rows point at the same order entry.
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
        // The orders are loaded with just the fields in selectFields before their confirmation
        // status is recomputed.
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(selectFields, poEntryPks);
        //更新采购订单确认状态
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<>(poEntryPks));
        // Runs after the order confirmation status has been recomputed. sendMsg comes last, so the
        // link is written and saved only once the audit handling has returned.
        DynamicObject[] objs = e.getDataEntities();
        ScpScDataHandleHelper.execSalOutStockAudit(objs,scconsistencyservice);
        sendMsg(objs);
    }


    /**
     * Builds one link per bill. Example: a base of "ctx/" gives
     * "ctx/mobile.html?form=pur_batreceive_m&pkId=42", and a base of "ctx" gets the slash
     * inserted, giving the same result. The link is stored in qcodeurl.
     */
    private void sendMsg(DynamicObject[] objs) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        String buildRealDomanContextUrl = PurSysParamUtils.buildUrl(domainContextUrl);
        log.info(buildRealDomanContextUrl);
        StringBuilder url = new StringBuilder();
        for (DynamicObject bill : objs) {
            // Clears the builder for each bill so one bill's link never carries text from the bill
            // before it.
            url.setLength(0);
            Long id = bill.getLong("id");
            url.append(buildRealDomanContextUrl);
            if (buildRealDomanContextUrl.endsWith("/")) {
                url.append("mobile.html?form=pur_batreceive_m");
            }
            else{
                url.append("/mobile.html?form=pur_batreceive_m");
            }
            url.append('&').append("pkId=").append(id);
            // The accountId parameter is appended only when the request context has an account id,
            // so the link may end right after pkId.
            String accountId = RequestContext.get().getAccountId();
            if (accountId != null){
                url.append('&').append("accountId=").append(accountId);
            }
            bill.set("qcodeurl",url.toString());
        }

        // The bills, now holding qcodeurl, are saved before sendmsgtoperson runs on the
        // scp_accept_apply entity with isStrict set to "false".
        SaveServiceHelper.save(objs);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgtoperson", "scp_accept_apply" ,objs, option);
    }
}
