/*
 * Checks how ProxyUtil.configureProxies turns proxy preferences into the standard Java networking
 * system properties, and how whichProxyServer then picks a proxy for a protocol and host from
 * those properties. The proxySettings preference selects the mode: "application" copies the
 * per-protocol hosts, ports and exclusions, "system" only turns on java.net.useSystemProxies, and
 * "none" sets neither. SOCKS credentials are handled apart from the mode. Every test starts with
 * the proxy keys cleared and ends with all system properties restored, since they are global to
 * the JVM.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.Preferences;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxyUtilTest
{
    /**
     * These are the properties configureProxies is seen to write; clearing them first means each
     * assertNull checks this test's own call and not one made earlier.
     */
    private static final String[] KEYS = {
        "java.net.useSystemProxies",
        "http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
        "https.proxyHost", "https.proxyPort",
        "ftp.proxyHost", "ftp.proxyPort", "ftp.nonProxyHosts",
        "socksProxyHost", "socksProxyPort",
        "java.net.socks.username", "java.net.socks.password"
    };

    private Properties saved;

    @Before
    public void clearProperties()
    {
        // System.getProperties returns the live object, so a clone is kept as the snapshot that
        // restoreProperties reinstates.
        saved = (Properties) System.getProperties().clone();
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    @After
    public void restoreProperties()
    {
        System.setProperties(saved);
    }

    /**
     * Takes alternating keys and values, e.g. ("a", "1", "b", "2"); an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Preferences prefs(String... keyValues)
    {
        Preferences prefs = new Preferences();
        for (int i = 0; i < keyValues.length; i += 2) {
            prefs.putString(keyValues[i], keyValues[i + 1]);
        }
        return prefs;
    }

    @Test
    public void applicationSettings()
    {
        Preferences prefs = prefs(
            "proxySettings", "application",
            "httpProxyHost", "proxy.example.com",
            "httpProxyPort", "3128",
            "httpsProxyHost", "secure.example.com",
            "httpsProxyPort", "99999",   // out of range: default port
            "socksProxyHost", "socks.example.com");
        prefs.putStrings("nonProxyHosts", new String[] { "localhost", ".intra.net" });

        ProxyUtil.configureProxies(prefs);

        assertEquals("proxy.example.com", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("secure.example.com", System.getProperty("https.proxyHost"));
        // 99999 is above the highest TCP port, 65535, so the default HTTPS port 443 is written
        // instead.
        assertEquals("443", System.getProperty("https.proxyPort"));
        // A leading '.' is a domain, written the way nonProxyHosts wants it.
        assertEquals("localhost|*.intra.net", System.getProperty("http.nonProxyHosts"));
        assertEquals("socks.example.com", System.getProperty("socksProxyHost"));
        // No SOCKS port preference was given, so the default SOCKS port 1080 is used.
        assertEquals("1080", System.getProperty("socksProxyPort"));
        // No FTP host: nothing about FTP, and the system proxies are not used.
        assertNull(System.getProperty("ftp.proxyHost"));
        assertNull(System.getProperty("ftp.nonProxyHosts"));
        assertNull(System.getProperty("java.net.useSystemProxies"));

        // The proxy server for a protocol and a site follows these properties.
        ProxyUtil.ProxyServer server =
            ProxyUtil.whichProxyServer("HTTP", "www.example.org", 80);
        assertFalse(server.isSocks);
        assertEquals("proxy.example.com", server.host);
        assertEquals(3128, server.port);
        // Host exclusions ignore case too, and only http.nonProxyHosts was set, yet db.intra.net
        // over https still matches *.intra.net.
        assertNull(ProxyUtil.whichProxyServer("http", "LocalHost", 80));
        assertNull(ProxyUtil.whichProxyServer("https", "db.intra.net", 443));
        assertEquals(443, ProxyUtil.whichProxyServer("https", "a.org", 443).port);
        // No proxy for ftp, even though a SOCKS host is set.
        assertNull(ProxyUtil.whichProxyServer("ftp", "a.org", 21));
    }

    @Test
    public void systemNoneAndNoPreferences()
    {
        ProxyUtil.configureProxies(prefs("proxySettings", "system",
                                         "httpProxyHost", "ignored.example.com"));
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        assertNull(System.getProperty("http.proxyHost"));

        // Cleared so the next assertNull shows that "none" itself leaves the flag unset, instead
        // of seeing the value just set by "system".
        System.clearProperty("java.net.useSystemProxies");
        ProxyUtil.configureProxies(prefs("proxySettings", "none",
                                         "httpProxyHost", "ignored.example.com"));
        assertNull(System.getProperty("java.net.useSystemProxies"));
        assertNull(System.getProperty("http.proxyHost"));

        // Without preferences (e.g. no proxy.properties file), the system proxies are used.
        ProxyUtil.configureProxies((Preferences) null);
        assertEquals("true", System.getProperty("java.net.useSystemProxies"));
        assertEquals("system", ProxyUtil.getProxySettings(null));
    }

    @Test
    public void socksAuthentication()
    {
        // The password is stored escaped and configureProxies unescapes it; the non-ASCII
        // character shows it survives the round trip. Credentials are set under "none" as well, so
        // they do not depend on the mode.
        ProxyUtil.configureProxies(prefs(
            "proxySettings", "none",
            "socksProxyAuthentication", "true",
            "socksUser", "joe",
            "socksPassword", PasswordUtil.escapePassword("s3cr\u00e9t")));
        assertEquals("joe", System.getProperty("java.net.socks.username"));
        assertEquals("s3cr\u00e9t", System.getProperty("java.net.socks.password"));

        // A password which cannot be unescaped sets no credentials.
        System.clearProperty("java.net.socks.username");
        System.clearProperty("java.net.socks.password");
        ProxyUtil.configureProxies(prefs(
            "proxySettings", "system",
            "socksProxyAuthentication", "true",
            "socksUser", "joe",
            "socksPassword", "not hexadecimal"));
        assertNull(System.getProperty("java.net.socks.username"));

        // Authentication off: the user is ignored.
        ProxyUtil.configureProxies(prefs(
            "proxySettings", "system",
            "socksUser", "joe"));
        assertNull(System.getProperty("java.net.socks.username"));
        assertTrue(Boolean.parseBoolean(System.getProperty("java.net.useSystemProxies")));
    }
}
