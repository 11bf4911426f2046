/*
 * Translates stored proxy preferences into JVM networking system properties, then reads those
 * properties back to decide which proxy a given protocol, host and port should use.
 * configureProxies loads a Properties file or a Preferences object. It writes the http, https, ftp
 * and socks proxy host, port and non-proxy-host properties, or turns on java.net.useSystemProxies,
 * and sets SOCKS credentials. whichProxyServer later reads the same properties and caches parsed
 * non-proxy lists in static fields. When no explicit proxy host applies, it falls back to the
 * platform ProxySelector, reached by reflection. SOCKS passwords are stored hex-encoded and
 * decoded by unescapePassword before they reach system properties.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Static methods to facilitate the configuration of Java's VM proxies.
 */
public final class ProxyUtil {
    /**
     * Stays null until isJava15Plus first runs, so it also marks whether java15Plus has been
     * computed.
     */
    private static VersionNumber java15VersionNumber = null;
    private static boolean java15Plus;

    /**
     * Tells whether Java 1.5 or a later version is used.
     */
    public static boolean isJava15Plus() {
	// The version comparison runs only on the first call; later calls return the cached
	// java15Plus.
	if (java15VersionNumber == null) {
	    java15VersionNumber = new VersionNumber(1, 5, 0);
	    java15Plus =
		(VersionNumber.getJavaVersionNumber().compareTo(java15VersionNumber) >= 0);
	}

	return java15Plus;
    }

    public static String getProxySettings(Preferences preferences)
    {
	// The default depends on the runtime: "system" only where the JVM supports system proxies,
	// otherwise "none".
	String defaultSettings = isJava15Plus() ? "system" : "none";
	if (preferences == null) {
	    return defaultSettings;	
	}
	
	// Any stored string is returned as is; configureProxies acts only on "system" and
	// "application", so other values set no proxy host properties.
	return preferences.getString("proxySettings", defaultSettings);
    }

    /**
     * @return null if file==null or no file/not a valid file/a file
     * which isn't a valid java.util.Properties file.
     */
    public static Properties configureProxies(File file)
    {
	// Both stay null when file is null, so configureProxies(Preferences) below receives null and
	// only switches on system proxies on 1.5+ runtimes.
	Properties properties = null;
	Preferences preferences = null;

	if (file != null) {
	    properties = new Properties();

	    try {
		FileInputStream in = new FileInputStream(file);
		try {
		    // The stream is closed in finally even when load fails; the IOException then reaches
		    // the outer catch.
		    properties.load(in);
		} finally {
		    in.close();
		}

		preferences =
		    new Preferences(new Preferences.MapImpl(properties));
	    } catch (IOException e) {
		// A read or parse failure discards any partially loaded properties and leaves preferences
		// null, so the call below still applies the default system-proxy setting.
		properties = null;
	    }
	}

	// Runs on every path: a null file, a failed load or a successful load.
	configureProxies(preferences);
	return properties;
    }

