/*
 * Checks each material entry row of every bill being saved. It adds an error naming the row's
 * sequence number when the row's tax-inclusive total is zero. Rows flagged ispresent are skipped.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public final class ScpAcceptApplySaveValidator extends AbstractValidator{
	@Override
	public Set<String> preparePropertys() {
		// Registers the entry collection and the four row fields that validate reads, so they are
		// loaded for the check.
		Set<String> filds = super.preparePropertys();

		filds.add("materialentry");
		filds.add("materialentry.taxamount");
		filds.add("materialentry.note");
		filds.add("materialentry.ispresent");
		filds.add("materialentry.seq");
		
		return filds;
	}
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : rows) {
				String seq = row.getString("seq");
				Boolean ispresent = row.getBoolean("ispresent");
				if(true==ispresent) {
					continue;
				}
				BigDecimal taxamount = row.getBigDecimal("taxamount");
				// compareTo is used rather than equals so that a zero with any scale, such as
				// 0.00, still counts as zero.
				if (BigDecimal.ZERO.compareTo(taxamount)==0) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("验收申请第{0}行，“价税合计”不能为空。",
				        "ScpAcceptApplySaveValidator_0", "scm-scp-opplugin",
				         new Object[] { seq }));
				}
			}
		}

	}
}
