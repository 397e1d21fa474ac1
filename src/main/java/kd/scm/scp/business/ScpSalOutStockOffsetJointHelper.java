package kd.scm.scp.business;

import kd.bos.dataentity.entity.DynamicObject;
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

    public static void executeOrderConfirm(DynamicObject[] orders) {
        throw new UnsupportedOperationException("pending: order confirm");
    }
}
