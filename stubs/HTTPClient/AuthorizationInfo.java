/*
 * A small replacement for AuthorizationInfo of the HTTPClient package (HTTPClient.*), written from
 * this project's callers: the server, scheme ("Basic" or "Digest") and realm of a 401 challenge,
 * as shown to an AuthorizationPrompter.
 */
package HTTPClient;

public final class AuthorizationInfo {
    private final String host;
    private final int port;
    private final String scheme;
    private final String realm;

    AuthorizationInfo(String host, int port, String scheme, String realm) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.realm = realm;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getRealm() {
        return realm;
    }
}
