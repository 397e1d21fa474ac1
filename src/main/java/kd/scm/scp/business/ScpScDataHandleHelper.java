package kd.scm.scp.business;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发货单审核数据处理
 */
public class ScpScDataHandleHelper {

    public static void execSalOutStockAudit(DynamicObject[] bills, Boolean scconsistencyservice) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
