// Stand-in for the platform: a log.
package kd.bos.logging;

public interface Log {

    /**
     * Only info is declared here, while the platform's log also has other levels such as error and
     * warn.
     */
    void info(String message);
}
