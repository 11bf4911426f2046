/*
 * A small replacement for ModuleException of the HTTPClient package (HTTPClient.*), written from
 * this project's callers. Here it reports a server challenge (WWW-Authenticate) that cannot be
 * parsed.
 */
package HTTPClient;

public class ModuleException extends Exception {
    public ModuleException(String message) {
        super(message);
    }
}
