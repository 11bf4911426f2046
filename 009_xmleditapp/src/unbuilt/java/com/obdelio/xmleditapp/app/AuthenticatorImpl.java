/*
 * Answers java.net authentication requests and remembers credentials per host, port, prompt and
 * scheme in a HashMap of Entry objects. When input is needed, AuthenticationDialog is shown on the
 * Swing event thread and the answer goes back into the map. Entries whose save flag is set are
 * written by savePasswords to the "passwords" preference, six "name=value" lines each. The
 * constructor reads that text back through Entry.parse. Entries added during a session reach the
 * preferences only when savePasswords is called.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class AuthenticatorImpl extends Authenticator
{
    /**
     * One remembered credential. Host, port, prompt and scheme form the key used by hashCode and
     * equals; userName, password, save and use are the value.
     */
    private final static class Entry
    {
        public String host;
        public int port = -1;
        public String prompt;
        public String scheme;
        public String userName;
        public char[] password;
        public boolean save;

        /**
         * Counts answers from the dialog and reuses for this key. The value 1 means the
         * credentials were just entered, so the next matching request gets them without asking.
         */
        public int use;
        
        /**
         * XORs the hashes of the key fields that are set, using the port number itself. An unset
         * port (-1) and null strings contribute nothing, which is consistent with equals treating
         * two nulls as equal.
         */
        public int hashCode() 
        {
            int h = 0;

            if(host != null)
                h ^= host.hashCode();

            if(port >= 0)
                h ^= port;

            if(prompt != null)
                h ^= prompt.hashCode();

            if(scheme != null)
                h ^= scheme.hashCode();

            return h;
        }
        
        public boolean equals(Object obj)
        {
            if(obj == null || !(obj instanceof Entry))
                return false;

            Entry e = (Entry) obj;
            return eq(host, e.host) && port == e.port &&
                   eq(prompt, e.prompt) && 
                   eq(scheme, e.scheme);
        }

        private static boolean eq(Object o1, Object o2)
        {
            return ((o1 == null) && (o2 == null)) ||
                   ((o1 != null) && (o1.equals(o2)));
        }
        
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            toString(buffer);
            return buffer.toString();
        }
        
        /**
         * Writes six "name=value" lines: host, port, prompt, scheme, userName and password. The
         * last line gets no newline; savePasswords adds one between entries. Unset host, port,
         * prompt or scheme leave the value empty.
         */
        public void toString(StringBuffer buffer)
        {
            buffer.append("host=");
            if(host != null)
                buffer.append(host);
            buffer.append('\n');

            buffer.append("port=");
            if(port >= 0)
                buffer.append(port);
            buffer.append('\n');

            buffer.append("prompt=");
            if(prompt != null)
                buffer.append(prompt);
            buffer.append('\n');

            buffer.append("scheme=");
            if(scheme != null)
                buffer.append(scheme);
            buffer.append('\n');

            buffer.append("userName=");
            buffer.append(userName);
            buffer.append('\n');

            // The password is written as its UTF-8 bytes in lowercase hex, two digits per byte;
            // the padding loop turns byte 0x0A into "0a".
            buffer.append("password=");

            try
            {
                String securePassword = new String(password);

                byte[] bytes = securePassword.getBytes("UTF-8"); 
                for(int i = 0; i < bytes.length; ++i)
                {
                    String hex = Integer.toHexString(bytes[i] & 0xFF);
                    for(int j = hex.length(); j < 2; ++j)
                        buffer.append('0');

                    buffer.append(hex);
                }
            }
            catch(UnsupportedEncodingException e)
            {
                // Do nothing.
            }
        }

        /**
         * Reads text in blocks of six lines. The whole text is rejected with null when it has no
         * lines or a line count that is not a multiple of six. A block with a wrong prefix, bad
         * port, empty user name or malformed password is skipped, and the other blocks are still
         * parsed. Returns null if no block survives.
         */
        public static Entry[] parse(String str)
        {            
            String[] lines = StringUtil.split(str, '\n');

            if(lines.length == 0 || lines.length % 6 != 0)
                return null;

            ArrayList entries = new ArrayList();

            for(int i = 0; i < lines.length; i += 6)
            {
                Entry e = new Entry();

                String line;

                line = lines[i + 0];
                if(!line.startsWith("host="))
                    continue;
                if(line.length() > 5) 
                    e.host = line.substring(5);

                line = lines[i + 1];
                if(!line.startsWith("port="))
                    continue;
                // "port=" alone keeps the default -1; "port=8080" gives 8080.
                if(line.length() > 5) 
                {
                    try
                    {
                        e.port = Integer.parseInt(line.substring(5));
                    }
                    catch(NumberFormatException ex)
                    {
                        continue; // Skip entry.
                    }
                }

                line = lines[i + 2];
                if(!line.startsWith("prompt="))
                    continue;
                if(line.length() > 7) 
                    e.prompt = line.substring(7);

                line = lines[i + 3];
                if(!line.startsWith("scheme="))
                    continue;
                if(line.length() > 7) 
                    e.scheme = line.substring(7);

                line = lines[i + 4];
                if(!line.startsWith("userName="))
                    continue;
                if(line.length() == 9) 
                    continue; // Skip entry. Empty user-name not allowed.
                e.userName = line.substring(9);

                line = lines[i + 5];
                if(!line.startsWith("password="))
                    continue;
                if(line.length() == 9) 
                    continue; // Skip entry. Empty password not allowed.
                line = line.substring(9);

                int len = line.length();
                if(len == 0 || len % 2 != 0)
                    continue; // Skip entry. Invalid password.

                byte[] bytes = new byte[len / 2];
                int n = 0;
                // Example: "4142" yields bytes 0x41 and 0x42. A non-hex pair stops the loop early,
                // leaving n short of the array length, so the block is skipped.
                for(int j = 0; j < len; j += 2)
                {
                    try
                    {
                        int b = Integer.parseInt(line.substring(j, j + 2), 16);
                        bytes[n++] = (byte) (b & 0xFF);
                    }
                    catch(NumberFormatException ex)
                    {
                        break;
                    }
                }
            
                if(n != bytes.length)
                    continue; // Skip entry. Invalid password. 

                try
                {
                    String securePassword = new String(bytes, "UTF-8");
                    e.password = securePassword.toCharArray();
                }
                catch(UnsupportedEncodingException ex)
                {
                    continue; // Skip entry. Shouldn't happen.
                }

                entries.add(e);
            }

            int n = entries.size();

            if(n == 0)
                return null;

            Entry[] entries2 = new Entry[n];
            entries.toArray(entries2);
            return entries2;
        }
    }
    
    private App app;

    /**
     * Maps each Entry to itself, so a probe with equal key fields finds the stored entry.
     */
    private HashMap entries = new HashMap();
    /**
     * Reused lookup key, refilled for every request and never put into the map.
     */
    private Entry probe = new Entry();
    private AuthenticationDialog dialog = null;

    public AuthenticatorImpl(App app)
    {
        this.app = app;

        AppPreferences preferences = app.getPreferences();
        String str = preferences.getString("passwords", null);
        if(str == null)
            return; // Not in preferences.
        
        str = str.trim();

        if(str.length() == 0)
            return;

        Entry[] entries2 = Entry.parse(str);
        if(entries2 == null)
            return; // Invalid content.

        for(int i = 0; i < entries2.length; ++i)
        {
            Entry e = entries2[i];
            // Loaded entries are marked to be saved again, so they stay stored unless the user
            // clears the check box. Their use count is 0, so the first request for each still
            // shows the dialog, prefilled.
            e.save = true;
            entries.put(e, e);
        }
    }

    /**
     * Example for a new key: the dialog runs, use becomes 1 and the credentials are returned. A
     * second request with the same key returns them again and sets use to 2. A third request shows
     * the prefilled dialog again. Returning null signals cancellation to the caller.
     */
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // See Authenticator.getRequestingXXX() methods.

        probe.host = getRequestingHost();

        // Without a host name, the textual address of the requesting site is used. Host and scheme
        // are lower-cased so that requests differing only in case share one entry.
        if(probe.host == null)
        {
            InetAddress address = getRequestingSite();
            if(address != null)
                probe.host = address.getHostAddress();
        }
        else
            probe.host = probe.host.toLowerCase();

        probe.port = getRequestingPort();
        probe.prompt = getRequestingPrompt();

        probe.scheme = getRequestingScheme();
        if(probe.scheme != null)
            probe.scheme = probe.scheme.toLowerCase();

        Entry e = (Entry) entries.get(probe);

        if(e == null)
        {
            e = new Entry();
            e.host = probe.host;
            e.port = probe.port;
            e.prompt = probe.prompt;
            e.scheme = probe.scheme;

            e.userName = null;
            e.password = null;
            e.save = false;

            e.use = 0;
        }

        if(e.use == 1)
        {
            // Credentials were just entered through the modal dialog
            // below: use them once more without asking again.
            ++e.use;

            return new PasswordAuthentication(e.userName, e.password);
        }

        AuthenticationDialog.Info info = new AuthenticationDialog.Info();
        info.prompt = e.prompt;
        info.userName = e.userName;
        info.password = e.password;
        info.save = e.save;

        // One-element array so the Runnable can hand its result back to this thread.
        final AuthenticationDialog.Info[] result = new AuthenticationDialog.Info[1];

        // From other threads the dialog runs on the event thread through invokeAndWait, which
        // waits until the modal dialog closes; any exception there counts as cancel. On the event
        // thread the dialog is shown directly.
        if(!SwingUtilities.isEventDispatchThread())
        {
            try
            {
                final AuthenticationDialog.Info info2 = info;

                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // The dialog is created on first use and then reused.
                        if(dialog == null)
                            dialog = new AuthenticationDialog(app.getFrame());

                        result[0] = dialog.getPassword(info2);
                    }
                });
            }
            catch(Exception ex)
            {
                result[0] = null; // cancelled
            }
        }
        else
        {
            if(dialog == null)
                dialog = new AuthenticationDialog(app.getFrame());

            result[0] = dialog.getPassword(info);
        }

        if(result[0] == null)
            return null; // Authentication cancelled.

        // e may be a new entry not yet in the map; the put below adds it, or replaces the stored
        // entry with the same key.
        e.userName = result[0].userName;
        e.password = result[0].password;
        e.save = result[0].save;

        e.use++; // = 1 the time this entry is used the first time

        // Written to preferences by savePasswords() if e.save is set.
        entries.put(e, e);

        return new PasswordAuthentication(e.userName, e.password);
    }

    /**
     * Rebuilds the preference from every entry with save set, one newline between entries. With
     * none, an empty string is stored, which the constructor ignores.
     */
    public void savePasswords()
    {
        StringBuffer buffer = new StringBuffer();

        Iterator iter = entries.values().iterator();        
        while(iter.hasNext())
        {
            Entry e = (Entry) iter.next();
            if(e.save)
            {
                if(buffer.length() > 0)
                    buffer.append('\n');
                
                e.toString(buffer);
            }
        }

        AppPreferences preferences = app.getPreferences();
        preferences.putString("passwords", buffer.toString());
    }
}


/* Local Variables: */
/* c-basic-offset:4 */
/* End: */
