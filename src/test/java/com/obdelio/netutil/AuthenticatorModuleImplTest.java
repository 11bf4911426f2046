/*
 * Checks AuthenticatorModuleImpl, a module that answers from stored credentials and, when
 * interactive, asks on the console and may remember the answer. Stored credentials are text of six
 * key=value lines per entry, read by setPasswords and written by getPasswords. The console prompts
 * read System.in and write to System.out, so each test swaps both streams and restores them
 * afterwards.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticatorModuleImplTest
{
    private InputStream savedIn;
    private PrintStream savedOut;

    @Before
    public void saveConsole()
    {
        savedIn = System.in;
        savedOut = System.out;
        // Prompt output goes into a discarded buffer instead of the test log.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
    }

    @After
    public void restoreConsole()
    {
        System.setIn(savedIn);
        System.setOut(savedOut);
    }

    private static void answer(String lines)
    {
        // Replaces System.in with the given lines, which answer the next console prompts in order.
        System.setIn(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)));
    }

    private static PasswordAuthentication request(
        AuthenticatorList list, String host, int port, String prompt, String scheme)
    {
        return list.requestPasswordAuthenticationInstance(
            host, null, port, "https", prompt, scheme, null,
            Authenticator.RequestorType.SERVER);
    }

    @Test
    public void storedPasswords()
    {
        // Two entries: the first password is stored in the escaped form of PasswordUtil; the
        // second entry has empty port, scheme and password.
        String text =
            "host=dav.example.com\nport=443\nprompt=Members\nscheme=basic\n" +
            "userName=joe\npassword=" + PasswordUtil.escapePassword("p\u00e4ss") + "\n" +
            "host=files.example.com\nport=\nprompt=\uE007\nscheme=\n" +
            "userName=ann\npassword=";

        AuthenticatorModuleImpl module = new AuthenticatorModuleImpl();
        // Non-interactive, so only the stored entries can answer.
        module.setInteractive(false);
        module.setPasswords(text);
        AuthenticatorList list = new AuthenticatorList();
        list.add(module);

        // Host and scheme are compared ignoring case.
        PasswordAuthentication auth =
            request(list, "DAV.example.com", 443, "Members", "Basic");
        assertEquals("joe", auth.getUserName());
        assertArrayEquals("p\u00e4ss".toCharArray(), auth.getPassword());
        // The second entry, with empty port and scheme, answers a request with port -1 and no
        // scheme.
        auth = request(list, "files.example.com", -1, "", null);
        assertEquals("ann", auth.getUserName());
        assertEquals(0, auth.getPassword().length);

        // Saved back in the same form.
        String saved = module.getPasswords();
        // Twelve lines, six for each stored entry.
        assertEquals(12, saved.split("\n").length);
        assertTrue(saved.contains("prompt=\uE007\n"));
        assertTrue(saved.contains("password=" + PasswordUtil.escapePassword("p\u00e4ss")));

        // Not stored: a non-interactive module asks nobody.
        answer("");
        assertNull(request(list, "dav.example.com", 443, "Admins", "basic"));

        // clearCredentials on the list empties the module's store, so the request that matched
        // before now gets null.
        list.clearCredentials();
        assertEquals("", module.getPasswords());
        answer("");
        assertNull(request(list, "dav.example.com", 443, "Members", "basic"));

        // Malformed text leaves no entry.
        module.setPasswords("host=a\nport=x\nprompt=\nscheme=\nuserName=b\npassword=");
        assertEquals("", module.getPasswords());
    }

    @Test
    public void askedOnConsole()
    {
        AuthenticatorModuleImpl module = new AuthenticatorModuleImpl();
        AuthenticatorList list = new AuthenticatorList();
        list.add(module);

        // User name (default: the system user), password, remember? yes.
        answer("bob\nsecret\nyes\n");
        // The prompts take user name, password and the remember answer from the lines set above.
        PasswordAuthentication auth = request(list, "www.example.com", 443, "Realm", "basic");
        assertEquals("bob", auth.getUserName());
        assertArrayEquals("secret".toCharArray(), auth.getPassword());

        // Confirmed: not asked again.
        answer("");
        auth = request(list, "www.example.com", 443, "Realm", "basic");
        assertEquals("bob", auth.getUserName());
        // A remembered entry is stored in the same key=value form, host first, then port.
        assertTrue(module.getPasswords().startsWith("host=www.example.com\nport=443\n"));

        // Not remembered when the answer is "no".
        answer("carl\npw\nno\n");
        assertEquals("carl", request(list, "other.org", 80, "R", "basic").getUserName());
        // Still six lines: only bob's entry is stored, since carl's was declined.
        assertEquals(6, module.getPasswords().split("\n").length);
    }
}
