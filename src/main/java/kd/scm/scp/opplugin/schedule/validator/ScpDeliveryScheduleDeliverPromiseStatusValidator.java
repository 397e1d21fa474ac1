/*
 * Validator for the deliver operation on delivery schedule lines. It adds an error for each
 * selected materialentry row whose confirmation status is not B. Rows outside the list selection
 * are not checked.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 校验确认状态
 */
public class ScpDeliveryScheduleDeliverPromiseStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("promisestatus");
        propertys.add("materialentry.seq");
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
        String errorMessage = ResManager.loadKDString("确认状态为“供应商已确认”，才能操作“发货”。", "ScpDeliveryScheduleDeliverPromiseStatusValidator_0", "scm-scp-opplugin");
        for(ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            Long entryId = row.getLong("id");
            if(selectRowIds.contains(entryId)) {
                String promisestatus = row.getString("promisestatus");
                // The comparison ignores case. A null status fails because equalsIgnoreCase(null)
                // returns false.
                if(!"B".equalsIgnoreCase(promisestatus)) {
                    this.addMessage(extendedDataEntity, errorMessage);
                }
            }
        }
    }

    @Override
    public String getEntityKey() {
        // With materialentry as the entity key, each data entity is an entry row, so row id is the
        // entry id.
        return "materialentry";
    }
}
