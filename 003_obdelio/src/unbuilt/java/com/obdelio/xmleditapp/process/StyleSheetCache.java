package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Caches compiled style sheets ({@link javax.xml.transform.Templates
 * Templates} objects) for repeated use.
 */
public final class StyleSheetCache
{
   /**
    * date records when the style sheet was compiled, not the file's modification time. A later
    * edit therefore gives lastModified() >= date.
    */
   private static class Entry
   {
      public final URL url;
      public final Templates templates;
      public final File file;
      public final long date;

      public Entry(URL url, Templates templates)
      {
         this.url = url;
         this.templates = templates;
         file = FileUtil.urlToFile(url);
         date = System.currentTimeMillis();
      }
   }

   private static HashMap/*<URL, Entry>*/ entries = new HashMap();
   private static boolean trace = false;

   /**
    * Creates a transformation <code>Transformer</code> object
    * for the specified style sheet.
    *
    * @param factory factory used to compile the style sheet the
    * first time it is seen.
    * @param styleSheetURL the absolute URL of the style sheet.
    */
   public static final Transformer newTransformer(
      TransformerFactory factory, URL styleSheetURL)
      throws TransformerConfigurationException
   {
      Entry entry = (Entry)entries.get(styleSheetURL);

      // Entries whose URL has no local file never expire here. Only clear() removes them.
      if (entry != null && entry.file != null)
      {
         // A deleted file discards the entry. So does a file modified in the same millisecond as
         // the compilation or later, because of >=.
         if (!entry.file.isFile() ||
             entry.file.lastModified() >= entry.date)
         {
            // Discard obsolete entry.
            trace("discarding obsolete '" + entry.file + "'");
            entries.remove(styleSheetURL);
            entry = null;
         }
      }

      if (entry == null)
      {
         trace("caching '" + styleSheetURL + "'");

         // The factory is used only on a miss. A cached entry is reused whatever factory is passed
         // later.
         Templates templates =
            factory.newTemplates(
               new StreamSource(styleSheetURL.toExternalForm()));

         entry = new Entry(styleSheetURL, templates);
         entries.put(styleSheetURL, entry);
      }
      else
      {
         trace("fetched '" + styleSheetURL + "'");
      }

      // Every call gets a new Transformer; only the compiled Templates is shared.
      return entry.templates.newTransformer();
   }

   /**
    * Clears cache.
    */
   public static final void clear()
   {
      entries.clear();
      trace("cleared cache");
   }

   private static final void trace(String s)
   {
      if (trace)
      {
         System.err.println("StyleSheetCache >>> " + s);
      }
   }
}
