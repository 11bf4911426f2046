/*
 * A small replacement for AuthorizationPrompter of the HTTPClient package (HTTPClient.*), written
 * from this project's callers: asked by HTTPConnection for a user name and password when a server
 * answers 401 to a connection that allows user interaction.
 */
package HTTPClient;

public interface AuthorizationPrompter {
    /**
     * Returns the user name (NVPair name) and password (NVPair value), or null to give up, in
     * which case the 401 response is returned to the caller. incorrectPassword is true when the
     * server has just refused the previous answer for the same realm.
     */
    NVPair getUsernamePassword(AuthorizationInfo authInfo, boolean incorrectPassword);
}
