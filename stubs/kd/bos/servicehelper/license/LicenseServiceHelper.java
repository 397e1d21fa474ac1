// Stand-in for the platform: the licence mode type, read from the scenario's context
// ("modeType", 0 when not given).
package kd.bos.servicehelper.license;

import host.Store;

public class LicenseServiceHelper {

    public static int getModeType() {
        return Integer.parseInt(String.valueOf(Store.context().getOrDefault("modeType", 0)));
    }
}
