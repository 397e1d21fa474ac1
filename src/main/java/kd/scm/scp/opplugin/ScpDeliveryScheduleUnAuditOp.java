/*
 * Runs when a delivery schedule is unaudited: the promise fields are added to the loaded fields,
 * and inside the transaction each bill's materialentry rows get their promise status set back to
 * "A".
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 送货排期反审核后事件插件
 **/
public final class ScpDeliveryScheduleUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Only promisestatus is written below; the other promise fields are loaded alongside it.
        fieldKeys.add("promisestatus");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisedate");
        fieldKeys.add("supplierremark");
        fieldKeys.add("estimateddeliverydate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");//送货排期明细行
            //清空排期承诺情况。
            DynamicProperty promisestatusPro = rows.getDynamicObjectType().getProperty("promisestatus");
            // If the entry type has no promisestatus property, the rows are left as they are and
            // nothing fails.
            if (promisestatusPro != null) {
                for (DynamicObject row : rows) {
                    // The value is set through the property object, once for each row.
                    promisestatusPro.setValue(row, "A");
                }
            }
        }
    }
}
