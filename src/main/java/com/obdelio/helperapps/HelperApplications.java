package com.obdelio.helperapps;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base16;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A repository associating file types with the command templates
 * of the helper applications used to open them.
 */
public final class HelperApplications
{
   /**
    * Associates a file type with a command template.
    */
   public static final class Entry
   {
      /**
       * The file type.
       */
      public final FileType fileType;
      
      /**
       * The command template used to open a file having the above file type.
       * It is never null.
       */
      public final String command;
      
      /**
       * Creates an entry.
       *
       * @param command the command template used to open a file having
       * the above file type.
       *
       * @exception IllegalArgumentException if command is not a valid
       * command.
       */
      public Entry(FileType fileType, String command) 
         throws IllegalArgumentException
      {
         // Only the command is validated: it must be non-blank and contain %F or %U but not both.
         // The file type is stored as given.
         if (!checkCommand(command))
            throw new IllegalArgumentException("'" + command + 
               "', invalid command template");

         this.fileType = fileType;
         this.command = command;
      }
      
      /**
       * Returns a string representation of this entry.
       * @see #fromString
       */
      public String toString()
      {
         StringBuilder buf = new StringBuilder();
         toString(buf);
         return buf.toString();
      }
      
      /**
       * @see #toString
       * @see #fromString
       */
      public void toString(StringBuilder buf)
      {
         // The five FileType fields come first, then ':' and the escaped command. For example,
         // text/plain, txt and notepad "%F" give :text/plain:txt:::notepad "%F".
         fileType.toString(buf);
         buf.append(':');
         buf.append(FileType.escapeField(command));
      }
      
      /**
       * Parses a string that was returned by {@link #toString} and returns
       * the corresponding Entry. Returns null if the string cannot be parsed.
       *
       * @see #toString
       */
      public static Entry fromString(String s)
      {
         Entry entry = null;
         
         // The last ':' separates the command, which escapeField keeps free of ':'. i > 0 and i <
         // length - 1 require a non-empty part on each side; otherwise null is returned.
         int i = s.lastIndexOf(':');
         if (i > 0 && i < s.length()-1) {
            String commandStr = s.substring(i+1);
            
            FileType fileType = FileType.fromString(s.substring(0, i));
            if (fileType != null) {
               // The command is unescaped only after the split, for the same reason FileType
               // splits before unescaping.
               String command = FileType.unescapeField(commandStr);
               
               try {
                  // The constructor checks the command again; a template it rejects makes the
                  // whole entry unparsable, so null is returned.
                  entry = new Entry(fileType, command);
               }
               catch (IllegalArgumentException e) {
               }
            }
         }

         return entry;
      }
   }
   
   /**
    * The message is meant for the user: invokeCommand shows it in an error dialog.
    */
   public static final class ExpandCommandException extends Exception
   {
      public ExpandCommandException(String message)
      {
         super(message);
      }
   }
   
   /*
    * Class-level methods.
    */
   
   /**
    * Returns true if command represents a valid command template,
    * false otherwise.
    *
    * <p>
    * "com.xyz.Application %U" is a valid command template but 
    * "com.xyz.Application -e %F %U" is not. In other words, a command
    * template can reference exactly one filename ("%F") or, if it's
    * invoked with an URL as command argument, it can reference exactly
    * one URL ("%U").
    * 
    * @see #expandCommand
    */
   public static boolean checkCommand(String command)
   {
      boolean valid = false;

      // Null, empty and whitespace-only commands are invalid. Trimming affects only this check;
      // callers keep their own string.
      if (command != null) {
         command = command.trim();
         if (command.length() != 0) {
            // Must have %F or %U, not both!
            
            int f = command.indexOf("%F");
            int u = command.indexOf("%U");
            // Exactly one kind of placeholder is allowed. "app %F" and "app %U" are valid, while
            // "app" and "app %F %U" are not. Only presence is tested, not how often a placeholder
            // occurs.
            valid = ((f >= 0 || u >= 0) && (f < 0 || u < 0));
         }
      }

      return valid;
   }
   
   /**
    * Caches the browser search; null means not searched yet. It is declared before the static
    * fields whose initializers call defaultViewer(), so this = null runs first and cannot later
    * reset a cached value.
    */
   private static String defaultViewerOnUnix = null;
   
   /**
    * Returns a command template capable of opening any URL or filename.
    */
   public static String defaultViewer()
   {
      // On Windows, start takes its first quoted argument as a window title, so the empty "" keeps
      // the quoted URL from being taken as the title.
      switch (SystemUtil.PLATFORM) {
      case WINDOWS:
	 return "start \"\" \"%U\"";
      case MAC_OS:
	 return "open \"%U\"";
      default:
	 // PATH is searched only once; later calls return the cached template.
	 if (defaultViewerOnUnix == null) // 1st call?
	    defaultViewerOnUnix = findBrowserOnUnix();
	 return defaultViewerOnUnix;
      }
   }

   private static String findBrowserOnUnix()
   {
      final String[] nameAndTemplates = {
      	 "firefox", "firefox \"%U\"",
         "konqueror", "konqueror \"%U\"",
         "opera", "opera -newpage \"%U\"",
         "google-chrome", "google-chrome \"%U\""
      };

      // The array holds name, template pairs, hence the step of 2. The order is the order of
      // preference: the first program found in PATH wins.
      for (int i = 0, n = nameAndTemplates.length; i < n; i += 2) {
         String name = nameAndTemplates[i];
	 String template = nameAndTemplates[i+1];
         
         String path = SystemUtil.findAppInPath(name);
         if (path != null)
            return template;
      }

      // Returned when none of the programs is found in PATH, so the result is never null.
      return "firefox \"%U\"";
   }
   
   /**
    * Same caching and declaration-order rule as defaultViewerOnUnix, since the entries initializer
    * calls defaultTextEditor().
    */
   private static String defaultTextEditorOnUnix = null;
   
