/*
 * Rejects saving a reconciliation bill whose detail entry collection entryentity1 is empty. The
 * error carries the bill number so the failing bill can be found in a batch.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
* 【对账单】保存操作校验器。
**/
public class ScpCheckSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			// 单据编号
			String billno = bill.getString("billno");
			// 对账明细
			DynamicObjectCollection entryentity1 = bill.getDynamicObjectCollection("entryentity1");
			// 对账明细不能为空
			if(CollectionUtils.isEmpty(entryentity1)) {
				// Each bill gets its own error, attached to its own data entity.
				this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("“对账明细”不能为空。（单据编号：{0}）" , "ScpCheckSaveValidator_0", "scm-scp-opplugin", new Object[] {billno}));
			}
		}
	}

}
