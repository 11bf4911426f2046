/*
 * A small replacement for CookieModule of the HTTPClient package (HTTPClient.*), written from this
 * project's callers, doing the work over java.net.CookieManager: one cookie store shared by every
 * HTTPConnection, filled from Set-Cookie headers and sent back in Cookie headers.
 */
package HTTPClient;

import java.net.CookieManager;
import java.net.CookiePolicy;

public final class CookieModule {
    private static final CookieManager manager =
        new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private CookieModule() {
    }

    /**
     * Decides which cookies are kept; null accepts all cookies without asking anyone.
     */
    public static void setCookiePolicyHandler(CookiePolicy policy) {
        manager.setCookiePolicy(policy == null ? CookiePolicy.ACCEPT_ALL : policy);
    }

    static CookieManager getManager() {
        return manager;
    }
}