   /**
    * Returns a command template capable of opening a text file (non binary).
    *
    * <pre>
    * String filename;
    * 
    * String command = HelperApplications.defaultTextEditor();
    * command = StringUtil.replaceAll(command, "%F", filename);
    * Runtime.getRuntime().exec(command);
    * </pre>
    */
   public static String defaultTextEditor()
   {
      switch (SystemUtil.PLATFORM) {
      case WINDOWS:
	 return "notepad \"%F\"";
      case MAC_OS:
         // From 10.5 on, -W makes open wait for the editor to exit and -n starts a new instance.
         // An unknown version (null) gets the older form.
         VersionNumber version = SystemUtil.osVersionNumber();
         if (version != null && version.compareTo(new VersionNumber(10, 5, 0))
             >= 0)
         {
            return "open -W -n -t \"%F\"";
         }
         else {
	    return "open -t \"%F\"";
         }
      default:
         if (defaultTextEditorOnUnix == null) // 1st call?
            defaultTextEditorOnUnix = findTextEditorOnUnix();
         return defaultTextEditorOnUnix;
      }
   }
   
   private static String findTextEditorOnUnix()
   {
      final String[] nameAndTemplates = {
	 "emacs", "emacs \"%F\"", 
         "kate", "kate \"%F\"",
         "kwrite", "kwrite \"%F\"",
         "gedit", "gedit \"%F\""
      };

      for (int i = 0, n = nameAndTemplates.length; i < n; i += 2) {
         String name = nameAndTemplates[i];
	 String template = nameAndTemplates[i+1];
         
         String path = SystemUtil.findAppInPath(name);
         if (path != null)
            return template;
      }

      // Fallback when no editor is found, so the result is never null on these platforms either.
      return "xterm -e vi \"%F\"";
   }
   
   /*
    * The repository
    */
   
   private static Entry[] entries = {
      new Entry(new FileType("text/plain", "txt"), defaultTextEditor())
   };
   
   /**
    * The command template used to open an URL.
    */
   private static String defaultViewer = defaultViewer();

   /**
    * MIME types which may be opened in the default viewer.
    */
   private static final String[] DEFAULT_VIEWER_MIME_TYPES = {
      "text/html", "text/plain", "image/gif", "image/jpeg", "image/png"
   };

   /**
    * Extensions which may be opened in the default viewer.
    */
   private static final String[] DEFAULT_VIEWER_EXTENSIONS = {
      "html", "htm", "shtml", "xhtml", "php", "jsp", "aspx", "asp",
      "txt",
      "gif", "jpg", "jpeg", "png"
   };

   /**
    * URI prefixes susceptible to be opened in the defaultViewer.
    */
   private static final String[] DEFAULT_VIEWER_URI_PREFIXES = {
      "http://", "https://", "mailto:"
   };
   
   /**
    * Null until setInternalHelper is called; every use checks for null first.
    */
   private static InternalHelper internalHelper;
   
   /**
    * Bit flags, combined with |. For example, 9 (1 | 8) considers the default viewer during lookup
    * and lets the dialog offer the text editor. Only OPTION_CONSIDER_DEFAULT_VIEWER and
    * OPTION_IGNORE_INTERNAL_HELPER affect lookup; the others only set up the dialog.
    */
   public static final int OPTION_CONSIDER_DEFAULT_VIEWER		= 1;
   public static final int OPTION_SUGGEST_DEFAULT_VIEWER		= 2;
   public static final int OPTION_RECOMMEND_DEFAULT_VIEWER		= 4;
   public static final int OPTION_SUGGEST_TEXT_EDITOR			= 8;
   public static final int OPTION_RECOMMEND_TEXT_EDITOR			= 16;
   /**
    * When specified any command detected by the internal helper 
    * is ignored.
    *
    * @see #findByMimeType
    * @see #findByURIExtension
    * @see #findByExtension
    * @see #findByMagicString
    * @see #findByXMLName
    */
   public static final int OPTION_IGNORE_INTERNAL_HELPER		= 32;

   /*
    * Dynamic management of repository entries.
    */

   /**
    * Equivalent to add(size(), entry).
    */
   public static void add(Entry entry)
   {
      // Every search returns the first matching entry, so appending gives the new entry the lowest
      // priority.
      add(entries.length, entry);
   }
   
   /**
    * Adds entry at index i in the repository.
    *
    * <p>
    * Invoking:
    * <pre>
    * add(0, entry);
    * </pre>
    * makes entry always override any predefined entry.
    */
   public static void add(int i, Entry entry)
   {
      entries = ArrayUtil.insert(entries, i, entry);
   }
   
   /**
    * Removes entry at index i from the repository 
    * and returns the removed entry.
    *
    * @param i <code>0 <= i < size()</code>
    */
   public static Entry remove(int i)
   {
      // The entry is read first because the array is replaced by the call below.
      Entry e = entries[i];
      entries = ArrayUtil.removeAt(entries, i);
      return e;
   }
   
   /**
    * Returns the entry at index i.
    *
    * @param i <code>0 <= i < size()</code>
    */
   public static Entry get(int i)
   {
      return entries[i];
   }
   
   /**
    * Returns the number of entries in the repository.
    * May be zero.
    */
   public static int size()
   {
      return entries.length;
   }
   
   /**
    * Returns an array of size equal to size().
    * May be an empty array.
    */
   public static Entry[] getAll()
   {
      // The repository's own array is returned, not a copy.
      return entries;
   }
   
   /*
    * Searching the repository.
    */
   
   /**
    * Equivalent to findByMimeType(mimeType, false).
    */
   public static String findByMimeType(String mimeType)
   {
      return findByMimeType(mimeType, false);
   }

   /**
    * Finds the first entry in the repository whose MIME types contain
    * mimeType (case insensitively), exact matches first, then wildcard
    * patterns, and returns its command attribute. If includeDefault is true,
    * no such entry is found and mimeType is one of the types known to the
    * default viewer, returns the default viewer. Otherwise returns null.
    */
   public static String findByMimeType(String mimeType, boolean includeDefault)
   {
      // Normalized the same way FileType normalizes stored mime types, so " Text/HTML " matches an
      // entry of "text/html".
      mimeType = mimeType.trim().toLowerCase();
      // Set when any entry has a pattern ending in '*', and the second pass runs only then. An
      // exact match in any entry is preferred over a wildcard in an earlier entry.
      boolean wildcard = false;

      for (int i = 0; i < entries.length; ++i) {
	 FileType t = entries[i].fileType;
	 if (t.mimeTypes == null)
	    continue;
	 
	 for (int j = 0; j < t.mimeTypes.length; ++j) {
	    String m = t.mimeTypes[j];
	    if (m.endsWith("*")) // E.g. "image/*"
	       wildcard = true;
	    else if (m.equals(mimeType))
	       return entries[i].command;
	 }
      }

      if (wildcard) {
	 // No exact match found. Retry with wildcard patterns.

	 for (int i = 0; i < entries.length; ++i) {
	    FileType t = entries[i].fileType;
	    if (t.mimeTypes == null)
	       continue;
	    
	    for (int j = 0; j < t.mimeTypes.length; ++j) {
	       String m = t.mimeTypes[j];
	       if (m.endsWith("*") && mimeType.startsWith(m.substring(0, m.length()-1)))
		  return entries[i].command;
	    }
	 }
      }

      // HelperApplications.defaultViewer is the field holding the current template, not the method
      // that computes the platform default. It is used only after both passes fail.
      if (includeDefault && StringList.contains(DEFAULT_VIEWER_MIME_TYPES, mimeType))
	 return HelperApplications.defaultViewer;
      else
	 return null;
   }
   
