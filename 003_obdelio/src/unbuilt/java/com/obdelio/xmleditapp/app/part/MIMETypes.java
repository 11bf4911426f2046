/*
 * Builds and serves a registry of MIME type records (type, lower-case extensions, optional icon),
 * looked up by MIME type first and by file extension second. A single shared instance is created
 * through getMIMETypes; its constructor fills two hash maps by reading the mime_types.list
 * resource and then the MIME types of the application's configurations. Configuration entries are
 * loaded last, so they replace file entries with the same type or extension. XML document types
 * that have no icon of their own get a shared XML icon. Lookups and enumeration are synchronized
 * on the instance, as is the loading.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.vdrive.dialog.KnownMIMETypes;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * MIME types utility class.
 *
 */
final class MIMETypes implements KnownMIMETypes
{

   /**
    * Immutable record of one MIME type; instances are the values of both lookup maps, so one Info
    * can be reached by its type and by each of its extensions.
    */
   public static final class Info implements Comparable<Info>
{
   /**
    * MIME type like "text/plain".
    *
    * Always lowercase. Without parameters. Ex: exactly "text/plain", 
    * not "text/plain; charset=iso-8859-1".
    */
   public final String mimeType;

   /**
    * File extensions associated with this MIME type. Without '.' prefix.
    *
    * Always lowercase. May be EMPTY_LIST (should never be <code>null</code>).
    */ 
   public final String[] extensions;

   /**
    * Icon. May be <code>null</code>.
    */
   public final Icon icon;

   public Info(String mimeType, String[] extensions, Icon icon) {
      this.mimeType = mimeType;
      this.extensions = extensions;
      this.icon = icon;
   }

   /**
    * True for any type in the "image/" family, including image/svg+xml.
    */
   public boolean isImage() {
      return MIMETypes.isImageType(mimeType);
   }

   public boolean isXMLDocument() {
      return MIMETypes.isXMLDocumentType(mimeType, extensions);
   }

   /**
    * Returns null both when there is no icon and when the icon is not an ImageIcon.
    */
   public Image getIconImage() {
      return icon == null || !(icon instanceof ImageIcon) ?
         null : ((ImageIcon) icon).getImage();
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      toString(b);
      return b.toString();
   }

   /**
    * Example output: "MIMETypes.Info[mimeType=text/xml,extensions=xml xsl,icon=<description>]";
    * the extensions and icon parts are left out when empty or null. Icons built by the loader use
    * their URL as the description.
    */
   public void toString(StringBuilder b) {
      b.append("MIMETypes.Info[");
      b.append("mimeType=");
      b.append(mimeType);

      int n = extensions.length;

      if (n > 0) {
         b.append(",extensions=");
         for (int i = 0; i < n; ++i) {
            if (i > 0) {
               b.append(' ');
            }
            b.append(extensions[i]);
         }
      }

      if (icon != null) {
         b.append(",icon=");
         if (icon instanceof ImageIcon) {
            String description = ((ImageIcon) icon).getDescription();
            if (description != null) {
               b.append(description);
            }
         }
      }

      b.append(']');
   }

   // Compare.

   public int compareTo(Info other) {
      // Ordering uses only mimeType, which is what getAll sorts by.
      return this.mimeType.compareTo(other.mimeType);
   }
} // Info.

   public final App app;
   /**
    * Keys are lower-case MIME types without parameters. Both maps are replaced with fresh ones in
    * loadAll.
    */
   private HashMap<String,Info> mimeTypeToInfo;
   /**
    * Keys are lower-case extensions without the dot; a later entry with the same extension
    * overwrites an earlier one.
    */
   private HashMap<String,Info> extensionToInfo;


   /**
    * Decides by file name first: any name ending in ".xml", in any case, wins. Names shorter than
    * four characters give a negative offset, which makes regionMatches return false. Otherwise the
    * MIME type must contain "/xml" or "+xml" after its first character, must not be a DTD or an
    * external parsed entity type, and must not be an image; so image/svg+xml is rejected here.
    */
   public static boolean isXMLText(String mimeType, String fileName)
{
   if (fileName != null && fileName.regionMatches(true, fileName.length() - 4, 
         ".xml", 0, 4)) {
      return true;
   }

   if (mimeType != null) {
      mimeType = mimeType.toLowerCase();
      if ((mimeType.indexOf("/xml") > 0 || mimeType.indexOf("+xml") > 0) &&
          mimeType.indexOf("/xml-dtd") < 0 &&
          mimeType.indexOf("/xml-external-parsed-entity") < 0 &&
          !mimeType.startsWith("image/")) {
         return true;
      }
   }

   return false;
}

