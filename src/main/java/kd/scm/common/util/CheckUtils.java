package kd.scm.common.util;

/**
 * 对账
 */
public class CheckUtils {

    public static boolean isPurInstock(String billType) {
        throw new UnsupportedOperationException("pending: check");
    }
}
