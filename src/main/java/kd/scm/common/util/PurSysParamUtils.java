/*
 * Reads purchase system parameters: whether serial numbers are enabled, and an outer domain URL.
 * When that URL is set and not blank, it replaces the given URL whole.
 */
package kd.scm.common.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 采购系统参数
 */
public class PurSysParamUtils {

    public static boolean enableSerialNumber() {
        return ParamUtil.getBooleanParam(null, "enableserialnumber");
    }

    /** The outer domain URL when the outerdomainurl parameter is set, else the URL given. */
    public static String buildUrl(String url) {
        String outerDomainUrl = ParamUtil.getParamValue("outerdomainurl", null);
        return StringUtils.isBlank(outerDomainUrl) ? url : outerDomainUrl;
    }
}
