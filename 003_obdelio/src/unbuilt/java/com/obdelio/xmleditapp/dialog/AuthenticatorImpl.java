/*
 * Supplies credentials to java.net's authentication callback and remembers them per host, port,
 * prompt and scheme. getPasswordAuthentication writes a lookup key into the shared probe entry and
 * finds or creates an Entry in the entries map. It then either reuses the stored credentials or
 * asks the user, through AuthenticationDialog when a dialog parent is set and through the console
 * otherwise. Entries flagged save survive across sessions: savePasswords writes them as six
 * key=value lines each into the passwords preference, and loadPasswords parses that text back with
 * Entry.parse. The dialog is created on first need and then reused.
 */
package com.obdelio.xmleditapp.dialog;

import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
    * One remembered credential. host, port, prompt and scheme form its identity for hashCode and
    * equals; userName, password, save and use are data that may change while it sits in the map.
    */
   private static final class Entry
   {
      public String host;
      public int port;
      public String prompt;
      public String scheme;
      public String userName;
      public char[] password;
      public boolean save;
      public int use; // # of times password used

      public Entry()
      {
         // -1 stands for no port: hashCode and toString skip negative ports, and parse keeps -1
         // when the port line is empty.
         port = -1;
      }

      /**
       * XORs the hashes of the non-null key fields and a non-negative port; e.g. host "a" (hash
       * 97) with port 80 gives 97 ^ 80 = 49. Skipping a port of -1 stays consistent with equals,
       * which compares ports directly.
       */
      public int hashCode()
      {
         int code = 0;

         if ( host != null )
         {
            code ^= host.hashCode();
         }

         if ( port >= 0 )
         {
            code ^= port;
         }

         if ( prompt != null )
         {
            code ^= prompt.hashCode();
         }

         if ( scheme != null )
         {
            code ^= scheme.hashCode();
         }

         return code;
      }

      public boolean equals(Object object)
      {
         if ( object == null || object instanceof Entry == false )
         {
            return false;
         }

         Entry entry = (Entry) object;
         return eq(host, entry.host) && port == entry.port &&
            eq(prompt, entry.prompt) && eq(scheme, entry.scheme);
      }

      /**
       * Null-tolerant equality: two nulls match, and a null never matches a non-null.
       */
      private static boolean eq(Object o1, Object o2)
      {
         return (o1 == null && o2 == null) ||
            (o1 != null && o1.equals(o2));
      }

      public String toString()
      {
         StringBuffer buffer = new StringBuffer();
         toString(buffer);
         return buffer.toString();
      }

      /**
       * Writes exactly six lines, host through password, in the order parse expects. The password
       * line gets no trailing newline, so savePasswords inserts one between entries. Null key
       * fields leave the value part empty.
       */
      public void toString(StringBuffer buffer)
      {
         buffer.append("host=");
         if ( host != null )
         {
            buffer.append(host);
         }
         buffer.append('\n');

         buffer.append("port=");
         if ( port >= 0 )
         {
            buffer.append(port);
         }
         buffer.append('\n');

         buffer.append("prompt=");
         if ( prompt != null )
         {
            buffer.append(prompt);
         }
         buffer.append('\n');

         buffer.append("scheme=");
         if ( scheme != null )
         {
            buffer.append(scheme);
         }
         buffer.append('\n');

         buffer.append("userName=");
         buffer.append(userName);
         buffer.append('\n');

         buffer.append("password=");
         try
         {
            // Each UTF-8 byte becomes two lowercase hex digits, padded with a leading zero: "ab"
            // gives 6162, and a byte 0x0a gives 0a.
            byte[] data = (new String(password)).getBytes("UTF-8");
            String s;
            for (int i=0; i<data.length; ++i)
            {
               s = Integer.toHexString(data[i] & 0xff);
               for (int j=s.length(); j<2; ++j)
               {
                  buffer.append('0');
               }
               buffer.append(s);
            }
         }
         catch (UnsupportedEncodingException e)
         {
            // ignored.
         }
      }

      // ---

      public static Entry[] parse(String string)
      {
         // Reads text in toString's layout, six lines per entry, as split on '\n' by
         // StringUtil.split. A line count of zero or one that is not a multiple of six rejects
         // everything with null. A malformed line drops only its own entry, and if no entry
         // survives the result is null rather than an empty array.
         final int NLINES = 6;
         String[] lines = StringUtil.split(string, '\n');

         if ( lines.length == 0 || (lines.length % NLINES) != 0 )
         {
            return null;
         }

         String line;
         ArrayList arrayList = new ArrayList();
         Entry entry;

         for (int i=0; i<lines.length; i+=NLINES)
         {
            entry = new Entry();
            for (int j=0; j<NLINES; ++j)
            {
               line = lines[i+j];
               boolean invalid = false;

               switch (j)
               {
               case 0:
                  {
                     // host=
                     if ( line.startsWith("host=") == false )
                     {
                        invalid = true;
                        // This break leaves only the switch; the invalid flag checked after the
                        // switch then ends the inner loop.
                        break;
                     }

                     if ( line.length() > 5 )
                     {
                        entry.host = line.substring(5);
                     }
                  }
                  break;

               case 1:
                  {
                     // port=
                     if ( line.startsWith("port=") == false )
                     {
                        invalid = true;
                        break;
                     }

                     // An empty value leaves the port at -1, while a non-numeric value invalidates
                     // the entry.
                     if ( line.length() > 5 )
                     {
                        try
                        {
                           entry.port = Integer.parseInt(line.substring(5));
                        }
                        catch (NumberFormatException e)
                        {
                           invalid = true;
                        }
                     }
                  }
                  break;

               case 2:
                  {
                     // prompt=
                     if ( line.startsWith("prompt=") == false )
                     {
                        invalid = true;
                        break;
                     }

                     if ( line.length() > 7 )
                     {
                        entry.prompt = line.substring(7);
                     }
                  }
                  break;

               case 3:
                  {
                     // scheme=
                     if ( line.startsWith("scheme=") == false )
                     {
                        invalid = true;
                        break;
                     }

                     if ( line.length() > 7 )
                     {
                        entry.scheme = line.substring(7);
                     }
                  }
                  break;

               case 4:
                  {
                     // userName=
                     if ( line.startsWith("userName=") == false ||
                          line.length() == 9 )
                     {
                        invalid = true;
                        break;
                     }

                     // The check above rejects a bare "userName=" line: user name and password
                     // must carry a value, unlike the four key fields.
                     entry.userName = line.substring(9);
                  }
                  break;

               case 5:
                  {
                     // password=
                     if ( line.startsWith("password=") == false ||
                          line.length() == 9 )
                     {
                        invalid = true;
                        break;
                     }

                     line = line.substring(9);
                     int nhex = line.length();
                     // Each byte needs two hex digits, so an odd digit count cannot be decoded.
                     if ( nhex == 0 || (nhex % 2) != 0 )
                     {
                        invalid = true;
                        break;
                     }

                     byte[] data = new byte[nhex / 2];
                     int k = 0;
                     String s;
                     int c;

                     for (int z=0; z<nhex; z+=2)
                     {
                        try
                        {
                           s = line.substring(z, z+2); // hex
                           c = Integer.parseInt(s, 16);
                           data[k++] = (byte) (c & 0xff);
                        }
                        catch (NumberFormatException e)
                        {
                           // ignored.
                        }
                     }

                     // A pair that failed to parse was skipped without advancing k, so any bad
                     // pair leaves k short of data.length and rejects the entry; e.g. "61zz" fills
                     // only one of two bytes.
                     if ( k != data.length )
                     {
                        invalid = true;
                        break;
                     }

                     try
                     {
                        entry.password = (new String(data, "UTF-8")).toCharArray();
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        invalid = true;
                     }
                  }
                  break;
               }

               if ( invalid )
               {
                  entry = null;
                  break;
               }
            }

            if ( entry != null )
            {
               arrayList.add(entry);
            }
         }

         int n = arrayList.size();
         if ( n == 0 )
         {
            return null;
         }

         Entry[] all = new Entry[n];
         arrayList.toArray(all);
         return all;
      }
   }

   // ---

   private HashMap entries;
   /**
    * Reused lookup key for entries, which maps each Entry to itself: each request overwrites its
    * four key fields before entries.get, so no new Entry is built when the credential is already
    * known.
    */
   private Entry probe;
   private Component dialogParent;
   private AuthenticationDialog dialog;

   public AuthenticatorImpl()
   {
      entries = new HashMap();
      probe = new Entry();
   }

   /**
    * A non-null parent switches prompting from the console to the dialog.
    */
   public void setDialogParent(Component dialogParent)
   {
      this.dialogParent = dialogParent;
   }

   public Component getDialogParent()
   {
      return dialogParent;
   }

   /**
    * Replaces all remembered entries with those in the passwords preference; a missing, blank or
    * wholly unparsable value leaves the map empty.
    */
   public void loadPasswords(Preferences preferences)
   {
      entries.clear();

      String s = preferences.getString("passwords", null);
      if ( s == null || (s = s.trim()).length() == 0 )
      {
         return;
      }

      Entry[] all = Entry.parse(s);
      if ( all == null )
      {
         return;
      }

      Entry entry;

      for (int i=0; i<all.length; ++i)
      {
         entry = all[i];

         // Entries loaded from the preferences are saved back to them.
         entry.save = true;

         // When two parsed entries share host, port, prompt and scheme, the later one is what
         // lookups find.
         entries.put(entry, entry);
      }
   }

   /**
    * Writes only entries whose save flag is set, joined by newlines. With none, the preference
    * becomes an empty string, which loadPasswords treats as no passwords.
    */
   public void savePasswords(Preferences preferences)
   {
      StringBuffer buffer = new StringBuffer();
      Entry entry;

      for (Iterator i=entries.values().iterator(); i.hasNext();)
      {
         entry = (Entry) i.next();
         if ( entry.save == false )
         {
            continue;
         }

         if ( buffer.length() > 0 )
         {
            buffer.append('\n');
         }

         entry.toString(buffer);
      }

      preferences.putString("passwords", buffer.toString());
   }

   /**
    * Called by java.net when a server asks for credentials. Host names are lowercased so that
    * lookups ignore case, and without a host name the requesting address in text form is used
    * instead. The prompt stays case-sensitive.
    */
   protected PasswordAuthentication getPasswordAuthentication()
   {
      probe.host = getRequestingHost();
      if ( probe.host == null )
      {
         InetAddress requestingSite = getRequestingSite();
         if ( requestingSite != null )
         {
            probe.host = requestingSite.getHostAddress();
         }
      }
      else
      {
         probe.host = probe.host.toLowerCase();
      }

      probe.port = getRequestingPort();
      probe.prompt = getRequestingPrompt();

      probe.scheme = getRequestingScheme();
      if ( probe.scheme != null )
      {
         probe.scheme = probe.scheme.toLowerCase();
      }

      // A miss yields a fresh Entry copied from the probe, so the probe itself is never stored.
      Entry entry = (Entry) entries.get(probe);
      if ( entry == null )
      {
         entry = new Entry();
         entry.host = probe.host;
         entry.port = probe.port;
         entry.prompt = probe.prompt;
         entry.scheme = probe.scheme;

         entry.userName = null;
         entry.password = null;
         entry.save = false;
         entry.use = 0;
      }

      // use counts answers and reuses: a new or loaded entry (use 0) asks the user and becomes 1;
      // the next matching request returns it silently and becomes 2; from then on every request
      // asks again while use keeps rising.
      if ( entry.use == 1 ) // reuse the stored credentials once without asking
      {
         entry.use++;
         return new PasswordAuthentication(entry.userName, entry.password);
      }

      boolean valid;
      if ( dialogParent != null )
      {
         valid = askUser(entry);
      }
      else
      {
         valid = promptUser(entry);
      }

      // Cancel returns null, meaning no credentials, and leaves the map unchanged, because neither
      // prompt edits the entry unless it succeeds.
      if ( valid == false )
      {
         return null;
      }

      entry.use++;
      // Stores a new entry, or puts a found one back under the same key.
      entries.put(entry, entry);

      return new PasswordAuthentication(entry.userName, entry.password);
   }

   /**
    * Prefills the dialog from the entry and copies the answer back only if the user confirmed.
    * Swing components must be touched on the event dispatch thread, so a call from another thread
    * hands the work over with invokeAndWait and waits while the modal dialog is shown.
    */
   private boolean askUser(final Entry entry)
   {
      final AuthenticationDialog.Info info = new AuthenticationDialog.Info();

      info.prompt = entry.prompt;
      info.userName = entry.userName;
      info.password = entry.password;
      info.save = entry.save;

      // A one-slot array lets the anonymous Runnable pass its result back, since it can only
      // capture final variables.
      final AuthenticationDialog.Info[] result = new AuthenticationDialog.Info[1];

      if ( SwingUtilities.isEventDispatchThread() == false )
      {
         try
         {
            SwingUtilities.invokeAndWait( new Runnable()
               {
                  public void run()
                  {
                     if ( dialog == null )
                     {
                        dialog = new AuthenticationDialog(dialogParent);
                     }

                     result[0] = dialog.getPassword(info);
                  }
               });
         }
         catch (Exception e)
         {
            // An interrupted wait, or an exception thrown inside run, counts as cancel.
            result[0] = null;
         }
      }
      else // invokeAndWait cannot be called from the event dispatch thread
      {
         if ( dialog == null )
         {
            dialog = new AuthenticationDialog(dialogParent);
         }

         result[0] = dialog.getPassword(info);
      }

      if ( result[0] == null )
      {
         return false;
      }

      entry.userName = result[0].userName;
      entry.password = result[0].password;
      entry.save = result[0].save;

      return true;
   }

   /**
    * Console fallback that asks in turn for the user name, the password and the save choice, each
    * showing its current value as the default. labels holds label and default pairs, so question i
    * uses entries 2i and 2i+1.
    */
   private boolean promptUser(Entry entry)
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

      System.out.println(Msg.msg("auth.prompt1"));
      System.out.println(Msg.msg("auth.prompt2", entry.prompt));
      System.out.flush(); // just in case

      String yes = Msg.msg("yes");
      String no = Msg.msg("no");
      String cancel = Msg.msg("cancel");
      String[] labels = {
         DialogUtil.buttonLabel(Msg.msg("auth.userName")), entry.userName,
         DialogUtil.buttonLabel(Msg.msg("auth.password")),
         (entry.password == null ? null : new String(entry.password)),
         DialogUtil.buttonLabel(Msg.msg("auth.savePassword")) +
         " (" + yes + "/" + no + "/" + cancel + ")",
         (entry.save ? yes : no)
      };
      boolean[] mustBeYesNo = { false, false, true };
      String[] answers = new String[3];

      for (int i=0; i<answers.length; ++i)
      {
         String label = labels[2*i];
         String defaultValue = labels[2*i+1];
         boolean expectedYesNo = mustBeYesNo[i];

         for ( ; ; )
         {
            System.out.print(label);
            if ( defaultValue != null )
            {
               // The password default is masked; Enter accepts it without displaying it.
               System.out.print(" [" + (i == 1 ? "*****" : defaultValue) + ']');
            }
            System.out.print(": ");
            System.out.flush();

            try
            {
               answers[i] = reader.readLine();
            }
            catch (IOException e)
            {
               // ignored.
            }

            // readLine returns null at end of input, which cancels the whole prompt.
            if ( answers[i] == null )
            {
               return false; // cancel
            }

            answers[i] = answers[i].trim();
            if ( answers[i].length() == 0 )
            {
               // An empty answer with no default, such as when no password is stored yet, cancels
               // instead of asking again.
               if ( defaultValue == null )
               {
                  return false; // cancel
               }

               answers[i] = defaultValue;
               break; // for ( ; ; )
            }
            else
            {
               if ( expectedYesNo )
               {
                  // The yes/no question accepts only the exact localized yes, no or cancel words;
                  // anything else repeats the question.
                  if ( yes.equals(answers[i]) || no.equals(answers[i]) )
                  {
                     break; // for ( ; ; )
                  }
                  else if ( cancel.equals(answers[i]) )
                  {
                     return false; // cancel
                  }
               }
               else
               {
                  break; // for ( ; ; )
               }
            }
         }
      }

      entry.userName = answers[0];
      entry.password = answers[1].toCharArray();
      // save is set only for the exact yes word; a default of no or an answered no clears it.
      entry.save = yes.equals(answers[2]);

      return true;
   }
}
