/*
 * Command-line tool with three modes, chosen by the last option: it extracts translatable messages
 * from the installed jars and English properties files into one editable text file, it compiles a
 * translated text file into a jar of per-language properties files, or it packs such a jar into a
 * zip and add-on descriptors. main parses the options and dispatches to extractMessageFile,
 * createMessageJar or packTranslationAddon. All modes share the Messages/Message model: a Messages
 * is one section, keyed by a properties path, that keeps comment lines and key/value messages in
 * file order. saveMessageFile writes sections bracketed by "++++++++++path" and "----------path"
 * lines, and parseMessageFile reads that same format back. The static state (recommendedSections,
 * lineSeparator, dateFormat and the verbose flag) is set before any mode runs.
 */
package com.obdelio.xmledittool.translate;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.util.Zip;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 'translatexxe' tool.
 */
public final class TranslateXXE {
    /**
     * Paths of sections that saveMessageFile marks with a row of '#' under their header. The set
     * is filled once from a bundled resource that lists one path per line.
     */
    private static HashSet<String> recommendedSections = new HashSet<String>();
    
    static {
        // Any failure to read the resource is swallowed and leaves the set empty, so no section
        // gets the marker row.
        try {
            String text = URLUtil.loadString(TranslateXXE.class.getResource("recommended_sections.txt"),
                                             "ISO-8859-1");
            String[] lines = StringUtil.split(text, '\n');
            for (int i = 0; i < lines.length; ++i) {
                // trim also drops a trailing '\r' from CRLF lines, so entries compare equal to
                // Messages.path values; blank lines are skipped.
                String path = lines[i].trim();
                if (path.length() > 0) {
                    recommendedSections.add(path);
                }
            }
        } catch (Exception ignored) {
        }
    }
            
            
    /**
     * Platform line separator, used for every line written to the message file, including the
     * break after a "\n\" continuation in formatMessage.
     */
    private static final String lineSeparator;
    
    static {
        lineSeparator = System.getProperty("line.separator");
    }

    private static SimpleDateFormat dateFormat;

    static {
        // Day-precision date followed by a literal 'Z'. The GMT zone makes the day agree with that
        // suffix whatever the local zone is. It is used only for the descriptor's date element.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Set only by -v. It makes modes 0 and 1 print message and section counts to stderr.
     */
    private static boolean verbose;

    static {
        verbose = false;
    }

    
    /**
     * Options are read left to right. Each mode option (-m/-ms, -j, -p) must consume exactly the
     * remaining arguments, so it has to come last and only one mode can be given. -v, -l, -e and
     * -a must precede it. usage() calls System.exit, so no code after a usage call runs.
     */
    public static void main(String[] args) {
        String lang = null;
        String encoding = null;
        File messageFile = null;
        File jarFile = null;
        boolean makeSuggestions = false;
        File addonDir = null;
        String author = null;
        
        // Stays -1 when no mode option was seen; the switch below then reaches its default case
        // and prints usage.
        int mode = -1;
        
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            
	    if ("-v".equals(arg)) {
	        verbose = true;
	    } else if ("-l".equals(arg)) {
	        // Guards args[++i] below, since usage never returns when the value is missing.
	        if (i+1 >= args.length) {
	            usage(null);
	        }
		lang = args[++i];
	    } else if ("-e".equals(arg)) {
                if (i+1 >= args.length) {
                    usage(null);
                }
                encoding = args[++i];
            
                // Refuse to work with unknown encoding.
                String[] encodings = SystemUtil.listEncodings();
                // Matching ignores case, so "utf-8" passes when the platform lists "UTF-8".
                if (!StringList.containsIgnoreCase(encodings, encoding)) {
                    usage("encoding must one of " +
                          StringUtil.join(", ", encodings) +
                          ".");
                }
            } else if ("-m".equals(arg) || "-ms".equals(arg)) {
                // Either one name ends the arguments ("-m out.txt") or two do ("-m out.txt
                // it.jar"). In the two-name form the second name is an existing translation jar,
                // and only that form lets "-ms" turn on suggestions.
                if (i+1 == args.length-1) {
                    messageFile = new File(args[++i]);
                } else if (i+2 == args.length-1) {
                    messageFile = new File(args[++i]);
                    jarFile = new File(args[++i]);
                    makeSuggestions = "-ms".equals(arg);
                } else {
                    usage("-m must be followed by one or two file names");
                }
                
                // Only the input jar must already exist; the output message file is created later.
                if (jarFile != null && !jarFile.isFile()) {
                    usage("'" + jarFile + "' does not exist or is not a file");
                }
                
                mode = 0;
            } else if ("-j".equals(arg)) {
                // Exactly two trailing names are required: the output jar first, then the
                // translated message file.
                if (i+2 != args.length-1) {
                    usage(null);
                }
                
                String s = args[++i];
                jarFile = new File(s);
                messageFile = new File(args[++i]);
                
                // The suffix matters because the default language is the jar name without its
                // extension, e.g. "it.jar" gives "it".
                if (!s.endsWith(".jar")) {
                    usage("'" + s + "' must have a '.jar' suffix");
                }
                
                if (!messageFile.isFile()) {
                    usage("'" + messageFile + "' does not exist or is not a file");
                }
                
                mode = 1;
            } else if ("-p".equals(arg)) {
                if (i+2 != args.length-1) {
                    usage(null);
                }
                
                addonDir = new File(args[++i]);
                
                {
                    // A name ending in ".jar" is taken as a ready message jar; any other name is a
                    // message file to compile. So exactly one of jarFile and messageFile is set
                    // here.
                    String s = args[++i];
                    
                    File f;
                    if (s.endsWith(".jar")) {
                        jarFile = f = new File(s);
                    } else {
                        messageFile = f = new File(s);
                    }
                    
                    if (!addonDir.isDirectory()) {
                        usage("'" + addonDir + "' is not a directory");
                    }
                    if (!addonDir.canWrite()) {
                        usage("insufficient privileges to create files in directory '" +
                              addonDir + "'");
                    }
                    if (!f.isFile()) {
                        usage("'" + f + "' does not exist or is not a file");
                    }
                }
                
                mode = 2;
            } else if ("-a".equals(arg)) {
                if (i+1 >= args.length) {
                    usage(null);
                }
                
                // The trimmed author may be plain text, markup prefixed with "<html>", or a
                // "mailto:" address; addonDescription treats each form differently.
                author = args[++i].trim();
                if (author.length() == 0) {
                    usage("empty author");
                }
            } else if ("-?".equals(arg) || arg.startsWith("-h")) { // -h[elp]
                usage(null);
            } else {
                usage("'" + arg + "', unknow option");
            }
        }
        
        // Infers the language from the jar name, "it.jar" giving "it". In mode 0 with an existing
        // jar this picks which "_it.properties" entries are read.
        if (lang == null && jarFile != null) {
            lang = FileUtil.setExtension(jarFile.getName(), null);
        }
        
	// A null language passes here; only mode 2 with a message file, checked below, requires one.
	if (lang != null && !LanguageType.isKnownLanguage(lang)) {
	    usage("two_letter_language_code must one of " +
	          StringUtil.join(", ", LanguageType.getKnownLanguages()) +
		  ".");
	}
        
	if (encoding == null) {
	    // Used both for reading the message file in modes 1 and 2 and for writing it in mode 0.
	    encoding = SystemUtil.defaultEncoding();
	}
        
        // Each mode has its own exit status (2, 3 or 4) on I/O failure; usage errors exit with 1.
        switch (mode) {
        case 0:
            try {
                extractMessageFile(messageFile, encoding, jarFile, lang, makeSuggestions);
            } catch (IOException e) {
                System.err.println("cannot create message file '" + messageFile + "': " +
                                   ThrowableUtil.reason(e));
                System.exit(2);
            }
            break;
        case 1:
            try {
                createMessageJar(jarFile, lang, messageFile, encoding);
            } catch (IOException e) {
                System.err.println("cannot create message jar '" + jarFile + "': " +
                                   ThrowableUtil.reason(e));
                System.exit(3);
            }
            break;
        case 2:
            // With a message file rather than a jar, nothing supplied a language, so -l is
            // mandatory here.
            if (lang == null) {
                usage("please specify the target language of the translation using the '-l' option");
            }
            
            try {
                packTranslationAddon(addonDir, jarFile, lang, messageFile, encoding, author);
            } catch (IOException e) {
                System.err.println("cannot pack translation add-on in directory '" + addonDir + "': " +
                                   ThrowableUtil.reason(e));
                System.exit(4);
            }
            break;
        default:
            usage(null);
            break;
        }
    }

