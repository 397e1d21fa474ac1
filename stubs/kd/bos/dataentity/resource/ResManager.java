// Stand-in for the platform: returns the text itself, with {0} or %1$s placeholders filled when
// arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String bundle, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%1$")) {
            return String.format(text, args);
        }
        String filled = text;
        for (int i = 0; i < args.length; i++) {
            filled = filled.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return filled;
    }
}
