/*
 * Confirms accept-apply bills. A validator is registered, and before the transaction any bill
 * whose bill number the purchase-order helper reports as changing is dropped from the valid
 * entities. At the start of the transaction, bills with no logistics status get the confirm status
 * on the header and every material row. After the transaction, order confirmation and the mall
 * order update run on the data entities.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.PurOrderChangingUtil;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;
import kd.scm.scp.opplugin.validator.ScpBillConfirmChangingValidator;

/* 
*可接单单据确认类
*/
public class ScpBillConfirmPlugin extends AbstractOperationServicePlugIn {
    private static final String QTY = "qty";
    private static final String BASICQTY = "basicqty";
    private static final String POBILLID = "pobillid";
    private static final String POENTRYID = "poentryid";
    private static final String POBILLNO = "pobillno";
    private static final String PROMISEDAY = "promiseday";
    private static Log log = LogFactory.getLog(ScpBillConfirmPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("qty");
        filds.add("basicqty");
        filds.add("pobillid");
        filds.add("poentryid");
        filds.add("pobillno");
        filds.add("promiseday");
        filds.add("billstatus");
        filds.add("billno");
        filds.add("supplier");
        filds.add("person");
        filds.add("srctype");
        filds.add("srcbillid");
        filds.add("srcentryid");
        filds.add("sumreceiptqty");
        filds.add("suminstockqty");
        filds.add("sumrecretqty");
        filds.add("suminstockretqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.addValidator(new ScpBillConfirmChangingValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        log.info("@@@ScpBillConfirmPlugin");
        // An empty or null list ends the method at once. The later passes then work on bill
        // numbers collected from this same list.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        if (validExtDataEntities == null || validExtDataEntities.isEmpty()) {
            return;
        }
        // Bills with no data entity or a blank bill number are left out of the lookup, so only
        // real numbers reach purOrderIsChanging.
        List<String> billNos = new ArrayList<>(validExtDataEntities.size());
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill == null) {
                continue;
            }
            String billNo = bill.getString("billno");
            if (billNo == null || billNo.trim().isEmpty()) {
                continue;
            }
            billNos.add(billNo);
        }

        // If no bill has a usable number, nothing is looked up and the valid list is left as it
        // is.
        if (billNos.isEmpty()) {
            return;
        }

        Map<String, Boolean> changingStatusMap = PurOrderChangingUtil.purOrderIsChanging(billNos);
        // This first pass only checks whether any bill is changing. When none is, the method
        // returns without rebuilding the list, so bills with blank numbers stay in it.
        boolean hasChanging = false;
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill == null) {
                continue;
            }
            String billNo = bill.getString("billno");
            if (Boolean.TRUE.equals(billNo != null ? changingStatusMap.get(billNo) : null)) {
                hasChanging = true;
                break;
            }
        }

        if (!hasChanging) {
            return;
        }

        // 剔除正在变更中的单据
        List<ExtendedDataEntity> filtered = new ArrayList<>(validExtDataEntities.size());
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill == null) {
                continue;
            }
            String billNo = bill.getString("billno");
            // When at least one bill is changing, a bill is kept only if it has a non-blank number
            // that the map does not mark as TRUE. A bill with a blank number is therefore also
            // dropped in this case. A number missing from the map counts as not changing.
            if (billNo != null && !billNo.trim().isEmpty()
                    && !Boolean.TRUE.equals(changingStatusMap.get(billNo))) {
                filtered.add(dataEntity);
            }
        }
        // The list is refilled in place rather than replaced, so the change is made to the list
        // that getValidExtDataEntities returned.
        validExtDataEntities.clear();
        validExtDataEntities.addAll(filtered);
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject bill : objs) {
                // A status that is null, blank after trimming, or the literal text "null" counts
                // as unset. Only then are the header and all rows set to confirm, so a bill that
                // already has a logistics status keeps it. The un-audit plugin writes a single
                // space, which this test treats as unset.
                if (bill.getString("logstatus") == null || "".equals(bill.getString("logstatus").trim()) || "null".equals(bill.getString("logstatus").trim())) {
                    bill.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
                    DynamicObjectCollection dynamicObjectCollection  = bill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject row : dynamicObjectCollection) {
                        row.set("rowlogstatus", LogisticsStatusEnum.CONFIRM.getVal());
                    }
                }
        }

    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();

        // Runs after the transaction, on all data entities of the operation. Order confirmation
        // handling comes first, then the mall order update.
        ScpSalOutStockOffsetJointHelper.executeOrderConfirm(objs);

        OrderUtil.updateMalOrderByOrder(objs);

    }
}
