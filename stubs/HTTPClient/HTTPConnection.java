/*
 * A small replacement for HTTPConnection of the HTTPClient package (HTTPClient.*), written from
 * this project's callers, doing the work over java.net.Socket and javax.net.ssl.SSLSocket: each
 * request is written as HTTP/1.1 on its own connection ("Connection: close"), which also carries
 * the WebDAV methods (PROPFIND, MKCOL, LOCK, ...) that java.net.HttpURLConnection refuses. It
 * keeps cookies (CookieModule) and answers Basic and Digest challenges with the credentials of
 * the DefaultAuthHandler prompter. Not done: proxies, keep-alive connections, redirections (the
 * callers handle the 301 they expect themselves).
 */
package HTTPClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HTTPConnection {
    private static volatile SSLSocketFactory defaultSSLSocketFactory;
    private static volatile HostnameVerifier defaultHostnameVerifier;

    /** Credentials accepted so far, by "protocol://host:port"; shared by all connections. */
    private static final Map<String, Credentials> credentials =
        new HashMap<String, Credentials>();

    /** Headers this class writes itself; callers' values for them are not sent. */
    private static final String[] MANAGED_HEADERS = {
        "host", "content-length", "connection", "transfer-encoding"
    };

    private final String protocol;
    private final String host;
    private final int port;
    private NVPair[] defaultHeaders = new NVPair[0];
    private boolean allowUserInteraction = true;
    private int timeout;

    /**
     * protocol is "http" or "https" in any case; a port of 0 or less means the protocol's default
     * port.
     */
    public HTTPConnection(String protocol, String host, int port)
        throws ProtocolNotSuppException {
        String prot = protocol.toLowerCase(Locale.ROOT);
        if (!prot.equals("http") && !prot.equals("https")) {
            throw new ProtocolNotSuppException("unsupported protocol '" + protocol + "'");
        }
        this.protocol = prot;
        this.host = host;
        this.port = (port > 0) ? port : (prot.equals("https") ? 443 : 80);
    }

    /**
     * The SSL socket factory of HTTPS connections; null means the JDK's default factory.
     */
    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
        defaultSSLSocketFactory = factory;
    }

    /**
     * Like HttpsURLConnection's: consulted only when the server's certificate does not match the
     * host name, and decides whether the connection is accepted anyway. null: never accepted.
     */
    public static void setDefaultHostnameVerifier(HostnameVerifier verifier) {
        defaultHostnameVerifier = verifier;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** Headers sent with every request, unless the request gives the same header itself. */
    public void setDefaultHeaders(NVPair[] headers) {
        defaultHeaders = (headers == null) ? new NVPair[0] : headers.clone();
    }

    /** Whether a 401 response may lead to asking the DefaultAuthHandler prompter. */
    public void setAllowUserInteraction(boolean allow) {
        allowUserInteraction = allow;
    }

    public boolean getAllowUserInteraction() {
        return allowUserInteraction;
    }

    /** Connect and read timeout in milliseconds; 0 waits for ever. */
    public void setTimeout(int timeout) {
        this.timeout = Math.max(0, timeout);
    }

    // Requests. Paths are already escaped request-URIs such as "/dav/a%20b.xml".

    public HTTPResponse Options(String path) throws IOException, ModuleException {
        return send("OPTIONS", path, null, null);
    }

    public HTTPResponse Get(String path, String query) throws IOException, ModuleException {
        return send("GET", (query == null) ? path : path + '?' + query, null, null);
    }

    public HTTPResponse Put(String path, byte[] data, NVPair[] headers)
        throws IOException, ModuleException {
        return send("PUT", path, headers, (data == null) ? new byte[0] : data);
    }

    /**
     * Returns at once; the request is sent when the response is first asked for, which requires
     * the stream to have been closed.
     */
    public HTTPResponse Put(final String path, final HttpOutputStream stream,
                            final NVPair[] headers) {
        return new HTTPResponse(new HTTPResponse.Exchange() {
            public HTTPResponse run() throws IOException, ModuleException {
                return send("PUT", path, headers, stream.getBody());
            }
        });
    }

    public HTTPResponse Delete(String path, NVPair[] headers)
        throws IOException, ModuleException {
        return send("DELETE", path, headers, null);
    }

    /** Any method, e.g. PROPFIND or MKCOL; data may be null for no body. */
    public HTTPResponse ExtensionMethod(String method, String path, byte[] data,
                                        NVPair[] headers)
        throws IOException, ModuleException {
        return send(method, path, headers, data);
    }

    // -----------------------------------------------------------------------
    // Authorization
    // -----------------------------------------------------------------------

    private String serverKey() {
        return protocol + "://" + host + ':' + port;
    }

    private HTTPResponse send(String method, String uri, NVPair[] headers, byte[] data)
        throws IOException, ModuleException {
        Credentials cred;
        synchronized (credentials) {
            cred = credentials.get(serverKey());
        }

        // A few rounds: stale nonce, wrong password asked again, ...
        for (int round = 0; ; ++round) {
            String authorization = (cred == null) ? null : cred.authorization(method, uri);
            HTTPResponse rsp = exchange(method, uri, headers, data, authorization);
            if (rsp.getStatusCode() != 401 || round >= 5) {
                return rsp;
            }

            Challenge challenge = Challenge.choose(rsp.getHeaders("WWW-Authenticate"));
            if (challenge == null) {
                return rsp;
            }

            if (cred != null && cred.realm.equals(challenge.realm)
                && "true".equalsIgnoreCase(challenge.params.get("stale"))) {
                // Same user, new nonce.
                cred = new Credentials(challenge, cred.user, cred.password);
            } else {
                AuthorizationPrompter prompter = DefaultAuthHandler.getAuthorizationPrompter();
                if (!allowUserInteraction || prompter == null) {
                    return rsp;
                }
                boolean refused = authorization != null && cred.realm.equals(challenge.realm);
                NVPair answer = prompter.getUsernamePassword(
                    new AuthorizationInfo(host, port, challenge.scheme, challenge.realm), refused);
                if (answer == null) {
                    return rsp;
                }
                cred = new Credentials(challenge, answer.getName(), answer.getValue());
            }
            synchronized (credentials) {
                credentials.put(serverKey(), cred);
            }
        }
    }

    /** One parsed WWW-Authenticate challenge. */
    private static final class Challenge {
        final String scheme; // "Basic" or "Digest"
        final String realm;
        final Map<String, String> params;

        Challenge(String scheme, Map<String, String> params) {
            this.scheme = scheme;
            this.params = params;
            String r = params.get("realm");
            this.realm = (r == null) ? "" : r;
        }

        /**
         * Digest is preferred to Basic; null when the server offers neither.
         */
        static Challenge choose(List<String> values) throws ModuleException {
            Challenge basic = null;
            for (String value : values) {
                for (Challenge c : parse(value)) {
                    if (c.scheme.equals("Digest")) {
                        return c;
                    }
                    if (c.scheme.equals("Basic")) {
                        basic = c;
                    }
                }
            }
            return basic;
        }

        /** Parses 'Scheme k=v, k="v", Scheme2 k=v' into challenges. */
        private static List<Challenge> parse(String value) throws ModuleException {
            List<Challenge> list = new ArrayList<Challenge>();
            String scheme = null;
            Map<String, String> params = null;
            int i = 0;
            int n = value.length();
            while (i < n) {
                char c = value.charAt(i);
                if (c == ' ' || c == '\t' || c == ',') {
                    ++i;
                    continue;
                }
                int start = i;
                while (i < n && " \t,=".indexOf(value.charAt(i)) < 0) {
                    ++i;
                }
                String token = value.substring(start, i);
                int j = i;
                while (j < n && (value.charAt(j) == ' ' || value.charAt(j) == '\t')) {
                    ++j;
                }
                // token68 values (e.g. "Negotiate abc==") end in '=' too, but only a name followed
                // by '=' and something other than '=' or the end is taken as a parameter.
                boolean isParam = j < n && value.charAt(j) == '=' && scheme != null
                    && (j + 1 >= n || value.charAt(j + 1) != '=');
                if (!isParam) {
                    if (scheme != null) {
                        list.add(new Challenge(scheme, params));
                    }
                    scheme = normalizeScheme(token);
                    params = new LinkedHashMap<String, String>();
                    continue;
                }
                i = j + 1;
                while (i < n && (value.charAt(i) == ' ' || value.charAt(i) == '\t')) {
                    ++i;
                }
                String v;
                if (i < n && value.charAt(i) == '"') {
                    StringBuilder sb = new StringBuilder();
                    ++i;
                    while (true) {
                        if (i >= n) {
                            throw new ModuleException("unterminated quoted string in '"
                                                      + value + "'");
                        }
                        char q = value.charAt(i++);
                        if (q == '"') {
                            break;
                        }
                        if (q == '\\' && i < n) {
                            q = value.charAt(i++);
                        }
                        sb.append(q);
                    }
                    v = sb.toString();
                } else {
                    start = i;
                    while (i < n && value.charAt(i) != ',') {
                        ++i;
                    }
                    v = value.substring(start, i).trim();
                }
                params.put(token.toLowerCase(Locale.ROOT), v);
            }
            if (scheme != null) {
                list.add(new Challenge(scheme, params));
            }
            return list;
        }

        private static String normalizeScheme(String token) {
            if (token.equalsIgnoreCase("basic")) {
                return "Basic";
            }
            if (token.equalsIgnoreCase("digest")) {
                return "Digest";
            }
            return token;
        }
    }

    /** A user's answer to one challenge; makes the Authorization header of each request. */
    private static final class Credentials {
        final Challenge challenge;
        final String realm;
        final String user;
        final String password;
        private int nonceCount;

        Credentials(Challenge challenge, String user, String password) {
            this.challenge = challenge;
            this.realm = challenge.realm;
            this.user = user;
            this.password = (password == null) ? "" : password;
        }

        synchronized String authorization(String method, String uri) throws IOException {
            if (challenge.scheme.equals("Basic")) {
                String pair = user + ':' + password;
                return "Basic " + Base64.getEncoder().encodeToString(
                    pair.getBytes(StandardCharsets.UTF_8));
            }

            Map<String, String> p = challenge.params;
            String algorithm = p.containsKey("algorithm") ? p.get("algorithm") : "MD5";
            String nonce = p.containsKey("nonce") ? p.get("nonce") : "";
            String qop = null;
            if (p.containsKey("qop")) {
                for (String q : p.get("qop").split(",")) {
                    if (q.trim().equals("auth")) {
                        qop = "auth";
                    }
                }
                if (qop == null) {
                    throw new IOException("unsupported Digest qop '" + p.get("qop") + "'");
                }
            }
            boolean sess = algorithm.toLowerCase(Locale.ROOT).endsWith("-sess");
            String digestName = sess ? algorithm.substring(0, algorithm.length() - 5) : algorithm;
            if (digestName.equalsIgnoreCase("SHA-256")) {
                digestName = "SHA-256";
            } else if (digestName.equalsIgnoreCase("MD5")) {
                digestName = "MD5";
            } else {
                throw new IOException("unsupported Digest algorithm '" + algorithm + "'");
            }

            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            String nc = String.format("%08x", ++nonceCount);

            String ha1 = hash(digestName, user + ':' + realm + ':' + password);
            if (sess) {
                ha1 = hash(digestName, ha1 + ':' + nonce + ':' + cnonce);
            }
            String ha2 = hash(digestName, method + ':' + uri);
            String response = (qop == null)
                ? hash(digestName, ha1 + ':' + nonce + ':' + ha2)
                : hash(digestName, ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ':' + qop + ':'
                       + ha2);

            StringBuilder sb = new StringBuilder("Digest ");
            sb.append("username=\"").append(user).append('"');
            sb.append(", realm=\"").append(realm).append('"');
            sb.append(", nonce=\"").append(nonce).append('"');
            sb.append(", uri=\"").append(uri).append('"');
            sb.append(", algorithm=").append(algorithm);
            sb.append(", response=\"").append(response).append('"');
            if (p.containsKey("opaque")) {
                sb.append(", opaque=\"").append(p.get("opaque")).append('"');
            }
            if (qop != null) {
                sb.append(", qop=").append(qop);
                sb.append(", nc=").append(nc);
                sb.append(", cnonce=\"").append(cnonce).append('"');
            }
            return sb.toString();
        }

        private static String hash(String algorithm, String text) throws IOException {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }

        private static String hex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    // -----------------------------------------------------------------------
    // Transport
    // -----------------------------------------------------------------------

    private HTTPResponse exchange(String method, String uri, NVPair[] headers, byte[] data,
                                  String authorization)
        throws IOException {
        URI cookieURI;
        try {
            cookieURI = new URI(serverKey() + uri);
        } catch (URISyntaxException e) {
            throw new IOException("invalid request URI '" + uri + "': " + e.getMessage());
        }

        // Request headers replace default headers of the same name.
        Map<String, NVPair> merged = new LinkedHashMap<String, NVPair>();
        for (NVPair[] list : new NVPair[][] {defaultHeaders, headers}) {
            if (list == null) {
                continue;
            }
            for (NVPair pair : list) {
                String key = pair.getName().toLowerCase(Locale.ROOT);
                boolean managed = false;
                for (String m : MANAGED_HEADERS) {
                    managed |= m.equals(key);
                }
                if (!managed) {
                    merged.remove(key);
                    merged.put(key, pair);
                }
            }
        }

        StringBuilder request = new StringBuilder();
        request.append(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
        boolean defaultPort = port == (protocol.equals("https") ? 443 : 80);
        String hostName = (host.indexOf(':') >= 0) ? '[' + host + ']' : host;
        appendHeader(request, "Host", defaultPort ? hostName : hostName + ':' + port);
        for (NVPair pair : merged.values()) {
            appendHeader(request, pair.getName(), pair.getValue());
        }
        Map<String, List<String>> cookies =
            CookieModule.getManager().get(cookieURI, Collections.<String, List<String>>emptyMap());
        for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
            for (String value : e.getValue()) {
                appendHeader(request, e.getKey(), value);
            }
        }
        if (authorization != null && !merged.containsKey("authorization")) {
            appendHeader(request, "Authorization", authorization);
        }
        if (data != null) {
            appendHeader(request, "Content-Length", Integer.toString(data.length));
        }
        appendHeader(request, "Connection", "close");
        request.append("\r\n");

        Socket socket = openSocket();
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (data != null) {
                out.write(data);
            }
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            int status;
            String reason;
            List<String[]> responseHeaders;
            do {
                String statusLine = readLine(in);
                if (statusLine == null) {
                    throw new EOFException("connection closed by " + serverKey()
                                           + " without a response");
                }
                String[] parts = statusLine.split(" ", 3);
                if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                    throw new IOException("invalid status line '" + statusLine + "'");
                }
                try {
                    status = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    throw new IOException("invalid status line '" + statusLine + "'");
                }
                reason = (parts.length > 2) ? parts[2] : "";
                responseHeaders = readHeaders(in);
            } while (status >= 100 && status < 200); // Interim responses (100 Continue).

            Map<String, List<String>> setCookies = new HashMap<String, List<String>>();
            for (String[] h : responseHeaders) {
                if (h[0].equalsIgnoreCase("Set-Cookie") || h[0].equalsIgnoreCase("Set-Cookie2")) {
                    setCookies.computeIfAbsent(h[0], k -> new ArrayList<String>()).add(h[1]);
                }
            }
            if (!setCookies.isEmpty()) {
                CookieModule.getManager().put(cookieURI, setCookies);
            }

            byte[] body = readBody(in, method, status, responseHeaders);
            return new HTTPResponse(status, reason, responseHeaders, body);
        } finally {
            socket.close();
        }
    }

    private static void appendHeader(StringBuilder request, String name, String value) {
        request.append(name).append(": ").append(value).append("\r\n");
    }

    private Socket openSocket() throws IOException {
        if (protocol.equals("http")) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), timeout);
                socket.setSoTimeout(timeout);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            return socket;
        }

        SSLSocketFactory factory = defaultSSLSocketFactory;
        if (factory == null) {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        try {
            return handshake(factory, true);
        } catch (SSLHandshakeException e) {
            // As HttpsURLConnection does: the verifier may accept a host name that does not match
            // the certificate. A connection without the host name check is tried; any other
            // handshake failure (e.g. an untrusted certificate) happens again there.
            HostnameVerifier verifier = defaultHostnameVerifier;
            if (verifier == null) {
                throw e;
            }
            SSLSocket socket = handshake(factory, false);
            if (!verifier.verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("the certificate of " + serverKey()
                                                     + " does not match the host name");
            }
            return socket;
        }
    }

    private SSLSocket handshake(SSLSocketFactory factory, boolean checkHostName)
        throws IOException {
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), timeout);
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, true);
            if (checkHostName) {
                SSLParameters params = socket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(params);
            }
            socket.setSoTimeout(timeout);
            socket.startHandshake();
            return socket;
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static List<String[]> readHeaders(InputStream in) throws IOException {
        List<String[]> headers = new ArrayList<String[]>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !headers.isEmpty()) {
                // Folded continuation line.
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + ' ' + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new String[] {line.substring(0, colon).trim(),
                                          line.substring(colon + 1).trim()});
            }
        }
        return headers;
    }

    private static String header(List<String[]> headers, String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, String method, int status,
                                   List<String[]> headers)
        throws IOException {
        if (method.equals("HEAD") || status == 204 || status == 304) {
            return new byte[0];
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String encoding = header(headers, "Transfer-Encoding");
        String length = header(headers, "Content-Length");

        if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException("truncated chunked response");
                }
                int semi = sizeLine.indexOf(';');
                String hex = ((semi >= 0) ? sizeLine.substring(0, semi) : sizeLine).trim();
                int size;
                try {
                    size = Integer.parseInt(hex, 16);
                } catch (NumberFormatException e) {
                    throw new IOException("invalid chunk size '" + sizeLine + "'");
                }
                if (size == 0) {
                    readHeaders(in); // Trailer.
                    break;
                }
                copy(in, body, size);
                readLine(in); // CR LF after the chunk.
            }
        } else if (length != null) {
            long size;
            try {
                size = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                throw new IOException("invalid Content-Length '" + length + "'");
            }
            copy(in, body, size);
        } else {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buf = new byte[8192];
        while (count > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, count));
            if (n == -1) {
                throw new EOFException("response body shorter than announced");
            }
            out.write(buf, 0, n);
            count -= n;
        }
    }
}
