/*
 * Reads parameter values from scp_sysparam by number, narrowed to one organisation when an id is
 * given, and reads yes/no parameters on top of that.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数：scp_sysparam 中按编码（及组织）登记的参数值
 */
public class ParamUtil {

    /**
     * The value of a system parameter as text, for one organisation when orgId is given; null when
     * it is not set.
     */
    public static String getParamValue(String number, Long orgId) {
        QFilter filter = new QFilter("number", "=", number);
        if (orgId != null) {
            filter.and("org", "=", orgId);
        }
        DynamicObjectCollection params = QueryServiceHelper.query("scp_sysparam", "value", filter.toArray());
        // When several rows match, such as one per organisation when orgId is null, the first row
        // returned is used.
        return params.isEmpty() ? null : params.get(0).getString("value");
    }

    /** A yes/no system parameter; false when it is not set. */
    public static boolean getBooleanParam(String appId, String number) {
        String value = getParamValue(number, null);
        // Only "true" in any case or "1" counts as on; values such as yes, 0 or null give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
