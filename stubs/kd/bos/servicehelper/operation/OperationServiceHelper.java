// Stand-in for the platform: runs an operation through the pipeline (host.Operation).
package kd.bos.servicehelper.operation;

import host.Operation;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class OperationServiceHelper {

    public static Operation executeOperate(String operationKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        return Operation.run(operationKey, entityName, bills, option);
    }
}
