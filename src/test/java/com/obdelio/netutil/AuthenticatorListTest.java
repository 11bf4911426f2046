/*
 * Checks AuthenticatorList, which asks its modules in turn for credentials, and
 * SimpleAuthenticatorModule, which answers with one fixed user name and password when a request
 * matches its host, port, prompt and scheme. Host, prompt and scheme compare ignoring case; a
 * null, empty or -1 criterion in the module, or an unknown value in the request, does not block a
 * match. The module can also be built from Base64 text of six newline-separated fields. Modules
 * added later are asked first, and each knows the list it belongs to until it is removed.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.util.Base64;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AuthenticatorListTest
{
    /**
     * Wraps the list's instance method with protocol http, no URL and a server requestor type,
     * leaving the fields that vary as arguments.
     */
    private static PasswordAuthentication request(
        AuthenticatorList list, String host, InetAddress site, int port,
        String prompt, String scheme)
    {
        return list.requestPasswordAuthenticationInstance(
            host, site, port, "http", prompt, scheme, null,
            Authenticator.RequestorType.SERVER);
    }

    private static String user(PasswordAuthentication auth)
    {
        // Null when no module answered.
        return (auth == null)? null : auth.getUserName();
    }

    @Test
    public void simpleModuleMatchesHostPortPromptAndScheme()
        throws Exception
    {
        AuthenticatorList list = new AuthenticatorList();
        // An empty prompt acts as no restriction, so the request's Realm still matches.
        list.add(new SimpleAuthenticatorModule(
            "dav.example.com", 8080, "", "basic", "joe", "pw".toCharArray()));

        PasswordAuthentication auth =
            request(list, "DAV.example.com", null, 8080, "Realm", "Basic");
        assertEquals("joe", user(auth));
        assertArrayEquals("pw".toCharArray(), auth.getPassword());

        assertNull(request(list, "other.example.com", null, 8080, "Realm", "basic"));
        assertNull(request(list, "dav.example.com", null, 80, "Realm", "basic"));
        assertNull(request(list, "dav.example.com", null, 8080, "Realm", "digest"));
        // Unknown requesting values do not prevent a match.
        assertEquals("joe", user(request(list, "dav.example.com", null, -1, null, null)));

        // Without a host name, the numeric address of the site is compared.
        list = new AuthenticatorList();
        list.add(new SimpleAuthenticatorModule(
            "10.1.2.3", -1, "Intranet", null, "ann", "x".toCharArray()));
        InetAddress site = InetAddress.getByAddress(new byte[] { 10, 1, 2, 3 });
        // Prompts compare ignoring case as well: Intranet matches intranet, while Internet does
        // not.
        assertEquals("ann", user(request(list, null, site, 80, "intranet", "ntlm")));
        assertNull(request(list, null, site, 80, "Internet", "ntlm"));
    }

    @Test
    public void encodedCredentials()
    {
        SimpleAuthenticatorModule module = new SimpleAuthenticatorModule(
            encode("proxy\n3128\n\n\njoe\nsecret"));
        assertEquals("proxy", module.host);
        assertEquals(3128, module.port);
        assertNull(module.prompt);
        assertNull(module.scheme);
        assertEquals("joe", module.username);
        assertArrayEquals("secret".toCharArray(), module.password);

        module = new SimpleAuthenticatorModule(encode("\n\n\n\njoe\nsecret"));
        // An empty host becomes null and an empty port -1, the values that match any request.
        assertNull(module.host);
        assertEquals(-1, module.port);

        // Each string must be rejected with IllegalArgumentException; 70000 lies above the largest
        // valid port, 65535.
        String[] invalid = {
            encode("proxy\n3128\njoe\nsecret"),      // 4 fields
            encode("proxy\n70000\n\n\njoe\nsecret"), // port out of range
            encode("proxy\nhttp\n\n\njoe\nsecret"),  // port not a number
            encode("proxy\n\n\n\n\nsecret"),         // no user name
            encode("proxy\n\n\n\njoe\n"),            // no password
            "not base64!"
        };
        for (String s : invalid) {
            try {
                new SimpleAuthenticatorModule(s);
                fail(s);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static String encode(String s)
    {
        // trim removes surrounding whitespace from the encoded text before it is parsed.
        return Base64.encode(s.getBytes(StandardCharsets.UTF_8)).trim();
    }

    @Test
    public void lastAddedModuleAnswersFirst()
    {
        AuthenticatorList list = new AuthenticatorList();
        SimpleAuthenticatorModule any = new SimpleAuthenticatorModule(
            null, -1, null, null, "anyone", "a".toCharArray());
        SimpleAuthenticatorModule proxy = new SimpleAuthenticatorModule(
            "proxy", -1, null, null, "proxyuser", "p".toCharArray());

        assertTrue(list.add(any));
        assertTrue(list.add(proxy));
        // Adding the same module again returns false and leaves two modules in the list.
        assertFalse(list.add(proxy));
        assertEquals(2, list.getAll().length);
        // Adding links the module to its list; removing it below clears the link.
        assertSame(list, proxy.getModularAuthenticator());

        assertEquals("proxyuser", user(request(list, "proxy", null, 80, null, null)));
        // The module for "proxy" declines other hosts, so the next one answers.
        assertEquals("anyone", user(request(list, "www", null, 80, null, null)));

        assertTrue(list.remove(proxy));
        assertFalse(list.remove(proxy));
        assertNull(proxy.getModularAuthenticator());
        assertEquals("anyone", user(request(list, "proxy", null, 80, null, null)));

        assertTrue(list.remove(any));
        // A list with no modules answers null.
        assertNull(request(list, "proxy", null, 80, null, null));
    }
}
