package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 序列号
 */
public class SerialNumberHelper {

    public static boolean isEnableSerial(DynamicObject materialInventory) {
        throw new UnsupportedOperationException("pending: delivery");
    }

    public static void handleSnMainFile(BeforeOperationArgs e) {
        throw new UnsupportedOperationException("pending: delivery audit");
    }
}
