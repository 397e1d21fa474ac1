/*
 * Adds the bill number, bill status and the supplier and purchaser confirmation status of each
 * material row to the loaded fields, then attaches the feedback validator, which checks every
 * chasing-plan bill before the feedback operation goes on.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.scp.opplugin.validator.ScpChasingPlanFeedbackValidator;

/**
 * @Description 追料计划单反馈操作插件
 */
public class ScpChasingPlanFeedbackOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("billno");
		filds.add("billstatus");
		filds.add("materialentry.suppliercfmstatus");
		filds.add("materialentry.purcfmstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ScpChasingPlanFeedbackValidator());
	}
}