    private static void usage(String msg) {
        if (msg != null) {
            System.err.println("*** error: " + msg);
        }
        
        System.err.println
            ("usage: translatexxe [-v] [-l two_letter_language_code] [-e message_file_encoding] [-a author_of_the_translation]\n" +
             "    -m out_message_file [in_jar_file]\n" +
             "OR\n" +
             "    -j out_jar_file in_message_file\n" +
             "OR\n" +
             "    -p target_addon_directory in_jar_file\n" +
             "\n" +
             "* Use '-m out_message_file' to create a text file\n" +
             "  containing XXE messages to be translated.\n" +
             "\n" +
             "* If you have already translated XXE messages,\n" +
             "  say to Italian, and want to update your translation,\n" +
             "  use '-m out_message_file my_italian_messages.jar'.\n" +
             "\n" +
             "* If the code of XXE has been heavily reorganized\n" +
             "  (e.g. after a major upgrade), use '-ms' (make suggestions)\n" +
             "  rather than plain '-m'.\n" +
             "  Example: '-ms out_message_file my_italian_messages.jar'.\n" +
             "\n" +
             "* Use '-j out_jar_file in_message_file' to convert\n" +
             "  your message file 'in_message_file' to an easy-to-deploy\n" +
             "  message jar 'out_jar_file'.\n" +
             "\n" +
             "* After using option '-j' to test your message jar, you may want\n" +
             "  to use '-p target_addon_directory in_jar_file' to\n" +
             "  package the message jar as a .xxe_addon file\n" +
             "  and a .zip file for use by XXE add-on manager.\n" +
             "  Target_addon_directory specifies the directory where\n" +
             "  ready-to-download LL_translation.xxe_addon and\n" +
	     "  LL_translation.zip are created.\n" +
             "  You may want to use option '-a' in conjunction with\n" +
             "  this '-p' option.\n" +
             "\n" +
             "* In all cases, '-e message_file_encoding' may be used to\n" +
             "  specify the encoding of the input or output message file.\n" +
             "  By default, it is the native encoding of the platform\n" +
             "  (in the case of your platform '" + SystemUtil.defaultEncoding() + "').\n" +
	     "\n" +
	     "* Use '-l two_letter_language_code' to specify the target\n" +
             "  language of your translation of XXE messages.\n" +
	     "  By default, this language is inferred from the basename\n" +
             "  of the message jar file. Example: '-j it.jar msg.txt' implies\n" +
	     "  that you have translated XXE messages to Italian.");
        
        System.exit(1);
    }

    
    // Mode 0: message file extractor.
    
    
    private static void extractMessageFile(File out, String encoding,
                                            File jarFile,
                                            String lang,
                                            boolean makeSuggestions)
        throws IOException {
        
        // The install layout is derived from the class path. The directory of the class-path entry
        // that names the tool jar is the tool directory, its parent is the install directory, and
        // "addon/config" under that holds the configuration files.
        String classPath = System.getProperty("java.class.path");
        if (classPath == null) {
            throw new IOException("cannot get CLASSPATH");
        }
        
        File toolDir = null;
        {
            String[] entries = StringUtil.split(classPath, File.pathSeparatorChar);
            for (int i = 0; i < entries.length; ++i) {
                String entry = entries[i].trim();
                if (entry.endsWith("xxe_tool.jar")) {
                    // A bare jar name on the class path has no parent, so the current directory
                    // stands in for it.
                    toolDir = new File(entry).getParentFile();
                    if (toolDir == null) {
                        toolDir = new File(".");
                    }
                    break;
                }
            }
            
            if (toolDir == null) {
                throw new IOException("don't find xxe_tool.jar in CLASSPATH");
            }
        }
        // Canonical form resolves "." and relative entries, so getParentFile can reach the install
        // directory.
        toolDir = toolDir.getCanonicalFile();

        File installDir = toolDir.getParentFile();
        if (installDir == null) {
            throw new IOException("don't find XXE install directory");
        }
        
        File configDir = new File(installDir, "addon" + File.separatorChar + "config");
        if (configDir == null) {
            throw new IOException("don't find XXE directory containing configurations");
        }

        // Flat table of triples: section path or null, language or null, file. When the first
        // element is null, the file is a jar and every properties entry matching the language
        // suffix is extracted. The first triple reads entries ending in "Messages.properties"
        // (language null), the second reads "_en.properties" entries from the same jar. When the
        // first element is non-null, it names the section that holds that single English
        // properties file.
        Object[] jarAndFiles = {
            null, null, new File(toolDir, "xxe.jar"),
            null, "en", new File(toolDir, "xxe.jar"),
                    
            null, null,
            new File(configDir, "common" + File.separatorChar + "docbook.jar"),
                    
            "docbook.properties", null,
            new File(configDir, "docbook" + File.separatorChar + "docbook_en.properties"),
                    
            "docbook5.properties", null,
            new File(configDir, "docbook5" + File.separatorChar + "docbook5_en.properties"),
                    
            null, null,
            new File(configDir, "dita" + File.separatorChar + "dita.jar"),
            "dita.properties", null,
            new File(configDir, "dita" + File.separatorChar + "dita_en.properties"),
                    
            null, null,
            new File(configDir, "common" + File.separatorChar + "xhtml.jar"),
            "xhtml.properties", null,
            new File(configDir, "xhtml" + File.separatorChar + "xhtml_en.properties")
        };
        
        ArrayList files = new ArrayList();
        
        for (int i = 0; i < jarAndFiles.length; i += 3) {
            
            // Section path of a properties file, or null if englishFile
            // is a jar. Then defaultLang is the language of the
            // entries to be extracted from the jar.
            String jar         = (String) jarAndFiles[i];
            String defaultLang = (String) jarAndFiles[i+1];
            
            // A jar or an English properties file.
            File englishFile = (File) jarAndFiles[i+2];
            
            // Every listed file must exist; the first missing one aborts extraction with its path
            // as the message.
            if (!englishFile.isFile()) {
                throw new FileNotFoundException(englishFile.getPath());
            }
            
            if (jar == null) {
                extractAllMessages(englishFile, true, defaultLang, files);
            } else {
                // The English file is stored under the table's section path rather than its own
                // location, so it matches jar entries of the same base name.
                Messages msgs = new Messages(jar);
                
                FileInputStream ins = new FileInputStream(englishFile);
                extractMessages(ins, msgs);
                ins.close();
                
                files.add(msgs);
            }
        }
        
        // Sorting by path (Messages.compareTo) fixes the section order of the written file,
        // whatever the order of the jar entries.
        Collections.sort(files);
        
        // Examine an existing message jar file. 
        if (jarFile != null) {
            ArrayList jarFiles = new ArrayList();
            // xxeJar is false, so the translation jar's entries keep their full names, language
            // suffix included.
            extractAllMessages(jarFile, false, lang, jarFiles);
            
            HashMap jarFilesMap = new HashMap(); // <path, Messages>
            {
                // Strips the last "_lang" from each jar path so it matches an English section
                // path. For example, "com/x/Messages_it.properties" becomes
                // "com/x/Messages.properties". Paths without "_lang", or with it at position 0,
                // are left out of the map.
                String dot__lang = "_" + lang;
                int length = dot__lang.length();
                
                for (int i = 0, n = jarFiles.size(); i < n; ++i) {
                    Messages jarMsgs  = (Messages) jarFiles.get(i);
                    String path = jarMsgs.path;
                    int index = path.lastIndexOf(dot__lang);
                    if (index > 0) {
                        path = path.substring(0, index) +
                            path.substring(index + length);
                        jarFilesMap.put(path, jarMsgs);
                    }
                }
            }
            
            // Turns true as soon as any key in a matched section has no translation in the jar.
            // Only then is the text-to-translation pass below run.
            boolean suggest = false;
            
            for (int i = 0, n = files.size(); i < n; ++i) {
                Messages fileMsgs = (Messages) files.get(i);
                Messages jarMsgs  = (Messages) jarFilesMap.get(fileMsgs.path);
                
                if (jarMsgs != null) {
                    ArrayList msgs = fileMsgs.messages;
                    for (int j = 0, m = msgs.size(); j < m; ++j) {
                        Message msg = (Message) msgs.get(j);
                        if (msg.id != null) {
                            // Looks up the translation by key in the same section. With
                            // suggestions on, the matched jar message is marked consumed, so it is
                            // not offered again as a suggestion for other keys.
                            msg.text2 = jarMsgs.getTextById(msg.id);
                            if (msg.text2 == null) {
                                suggest = true;
                            } else if (makeSuggestions) {
                                jarMsgs.markConsumed(msg.id);
                            }
                        }
                    }
                }
            }
            
            // Try to autocomplete all messages whose text is equal to
            // a message whose text has already been translated. 
            if (suggest) {
                // Fills untranslated keys from other keys whose English text is identical. Only
                // texts with one unambiguous translation qualify; ambiguous texts map to
                // Boolean.FALSE, and the instanceof test skips them.
                HashMap translatedMap = createTextToText2(files);

                for (int i = 0, n = files.size(); i < n; ++i) {
                    Messages fileMsgs = (Messages) files.get(i);

                    ArrayList msgs = fileMsgs.messages;
                    for (int j = 0, m = msgs.size(); j < m; ++j) {
                        Message msg = (Message) msgs.get(j);
                        if (msg.id != null && msg.text2 == null) {
                            Object text2 = translatedMap.get(msg.text);
                            if (text2 != null && text2 instanceof String) {
                                msg.text2 = (String) text2;
                            }
                        }
                    }
                }
            }
            
            if (makeSuggestions) {
                // Unconsumed jar translations are grouped by key across all jar sections. A key
                // whose section changed still receives its old translations as candidates.
                HashMap jarIdToMessages = createSuggestionMap(jarFiles);
                
                for (int i = 0, n = files.size(); i < n; ++i) {
                    Messages fileMsgs = (Messages) files.get(i);
                    
                    ArrayList msgs = fileMsgs.messages;
                    for (int j = 0, m = msgs.size(); j < m; ++j) {
                        Message msg = (Message) msgs.get(j);

                        if (msg.text2 == null) {
                            String[] suggestions = (String[])
                                jarIdToMessages.get(msg.id);
                            
                            if (suggestions != null) {
                                // The shared array from the map is passed in; sortSuggestions
                                // works on a copy, so other messages with the same key see it
                                // unchanged.
                                msg.suggestions = sortSuggestions(suggestions, msg.text);
                            }
                        }
                    }
                }
            }
        }
        
        if (verbose) {
            // counts holds [keyed messages, sections having them, translated messages, sections
            // having translations]; see countMessages.
            int[] counts = countMessages(files);
            System.err.println("translatexxe: " + counts[0] + " messages found in " +
                               counts[1] + " files.");
            System.err.println("translatexxe: " + counts[2] + " translated messages found in " +
                               counts[3] + " files.");
        }
        
        saveMessageFile(files, out, encoding);
    }

    
    /**
     * One entry of a section. A comment line has a null id and the whole line as text; otherwise
     * id is the key and text is its value. text2 holds the translation, consumed marks a jar
     * message already matched by key, and suggestions holds candidate translations.
     */
    private static class Message {
        public String id;
        public String text;

