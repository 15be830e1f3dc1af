// Stand-in for ByteDance AppLog's UriConfig (not served by a public registry): the report domain.
package com.bytedance.applog;

public class UriConfig {
    final String domain;

    private UriConfig(String domain) {
        this.domain = domain;
    }

    public static UriConfig createByDomain(String domain, String[] backupDomains) {
        return new UriConfig(domain);
    }
}
