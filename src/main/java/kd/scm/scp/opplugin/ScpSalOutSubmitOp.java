/*
 * Handles submit of a sales out-stock bill. It adds four validators, one of them a shelf-life
 * check. Before the transaction, it gives each valid bill a number if it has none, stamps modifier
 * and modify time, recomputes entry basic quantities and fills an empty bill date. At transaction
 * end, it writes per-order-entry basic quantities back to the purchase orders with SAVE status,
 * the same call that save and delete make. Unlike save, it adds the shelf-life check and numbering
 * and has no early return for an empty batch.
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.common.util.ScpBillUtil;
import kd.scm.scp.opplugin.validator.ScpSalOutDeliDateValidator;
import kd.scm.scp.opplugin.validator.ShelfLifeDateValidator;

public class ScpSalOutSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads header fields such as supplier, person, org, businesstype and delidate, along with
        // entry quantities, units, dates and seq, so the hooks and the write-back can read them.
        List<String> filds = e.getFieldKeys();
        filds.add("supplier");
        filds.add("billno");
        filds.add("billdate");
        filds.add("delidate");
        filds.add("person");
        filds.add("businesstype");
        filds.add("pobillno");
        filds.add("org");
        filds.add("materialentry.qty");
        filds.add("materialentry.pobillid");
        filds.add("materialentry.pobillno");
        filds.add("materialentry.poentryid");
        filds.add("materialentry.proddate");
        filds.add("materialentry.duedate");
        filds.add("materialentry.material");
        filds.add("materialentry.entrystatus");
        filds.add("materialentry.asstunit");
        filds.add("materialentry.basicqty");
        filds.add("materialentry.asstqty");
        filds.add("materialentry.basicunit");
        filds.add("materialentry.unit");
        filds.add("materialentry.seq");
        // 自动抽取单据字段
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        // Keys from the auto-extraction map are added only when it is non-empty; its values are
        // not used.
        if (!autoExtEntryPro.isEmpty()) {
            filds.addAll(autoExtEntryPro.keySet());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Bills that fail any validator are absent from getValidExtDataEntities, so they get no
        // number and no stamps.
        e.addValidator(new ScpOrderCfmStatusValidator());
        e.addValidator(new ShelfLifeDateValidator());
        e.addValidator(new ScpDuedateValidator());
        e.addValidator(new ScpSalOutDeliDateValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            // Only a null billno triggers numbering; any existing string is kept as it is.
            String billNo = data.getString("billno");
            // 没有编号生成编号
            if (billNo == null) {
                // The number comes from the code rule of the bill's own entity type, with the org's
                // id as a string.
                data.set("billno", CodeRuleServiceHelper.getNumber(data.getDynamicObjectType().getName(), data,
                    data.getString("org_id")));
            }
            // The stamps apply to every valid bill, whether it was just numbered or already had a
            // number.
            data.set("modifier", RequestContext.get().getCurrUserId());
            data.set("modifytime", TimeServiceHelper.now());
            DynamicObjectCollection materialDynamicCollection = data.getDynamicObjectCollection("materialentry");
            // The helper receives only the row, so each entry's basic quantity is recomputed from
            // that row's own values.
            for (DynamicObject entry : materialDynamicCollection) {
                // 同步更新基本单位数量（包装单位数量换算）
                ScpBillUtil.updateEntryBasicQtyByLineIndex(entry);
            }
            // 单据日期为空时取当前日期
            if (data.get("billdate") == null) {
                // An empty bill date is filled with the JVM's current time via new Date, whereas
                // modifytime comes from TimeServiceHelper.
                data.set("billdate", new Date());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // After the base handling, the map built from the submitted bills is written back with
        // SAVE status, not with a submit-specific status.
        super.endOperationTransaction(e);
        // 从发货单行上的基本单位数量合计回写订单单行
        Map<String, BigDecimal> poEntryBasicQtyMap =
            ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), null);
        // 采购订单
        ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.SAVE);
    }
}