        public String text2;
        
        public boolean consumed;
        public String[] suggestions;
        
        
        /**
         * Builds a comment-line entry. It is written back verbatim and skipped by every pass that
         * needs a key.
         */
        public Message(String text) {
            this.text = text;
            
            text2 = null;
            
            id = null;
        }
        
        public Message(String id, String text) {
            this.id = id;
            this.text = text;
            
            text2 = null;
        }
    }
    
    /**
     * Contents of one properties file, in file order, identified by path. Natural ordering is by
     * path, for sorting sections.
     */
    private static class Messages implements Comparable<Messages> {
        public String path;
        public ArrayList<Message> messages; // <Message>
        
        // Built lazily by compile().
        private HashMap<String,Message> idToMessage;
        
        
        public Messages(String path) {
            this.path = path;
            messages = new ArrayList<Message>();
            
            idToMessage = null;
        }
        
        /**
         * The key index is built on the first lookup and never rebuilt, so lookups must come only
         * after the messages list is complete.
         */
        public String getTextById(String id) {
            if (idToMessage == null) {
                compile();
            }
            
            Message msg = idToMessage.get(id);
            return (msg == null) ? null : msg.text;
        }
        
        /**
         * With duplicate keys, the later message overwrites the earlier one, so lookups return the
         * last occurrence.
         */
        private void compile() {
            idToMessage = new HashMap<String,Message>();
            for (int i = 0, n = messages.size(); i < n; ++i) {
                Message msg = messages.get(i);
                if (msg.id != null) {
                    idToMessage.put(msg.id, msg);
                }
            }
        }

