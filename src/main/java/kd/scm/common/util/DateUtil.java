package kd.scm.common.util;

import java.util.Date;

/**
 * 日期
 */
public class DateUtil {

    public static Date string2date(String text, String pattern) {
        throw new UnsupportedOperationException("pending: push");
    }
}
