package kd.scm.common.helper.multisystemjoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;

/**
 * 多系统协同数据处理
 */
public class ScMultiDataHandleServiceHelper {

    public static ScDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> bills, Map<String, String> customParam) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