   /**
    * Equivalent to findByURIExtension(uri, false).
    */
   public static String findByURIExtension(String uri)
   {
      return findByURIExtension(uri, false);
   }

   /**
    * Finds the first entry in the repository whose extensions attribute 
    * contains the extension of uri and returns its command attribute. 
    * If includeDefault is true and no such entry is found, returns the 
    * default viewer when uri is a directory, has no extension but a
    * known prefix or has an extension known to the default viewer.
    * Otherwise returns null.
    */
   public static String findByURIExtension(
      String uri, boolean includeDefault)
   {
      // A URI ending in '/' is treated as a directory and goes to the default viewer before any
      // extension lookup.
      if (includeDefault && uri.endsWith("/"))
	 return HelperApplications.defaultViewer;
      
      String ext = URIComponent.getExtension(uri);
      // Without an extension, only the known prefixes can select the default viewer, for example a
      // mailto: URI.
      if (ext == null || ext.length() == 0) {
	 if (includeDefault) {
	    for (int i = 0; i < DEFAULT_VIEWER_URI_PREFIXES.length; ++i) {
	       if (uri.startsWith(DEFAULT_VIEWER_URI_PREFIXES[i]))
		  return HelperApplications.defaultViewer;
	    }
	 }

	 return null;
      }
      else 
	 return findByExtension(ext, includeDefault);
   }
   
   /**
    * Equivalent to findByExtension(fileExtension, false).
    */
   public static String findByExtension(String fileExtension)
   {
      return findByExtension(fileExtension, false);
   }

   /**
    * Finds the first entry in the repository whose extensions attribute 
    * contains extension (case insensitively) and returns its 
    * command attribute. If includeDefault is true, no such entry is found
    * and the extension is known to the default viewer, returns the default
    * viewer. Otherwise returns null.
    */
   public static String findByExtension(
      String fileExtension, boolean includeDefault)
   {
      // Same normalization as FileType extensions: " .HTML " becomes "html".
      fileExtension = fileExtension.trim().toLowerCase();
      if (fileExtension.startsWith("."))
         fileExtension = fileExtension.substring(1);

      for (int i = 0; i < entries.length; ++i) {
	 FileType t = entries[i].fileType;
	 if (t.extensions == null)
	    continue;
	 
	 for (int j = 0; j < t.extensions.length; ++j)
	    if (t.extensions[j].equals(fileExtension))
	       return entries[i].command;
      }

      if (includeDefault && StringList.contains(DEFAULT_VIEWER_EXTENSIONS, fileExtension))
	 return HelperApplications.defaultViewer;
      else
	 return null;
   }

   /**
    * Finds the first entry in the repository which matches data and returns
    * its command attribute. Returns null if no match is found.
    */
   public static String findByMagicString(byte[] data)
   {
      for (int i = 0; i < entries.length; ++i) {
	 FileType t = entries[i].fileType;
	 if (t.magicStrings == null)
	    continue;
	 
	 for (int j = 0; j < t.magicStrings.length; ++j) {
	    byte[] magic = t.magicStrings[j];

	    // This is a prefix test, so data shorter than the magic string never matches; for example,
	    // 3 bytes of data never match a 4-byte magic string.
	    boolean matched = (data.length >= magic.length);
	    int n = Math.min(magic.length, data.length);
	    for (int k = 0; k < n; ++k) {
	       if (magic[k] != data[k]) {
		  matched = false;
		  break;
	       }
	    }
	    
	    if (matched)
	       return entries[i].command;
	 }
      }
      
      return null;
   }

   /**
    * Finds the first entry in the repository whose xmlNamePatterns attribute
    * matches the XML name and returns its command attribute. Returns null if 
    * no such entry is found.
    */
   public static String findByXMLName(String namespace, String localName)
   {
      // A null namespace means no namespace, which patterns store as an empty string.
      if (namespace == null)
	 namespace = "";
      
      for (int i = 0; i < entries.length; ++i) {
	 FileType t = entries[i].fileType;
	 if (t.xmlNamePatterns == null)
	    continue;

	 String[][] xmlNamePatterns = t.xmlNamePatterns;
	 for (int j = 0; j < xmlNamePatterns.length; ++j) {
	    String[] xmlNamePattern = xmlNamePatterns[j];
	    String namespacePattern = xmlNamePattern[0];
	    String localNamePattern = xmlNamePattern[1];

	    // "*" matches any namespace or any local name, but never both at once, since FileType
	    // rejects ("*", "*").
	    if ((namespace.equals(namespacePattern) || "*".equals(namespacePattern)) &&
                (localName.equals(localNamePattern) || "*".equals(localNamePattern)))
            {
		return entries[i].command;
            }
	 }
      }
      
      return null;
   }
   
   /*
    * Expanding commands.
    */
   
   /**
    * Returns true if command is a meta-command referencing
    * an helper application.
    */
   public static boolean canExpandCommand(String command)
   {
      final String prefix = "helper(";

      // True only if "helper(" is followed somewhere by ')'. The text between them may be empty,
      // as in "helper() file.xml".
      int start = command.indexOf(prefix);
      if (start < 0)
         return false;

      int end = command.indexOf(')', start + prefix.length());
      if (end <= 0)
         return false;

      return true;
   }
   
