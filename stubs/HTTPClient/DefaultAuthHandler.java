/*
 * A small replacement for DefaultAuthHandler of the HTTPClient package (HTTPClient.*), written from
 * this project's callers: holds the one prompter that every HTTPConnection asks for credentials.
 */
package HTTPClient;

public final class DefaultAuthHandler {
    private static volatile AuthorizationPrompter prompter;

    private DefaultAuthHandler() {
    }

    /**
     * Replaces the prompter for all connections; null means no prompting, so 401 responses are
     * returned as they are.
     */
    public static void setAuthorizationPrompter(AuthorizationPrompter prompter) {
        DefaultAuthHandler.prompter = prompter;
    }

    static AuthorizationPrompter getAuthorizationPrompter() {
        return prompter;
    }
}