   private static boolean isImageType(String mimeType)
{
   assert(mimeType != null);

   return mimeType.startsWith("image/");
}

   /**
    * Unlike isXMLText, image types such as image/svg+xml count as XML documents. A type that fails
    * the MIME checks still counts when "xml" is among its extensions. For example,
    * application/xml-dtd is excluded even though it contains "/xml".
    */
   private static boolean isXMLDocumentType(String mimeType, 
      String[] extensions)
{
   assert(mimeType != null);
   assert(extensions != null);

   if ((mimeType.indexOf("/xml") > 0 || mimeType.indexOf("+xml") > 0) &&
       mimeType.indexOf("/xml-dtd") < 0 &&
       mimeType.indexOf("/xml-external-parsed-entity") < 0) {
      return true;
   }

   for (String ext : extensions) {
      if ("xml".equals(ext)) {
         return true;
      }
   }

   return false;
}

   /**
    * Loading happens during construction, so the instance is fully populated before getMIMETypes
    * returns it.
    */
   private MIMETypes(App app)
{
   this.app = app;
   loadAll();
}

   private synchronized void loadAll()
{
   mimeTypeToInfo = new HashMap<String,Info>();
   extensionToInfo = new HashMap<String,Info>();

   HashMap<URL,ImageIcon> urlToIcon = new HashMap<URL,ImageIcon>();

   // The XML icon is kept only if it loaded completely; it is also cached by URL so that list
   // lines naming the same resolved URL reuse it.
   ImageIcon xmlIcon = null;
   URL url = resolveURL("xxe-config:common/mime_types/xml.png");
   if (url != null) {
      xmlIcon = new ImageIcon(url, url.toExternalForm());
      if (xmlIcon.getImageLoadStatus() == MediaTracker.COMPLETE) {
         urlToIcon.put(url, xmlIcon);
      } else {
         xmlIcon = null;
      }
   }

   // Order matters: file entries first, configuration entries second, so configurations win on
   // duplicate keys.
   loadFromFiles(xmlIcon, urlToIcon);
   loadFromConfigurations(xmlIcon);
}

   /**
    * Returns null and reports to stderr when the catalog reports a malformed URL.
    */
   private URL resolveURL(String href)
{
   URL url = null;

   try {
      url = XMLCatalogs.resolveURI(href, null);
   } catch (MalformedURLException e) {
      reportError("Cannot resolve '" + href + "': " +
         ThrowableUtil.reason(e));
   }

   return url;
}

   private void loadFromFiles(ImageIcon xmlIcon, Map<URL,ImageIcon> urlToIcon)
{
   URL url = resolveURL("xxe-config:common/mime_types/mime_types.list");
   if (url != null) {
      try {
         loadFromFile(url, xmlIcon, urlToIcon);
      } catch (IOException e) {
         reportError("Cannot load '" + url + "': " +
            ThrowableUtil.reason(e));
      }
   }
}

