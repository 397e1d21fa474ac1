package kd.scm.scp.business;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;

/**
 * 发货单冲销及协同
 */
public class ScpSalOutStockOffsetJointHelper {

    public static void executeSalOutAudit(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    public static void executeSalOutUnAudit(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    public static void executeAuditAutoCreateBill(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    public static ScDataHandleResult executeUnAuditAutoDeleteBill(DynamicObject[] bills) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }

    /** The confirmed orders get cfmstatus B (confirmed) and the confirmation date, and are saved. */
    public static void executeOrderConfirm(DynamicObject[] orders) {
        Date now = TimeServiceHelper.now();
        for (DynamicObject order : orders) {
            order.set("cfmstatus", "B");
            order.set("cfmdate", now);
        }
        SaveServiceHelper.save(orders);
    }
}
