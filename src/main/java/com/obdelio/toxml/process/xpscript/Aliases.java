/*
 * Maps alias words to action names, with one alias table per named set. Each set is read lazily
 * from the resource toxml-resource:xp/<set>/aliases.txt, or toxml-resource:xp/aliases.txt for a
 * null or empty set, resolved through XMLCatalogs, and then cached in sets. get holds the lock on
 * sets for both loading and lookup, and it lowercases the name so it matches the lowercased keys.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/*package*/ final class Aliases
{
   private static final HashMap<String,Map<String,String>> sets =
      new HashMap<String,Map<String,String>>();

   public static String get(String set, String name)
   {
      synchronized (sets) {
         return load(set).get(name.toLowerCase());
      }
   }

   private static Map<String,String> load(String set)
   {
      // A null set shares the cache entry of the empty set name.
      if (set == null) {
         set = "";
      }

      Map<String,String> aliases = sets.get(set);
      if (aliases == null) {
         aliases = new HashMap<String,String>();

         try {
            load(set, aliases);
         } catch (Exception ex) {
            System.err.println("cannot load the aliases found in '" + set +
                               "': " + ThrowableUtil.reason(ex));
         }

         // The table is cached even after a failed load, so a missing file gives an empty table
         // that is never read again.
         sets.put(set, aliases);
      }

      return aliases;
   }

   private static void load(String set, Map<String,String> aliases)
      throws IOException, MalformedURLException
   {
      StringBuilder buf = new StringBuilder();
      buf.append("toxml-resource:xp/");
      if (set.length() > 0) {
         buf.append(set);
         buf.append('/');
      }
      buf.append("aliases.txt");

      String fileName = buf.toString();
      URL url = XMLCatalogs.resolveURI(fileName, null);
      String lines = URLUtil.loadString(url, "UTF-8");

      for (String line : StringUtil.split(lines, '\n')) {
         line = line.trim();
         if (line.length() == 0 || line.startsWith("#")) {
            continue;
         }

         // The first word is the action name and each later word is an alias of it. For example,
         // "delete del rm" maps "del" and "rm" to "delete". If an alias appears again on a later
         // line, the later line's action replaces it.
         String[] words = StringUtil.split(line);
         int ntokens = words.length;
         if (ntokens < 2) {
            continue;
         }

         String actionName = words[0];
         for (int i = ntokens - 1; i >= 1; --i) {
            aliases.put(words[i].toLowerCase(), actionName);
         }
      }
   }
}
