// Stand-in for the platform: an operation option whose variables can be read as a map.
package kd.bos.dataentity;

import java.util.Map;

public class OperateOptionPrivate extends OperateOption {

    public Map<String, String> getVariables() {
        return variables;
    }
}
