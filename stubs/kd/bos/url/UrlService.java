// Stand-in for the platform: the domain URL, read from the scenario's context.
package kd.bos.url;

import host.Store;

public class UrlService {

    public static String getDomainContextUrl() {
        return String.valueOf(Store.context().getOrDefault("domainContextUrl", "http://localhost/ierp/"));
    }
}
