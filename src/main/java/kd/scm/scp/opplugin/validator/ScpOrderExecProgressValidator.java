/*
 * Allows feedback of execution progress only on bills in billstatus C or E that have at least one
 * material row in entrystatus A or E. Any other bill gets one error, chosen by which of the two
 * checks failed.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 采购订单反馈执行进度校验器
 */
public class ScpOrderExecProgressValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			String billStatus = bill.getString("billstatus");
			if ("C".equals(billStatus) || "E".equals(billStatus)) {
				DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
				Boolean isCanExecProgress = false;
				// The loop stops at the first qualifying row. An empty entry list leaves the flag
				// false, so the bill gets the row-status error.
				for (DynamicObject row : entryCol) {
					String entryStatus = row.getString("entrystatus");
					if ("A".equals(entryStatus) || "E".equals(entryStatus)) {
						isCanExecProgress = true;
						break;
					}
				}
				if (!isCanExecProgress) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("行状态为正常的分录才需要反馈执行进度。",
							"ScpOrderExecProgressValidator_1", "scm-scp-opplugin", new Object[0]));
				}
			} else {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态为已审核或变更中时才需要反馈执行进度。",
						"ScpOrderExecProgressValidator_0", "scm-scp-opplugin", new Object[0]));
			}
		}

	}

}
