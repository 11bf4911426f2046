/*
 * Maps lowercase alias names to target names read from a bundled text resource. The resource is
 * loaded lazily on the first call to get and kept for the life of the class. Lookups ignore case
 * because stored keys and queried aliases are both lowercased, and all access goes through LOCK.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class Aliases
{
   public static String get(String alias) {
      synchronized (LOCK) {
         if (map == null) {
            // The map is assigned before loading, so a failed load is reported once and keeps
            // whatever entries were read; later calls never retry.
            map = new HashMap();

            String resource = "paste-from-word:xed/aliases.txt";

            try {
               load(resource, map);
            } catch (Exception e) {
               System.err.println("cannot load the aliases found in '" +
                                  resource + "': " + ThrowableUtil.reason(e));
            }
         }

         return (String) map.get(alias.toLowerCase());
      }
   }

   private static void load(String resource, Map map)
      throws MalformedURLException, IOException
   {
      URL url = XMLCatalogs.resolveURI(resource, null);
      String text = URLUtil.loadString(url, "UTF-8");
      String[] lines = StringUtil.split(text, '\n');

      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i].trim();
         boolean discard = (line.length() == 0 || line.startsWith("#"));
         if (discard) {
            continue;
         }

         String[] names = StringUtil.split(line);
         int n = names.length;
         if (n < 2) {
            continue;
         }

         // The first name on a line is the target and keeps its case; each following name becomes
         // a lowercase key for it, so a line "A b C" maps "b" and "c" to "A".
         String target = names[0];
         int k;
         for (k = n - 1; k >= 1; --k) {
            map.put(names[k].toLowerCase(), target);
         }
      }
   }

   private static final Object LOCK = new Object();

   private static HashMap map; // alias -> target
}
