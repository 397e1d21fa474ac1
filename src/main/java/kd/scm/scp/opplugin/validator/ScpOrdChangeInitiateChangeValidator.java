/*
 * Checks scp_order bills before a delivery-date change is started. The first pass follows bill
 * tracking links to the scp_ordchange bills derived from these orders. It flags each order whose
 * linked change has a cfmstatus other than B or C. The second pass checks each order on its own:
 * billstatus must be C and cfmstatus must not be D. Each material row with a logistics status
 * other than blank or CONFIRM adds its own message naming the row's material or goods. An order
 * can collect messages from both passes.
 */
package kd.scm.scp.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;

public class ScpOrdChangeInitiateChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Order ids for the tracking lookup; the set drops repeated ids.
        Set<Long> pkIdsSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            pkIdsSet.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        // findTargetBills maps target entity names to the ids of bills derived from these orders;
        // only the scp_ordchange entry is used.
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper
            .findTargetBills("scp_order", pkIdsSet.toArray(new Long[0]));
        // A null map, or a map without scp_ordchange, falls back to an empty set instead of
        // failing.
        HashSet<Long> ordChangeIds = (targetDataMap == null) ? new HashSet<>()
            : targetDataMap.getOrDefault("scp_ordchange", new HashSet<>());
        DynamicObjectCollection scpOrderChangeDynColl = QueryServiceHelper
            .query("scp_ordchange", "id,cfmstatus,pobillno", new QFilter[] {new QFilter("id", "in", ordChangeIds)});
        for (DynamicObject scpOrderChangeDyn : scpOrderChangeDynColl) {
            String cfmStatus = scpOrderChangeDyn.getString("cfmstatus");
            // A linked change bill whose cfmstatus is neither B nor C blocks the order it changes
            // (its pobillno).
            if (!("B".equals(cfmStatus) || "C".equals(cfmStatus))) {
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    // Matching is by bill number, not by id: every order whose billno equals the
                    // change's pobillno gets the message. A null billno on the order would throw
                    // here.
                    if (extendedDataEntity.getDataEntity().getString("billno").equals(scpOrderChangeDyn.getString("pobillno"))) {
                        this.addErrorMessage(extendedDataEntity, ResManager
                            .loadKDString("订单已有进行中的变更单，请先处理。", "ScpOrdChangeInitiateChangeValidator_4", "scm-scp-opplugin"));
                    }
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // C is the only billstatus let through; any other status adds this message and skips
            // the remaining checks for the order.
            if (!"C".equals(dynamicObject.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("单据状态不为“已审核”。",
                        "ScpOrdChangeInitiateChangeValidator_1", "scm-scp-opplugin"));
                // Goes on with the next order, so every failing order is reported.
                continue;
            }
            // An order in cfmstatus D gets the same ongoing-change text as in the first pass, so
            // one order can receive it twice.
            if ("D".equals(dynamicObject.getString("cfmstatus"))) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("订单已有进行中的变更单，请先处理。",
                        "ScpOrdChangeInitiateChangeValidator_4", "scm-scp-opplugin"));
                continue;
            }
            DynamicObjectCollection materialEntryDynColl = dynamicObject
                .getDynamicObjectCollection("materialentry");
            // Every row is scanned. Rows with a blank or CONFIRM logistics status are skipped, and
            // each other row gets its own message.
            for (DynamicObject materialEntry : materialEntryDynColl) {
                String rowLogisticsStatus = materialEntry.getString("rowlogstatus");
                if (StringUtils.isEmpty(rowLogisticsStatus)
                    || LogisticsStatusEnum.CONFIRM.getVal().equals(rowLogisticsStatus)) {
                    continue;
                }
                String number = "";
                String name = "";
                // Material takes precedence over goods; if both are null, number and name stay
                // empty strings in the message.
                DynamicObject material = materialEntry.getDynamicObject("material");
                DynamicObject goods = materialEntry.getDynamicObject("goods");
                if (material != null) {
                    number = material.getString("number");
                    name = material.getString("name");
                } else if (goods != null) {
                    number = goods.getString("number");
                    name = goods.getString("name");
                }

                // The placeholders are filled in order: bill number, material or goods number,
                // name, and the name of the LogisticsStatusEnum member whose value equals the row
                // status.
                this.addErrorMessage(extendedDataEntity,
                    String.format(
                        ResManager.loadKDString("[%1$s，%2$s，%3$s]：%4$s，不能发起交期变更。",
                            "ScpOrdChangeInitiateChangeValidator_3",
                            "scm-scp-opplugin"), dynamicObject.getString("billno"), number, name,
                        LogisticsStatusEnum.CONFIRM.fromVal(rowLogisticsStatus).getName()));
            }
        }
    }
}
