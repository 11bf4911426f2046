/*
 * A small replacement for NVPair of the HTTPClient package (HTTPClient.*), written from this
 * project's callers: a name/value pair, used for request headers and for the user name and
 * password an AuthorizationPrompter answers with.
 */
package HTTPClient;

public final class NVPair {
    private final String name;
    private final String value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
