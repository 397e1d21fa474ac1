/*
 * Blocks an operation only when every bill in the batch refers to a purchase order that is being
 * changed. It first collects the non-blank bill numbers and asks PurOrderChangingUtil for their
 * changing status in one call. It then scans the bills again: one bill that is not changing, or
 * whose entity is null, lets the whole batch pass. Otherwise every non-null bill gets the same
 * error.
 */
package kd.scm.scp.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.PurOrderChangingUtil;

/**
 * 校验采购订单是否正在变更中，全部订单都在变更中时不允许操作
 */
public class ScpBillConfirmChangingValidator extends AbstractValidator {
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// 批量收集采购订单编号
		List<String> billNos = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (bill != null) {
				String billNo = bill.getString("billno");
				if (billNo != null && !billNo.trim().isEmpty()) {
					billNos.add(billNo);
				}
			}
		}
		// 若无编号则跳过
		if (billNos.isEmpty()) {
			return;
		}
		// 批量校验变更中状态
		Map<String, Boolean> changingStatusMap = PurOrderChangingUtil.purOrderIsChanging(billNos);

		// 检查是否存在至少一个未变更的订单
		boolean hasValidBill = false;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (bill == null) {
				hasValidBill = true;
				break;
			}
			String billNo = bill.getString("billno");
			// A bill number missing from the status map yields null, which counts as not changing
			// and so lets the batch pass.
			Boolean isChanging = billNo != null ? changingStatusMap.get(billNo) : null;
			// 只要有一个未变更的订单，就通过校验
			if (!Boolean.TRUE.equals(isChanging)) {
				hasValidBill = true;
				break;
			}
		}

		// 只要存在未变更的订单，就不报错
		if (hasValidBill) {
			return;
		}

		// 所有订单都在变更中，报错
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (bill != null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("采购订单正在变更中，不能操作，请等待变更完成后再操作。",
				"ScpBillConfirmChangingValidator_0", "scm-scp-opplugin", new Object[0]));
			}
		}
	}
}