   /**
    * Expands each "helper(type) filename" reference found in command
    * by the command template registered for type, in which "%F" or "%U"
    * is replaced by filename. Filename may be quoted using single or double
    * quotes.
    *
    * <p>
    * type may be "defaultViewer", a MIME type, an extension or may be
    * empty, in which case the extension of filename is used.
    *
    * @param command e.g. "helper() someFile.xml". 
    *
    * @exception ExpandCommandException when command references a file type
    * for which no helper application is registered in the repository.
    */
   public static String expandCommand(String command) 
      throws ExpandCommandException
   {
      // Text outside the references is copied unchanged. For example, "x helper() 'a b.xml' -y"
      // with a .xml entry "ed %F" gives "x ed a b.xml -y".
      StringBuilder buf = new StringBuilder();
      
      final String open = "helper(";
      final String close = ")";
      int prev = 0;
      int helper;
      int length = command.length();
      
      // prev is where the unconsumed text starts; each pass consumes one "helper(type) filename"
      // reference.
      while (prev < length &&
	     (helper = command.indexOf(open, prev)) >= 0) {
	 int helperEnd = command.indexOf(close, helper + open.length());
	 // An unclosed "helper(" stops expansion, and the rest is copied as is after the loop.
	 if (helperEnd < 0)
	    break;
	 
	 String type = command.substring(helper + open.length(), helperEnd);
	 
	 int p1, p2;
	 String filename;
	 
	 p1 = helperEnd+1;
	 while (p1 < length && Character.isWhitespace(command.charAt(p1)))
	    ++p1;
	 // A reference with no filename after it is left unexpanded.
	 if (p1 == length)
	    break;
	 p2 = p1 + 1;
	 char quote = command.charAt(p1);
	 
	 // A quoted filename runs to the matching quote, which is dropped, and may contain spaces. An
	 // unterminated quote stops expansion, just as a missing filename does.
	 if (quote == '\'' || quote == '\"') {
	    while (p2 < length && command.charAt(p2) != quote)
	       ++p2;
	    if (p2 == length)
	       break;
	    filename = command.substring(p1+1, p2);
	    ++p2;
	 }
	 else {
	    // An unquoted filename ends at the next whitespace.
	    while (p2 < length && !Character.isWhitespace(command.charAt(p2)))
	       ++p2;
	    filename = command.substring(p1, p2);
	 }

	 // Append command portion preceding "helper(...)".

	 buf.append(command.substring(prev, helper));
	 
	 // Throws when no helper is found, and the partly built result is then discarded.
	 expandCommand(type, filename, buf);
	 
	 prev = p2;
      }

      // Append command portion after the last occurrence of "helper(...)"
      // or the whole command if no "helper(...)" was found.

      buf.append(command.substring(prev));
      
      return buf.toString();
   }

   public static void expandCommand(String type, String filename, 
      StringBuilder buf)
      throws ExpandCommandException
   {
      // With an empty type, the filename's extension is used: "doc.xml" gives ".xml". dot > 0
      // skips names like ".profile", and the second test skips a trailing dot; both leave the type
      // empty.
      if (type.length() == 0) {
	 int dot = filename.lastIndexOf('.');
	 if (dot > 0 && dot < filename.length()-1)
	    type = "." + filename.substring(dot+1);
      }
      
      if (type.length() == 0) {
	 throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForPath", filename) +
	     "\n\n" + Msg.msg("HA.registerHelperApplication"));
      }
      
