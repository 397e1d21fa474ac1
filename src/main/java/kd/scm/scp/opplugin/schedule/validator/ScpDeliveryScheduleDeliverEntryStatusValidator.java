/*
 * Validator for the deliver operation on delivery schedule lines. For each materialentry row the
 * user selected in the list, it adds an error unless the row status is A. Rows outside the
 * selection are not checked.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 行状态校验器
 */
public final class ScpDeliveryScheduleDeliverEntryStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        propertys.add("entrystatus");
        return propertys;
    }

    @Override
    public void validate() {
        // 获取用户选择的行ID
        String value = this.getOption().getVariableValue("bos_listselectedrowcollection");
        // The list selection variable is parsed into entry ids, which are matched against each
        // row's own id.
        Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(value);
        // 业务数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 错误信息
        String errorMessage = ResManager.loadKDString("行状态为“正常”，才能操作“发货”。", "ScpDeliveryScheduleDeliverEntryStatusValidator_0", "scm-scp-opplugin");
        for(ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            Long entryId = row.getLong("id");
            if(selectRowIds.contains(entryId)) {
                String entrystatus = row.getString("entrystatus");
                // The comparison ignores case. A null status fails because equalsIgnoreCase(null)
                // returns false.
                if(!"A".equalsIgnoreCase(entrystatus)) {
                    this.addMessage(extendedDataEntity, errorMessage);
                }
            }

        }
    }

    @Override
    public String getEntityKey() {
        // With materialentry as the entity key, each data entity is an entry row rather than a
        // whole bill, so row id is the entry id.
        return "materialentry";
    }
}
