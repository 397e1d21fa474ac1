/*
 * Validates the feedback operation on a chasing plan. The bill must be audited (status C), and at
 * least one material row must be awaiting supplier confirmation (A) or have been returned by the
 * purchaser (C). A bill that fails either rule gets one error, and the row check runs only for
 * audited bills.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
* 追料计划反馈操作校验器
**/
public class ScpChasingPlanFeedbackValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			// 单据编号
			String billNo = bill.getString("billno");
			// 单据状态
			String billStatus = bill.getString("billstatus");
			// 单据状态为已审核才能反馈
			if (!"C".equals(billStatus)) {
				this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("单据状态为已审核才能反馈。", "ScpChasingPlanFeedbackValidator_1", "scm-scp-opplugin", new Object[] {}));
			}
			else {
				// 单据分录
				DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
				// The flag starts true and is cleared by any qualifying row. A value of true after
				// the loop therefore means no row qualifies and triggers the error; an empty entry
				// collection also leaves it true.
				Boolean isFeedbackStatus = true;
				for (DynamicObject row : entryCol) {
					String suppliercfmstatus = row.getString("suppliercfmstatus");
					String purcfmstatus = row.getString("purcfmstatus");
					//只有确认状态=待确认或者企业确认状态=已打回的数据，才允许操作。
					if( "A".equals(suppliercfmstatus) || "C".equals(purcfmstatus)) {
						isFeedbackStatus = false;
					}	
				}
				if(isFeedbackStatus) {
					// 追料计划：只有确认状态=待确认或者企业确认状态=已打回的数据，才允许操作。
					this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("追料计划{0}：只有确认状态=待确认或者企业确认状态=已打回的数据，才允许操作。",
						"ScpChasingPlanFeedbackValidator_2", "scm-scp-opplugin", new Object[] {billNo}));
				
				}
			}
		}
	}
}
