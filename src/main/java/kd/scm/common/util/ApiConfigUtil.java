/*
 * Reads the cqscmconfig yes/no system parameter through ParamUtil, so it counts as off when the
 * parameter is unset.
 */
package kd.scm.common.util;

/**
 * 接口配置
 */
public class ApiConfigUtil {

    /** Whether the cqscmconfig parameter is on. */
    public static boolean hasCQScmConfig() {
        return ParamUtil.getBooleanParam(null, "cqscmconfig");
    }
}
