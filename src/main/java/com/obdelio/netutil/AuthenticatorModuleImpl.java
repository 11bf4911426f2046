/*
 * Supplies credentials for an authenticator by remembering one entry per host, port, prompt and
 * scheme. getPasswordAuthentication builds a lookup key from the authenticator's request details
 * and returns a confirmed stored entry directly. Otherwise it fills in defaults and asks the user,
 * through AuthenticationDialog when a dialog parent is set and on the console when none is;
 * confirmed answers are stored for reuse. setPasswords and getPasswords convert entries to and
 * from a text form of six lines per entry, and only entries marked save are written out. Turning
 * interactive off lets stored entries be used without asking and stops all prompting.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class AuthenticatorModuleImpl implements AuthenticatorModule
{
    /**
     * Written in place of an empty prompt, so that parse can tell an empty prompt apart from a
     * missing one, which is written as nothing after prompt=.
     */
    private static final char EMPTY_PROMPT_CHAR = '\uE007';

    /**
     * Set through setModularAuthenticator; while it is null, getPasswordAuthentication answers
     * null.
     */
    private ModularAuthenticator authenticator;

    /**
     * Only host, port, prompt and scheme form the identity used by equals and hashCode. The
     * credential and flag fields can change without moving the entry in the map.
     */
    private static final class Entry
    {
        public String host;

        /**
         * -1 stands for no port; hashCode skips it and toString writes it as an empty value.
         */
        public int port = -1;

        public String prompt;

        public String scheme;

        public String userName;

        public char[] password;

        // meta-data

        public boolean save;
        /**
         * True once the user has accepted the values, or when a stored entry is used while not
         * interactive; a confirmed entry is returned without asking.
         */
        public boolean confirmed;

        // Object
        // -------------------------------------------------------------------

        public int hashCode()
        {
            // XOR of the key fields' hashes, leaving out null fields and negative ports,
            // consistent with equals, which compares the same four fields.
            int code = 0;
            if (host != null)
                code ^= host.hashCode();
            if (port >= 0)
                code ^= port;
            if (prompt != null)
                code ^= prompt.hashCode();
            if (scheme != null)
                code ^= scheme.hashCode();
            return code;
        }

        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof Entry)) {
                return false;
            }

            Entry e = (Entry) other;
            return ObjectUtil.equals(host, e.host) && port == e.port &&
                ObjectUtil.equals(prompt, e.prompt) &&
                ObjectUtil.equals(scheme, e.scheme);
        }

        // Six lines per entry: host=, port=, prompt=, scheme=, userName=,
        // password=

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Appends six lines with no newline after the last, so getPasswords joins entries with a
         * newline and the total stays a multiple of six. A null host, scheme or prompt and a
         * negative port are written as nothing after the equals sign, and the password goes
         * through PasswordUtil.escapePassword.
         */
        public void toString(StringBuffer buffer)
        {
            buffer.append("host=");
            if (host != null)
                buffer.append(host);
            buffer.append('\n');
            buffer.append("port=");
            if (port >= 0)
                buffer.append(port);
            buffer.append('\n');
            buffer.append("prompt=");
            if (prompt != null) {
                if (prompt.length() == 0)
                    buffer.append(EMPTY_PROMPT_CHAR);
                else
                    buffer.append(prompt);
            }
            buffer.append('\n');
            buffer.append("scheme=");
            if (scheme != null)
                buffer.append(scheme);
            buffer.append('\n');
            buffer.append("userName=");
            buffer.append(userName);
            buffer.append('\n');
            buffer.append("password=");
            if (password.length > 0)
                buffer.append(PasswordUtil.escapePassword(new String(password)));
        }

        /**
         * Reads the toString form back, six lines at a time. A group is skipped whole if a line is
         * out of order, the port is not a number, the user name is empty or the password unescapes
         * to null, since each continue moves on to the next group. Example: twelve lines whose
         * second group has port=abc yield only the first entry.
         */
        public static Entry[] parse(String text)
        {
            String[] lines = StringUtil.split(text, '\n');
            // A line count that is zero or not a multiple of six rejects the whole text.
            if (lines.length == 0 || lines.length % 6 != 0) {
                return null;
            }

            ArrayList entries = new ArrayList();

            for (int i = 0; i < lines.length; i += 6) {
                Entry entry = new Entry();

                String line = lines[i];
                if (line.startsWith("host=")) {
                    // An empty value leaves host null, matching how toString writes a null host.
                    if (line.length() > 5)
                        entry.host = line.substring(5);
                }
                else
                    continue;

                line = lines[i + 1];
                if (line.startsWith("port="))
                    ;
                else
                    continue;

                if (line.length() > 5) {
                    try {
                        entry.port = Integer.parseInt(line.substring(5));
                    } catch(NumberFormatException e) {
                        continue;
                    }
                }

                line = lines[i + 2];
                if (line.startsWith("prompt="))
                    ;
                else
                    continue;

                if (line.length() > 7) {
                    entry.prompt = line.substring(7);
                    // The marker on its own means an empty prompt; an empty value leaves the
                    // prompt null.
                    if (entry.prompt.length() == 1 &&
                        entry.prompt.charAt(0) == EMPTY_PROMPT_CHAR) {
                        entry.prompt = "";
                    }
                }

                line = lines[i + 3];
                if (line.startsWith("scheme="))
                    ;
                else
                    continue;

                if (line.length() > 7)
                   entry.scheme = line.substring(7);

                line = lines[i + 4];
                if (line.startsWith("userName="))
                    ;
                else
                    continue;

                // A user name is required, so a group with an empty one is dropped.
                if (line.length() == 9)
                    continue;

                entry.userName = line.substring(9);

                line = lines[i + 5];
                if (line.startsWith("password="))
                    ;
                else
                    continue;

                if (line.length() > 9) {
                    String tmp =
                        PasswordUtil.unescapePassword(line.substring(9));
                    if (tmp == null)
                        continue;
                    entry.password = tmp.toCharArray();
                } else {
                    // An empty value yields a zero-length array, not null.
                    entry.password = new char[0];
                }

                entries.add(entry);
            }

            int n = entries.size();
            // Returns null, not an empty array, when no group was valid.
            if (n == 0)
                return null;
            else {
                Entry[] tmp = new Entry[n];
                entries.toArray(tmp);
                return tmp;
            }
        }
    }

    // Each entry is stored both as key and as value.
    private HashMap entries = new HashMap();
    /**
     * Reused for each lookup so no new key object is built per request. It is never stored,
     * because a miss creates a separate Entry.
     */
    private Entry probe = new Entry();

    /**
     * When false, neither a dialog nor a console prompt is shown.
     */
    private boolean interactive = true;
    private Component dialogParent;
    private AuthenticationDialog dialog;

    // ModuleAuthenticator
    // -------------------------------------------------------------------

    public void setModularAuthenticator(ModularAuthenticator ma)
    {
        authenticator = ma;
    }

    public ModularAuthenticator getModularAuthenticator()
    {
        return authenticator;
    }

    // Constraints
    // -------------------------------------------------------------------

    public void setDialogParent(Component c)
    {
        dialogParent = c;
    }

    public Component getDialogParent()
    {
        return dialogParent;
    }

    public void setInteractive(boolean b)
    {
        interactive = b;
    }

    public boolean isInteractive()
    {
        return interactive;
    }

    // Credentials
    // -------------------------------------------------------------------

    public void setPasswords(String text)
    {
        // Existing entries are dropped first, so null, blank or unparseable text leaves the module
        // empty.
        entries.clear();

        if (text == null || (text = text.trim()).length() == 0)
            return;

        Entry[] array = Entry.parse(text);
        if (array == null)
            return;

        for (int i = 0; i < array.length; ++i) {
            Entry entry = array[i];
            // Loaded entries are marked save so getPasswords writes them back. They stay
            // unconfirmed, so while interactive the user is still asked, with them prefilled.
            entry.save = true;
            entries.put(entry, entry);
        }
    }

    public String getPasswords()
    {
        StringBuffer buffer = new StringBuffer();
        for (Iterator i = entries.values().iterator(); i.hasNext(); ) {
            Entry entry = (Entry) i.next();

            // Only entries the user chose to remember are written, in HashMap iteration order.
            if (entry.save) {
                if (buffer.length() > 0)
                    buffer.append('\n');
                entry.toString(buffer);
            }
        }
        return buffer.toString();
    }

    // AuthenticatorModule
    // -------------------------------------------------------------------

    /**
     * Forgets every entry, remembered ones included, so the user is asked again.
     */
    public void clearCredentials()
    {
        entries.clear();
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
        if (authenticator == null)
            return null;

        // Host names are lower-cased, and an unknown host falls back to the textual IP address, so
        // lookups ignore case and still key on the site.
        probe.host = authenticator.requestingHost();
        if (probe.host == null) {
            InetAddress ia = authenticator.requestingSite();
            if (ia != null)
                probe.host = ia.getHostAddress();
        } else
            probe.host = probe.host.toLowerCase();

        probe.port = authenticator.requestingPort();
        // The prompt is used as given, so realm lookups are case-sensitive.
        probe.prompt = authenticator.requestingPrompt();

        probe.scheme = authenticator.requestingScheme();
        if (probe.scheme != null)
            probe.scheme = probe.scheme.toLowerCase();

        Entry entry = (Entry) entries.get(probe);
        // A miss builds a new entry from the probe values; it is put into the map only after the
        // user confirms it below.
        if (entry == null) {
            entry = new Entry();

            entry.host = probe.host;
            entry.port = probe.port;
            entry.prompt = probe.prompt;
            entry.scheme = probe.scheme;
            entry.userName = null;
            entry.password = null;
            entry.save = false;
            entry.confirmed = false;

        } else if (!interactive) {
            // With no user to ask, a stored entry is returned as loaded.
            entry.confirmed = true;
        }

        if (entry.confirmed) {
            return new PasswordAuthentication(
                entry.userName, entry.password);
        }

        // Defaults apply only to an entry with neither value. FTP gets the anonymous login, with
        // PasswordUtil.getUserIdentifier as the password; other protocols get only a suggested
        // user name.
        if (entry.userName == null && entry.password == null) {
            if ("ftp".equalsIgnoreCase(
                authenticator.requestingProtocol())) {
                entry.userName = "anonymous";
                entry.password = PasswordUtil.getUserIdentifier().
                    toCharArray();
            } else {
                entry.userName = PasswordUtil.getUserName();
            }
        }

        // Nobody to ask: only the anonymous FTP login set above is given.
        if (!interactive)
            return (entry.password == null) ? null :
                new PasswordAuthentication(entry.userName, entry.password);

        boolean b;
        // A dialog parent selects the Swing dialog; without one, the question goes to standard
        // input and output.
        if (dialogParent != null)
            b = askUser(entry);
        else
            b = promptUser(entry, true);

        // On cancel nothing is stored, so the next request asks again.
        if (!b) {
            return null;
        }

        entry.confirmed = true;
        // Storing the confirmed entry, or putting an existing one back under the same key, lets
        // later requests for the same host, port, prompt and scheme skip the prompt.
        entries.put(entry, entry);

        return new PasswordAuthentication(
            entry.userName, entry.password);
    }

    private boolean askUser(final Entry entry)
    {
        final AuthenticationDialog.Info info =
            new AuthenticationDialog.Info();

        info.prompt = prompt(entry);
        info.userName = entry.userName;
        info.password = entry.password;
        info.save = entry.save;

        // A one-element array lets the anonymous Runnable hand its result back, since it can
        // capture only final locals.
        final AuthenticationDialog.Info[] result = {null};

        // The dialog is always shown on the event dispatch thread.

        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                // invokeAndWait blocks until the dialog returns; any exception, such as an
                // interruption, is treated like a cancel.
                SwingUtilities.invokeAndWait(new Runnable() {
                        public void run()
                        {
                            if (dialog == null) {
                                // Created lazily, with empty passwords allowed, and reused for
                                // later requests.
                                dialog = new AuthenticationDialog(
                                    dialogParent, true);
                            }

                            result[0] = dialog.getPassword(info);
                        }
                    });
            } catch (Exception e) {
                result[0] = null;
            }
        } else {
            if (dialog == null)
                dialog = new AuthenticationDialog(dialogParent, true);

            result[0] = dialog.getPassword(info);
        }

        if (result[0] == null)
            return false;

        // The dialog's answer replaces the entry's values only when the user pressed OK.
        entry.userName = result[0].userName;
        entry.password = result[0].password;
        entry.save = result[0].save;
        return true;
    }

    private static final String prompt(Entry entry)
    {
        // A non-empty explicit prompt is used as is; otherwise one is built from host, port and
        // scheme. Example: host "server", port 21 and scheme "basic" give the host message for
        // "server:21", then ", " and the scheme message. With neither host nor scheme the result
        // is empty.
        String prompt = entry.prompt;
        if (prompt == null || prompt.length() == 0) {
            StringBuffer buffer = new StringBuffer();

            if (entry.host != null) {
                String hp = entry.host;
                if (entry.port >= 0)
                    hp += ":" + entry.port;

                buffer.append(Msg.msg("host", hp));
            }

            if (entry.scheme != null) {
                if (buffer.length() > 0)
                    buffer.append(", ");

                buffer.append(Msg.msg("scheme", entry.scheme));
            }

            prompt = buffer.toString();
        }

        return prompt;
    }

    private boolean promptUser(Entry entry, boolean okEmptyPassword)
    {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(System.in));

        System.out.println(Msg.msg("auth.prompt1"));
        System.out.println(Msg.msg("auth.prompt2", prompt(entry)));
        System.out.flush();

        String yes = Msg.msg("yes");
        String no = Msg.msg("no");
        String cancel = Msg.msg("cancel");

        // Labels and defaults alternate: even indexes hold labels and odd ones hold defaults. The
        // password default is null, so it is never echoed.
        String[] labels = {
            DialogUtil.buttonLabel(Msg.msg("auth.userName")),
            entry.userName,

            DialogUtil.buttonLabel(Msg.msg("auth.password")),
            null,

            DialogUtil.buttonLabel(Msg.msg("auth.rememberUserInfo")) +
                " (" + yes + "/" + no + "/" + cancel + ")",
            entry.save ? yes : no
        };

        // For each answer, okKey means only yes, no or cancel is accepted, and okEmptyLine means
        // an empty line is allowed when there is no default. Only the third answer is a key, and
        // only the password may be left empty.
        boolean[] okKey = {false, false, true};
        boolean[] okEmptyLine = {false, okEmptyPassword, false};

        String[] answers = new String[3];
        for (int i = 0; i < answers.length; ++i) {
            String label = labels[2*i];
            String dflt = labels[2*i + 1];
            boolean ok;

            do {
                ok = true;

                System.out.print(label);
                if (dflt != null)
                    System.out.print(" [" + dflt + ']');
                System.out.print(": ");
                System.out.flush();

                try {
                    answers[i] = reader.readLine();
                } catch (IOException e) {
                    answers[i] = null;
                }

                // End of input or a read error ends the whole prompt as a cancel.
                if (answers[i] == null) { // EOF
                    return false;
                }

                // Answers are trimmed, the password included, so surrounding spaces are lost.
                answers[i] = answers[i].trim();

                if (answers[i].length() == 0) { // empty line
                    // An empty line takes the bracketed default; with no default it cancels unless
                    // that answer allows empty. A user name with no default therefore cannot be
                    // left blank.
                    if (dflt == null) {
                        if (!okEmptyLine[i]) {
                            return false;
                        }
                        answers[i] = "";
                        // An empty password is allowed and accepted as "".
                    } else {
                        answers[i] = dflt;
                    }
                } else {
                    if (okKey[i]) {
                        if (!yes.equals(answers[i]) &&
                            !no.equals(answers[i])) {
                            if (cancel.equals(answers[i])) {
                                return false;
                            }
                            // Anything other than the yes, no or cancel word asks the same
                            // question again.
                            ok = false;
                        }
                    }
                }
            } while (!ok);
        }

        entry.userName = answers[0];
        entry.password = answers[1].toCharArray();
        // Any answer other than the yes word, including the no word, turns saving off.
        entry.save = yes.equals(answers[2]);

        return true;
    }
}
