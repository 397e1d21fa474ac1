/*
 * Restricts and prepares the push from purchase orders to delivery schedules. Row selection first
 * limits orders to those PurOrderChangingUtil lets through and excludes entries that already have
 * a delivery schedule. It then keeps only entries whose qty exceeds scheduleqty less refunded and
 * rejected quantities; saloutqtyup is compared instead when iscontrolqty is set. Once source rows
 * are read, their qty and basicqty are replaced by available quantities from a helper, which needs
 * the three source fields added in afterBuildQueryParemeter. After conversion the supplier
 * contacter is set on the generated scp_scheduledelivery bills.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.PurOrderChangingUtil;
import kd.scm.common.util.PurSupplierContacterUtils;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.ScpVerifyResult;

public final class ScpOrderToDeliveryScheduleConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(ScpOrderToDeliveryScheduleConvertPlugin.class);

    @Override
    public void beforeBuildRowCondition(final BeforeBuildRowConditionEventArgs e) {
        // A null result adds no id restriction in this method; an empty list means no selected
        // order passes; a non-empty list holds the order ids allowed through.
        List<Object> validPks = PurOrderChangingUtil.filterChangingOrders(e);
        // 构造表达式前缀
        String idPrefix = PurOrderChangingUtil.buildIdFilterPrefix(validPks);

        // Example: with iscontrolqty false, qty 10, scheduleqty 6, sumrefundqty 1 and sumrejqty 1,
        // the check 10 > 4 holds, so the entry stays pushable.
        QFilter qFilter = QFilter
                .of("materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.scheduleqty - materialentry.sumrefundqty  - materialentry.sumrejqty )")
                .or(QFilter
                        .of("materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.scheduleqty - materialentry.sumrefundqty  - materialentry.sumrejqty )"));
        if (validPks != null) {
            String changingMsg = ResManager.loadKDString("采购订单变更中", "ScpOrderToDeliveryScheduleConvertPlugin_1", "scm-scp-opplugin");
            e.setCustFilterDesc(changingMsg);
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and "
                + "materialentry.saloutqtyup > ( materialentry.scheduleqty "
                + " - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false "
                + "and materialentry.qty > ( materialentry.scheduleqty "
                + " - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
            // The always-false 1=-1 filter yields no rows, and the early return skips the schedule
            // check and the quantity filter.
            if (validPks.isEmpty()) {    // 采购订单都不满足条件，不给结果
                e.getCustQFilters().add(QFilter.of("1=-1"));
                return;
            }
            e.getCustQFilters().add(new QFilter("id", "in", validPks));
        } else {
            e.setCustFilterDesc(ResManager.loadKDString("单据已全部执行交货计划。", "ScpOrderToDeliveryScheduleConvertPlugin_0", "scm-scp-opplugin"));
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and "
                + "materialentry.saloutqtyup > ( materialentry.scheduleqty "
                + " - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false "
                + "and materialentry.qty > ( materialentry.scheduleqty "
                + " - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
        }

        // The check runs on all selected rows. When it reports entries, the description and
        // expression set above are replaced by the exclusion message and an id-not-in clause,
        // while the quantity QFilter is still added below.
        ScpVerifyResult scpVerifyResult = verifyCanDeliverySchedule(e.getSelectedRows());
        Collection<Long> resultData = scpVerifyResult.getData();
        if (!resultData.isEmpty()) {
            logger.info("message:" + scpVerifyResult.getMessage() + "data:" + SerializationUtils.toJsonString(scpVerifyResult.getData()));
            // 已创建交货计划的分录不允许下推
            e.setCustFilterDesc(scpVerifyResult.getMessage());
            e.setCustFilterExpression(idPrefix + "materialentry.id not in (" + StringUtils.join(resultData.toArray(new Long[resultData.size()]), ",") + ")");
            QFilter canDel = new QFilter("materialentry.id", "not in", resultData);
            e.getCustQFilters().add(canDel);
        }
        // Added last on every path that reaches here, so it combines with the id and exclusion
        // filters.
        e.getCustQFilters().add(qFilter);
    }

    /**
     * 校验是否可以生成交货计划
     *
     * @param selectedRows 所选行
     * @return ScpVerifyResult
     */
    public static ScpVerifyResult verifyCanDeliverySchedule(final List<ListSelectedRow> selectedRows) {
        // A value of true marks an order entry id that already has a delivery schedule, and false
        // values are ignored. The message is set even when no id is collected, so callers must
        // test the data set for emptiness.
        Map<Long, Boolean> executeRemote = ScpOrderBillHelper.executeRemoteVerifyCanDeliverySchedule(selectedRows);
        ScpVerifyResult scpVerifyResult = new ScpVerifyResult();
        Set<Long> errorIds = new HashSet<>(1024);
        for (Map.Entry<Long, Boolean> entry : executeRemote.entrySet()) {
            if (entry.getValue()) {
                // 为true代表不满足生成交货计划的条件
                errorIds.add(entry.getKey());
            }
        }
        scpVerifyResult.setMessage(ResManager.loadKDString("已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。",
                "ScpOrderToDeliveryScheduleConvertPlugin_2", "scm-scp-opplugin"));
        scpVerifyResult.setData(errorIds);
        return scpVerifyResult;
    }

    @Override
    public void afterBuildQueryParemeter(final AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // 添加源单字段
        e.addSrcField("materialentry.id");
        e.addSrcField("qty");
        e.addSrcField("basicqty");
    }

    /**
     * 查询完源单明细之后，设置可交货数量和基本可交货数量
     *
     * @param e AfterGetSourceDataEventArgs
     */
    @Override
    public void afterGetSourceData(final AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty entryIdPro = fldProperties.get("materialentry.id");
        DynamicProperty qtyPro = fldProperties.get("qty");
        DynamicProperty basicQtyPro = fldProperties.get("basicqty");

        List<DynamicObject> sourceRows = e.getSourceRows();
        // A set, so an entry id appearing in several source rows is requested only once.
        Collection<Long> orderEntryIds = new HashSet<>(1024);
        for (DynamicObject dynamicObject : sourceRows) {
            orderEntryIds.add(Long.parseLong(entryIdPro.getValue(dynamicObject).toString()));
        }
        if (!orderEntryIds.isEmpty()) {
            // These parameters ask the helper for quantities available to a pur_deliveryschedule
            // target, valued by schedulebaseqty.
            Map<String, String> customParamMap = new HashMap<>(6);
            customParamMap.put("tgtbilltype", "pur_deliveryschedule");
            customParamMap.put("getvaluescene", "function");
            customParamMap.put("valueproperty", "schedulebaseqty");
            Map<Long, Map<String, BigDecimal>> orderAvailableDataMap =
                    ScpAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
            for (DynamicObject dynamicObject : sourceRows) {
                Long entryId = Long.parseLong(entryIdPro.getValue(dynamicObject).toString());
                Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(entryId);
                // Entries for which the helper returns nothing keep the quantities read from the
                // order.
                if (availableQtyMap != null) {
                    qtyPro.setValue(dynamicObject, availableQtyMap.get("qty"));
                    basicQtyPro.setValue(dynamicObject, availableQtyMap.get("basicqty"));
                }
            }
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("scp_scheduledelivery");
        // Fills supplierlink on each generated bill through the shared contacter utility.
        PurSupplierContacterUtils.setSupplierContacter(entities, "supplierlink", "supplierlink_id");
    }
}