   /**
    * Each non-blank line that does not start with '#' must hold at least three
    * whitespace-separated words: MIME type, icon href ("-" for none), and one or more extensions.
    * Shorter lines are reported with their 1-based line number and skipped. Later lines overwrite
    * earlier ones with the same type or extension.
    */
   private void loadFromFile(URL url, ImageIcon xmlIcon, 
      Map<URL,ImageIcon> urlToIcon) 
   throws IOException
{
   String[] lines = 
      StringUtil.split(URLUtil.loadString(url, "UTF-8"), '\n');

   for (int i = 0; i < lines.length; ++i) {
      String line = lines[i].trim();
      if (line.length() == 0 || line.charAt(0) == '#') {
         continue;
      }

      String[] words = StringUtil.split(line);
      if (words.length < 3) {
         reportError("'" + url + "', line " + (1 + i) + ": " +
            "syntax error");
         continue;
      }

      String mimeType = words[0].toLowerCase();
      String iconHref = words[1];
      String[] extensions = toLowerCase(ArrayUtil.subArray(words, 2));

      ImageIcon icon = null;

      if (!"-".equals(iconHref)) {
         URL iconURL = null;

         try {
            // The icon href is resolved relative to the list file's URL.
            iconURL = XMLCatalogs.resolveURI(iconHref, url);
         } catch (MalformedURLException e) {
            // Nothing.
         }

         if (iconURL != null) {
            // Icons are cached by resolved URL so lines sharing an icon share one ImageIcon.
            // Failed loads are not cached, so each line that names a bad icon retries it and
            // reports it.
            icon = urlToIcon.get(iconURL);
            if (icon == null) {
               icon = new ImageIcon(iconURL, iconURL.toExternalForm());
               if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
                  urlToIcon.put(iconURL, icon);
               } else {
                  icon = null;
               }
            }
         } 

         if (icon == null) {
            reportError("'" + url + "', line " + (1 + i) + ": " +
               "bad icon '" + iconHref + "'");
         }
      }

      // The XML fallback also applies after a bad icon href was reported.
      if (icon == null && isXMLDocumentType(mimeType, extensions)) {
         icon = xmlIcon;
      }

      Info info = new Info(mimeType, extensions, icon);

      mimeTypeToInfo.put(mimeType, info);
      for (String ext : extensions) {
         extensionToInfo.put(ext, info);
      }
   }
}

   /**
    * Lower-cases the elements of the given array in place and returns that same array. A null
    * argument becomes the empty list.
    */
   private static String[] toLowerCase(String[] s)
{
   if (s == null) {
      s = StringUtil.EMPTY_LIST;
   }

   int n = s.length;
   for (int i = 0; i < n; ++i) {
      s[i] = s[i].toLowerCase();
   }

   return s;
}

   private static void reportError(String message)
{
   System.err.println("*** MIME types error: " + message);
}

   /**
    * Configurations without a MIME type are skipped. A configuration is registered only if it ends
    * up with an icon (its own or the XML fallback) or at least one extension.
    */
   private void loadFromConfigurations(ImageIcon xmlIcon)
{
   for (Configuration configuration : app.getConfigurations()) {
      String mimeType = configuration.getMIMEType();
      if (mimeType == null) {
         continue;
      }

      mimeType = mimeType.toLowerCase();
      String[] extensions = toLowerCase(configuration.getExtensions());

      Icon icon = configuration.getIcon();
      if (icon == null && isXMLDocumentType(mimeType, extensions)) {
         icon = xmlIcon;
      }

      if (icon != null || extensions.length > 0) {
         Info info = new Info(mimeType, extensions, icon);

         mimeTypeToInfo.put(mimeType, info);
         for (String ext : extensions) {
            extensionToInfo.put(ext, info);
         }
      }
   }
}

   public Icon getIcon(String mimeType, String path)
{
   Info info = get(mimeType, path);
   return info == null ? null : info.icon;
}

   /**
    * The MIME type is tried first. A "charset=" parameter is dropped by cutting at the last ';'
    * before it, so "Text/Plain; charset=UTF-8" becomes "text/plain"; other parameters are not
    * removed. On a miss, the text after the last '.' of path is lower-cased and used as an
    * extension: "docs/A.XML" gives "xml". A path with no dot is used whole, which is how
    * getMIMETypeForExtension can pass a bare extension.
    */
   public synchronized Info get(String mimeType, String path)
{
   Info info = null;

   if (mimeType != null) {
      mimeType = mimeType.toLowerCase();

      int i = mimeType.indexOf("charset=");
      if (i >= 0) {
         int j = mimeType.lastIndexOf(';', i);
         if (j >= 0) {
            mimeType = mimeType.substring(0, j).trim();
         }
      }

      info = mimeTypeToInfo.get(mimeType);
   }

   if (info == null && path != null) {
      int i = path.lastIndexOf('.');
      if (i >= 0) {
         path = path.substring(i + 1);
      }
      String ext = path.toLowerCase();

      info = extensionToInfo.get(ext);
   }

   return info;
}

   // KnownMIMETypes.

   public String getMIMETypeForExtension(String extension)
{
   Info info = get(null, extension);
   return info == null ? null : info.mimeType;
}

   // Enumeration.

   public synchronized Info[] getAll()
{
   // Returns a fresh array sorted by MIME type. An entry reachable only through extensionToInfo,
   // because a later entry replaced it in mimeTypeToInfo, is not included.
   int size = mimeTypeToInfo.size();
   Info[] infos = new Info[size];
   mimeTypeToInfo.values().toArray(infos);

   if (size > 1) {
      Arrays.sort(infos);
   }

   return infos;
}

   @Override
   public String toString()
{
   StringBuilder b = new StringBuilder();

   Info[] infos = getAll();
   for (int i = 0; i < infos.length; ++i) {
      if (i > 0) {
         b.append('\n');
      }
      b.append(infos[i]);
   }

   return b.toString();
}

   // Singleton.

   private static MIMETypes[] mimeTypes = new MIMETypes[1];

   /**
    * The one-slot array is both the holder and the lock. The first call's app builds the instance;
    * later calls return that instance and do not use their app argument.
    */
   public static MIMETypes getMIMETypes(App app) 
{
   synchronized (mimeTypes) {
      if (mimeTypes[0] == null) {
         mimeTypes[0] = new MIMETypes(app);
      }
   }
   return mimeTypes[0];
}
}
