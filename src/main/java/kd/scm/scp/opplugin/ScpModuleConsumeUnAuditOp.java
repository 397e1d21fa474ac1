/*
 * Cancels confirmation: before the transaction, each bill that passed validation gets its confirm
 * status set to the unconfirmed value. It also removes the returned marker from the bill number.
 * onPreparePropertys loads the two fields this rewrite needs, and every valid bill is written back
 * with both fields set.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 取消确认
 *
 */
public class ScpModuleConsumeUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final List<ExtendedDataEntity> extendObjs = e.getValidExtDataEntities();
        String billNo = "";
        for (final ExtendedDataEntity extendedDataEntity : extendObjs) {
            final DynamicObject obj = extendedDataEntity.getDataEntity();
            // Set on every valid bill regardless of its current status.
            obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
            billNo = obj.getString("billno");
            // The marker text is loaded without parentheses, so a number holding the bare text but
            // not the parenthesized form passes the check and is written back unchanged.
            final String suffix = ResManager.loadKDString("已打回", "ScpCheckUnAuditOp_0", "scm-scp-opplugin", new Object[] {});
            if (billNo.contains(suffix)) {
                // Only the whole marker "(" + suffix + ")" is removed; for example, "A(已打回)"
                // becomes "A".
                billNo = billNo.replace("(" + suffix + ")", "");
            }
            // The number is set even when nothing was removed.
            obj.set("billno", billNo);
        }
    }
}