      String command;
      // "defaultViewer" is checked first. Next, a type containing '/' and not starting with '.' is
      // a MIME type, such as "text/xml". Anything else, such as ".xml" or "xml", is an extension,
      // whose leading dot findByExtension strips.
      if ("defaultViewer".equals(type))
	 command = HelperApplications.defaultViewer;
      else if (!type.startsWith(".") && type.indexOf('/') >= 0) {
	 // Assume this is a MIME Type.

	 command = HelperApplications.findByMimeType(type, false);
	 if (command == null) {
	    throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForMimeType", type) +
		"\n\n" + Msg.msg("HA.registerHelperApplication"));
	 }
      }
      else {
	 command = HelperApplications.findByExtension(type, false);
	 if (command == null) {
	    throw new ExpandCommandException(Msg.msg("HA.dontFindHelperForExtension", type) +
		"\n\n" + Msg.msg("HA.registerHelperApplication"));
	 }
      }
      
      String cooked;
      // %U is substituted when present, otherwise %F. The filename goes in as is, so any quoting
      // comes from the template: notepad "%F" with a.txt gives notepad "a.txt".
      if (command.indexOf("%U") < 0)
	 cooked = StringUtil.replaceAll(command, "%F", filename);
      else
	 cooked = StringUtil.replaceAll(command, "%U", filename);
      buf.append(cooked);
   }
   
   /*
    * Various properties.
    */
   
   /**
    * Sets the internal helper application, which may execute
    * the commands it detects instead of the shell.
    */
   public static void setInternalHelper(InternalHelper helper)
   {
      internalHelper = helper;
   }
   
   public static InternalHelper getInternalHelper()
   {
      return internalHelper;
   }
   
   /**
    * Sets the command template associated with the special
    * <code>defaultViewer</code> reference.
    */
   public static void setDefaultViewer(String command)
      throws IllegalArgumentException
   {
      // The template is checked here, as in loadFromPreferences, before it replaces the current
      // default viewer.
      if (!checkCommand(command))
	 throw new IllegalArgumentException("'" + command + 
	    "', invalid command template");
      
      defaultViewer = command;
   }
   
   /**
    * Returns the command template currently associated with the 
    * special <code>defaultViewer</code> reference.
    */
   public static String getDefaultViewer()
   {
      return defaultViewer;
   }

   /*
    * Invoking helper applications.
    */

   /**
    * Equivalent to <code>invokeCommand("helper(defaultViewer) \"" +
    * path + "\"", owner)</code> where path is the URL of file if the
    * default viewer expects an URL, the path of file otherwise.
    *
    * @return false if something was wrong and a message was displayed
    * to the user.
    */
   public static boolean invokeDefaultViewer(File file, Component owner)
   {
      String doc = null;

      // A template with %U gets a file URL; if the conversion yields null, the plain path is
      // passed instead.
      if (defaultViewer.indexOf("%U") >= 0) {
	 URL u = FileUtil.fileToURL(file);
	 if (u != null) 
	    doc = u.toExternalForm();
      }

      if (doc == null)
	 doc = file.getPath();
      
      // The document is quoted so that expandCommand reads it as one filename even when it
      // contains spaces.
      String command = "helper(defaultViewer) \"" + doc + "\"";
      return invokeCommand(command, owner);
   }
   
   /**
    * Equivalent to <code>invokeCommand("helper(defaultViewer) \"" + 
    * url.toExternalForm() + "\"", owner)</code>, except that the path of 
    * a file URL is passed if the default viewer expects a filename.
    *
    * @return false if something was wrong and a message was displayed
    * to the user.
    */
   public static boolean invokeDefaultViewer(URL url, Component owner)
   {
      String doc = null;

      // A template with %F gets a local path when the URL denotes a file; otherwise the URL itself
      // is passed.
      if (defaultViewer.indexOf("%F") >= 0) {
	 File f = URLUtil.urlToFile(url);
	 if (f != null)
	    doc = f.getPath();
      }

      if (doc == null)
	 doc = url.toExternalForm();

      String command = "helper(defaultViewer) \"" + doc + "\"";
      return invokeCommand(command, owner);
   }
   
   /**
    * If command is a meta-command expand it before invoking it. Support
    * internal helpers.
    */
   public static boolean invokeCommand(String command, Component owner)
   {
      String realCommand;
      try {
	 // Expansion errors are shown to the user here, so callers only see false.
	 realCommand = expandCommand(command);
      }
      catch (ExpandCommandException e) {
	 Alert.showError(owner, e.getMessage());
	 return false;
      }
      
      return doInvokeCommand(realCommand, owner);
   }

   public static boolean doInvokeCommand(String realCommand, Component owner)
   {
      ShowStatus.showStatus(Msg.msg("HA.invokingCommand", realCommand));
      
      try {
	 // The internal helper gets the first chance, and commands it does not recognize go to the
	 // shell.
	 if (internalHelper != null && internalHelper.detectCommand(realCommand))
	    internalHelper.executeCommand(realCommand);
	 else
	    SystemUtil.shellStart(realCommand);
         return true;
      } 
      catch (Exception e) {
	 // Any failure from either path is reported to the user and turns into false.
	 Alert.showError(owner, Msg.msg("HA.cannotInvokeCommand", realCommand,
               ThrowableUtil.reason(e)));
         return false;
      }
   }
   
   /*
    * Finding the "best" command to open a file.
    */

   /**
    * Same as findByMimeType(mimeType, includeDefault) but asks the user
    * using a dialog box when no command is found.
    */
   public static String findByMimeType(String mimeType, int flags, 
      Component owner)
   {
      // Only OPTION_CONSIDER_DEFAULT_VIEWER affects the lookup itself. The dialog is shown only
      // when the lookup fails or its command is filtered out.
      String command = findByMimeType(mimeType, (flags & OPTION_CONSIDER_DEFAULT_VIEWER) != 0);
      command = filterInternalHelper(command, flags);
      if (command == null) {
	 FindHelperAppDialog dialog = createFindHelperAppDialog(owner);
	 command = dialog.getCommandForMimeType(mimeType, flags);
      }
      return command;
   }
   
   private static FindHelperAppDialog createFindHelperAppDialog(Component owner)
   {
      FindHelperAppDialog dialog;
      
      // A Dialog owner is passed as such, so the new dialog is owned by it; any other owner goes
      // through the Component constructor.
      Window wnd = AWTUtil.getDialogOwner(owner);
      if (wnd instanceof Dialog)
         dialog = new FindHelperAppDialog((Dialog) wnd);
      else
         dialog = new FindHelperAppDialog(owner);
      
      return dialog;
   }

   /**
    * Same as findByExtension(fileExtension, includeDefault) but asks
    * the user using a dialog box when no command is found.
    */
   public static String findByExtension(String fileExtension, int flags,
      Component owner)
   {
      String command = findByExtension(fileExtension, (flags & OPTION_CONSIDER_DEFAULT_VIEWER) != 0);
      command = filterInternalHelper(command, flags);
      if (command == null) {
	 FindHelperAppDialog dialog = createFindHelperAppDialog(owner);
	 command = dialog.getCommandForExtension(fileExtension, flags);
      }
      return command;
   }

   /**
    * Same as findByURIExtension(uri, includeDefault) but asks
    * the user using a dialog box when no command is found.
    */
   public static String findByURIExtension(String uri, int flags, Component owner)
   {
      String command = findByURIExtension(uri, (flags & OPTION_CONSIDER_DEFAULT_VIEWER) != 0);
      command = filterInternalHelper(command, flags);
      if (command == null) {
	 FindHelperAppDialog dialog = createFindHelperAppDialog(owner);
	 command = dialog.getCommandForURIExtension(uri, flags);
      }
      return command;
   }
   
   /**
    * Equivalent to:<pre>
    * findByURIExtension(file.toURL().toExternalForm(), flags, owner)
    * </pre>
    * except that it automatically handles the case when the helper
    * command refers to <code>%F</code> instead of <code>%U</code>.
    */
   public static String findByURIExtension(File file, int flags, Component owner)
   {
      // The URI serves both the lookup and %U, while %F gets the plain path.
      String uri = FileUtil.fileToURL(file).toExternalForm();
      String command = findByURIExtension(uri, flags, owner);
      if (command == null)
	 return null;

      if (command.indexOf("%F") >= 0)
	 command = StringUtil.replaceAll(command, "%F", file.getPath());
      else
	 command = StringUtil.replaceAll(command, "%U", uri);

      return command;
   }

   /**
    * Equivalent to:<pre>
    * findByURIExtension(url.toExternalForm(), flags, owner)
    * </pre>
    * except that it automatically handles the case when the helper
    * command refers to <code>%F</code> instead of <code>%U</code>.
    */
   public static String findByURIExtension(URL url, int flags, Component owner)
   {
      String uri = url.toExternalForm();
      String command = findByURIExtension(uri, flags, owner);
      if (command == null)
	 return null;

      if (command.indexOf("%F") >= 0) {
	 File file = URLUtil.urlToFile(url);
	 // A URL that is not a local file cannot fill a %F template, so the error is shown and null is
	 // returned.
	 if (file == null) {
	    Alert.showError(owner, Msg.msg("HA.helperCannotOpenURLs", command,
                  URLUtil.toDisplayForm(url)));
	    return null;
	 }

         command = StringUtil.replaceAll(command, "%F", file.getPath());
      }
      else
	 command = StringUtil.replaceAll(command, "%U", uri);

      return command;
   }
   
   /**
    * Same as findByMagicString(bytes) but asks the user using a dialog box
    * when no command is found.
    */
   public static String findByMagicString(byte[] bytes, int flags, Component owner)
   {
      // There is no includeDefault here: magic strings never select the default viewer without the
      // dialog.
      String command = findByMagicString(bytes);
      command = filterInternalHelper(command, flags);
      if (command == null) {
	 FindHelperAppDialog dialog = createFindHelperAppDialog(owner);
	 command = dialog.getCommandForMagicString(bytes, flags);
      }
      return command;
   }
   
   /**
    * Same as findByXMLName(namespaceURI, localName) but asks the user
    * using a dialog box when no command is found.
    */
   public static String findByXMLName(String namespaceURI, String localName, 
      int flags, Component owner)
   {
      String command = findByXMLName(namespaceURI, localName);
      command = filterInternalHelper(command, flags);
      if (command == null) {
	 FindHelperAppDialog dialog = createFindHelperAppDialog(owner);
	 command = dialog.getCommandForXMLName(namespaceURI, localName, flags);
      }
      return command;
   }
   
   private static String filterInternalHelper(String command, int flags)
   {
      // A found command is dropped only when the flag is set and the internal helper recognizes
      // it. This makes the caller fall back to the dialog.
      if (command != null && 
          (flags & OPTION_IGNORE_INTERNAL_HELPER) != 0 && 
          internalHelper != null && 
          internalHelper.detectCommand(command)) 
      {
	 command = null;
      }

      return command;
   }
   
   /*
    * A dialog used to choose a helper application.
    */
   
   public static class FindHelperAppDialog extends DialogBase
   {
      /*
       * Constructor
       */
      
      public FindHelperAppDialog(Dialog owner)
      {
         super(owner, Msg.msg("HA.helperNotFound"), 27);
      }
      
      public FindHelperAppDialog(Component owner)
      {
         super(owner, Msg.msg("HA.helperNotFound"), 27);
      }
      
      /*
       * Defining the dialog
       */
      
      private MultiLineJLabel message;

      private JRadioButton specifyHelperToggle;
      
      private JRadioButton useDefaultViewerToggle;
      private JRadioButton useTextEditorToggle;
      private ButtonGroup toggleGroup;
      
      private JTextField commandField;
      private JButton chooseInternalHelperButton;
      private JButton chooseHelperButton;

      private JCheckBox alwaysUseSpecifiedHelperToggle;
      
      private FileType fileType;
      private String command;
      
      protected Component createForm()
      {
         JPanel panel = new JPanel(new GridBagLayout());
         
         GridBagConstraints c = new GridBagConstraints();
         c.insets.top = 5;
         c.insets.left = c.insets.right = 5;
         c.anchor = GridBagConstraints.WEST;
         
         // ---------------------------------------------------------------
         
         message = new MultiLineJLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
         
         c.gridx = 0;
         c.gridy = 0;
         c.gridwidth = 2;
         panel.add(message, c);
         
         // ---------------------------------------------------------------
         
         // [specifyHelperToggle] with the helper buttons on the right.
         
         String label = Msg.msg("HA.specifyHelper");
         specifyHelperToggle = new JRadioButton(DialogUtil.buttonLabel(label));
         DialogUtil.setMnemonic(specifyHelperToggle, label);
         specifyHelperToggle.addActionListener(this);
         specifyHelperToggle.setActionCommand("applyChoice");
         
         c.gridy++;
         c.gridwidth = 1;
         panel.add(specifyHelperToggle, c);
         
         // ---------------------------------------------------------------
         
         JPanel b = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
         
         c.gridx++;
         c.fill = GridBagConstraints.NONE;
         c.weightx = 0.0;
         c.anchor = GridBagConstraints.EAST;
         c.insets.left = 3;
         c.insets.right = 3;
         panel.add(b, c);
         
         // ---------------------------------------------------------------
         
         commandField = new JTextField(40);
         c.gridy++;
         c.gridx = 0;
         c.gridwidth = 2;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.weightx = 1.0;
         c.insets.top = 2;
         c.insets.left = 25;
         c.insets.right = 5;
         panel.add(commandField, c);
         
         // ---------------------------------------------------------------
         
         String s;
         if (SystemUtil.IS_WINDOWS)
            s = "cmd.exe";
         else
            s = "/bin/sh";
         
         String hint = Msg.msg("HA.commandHint", s);
         
         HintLabel l = new HintLabel(hint);
         c.gridx = 0;
         c.gridy++;
         panel.add(l, c);
         
         // ---------------------------------------------------------------
         
         label = Msg.msg("HA.alwaysUseSpecifiedHelper");
         
         alwaysUseSpecifiedHelperToggle = new JCheckBox(DialogUtil.buttonLabel(label));
         DialogUtil.setMnemonic(alwaysUseSpecifiedHelperToggle, label);
         c.gridy++;
         panel.add(alwaysUseSpecifiedHelperToggle, c);
         
         // ---------------------------------------------------------------
         
         label = Msg.msg("HA.useDefaultViewer");
         
         useDefaultViewerToggle = new JRadioButton(DialogUtil.buttonLabel(label));
         DialogUtil.setMnemonic(useDefaultViewerToggle, label);
         useDefaultViewerToggle.addActionListener(this);
         useDefaultViewerToggle.setActionCommand("applyChoice");
    
         c.gridy++;
         c.insets.top = 5;
         c.insets.left = c.insets.right = 5;
         panel.add(useDefaultViewerToggle, c);
         
         // ---------------------------------------------------------------
         
         label = Msg.msg("HA.useTextEditor");
         
         useTextEditorToggle = new JRadioButton(DialogUtil.buttonLabel(label));
         DialogUtil.setMnemonic(useTextEditorToggle, label);
         useTextEditorToggle.addActionListener(this);
         useTextEditorToggle.setActionCommand("applyChoice");
    
         c.gridy++;
         c.insets.bottom = 5;
         panel.add(useTextEditorToggle, c);
         
         // ---------------------------------------------------------------
         
         toggleGroup = new ButtonGroup();
         toggleGroup.add(specifyHelperToggle);
         toggleGroup.add(useDefaultViewerToggle);
         toggleGroup.add(useTextEditorToggle);
         
         // ---------------------------------------------------------------
         
         InternalHelper helper = HelperApplications.getInternalHelper();
         if (helper != null) {
            chooseInternalHelperButton = new JButton(helper.getIcon());
            DialogUtil.setIconic(chooseInternalHelperButton);
            chooseInternalHelperButton.setToolTipText(helper.getToolTip());
            chooseInternalHelperButton.addActionListener(this);
            chooseInternalHelperButton.setActionCommand("chooseInternalHelper");
            b.add(chooseInternalHelperButton);
         }
         
         // ---------------------------------------------------------------
         
         ImageIcon ico = new ImageIcon(FindHelperAppDialog.class.getResource("browse.png"));
         chooseHelperButton = new JButton(ico);
         DialogUtil.setIconic(chooseHelperButton);
         chooseHelperButton.setToolTipText(Msg.msg("HA.chooseHelper"));
         chooseHelperButton.addActionListener(this);
         chooseHelperButton.setActionCommand("chooseHelper");
         b.add(chooseHelperButton);
         
         // ---------------------------------------------------------------
         
         return panel;
      }
      
      /**
       * The command field, the choose buttons and the checkbox apply only to a helper typed by the
       * user, so they are enabled only while specifyHelperToggle is selected.
       */
      public void applyChoice()
      {
         boolean enable = specifyHelperToggle.isSelected();
         
         commandField.setEnabled(enable);
         
         if (chooseInternalHelperButton != null)
            chooseInternalHelperButton.setEnabled(enable);
         
         chooseHelperButton.setEnabled(enable);
         alwaysUseSpecifiedHelperToggle.setEnabled(enable);
      }
      
      public void chooseInternalHelper()
      {
         InternalHelper helper = HelperApplications.getInternalHelper();
         if (helper != null)
            commandField.setText(helper.getCommandTemplate());
      }
      
      /**
       * Static, so every dialog starts browsing from the last helper chosen in any of them.
       */
      private static File lastChosenHelper = null;
      
      public void chooseHelper()
      {
         File helper = selectHelper();
         if (helper == null)
            return;
         
         StringBuilder buf = new StringBuilder();
         
         // A Mac application bundle is a directory ending in .app. It is started through open -a,
         // with -W -n from 10.5 on, as in defaultTextEditor.
         if (SystemUtil.IS_MAC_OS && helper.isDirectory() && 
             helper.getName().endsWith(".app"))
         {
            VersionNumber version = SystemUtil.osVersionNumber();
            if (version != null && version.compareTo(new VersionNumber(10, 5, 0))
                >= 0)
            {
               buf.append("open -W -n -a ");
            }
            else {
               buf.append("open -a ");
            }
         }
         
         String path = helper.getPath();
         // Paths containing a space are quoted so the shell keeps them as one word.
         if (path.indexOf(' ') > 0) {
            buf.append('\"');
            buf.append(path);
            buf.append('\"');
         }
         else
            buf.append(path);
         
         // The chosen program always receives a filename, never a URL.
         buf.append(" \"%F\"");
         
         commandField.setText(buf.toString());
      }
      
      private File selectHelper()
      {
         ChooseFileOptions options = new ChooseFileOptions();
         options.title = Msg.msg("HA.chooseHelper");
         options.useNativeDialog = true;
         if (SystemUtil.IS_WINDOWS)
            options.setActiveFilter("exe", "bat", "cmd");
         
         File initialDir = lastChosenHelper;
         
         File file = ChooseFile.chooseOpenFile(this, initialDir, options);
         if (file == null)
            return null;
         
         lastChosenHelper = file;
         
         return file;
      }
      
      /**
       * OK = use the chosen command.
       */
      public void ok()
      {
         // Reset so that a choice with no command returns null. On an invalid template, the dialog
         // stays open for correction.
         command = null;
         
         if (specifyHelperToggle.isSelected()) {
            command = commandField.getText().trim();
            if (!checkCommand(command)) {
               DialogUtil.badField(commandField);
               return;
            }
            
            // Added at index 0 so that it overrides every existing entry in later lookups.
            // fileType is null only when specifyHelperToggle is disabled, so this branch is not
            // reached then.
            if (alwaysUseSpecifiedHelperToggle.isSelected())
               HelperApplications.add(0, new HelperApplications.Entry(fileType, command));
         }
         else if (useDefaultViewerToggle.isSelected()) {
            command = HelperApplications.getDefaultViewer();
         }
         else if (useTextEditorToggle.isSelected()) {
            // A text/plain entry in the repository is preferred over the platform editor.
            command = HelperApplications.findByMimeType("text/plain", false);
            if (command == null)
               command = HelperApplications.defaultTextEditor();
         }
           
         setVisible(false);
         dispose();
      }
      
      /**
       * Cancel = no command.
       */
      public void cancel()
      {
         command = null;
         
         setVisible(false);
         dispose();
      }
      
      /*
       * Interface.
       */
      
      public String getCommandForMimeType(String mimeType, int flags)
      {
         // The FileType constructor throws IllegalArgumentException before the dialog opens if
         // mimeType has no '/'.
         FileType ft = new FileType(
           null,
           new String[] { mimeType },
           null,
           (byte[][]) null,
           (String[][]) null
         );
         
         fileType = ft;         
         
         message.setText(Msg.msg("HA.dontFindHelperForMimeType", mimeType));
         
         applyOptions(flags);
         
         showDialog();
         
         return command;
      }
      
      public String getCommandForExtension(String fileExtension, int flags)
      {
         FileType ft = new FileType(
           null,
           null,
           new String[] { fileExtension },
           (byte[][]) null,
           (String[][]) null
         );
         
         fileType = ft;         
         
         message.setText(Msg.msg("HA.dontFindHelperForExtension", fileExtension));
         
         applyOptions(flags);
         
         showDialog();
         
         return command;
      }
      
      public String getCommandForURIExtension(String uri, int flags)
      {
         // Runs first because the no-extension branch below reads the enabled state that
         // applyOptions gives the two toggles.
         applyOptions(flags);
         
         String ext = URIComponent.getExtension(uri);
         
         if (ext != null && ext.length() != 0) {
            FileType ft = new FileType(
              null,
              null,
              new String[] { ext },
              (byte[][]) null,
              (String[][]) null
            );
            
            fileType = ft;         
            
            message.setText(Msg.msg("HA.dontFindHelperForExtension", ext));
         }
         else {
            // Without an extension nothing can be registered, so a helper cannot be specified. One
            // of the enabled defaults is preselected, the viewer first.
            if (useDefaultViewerToggle.isEnabled() || 
                useTextEditorToggle.isEnabled())
            {
               if (useDefaultViewerToggle.isEnabled())
                  useDefaultViewerToggle.setSelected(true);
               else
                  useTextEditorToggle.setSelected(true);
               applyChoice();
               
               specifyHelperToggle.setEnabled(false);
               
               fileType = null;
               
               message.setText(Msg.msg("HA.dontFindHelperForURI", uri));
            }
            else {
               // The flags allow neither default, so there is nothing to choose, and the dialog is
               // not shown.
               Alert.showError(this, Msg.msg("HA.noExtension", uri));
               return null;
            }      
         }
         
         showDialog();
         
         return command;
      }
      
      public String getCommandForMagicString(byte[] bytes, int flags)
      {
         FileType ft = new FileType(
           null,
           null,
           null,
           new byte[][] { bytes },
           (String[][]) null
         );
         
         fileType = ft;         
         
         message.setText(Msg.msg("HA.dontFindHelperForMagicString", formatMagicString(bytes)));
         
         applyOptions(flags);
         
         // Unlike the other file types, do not register the helper by default.
         alwaysUseSpecifiedHelperToggle.setSelected(false);
         
         showDialog();
         
         return command;
      }

      public String getCommandForXMLName(String namespaceURI, String localName, int flags)
      {
         // Null is mapped to the empty namespace, which FileType patterns use for no namespace.
         if (namespaceURI == null)
            namespaceURI = "";

         FileType ft = new FileType(
            null,
            null,
            null, 
            (byte[][]) null,
            new String[][] {
               new String[] { namespaceURI, localName }
            }
         );

         fileType = ft;         

         StringBuilder buf = new StringBuilder();
         if (namespaceURI.length() == 0)
            buf.append(localName);
         else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            buf.append("xml:");
            buf.append(localName);
         }
         else {
            buf.append('{');
            buf.append(namespaceURI);
            buf.append('}');
            buf.append(localName);
         }
         
         message.setText(Msg.msg("HA.dontFindHelperForXMLName", buf.toString()));
         
         applyOptions(flags);
         
         showDialog();
         
         return command;
      }
      
      /*
       * Private methods.
       */
      
      private void applyOptions(int flags)
      {
         // By default, a helper is to be specified and registered for this file type.
         specifyHelperToggle.setEnabled(true);
         specifyHelperToggle.setSelected(true);
         
         commandField.setEnabled(true);
         commandField.setText("");
         
         if (chooseInternalHelperButton != null)
            chooseInternalHelperButton.setEnabled(true);
         chooseHelperButton.setEnabled(true);
         
         alwaysUseSpecifiedHelperToggle.setEnabled(true);
         alwaysUseSpecifiedHelperToggle.setSelected(true);
         
         // Recommending selects the toggle, which deselects the others in the group. With both
         // recommend flags, the text editor ends up selected because it is set last.
         if ((flags & HelperApplications.OPTION_RECOMMEND_DEFAULT_VIEWER) != 0) {
            useDefaultViewerToggle.setEnabled(true);
            useDefaultViewerToggle.setSelected(true);
         }
         else if ((flags & HelperApplications.OPTION_SUGGEST_DEFAULT_VIEWER) != 0) {
            useDefaultViewerToggle.setEnabled(true);
         }
         else
            useDefaultViewerToggle.setEnabled(false);
         
         if ((flags & HelperApplications.OPTION_RECOMMEND_TEXT_EDITOR) != 0) {
            useTextEditorToggle.setEnabled(true);
            useTextEditorToggle.setSelected(true);
         }
         else if ((flags & HelperApplications.OPTION_SUGGEST_TEXT_EDITOR) != 0) {
            useTextEditorToggle.setEnabled(true);
         }
         else
            useTextEditorToggle.setEnabled(false);
         
         // Syncs the enabled state of the helper fields with whichever toggle ended up selected.
         applyChoice();
      }
      
      private void showDialog()
      {
         getRootPane().setDefaultButton(dialogButtons[0]);
         
         setLocationRelativeTo(dialogAnchor);
         pack();
         
         // Focus goes to the command field when a helper is to be typed, otherwise to the default
         // button.
         if (specifyHelperToggle.isSelected())
            commandField.requestFocus();
         else
            dialogButtons[0].requestFocus();
            
         setVisible(true);
      }
   }
   
   private static final String formatMagicString(byte[] bytes)
   {
      StringBuilder buf = new StringBuilder();
      
      boolean printable = true;
      for (int i = 0; i < bytes.length; ++i) {
	 byte b = bytes[i];
	 // Printable means every byte is from '!' to '~' and is not '"', so the string can be shown
	 // inside double quotes. Bytes 0x80 and above are negative in Java and fail the first test, so
	 // a space, a control byte or a non-ASCII byte forces Base16.
	 if (b < '!' || b > '~' || b == '\"') {
	    printable = false;
	    break;
	 }
      }
      
      if (printable) {
	 String s = null;
	 try {
	    // US-ASCII is a charset every Java platform must support, so the fallback is not expected
	    // to run.
	    s = new String(bytes, "US-ASCII");
	 }
	 catch (UnsupportedEncodingException e) {
	    printable = false;
	 }
	 
	 if (printable)
            buf.append('\"').append(s).append('\"');
      }
      
      if (!printable)
         buf.append(Base16.encode(bytes));
      
      return buf.toString();
   }
   
   /*
    * Saving/restoring the repository.
    */
   
   public static void loadFromPreferences(Preferences prefs)
   {
      String[] strs = prefs.getStrings("helperApplications.entries", null);
      if (strs != null && strs.length > 0) {
	 // Unparsable strings are skipped, and i counts the entries kept.
	 Entry[] r = new Entry[strs.length];
	 int i = 0;
	 for (int j = 0; j < strs.length; ++j) {
	    Entry e = Entry.fromString(strs[j]);
	    if (e != null)
	       r[i++] = e;
	 }
	
	 // If none parses, the current entries are kept rather than emptied.
	 if (i > 0)
	    entries = ArrayUtil.trimToSize(r, i);
      }

      String s = prefs.getString("helperApplications.defaultViewer", null);
      // checkCommand also rejects a missing (null) value, in which case the current default viewer
      // is kept.
      if (checkCommand(s))
	 defaultViewer = s;
   }

   public static void saveToPreferences(Preferences prefs)
   {
      // Saved in repository order, which is lookup priority, so loadFromPreferences restores the
      // same precedence.
      String[] strs = new String[entries.length];
      for (int i = 0; i < entries.length; ++i)
	 strs[i] = entries[i].toString();
      prefs.putStrings("helperApplications.entries", strs);
      
      prefs.putString("helperApplications.defaultViewer", defaultViewer);
   }
}