        /**
         * An id that is not in the section is ignored.
         */
        public void markConsumed(String id) {
            if (idToMessage == null) {
                compile();
            }
            
            Message msg = idToMessage.get(id);
            if (msg != null) {
                msg.consumed = true;
            }
        }
        
        
        @Override
        public int compareTo(Messages o) {
            return path.compareTo(o.path);
        }
    }

    /**
     * Maps each English text to its single translation, taken from all translated keyed messages.
     * For example, if "Open" is translated "Apri" in one section and "Aprire" in another, the
     * value becomes Boolean.FALSE, and extractMessageFile copies neither.
     */
    private static HashMap<String,Object> createTextToText2(List<Messages> files) {
        HashMap<String,Object> translatedMap = new HashMap<String,Object>();
        
        for (int i = 0, n = files.size(); i < n; ++i) {
            Messages fileMsgs = files.get(i);
            
            ArrayList msgs = fileMsgs.messages;
            for (int j = 0, m = msgs.size(); j < m; ++j) {
                Message msg = (Message) msgs.get(j);
                
                if (msg.id == null || msg.text2 == null) {
                    continue;
                }
                
                // Pairs where either side contains '_' are never used for copying.
                if (msg.text.indexOf('_') >= 0 ||
                    msg.text2.indexOf('_') >= 0) {
                    continue;
                }
                
                Object text2 = translatedMap.get(msg.text);
                // Once FALSE is stored, no later String equals it, so the entry stays FALSE
                // however many more translations follow.
                if (text2 != null && !text2.equals(msg.text2)) {
                    // An ambiguous translated text.
                    translatedMap.put(msg.text, Boolean.FALSE);
                } else {
                    translatedMap.put(msg.text, msg.text2);
                }
            }
        }
        
        return translatedMap;
    }
    
    /**
     * Groups unconsumed keyed messages by key, across all sections, into arrays of their texts in
     * encounter order. Duplicates are kept here and removed by sortSuggestions.
     */
    private static HashMap<String,String[]> createSuggestionMap(List<Messages> files) {
        HashMap<String,String[]> jarIdToMessages = new HashMap<String,String[]>();
        
        for (int i = 0, n = files.size(); i < n; ++i) {
            Messages fileMsgs = files.get(i);
            
            ArrayList msgs = fileMsgs.messages;
            for (int j = 0, m = msgs.size(); j < m; ++j) {
                Message msg = (Message) msgs.get(j);

                if (msg.id == null || msg.consumed) {
                    continue;
                }
                
                String[] previous = jarIdToMessages.get(msg.id);
                String[] messages;
                if (previous == null) {
                    messages = new String[] { msg.text };
                } else {
                    messages = ArrayUtil.append(previous, msg.text);
                }
                
                jarIdToMessages.put(msg.id, messages);
            }
        }
        
        return jarIdToMessages;
    }