    /**
     * Configures HTTP, FTP, and SOCKS proxies.
     */
    public static void configureProxies(Preferences preferences)
    {
	// Without preferences only the system-proxy switch is set; the SOCKS credential step at the
	// end is skipped.
	if (preferences == null) {
	    if (isJava15Plus()) {
		System.setProperty("java.net.useSystemProxies", "true");
	    }
	    return;
	}

        String proxySettings = getProxySettings(preferences);

	// "system" on a pre-1.5 runtime matches neither branch, so only the SOCKS credential step
	// below can have an effect.
	if ("system".equals(proxySettings) && isJava15Plus()) {
	    System.setProperty("java.net.useSystemProxies", "true");
	} else if ("application".equals(proxySettings)) {
	    // Built at most once, by the first of the HTTP, HTTPS and FTP blocks whose host is
	    // non-empty, then reused by the later blocks.
	    String nonProxyHosts = null;

	    String str = preferences.getString("httpProxyHost", "");
	    if (str.length() > 0) {
		System.setProperty("http.proxyHost", str);

		// getInt is given the range 1..65535 and the default 80 for this key; the result is stored
		// back as a decimal string.
		str = Integer.toString(
		    preferences.getInt("httpProxyPort", 1, 65535, 80));
		System.setProperty("http.proxyPort", str);

		if (nonProxyHosts == null) {
		    nonProxyHosts = getNonProxyHosts(preferences);
		}
		// An empty list sets no property, so any value already present in that system property is
		// left unchanged.
		if (nonProxyHosts.length() > 0) {
		    System.setProperty("http.nonProxyHosts", nonProxyHosts);
		}
	    }

	    str = preferences.getString("httpsProxyHost", "");
	    if (str.length() > 0) {
		System.setProperty("https.proxyHost", str);

		str = Integer.toString(
		    preferences.getInt("httpsProxyPort", 1, 65535, 443));
		System.setProperty("https.proxyPort", str);

		if (nonProxyHosts == null) {
		    nonProxyHosts = getNonProxyHosts(preferences);
		}
		if (nonProxyHosts.length() > 0) {
		    System.setProperty("http.nonProxyHosts", nonProxyHosts);
		}
	    }

	    str = preferences.getString("ftpProxyHost", "");
	    if (str.length() > 0) {
		System.setProperty("ftp.proxyHost", str);

		str = Integer.toString(
		    preferences.getInt("ftpProxyPort", 1, 65535, 80));
		System.setProperty("ftp.proxyPort", str);

		if (nonProxyHosts == null) {
		    nonProxyHosts = getNonProxyHosts(preferences);
		}
		if (nonProxyHosts.length() > 0) {
		    System.setProperty("ftp.nonProxyHosts", nonProxyHosts);
		}
	    }

	    // The SOCKS proxy takes no non-proxy list; only host and port are set, with a default port
	    // of 1080.
	    str = preferences.getString("socksProxyHost", "");
	    if (str.length() > 0) {
		System.setProperty("socksProxyHost", str);

		str = Integer.toString(
		    preferences.getInt("socksProxyPort", 1, 65535, 1080));
		System.setProperty("socksProxyPort", str);
	    }
	}

	/*
	 * Allow authenticated SOCKS proxy connections.
	 *
	 * NOTE: See also SOCKSAuthenticatorModule.
	 */
        if (preferences.getBoolean("socksProxyAuthentication", false)) {
            // This step runs whatever proxySettings says, but only when SOCKS authentication is
            // enabled and the user name is non-empty.
            String str = preferences.getString("socksUser", "");
            if (str.length() > 0) {
                // User name is present.
                String str2 = preferences.getString("socksPassword", "");
                if (str2.length() > 0) {
                    // Stored passwords are hex-encoded; a malformed value decodes to null and then
                    // neither property is set, while an empty password is kept as "".
                    str2 = unescapePassword(str2);
                }

                if (str2 != null) {
                    System.setProperty("java.net.socks.username", str);
                    System.setProperty("java.net.socks.password", str2);
                }
            }
        }
    }
    
    /**
     * Joins the nonProxyHosts entries with '|' in the format of the JVM *.nonProxyHosts
     * properties, prefixing '*' to entries that start with a dot; e.g. {"localhost",
     * ".example.org"} gives "localhost|*.example.org". A missing or empty list gives "".
     */
    private static String getNonProxyHosts(Preferences preferences)
    {
	String[] nonProxyHosts = preferences.getStrings("nonProxyHosts", null);
	if (nonProxyHosts == null || nonProxyHosts.length == 0) {
	    return "";
	}
	
	StringBuffer buf = new StringBuffer();
	String host;

	for (int i = 0; i < nonProxyHosts.length; ++i) {
	    host = nonProxyHosts[i];
	    if (i > 0) {
	        buf.append('|');
	    }
	    	
            if (host.startsWith(".")) {
                buf.append('*');
            }
	    buf.append(host);
	}
	
	return buf.toString();
    }

    /*
     * Password encoding
     */
    
    /**
     * Encodes a password as follows:
     * <ul>
     * <li> encode the password to UTF-8
     * <li> translate each byte to a *2-digit* hexadecimal number
     * </ul>
     */
    public static String escapePassword(String password) {
	StringBuffer buf = new StringBuffer();
	escapePassword(password, buf);
	return buf.toString();
    }

