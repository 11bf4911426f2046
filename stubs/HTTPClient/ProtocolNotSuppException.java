/*
 * A small replacement for ProtocolNotSuppException of the HTTPClient package (HTTPClient.*),
 * written from this project's callers: thrown by HTTPConnection for a protocol other than HTTP or
 * HTTPS.
 */
package HTTPClient;

import java.io.IOException;

public class ProtocolNotSuppException extends IOException {
    public ProtocolNotSuppException(String message) {
        super(message);
    }
}
