/*
 * Turns proxy preferences, read from a properties file or passed in directly, into JVM networking
 * system properties, and later reads those properties back to decide which proxy server a protocol
 * and site should use. configureProxies(File) loads the file into a Preferences and passes it to
 * configureProxies(Preferences). That method either enables the platform's system proxies or
 * writes per-protocol host, port and non-proxy-host properties, plus SOCKS credentials.
 * whichProxyServer parses the non-proxy properties into static NonProxyList caches on first use.
 * When no explicit host applies, it falls back to the default ProxySelector. The caches are filled
 * once and only ever assigned while null, so non-proxy properties changed after the first lookup
 * are not re-read.
 */
package com.obdelio.netutil;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public final class ProxyUtil
{
    private ProxyUtil() {}
    
    /**
     * Returns the proxy-related settings stored in <code>preferences</code> as
     * one of "system", "application" or "none".
     *
     * @param preferences proxy-related settings as a preferences object.
     * If <code>null</code>, "system" is returned.
     * @return one of "system", "application" or "none".
     */
    static public String getProxySettings(Preferences preferences)
    {
        String proxySettings;
        if (preferences == null) {
            proxySettings = "system";                
        } else {
            // Any stored value is returned unchanged, including unknown ones; configureProxies
            // treats anything other than "system" or "application" like "none" and sets no proxy
            // host properties.
            proxySettings = preferences.getString(
                "proxySettings", "system");
        }

        return proxySettings;
    }
    
    /**
     * Returns the loaded properties, or null when propertiesFile is null or reading it fails; in
     * both cases preferences stays null, so the call below enables system proxies.
     */
    static public Properties configureProxies(File propertiesFile)
    {
        Properties properties = null;
        Preferences preferences = null;
        
        if (propertiesFile != null) {
            properties = new Properties();
            
            try {
                FileInputStream in = new FileInputStream(propertiesFile);
                try {
                    properties.load(in);
                } finally {
                    // The finally block closes the stream even when load throws, and the exception
                    // still reaches the catch below.
                    in.close();
                }
                // Built only after a successful load, so a failed open or load leaves preferences
                // null rather than half-filled.
                preferences = new Preferences(new Preferences.MapImpl(
                    properties));
            } catch (IOException ex) {
                // Just ignore it.
                properties = null;
            }
        }
        
        configureProxies(preferences);        
        return properties;
    }
    
    /**
     * @param preferences a Preferences populated from 
     * property file proxy.properties.
     * May be <code>null</code>.
     * It is legal to call this method more than once.
     */
    static public void configureProxies(Preferences preferences)
    {
        // With no preferences the platform's own proxy configuration is used, through the
        // java.net.useSystemProxies flag read by the JDK's default ProxySelector.
        if (preferences == null) {
            System.setProperty("java.net.useSystemProxies", "true");
            return;
        } else {
            String proxySettings = getProxySettings(preferences);
        
            if ("system".equals(proxySettings)) {
                System.setProperty("java.net.useSystemProxies", "true");
        
            } else if ("application".equals(proxySettings)) {
                // Other properties have no impact if useSystemProxies==true.
                String nonProxyHosts = null;
                
                // An empty or absent host leaves every http.* property untouched, so nothing set
                // by an earlier call is cleared; repeated calls only add or overwrite.
                String httpProxyHost = 
                    preferences.getString("httpProxyHost", "");
                if (httpProxyHost.length() > 0) {
                    System.setProperty("http.proxyHost", httpProxyHost);
                    
                    int httpProxyPort = preferences.getInt(
                        "httpProxyPort", 1, 65535, 80);
                    System.setProperty("http.proxyPort", 
                        Integer.toString(httpProxyPort));
                    
                    // The non-proxy pattern is built at most once, by whichever of the HTTP, HTTPS
                    // or FTP blocks runs first, and is reused by the others.
                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(preferences);
                    }
                    if (nonProxyHosts.length() > 0) {
                        System.setProperty("http.nonProxyHosts", nonProxyHosts);
                    }
                }

                String httpsProxyHost = 
                    preferences.getString("httpsProxyHost", "");
                if (httpsProxyHost.length() > 0) {
                    System.setProperty("https.proxyHost", httpsProxyHost);
                    
                    int httpsProxyPort = preferences.getInt(
                        "httpsProxyPort", 1, 65535, 443);
                    System.setProperty("https.proxyPort", 
                        Integer.toString(httpsProxyPort));
                    
                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(preferences);
                    }
                    if (nonProxyHosts.length() > 0) {
                        // HTTPS writes the http.nonProxyHosts property as well, which matches
                        // whichProxyServer reading the http list for both protocols.
                        System.setProperty("http.nonProxyHosts", nonProxyHosts);
                    }
                }
        
                String ftpProxyHost = 
                    preferences.getString("ftpProxyHost", "");
                if (ftpProxyHost.length() > 0) {
                    System.setProperty("ftp.proxyHost", ftpProxyHost);
                    
                    int ftpProxyPort = preferences.getInt(
                        "ftpProxyPort", 1, 65535, 80);
                    System.setProperty("ftp.proxyPort", 
                        Integer.toString(ftpProxyPort));
                    
                    if (nonProxyHosts == null) {
                        nonProxyHosts = getNonProxyHosts(preferences);
                    }
                    if (nonProxyHosts.length() > 0) {
                        // FTP gets the same pattern string under its own ftp.nonProxyHosts
                        // property, which whichProxyServer caches separately.
                        System.setProperty("ftp.nonProxyHosts", nonProxyHosts);
                    }
                }
        
                String socksProxyHost = 
                    preferences.getString("socksProxyHost", "");
                // SOCKS has no non-proxy list here; its property names carry no protocol prefix,
                // and its default port is 1080.
                if (socksProxyHost.length() > 0) {
                    System.setProperty("socksProxyHost", 
                        socksProxyHost);   
                    
                    int socksProxyPort = preferences.getInt(
                        "socksProxyPort", 1, 65535, 1080);
                    System.setProperty("socksProxyPort", 
                        Integer.toString(socksProxyPort));
                }
            }
        }
        
        // Authentication for SOCKS proxies.
        boolean socksProxyAuthentication = preferences.getBoolean(
            "socksProxyAuthentication", false);
        // Reached only with non-null preferences, because the null case returned early; it runs
        // whatever proxySettings says, so SOCKS credentials are set under "system" or "none" too.
        if (socksProxyAuthentication) {
            String socksUser = preferences.getString("socksUser", "");
            if (socksUser.length() > 0) {
                String socksPassword = preferences.getString(
                    "socksPassword", "");
                if (socksPassword.length() > 0) {
                    // Only a non-empty stored password goes through PasswordUtil.unescapePassword.
                    socksPassword = PasswordUtil.unescapePassword(socksPassword);
                }

                // An empty stored password passes this check and is set as empty, while a null
                // result from unescapePassword skips both credential properties.
                if (socksPassword != null) {
                    System.setProperty("java.net.socks.username", 
                        socksUser);   
                    System.setProperty("java.net.socks.password", 
                        socksPassword);
                }
            }
        }
    }
    
    /**
     * Joins the nonProxyHosts string list with '|' into the pattern syntax of the *.nonProxyHosts
     * properties, returning "" when the list is absent or empty; for example, entries localhost
     * and .lan give localhost|*.lan.
     */
    private static String getNonProxyHosts(Preferences preferences)
    {
        String nonProxyHosts = "";
        String[] hostnames = preferences.getStrings("nonProxyHosts", null);

        if (hostnames != null && hostnames.length != 0) {
            StringBuilder b = new StringBuilder(); 

            for (int i = 0; i < hostnames.length; ++i) {
                String hostname = hostnames[i];

                if (i > 0) {
                    b.append('|');
                }
                
                // A leading '.' denotes a whole domain.
                if (hostname.startsWith(".")) {
                    b.append('*');
                }
                b.append(hostname);
            }

            nonProxyHosts = b.toString();
        }

        return nonProxyHosts;
    }

    /**
     * Parsed form of a nonProxyHosts pattern, sorted into exact host names, "*."-prefixed domain
     * suffixes and literal IP addresses so match can test each kind; a field left null means no
     * entries of that kind.
     */
    static private final class NonProxyList 
    {
        // hosts are what http.nonProxyHosts refers to
        // as host name.
        
        /**
         * List of simple host names, converted to lower case.
         */
        public String[] hosts; // may be null.
        
        /**
         * List of domain names starting with '.', converted to lower case.
         */
        public String[] domains; // may be null.
        
        /**
         * List of IPv4 or IPv6 addresses.
         */
        public byte[][] addrs; // may be null.
        
        /**
         * An unset property yields null, which fromString turns into an empty list that matches
         * nothing.
         */
        public static NonProxyList fromSystemProperty(String property)
        {
            String proxyHosts = System.getProperty(property);
            return fromString(proxyHosts);
        }

        public static NonProxyList fromString(String proxyHosts)
        {
            NonProxyList nonProxyList = new NonProxyList();
            
            if (proxyHosts != null) {
                ArrayList<String> hosts = new ArrayList<String>();
                ArrayList<String> domains = new ArrayList<String>();
                ArrayList<byte[]> addrs = new ArrayList<byte[]>();
                
                String[] list = StringUtil.split(proxyHosts, '|');
                for (int i = 0; i < list.length; ++i) {
                    String proxyHost = list[i].trim().toLowerCase();
                    
                    // The domain keeps its leading '.', so the endsWith test in match needs a dot
                    // boundary: ".lan" matches "a.lan" but not "plan".
                    if (proxyHost.startsWith("*.")) {
                        // Keep '.'!
                        domains.add(proxyHost.substring(1)); 
                    } else if (isIPv4Address(proxyHost) ||
                               isIPv6Address(proxyHost)) {
                        // For a literal address, InetAddress.getByName only checks its format; if
                        // it still throws, the text is kept as an exact host name.
                        try {
                            InetAddress addr = InetAddress.getByName(proxyHost);
                            addrs.add(addr.getAddress());
                        } catch (UnknownHostException noldea) {
                            // Keep it as is in hosts.
                            hosts.add(proxyHost);
                        }
                    } else {
                        hosts.add(proxyHost);
                    }
                }
                
                // Arrays are created only for non-empty kinds, so null keeps meaning "no entries",
                // which match and toString test for.
                int count = hosts.size();
                if (count > 0) {
                    nonProxyList.hosts = new String[count];
                    hosts.toArray(nonProxyList.hosts);
                }
                
                count = domains.size();
                if (count > 0) {
                    nonProxyList.domains = new String[count];
                    domains.toArray(nonProxyList.domains);
                }
                
                count = addrs.size();
                if (count > 0) {
                    nonProxyList.addrs = new byte[count][];
                    addrs.toArray(nonProxyList.addrs);
                }
            }
            
            return nonProxyList;
        }
        
        private static boolean isIPv4Address(String addr)
        {
            String[] list = StringUtil.split(addr, '.');
            if (list.length != 4) {
                return false;
            }
            
            for (int i = 0; i < list.length; ++i) {
                int n = -1;
                try {
                    n = Integer.parseInt(list[i]);
                } catch (NumberFormatException noldea) {
                }                
                if (n < 0 || n > 255) {
                    return false;
                }
            }
            
            return true;
        }

        /**
         * Accepts colon-separated hex groups of 0 to FFFF. Empty groups are skipped, so "::"
         * compression passes. Only the final group may instead be a dotted IPv4 address, as in
         * ::ffff:10.0.0.1.
         */
        private static boolean isIPv6Address(String addr)
        {
            String[] list = StringUtil.split(addr, ':');
            int last = list.length - 1;
            
            for (int i = 0; i <= last; ++i) {
                String h = list[i];
                int n = -1;
                              
                if (h.length() == 0) {
                    continue;
                }
                
                try {
                    n = Integer.parseInt(h, 16);
                } catch (NumberFormatException noldea) {
                }
                if (n < 0 || n > 0xFFFF) {
                    if (i != last || !isIPv4Address(h)) {
                        return false;
                    }
                }
            }
            
            return true;
        }
        
        /**
         * Checks exact names first, then domain suffixes, and only then resolves host with
         * InetAddress.getAllByName to compare each of its addresses with the stored ones. A DNS
         * lookup therefore happens only when address entries exist and the cheaper checks failed,
         * and an unresolvable host counts as no match. host must be non-null, and it is
         * lower-cased to agree with the lower-cased entries.
         */
        public boolean match(String host)
        {
            host = host.toLowerCase();
            
            if (hosts != null) {
                for (int i = 0; i < hosts.length; ++i) {
                    if (host.equals(hosts[i])) {
                        return true;
                    }
                }
            }
            
            if (domains != null) {
                for (int i = 0; i < domains.length; ++i) {
                    if (host.endsWith(domains[i])) {
                        return true;
                    }
                }
            }
            
            if (addrs != null) {
                InetAddress[] addresses;
        
                try {
                    addresses = InetAddress.getAllByName(host);
                } catch (UnknownHostException noldea) {
                    return false;
                }
                
                for (int i = 0; i < addresses.length; ++i) {
                    byte[] addr = addresses[i].getAddress();
                    for (int j = 0; j < addrs.length; ++j) {
                        if (Arrays.equals(addr, addrs[j])) {
                            return true;
                        }
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Puts each non-null kind on its own line for diagnostics; a list with no entries gives an
         * empty string.
         */
        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder();
            
            if (hosts != null) {
                b.append("non-proxy hosts=");
                b.append(StringUtil.join(' ', hosts));
            }
            
            if (domains != null) {
                if (b.length() > 0) {
                    b.append('\n');
                }                

                b.append("non-proxy domains=");
                b.append(StringUtil.join(' ', domains));
            }
            
            if (addrs != null) {
                if (b.length() > 0) {
                    b.append('\n');
                }                

                b.append("non-proxy addresses=");
                for (int i = 0; i < addrs.length; ++i) {
                    if (i > 0) {
                        b.append(' ');
                    }

                    b.append(addrToString(addrs[i]));
                }
            }
            
            return b.toString();
        }
        
        /**
         * Returns null when getByAddress rejects the byte length, which the caller then appends as
         * "null"; otherwise the result is "/" followed by the literal address, because no host
         * name is attached.
         */
        private static String addrToString(byte[] addr)
        {
            String s = null;
            
            try {
                s = InetAddress.getByAddress(addr).toString();
            } catch (UnknownHostException noldea) {
            }
            
            return s;
        }
    }
    
    /**
     * Result type of whichProxyServer; isSocks can be true only for a SOCKS answer from the system
     * proxy selector, since the explicit protocol branches always pass false.
     */
    static public final class ProxyServer
    {
        public boolean isSocks;
        public String host;
        public int port;
        
        public ProxyServer(boolean isSocks, String host, int port)
        {
            this.isSocks = isSocks;
            this.host = host;
            this.port = port;
        }
        
        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder();
            
            b.append(isSocks ? "SOCKS " : "HTTP ");
            b.append(host);
            b.append(':');
            b.append(port);
                    
            return b.toString();
        }
    }
            
    /**
     * List of non-proxy hosts obtained from system property http.nonProxyHosts or
     * <code>null</code> if not analyzed yet.
     * It is cached for performance reasons.
     */
    private static NonProxyList httpNonProxyList = null;
    
    /**
     * List of non-proxy hosts obtained from system property ftp.nonProxyHosts or
     * <code>null</code> if not analyzed yet.
     * It is cached for performance reasons.
     */
    private static NonProxyList ftpNonProxyList = null;
    
    /**
     * Checks if <em>protocol</em>'s proxy server can be used to do
     * <em>protocol</em> on <em>site</em>.
     *
     * @param protocol lower case.
     * @param site non-null, Unicode name or IP address.
     * @param port > 0.
     * @return non-<code>null</code> proxy server or
     * <code>null</code> if no proxy is needed.
     */
    public static ProxyServer whichProxyServer(
        String protocol, String site, int port)
    {
        // Each protocol branch reads its proxyHost property and lazily parses and caches the
        // matching non-proxy list. It then returns an HTTP-type ProxyServer unless site matches
        // that list, in which case the result stays null, meaning a direct connection.
        ProxyServer proxyServer = null;
        String host = null;
        int proxyPort = -1;
        
        // Protocols other than http, https and ftp leave host null and can only be answered by the
        // selector fallback below.
        protocol = protocol.toLowerCase();
        if ("http".equals(protocol)) {
            host = System.getProperty("http.proxyHost");
            if (host != null) {
                if (httpNonProxyList == null) {
                    httpNonProxyList = NonProxyList.fromSystemProperty(
                        "http.nonProxyHosts");
                }

                if (!httpNonProxyList.match(site)) {
                    proxyPort = getProxyPort("http.proxyPort", 80);
                    proxyServer = new ProxyServer(false, host, proxyPort);
                }
            }
        } else if ("https".equals(protocol)) {
            host = System.getProperty("https.proxyHost");
            if (host != null) {
                if (httpNonProxyList == null) {
                    // Yes, https.nonProxyHosts does not exist.
                    httpNonProxyList = NonProxyList.fromSystemProperty(
                        "http.nonProxyHosts");
                }

                if (!httpNonProxyList.match(site)) {
                    proxyPort = getProxyPort("https.proxyPort", 443);
                    proxyServer = new ProxyServer(false, host, proxyPort);
                }
            }
        } else if ("ftp".equals(protocol)) {
            host = System.getProperty("ftp.proxyHost");
            if (host != null) {
                if (ftpNonProxyList == null) {
                    ftpNonProxyList = NonProxyList.fromSystemProperty(
                        "ftp.nonProxyHosts");
                }

                if (!ftpNonProxyList.match(site)) {
                    proxyPort = getProxyPort("ftp.proxyPort", 80);
                    proxyServer = new ProxyServer(false, host, proxyPort);
                }
            }
        }
        
        // The selector is consulted only when this protocol has no host property and
        // socksProxyHost is unset. A configured host whose non-proxy list matched keeps host
        // non-null, so the direct answer stands. When socksProxyHost is set and the protocol has
        // no host, null is returned without asking the selector. Example: http with http.proxyHost
        // unset and useSystemProxies "true" queries the ProxySelector.
        if (host == null && System.getProperty("socksProxyHost") == null) {
            // No explicit proxy configured: ask the system proxy selector.
            boolean useSystemProxies = "true".equals(         
                System.getProperty("java.net.useSystemProxies"));
            
            if (useSystemProxies) {
                proxyServer = queryProxySelector(protocol, site, port);
            }
        }
        
        return proxyServer;
    }
    
    /**
     * Falls back to defaultPort when the property is unset, is not an integer, or lies outside 1
     * to 65535; for example, "8080" gives 8080, while "0" or "abc" give the default.
     */
    private static final int getProxyPort(String portProperty, int defaultPort)
    {
        String value = System.getProperty(portProperty);
                    
        if (value == null) {
            return defaultPort;
        }
        
        int port = -1;
        try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException noldea) {
        }                
        if (port <= 0 || port > 65535) {
            port = defaultPort;
        }
        
        return port;
    }
     
    private static ProxyServer queryProxySelector(
        String protocol, String site, int port)
    {
        ProxyServer proxyServer = null;
        
        URI uri = null;
        try {
            uri = new URI(protocol, null, site, port, "/", null, null); 
        } catch (URISyntaxException noldea) {
            return null;
        }
        
        // Only the first proxy proposed by the default selector is used.
        Proxy proxy = ProxySelector.getDefault().select(uri).get(0);
        Proxy.Type type = proxy.type();
        if (type != Proxy.Type.DIRECT) {
            SocketAddress address = proxy.address();
            if (address instanceof InetSocketAddress) {
                // InetSocketAddress.getHostName may perform a reverse lookup when the selector
                // supplied only an IP address.
                proxyServer = new ProxyServer(type == Proxy.Type.SOCKS, 
                    ((InetSocketAddress) address).getHostName(),
                    ((InetSocketAddress) address).getPort());
            }
        }
        
        return proxyServer;
    }
}
