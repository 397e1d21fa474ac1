// Stand-in for the platform: what every event of an operation's transaction carries.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

abstract class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
