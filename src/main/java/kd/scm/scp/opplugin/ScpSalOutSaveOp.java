/*
 * Handles save of a sales out-stock bill. It adds validators for order confirmation status, due
 * date and delivery date. Before the transaction, it stamps modifier and modify time on each valid
 * bill, recomputes each entry's basic quantity and fills a missing bill date. At transaction end,
 * it writes per-order-entry basic quantities back to the purchase orders with SAVE status, as
 * delete and submit do.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.common.util.ScpBillUtil;
import kd.scm.scp.opplugin.validator.ScpSalOutDeliDateValidator;

/**
 * @desc: 保存操作定义
 */
public class ScpSalOutSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads entry quantities, units, dates, lot and order links, plus billno and billdate,
        // which the entry update and the write-back read.
        List<String> filds = e.getFieldKeys();
        filds.add("billno");
        filds.add("materialentry.poentryid");
        filds.add("materialentry.proddate");
        filds.add("materialentry.duedate");
        filds.add("materialentry.material");
        filds.add("materialentry.pobillno");
        filds.add("materialentry.entrystatus");
        filds.add("materialentry.qty");
        filds.add("materialentry.material");
        filds.add("materialentry.asstunit");
        filds.add("materialentry.basicqty");
        filds.add("materialentry.asstqty");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.unit");
        filds.add("materialentry.lot1");
        filds.add("materialentry.materialinventory");
        filds.add("billdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Bills that fail any of these validators drop out of getValidExtDataEntities, which the
        // before-hook iterates.
        e.addValidator(new ScpOrderCfmStatusValidator());
        e.addValidator(new ScpDuedateValidator());
        e.addValidator(new ScpSalOutDeliDateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        // An empty batch returns before any per-bill work.
        if (objs.length == 0) {
            return;
        }
        List<ExtendedDataEntity> extendedDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // The modifier is the current request user, and modifytime comes from
            // TimeServiceHelper, not from the local clock.
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection materialDynamicCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            // Each materialentry row is passed to the helper on its own, so its basic quantity is
            // current before the transaction-end write-back reads it.
            for (DynamicObject entry : materialDynamicCollection) {
                // 同步更新基本单位数量（包装单位数量换算）
                ScpBillUtil.updateEntryBasicQtyByLineIndex(entry);
            }
            // 单据日期为空时取当前日期
            if (dynamicObject.get("billdate") == null) {
                // A missing bill date takes the JVM's current time via new Date, unlike
                // modifytime.
                dynamicObject.set("billdate", new Date());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only defers to the base class.
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // After the base handling, the map built from the saved bills, with no status filter, is
        // written to the source orders with SAVE status.
        super.endOperationTransaction(e);
        // 从发货单行上的基本单位数量合计回写订单单行
        Map<String, BigDecimal> poEntryBasicQtyMap =
            ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), null);
        // 采购订单
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.SAVE);
    }
}
