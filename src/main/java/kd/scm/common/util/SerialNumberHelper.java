package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 序列号
 */
public class SerialNumberHelper {

    /** 物料库存信息是否启用序列号管理 */
    public static boolean isEnableSerial(DynamicObject materialInventory) {
        return materialInventory != null && materialInventory.getBoolean("enableserial");
    }

    public static void handleSnMainFile(BeforeOperationArgs e) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
