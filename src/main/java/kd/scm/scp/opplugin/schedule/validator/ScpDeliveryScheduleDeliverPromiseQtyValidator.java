/*
 * Validator for the deliver operation on delivery schedule lines. For each materialentry row the
 * user picked in the list, it compares promiseqty with sumoutstockqty. It adds an error when the
 * row is already shipped up to its confirmed quantity.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 确认数量与已发货数量校验器
 */
public class ScpDeliveryScheduleDeliverPromiseQtyValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Base-unit and related out-stock quantities are loaded along with the pair that validate
        // compares.
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        propertys.add("promiseqty");
        propertys.add("promisebasicqty");
        propertys.add("sumoutstockqty");
        propertys.add("sumoutstockbaseqty");
        propertys.add("relateoutstockqty");
        propertys.add("relateoutstockbasicqty");
        return propertys;
    }

    /**
     * Only selected rows are checked. A row fails only when its confirmed quantity is positive and
     * the shipped quantity is not below it. Confirmed 100 with shipped 99 passes, and shipped 100
     * fails. A zero confirmed quantity never blocks.
     */
    @Override
    public void validate() {
        // 获取用户选择的行ID
        String value = this.getOption().getVariableValue("bos_listselectedrowcollection");
        // The list selection variable is parsed into entry ids, which are matched against each
        // row's own id.
        Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(value);
        // 业务数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 报错信息
        String errorMessage = ResManager.loadKDString("“已发货数量”小于“确认数量”时，才能操作“发货”。", "ScpDeliveryScheduleDeliverPromiseQtyValidator_0", "scm-scp-opplugin");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            Long entryId = row.getLong("id");
            if (selectRowIds.contains(entryId)) {
                BigDecimal promiseqty = row.getBigDecimal("promiseqty"); // 确认数量
                BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty"); // 已发货数量
                // compareTo ignores scale, so shipped 100.00 against confirmed 100 counts as equal
                // and fails. Only business-unit quantities are compared, not base-unit ones.
                if (promiseqty.compareTo(BigDecimal.ZERO) > 0 && sumoutstockqty.compareTo(promiseqty) >= 0) {
                    this.addMessage(extendedDataEntity, errorMessage);
                }
            }
        }
    }

    @Override
    public String getEntityKey() {
        // With materialentry as the entity key, each data entity is an entry row, so row id is the
        // entry id used for matching.
        return "materialentry";
    }
}
