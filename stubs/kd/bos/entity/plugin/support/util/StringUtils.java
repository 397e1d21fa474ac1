// Stand-in for the platform: string helpers, handed on to commons-lang3.
package kd.bos.entity.plugin.support.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
