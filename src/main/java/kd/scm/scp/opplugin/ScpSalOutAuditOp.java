/*
 * Runs on audit of a sales out-stock bill. Before the transaction, it marks the header and every
 * entry as fully out-stocked, and it handles serial master files when serial numbers are enabled.
 * At transaction end, it writes per-order-entry basic quantities back to the purchase orders. If
 * consumption is set to happen at shipment, it also pushes matching bills for consumption. After
 * the transaction, it runs the offset and auto-create helpers and stores a mobile receiving link
 * on each bill unless the first bill's tarbilltype is "2". It then fires the sendmsgtoperson
 * operation.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SerialNumberHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;

public class ScpSalOutAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ScpSalOutAuditOp.class);
    private static final String ENTRYENTITY = "materialentry";
    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String PERSON = "person";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads entry quantities, order links, lot and warehouse fields, sub-entry consumption
        // fields and header status fields, so the hooks and helpers below can read them.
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
        filds.add("materialentry.entrystatus");
        filds.add(PERSON);
        filds.add("supplier");
        filds.add("billno");
        filds.add("cfmstatus");
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("note");
        filds.add("qcodeurl");
        filds.add("suplot");
        filds.add("proddate");
        filds.add("duedate");
        filds.add("lot");
        filds.add("org");
        filds.add("businesstype");
        filds.add("dsentryid");
        filds.add("qty");
        filds.add("basicqty");
        filds.add("tarbilltype");
        filds.add("mftdirect");
        filds.add("materialentry.materialinventory");
        filds.add("materialentry.lot1");
        filds.add("materialentry.subentryentity.subsrcbillid");
        filds.add("materialentry.subentryentity.subsrcbillentryid");
        filds.add("materialentry.subentryentity.curconsumesubqty");
        filds.add("materialentry.subentryentity.curconsumesubbaseqty");
        // 自动抽取单据字段
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        // The auto-extraction map's keys are added only when it has entries; its values are not
        // used here.
        if (!autoExtEntryPro.isEmpty()) {
            filds.addAll(autoExtEntryPro.keySet());
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The status is set in memory before the transaction, header first and then each
            // materialentry row, so both levels carry the same value.
            bill.set("logstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection(ENTRYENTITY);
            for (DynamicObject row : dynamicObjectCollection) {
                row.set("rowlogstatus", LogisticsStatusEnum.ALLOUTSTOCK.getVal());
            }
        }
        // Serial-number handling depends on a purchase system parameter; when that parameter is
        // off, the bill passes without it.
        if (PurSysParamUtils.enableSerialNumber()) {
            SerialNumberHelper.handleSnMainFile(e);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 从发货单行上的基本单位数量合计回写订单单行
        Map<String, BigDecimal> poEntryBasicQtyMap = ScpSalOutStockBillHelper
                .getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.AUDIT);
        // 采购订单
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);
        // 发货时消耗
        String consumeMoment = ScpSalOutStockBillHelper.getConsumeMoment();
        // The consumption block runs only when the configured moment is saloutstock; any other
        // moment skips it.
        if ("saloutstock".equals(consumeMoment)) {
            List<DynamicObject> consumeBills = new ArrayList<>(8);
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObject businesstype = bill.getDynamicObject("businesstype");
                // 是否：协同对象模型插件
                if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                    consumeBills.add(bill);
                }
            }
            if (!CollectionUtils.isEmpty(consumeBills)) {
                // 手动触发一次租户数据Push
                Map<String, String> customParam = new HashMap<>(1);
                // The manualcreatemoduleconsume scene receives the qualifying bills and an empty
                // parameter map.
                ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualcreatemoduleconsume",
                        consumeBills, customParam);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // Offset handling runs before the auto-create step, and both take the full array of
        // audited bills.
        ScpSalOutStockOffsetJointHelper.executeSalOutAudit(objs);
        ScpSalOutStockOffsetJointHelper.executeAuditAutoCreateBill(objs);
        // The first bill's tarbilltype decides, for the whole batch, whether receiving links are
        // built.
        DynamicObject obj = objs[0];
        String tarbilltype = obj.getString("tarbilltype");
        String domainContextUrl = UrlService.getDomainContextUrl();
        String buildRealDomanContextUrl = PurSysParamUtils.buildUrl(domainContextUrl);
        log.info(buildRealDomanContextUrl);

        if (!"2".equals(tarbilltype)) {
            // One builder is reused and cleared for each bill, so every link starts again from the
            // base URL.
            StringBuilder url = new StringBuilder();
            for (DynamicObject bill : objs) {
                url.setLength(0);
                Long id = bill.getLong("id");
                url.append(buildRealDomanContextUrl);
                // 兼容domainContexturl传入时，是否带/的问题
                if (buildRealDomanContextUrl.endsWith("/")) {
                    url.append("mobile.html?form=pur_batreceive_m");
                } else {
                    url.append("/mobile.html?form=pur_batreceive_m");
                }
                url.append('&').append("pkId=").append(id);
                String accountId = RequestContext.get().getAccountId();
                // The accountId parameter is appended only when the request context has an account
                // id.
                if (accountId != null) {
                    url.append('&').append("accountId=").append(accountId);
                }
                bill.set("qcodeurl", url.toString());
            }
            // The links are set after the audit transaction has ended, so this separate save of
            // all bills is what writes qcodeurl.
            SaveServiceHelper.save(objs);

        }

        // 采购任务追溯：发货出库单审核成功,消息中心提醒收货人
        OperateOption option = OperateOption.create();
        // The follow-up operation on scp_saloutstock runs for every audited bill, whether or not
        // links were built, with isStrict passed as "false".
        option.setVariableValue("isStrict", "false");
        OperationServiceHelper.executeOperate("sendmsgtoperson", "scp_saloutstock", objs, option);
    }

}
