/*
 * Reads a yes/no system parameter by its number through ParamUtil and returns it as a Boolean.
 */
package kd.scm.common.util;

/**
 * 参数配置
 */
public class ParamConfigUtil {

    public static Boolean getCacheBooleanParamConfig(String number) {
        return ParamUtil.getBooleanParam(null, number);
    }
}
