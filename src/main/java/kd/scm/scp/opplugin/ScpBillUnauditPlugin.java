/*
 * Un-audits accept-apply bills. Before the transaction, linked bills are deleted automatically,
 * and the operation is cancelled with the helper's message if that fails. The logistics status on
 * the header and rows is then cleared, and serial numbers are handled when that parameter is on.
 * At the end of the transaction, the quantities of the referenced source orders are updated. When
 * consumption happens at outbound stock, consumption is removed for bills of the matching business
 * type. After the transaction, the un-audit follow-up handling runs.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SerialNumberHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;
import kd.scm.scp.opplugin.validator.ScpBillUnauditValidator;

/* 
*可接单单据反审核类
*/

public class ScpBillUnauditPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRYENTITY = "materialentry";
    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("qty");
        filds.add("basicqty");
        filds.add("pobillid");
        filds.add("poentryid");
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("autorecbillno");
        filds.add("billno");
        filds.add("businesstype");
        filds.add("dsentryid");
        filds.add("materialentry.materialinventory");
        filds.add("materialentry.material");
        filds.add("materialentry.unit");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.linetype");
        filds.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.getValidators().add(new ScpBillUnauditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The auto-delete result decides whether the operation goes on. On failure, the cancel
        // flag and message are set on the event arguments.
        DynamicObject[] objs = e.getDataEntities();
        // 反审核时自动删除关联单据，失败则取消操作
        ScDataHandleResult scDataHandleResult = ScpSalOutStockOffsetJointHelper.executeUnAuditAutoDeleteBill(objs);
        if (!scDataHandleResult.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(scDataHandleResult.getMessage());
        }

        // Header and rows are set to a single space. The confirm plugin trims this to blank and
        // treats it as unset, so a later confirm writes the confirm status again.
        for(DynamicObject bill : objs){
                bill.set("logstatus", " ");
                DynamicObjectCollection dynamicObjectCollection  = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : dynamicObjectCollection) {
                    row.set("rowlogstatus", " ");
                }
         }
        // Serial number master-file handling runs only when the serial number parameter is
        // enabled, and it receives the whole event argument.
        if (PurSysParamUtils.enableSerialNumber()) {
            SerialNumberHelper.handleSnMainFile(e);
        }
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Builds a map from purchase order entry id to basic quantity for the bills, using the
        // AUDIT status. It is then passed with that same status to the source order update.
        Map<String, BigDecimal> poEntryBasicQtyMap = ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.AUDIT);
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);
        // 消耗消费时机,处理模块间消耗
        String consumeMoment = ScpSalOutStockBillHelper.getConsumeMoment();
        // Consumption is removed only when the configured consume moment equals "saloutstock".
        // Among those bills, only ones whose business type passes the helper's check are
        // collected.
        if ("saloutstock".equals(consumeMoment)) {
            List<DynamicObject> consumeBills = new ArrayList<>(8);
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObject businesstype = bill.getDynamicObject("businesstype");
                if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
                    consumeBills.add(bill);
                }
            }
            // The manual scene "manualdeletemoduleconsume" runs only when at least one bill was
            // collected. It gets the helper-built objects and an empty custom parameter map.
            if (!CollectionUtils.isEmpty(consumeBills)) {
                Map<String, String> customParam = new HashMap<>(1);
                List<DynamicObject> dynamicObjects = ScpSalOutStockBillHelper.buildDynamicObjectData(consumeBills.toArray(new DynamicObject[0]));
                ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualdeletemoduleconsume", dynamicObjects, customParam);
            }
        }

    }
  /**
     * 销售出库单反审核后续处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction has finished, so the follow-up handling sees the un-audit
        // result.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        ScpSalOutStockOffsetJointHelper.executeSalOutUnAudit(objs);
    }


}