    /**
     * Arrays of length 0 or 1, and null, come back unchanged. Otherwise duplicates are removed and
     * the rest ordered so that texts with the same '{' count as the English text come first.
     */
    private static String[] sortSuggestions(String[] suggestions,
                                            final String text) {
        if (suggestions == null || suggestions.length <= 1) {
            return suggestions;
        }
	
	// Eliminate duplicates.
        
        suggestions = suggestions.clone();
        // Sorting brings equal strings next to each other, so removing duplicates only needs to
        // compare neighbours.
        Arrays.sort(suggestions);
        
        int n = 0;
        
        String previous = null;
        // previous is updated even for a removed string, so a run like ["a","a","a","b"] nulls
        // both repeats and leaves n at 2.
        for (int i = 0; i < suggestions.length; ++i) {
            String s = suggestions[i];
            
            if (previous != null) {
                if (s.equals(previous)) {
                    suggestions[i] = null; // remove
                } else {
                    ++n;
                }
            } else {
                ++n;
            }
            
            previous = s;
        }
	
        // Compacts the surviving strings into an array of exactly n elements, keeping their sorted
        // order.
        if (n != suggestions.length) {
            String[] tmp = new String[n];
            n = 0;
            for (int i = 0; i < suggestions.length; ++i) {
                if (suggestions[i] != null) {
                    tmp[n++] = suggestions[i];
                }
            }
            suggestions = tmp;
        }
	
        if (n > 1) {
            // The key is the distance between '{' counts. For "Cannot open {0}: {1}", texts with
            // 2, 1 and 0 braces get keys 0, 1 and 2. Arrays.sort on objects is stable, so equally
            // ranked texts stay in alphabetical order.
            final int variableCount = countVariables(text);
            
            // Make sure that suggestions with the same
            // number of variables as the message are first in the array.
            Arrays.sort(suggestions, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return Math.abs(countVariables(s1) - variableCount) -
                        Math.abs(countVariables(s2) - variableCount);
                }
            });
        }
        
        return suggestions;
    }

    /**
     * Counts '{' characters only, so "{0} of {1}" gives 2; any brace counts, not just
     * placeholders.
     */
    private static int countVariables(String text) {
        int n = 0;
        
        for (int i = 0, len = text.length(); i < len; ++i) {
            if (text.charAt(i) == '{') {
                ++n;
            }
        }
        
        return n;
    }

    /**
     * Only keyed messages count. A section is counted in [1] or [3] when it holds at least one
     * message with text or with a translation.
     */
    private static int[] countMessages(List<Messages> files) {
        int[] counts = new int[4];
        
        for (int i = 0, n = files.size(); i < n; ++i) {
            Messages fileMsgs = files.get(i);
            
            boolean hasMsgs = false;
            boolean hasMsgs2 = false;
            
            ArrayList msgs = fileMsgs.messages;
            for (int j = 0, m = msgs.size(); j < m; ++j) {
                Message msg = (Message) msgs.get(j);
                
                if (msg.id == null) {
                    continue;
                }
                
                if (msg.text != null) {
                    hasMsgs = true;
                    ++counts[0];
                }
                
                if (msg.text2 != null) {
                    hasMsgs2 = true;
                    ++counts[2];
                }
            }
            
            if (hasMsgs) {
                ++counts[1];
            }
            
            if (hasMsgs2) {
                ++counts[3];
            }
        }
        
        return counts;
    }

    private static void extractAllMessages(File jarFile,
                                           boolean xxeJar,
                                           String lang,
                                           List<Messages> files)
        throws IOException {
        
        // With a null language the names must end in "Messages.properties"; otherwise they must
        // end in "_lang.properties", e.g. "_it.properties".
        String suffix = (lang == null) ? "Messages.properties" :
            ("_" + lang + ".properties");
        
        // Each matching non-directory entry becomes one Messages, appended to files in the jar's
        // entry order.
        ZipFile jar = new ZipFile(jarFile);
        
        Enumeration entries = jar.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            
            String name = entry.getName();
            if (name.endsWith(suffix)) {
                InputStream entIns = jar.getInputStream(entry);
                
                String path = null;
                if (xxeJar) {
                    // For the installation jar, entries outside "com/" are stored under their base
                    // name. With a language, its suffix is also stripped, so
                    // "a/MessagesX_en.properties" becomes "MessagesX.properties". Entries under
                    // "com/" keep their full name.
                    if (!name.startsWith("com/")) {
                        int index = name.lastIndexOf('/');
                        path = (index < 0) ? name : name.substring(index + 1);
                        if (lang != null) {
                            // "MessagesX_xx.properties" -> "MessagesX.properties".
                            String basename = path.substring(0, path.length() - suffix.length());
                            path = basename + ".properties";
                        }
                    } else {
                        path = name;
                    }
                } else {
                    path = name;
                }
                
                Messages msgs = new Messages(path);
                extractMessages(entIns, msgs);
                entIns.close();
                
                files.add(msgs);
            }
        }
    }
    
    private static void extractMessages(InputStream ins, Messages msgs)
        throws IOException {
        
        LineNumberReader reader = new LineNumberReader
            (new InputStreamReader(ins, "ISO-8859-1"));
        
        String line;
        String[] keyValue = new String[2]; // [0] = key, [1] = value.
        
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            
            // Only a leading '#' marks a comment line, which is kept as a comment Message.
            if (line.indexOf('#') == 0) {
                msgs.messages.add(new Message(line));
                continue;
            }
            
            // Only '=' separates key from value, so a line like "key: value" is skipped. Keys
            // whose value is empty are dropped too.
            if (splitKeyValue(line, reader, null, keyValue) &&
                keyValue[1].length() > 0) {
                msgs.messages.add(new Message(keyValue[0], keyValue[1]));
            }
        }
    }


    /**
     * Returns false when the line has no '=' or starts with it. A line ending in a backslash has
     * the backslash removed and the next trimmed line appended, repeating while lines keep ending
     * in one. For example, "a=one \" followed by "two" gives key "a" and value "one two".
     */
    private static boolean splitKeyValue(String line,
                                         LineNumberReader reader,
                                         String stopAtLine,
                                         String[] keyValue)
        throws IOException {

        int index = line.indexOf('=');
        if (index <= 0) {
            return false;
        }

        // index stays valid after joining, because the joined text starts with the first line's
        // characters up to its backslash.
        if (line.endsWith("\\")) {
            StringBuilder buf = new StringBuilder();
            
            for ( ; ; ) {
                if (!line.endsWith("\\")) {
                    break;
                }
                
                buf.append(line.substring(0, line.length()-1));

		line = reader.readLine();
		if (line == null) {
		    break;
		}

		// stopAtLine keeps a continuation from running past a section end line in the message
		// file.
		if (stopAtLine != null && line.startsWith(stopAtLine)) {
		    break;
		}

                line = line.trim();
                if (line.length() == 0) {
                    // A blank line ends the continuation, and nothing more is appended.
                    break;
                }
            }

	    if (line != null && line.length() > 0) {
		// If a continuation reaches the section end line, the whole pair is rejected;
		// parseMessageFile reports it as a syntax error.
		if (stopAtLine != null && line.startsWith(stopAtLine)) {
		    return false;
		}

		buf.append(line);
	    }
            
            line = buf.toString();
        }
        
        keyValue[0] = line.substring(0, index).trim();
        keyValue[1] = unescapePropertyValue(line.substring(index + 1).trim());
        
        return true;
    }

    
    /**
     * After StringUtil.unescape, any backslash still left before '=', ':', '#' or '!' is removed,
     * so "a\=b" yields "a=b".
     */
    private static String unescapePropertyValue(String value) {
        String s = StringUtil.unescape(value);
        
        // Unescape the characters which may be escaped in property files.
        if (s.indexOf("\\=") >= 0) {
            s = StringUtil.replaceAll(s, "\\=", "=");
        }
        
        if (s.indexOf("\\:") >= 0) {
            s = StringUtil.replaceAll(s, "\\:", ":");
        }
        
        if (s.indexOf("\\#") >= 0) {
            s = StringUtil.replaceAll(s, "\\#", "#");
        }
        
        if (s.indexOf("\\!") >= 0) {
            s = StringUtil.replaceAll(s, "\\!", "!");
        }
        
        return s;
    }
    
    /**
     * Each section is written as a "++++++++++path" header, an optional '#' row for recommended
     * sections, then the comment lines and messages, and finally a blank line and
     * "----------path". Each message is a blank line, "id=English", then either "id=translation",
     * a "#PROBABLY:" or "#SUGGESTIONS:" line followed by one "id=text" line per suggestion, or an
     * empty "id=" slot to fill.
     */
    private static void saveMessageFile(List<Messages> files, File out, String encoding)
	throws IOException {
        
        BufferedWriter writer = new BufferedWriter
            (new OutputStreamWriter(new FileOutputStream(out), encoding));
        
        for (int i = 0, n = files.size(); i < n; ++i) {
            Messages fileMsgs = files.get(i);
            
            String header = "++++++++++" + fileMsgs.path;
            
            writer.write(header);
            writer.write(lineSeparator);
            
            if (recommendedSections.contains(fileMsgs.path)) {
                // The row is as long as the header, 10 plus the path length, so a path of 12
                // characters gets 22 '#'.
                for (int len = header.length(); len > 0; --len) {
                    writer.write('#');
                }
                writer.write(lineSeparator);
            }
            
            Message prev = null;
            ArrayList msgs = fileMsgs.messages;
            for (int j = 0, m = msgs.size(); j < m; ++j) {
                Message msg = (Message) msgs.get(j);
                
                if (msg.id == null) {
                    // Only the first of consecutive comment lines gets a blank line before it,
                    // keeping comment blocks together.
                    if (prev == null || prev.id != null) {
                        writer.write(lineSeparator);
                    }
                    writer.write(msg.text);
                    writer.write(lineSeparator);
                } else {
                    writer.write(lineSeparator);
                    
                    writer.write(msg.id);
                    writer.write('=');
                    writer.write(formatMessage(msg.text));
                    writer.write(lineSeparator);
                    
                    if (msg.text2 != null) {
                        // Already translated...
                        writer.write(msg.id);
                        writer.write('=');
                        writer.write(formatMessage(msg.text2));
                        writer.write(lineSeparator);
                    } else if (msg.suggestions != null) {
                        // Make suggestions for translation...

		        if (msg.suggestions.length == 1 &&
		            countVariables(msg.text) ==
				countVariables(msg.suggestions[0])) {
                            writer.write("#PROBABLY:");
                        } else {
                            writer.write("#SUGGESTIONS:");
                        }
                        writer.write(lineSeparator);
                        
                        for (int i2 = 0; i2 < msg.suggestions.length; ++i2) {
                            writer.write(msg.id);
                            writer.write('=');
                            writer.write(formatMessage(msg.suggestions[i2]));
                            writer.write(lineSeparator);
                        }
                    } else {
                        writer.write(msg.id);
                        writer.write('=');
                        writer.write(lineSeparator);
                    }
                }
                
                prev = msg;
            }
            
            writer.write(lineSeparator);
            writer.write("----------");
            writer.write(fileMsgs.path);
            writer.write(lineSeparator);
        }
        
        writer.flush();
        writer.close();
    }
    
    /**
     * Escapes a tab as \t and writes a newline as "\n\" plus a line break, so the value continues
     * on the next line, as splitKeyValue reads it back. When the text contains "{0}", a doubled
     * quote is written as one, so "Can''t open {0}" becomes "Can't open {0}"; saveMessageJar
     * doubles it again.
     */
    private static String formatMessage(String s) {
        StringBuilder buf = new StringBuilder();
        
        final boolean hasVariables = (s.indexOf("{0}") >= 0);
        
        for (int i = 0, n = s.length(); i < n; ++i) {
            char c = s.charAt(i);
            
            switch (c) {
            case '\t':
                buf.append("\\t");
                break;
            case '\n':
                buf.append("\\n\\");
                buf.append(lineSeparator);
                break;
            case '\'':
                // If s contains variables, a doubled quote
                // is written as a single quote.
                if (hasVariables && i+1 < n && s.charAt(i+1) == '\'') {
                    // Only an immediately following quote is skipped; texts without "{0}" keep
                    // "''" as two quotes.
                    ++i; // skip second _immediate_ quote.
                }
                buf.append(c);
                break;
                
            default:
                buf.append(c);
                break;
            }
        }
        
        return buf.toString();
    }
    
    
    // Mode 1: message jar creator.
    
    private static void createMessageJar(File out, String lang,
                                         File messageFile, String encoding)
        throws IOException {

        // Because parseMessageFile keeps only non-empty translations, the verbose count here is of
        // translated messages.
        ArrayList files = new ArrayList();
        parseMessageFile(messageFile, encoding, files);
        
        if (verbose) {
            int[] counts = countMessages(files);
            System.err.println("translatexxe: " + counts[0] + " translated messages found in " +
                               counts[1] + " files.");
        }
        
        saveMessageJar(files, out, lang);
    }

    /**
     * Reads the format written by saveMessageFile. fileMsgs is non-null inside a section, nextKey
     * holds the key of a pair whose first (English) line was read, and previousKey is the key of
     * the last completed pair. Only the second line of each pair is stored, and only when
     * non-empty. For example, "a=Open" then "a=Apri" gives Message("a", "Apri"). A key repeated
     * right after its completed pair is rejected, so only one suggestion line may remain below a
     * suggestion marker.
     */
    private static void parseMessageFile(File messageFile, String encoding,
                                         List<Messages> files)
        throws IOException {
        
        LineNumberReader reader = new LineNumberReader
            (new InputStreamReader(new FileInputStream(messageFile), encoding));
        
        String line;
        String[] keyValue = new String[2]; // [0] = key, [1] = value.
        Messages fileMsgs = null;

        String nextKey = null, previousKey = null;
            
        while ((line = reader.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            
            // A header inside an open section is an error; sections cannot nest.
            if (trimmed.startsWith("++++++++++")) {
                if (fileMsgs != null) {
                    parseError(messageFile, reader, "unexpected '" + trimmed + "'");
                }
                
                // substring(10) removes the ten '+' characters.
                String path = trimmed.substring(10).trim();
                if (path.length() == 0) {
                    parseError(messageFile, reader, "expected a path after '++++++++++'");
                }
                
                fileMsgs = new Messages(path);
                nextKey = previousKey = null;
                
                continue;
            }
            
            if (trimmed.startsWith("----------")) {
                if (fileMsgs == null) {
                    parseError(messageFile, reader, "unexpected '" + trimmed + "'");
                }
                
                String path = trimmed.substring(10).trim();
                // The closing line must name the same path as the header; parseError throws, so
                // the section is not added on mismatch.
                if (!fileMsgs.path.equals(path)) {
                    parseError(messageFile, reader, "expected '----------" +
                               fileMsgs.path + "', found '----------" + path +
                               "'");
                }
                
                files.add(fileMsgs);
                fileMsgs = null;
                nextKey = previousKey = null;
                
                continue;
            }
            
            // Lines between sections are ignored.
            if (fileMsgs == null) {
                continue;
            }
            
            // A comment that appears between the two lines of a pair is an error, except
            // "#SUGGESTIONS:" or "#PROBABLY:", which saved files write between the original line
            // and the suggestion lines that replace the empty translation slot.
            if (trimmed.indexOf('#') == 0) {
                // A comment, "#SUGGESTIONS:" or "#PROBABLY:".
                if (nextKey != null && !trimmed.startsWith("#SUGGESTIONS:") &&
                    !trimmed.startsWith("#PROBABLY:")) {
                    parseError(messageFile, reader, "expected " + nextKey +
                               "=<value>, found '" + trimmed + "'");
                }
                // Comment lines, the markers included, are kept, but saveMessageJar skips them
                // because their id is null.
                fileMsgs.messages.add(new Message(trimmed));
                continue;
            }

            // "----------" is passed as the stop line, so a continuation cannot swallow the
            // section's end line.
            if (!splitKeyValue(trimmed, reader, "----------", keyValue)) {
                parseError(messageFile, reader, "expected <key>=<value>, found '" +
                           trimmed + "'");
            }
            
            // The first line of a pair holds the original text,
            // the second one its translation.
            if (nextKey == null) {
                nextKey = keyValue[0];
                // Starting a new pair with the key just completed is rejected.
                if (nextKey.equals(previousKey)) {
                    parseError(messageFile, reader, "expected <key other than " +
                               previousKey + ">=<value>, found '" + trimmed + "'");
                }
            } else {
                if (!keyValue[0].equals(nextKey)) {
                    parseError(messageFile, reader, "expected " + nextKey +
                               "=<value>, found '" + trimmed + "'");
                }
                
                previousKey = nextKey;
                nextKey = null;
                
                // Don't bother with text which is not translated.
                String text2 = keyValue[1];
                // Empty translation slots, i.e. untranslated keys, are dropped here.
                if (text2.length() > 0) {
                    fileMsgs.messages.add(new Message(keyValue[0], text2));
                }
            }
        }
        
        reader.close();
        
        // Reaching end of file inside a section or between the two lines of a pair is an error.
        if (fileMsgs != null || nextKey != null) {
            parseError(messageFile, reader, "unexpected end of file");
        }
    }
    
    /**
     * Always throws. Callers rely on that, since the code after each call assumes the checked
     * condition held.
     */
    private static void parseError(File messageFile,
                                   LineNumberReader reader,
                                   String msg) throws IOException {
        
        throw new IOException("file " + messageFile + ", line " + 
                              reader.getLineNumber() + ": syntax error: " + msg);
    }
        
    /**
     * For each section with at least one keyed message, writes a properties entry whose path has
     * "_lang" inserted before ".properties". For example, "com/x/Messages.properties" with "it"
     * becomes "com/x/Messages_it.properties". Paths with no ".properties" after position 0 are
     * skipped.
     */
    private static void saveMessageJar(List<Messages> files, File out, String lang)
	throws IOException {
        
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(out));
        
        HashSet dirSet = new HashSet();
        Properties props = new Properties();

        String comment = "Created";
        {
            String userName = System.getProperty("user.name");
            if (userName != null) {
                comment += " by " + userName;
            }
            
            comment += " using translatexxe " + Edition.getVersionString() + ".";
        }
        
        for (int i = 0, n = files.size(); i < n; ++i) {
            Messages fileMsgs = files.get(i);

            ArrayList msgs = fileMsgs.messages;
            int m = msgs.size();
            
            if (m > 0) {
                props.clear();

                for (int j = 0; j < m; ++j) {
                    Message msg = (Message) msgs.get(j);
		    String text = msg.text;
                    
                    if (msg.id != null && text != null) {
                        // Quotes are doubled only when the text contains "{0}", reversing what
                        // formatMessage did on output.
                        if (text.indexOf("{0}") >= 0 &&
                            text.indexOf('\'') >= 0) {
                            text = StringUtil.replaceAll(text, "'", "''");
                        }
                        
                        props.setProperty(msg.id, text);
                    }
                }
                
                if (props.size() > 0) {
                    int index = fileMsgs.path.lastIndexOf(".properties");
                    if (index > 0) {
                        String path = fileMsgs.path.substring(0, index) +
                            '_' + lang + fileMsgs.path.substring(index);
                        
                        // Directory entries for every parent folder go in before the file entry,
                        // each only once per jar, tracked by dirSet.
                        addJarDirs(path, jar, dirSet);
                        jar.putNextEntry(new ZipEntry(path));
                        
                        props.store(jar, comment);
                        
                        jar.closeEntry();
                    }
                }
            }
        }
        
        // finish() completes the jar's central directory before the stream is closed.
        jar.finish();
        jar.close();
    }

    /**
     * For "com/x/y/M.properties", adds "com/", "com/x/" and "com/x/y/" unless they are already in
     * dirSet. The last element is the file and gets no directory entry. A leading '/' is dropped
     * first.
     */
    private static void addJarDirs(String path, JarOutputStream jar, HashSet dirSet)
        throws IOException {

        StringBuilder buf = new StringBuilder();

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String[] elems = StringUtil.split(path, '/');
        for (int i = 0, n = elems.length-1; i < n; ++i) {
            if (i > 0) {
                buf.append('/');
            }
            buf.append(elems[i]);
            path = buf.toString() + '/';
            if (!dirSet.contains(path)) {
                jar.putNextEntry(new ZipEntry(path));
                jar.closeEntry();
                dirSet.add(path);
            }
        }
    }
    
    // Mode 2: translation addon packer.
    
    private static void packTranslationAddon(File addonDir, File jarFile,
                                             String lang, File messageFile,
                                             String encoding, String author)
        throws IOException {
        
        // A unique temporary directory is made by creating a temp file, deleting it, and making a
        // directory at the same path.
        File tmpDir = File.createTempFile("translatexxe", "").getCanonicalFile();
        tmpDir.delete();
        
        if (!tmpDir.mkdir()) {
            throw new IOException("cannot create directory '" + tmpDir + "'");
        }
        
        try {
            doPackTranslationAddon(addonDir, jarFile, lang, messageFile, encoding, author, tmpDir);
        } finally {
            // The temporary tree is deleted whether packing succeeds or throws.
            FileUtil.doDeleteFileOrDir(tmpDir);
        }
    }
    
    /**
     * Builds tmpDir/LL_translation holding LL_translation.jar and an inner descriptor, zips tmpDir
     * into the add-on directory, and writes an outer descriptor beside the zip. For lang "it" the
     * files are "it_translation.zip" and "it_translation.xxe_addon".
     */
    private static void doPackTranslationAddon(File addonDir, File jarFile,
                                               String lang, File messageFile,
                                               String encoding, String author,
                                               File tmpDir) throws IOException {
        
        String prefix = lang + "_translation";
        
        File transDir = new File(tmpDir, prefix);
        FileUtil.checkedMkdir(transDir);
        
        // The jar is either compiled from the message file or copied unchanged from the given jar.
        if (jarFile == null) {
            createMessageJar(new File(transDir, prefix + ".jar"), lang, messageFile, encoding);
        } else {
            File src = jarFile;
            File dst = new File(transDir, prefix + ".jar");
            FileUtil.copyFile(src, dst);
        }
        
        {
            File f = new File(transDir, prefix + ".xxe_addon");
            // The inner descriptor has no location attribute; the outer one names the zip file.
            FileUtil.saveString(addonDescription(lang, author, null), f, "ISO-8859-1");
        }

        {
            File out = new File(addonDir, prefix + ".zip");
            Zip.zip(tmpDir, false, (File) null, out);
            
            // The outer descriptor points to the zip file.
            File f = new File(addonDir, prefix + ".xxe_addon");
            FileUtil.saveString(addonDescription(lang, author, out.getName()),
                                f, "ISO-8859-1");
        }
    }

    /**
     * Builds the descriptor text. It has a translation category, a name of the form "Language
     * (native name) translation", the tool version, an optional author, the UTC date, and a
     * minimum version made of the current version followed by '+'. location is added as a quoted
     * attribute only when non-null.
     */
    private static String addonDescription(String lang, String author, String location) {
        StringBuilder buf = new StringBuilder();
        
        buf.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        
        buf.append("<a:addon xmlns=\"http://www.w3.org/1999/xhtml\"\n");
        buf.append("  xmlns:html=\"http://www.w3.org/1999/xhtml\"\n");
        buf.append("  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\"");
        if (location != null) {
            buf.append("\n  location=");
            XMLText.quoteXML(location, buf);
        }
        buf.append(">\n");
        
        buf.append("  <a:category>\n");
        buf.append("    <a:translation />\n");
        buf.append("  </a:category>\n\n");
            
        {
            buf.append("  <a:name>");
            
            String languageName = LanguageType.getKnownLanguageName(lang);
            XMLText.escapeXML(languageName, buf);
            
            Locale locale = new Locale(lang);
            // The language is named in its own locale, e.g. "it" gives "italiano". It is added in
            // parentheses only when non-empty and different from both the code and the known
            // language name.
            String displayName = locale.getDisplayLanguage(locale);
            
            if (displayName != null &&
                displayName.length() > 0 &&
                !lang.equals(displayName) &&
                !languageName.equals(displayName)) {
                
                buf.append(" (");
                
                char[] chars = displayName.toCharArray();
                XMLText.escapeXML(chars, 0, chars.length, buf, 0x7F);
                
                buf.append(')');
            }
            
            buf.append(" translation</a:name>\n\n");
        }
        
        buf.append("  <a:version>");
        buf.append(Edition.getVersionString());
        buf.append("</a:version>\n\n");
        
        if (author != null) {
            buf.append("  <a:author>");
            
            // An "<html>" author is inserted as raw markup after removing the prefix and trimming.
            // A "mailto:" author becomes a link whose visible text is rewritten below. Any other
            // author is escaped as text.
            if (author.startsWith("<html>")) {
                buf.append(author.substring(6).trim());
            } else if (author.startsWith("mailto:")) {
                buf.append("<a href=\"");
                XMLText.escapeXML(author, buf);
                buf.append("\">");
                obfuscateMailto(author, buf);
                buf.append("</a>");
            } else {
                XMLText.escapeXML(author, buf);
            }
            
            buf.append("</a:author>\n\n");
        }
        
        buf.append("  <a:date>");
        buf.append(dateFormat.format(new Date()));
        buf.append("</a:date>\n\n");
        
        buf.append("  <a:xxeVersion>");
        buf.append(Edition.getVersionString());
        buf.append('+');
        buf.append("</a:xxeVersion>\n");
        
        buf.append("</a:addon>\n");
        
        return buf.toString();
    }

    /**
     * Drops the seven-character "mailto:" prefix, then writes every '@' as " AT " and every '.' as
     * " DOT ", escaped for XML.
     */
    private static void obfuscateMailto(String mailto, StringBuilder buf) {
        String humanReadable = mailto.substring(7);
        humanReadable = StringUtil.replaceAll(humanReadable, "@", " AT ");
        humanReadable = StringUtil.replaceAll(humanReadable, ".", " DOT ");
        XMLText.escapeXML(humanReadable, buf);
    }
}
