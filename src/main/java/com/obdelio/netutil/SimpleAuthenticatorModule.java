/*
 * Supplies one fixed username and password to a ModularAuthenticator whenever the pending
 * request's host, port, prompt and scheme agree with this module's filters; a null filter, or a
 * port of -1, matches anything. A module is built either from explicit fields or from a Base64
 * string of six newline-separated fields, and main produces that string from command-line
 * arguments. setModularAuthenticator has to be called before getPasswordAuthentication whenever
 * any filter is set, because the request details are read from that authenticator.
 */
package com.obdelio.netutil;

import com.obdelio.util.Base64;
import com.obdelio.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
 * A simple AuthenticatorModule which returns fixed credentials to all
 * requests matching its host, port, prompt and scheme.
 */
public class SimpleAuthenticatorModule
    implements AuthenticatorModule
{
    public final String host;      // null (any host) or not empty
    public final int port;         // -1 (any port) or > 0 and <= 65535
    public final String prompt;    // null or not empty
    public final String scheme;    // null (anything) or not empty
    public final String username;  // not empty
    /**
     * The char-array constructor stores the caller's array itself, so later changes to that array
     * show up in every credential returned.
     */
    public final char[] password;
    
    /**
     * Source of the requesting host, site, port, prompt and scheme consulted by
     * getPasswordAuthentication.
     */
    private ModularAuthenticator authenticator;

    /**
     * Constructs and fills this SimpleAuthenticatorModule with information
     * parsed out of <em>encodedData</em>.
     *
     * @param encodedData base-64 encoded string as printed by main.
     */
    public SimpleAuthenticatorModule(String encodedData)
        throws IllegalArgumentException
    {
        // Reverses main: Base64 to UTF-8 text, split on newlines into exactly six fields. An empty
        // host, prompt or scheme means no filter, an empty port means -1, and an empty username or
        // password is rejected.
        byte[] data = Base64.decode(encodedData);
        if (data == null) {
            throw new IllegalArgumentException(
                "cannot decode base-64 data '" + encodedData + "'");
        }

        String string = null;

        try {
            string = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Does not happen. UTF-8 is always present.
            throw new IllegalArgumentException(ex);
        }
        
        String[] list = StringUtil.split(string, '\n');
        if (list.length != 6) {
            throw new IllegalArgumentException(
                "expected '" + string + "' to contain 6 fields:" +
                " host, port, prompt, scheme, username and password");
        }
                        
        String shost = list[0];
        if (shost != null && shost.length() == 0) {
            shost = null;
        }
        
        int sport = -1;
        // A non-empty port must parse to 1 to 65535; unparsable text leaves -1 and is rejected as
        // well.
        if (list[1].length() > 0) {
            try {
                sport = Integer.parseInt(list[1]);
            } catch (NumberFormatException ex) {
            }
            if (sport <= 0 || sport > 65535) {
                throw new IllegalArgumentException(
                    "'" + list[1] + "' invalid port field");
            }
        }

        String sprompt = list[2];
        if (sprompt != null && sprompt.length() == 0) {
            sprompt = null;
        }
        
        String sscheme = list[3];
        if (sscheme != null && sscheme.length() == 0) {
            sscheme = null;
        }
        
        String susername = list[4];
        if (susername.length() == 0) {
            throw new IllegalArgumentException(
                "field username cannot be empty");
        }
        
        String spassword = list[5];
        if (spassword.length() == 0) {
            throw new IllegalArgumentException(
                "field password cannot be empty");
        }
        
        this.host = shost;
        this.port = sport;
        this.prompt = sprompt;
        this.scheme = sscheme;
        this.username = susername;
        this.password = spassword.toCharArray();
        
    }

    /**
     * Empty host, prompt or scheme become null as in the decoding constructor, but port, username
     * and password are stored without checks.
     */
    public SimpleAuthenticatorModule(
        String host, int port, String prompt, String scheme,
        String username, char[] password)
    {
        if (host != null && host.length() == 0) {
            host = null;
        }
        if (prompt != null && prompt.length() == 0) {
            prompt = null;
        }
        if (scheme != null && scheme.length() == 0) {
            scheme = null;
        }
        
        this.host = host;
        this.port = port;
        this.prompt = prompt;
        this.scheme = scheme;
        this.username = username;
        this.password = password;
    }

    public void setModularAuthenticator(ModularAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }
    
    public ModularAuthenticator getModularAuthenticator()
    {
        return authenticator;
    }
    
    /**
     * The credentials are fixed, so there is nothing to clear.
     */
    public void clearCredentials()
    {
    }
    
    public PasswordAuthentication getPasswordAuthentication()
    {
        if (host != null) {
            String requestingHost = authenticator.requestingHost();
            if (requestingHost == null) {
                // Falls back to the site's literal address, so a numeric host filter can still
                // match when no host name is reported.
                InetAddress requestingSite = authenticator.requestingSite();
                if (requestingSite != null) {
                    requestingHost = requestingSite.getHostAddress();
                }
            }

            if (requestingHost != null && !host.equalsIgnoreCase(requestingHost)) {
                return null;
            }
        }

        if (port > 0) {
            int requestingPort = authenticator.requestingPort();
            if (requestingPort > 0 && port != requestingPort) {
                return null;
            }
        }

        if (prompt != null) {
            String requestingPrompt = authenticator.requestingPrompt();
            if (requestingPrompt != null &&
                !prompt.equalsIgnoreCase(requestingPrompt)) {
                return null;
            }
        }

        if (scheme != null) {
            String requestingScheme = authenticator.requestingScheme();
            if (requestingScheme != null &&
                !scheme.equalsIgnoreCase(requestingScheme)) {
                return null;
            }
        }

        return new PasswordAuthentication(username, password);
    }
    
    /**
     * Prints the Base64 string the decoding constructor reads. Arguments are username, password
     * and then an optional host[:port], prompt and scheme, where "-" stands for an empty field. It
     * exits with status 1 on a wrong argument count or a bad port.
     */
    static public void main(String[] argv)
        throws Exception
    {
        boolean error = false;
        String username = null;
        String password = null;
        String host = "";
        String portString = "";
        String prompt = "";
        String scheme = "";
        
        switch (argv.length) {
        case 5:
            scheme = argv[4];
            // Fall-through
        case 4:
            prompt = argv[3];
            // Fall-through
        case 3:
            host = argv[2];
            // Splits at the last colon, so "host:8080" gives port 8080, while "host:" or "host:-"
            // end up with an empty port field.
            int colon = host.lastIndexOf(':');
            if (colon >= 0) {
                portString = host.substring(colon + 1);
                host = host.substring(0, colon);
                
                if (portString.length() > 0 && !"-".equals(portString)) {
                    int port = -1;
                    try {
                        port = Integer.parseInt(portString);
                    } catch (NumberFormatException noldea) {
                    }
                    if (port <= 0 || port > 65535) {
                        error = true;
                    }
                }
            }
            // Fall-through
        case 2:
            password = argv[1];
            username = argv[0];
            break;
                
        default:
            error = true;
        }
        
        if (error) {
            System.err.println(
                "usage: java com.obdelio.netutil.SimpleAuthenticatorModule"
                + " username password"
                + " [host[:port]? [prompt [scheme]?]?]? ");
            System.exit(1);
        }
        
        if ("-".equals(host)) {
            host = "";
        }
        if ("-".equals(portString)) {
            portString = "";
        }
        if ("-".equals(prompt)) {
            prompt = "";
        }
        if ("-".equals(scheme)) {
            scheme = "";
        }

        byte[] data = StringUtil.join('\n', new String[] {
            host, portString, prompt, scheme, username, password }).getBytes(
                "UTF-8");
        
        String encodedData = Base64.encode(data).trim();

        System.out.println(encodedData);
    }
}
