/*
 * Checks that an execution progress feedback really updated something. A bill must have a
 * billstatus equal to AUDIT or CHANGED and at least one material row in entrystatus A or E. Among
 * those rows, one that already holds an executeschedule and whose dirty properties include
 * executeschedule or scheduledetail marks the bill as updated. Each bill gets at most one error:
 * wrong bill status, no qualifying row, or no such update.
 */
package kd.scm.scp.opplugin.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

public class ScpOrderExecscheValidtor extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        boolean rowLogisticsStatusValid;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Both flags are reset for each bill, so one bill's result never carries into the
            // next.
            rowLogisticsStatusValid = false;
            boolean execsche_enable = false;
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            if (BillStatusEnum.AUDIT.getVal().equals(billStatus)
                    || BillStatusEnum.CHANGED.getVal().equals(billStatus)) {
                DynamicObjectCollection materialEntry = dynamicObject.getDynamicObjectCollection("materialentry");
                // The loop does not stop at a match, so every row is considered; the inner break
                // only ends the property scan of one row.
                for (DynamicObject material : materialEntry) {
                    String entryStatus = material.getString("entrystatus");
                    if ("A".equals(entryStatus) || "E".equals(entryStatus) ) {
                        rowLogisticsStatusValid = true;
                        // 获取已变更属性集合
                        List< IDataEntityProperty > dataEntityProperties = material.getDataEntityState().GetDirtyProperties();
                        //查看是否已经创建过执行进度
                        if (null != (material.getDynamicObject("executeschedule"))) {
                            //已经维护过执行进度,判断本次是否更新
                            for (IDataEntityProperty property : dataEntityProperties) {
                                // Only names in the row's dirty list count. A row whose schedule
                                // is filled but unchanged leaves the flag false.
                                if (("executeschedule").equals(property.getName()) || ("scheduledetail").equals(property.getName())) {
                                    execsche_enable = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!rowLogisticsStatusValid) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("行状态为正常的分录才需要反馈执行进度。", "ScpOrderExecscheValidtor_2", "scm-scp-opplugin"));
                } else {
                    // Reached only when a qualifying row exists, so this message and the
                    // row-status message never appear together.
                    if (!execsche_enable) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请先维护执行进度和进度详情。", "ScpOrderExecscheValidtor_0", "scm-scp-opplugin"));
                    }
                }
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核或变更中时才需要反馈执行进度。",
                        "ScpOrderExecscheValidtor_1", "scm-scp-opplugin"));
            }
        }
    }
}