    /**
     * Appends nothing if UTF-8 is unsupported; otherwise each byte becomes exactly two lowercase
     * hex digits, e.g. "é" (UTF-8 bytes C3 A9) gives "c3a9".
     */
    public static void escapePassword(String password, StringBuffer buf)
    {
	byte[] bytes;
	try {
	    bytes = password.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // Ignore
	    return;
	}

	String hex;

	for (int i = 0; i < bytes.length; ++i) {
	    // Masking with 0xFF turns negative bytes into 0..255, so toHexString yields at most two
	    // digits instead of eight ("ffffffc3").
	    hex = Integer.toHexString(bytes[i] & 0xFF);

	    // Pads one-digit values, e.g. byte 0x0A becomes "0a", so every byte takes exactly two
	    // characters and unescapePassword can read pairs.
	    for (int j = hex.length(); j < 2; ++j) {
		buf.append('0');
	    }

	    buf.append(hex);
	}
    }

    /**
     * Reverses escapePassword by reading two hex digits per byte; empty or odd-length input
     * returns null, e.g. "616" is rejected while "6162" decodes to "ab".
     */
    public static String unescapePassword(String password) {
	int end = password.length();
	if (end == 0 || end % 2 != 0) {
	    return null;
	}

	byte[] bytes = new byte[end / 2];
	int b, n = 0;

	for (int pos = 0; pos < end; pos += 2) {
	    try {
		// A pair that doesn't parse is skipped instead of failing at once; n then falls short of
		// bytes.length and the check below returns null.
		b = Integer.parseInt(password.substring(pos, pos + 2), 16);
	    } catch (NumberFormatException e) {
		continue;
	    }

	    bytes[n++] = (byte) (b & 0xFF);
	}

	if (n != bytes.length) {
	    return null;
	}

	try {
	    return new String(bytes, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    // Ignore (really should never occur)
	    return null;
	}
    }

    /*
     * Proxy lookup
     */

    private static final class NonProxyList {
        /**
         * HTTP/FTP hosts.
         */
        public String[] hosts;
        /**
         * HTTP/FTP DNS domains (i.e., *.domain).
         */
        public String[] domains;
        /**
         * HTTP/FTP IP addresses.
         */
        public byte[][] addrs;

        /**
         * Reads the property on each call; an unset property yields an empty list that matches
         * nothing.
         */
        public static NonProxyList fromSystemProperty(String propName) {
            return fromString(System.getProperty(propName));
        }

        /**
         * Parses pattern and returns a NonProxyList.
         */
        public static NonProxyList fromString(String pattern) {
            // Each of the three arrays stays null when no entry of that kind is found; match tests
            // each for null before using it.
            NonProxyList list = new NonProxyList();
            if (pattern == null) {
                return list;
            }

            ArrayList hosts = new ArrayList();
            ArrayList domains = new ArrayList();
            ArrayList addrs = new ArrayList();

            // Tokens are trimmed and lowercased; match lowercases the host too, so comparisons
            // ignore case.
            String[] tokens = StringUtil.split(pattern, '|');
            int end = tokens.length;

            String h;

            for (int i = 0; i < end; ++i) {
                h = tokens[i].trim().toLowerCase();

                // "*.example.org" is stored as ".example.org", so the endsWith test in match
                // accepts subdomains but not "example.org" itself.
                if (h.startsWith("*.")) {
                    domains.add(h.substring(1));
                } else {
                    // Literal addresses are kept as raw bytes to compare with resolved host
                    // addresses; if getByName rejects one, it is kept as a plain host name
                    // instead.
                    if (isIPv4Address(h) || isIPv6Address(h)) {
                        try {
                            InetAddress addr = InetAddress.getByName(h);
                            addrs.add(addr.getAddress());
                        } catch (UnknownHostException e) {
                            hosts.add(h);
                        }
                    } else {
                        hosts.add(h);
                    }
                }
            }

            end = hosts.size();
            if (end > 0) {
                list.hosts = new String[end];
                hosts.toArray(list.hosts);
            }

            end = domains.size();
            if (end > 0) {
                list.domains = new String[end];
                domains.toArray(list.domains);
            }

            end = addrs.size();
            if (end > 0) {
                list.addrs = new byte[end][];
                addrs.toArray(list.addrs);
            }

            return list;
        }

        /**
         * Requires exactly four tokens after splitting on '.', each a decimal number in 0..255; an
         * empty or non-numeric token leaves b at -1 and fails.
         */
        private static boolean isIPv4Address(String addr) {
            String[] tokens = StringUtil.split(addr, '.');
            if (tokens.length != 4) {
                return false;
            }

            int b;

            for (int i = 0; i < tokens.length; ++i) {
                b = -1;
                try {
                    b = Integer.parseInt(tokens[i]);
                } catch (NumberFormatException e) {
                }
                if (b < 0 || b > 255) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Each non-empty ':'-separated token must be a hex number in 0..65535, except the last,
         * which may instead be a dotted IPv4 address; empty tokens, such as those around "::", are
         * skipped.
         */
        private static boolean isIPv6Address(String addr) {
            String[] tokens = StringUtil.split(addr, ':');
            int end = tokens.length-1;
            String t;
            int b;

            for (int i = 0; i <= end; ++i) {
                t = tokens[i];
                if (t.length() == 0) { 
                    continue;
                }

                b = -1;
                try {
                    b = Integer.parseInt(t, 16);
                } catch (NumberFormatException e) {
                }

                if (!(b < 0 || b > 65535)) {
                    // Valid :abcd:
                    continue;
                }

                // Ending with a decimal IPv4 address.
                if (!(i == end && isIPv4Address(t))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Tries exact names, then domain suffixes, then resolved addresses; the address step does
         * a DNS lookup only when the list holds addresses, and a host that doesn't resolve counts
         * as no match.
         */
        public boolean match(String host) {
            String h = host.toLowerCase();

            if (hosts != null) {
                // Exact host names.
                for (int i = 0; i < hosts.length; ++i) {
                    if (h.equals(hosts[i])) {
                        return true;
                    }
                }
            }

            if (domains != null) {
                // DNS domains. 
                for (int i = 0; i < domains.length; ++i) {
                    if (h.endsWith(domains[i])) {
                        return true;
                    }
                }
            }

            if (addrs != null) {
                // IP addresses.
                InetAddress[] hostAddrs;
                try {
                    hostAddrs = InetAddress.getAllByName(h);
                } catch (UnknownHostException e) {
                    // Host not found.
                    return false;
                }

                byte[] hostAddr;
                for (int i = 0; i < hostAddrs.length; ++i) {
                    hostAddr = hostAddrs[i].getAddress();

                    for (int j = 0; j < addrs.length; ++j) {
                        if (MiscUtil.eq(hostAddr, addrs[j])) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Produces one line per non-empty category, joined by newlines; an empty list gives "".
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();

            if (hosts != null) {
                buf.append("non-proxy hosts=");
                buf.append(StringUtil.join(hosts, ' '));
            }

            if (domains != null) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }

                buf.append("non-proxy domains=");
                buf.append(StringUtil.join(domains, ' '));
            }

            if (addrs != null) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }

                buf.append("non-proxy addresses=");

                for (int i = 0; i < addrs.length; ++i) {
                    if (i > 0) {
                        buf.append(' ');
                    }

                    buf.append(addrToString(addrs[i]));
                }
            }

            return buf.toString();
        }

        /**
         * Returns null when getByAddress rejects the array, which it does for lengths other than 4
         * or 16.
         */
        private static String addrToString(byte[] addr) {
            String s = null;
            try {
                InetAddress a = InetAddress.getByAddress(addr);
                s = a.toString();
            } catch (UnknownHostException e) {
            }
            return s;
        }
    }

    public static final class ProxyServer {
        /** Whether a SOCKS proxy server. */
        public boolean isSocks;
        public String host;
        public int port;

        public ProxyServer(boolean isSocks, String host, int port) {
            this.isSocks = isSocks;
            this.host = host;
            this.port = port;
        }

        /**
         * Formats as type, host and port, e.g. "SOCKS proxy.example.org:1080".
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(isSocks ? "SOCKS " : "HTTP ");
            buf.append(host);
            buf.append(':');
            buf.append(port);
            return buf.toString();
        }
    }

    /**
     * Lazily built from "http.nonProxyHosts".
     */
    private static NonProxyList httpNonProxyList = null;

    /**
     * Lazily built from "ftp.nonProxyHosts".
     */
    private static NonProxyList ftpNonProxyList = null;

    /**
     * Returns the proxy server to use to open a connection to remote
     * host at given port.
     * @param  protocol protocol to use to talk to remote host (FTP, HTTP, ...).
     * @param  host hostname of remote host.
     * @param  port port of remote host.
     * @return null if no proxy server must be used.
     */
    public static ProxyServer whichProxyServer(String protocol, String host,
        int port) {
        // Only "http", "https" and "ftp", in any case, consult the explicit proxy properties; any
        // other protocol goes straight to the fallback below.
        ProxyServer proxy = null;

        String proxyHost = null;
        int proxyPort = -1;

        String p = protocol.toLowerCase();
        if ("http".equals(p)) {
            proxyHost = System.getProperty("http.proxyHost");
            if (proxyHost != null) {
                // Parsed once and cached in a static field, so later changes to http.nonProxyHosts
                // are not seen here.
                if (httpNonProxyList == null) {
                    httpNonProxyList =
                        NonProxyList.fromSystemProperty("http.nonProxyHosts");
                }

                // A host on the list leaves proxy null but proxyHost non-null, so the
                // ProxySelector fallback below is skipped and null (direct connection) is
                // returned.
                if (!httpNonProxyList.match(host)) {
                    proxyPort = getProxyPort("http.proxyPort", 80);
                    proxy = new ProxyServer(false, proxyHost, proxyPort);
                }
            }
        } else if ("https".equals(p)) {
            proxyHost = System.getProperty("https.proxyHost");
            if (proxyHost != null) {
                // NOTE: using even httpNonProxyHosts for https.

                if (httpNonProxyList == null) {
                    httpNonProxyList =
                        NonProxyList.fromSystemProperty("http.nonProxyHosts");
                }

                if (!httpNonProxyList.match(host)) {
                    proxyPort = getProxyPort("https.proxyPort", 443);
                    proxy = new ProxyServer(false, proxyHost, proxyPort);
                }
            }
        } else if ("ftp".equals(p)) {
            proxyHost = System.getProperty("ftp.proxyHost");
            if (proxyHost != null) {
                if (ftpNonProxyList == null) {
                    ftpNonProxyList =
                        NonProxyList.fromSystemProperty("ftp.nonProxyHosts");
                }

                if (!ftpNonProxyList.match(host)) {
                    proxyPort = getProxyPort("ftp.proxyPort", 80);
                    proxy = new ProxyServer(false, proxyHost, proxyPort);
                }
            }
        }

        /* NOTE: socksProxyHost, httpProxyHost, ftpProxyHost...
           have precedence over the system ProxySelector.
         */
        if (proxyHost == null &&
            System.getProperty("socksProxyHost") == null) {
            // The ProxySelector is consulted only when this protocol has no explicit proxy host
            // and socksProxyHost is unset, on 1.5+ runtimes with useSystemProxies set to "true";
            // otherwise proxy is returned as is.
            if (isJava15Plus()) {
                if ("true".equals(
                        System.getProperty("java.net.useSystemProxies"))) {
                    // We will be connecting using a ProxySelector.
                    proxy = queryProxySelector(p, host, port);
                }
                // Else java.net.Proxy.NO_PROXY.
            }
        }

        return proxy;
    }

    /**
     * Missing, non-numeric or out-of-range values all give defaultPort; e.g. "0" or "70000" give
     * the default, while "8080" gives 8080.
     */
    private static final int getProxyPort(String key, int defaultPort) {
        String val = System.getProperty(key);
        if (val == null) {
            return defaultPort;
        } else {
            int port = -1;
            try {
                port = Integer.parseInt(val);
            } catch (NumberFormatException e) {
            }

            if (port <= 0 || port > 65535) {
                port = defaultPort;
            }

            return port;
        }
    }

    /**
     * Cleared before the reflective lookup, so the lookup is attempted once only, even when it
     * fails.
     */
    private static boolean initProxySelector = true;
    private static Object proxySelector;
    private static Method selectMethod;
    private static Method addressMethod;
    private static Method typeMethod;
    private static Method nameMethod;

    private static final Object[] noParams = new Object[0];

    /**
     * Cached java.net.URI class, loaded on first use through loadClass.
     */
    static Class uriClass;

    private static ProxyServer queryProxySelector(String protocol, String host,
        int port) {
        if (initProxySelector) {
            // The first time around.

            initProxySelector = false;

            /*
             * java.net.ProxySelector proxySelector =
             *     java.net.ProxySelector.getDefault();
             * java.util.List list = proxySelector.select(uri);
             */

            try {
                // proxySelector = java.net.ProxySelector.getDefault();
                Class selectorClass = Class.forName("java.net.ProxySelector");
                // Every handle is looked up by reflection; any exception is swallowed and leaves
                // the remaining handles null.
                proxySelector =
                    selectorClass.getMethod("getDefault",
                        new Class[0]).invoke(null, noParams);

                // list = proxySelector.select(uri);
                selectMethod =
                    selectorClass.getMethod("select", (uriClass == null) ? (uriClass = loadClass("java.net.URI")) : uriClass);

                // proxy = (java.net.Proxy)list.get(0);
                Class proxyClass = Class.forName("java.net.Proxy");

                // socketAddress = proxy.address();
                addressMethod = proxyClass.getMethod("address", new Class[0]);

                // type = proxy.type();
                typeMethod = proxyClass.getMethod("type", new Class[0]);

                // typeName = type.name();
                Class enumClass = Class.forName("java.lang.Enum");
                nameMethod = enumClass.getMethod("name", new Class[0]);
            } catch (Exception e) {
            }

            // All or nothing: if any handle is missing, all are cleared, so the query below runs
            // only with a complete set.
            if (proxySelector == null || selectMethod == null ||
                addressMethod == null || typeMethod == null ||
                nameMethod == null) {
                proxySelector = null;

                selectMethod = null;
                addressMethod = null;
                typeMethod = null;
                nameMethod = null;
            }
        }

        /////////////////////////////////////////////////////////////

        ProxyServer proxy = null;
        if (proxySelector != null) {
            List list = null;

            try {
                // The URI is built from the lowercased protocol with path "/"; a failure building
                // it or calling select leaves list null, and null is returned.
                URI uri =
                    new URI(protocol, null, host, port, "/", null,
                        null);
                list = (List)selectMethod.invoke(proxySelector, uri);
            } catch (Exception e) {
            }

            if (list != null && list.size() > 0) {
                // Only the first Proxy returned by the selector is used.
                Object proxyObject = list.get(0);

                InetSocketAddress address = null;
                String typeName = null;

                try {
                    // address = (java.net.InetSocketAddress)proxyObject.address();
                    address =
                        (InetSocketAddress)addressMethod.invoke(proxyObject,
                            noParams);

                    // Object type = proxyObject.type();
                    Object type =
                        typeMethod.invoke(proxyObject, noParams);

                    // typeName = type.name();
                    typeName = (String)nameMethod.invoke(type, noParams);
                } catch (Exception e) {
                }

                // A DIRECT type means no proxy; any type other than "SOCKS" is reported as an HTTP
                // proxy.
                if (address != null && typeName != null &&
                    !"DIRECT".equals(typeName)) {
                    boolean isSocks = "SOCKS".equals(typeName);

                    proxy =
                            new ProxyServer(isSocks, address.getHostName(),
                                address.getPort());
                }
                // Else Proxy.NO_PROXY (Proxy.Type.DIRECT)
            }
        }

        return proxy;
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, an Error that the catch
     * (Exception) in queryProxySelector does not catch.
     */
    static Class loadClass(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        return clazz;
    }
}
