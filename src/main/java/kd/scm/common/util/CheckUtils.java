/*
 * Tells whether a bill type key names the purchase receipt; a null key gives false.
 */
package kd.scm.common.util;

/**
 * 对账
 */
public class CheckUtils {

    /** Whether the bill type is the purchase receipt (im_purinbill). */
    public static boolean isPurInstock(String billType) {
        return "im_purinbill".equals(billType);
    }
}
