/*
 * Tests whether a business type's number is in a list kept as a comma-separated system parameter,
 * with one parameter per list.
 */
package kd.scm.common.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务类型
 */
public class BussinessTypeUtils {

    /** Whether the business type is one of the collaborative object model types (cpombiztypes). */
    public static boolean checkIsCpOmBussinessType(DynamicObject businessType) {
        return isOneOf(businessType, "cpombiztypes");
    }

    /** Whether the business type is one of the outsourcing types (pmombiztypes). */
    public static boolean checkIsPmOmBussinessType(DynamicObject businessType) {
        return isOneOf(businessType, "pmombiztypes");
    }

    private static boolean isOneOf(DynamicObject businessType, String param) {
        String numbers = ParamUtil.getParamValue(param, null);
        // Returns false for a null type or an unset parameter. Matching is exact, so the text "A1,
        // B2" with a space would not match B2.
        return businessType != null && numbers != null
                && Arrays.asList(numbers.split(",")).contains(businessType.getString("number"));
    }
}
