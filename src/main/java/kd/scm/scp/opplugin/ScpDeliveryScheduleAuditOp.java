/*
 * During the audit of delivery schedules, loads the promise status and sets it to "D" on every
 * material row at the start of the audit transaction.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public final class ScpDeliveryScheduleAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("promisestatus");	// 承诺状态
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            // The property is looked up on the row type. If the material rows have no
            // promisestatus, the bill is left unchanged.
            DynamicProperty promisestatusPro = rows.getDynamicObjectType().getProperty("promisestatus");
            if (promisestatusPro != null) {
                for (DynamicObject row : rows) {
                    // Every row gets "D", whatever its current value.
                    promisestatusPro.setValue(row, "D");
                }
            }
        }
    }
}
