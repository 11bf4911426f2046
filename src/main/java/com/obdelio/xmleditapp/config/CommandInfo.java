/*
 * Holds the user-defined commands of a configuration, keyed by expanded command name, and converts
 * them between configuration XML and live command objects. load reads one command element at a
 * time and sends its first child to a parser for a macro, a process, a Java class name or a menu.
 * It stores the resulting Entry, replacing any earlier entry with the same name. registerCommands
 * turns the stored entries into Command objects for Commands.register, and translate rewrites
 * user-visible labels in place. save writes the entries back in name order through helpers that
 * mirror the parsers and leave out attributes equal to the parser's default.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.toxml.process.xpscript.Script;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.cmd.process.AlternateResource;
import com.obdelio.xmleditapp.cmd.process.ConvertImageItem;
import com.obdelio.xmleditapp.cmd.process.CopyDocumentItem;
import com.obdelio.xmleditapp.cmd.process.CopyItem;
import com.obdelio.xmleditapp.cmd.process.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.cmd.process.DeleteItem;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.JarItem;
import com.obdelio.xmleditapp.cmd.process.MkdirItem;
import com.obdelio.xmleditapp.cmd.process.PostItem;
import com.obdelio.xmleditapp.cmd.process.PrintItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.ProcessFOItem;
import com.obdelio.xmleditapp.cmd.process.ReadItem;
import com.obdelio.xmleditapp.cmd.process.RmdirItem;
import com.obdelio.xmleditapp.cmd.process.ShellItem;
import com.obdelio.xmleditapp.cmd.process.SubProcessItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.cmd.process.UploadItem;
import com.obdelio.xmleditapp.cmd.process.ZipItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements custom user commands.
 * <p>
 * This class handles two distinct cases:
 * <ol>
 * <li>it <em>loads</em> command entries, then creates command objects and
 * registers them with Commands.register(String, Command).
 * <li>it <em>saves</em> command entries:
 * CommandInfo(Entry[]).save(Element) where Entry may
 * reference existing command objects (only their name is
 * needed in this case).
 * </ol>
 */
public final class CommandInfo extends Info {
    /**
     * One stored command: its name plus one payload field that decides how registerCommands builds
     * the command and which child element save writes. Entries sort by name alone, which gives
     * save a stable output order.
     */
    public static final class Entry implements Comparable<Entry> {
        /**
         * Command name.
         */
        public String commandName;

        /**
         * Fully qualified Java class name.
         * Mutually exclusive with {@link #macroCommand},
         * {@link #processCommand}, and {@link #commandMenu}.
         */
        public String className;

        /**
         * Macro.
         * Mutually exclusive with {@link #className},
         * {@link #processCommand}, and {@link #commandMenu}.
         */
        public MacroCommand macroCommand;

        /**
         * Process command.
         * Mutually exclusive with {@link #className},
         * {@link #macroCommand}, and {@link #commandMenu}.
         */
        public ProcessCommand processCommand;

        /**
         * Menu, command group, or popup command group.
         * <p>
         * Mutually exclusive with {@link #className},
         * {@link #macroCommand}, and {@link #processCommand}.
         */
        public BindingSpec.Menu commandMenu;

        /**
         * Each public constructor sets the name and only one of the four payload fields, leaving
         * the other three null.
         */
        public Entry(String commandName, String className) {
            this.commandName = commandName;
            this.className = className;
        }

        public Entry(String commandName, MacroCommand macroCommand) {
            this.commandName = commandName;
            this.macroCommand = macroCommand;
        }

        public Entry(String commandName, ProcessCommand processCommand) {
            this.commandName = commandName;
            this.processCommand = processCommand;
        }

        public Entry(String commandName, BindingSpec.Menu commandMenu) {
            this.commandName = commandName;
            this.commandMenu = commandMenu;
        }

        /**
         * Used only by load, which fills in the name and payload field by field after checking the
         * command element.
         */
        private Entry() {
        }

        @Override
        public int compareTo(Entry other) {
            // Orders by String.compareTo, a comparison of UTF-16 code units, so uppercase sorts
            // before lowercase: "Zoom" comes before "apply" because 'Z' has a lower code than 'a'.
            return this.commandName.compareTo(other.commandName);
        }
    }

    /**
     * Zero-length array given to toArray so the result is typed Entry[]; when the map is empty the
     * array fits, so toArray returns this shared instance itself.
     */
    public static final Entry[] NO_ENTRIES = new Entry[0];

    /**
     * Key is command name, an expanded name. Value is Entry.
     */
    private HashMap<String,Entry> nameToEntry;

    /**
     * Starts with an empty map; load then adds one entry per command element that passes
     * validation.
     */
    public CommandInfo() {
        this(null);
    }

    /**
     * Indexes the given entries by name; a later entry with the same name replaces an earlier one,
     * and a null array yields an empty map. The Entry objects are stored as passed in, not
     * duplicated.
     */
    public CommandInfo(Entry[] entries) {
        this.nameToEntry = new HashMap<String,Entry>();

        if (entries != null) {
            for (Entry entry : entries) {
                nameToEntry.put(entry.commandName, entry);
            }
        }
    }

    @Override
    public CommandInfo copy() {
        // The new map holds the same Entry objects, so a label rewritten by translate, or a field
        // set directly on an Entry, shows in both the original and the copy.
        return new CommandInfo(getEntries());
    }

    public Entry[] getEntries() {
        // Returns the entries in HashMap iteration order, which is unspecified; save sorts this
        // array before writing. A new array is built on each call except in the empty case
        // described at NO_ENTRIES.
        return nameToEntry.values().toArray(NO_ENTRIES);
    }

    public void registerCommands() {
        // Registers without collecting failures, so a class entry that cannot be instantiated is
        // skipped with no message.
        registerCommands(null);
    }

    /**
     * When errors is non-null, one message is added per entry that cannot be built; a failing
     * entry is skipped and the remaining entries are still registered.
     */
    public void registerCommands(List<String> errors) {
        // Register non-menu (i.e macro, process or class) commands first,
        // then menu commands.

        for (Entry entry : nameToEntry.values()) {
            String name = entry.commandName;

            // In this pass the payload precedence is macro, then process, then class name; a menu
            // entry has all three null, so command stays null and the entry is left for the second
            // loop.
            Command command = entry.macroCommand;
            if (command == null) {
                command = entry.processCommand;
                if (command == null && entry.className != null) {
                    // Loads the class and calls its no-argument constructor. Any Throwable is
                    // caught here and reported instead of propagated: a class that cannot be found
                    // or instantiated, or one that is not a Command and fails the cast.
                    try {
                        command = (Command)
                            Class.forName(entry.className).newInstance();
                    } catch (Throwable th) {
                        if (errors != null) {
                            errors.add(Msg.msg("cannotRegisterCommand",
                                               name, ThrowableUtil.reason(th)));
                        }
                    }
                }
            }

            // Only built commands are registered; a failed class entry leaves command null and
            // registers nothing.
            if (command != null) {
                Commands.register(name, command);
            }
        }

        // Because this loop runs after the one above, every macro, process and class command of
        // this info is already registered when any CommandMenu is constructed.
        for (Entry entry : nameToEntry.values()) {
            String name = entry.commandName;

            if (entry.commandMenu != null) {
                try {
                    // Menu construction is wrapped per entry, so an exception from one menu is
                    // reported and the remaining menus are still registered.
                    Command command = new CommandMenu(entry.commandMenu);
                    Commands.register(name, command);
                } catch (Exception ex) {
                    if (errors != null) {
                        errors.add(Msg.msg("cannotRegisterCommand",
                                           name, ThrowableUtil.reason(ex)));
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------

    public static final Name ADD_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "add");
    /**
     * The parsers compare element names to these constants with ==, so a match depends on Name.get
     * yielding the same instance for the same namespace and local name; all element names sit in
     * the configuration namespace.
     */
    public static final Name ALTERNATE_STYLESHEET_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "alternateStylesheet");
    public static final Name ALTERNATE_STYLESHEETS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "alternateStylesheets");
    public static final Name ALTERNATE_RESOURCE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "alternateResource");
    public static final Name ALTERNATE_RESOURCES_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "alternateResources");
    public static final Name ARGUMENT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "argument");
    public static final Name ATTRIBUTE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "attribute");
    public static final Name CONVERT_IMAGE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "convertImage");
    public static final Name COPY_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "copy");
    public static final Name COPY_DOCUMENT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "copyDocument");
    public static final Name COPY_FILES_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "copyFiles");
    public static final Name COPY_FILE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "copyFile");
    public static final Name COPY_PROCESS_RESOURCES_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "copyProcessResources");
    public static final Name DELETE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "delete");
    public static final Name DOCUMENTATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "documentation");
    public static final Name EXTRACT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "extract");

    public static final Name CHOICE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "choice");
    public static final Name COMMAND_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "command");
    public static final Name FAIL_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "fail");
    public static final Name FIELD_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "field");
    public static final Name FILE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "file");
    public static final Name GET_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "get");
    public static final Name INFO_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "info");
    public static final Name INVOKE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "invoke");

    public static final Name JAR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "jar");
    public static final Name LABEL_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "label");
    public static final Name MACRO_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "macro");
    public static final Name MANIFEST_FILE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "manifestFile");
    public static final Name MANIFEST_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "manifest");
    public static final Name MATCH_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "match");
    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name MKDIR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mkdir");
    public static final Name PASS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "pass");
    public static final Name POST_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "post");
    public static final Name PRINT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "print");
    public static final Name PROCESS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "process");
    public static final Name PROCESS_FO_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "processFO");
    public static final Name PROCESSING_INSTRUCTION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "processingInstruction");
    public static final Name READ_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "read");
    public static final Name RESOURCES_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "resources");
    public static final Name RMDIR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "rmdir");
    public static final Name SEQUENCE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "sequence");
    public static final Name SCRIPT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "script");
    public static final Name SET_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "set");
    public static final Name SHELL_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "shell");
    public static final Name TEST_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "test");
    public static final Name TRANSFORM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "transform");
    public static final Name UPLOAD_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "upload");
    public static final Name USAGE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "usage");
    public static final Name SUB_PROCESS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "subProcess");

    public static final Name VALUE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "value");
    public static final Name ZIP_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "zip");

    //-- Attributes

    public static final Name ANTI_PATTERN_ATTRIBUTE =
        Name.get(Namespace.NONE, "antiPattern");
    /**
     * Attribute names are in no namespace, as unprefixed attributes are in XML namespaces, and are
     * compared with == like the element names.
     */
    public static final Name ARCHIVE_ATTRIBUTE =
        Name.get(Namespace.NONE, "archive");
    public static final Name BASE_ATTRIBUTE =
        Name.get(Namespace.NONE, "base");
    public static final Name BASE_DIR_ATTRIBUTE =
        Name.get(Namespace.NONE, "baseDir");
    public static final Name BASE_NAME_ATTRIBUTE =
        Name.get(Namespace.NONE, "baseName");
    public static final Name CACHE_STYLESHEET_ATTRIBUTE =
        Name.get(Namespace.NONE, "cacheStylesheet");
    public static final Name COMMAND_ATTRIBUTE =
        Name.get(Namespace.NONE, "command");
    public static final Name CONTENT_TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "contentType");
    public static final Name CONTEXT_ATTRIBUTE =
        Name.get(Namespace.NONE, "context");
    public static final Name COPY_TO_ATTRIBUTE =
        Name.get(Namespace.NONE, "copyTo");
    public static final Name DATA_ATTRIBUTE =
        Name.get(Namespace.NONE, "data");
    public static final Name DATA_TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "dataType");
    public static final Name DEBUG_ATTRIBUTE =
        Name.get(Namespace.NONE, "debug");
    public static final Name DIR_ATTRIBUTE =
        Name.get(Namespace.NONE, "dir");
    public static final Name ENCODING_ATTRIBUTE =
        Name.get(Namespace.NONE, "encoding");
    public static final Name EXPRESSION_ATTRIBUTE =
        Name.get(Namespace.NONE, "expression");
    public static final Name EXTENSION_ATTRIBUTE =
        Name.get(Namespace.NONE, "extension");
    public static final Name FILES_ATTRIBUTE =
        Name.get(Namespace.NONE, "files");
    public static final Name FILE_ATTRIBUTE =
        Name.get(Namespace.NONE, "file");
    public static final Name FORMAT_ATTRIBUTE =
        Name.get(Namespace.NONE, "format");
    public static final Name FROM_ATTRIBUTE =
        Name.get(Namespace.NONE, "from");
    public static final Name INDENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "indent");
    public static final Name QUIET_ATTRIBUTE =
        Name.get(Namespace.NONE, "quiet");
    public static final Name LABEL_ATTRIBUTE =
        Name.get(Namespace.NONE, "label");
    public static final Name LENIENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "lenient");
    public static final Name MATCH_ATTRIBUTE =
        Name.get(Namespace.NONE, "match");
    public static final Name METHOD_ATTRIBUTE =
        Name.get(Namespace.NONE, "method");
    public static final Name PARAMETER_ATTRIBUTE =
        Name.get(Namespace.NONE, "parameter");
    public static final Name PATTERN_ATTRIBUTE =
        Name.get(Namespace.NONE, "pattern");
    public static final Name PLAIN_STRING_ATTRIBUTE =
        Name.get(Namespace.NONE, "plainString");
    public static final Name PRESERVE_INCLUSIONS_ATTRIBUTE =
        Name.get(Namespace.NONE, "preserveInclusions");
    public static final Name PROCESSOR_ATTRIBUTE =
        Name.get(Namespace.NONE, "processor");
    public static final Name PRINTER_ATTRIBUTE =
        Name.get(Namespace.NONE, "printer");
    public static final Name TO_ATTRIBUTE =
        Name.get(Namespace.NONE, "to");
    public static final Name TO_DIR_ATTRIBUTE =
        Name.get(Namespace.NONE, "toDir");
    public static final Name TRACE_ATTRIBUTE =
        Name.get(Namespace.NONE, "trace");
    public static final Name URL_ATTRIBUTE =
        Name.get(Namespace.NONE, "url");

    public static final Name READ_RESPONSE_ATTRIBUTE =
        Name.get(Namespace.NONE, "readResponse");
    public static final Name RECURSE_ATTRIBUTE =
        Name.get(Namespace.NONE, "recurse");
    public static final Name REFERENCE_AS_ATTRIBUTE =
        Name.get(Namespace.NONE, "referenceAs");
    public static final Name REPEATABLE_ATTRIBUTE =
        Name.get(Namespace.NONE, "repeatable");
    public static final Name RESOURCES_ATTRIBUTE =
        Name.get(Namespace.NONE, "resources");
    public static final Name SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE =
        Name.get(Namespace.NONE, "saveCharsAsEntityRefs");
    public static final Name SELECTION_ATTRIBUTE =
        Name.get(Namespace.NONE, "selection");
    public static final Name SHOW_PROGRESS_ATTRIBUTE =
        Name.get(Namespace.NONE, "showProgress");
    public static final Name SKIP_ATTRIBUTE =
        Name.get(Namespace.NONE, "skip");
    public static final Name STORE_ATTRIBUTE =
        Name.get(Namespace.NONE, "store");
    public static final Name STYLESHEET_ATTRIBUTE =
        Name.get(Namespace.NONE, "stylesheet");
    public static final Name UNDOABLE_ATTRIBUTE =
        Name.get(Namespace.NONE, "undoable");
    public static final Name TARGET_ATTRIBUTE =
        Name.get(Namespace.NONE, "target");
    public static final Name VARIABLE_ATTRIBUTE =
        Name.get(Namespace.NONE, "variable");
    public static final Name VERSION_ATTRIBUTE =
        Name.get(Namespace.NONE, "version");
    public static final Name VALUE_ATTRIBUTE =
        Name.get(Namespace.NONE, "value");
    public static final Name XPATH_ATTRIBUTE =
        Name.get(Namespace.NONE, "xpath");

    public static final Name INCLUDE_ATTRIBUTE =
        Name.get(Namespace.NONE, "include");
    public static final Name EXCLUDE_ATTRIBUTE =
        Name.get(Namespace.NONE, "exclude");
    public static final Name RESOLVE_ATTRIBUTE =
        Name.get(Namespace.NONE, "resolve");

    //----------------------------------------------------------------------

    @Override
    public boolean load(Element info, LoadContext context,
                        List<LoadError> errors) {
        // Builds the entry step by step; nothing reaches nameToEntry unless both the name and one
        // payload field are valid.
        Entry entry = new Entry();

        // The name attribute is expanded through the load context; null means it is absent or
        // invalid, and the whole command element is rejected.
        entry.commandName = InfoUtil.getExpandedName(info, NAME_ATTRIBUTE, context);
        if (entry.commandName == null) {
            LoadError.add(errors, info, "missingOrInvalidAttribute", "name");
            return false;
        }

        // Only the first child element decides the payload kind; later child elements are not
        // examined here.
        Element child = info.getChildElement(0);
        if (child != null) {
            Name childName = child.getName();

            // A failing macro or process parser adds its own error and returns null, which leaves
            // every payload field null, so the generic invalidElement error below is added too.
            if (childName == MACRO_ELEMENT) {
                entry.macroCommand = parseMacro(child, context, errors);
            } else if (childName == CLASS_ELEMENT) {
                // Class name text is trimmed with String.trim, and blank text becomes null, which
                // fails the payload check below.
                String className = child.getText();
                if (className != null) {
                    className = className.trim();
                    if (className.length() == 0) {
                        className = null;
                    }
                }

                entry.className = className;
            } else if (childName == PROCESS_ELEMENT) {
                entry.processCommand = parseProcess(child, context, errors);
            } else if (childName == MENU_ELEMENT ||
                       childName == INCLUDE_ELEMENT) {
                // Both menu forms fill commandMenu: an include child goes through
                // InfoUtil.includeMenu, an inline menu through InfoUtil.parseMenu.
                if (childName == INCLUDE_ELEMENT)
                    entry.commandMenu = InfoUtil.includeMenu(child, context, errors);
                else
                    entry.commandMenu = InfoUtil.parseMenu(child, context, errors);
            }
        }

        // Reached with every field null when there is no child element, when its name is none of
        // the recognised kinds, or when its parser returned null.
        if (entry.className == null &&
            entry.macroCommand == null &&
            entry.processCommand == null &&
            entry.commandMenu == null) {
            LoadError.add(errors, info, "invalidElement", "command");
            return false;
        }

        // A second command element with the same expanded name replaces the first one.
        nameToEntry.put(entry.commandName, entry);
        return true;
    }

    /**
     * Converts a process element into its steps in document order plus an optional info block. An
     * unknown or invalid child makes the whole process null, and so does a process with no steps.
     */
    private static ProcessCommand parseProcess(Element processElement,
                                               LoadContext context,
                                               List<LoadError> errors) {
        // showProgress defaults to true and debug to false; saveProcess writes each attribute only
        // when its value differs from these defaults.
        boolean showProgress = processElement.getBooleanAttribute(
            SHOW_PROGRESS_ATTRIBUTE, true);
        boolean debug = processElement.getBooleanAttribute(
            DEBUG_ATTRIBUTE, false);

        ProcessCommand.Info info = null;
        ArrayList<ProcessCommandItem> items = new ArrayList<ProcessCommandItem>();

        for (Node node = processElement.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            // Text, comments and other non-element nodes between steps are skipped.
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            Name childName = child.getName();

            // The info block may sit anywhere among the steps, but a second one rejects the
            // process.
            if (childName == INFO_ELEMENT) {
                if (info != null) {
                    LoadError.add(errors, processElement, "multipleChild", "info");
                    return null;
                }

                info = parseProcessInfo(child, errors);
                if (info == null) return null;

                continue;
            }

            ProcessCommandItem item = null;

            // mkdir and rmdir need a dir that is non-empty after trimming; otherwise item stays
            // null and the invalidElement error below is reported.
            if (childName == MKDIR_ELEMENT) {
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String path = getSubstAttribute(child, DIR_ATTRIBUTE, null);
                if (path != null && path.length() > 0)
                    item = new MkdirItem(path, quiet);
            } else if (childName == RMDIR_ELEMENT) {
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String path = getSubstAttribute(child, DIR_ATTRIBUTE, null);
                if (path != null && path.length() > 0)
                    item = new RmdirItem(path, quiet);
            } else if (childName == DELETE_ELEMENT) {
                // recurse and quiet default to false; files is the only required attribute of
                // delete.
                boolean recurse = child.getBooleanAttribute(RECURSE_ATTRIBUTE, false);
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String files = getSubstAttribute(child, FILES_ATTRIBUTE, null);
                if (files != null && files.length() > 0)
                    item = new DeleteItem(files, recurse, quiet);
            } else if (childName == COPY_ELEMENT) {
                // copy needs both files and to after trimming; the flags default to false.
                boolean recurse = child.getBooleanAttribute(RECURSE_ATTRIBUTE, false);
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String files = getSubstAttribute(child, FILES_ATTRIBUTE, null);
                String to = getSubstAttribute(child, TO_ATTRIBUTE, null);
                if (files != null && files.length() > 0 &&
                    to != null && to.length() > 0)
                    item = new CopyItem(files, to, recurse, quiet);
            } else if (childName == READ_ELEMENT) {
                String file = getSubstAttribute(child, FILE_ATTRIBUTE, null);

                // encoding has a null default, but the check below treats a missing encoding as
                // invalid, so read always needs it.
                String encoding = child.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);

                // Besides a non-empty file, encoding must be present; the reserved value "default"
                // is stored as a null encoding, and saveReadItem turns null back into "default".
                if (file != null && file.length() > 0 && encoding != null) {
                    if ("default".equals(encoding))
                        // Exceptional value.
                        encoding = null;

                    item = new ReadItem(file, encoding);
                }
            } else if (childName == PRINT_ELEMENT) {
                // print needs both printer and file to be non-empty.
                String printer = getSubstAttribute(child, PRINTER_ATTRIBUTE, null);
                String file = getSubstAttribute(child, FILE_ATTRIBUTE, null);
                if (printer != null && printer.length() > 0 &&
                    file != null && file.length() > 0)
                    item = new PrintItem(printer, file);
            } else if (childName == SHELL_ELEMENT) {
                String command = getSubstAttribute(child, COMMAND_ATTRIBUTE, null);
                if (command != null && command.length() > 0) {
                    // A platform value not listed in PLATFORM_ATTRIBUTE_VALUES is reset to null
                    // here.
                    String platform = child.getTokenAttribute(PLATFORM_ATTRIBUTE, null);
                    if (platform != null && !StringList.contains(PLATFORM_ATTRIBUTE_VALUES, platform))
                        platform = null;

                    // Accepts a listed platform or no platform attribute at all. A present but
                    // unlisted value leaves item null, so it reports invalidElement instead of
                    // running on every platform.
                    if (platform != null || !child.hasAttribute(PLATFORM_ATTRIBUTE))
                        item = new ShellItem(command, platform);
                }
            } else if (childName == INVOKE_ELEMENT) {
                // method is a token; the arguments are the texts of the argument children in
                // order.
                String methodName = child.getTokenAttribute(METHOD_ATTRIBUTE, null);

                if (methodName != null && methodName.length() > 0) {
                    String[] arguments = parseInvokeArguments(child);

                    // A null array means a non-argument child or an argument without text, and
                    // item stays null.
                    if (arguments != null) {
                        // The InvokeItem constructor may throw NoSuchMethodException; that is
                        // reported against the method attribute, and because item stays null the
                        // invalidElement error is added as well.
                        try {
                            item = new InvokeItem(methodName, arguments);
                        } catch (NoSuchMethodException ex) {
                            LoadError.add(errors, child, "invalidAttribute2",
                                "method", ex.getMessage());
                        }
                    }
                }
            } else if (childName == COPY_DOCUMENT_ELEMENT) {
                // These helpers return null on failure, and only some add a specific error first,
                // so the invalidElement error below is the one message every failed step gets.
                item = parseCopyDocumentItem(child, errors);
            } else if (childName == COPY_PROCESS_RESOURCES_ELEMENT) {
                item = parseCopyProcessResourcesItem(child, errors);
            } else if (childName == UPLOAD_ELEMENT) {
                item = parseUploadItem(child);
            } else if (childName == TRANSFORM_ELEMENT) {
                item = parseTransformItem(child, errors);
            } else if (childName == PROCESS_FO_ELEMENT) {
                item = parseProcessFOItem(child);
            } else if (childName == CONVERT_IMAGE_ELEMENT) {
                item = parseConvertImageItem(child);
            } else if (childName == ZIP_ELEMENT) {
                // zip and jar share one parser; the flag turns on the manifest children that only
                // jar accepts.
                item = parseZipItem(child, false);
            } else if (childName == JAR_ELEMENT) {
                item = parseZipItem(child, true);
            } else if (childName == POST_ELEMENT) {
                item = parsePostItem(child);
            } else if (childName == SUB_PROCESS_ELEMENT) {
                // The sub-process name is required and is trimmed like other substituted
                // attributes.
                String commandName = getSubstAttribute(child, NAME_ATTRIBUTE, null);
                if (commandName != null && commandName.length() > 0) {
                    // For example a name "$c-build" in a configuration named "demo" becomes
                    // "demo-build". With no configuration, or one without a name, the $c is kept
                    // as written.
                    if (commandName.indexOf("$c") >= 0) {
                        // "$c" is replaced by the configuration name.

                        String configurationName = null;
                        if (context.config != null)
                            configurationName = context.config.getName();

                        if (configurationName != null)
                            commandName = StringUtil.replaceAll(
                                commandName, "$c", configurationName);
                    }

                    // The parameter is not read using getSubstAttribute.
                    String commandParameter = child.getAttribute(PARAMETER_ATTRIBUTE);
                    if (commandParameter != null)
                        commandParameter = trimWhiteSpace(commandParameter);

                    // The parameter may be null; SubProcessItem gets the substituted name, which
                    // is also what saveSubProcessItem writes back later.
                    item = new SubProcessItem(commandName, commandParameter);
                }
            } else {
                // An unknown step name ends parsing at once, with its local name in the message.
                LoadError.add(errors, child, "unknownElement", childName.localPart);
                return null;
            }

            // Covers every recognised step whose attributes failed the checks above or whose
            // helper returned null.
            if (item == null) {
                LoadError.add(errors, child, "invalidElement", childName.localPart);
                return null;
            }

            items.add(item);
        }

        // At least one step is required; a process holding only an info block is rejected.
        int numItems = items.size();
        if (numItems == 0) {
            LoadError.add(errors, processElement, "invalidElement", "process");
            return null;
        }

        ProcessCommandItem[] itemArray = new ProcessCommandItem[numItems];
        items.toArray(itemArray);

        // The element's base URL is stored with the steps, the flags and the info.
        return new ProcessCommand(itemArray, showProgress,
                                  processElement.getBaseURL(), debug, info);
    }

    /**
     * Returns the attribute with XML whitespace removed from both ends, or defaultValue unchanged
     * when the attribute is absent. A present but blank attribute gives an empty string, which
     * callers check apart from null: dir="  " gives "" and the mkdir branch rejects it.
     */
    private static final String getSubstAttribute(Element element,
                                                  Name name,
                                                  String defaultValue) {
        String s = element.getAttribute(name);
        if (s != null) s = trimWhiteSpace(s);
        else s = defaultValue;
        return s;
    }

    //-- ProcessCommand.Info

    private static final ProcessCommand.Info parseProcessInfo(
        Element info, List<LoadError> errors) {
        // Only usage children are allowed; a repeated usage overwrites the earlier one.
        ProcessCommand.Info result = new ProcessCommand.Info();

        for (Node node = info.getFirstChild(); node != null;
             node = node.getNextSibling()) {

            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            Name childName = child.getName();

            if (childName == USAGE_ELEMENT) {
                String usage = child.getText();
                // Null text is an error, while text that trims to nothing is accepted and leaves
                // usage null.
                if (usage == null) {
                    LoadError.add(errors, child, "invalidElement", "usage");
                    return null;
                }

                result.usage = trimWhiteSpace(usage);
                if (result.usage.length() == 0)
                    result.usage = null;
            } else {
                LoadError.add(errors, child, "unknownElement", childName.localPart);
                return null;
            }
        }

        return result;
    }

    /**
     * Strips leading and trailing characters for which XMLText.isXMLSpace is true. For "\t ab \n",
     * begin stops at 2 and end at 3, giving substring(2, 4) = "ab".
     */
    private static final String trimWhiteSpace(String s) {
        int length = s.length();

        int begin;
        for (begin = 0; begin < length; ++begin) {
            if (!XMLText.isXMLSpace(s.charAt(begin)))
                break;
        }

        int end;
        // The backward scan stops at begin, so for all-space input end ends up at begin - 1.
        for (end = length - 1; end >= begin; --end) {
            if (!XMLText.isXMLSpace(s.charAt(end)))
                break;
        }

        String result;
        // begin > end only for empty or all-space input: "   " gives begin 3 and end 2 and returns
        // "". A string with nothing to strip is returned as the same instance.
        if (begin <= end) {
            if (begin == 0 && end == (length - 1))
                result = s;
            else result = s.substring(begin, end + 1);
        } else result = "";

        return result;
    }

    //-- Copy document

    private static final CopyDocumentItem parseCopyDocumentItem(
        Element copyDocument, List<LoadError> errors) {
        // Returns null for any invalid attribute or child without adding an error of its own; only
        // parseExtractSpec adds one, and the caller then reports invalidElement.
        ArrayList<CopyDocumentItem.ResourcesAction> resourceActions =
            new ArrayList<CopyDocumentItem.ResourcesAction>();
        ArrayList<CopyDocumentItem.ExtractSpec> extractSpecs =
            new ArrayList<CopyDocumentItem.ExtractSpec>();

        // The four flags default to false and encoding defaults to UTF-8; saveCopyDocumentItem
        // writes each only when it differs from these defaults.
        boolean selection = copyDocument.getBooleanAttribute(
            SELECTION_ATTRIBUTE, false);

        boolean preserveInclusions = copyDocument.getBooleanAttribute(
            PRESERVE_INCLUSIONS_ATTRIBUTE, false);

        boolean saveCharsAsEntityRefs = copyDocument.getBooleanAttribute(
            SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, false);

        boolean indent = copyDocument.getBooleanAttribute(
            INDENT_ATTRIBUTE, false);

        String encoding = copyDocument.getTokenAttribute(
            ENCODING_ATTRIBUTE, "UTF-8");

        // The destination path is required.
        String to = getSubstAttribute(copyDocument, TO_ATTRIBUTE, null);
        if (to == null || to.length() == 0)
            return null;

        for (Node node = copyDocument.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();

            if (elementName == RESOURCES_ELEMENT) {
                // include and exclude are optional lists, which the saver writes back joined by
                // single spaces; match is required, and copyTo or referenceAs, if present, must
                // not be blank.
                String[] include = element.getListAttribute(INCLUDE_ATTRIBUTE, null);
                String[] exclude = element.getListAttribute(EXCLUDE_ATTRIBUTE, null);

                String match = getSubstAttribute(element, MATCH_ATTRIBUTE, null);
                if (match == null || match.length() == 0)
                    return null;

                boolean resolve = element.getBooleanAttribute(RESOLVE_ATTRIBUTE, false);

                String copyTo = getSubstAttribute(element, COPY_TO_ATTRIBUTE, null);
                if (copyTo != null && copyTo.length() == 0)
                    return null;

                String referenceAs = getSubstAttribute(element, REFERENCE_AS_ATTRIBUTE, null);
                if (referenceAs != null && referenceAs.length() == 0)
                    return null;

                resourceActions.add(new CopyDocumentItem.ResourcesAction(
                    include, exclude, match, resolve, copyTo, referenceAs));
            } else if (elementName == EXTRACT_ELEMENT) {
                // parseExtractSpec adds its own error, and the whole item then fails.
                CopyDocumentItem.ExtractSpec spec = parseExtractSpec(element, errors);
                if (spec == null)
                    return null;

                extractSpecs.add(spec);
            } else {
                // Any child other than resources or extract rejects the item.
                return null;
            }
        }

        // An empty list becomes a null array rather than a zero-length one; the saver tests for
        // null before writing these children.
        CopyDocumentItem.ExtractSpec[] extractSpecArray = null;
        int n = extractSpecs.size();
        if (n > 0) {
            extractSpecArray = new CopyDocumentItem.ExtractSpec[n];
            extractSpecs.toArray(extractSpecArray);
        }

        CopyDocumentItem.ResourcesAction[] resourceActionArray = null;
        n = resourceActions.size();
        if (n > 0) {
            resourceActionArray = new CopyDocumentItem.ResourcesAction[n];
            resourceActions.toArray(resourceActionArray);
        }

        // Duplicate IDs are not filtered: the SaveOptions default.
        return new CopyDocumentItem(
            selection, preserveInclusions, false, saveCharsAsEntityRefs, indent,
            encoding, to, extractSpecArray, resourceActionArray);
    }

    /**
     * Checks one extract element and adds a specific error for each failure before returning null.
     */
    private static final CopyDocumentItem.ExtractSpec parseExtractSpec(
        Element extract, List<LoadError> errors) {
        XPath xpath = null;
        {
            // The expression is parsed with the extract element as its context; null means the
            // attribute is absent or unparsable.
            String s = extract.getAttribute(XPATH_ATTRIBUTE);
            if (s != null)
                xpath = XPath.fromString(s, extract);

            if (xpath == null) {
                LoadError.add(errors, extract, "missingOrInvalidAttribute", "xpath");
                return null;
            }
        }

        // Without dataType the type stays UNSPECIFIED, which saveExtractSpec writes back as no
        // attribute. A present value must be one of the four exact, case-sensitive spellings, so
        // "xml" is rejected.
        ResourceType resourceType = ResourceType.UNSPECIFIED;
        if (extract.hasAttribute(DATA_TYPE_ATTRIBUTE)) {
            String dataType = extract.getTokenAttribute(DATA_TYPE_ATTRIBUTE, null);
            if ("anyURI".equals(dataType))
                resourceType = ResourceType.ANY_URI;
            else if ("hexBinary".equals(dataType))
                resourceType = ResourceType.HEX_BINARY;
            else if ("base64Binary".equals(dataType))
                resourceType = ResourceType.BASE64_BINARY;
            else if ("XML".equals(dataType))
                resourceType = ResourceType.XML;
            else {
                LoadError.add(errors, extract, "invalidAttribute", "dataType");
                return null;
            }
        }

        // toDir, baseName and extension are each optional, but a present value must not be blank.
        String toDir = getSubstAttribute(extract, TO_DIR_ATTRIBUTE, null);
        if (toDir != null && toDir.length() == 0) {
            LoadError.add(errors, extract, "invalidAttribute", "toDir");
            return null;
        }

        String baseName = getSubstAttribute(extract, BASE_NAME_ATTRIBUTE, null);
        if (baseName != null && baseName.length() == 0) {
            LoadError.add(errors, extract, "invalidAttribute", "baseName");
            return null;
        }

        String extension = getSubstAttribute(extract, EXTENSION_ATTRIBUTE, null);
        if (extension != null && extension.length() == 0) {
            LoadError.add(errors, extract, "invalidAttribute", "extension");
            return null;
        }

        // Exactly one child element is accepted. With none, or with two or more, all three results
        // stay null and the check below reports invalidElement.
        ProcessingInstruction addedPI = null;
        Attribute addedAttribute = null;
        Element replacementElement = null;

        // Only one addedPI or one addedAttribute or one replacementElement,
        // not a sequence.

        if (extract.getChildElementCount() == 1) {
            Element child = extract.getChildElement(0);
            Name childName = child.getName();

            // name must parse as a Name with the extract element as context, and value must be
            // present, though it may be empty.
            if (childName == ATTRIBUTE_ELEMENT) {
                String name = child.getAttribute(NAME_ATTRIBUTE);
                String value = child.getAttribute(VALUE_ATTRIBUTE);
                Name attrName = null;

                if (name == null ||
                    ((attrName = Name.parse(name, true, extract)) == null) ||
                    value == null) {
                    LoadError.add(errors, child, "invalidElement", "attribute");
                    return null;
                }

                addedAttribute = new Attribute(null, attrName, value);
            } else if (childName == PROCESSING_INSTRUCTION_ELEMENT) {
                String target = child.getAttribute(TARGET_ATTRIBUTE);
                String data = child.getAttribute(DATA_ATTRIBUTE);

                // target is trimmed with String.trim before the XMLText.isName check; data must be
                // present but may be empty.
                if (target == null || !XMLText.isName(target = target.trim()) ||
                    data == null) {
                    LoadError.add(errors, child, "invalidElement", "processingInstruction");
                    return null;
                }

                addedPI = new ProcessingInstruction(target, data);
            } else {
                // Any other single child is used as a replacement element, copied through
                // InfoUtil.copyTemplateElement.
                replacementElement = InfoUtil.copyTemplateElement(child);
            }
        }

        if (addedAttribute == null && addedPI == null && replacementElement == null) {
            LoadError.add(errors, extract, "invalidElement", "extract");
            return null;
        }

        return new CopyDocumentItem.ExtractSpec(
            xpath, resourceType, toDir, baseName, extension,
            addedPI, addedAttribute, replacementElement);
    }

    //-- Upload

    private static final UploadItem parseUploadItem(Element upload) {
        // base is required. Each copyFile child becomes a single-file action and each copyFiles a
        // pattern action, marked by the third constructor argument that saveUploadItem reads back
        // through isSingleFile. Any other child, a blank required attribute, or no actions gives
        // null with no error of its own.
        ArrayList<UploadItem.CopyAction> copyActions =
            new ArrayList<UploadItem.CopyAction>();

        String base = getSubstAttribute(upload, BASE_ATTRIBUTE, null);
        if (base == null || base.length() == 0)
            return null;

        for (Node node = upload.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();

            if (elementName == COPY_FILE_ELEMENT) {
                String file = getSubstAttribute(element, FILE_ATTRIBUTE, null);
                if (file == null || file.length() == 0)
                    return null;

                String to = getSubstAttribute(element, TO_ATTRIBUTE, null);
                if (to == null || to.length() == 0)
                    return null;

                copyActions.add(new UploadItem.CopyAction(file, to, true));
            } else if (elementName == COPY_FILES_ELEMENT) {
                String files = getSubstAttribute(element, FILES_ATTRIBUTE, null);
                if (files == null || files.length() == 0)
                    return null;

                String toDir = getSubstAttribute(element, TO_DIR_ATTRIBUTE, null);
                if (toDir == null || toDir.length() == 0)
                    return null;

                copyActions.add(new UploadItem.CopyAction(files, toDir, false));
            } else {
                return null;
            }
        }

        int numCopyActions = copyActions.size();
        if (numCopyActions == 0) {
            return null;
        }

        UploadItem.CopyAction[] copyActionArray = new UploadItem.CopyAction[numCopyActions];
        copyActions.toArray(copyActionArray);

        return new UploadItem(base, copyActionArray);
    }

    //-- Copy resources

    private static final CopyProcessResourcesItem parseCopyProcessResourcesItem(
        Element copyResources, List<LoadError> errors) {
        // Unlike most step parsers, this one reports missingAttribute naming the attribute, for
        // both resources and to.
        String source = getSubstAttribute(copyResources, RESOURCES_ATTRIBUTE, null);
        if (source == null || source.length() == 0) {
            LoadError.add(errors, copyResources, "missingAttribute", "resources");
            return null;
        }

        String to = getSubstAttribute(copyResources, TO_ATTRIBUTE, null);
        if (to == null || to.length() == 0) {
            LoadError.add(errors, copyResources, "missingAttribute", "to");
            return null;
        }

        // name is an optional NMTOKEN and may be null.
        String resourceName = copyResources.getNmtokenAttribute(NAME_ATTRIBUTE, null);

        CopyProcessResourcesItem.Info info = null;

        // Only the first child element is examined, and it must be info.
        Element child = copyResources.getChildElement(0);
        if (child != null) {
            if (child.getName() != INFO_ELEMENT) {
                LoadError.add(errors, child,
                              "unknownElement", child.getName().localPart);
                return null;
            }

            info = parseCopyProcessResourcesItemInfo(child, errors);
            if (info == null) return null;
        }

        return new CopyProcessResourcesItem(source, to, resourceName, info);
    }

    /**
     * alternateResource children are appended in document order to a growing array;
     * alternateResources sets a property name, and a repeat overwrites it.
     */
    private static final CopyProcessResourcesItem.Info parseCopyProcessResourcesItemInfo(
        Element info, List<LoadError> errors) {
        CopyProcessResourcesItem.Info result =
            new CopyProcessResourcesItem.Info();

        for (Node node = info.getFirstChild(); node != null;
             node = node.getNextSibling()) {

            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            Name childName = child.getName();

            if (childName == ALTERNATE_RESOURCE_ELEMENT) {
                AlternateResource alternateResource =
                    parseAlternateResource(child);
                // An invalid alternate resource is reported with the element's local name and
                // fails the whole info block.
                if (alternateResource == null) {
                    LoadError.add(errors, child, "invalidElement", childName.localPart);
                    return null;
                }

                if (result.alternateResourceList == null)
                    result.alternateResourceList =
                        new AlternateResource[] { alternateResource };
                else
                    result.alternateResourceList = ArrayUtil.
                        append(result.alternateResourceList, alternateResource);
            } else if (childName == ALTERNATE_RESOURCES_ELEMENT) {
                String property = child.getTokenAttribute(NAME_ATTRIBUTE, null);
                if (property == null || property.length() == 0) {
                    LoadError.add(errors, child, "missingAttribute", "name");
                    return null;
                }

                result.alternateResourcesProperty = property;
            } else {
                LoadError.add(errors, child, "unknownElement", childName.localPart);
                return null;
            }
        }

        return result;
    }

    /**
     * Needs a non-empty label token and location; the element's base URL is passed to the
     * AlternateResource constructor, and a MalformedURLException from it becomes null for the
     * caller to report.
     */
    private static final AlternateResource parseAlternateResource(Element alternateResource) {
        AlternateResource result = null;

        String label = alternateResource.getTokenAttribute(LABEL_ATTRIBUTE, null);

        String location = alternateResource.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

        if (label != null && label.length() > 0 &&
            location != null && location.length() > 0) {
            try {
                result = new AlternateResource(
                    label, location, alternateResource.getBaseURL());
            } catch (MalformedURLException ex) {
                result = null;
            }
        }

        return result;
    }

    //-- Transform

    private static final TransformItem parseTransformItem(
        Element transform, List<LoadError> errors) {
        // The stylesheet is required; this parser adds no error of its own, so failures surface as
        // invalidElement from parseProcess.
        String styleSheet = getSubstAttribute(transform, STYLESHEET_ATTRIBUTE, null);
        if (styleSheet == null || styleSheet.length() == 0)
            return null;

        // version defaults to "1.0", which saveTransformItem leaves out; a present but empty token
        // is rejected.
        String xsltVersion = transform.getTokenAttribute(VERSION_ATTRIBUTE, "1.0");
        if (xsltVersion != null && xsltVersion.length() == 0)
            return null;

        boolean cacheStyleSheet = transform.getBooleanAttribute(
            CACHE_STYLESHEET_ATTRIBUTE, false);

        // file and to are required; the pattern flag marks the input as a pattern instead of a
        // single path.
        String input = getSubstAttribute(transform, FILE_ATTRIBUTE, null);
        if (input == null || input.length() == 0)
            return null;

        String output = getSubstAttribute(transform, TO_ATTRIBUTE, null);
        if (output == null || output.length() == 0)
            return null;

        boolean inputIsPattern = transform.getBooleanAttribute(
            PATTERN_ATTRIBUTE, false);

        // One-slot array used as an output parameter: parseParameters may place an info element in
        // it, and that element is parsed once the parameters are read.
        Element[] info = new Element[1];

        String[] parameters = InfoUtil.parseParameters(transform, INFO_ELEMENT, info);
        // A null result from parseParameters fails the whole step.
        if (parameters == null)
            return null;

        TransformItem.Info transformItemInfo = null;
        if (info[0] != null) {
            transformItemInfo = parseTransformItemInfo(info[0], errors);
            if (transformItemInfo == null)
                return null;
        }

        return new TransformItem(styleSheet, xsltVersion,
            cacheStyleSheet, input, inputIsPattern, output,
            parameters, transformItemInfo);
    }

    /**
     * Reads label, documentation, alternate stylesheet entries and an alternate-stylesheets
     * property; any other child is an error.
     */
    private static final TransformItem.Info parseTransformItemInfo(
        Element info, List<LoadError> errors) {
        TransformItem.Info result = new TransformItem.Info();

        for (Node node = info.getFirstChild(); node != null;
             node = node.getNextSibling()) {

            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            Name childName = child.getName();

            // label text goes through XMLText.collapseWhiteSpace and documentation only through
            // trimWhiteSpace, which keeps its inner whitespace. Missing or blank text in either is
            // an error.
            boolean isLabel = (childName == LABEL_ELEMENT);

            if (isLabel || childName == DOCUMENTATION_ELEMENT) {
                String s = child.getText();
                if (s != null) {
                    if (isLabel)
                        s = XMLText.collapseWhiteSpace(s);
                    else
                        s = trimWhiteSpace(s);
                    if (s.length() == 0)
                        s = null;
                }

                if (s == null) {
                    LoadError.add(errors, child, "invalidElement", childName.localPart);
                    return null;
                }

                // A later label replaces an earlier one; documentation strings accumulate in
                // document order.
                if (isLabel)
                    result.label = s;
                else if (result.documentationList == null)
                    result.documentationList = new String[] { s };
                else
                    result.documentationList = StringList.append(
                        result.documentationList, s);
            } else if (childName == ALTERNATE_STYLESHEET_ELEMENT) {
                // Same rules as alternateResource: label and location are required, and a
                // malformed URL fails the info block.
                AlternateResource alternateResource =
                    parseAlternateResource(child);
                if (alternateResource == null) {
                    LoadError.add(errors, child, "invalidElement", childName.localPart);
                    return null;
                }

                if (result.alternateStyleSheetList == null)
                    result.alternateStyleSheetList =
                        new AlternateResource[] { alternateResource };
                else
                    result.alternateStyleSheetList = ArrayUtil.
                        append(result.alternateStyleSheetList, alternateResource);
            } else if (childName == ALTERNATE_STYLESHEETS_ELEMENT) {
                // The property name must be a non-empty token; a repeated element overwrites the
                // earlier name.
                String property = child.getTokenAttribute(NAME_ATTRIBUTE, null);
                if (property == null || property.length() == 0) {
                    LoadError.add(errors, child, "missingAttribute", "name");
                    return null;
                }

                result.alternateStyleSheetsProperty = property;
            } else {
                LoadError.add(errors, child, "unknownElement", childName.localPart);
                return null;
            }
        }

        return result;
    }

    //-- Process FO

    private static final ProcessFOItem parseProcessFOItem(Element processFO) {
        // processor, file and to are all required; failures return null without an error of their
        // own.
        String processorName = processFO.getTokenAttribute(PROCESSOR_ATTRIBUTE, null);
        if (processorName == null || processorName.length() == 0)
            return null;

        String input = getSubstAttribute(processFO, FILE_ATTRIBUTE, null);
        if (input == null || input.length() == 0)
            return null;

        String output = getSubstAttribute(processFO, TO_ATTRIBUTE, null);
        if (output == null || output.length() == 0)
            return null;

        Element[] fallback = new Element[1];

        // With PROCESS_FO_ELEMENT as second argument, parseParameters may put a nested element in
        // fallback[0]. It is parsed recursively, so fallbacks can chain to any depth, and one bad
        // fallback fails the whole step.
        String[] parameters = InfoUtil.parseParameters(processFO, PROCESS_FO_ELEMENT, fallback);
        if (parameters == null)
            return null;

        ProcessFOItem fallbackItem = null;
        if (fallback[0] != null) {
            fallbackItem = parseProcessFOItem(fallback[0]);
            if (fallbackItem == null)
                return null;
        }

        return new ProcessFOItem(processorName, input, output,
                                 parameters, fallbackItem);
    }

    //-- Convert image

    private static final ConvertImageItem parseConvertImageItem(Element convertImage) {
        // from and to are required; skip and format are optional lists written back joined by
        // spaces.
        String from = getSubstAttribute(convertImage, FROM_ATTRIBUTE, null);
        if (from == null || from.length() == 0)
            return null;

        String to = getSubstAttribute(convertImage, TO_ATTRIBUTE, null);
        if (to == null || to.length() == 0)
            return null;

        String[] skip = convertImage.getListAttribute(SKIP_ATTRIBUTE, null);
        String[] format = convertImage.getListAttribute(FORMAT_ATTRIBUTE, null);

        // No out-slot is given here, so only the parameter array is used; null still fails the
        // step.
        String[] parameters = InfoUtil.parseParameters(convertImage, null, null);
        if (parameters == null)
            return null;

        // lenient defaults to true, and saveConvertImageItem writes it only as "false".
        boolean lenient = convertImage.getBooleanAttribute(LENIENT_ATTRIBUTE, true);

        return new ConvertImageItem(from, skip, to, format,
                                    parameters, lenient);
    }

    //-- Zip or Jar

    private static final ZipItem parseZipItem(Element zipOrJar, boolean jar) {
        // The archive path is required for both zip and jar.
        String archive = getSubstAttribute(zipOrJar, ARCHIVE_ATTRIBUTE, null);
        if (archive == null || archive.length() == 0)
            return null;

        ArrayList<ZipItem.FileSet> fileSets = new ArrayList<ZipItem.FileSet>();
        String manifestFile = null;
        JarItem.ManifestAttribute[] manifestAttributes = null;

        for (Node node = zipOrJar.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();

            if (elementName == ADD_ELEMENT) {
                String files = getSubstAttribute(element, FILES_ATTRIBUTE, null);
                if (files == null || files.length() == 0)
                    return null;

                // baseDir defaults to "." when absent, and saveZipItem leaves it out when it
                // equals ".", so the value survives a save and reload. A present but blank baseDir
                // is rejected.
                String baseDir = getSubstAttribute(element, BASE_DIR_ATTRIBUTE, ".");
                if (baseDir == null || baseDir.length() == 0)
                    return null;

                boolean store = element.getBooleanAttribute(STORE_ATTRIBUTE, false);

                fileSets.add(new ZipItem.FileSet(files, baseDir, store));
            } else if (elementName == MANIFEST_FILE_ELEMENT && jar) {
                if (manifestFile != null || manifestAttributes != null)
                    return null;

                String text = element.getText();
                // The manifest file text is trimmed and must not be blank; the assignment inside
                // the condition keeps the trimmed value.
                if (text == null || (manifestFile = trimWhiteSpace(text)).length() == 0)
                    return null;
            } else if (elementName == MANIFEST_ELEMENT && jar) {
                if (manifestFile != null || manifestAttributes != null)
                    return null;

                manifestAttributes = parseManifestAttributes(element);
                if (manifestAttributes == null)
                    return null;
            } else {
                return null;
            }
        }

        // At least one add child is required.
        int numFileSets = fileSets.size();
        if (numFileSets == 0) {
            return null;
        }

        ZipItem.FileSet[] fileSetArray = new ZipItem.FileSet[numFileSets];
        fileSets.toArray(fileSetArray);

        // The JarItem constructor is chosen by which manifest form, if any, was given.
        if (jar) {
            if (manifestFile != null)
                return new JarItem(archive, fileSetArray, manifestFile);
            else if (manifestAttributes != null)
                return new JarItem(archive, fileSetArray, manifestAttributes);
            else
                return new JarItem(archive, fileSetArray);
        } else return new ZipItem(archive, fileSetArray);
    }

    /**
     * Every child element must be attribute with a non-blank name; its text is required and
     * trimmed but may end up empty. A manifest with no attributes is rejected.
     */
    private static final JarItem.ManifestAttribute[] parseManifestAttributes(Element manifest) {
        ArrayList<JarItem.ManifestAttribute> attributes = new ArrayList<JarItem.ManifestAttribute>();

        for (Node node = manifest.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();

            if (elementName != ATTRIBUTE_ELEMENT)
                return null;

            String name = getSubstAttribute(element, NAME_ATTRIBUTE, null);
            if (name == null || name.length() == 0)
                return null;

            String text = element.getText();
            if (text == null)
                return null;

            String value = trimWhiteSpace(text);

            attributes.add(new JarItem.ManifestAttribute(name, value));
        }

        int numAttribute = attributes.size();
        if (numAttribute == 0) {
            return null;
        }

        JarItem.ManifestAttribute[] attributeArray =
            new JarItem.ManifestAttribute[numAttribute];
        attributes.toArray(attributeArray);

        return attributeArray;
    }

    //-- Post

    private static final PostItem parsePostItem(Element post) {
        // url is required, the encoding defaults to ISO-8859-1 and readResponse to false;
        // savePostItem leaves out values equal to these defaults.
        String url = getSubstAttribute(post, URL_ATTRIBUTE, null);
        if (url == null || url.length() == 0)
            return null;

        String characterEncoding = post.getNmtokenAttribute(
            ENCODING_ATTRIBUTE, "ISO-8859-1");

        boolean readResponse = post.getBooleanAttribute(
            READ_RESPONSE_ATTRIBUTE, false);

        ArrayList<PostItem.Field> fields = new ArrayList<PostItem.Field>();

        for (Node node = post.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;

            // Only field children are allowed, and at least one is required.
            if (element.getName() != FIELD_ELEMENT)
                return null;

            PostItem.Field field = parsePostField(element);
            if (field == null)
                return null;

            fields.add(field);
        }

        int numFields = fields.size();
        if (numFields == 0) {
            return null;
        }

        PostItem.Field[] fieldArray = new PostItem.Field[numFields];
        fields.toArray(fieldArray);

        return new PostItem(url, fieldArray, characterEncoding, readResponse);
    }

    /**
     * A field needs a non-empty name token, and its first child element decides the kind: value or
     * file.
     */
    private static final PostItem.Field parsePostField(Element field) {
        String name = field.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0)
            return null;

        Element child = field.getChildElement(0);
        if (child == null) {
            return null;
        }

        Name childName = child.getName();

        // The value text is required and trimmed, but may become empty.
        if (childName == VALUE_ELEMENT) {
            String text = child.getText();
            if (text == null)
                return null;

            String value = trimWhiteSpace(text);

            return new PostItem.ValueField(name, value);
        } else if (childName == FILE_ELEMENT) {
            String file = getSubstAttribute(child, NAME_ATTRIBUTE, null);
            if (file == null || file.length() == 0)
                return null;

            String contentType = child.getTokenAttribute(CONTENT_TYPE_ATTRIBUTE, null);
            if (contentType != null && contentType.length() == 0)
                return null;

            return new PostItem.FileField(name, file, contentType);
        } else {
            return null;
        }
    }

    //-- Invoke

    private static final String[] parseInvokeArguments(Element invoke) {
        // Argument text is kept exactly as written, with no trimming. Null marks the invoke
        // element invalid, while no arguments gives StringUtil.EMPTY_LIST, so the caller can tell
        // the two cases apart.
        ArrayList<String> arguments = new ArrayList<String>();

        for (Node node = invoke.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;

            if (element.getName() != ARGUMENT_ELEMENT)
                return null;

            String text = element.getText();
            if (text == null)
                return null;

            arguments.add(text);
        }

        int numArguments = arguments.size();
        if (numArguments == 0)
            return StringUtil.EMPTY_LIST;

        String[] argumentArray = new String[numArguments];
        arguments.toArray(argumentArray);

        return argumentArray;
    }

    //----------------------------------------------------------------------

    private static MacroCommand parseMacro(Element macro, LoadContext context,
                                           List<LoadError> errors) {
        // trace, repeatable and undoable default to false; saveMacro writes each only as "true".
        boolean trace = macro.getBooleanAttribute(TRACE_ATTRIBUTE, false);
        boolean repeatable = macro.getBooleanAttribute(REPEATABLE_ATTRIBUTE, false);
        boolean undoable = macro.getBooleanAttribute(UNDOABLE_ATTRIBUTE, false);

        // The label is optional, but a present value must be a non-empty token.
        String label = macro.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label != null && label.length() == 0) {
            LoadError.add(errors, macro, "invalidAttribute", "label");
            return null;
        }

        MacroCommand.GroupItem group = null;

        for (Node node = macro.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();
            MacroCommand.GroupItem item = null;

            // A macro body is a single sequence or choice; the name check limits parseGroupOrTest
            // to a Choice or Sequence here, which the GroupItem cast relies on.
            if (elementName == SEQUENCE_ELEMENT ||
                elementName == CHOICE_ELEMENT) {
                item = (MacroCommand.GroupItem)
                    parseGroupOrTest(element, context, errors);
            } else {
                LoadError.add(errors, element, "unknownElement", elementName.localPart);
                return null;
            }

            if (item == null)
                return null;

            if (group != null) {
                // More than one group is an error.
                group = null;
                break;
            }

            group = item;
        }

        // Also reached after a second group, which therefore reports the generic macro error.
        if (group == null) {
            LoadError.add(errors, macro, "invalidElement", "macro");
            return null;
        }

        // The element's base URL goes to the command; trace is set through a setter after
        // construction.
        MacroCommand command = new MacroCommand(
            group, macro.getBaseURL(), repeatable, undoable, label);
        command.setTrace(trace);

        return command;
    }

    /**
     * Recursively builds the macro tree: sequence, choice, pass and fail become group nodes whose
     * children are invocations, nested groups, XPath steps or scripts. Children keep document
     * order; an empty group is an error named after the element's local name.
     */
    private static MacroCommand.Item parseGroupOrTest(
        Element groupElement, LoadContext context, List<LoadError> errors) {
        ArrayList<MacroCommand.Item> items = new ArrayList<MacroCommand.Item>();

        for (Node node = groupElement.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;
            Name elementName = element.getName();
            MacroCommand.Item item = null;

            if (elementName == COMMAND_ELEMENT) {
                item = parseInvocation(element, context, errors);
            } else if (elementName == SEQUENCE_ELEMENT ||
                       elementName == CHOICE_ELEMENT ||
                       elementName == PASS_ELEMENT ||
                       elementName == FAIL_ELEMENT) {
                item = parseGroupOrTest(element, context, errors);
            } else if (elementName == MATCH_ELEMENT ||
                       elementName == TEST_ELEMENT ||
                       elementName == GET_ELEMENT ||
                       elementName == SET_ELEMENT) {
                item = parseXPathItem(elementName, element, errors);
            } else if (elementName == SCRIPT_ELEMENT) {
                item = parseRunScript(element, errors);
            } else {
                LoadError.add(errors, element, "unknownElement", elementName.localPart);
                return null;
            }

            if (item == null)
                return null;

            items.add(item);
        }

        int numItems = items.size();
        if (numItems == 0) {
            LoadError.add(errors, groupElement, "invalidElement", groupElement.getLocalName());
            return null;
        }

        MacroCommand.Item[] itemArray = new MacroCommand.Item[numItems];
        items.toArray(itemArray);

        Name name = groupElement.getName();
        MacroCommand.Item item = null;

        // The final else builds a Fail; callers pass only sequence, choice, pass or fail elements,
        // so it is reached only for fail.
        if (name == CHOICE_ELEMENT) {
            item = new MacroCommand.Choice(itemArray);
        } else if (name == SEQUENCE_ELEMENT) {
            item = new MacroCommand.Sequence(itemArray);
        } else if (name == PASS_ELEMENT) {
            item = new MacroCommand.Pass(itemArray);
        } else {
            item = new MacroCommand.Fail(itemArray);
        }

        return item;
    }

    private static MacroCommand.Invocation parseInvocation(
        Element command, LoadContext context, List<LoadError> errors) {
        // Invocation names are expanded through the load context in the same way as the command
        // names in load.
        String commandName = InfoUtil.getExpandedName(command, NAME_ATTRIBUTE, context);
        if (commandName == null) {
            LoadError.add(errors, command, "missingOrInvalidAttribute", "name");
            return null;
        }

        // The parameter is taken raw, without trimming, and may be null.
        String parameter = command.getAttribute(PARAMETER_ATTRIBUTE);
        return new MacroCommand.Invocation(commandName, parameter);
    }

    private static MacroCommand.RunScript parseRunScript(
        Element script, List<LoadError> errors) {
        // context is optional, but a present value must not be blank.
        String context = getSubstAttribute(script, CONTEXT_ATTRIBUTE, null);
        if (context != null && context.length() == 0) {
            LoadError.add(errors, script, "invalidAttribute", "context");
            return null;
        }

        // Ten fixed slots, argument0 to argument9: an absent attribute leaves null and a blank one
        // is an error. saveRunScript writes back only the non-null slots, under the same names.
        String[] arguments = new String[10];
        for (int i = 0; i < arguments.length; ++i) {
            Name attr = Name.get("argument" + i);
            String value = getSubstAttribute(script, attr, null);
            if (value != null && value.length() == 0) {
                LoadError.add(errors, script, "invalidAttribute", attr.localPart);
                return null;
            }
            arguments[i] = value;
        }

        // Inline source, trimmed with String.trim, takes precedence; the location attribute is
        // used only when the element has no non-blank text.
        String source = script.getText();
        if (source != null) {
            source = source.trim();
            if (source.length() == 0)
                source = null;
        }

        CapturedPrefixes capturedPrefixes = CapturedPrefixes.capture(script);

        Script theScript = null;

        if (source != null) {
            try {
                String fragment = "script@line";
                int[] lineColumn = (int[])
                    script.getProperty(com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
                if (lineColumn != null && lineColumn[0] > 0)
                    fragment = fragment + lineColumn[0];

                // Any exception while loading the inline source becomes one invalidElement2 error
                // carrying its reason.
                theScript = MacroCommand.RunScript.loadScript(
                    source,
                    URLUtil.setFragment(script.getBaseURL(), fragment),
                    capturedPrefixes.getPrefixEntries());
            } catch (Exception ex) {
                LoadError.add(errors, script, "invalidElement2",
                              script.getLocalName(), ThrowableUtil.reason(ex));
                return null;
            }
        } else {
            Location location = null;

            // Without inline source a non-empty location is required; it is combined with the base
            // URL into a Location, and a malformed URL counts as missing.
            String s = script.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
            if (s != null && s.length() > 0) {
                try {
                    location = new Location(s, script.getBaseURL());
                } catch (MalformedURLException ex) {
                    location = null;
                }
            }

            if (location == null) {
                LoadError.add(errors, script, "missingOrInvalidAttribute", "location");
                return null;
            }

            try {
                // Failing to load the script from the location URL is reported against the
                // location attribute.
                theScript = MacroCommand.RunScript.loadScript(location.url);
            } catch (Exception ex) {
                LoadError.add(errors, script, "invalidAttribute2",
                              "location", ThrowableUtil.reason(ex));
                return null;
            }
        }

        MacroCommand.RunScript runScript = null;

        // Construction may throw ParseException, which is reported with the element's local name
        // and gives null.
        try {
            runScript = new MacroCommand.RunScript(
                theScript, context, arguments, capturedPrefixes);
        } catch (ParseException ex) {
            LoadError.add(errors, script, "invalidElement2",
                          script.getLocalName(), ThrowableUtil.reason(ex));
            runScript = null;
        }

        return runScript;
    }

    /**
     * Builds one match, test, get or set step; elementName, already checked by the caller, selects
     * both the attributes read and the class built.
     */
    private static MacroCommand.XPathItem parseXPathItem(
        Name elementName, Element xpathItem, List<LoadError> errors) {
        String context = getSubstAttribute(xpathItem, CONTEXT_ATTRIBUTE, null);
        if (context != null && context.length() == 0) {
            LoadError.add(errors, xpathItem, "invalidAttribute", "context");
            return null;
        }

        String pattern = null;
        boolean antiPattern = false;
        String expression = null;
        Name variableName = null;
        boolean plainString = false;

        // match needs a non-blank pattern; antiPattern defaults to false.
        if (elementName == MATCH_ELEMENT) {
            pattern = getSubstAttribute(xpathItem, PATTERN_ATTRIBUTE, null);
            if (pattern == null || pattern.length() == 0) {
                LoadError.add(errors, xpathItem, "missingOrInvalidAttribute", "pattern");
                return null;
            }

            antiPattern = xpathItem.getBooleanAttribute(ANTI_PATTERN_ATTRIBUTE, false);
        } else if (elementName == TEST_ELEMENT || elementName == GET_ELEMENT) {
            // test and get need a non-blank expression.
            expression = getSubstAttribute(xpathItem, EXPRESSION_ATTRIBUTE, null);
            if (expression == null || expression.length() == 0) {
                LoadError.add(errors, xpathItem, "missingOrInvalidAttribute", "expression");
                return null;
            }
        } else {
            // SET_ELEMENT

            plainString = xpathItem.getBooleanAttribute(PLAIN_STRING_ATTRIBUTE, false);

            // For set, an empty expression is accepted only with plainString="true"; expression=""
            // without plainString is rejected.
            expression = getSubstAttribute(xpathItem, EXPRESSION_ATTRIBUTE, null);
            if (expression == null ||
                (expression.length() == 0 && !plainString)) {
                LoadError.add(errors, xpathItem, "missingOrInvalidAttribute", "expression");
                return null;
            }

            // The variable must parse as a Name with this element as context.
            String s = xpathItem.getAttribute(VARIABLE_ATTRIBUTE);
            if (s != null)
                variableName = Name.parse(s, true, xpathItem);
            if (variableName == null) {
                LoadError.add(errors, xpathItem, "missingOrInvalidAttribute", "variable");
                return null;
            }
        }

        // A CapturedPrefixes snapshot taken from this element is passed to whichever step class is
        // built.
        CapturedPrefixes capturedPrefixes = CapturedPrefixes.capture(xpathItem);

        MacroCommand.XPathItem xpathItemObject = null;

        // Step construction may throw ParseException, which is reported with the element's local
        // name and gives null.
        try {
            if (elementName == MATCH_ELEMENT) {
                xpathItemObject = new MacroCommand.Match(
                    context, pattern, antiPattern, capturedPrefixes);
            } else if (elementName == TEST_ELEMENT) {
                xpathItemObject = new MacroCommand.Test(
                    context, expression, capturedPrefixes);
            } else if (elementName == GET_ELEMENT) {
                xpathItemObject = new MacroCommand.Get(
                    context, expression, capturedPrefixes);
            } else {
                // SET_ELEMENT
                xpathItemObject = new MacroCommand.Set(
                    variableName, context, expression,
                    plainString, capturedPrefixes);
            }
        } catch (ParseException ex) {
            LoadError.add(errors, xpathItem, "invalidElement2",
                          elementName.localPart, ThrowableUtil.reason(ex));
            xpathItemObject = null;
        }

        return xpathItemObject;
    }

    /**
     * Replaces user-visible labels with dictionary values keyed by the current label text; a label
     * with no entry stays unchanged. Each entry goes through only one branch, and class entries
     * have nothing to translate. The changes are made in place on the stored command objects.
     */
    @Override
    public void translate(Map<String,String> dictionary) {
        for (Entry entry : nameToEntry.values()) {
            BindingSpec.Menu menu = entry.commandMenu;
            if (menu != null) {
                InfoUtil.translate(menu, dictionary);
                continue;
            }

            MacroCommand macro = entry.macroCommand;
            if (macro != null) {
                String label = macro.getLabel();
                if (label != null) {
                    String string = dictionary.get(label);
                    if (string != null) {
                        macro.setLabel(string);
                    }
                }

                continue;
            }

            ProcessCommand process = entry.processCommand;
            if (process != null) {
                // Only CopyProcessResourcesItem and TransformItem carry labels here; other steps
                // are left untouched.
                for (ProcessCommandItem item : process.getItems()) {
                    if (item instanceof CopyProcessResourcesItem) {
                        CopyProcessResourcesItem.Info info =
                            ((CopyProcessResourcesItem) item).getInfo();
                        if (info != null) {
                            if (info.alternateResourceList != null)
                                translate(info.alternateResourceList, dictionary);
                        }
                    } else if (item instanceof TransformItem) {
                        TransformItem.Info info =
                            ((TransformItem) item).getInfo();
                        if (info != null) {
                            if (info.label != null) {
                                String string = dictionary.get(info.label);
                                if (string != null) {
                                    info.label = string;
                                }
                            }

                            if (info.alternateStyleSheetList != null)
                                translate(info.alternateStyleSheetList, dictionary);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the label of each alternate in place when the dictionary has a value for it.
     */
    private static final void translate(AlternateResource[] alternates,
                                        Map<String,String> dictionary) {
        for (AlternateResource alternate : alternates) {
            String string = dictionary.get(alternate.label);
            if (string != null) {
                alternate.label = string;
            }
        }
    }

    //----------------------------------------------------------------------

    @Override
    public boolean save(NamespaceToPrefixes prefixes, Element savingContext) {
        // Returns false and writes nothing when there are no commands.
        if (nameToEntry.size() == 0)
            return false;

        Entry[] entryArray = getEntries();

        // Sorting by name makes the output order independent of HashMap iteration order.
        if (entryArray.length > 1)
            Arrays.sort(entryArray);

        for (int i = 0; i < entryArray.length; ++i) {
            Entry entry = entryArray[i];

            // Built with Name.get on the configuration namespace and local name command, the same
            // name as COMMAND_ELEMENT.
            Element command = new Element(Name.get(Namespace.CONFIGURATION, "command"));
            savingContext.appendChild(command);

            command.putAttribute(NAME_ATTRIBUTE, entry.commandName);

            // Macro, process and menu are tested in that order; an entry with none of the three is
            // written as a class element.
            if (entry.macroCommand != null) {
                saveMacro(entry.macroCommand, prefixes, command);
            } else if (entry.processCommand != null) {
                saveProcess(entry.processCommand, prefixes, command);
            } else if (entry.commandMenu != null) {
                InfoUtil.saveMenu(entry.commandMenu, command);
            } else {
                Element className = new Element(CLASS_ELEMENT);
                command.appendChild(className);
                className.appendChild(new Text(entry.className));
            }
        }

        return true;
    }

    /**
     * Writes the flags only when true and the label only when set, so a reload with the defaults
     * of parseMacro restores the same values.
     */
    private static final void saveMacro(MacroCommand macro,
                                        NamespaceToPrefixes prefixes,
                                        Element command) {
        Element macroElement = new Element(MACRO_ELEMENT);
        command.appendChild(macroElement);

        if (macro.getTrace())
            macroElement.putAttribute(TRACE_ATTRIBUTE, "true");

        if (macro.isRepeatable())
            macroElement.putAttribute(REPEATABLE_ATTRIBUTE, "true");

        if (macro.isUndoable())
            macroElement.putAttribute(UNDOABLE_ATTRIBUTE, "true");

        String label = macro.getLabel();
        if (label != null)
            macroElement.putAttribute(LABEL_ATTRIBUTE, label);

        saveGroupItem(macro.getGroup(), prefixes, macroElement);
    }

    /**
     * A Choice becomes a choice element and any other group a sequence element; the children are
     * written in their stored order.
     */
    private static final void saveGroupItem(MacroCommand.GroupItem group,
                                            NamespaceToPrefixes prefixes,
                                            Element savingContext) {
        Element element = new Element(group instanceof MacroCommand.Choice ?
                                      CHOICE_ELEMENT : SEQUENCE_ELEMENT);
        savingContext.appendChild(element);

        MacroCommand.Item[] itemArray = group.getItems();
        for (int i = 0; i < itemArray.length; ++i) {
            saveItem(itemArray[i], prefixes, element);
        }
    }

    /**
     * A Pass becomes a pass element and any other test item a fail element.
     */
    private static final void saveTestItem(MacroCommand.TestItem test,
                                           NamespaceToPrefixes prefixes,
                                           Element savingContext) {
        Element element = new Element(test instanceof MacroCommand.Pass ?
                                      PASS_ELEMENT : FAIL_ELEMENT);
        savingContext.appendChild(element);

        MacroCommand.Item[] itemArray = test.getItems();
        for (int i = 0; i < itemArray.length; ++i) {
            saveItem(itemArray[i], prefixes, element);
        }
    }

    /**
     * Dispatch order is group, script, XPath step, test item; anything else is cast to Invocation
     * and written through InfoUtil.saveCommand.
     */
    private static final void saveItem(MacroCommand.Item item,
                                       NamespaceToPrefixes prefixes,
                                       Element savingContext) {
        if (item instanceof MacroCommand.GroupItem) {
            saveGroupItem((MacroCommand.GroupItem) item, prefixes, savingContext);
        } else if (item instanceof MacroCommand.RunScript) {
            saveRunScript((MacroCommand.RunScript) item, prefixes, savingContext);
        } else if (item instanceof MacroCommand.XPathItem) {
            saveXPathItem((MacroCommand.XPathItem) item, prefixes, savingContext);
        } else if (item instanceof MacroCommand.TestItem) {
            saveTestItem((MacroCommand.TestItem) item, prefixes, savingContext);
        } else {
            MacroCommand.Invocation command = (MacroCommand.Invocation) item;

            InfoUtil.saveCommand(
                command.getCommandName(), command.getParameter(), savingContext);
        }
    }

    /**
     * Writes the context, the non-null argument slots, and then either the inline source or a
     * location.
     */
    private static final void saveRunScript(MacroCommand.RunScript runScript,
                                            NamespaceToPrefixes prefixes,
                                            Element savingContext) {
        Element script = new Element(SCRIPT_ELEMENT);
        savingContext.appendChild(script);

        {
            String s = runScript.getContext();
            if (s != null)
                script.putAttribute(CONTEXT_ATTRIBUTE, s);
        }

        {
            String[] arguments = runScript.getArguments();
            if (arguments != null) {
                for (int i = 0; i < arguments.length; ++i) {
                    if (arguments[i] != null) {
                        script.putAttribute(Name.get("argument" + i), arguments[i]);
                    }
                }
            }
        }

        Script s = runScript.getScript();
        if (s != null) {
            URL url = s.getURL();
            String fragment;

            // A script with no URL, or one whose fragment starts with script@line as set by
            // parseRunScript, is written inline as text. A script loaded from a location keeps its
            // URL and is written as a location attribute.
            if (url == null ||
                ((fragment = URLUtil.getFragment(url)) != null &&
                 fragment.startsWith("script@line"))) {
                // Inline script: saved as the content of the
                // script element.

                script.appendChild(new Text(s.toString()));
            } else {
                // Script loaded from a location.

                script.putAttribute(LOCATION_ATTRIBUTE, url.toExternalForm());
            }
        }
    }

    /**
     * Collects the fields of the concrete step type first, then writes only those that are set;
     * flags appear only when true.
     */
    private static final void saveXPathItem(MacroCommand.XPathItem xpathItem,
                                            NamespaceToPrefixes prefixes,
                                            Element savingContext) {
        Name elementName;

        String pattern = null;
        boolean antiPattern = false;
        String expression = null;
        String variableName = null;
        boolean plainString = false;

        {
            MacroCommand.XPathItem item = xpathItem;

            if (item instanceof MacroCommand.Match) {
                elementName = MATCH_ELEMENT;
                MacroCommand.Match match = (MacroCommand.Match) item;
                pattern = match.getPattern();
                antiPattern = match.isAntiPattern();
            } else if (item instanceof MacroCommand.Test) {
                elementName = TEST_ELEMENT;
                expression = ((MacroCommand.Test) item).getExpression();
            } else if (item instanceof MacroCommand.Get) {
                elementName = GET_ELEMENT;
                expression = ((MacroCommand.Get) item).getExpression();
            } else {
                elementName = SET_ELEMENT;
                MacroCommand.Set set = (MacroCommand.Set) item;
                // The variable name is formatted with the prefixes map passed to save.
                variableName = set.getVariableName().format(true, prefixes);
                expression = set.getExpression();
                plainString = set.isPlainString();
            }
        }

        Element element = new Element(elementName);
        savingContext.appendChild(element);

        {
            String context = xpathItem.getContext();
            if (context != null)
                element.putAttribute(CONTEXT_ATTRIBUTE, context);
        }

        if (variableName != null)
            element.putAttribute(VARIABLE_ATTRIBUTE, variableName);

        if (pattern != null)
            element.putAttribute(PATTERN_ATTRIBUTE, pattern);
        if (antiPattern)
            element.putAttribute(ANTI_PATTERN_ATTRIBUTE, "true");

        if (expression != null)
            element.putAttribute(EXPRESSION_ATTRIBUTE, expression);
        if (plainString)
            element.putAttribute(PLAIN_STRING_ATTRIBUTE, "true");
    }

    /**
     * Writes the flags only when they differ from the parser defaults, then the optional info
     * block, then one element per step in stored order.
     */
    private static final void saveProcess(ProcessCommand process,
                                          NamespaceToPrefixes prefixes,
                                          Element savingContext) {
        Element processElement = new Element(PROCESS_ELEMENT);
        savingContext.appendChild(processElement);

        if (!process.isShowingProgress()) {
            processElement.putAttribute(SHOW_PROGRESS_ATTRIBUTE, "false");
        }

        if (process.getDebug()) {
            processElement.putAttribute(DEBUG_ATTRIBUTE, "true");
        }

        ProcessCommand.Info info = process.getInfo();
        if (info != null) {
            Element infoElement = new Element(INFO_ELEMENT);
            processElement.appendChild(infoElement);

            if (info.usage != null) {
                Element usageElement = new Element(USAGE_ELEMENT);
                infoElement.appendChild(usageElement);
                usageElement.appendChild(new Text(info.usage));
            }
        }

        ProcessCommandItem[] items = process.getItems();

        for (int i = 0; i < items.length; ++i) {
            ProcessCommandItem item = items[i];

            // Each step type has its own writer, except PrintItem, which is written inline; a step
            // matching none of these types writes nothing.
            if (item instanceof CopyDocumentItem) {
                saveCopyDocumentItem((CopyDocumentItem) item, prefixes, processElement);
            } else if (item instanceof CopyProcessResourcesItem) {
                saveCopyProcessResourcesItem((CopyProcessResourcesItem) item, processElement);
            } else if (item instanceof TransformItem) {
                saveTransformItem((TransformItem) item, processElement);
            } else if (item instanceof ProcessFOItem) {
                saveProcessFOItem((ProcessFOItem) item, processElement);
            } else if (item instanceof ConvertImageItem) {
                saveConvertImageItem((ConvertImageItem) item, processElement);
            } else if (item instanceof UploadItem) {
                saveUploadItem((UploadItem) item, processElement);
            } else if (item instanceof PostItem) {
                savePostItem((PostItem) item, processElement);
            } else if (item instanceof ReadItem) {
                saveReadItem((ReadItem) item, processElement);
            } else if (item instanceof PrintItem) {
                Element print = new Element(PRINT_ELEMENT);
                processElement.appendChild(print);
                print.putAttribute(PRINTER_ATTRIBUTE, ((PrintItem) item).getPrinter());
                print.putAttribute(FILE_ATTRIBUTE, ((PrintItem) item).getFile());
            } else if (item instanceof MkdirItem) {
                saveMkdirItem((MkdirItem) item, processElement);
            } else if (item instanceof RmdirItem) {
                saveRmdirItem((RmdirItem) item, processElement);
            } else if (item instanceof DeleteItem) {
                saveDeleteItem((DeleteItem) item, processElement);
            } else if (item instanceof CopyItem) {
                saveCopyItem((CopyItem) item, processElement);
            } else if (item instanceof ZipItem) {
                saveZipItem((ZipItem) item, processElement);
            } else if (item instanceof ShellItem) {
                saveShellItem((ShellItem) item, processElement);
            } else if (item instanceof InvokeItem) {
                saveInvokeItem((InvokeItem) item, processElement);
            } else if (item instanceof SubProcessItem) {
                saveSubProcessItem((SubProcessItem) item, processElement);
            }
        }
    }

    /**
     * Flags are written only when true and the encoding only when it is not UTF-8, matching the
     * defaults of parseCopyDocumentItem.
     */
    private static final void saveCopyDocumentItem(
        CopyDocumentItem copyDocument,
        NamespaceToPrefixes prefixes, Element savingContext) {
        Element element = new Element(COPY_DOCUMENT_ELEMENT);
        savingContext.appendChild(element);

        if (copyDocument.isSelection()) {
            element.putAttribute(SELECTION_ATTRIBUTE, "true");
        }

        if (copyDocument.getPreserveInclusions()) {
            element.putAttribute(PRESERVE_INCLUSIONS_ATTRIBUTE, "true");
        }

        if (copyDocument.getSaveCharsAsEntityRefs()) {
            element.putAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, "true");
        }

        if (copyDocument.getIndent()) {
            element.putAttribute(INDENT_ATTRIBUTE, "true");
        }

        String encoding = copyDocument.getEncoding();
        if (!"UTF-8".equals(encoding)) {
            element.putAttribute(ENCODING_ATTRIBUTE, encoding);
        }

        element.putAttribute(TO_ATTRIBUTE, copyDocument.getDestinationPath());

        // All extract elements are written before all resources elements; the two lists are stored
        // separately, so their original interleaving is not kept.
        CopyDocumentItem.ExtractSpec[] extractSpecs = copyDocument.getExtractSpecs();
        if (extractSpecs != null) {
            for (int i = 0; i < extractSpecs.length; ++i) {
                saveExtractSpec(extractSpecs[i], prefixes, element);
            }
        }

        CopyDocumentItem.ResourcesAction[] resourcesActions =
            copyDocument.getResourceActions();
        if (resourcesActions != null) {
            for (CopyDocumentItem.ResourcesAction action : resourcesActions) {
                Element resources = new Element(RESOURCES_ELEMENT);
                element.appendChild(resources);

                if (action.includedKinds != null) {
                    resources.putAttribute(INCLUDE_ATTRIBUTE,
                                           StringUtil.join(' ', action.includedKinds));
                }

                if (action.excludedKinds != null) {
                    resources.putAttribute(EXCLUDE_ATTRIBUTE,
                                           StringUtil.join(' ', action.excludedKinds));
                }

                resources.putAttribute(MATCH_ATTRIBUTE, action.pattern);

                if (action.resolve)
                    resources.putAttribute(RESOLVE_ATTRIBUTE, "true");

                if (action.copyTo != null)
                    resources.putAttribute(COPY_TO_ATTRIBUTE, action.copyTo);
                if (action.referenceAs != null)
                    resources.putAttribute(REFERENCE_AS_ATTRIBUTE, action.referenceAs);
            }
        }
    }

    private static final void saveExtractSpec(
        CopyDocumentItem.ExtractSpec extractSpec,
        NamespaceToPrefixes prefixes, Element savingContext) {
        Element element = new Element(EXTRACT_ELEMENT);
        savingContext.appendChild(element);

        // The XPath is written back as text formatted with the prefixes map.
        element.putAttribute(XPATH_ATTRIBUTE, extractSpec.xpath.toString(prefixes));

        {
            String resourceType = null;

            // Reverses the dataType mapping of parseExtractSpec; UNSPECIFIED writes no attribute.
            switch (extractSpec.resourceType) {
                case ANY_URI:
                    resourceType = "anyURI";
                    break;
                case HEX_BINARY:
                    resourceType = "hexBinary";
                    break;
                case BASE64_BINARY:
                    resourceType = "base64Binary";
                    break;
                case XML:
                    resourceType = "XML";
                    break;
                default:
                    // Do nothing.
                    break;
            }

            if (resourceType != null)
                element.putAttribute(DATA_TYPE_ATTRIBUTE, resourceType);
        }

        {
            String s = extractSpec.toDir;
            if (s != null)
                element.putAttribute(TO_DIR_ATTRIBUTE, s);
        }

        {
            String s = extractSpec.baseName;
            if (s != null)
                element.putAttribute(BASE_NAME_ATTRIBUTE, s);
        }

        {
            String s = extractSpec.extension;
            if (s != null)
                element.putAttribute(EXTENSION_ATTRIBUTE, s);
        }

        // One child is written, checked in the order attribute, processing instruction,
        // replacement element, matching the single-child rule of parseExtractSpec.
        Attribute addedAttribute = extractSpec.addedAttribute;
        if (addedAttribute != null) {
            Element attribute = new Element(ATTRIBUTE_ELEMENT);
            element.appendChild(attribute);

            attribute.putAttribute(NAME_ATTRIBUTE,
                                   addedAttribute.name.format(true, prefixes));
            attribute.putAttribute(VALUE_ATTRIBUTE, addedAttribute.value);
        } else {
            ProcessingInstruction addedPI = extractSpec.addedPI;
            if (addedPI != null) {
                Element pi = new Element(PROCESSING_INSTRUCTION_ELEMENT);
                element.appendChild(pi);

                pi.putAttribute(TARGET_ATTRIBUTE, addedPI.getTarget());
                pi.putAttribute(DATA_ATTRIBUTE, addedPI.getText());
            } else {
                element.appendChild(extractSpec.replacementElement.copy());
            }
        }
    }

    /**
     * Lists are joined with single spaces, and lenient is written only when false, its parser
     * default being true.
     */
    private static final void saveConvertImageItem(
        ConvertImageItem convertImage, Element savingContext) {
        Element element = new Element(CONVERT_IMAGE_ELEMENT);
        savingContext.appendChild(element);

        {
            String from = convertImage.getFrom();
            element.putAttribute(FROM_ATTRIBUTE, from);
        }

        {
            String[] skip = convertImage.getSkip();
            if (skip != null)
                element.putAttribute(SKIP_ATTRIBUTE, StringUtil.join(' ', skip));
        }

        {
            String to = convertImage.getTo();
            element.putAttribute(TO_ATTRIBUTE, to);
        }

        {
            String[] format = convertImage.getFormat();
            if (format != null)
                element.putAttribute(FORMAT_ATTRIBUTE, StringUtil.join(' ', format));
        }

        if (!convertImage.isLenient())
            element.putAttribute(LENIENT_ATTRIBUTE, "false");

        String[] parameters = convertImage.getParameters();
        if (parameters != null)
            InfoUtil.saveParameters(parameters, element);
    }

    /**
     * resources and to are always written; the optional name and info block follow.
     */
    private static final void saveCopyProcessResourcesItem(
        CopyProcessResourcesItem copyProcessResources,
        Element savingContext) {
        Element element = new Element(COPY_PROCESS_RESOURCES_ELEMENT);
        savingContext.appendChild(element);

        element.putAttribute(RESOURCES_ATTRIBUTE, copyProcessResources.getSourcePath());
        element.putAttribute(TO_ATTRIBUTE, copyProcessResources.getDestinationPath());

        {
            String name = copyProcessResources.getResourceName();
            if (name != null)
                element.putAttribute(NAME_ATTRIBUTE, name);
        }

        saveCopyProcessResourcesItemInfo(copyProcessResources, element);
    }

    /**
     * Alternate resources are written in stored order, followed by the property element when a
     * property name is set.
     */
    private static final void saveCopyProcessResourcesItemInfo(
        CopyProcessResourcesItem copyProcessResources,
        Element savingContext) {
        CopyProcessResourcesItem.Info info = copyProcessResources.getInfo();

        if (info != null) {
            Element infoElement = new Element(INFO_ELEMENT);
            savingContext.appendChild(infoElement);

            if (info.alternateResourceList != null) {
                for (AlternateResource alternateResource : info.alternateResourceList) {
                    Element resource = new Element(ALTERNATE_RESOURCE_ELEMENT);
                    infoElement.appendChild(resource);

                    resource.putAttribute(LABEL_ATTRIBUTE, alternateResource.label);
                    resource.putAttribute(LOCATION_ATTRIBUTE, alternateResource.location);
                }
            }

            if (info.alternateResourcesProperty != null) {
                Element resources = new Element(ALTERNATE_RESOURCES_ELEMENT);
                infoElement.appendChild(resources);

                resources.putAttribute(NAME_ATTRIBUTE, info.alternateResourcesProperty);
            }
        }
    }

    /**
     * The version is left out when it is "1.0"; the info block is written before the parameters.
     */
    private static final void saveTransformItem(TransformItem transform,
                                                Element savingContext) {
        Element element = new Element(TRANSFORM_ELEMENT);
        savingContext.appendChild(element);

        String styleSheet = transform.getStyleSheet();
        element.putAttribute(STYLESHEET_ATTRIBUTE, styleSheet);

        String xsltVersion = transform.getXSLTVersion();
        if (!"1.0".equals(xsltVersion))
            element.putAttribute(VERSION_ATTRIBUTE, xsltVersion);

        if (transform.isStyleSheetCached())
            element.putAttribute(CACHE_STYLESHEET_ATTRIBUTE, "true");

        String input = transform.getInput();
        element.putAttribute(FILE_ATTRIBUTE, input);

        String output = transform.getOutput();
        element.putAttribute(TO_ATTRIBUTE, output);

        if (transform.inputIsPattern())
            element.putAttribute(PATTERN_ATTRIBUTE, "true");

        saveTransformItemInfo(transform, element);

        String[] parameters = transform.getParameters();
        if (parameters != null)
            InfoUtil.saveParameters(parameters, element);
    }

    private static final void saveTransformItemInfo(TransformItem transform,
                                                    Element savingContext) {
        // Writes label, documentation, alternate stylesheets and the property name in that order,
        // each only when present.
        TransformItem.Info info = transform.getInfo();

        if (info != null) {
            Element infoElement = new Element(INFO_ELEMENT);
            savingContext.appendChild(infoElement);

            if (info.label != null) {
                Element label = new Element(LABEL_ELEMENT);
                infoElement.appendChild(label);
                label.appendChild(new Text(info.label));
            }

            if (info.documentationList != null) {
                for (String documentation : info.documentationList) {
                    Element doc = new Element(DOCUMENTATION_ELEMENT);
                    infoElement.appendChild(doc);
                    doc.appendChild(new Text(documentation));
                }
            }

            if (info.alternateStyleSheetList != null) {
                for (AlternateResource alternateStyleSheet : info.alternateStyleSheetList) {
                    Element stylesheet = new Element(ALTERNATE_STYLESHEET_ELEMENT);
                    infoElement.appendChild(stylesheet);

                    stylesheet.putAttribute(LABEL_ATTRIBUTE, alternateStyleSheet.label);
                    stylesheet.putAttribute(LOCATION_ATTRIBUTE, alternateStyleSheet.location);
                }
            }

            if (info.alternateStyleSheetsProperty != null) {
                Element stylesheets = new Element(ALTERNATE_STYLESHEETS_ELEMENT);
                infoElement.appendChild(stylesheets);

                stylesheets.putAttribute(NAME_ATTRIBUTE, info.alternateStyleSheetsProperty);
            }
        }
    }

    //---------------------------------------------------------------------

    private static final void saveProcessFOItem(ProcessFOItem processFO,
                                                Element savingContext) {
        // A fallback is written recursively as a nested processFO element, the form
        // parseProcessFOItem reads back as fallback[0].
        Element element = new Element(PROCESS_FO_ELEMENT);
        savingContext.appendChild(element);

        {
            String processorName = processFO.getProcessorName();
            element.putAttribute(PROCESSOR_ATTRIBUTE, processorName);
        }

        {
            String input = processFO.getInput();
            element.putAttribute(FILE_ATTRIBUTE, input);
        }

        {
            String output = processFO.getOutput();
            element.putAttribute(TO_ATTRIBUTE, output);
        }

        {
            String[] parameters = processFO.getParameters();
            if (parameters != null)
                InfoUtil.saveParameters(parameters, element);
        }

        {
            ProcessFOItem fallbackItem = processFO.getFallback();
            if (fallbackItem != null)
                saveProcessFOItem(fallbackItem, element);
        }
    }

    /**
     * A null encoding is written as "default", the reserved value that the read parser turns back
     * into null.
     */
    private static final void saveReadItem(ReadItem read,
                                           Element savingContext) {
        Element element = new Element(READ_ELEMENT);
        savingContext.appendChild(element);

        {
            String path = read.getPath();
            element.putAttribute(FILE_ATTRIBUTE, path);
        }

        {
            String encoding = read.getEncoding();
            if (encoding == null)
                // Exceptional value.
                encoding = "default";

            element.putAttribute(ENCODING_ATTRIBUTE, encoding);
        }
    }

    /**
     * dir is always written; quiet only when true.
     */
    private static final void saveMkdirItem(MkdirItem mkdir,
                                            Element savingContext) {
        Element element = new Element(MKDIR_ELEMENT);
        savingContext.appendChild(element);

        {
            String path = mkdir.getPath();
            element.putAttribute(DIR_ATTRIBUTE, path);
        }

        if (mkdir.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    private static final void saveRmdirItem(RmdirItem rmdir,
                                            Element savingContext) {
        Element element = new Element(RMDIR_ELEMENT);
        savingContext.appendChild(element);

        {
            String path = rmdir.getPath();
            element.putAttribute(DIR_ATTRIBUTE, path);
        }

        if (rmdir.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    /**
     * files is always written; recurse and quiet only when true.
     */
    private static final void saveDeleteItem(DeleteItem delete,
                                             Element savingContext) {
        Element element = new Element(DELETE_ELEMENT);
        savingContext.appendChild(element);

        {
            String pattern = delete.getPattern();
            element.putAttribute(FILES_ATTRIBUTE, pattern);
        }

        if (delete.isRecursive())
            element.putAttribute(RECURSE_ATTRIBUTE, "true");

        if (delete.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    /**
     * files and to are always written; recurse and quiet only when true.
     */
    private static final void saveCopyItem(CopyItem copy,
                                           Element savingContext) {
        Element element = new Element(COPY_ELEMENT);
        savingContext.appendChild(element);

        {
            String sourcePattern = copy.getSourcePattern();
            element.putAttribute(FILES_ATTRIBUTE, sourcePattern);
        }

        {
            String destinationPath = copy.getDestinationPath();
            element.putAttribute(TO_ATTRIBUTE, destinationPath);
        }

        if (copy.isRecursive())
            element.putAttribute(RECURSE_ATTRIBUTE, "true");

        if (copy.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    /**
     * platform is written only when non-null, which the shell parser accepts as no platform.
     */
    private static final void saveShellItem(ShellItem item,
                                            Element savingContext) {
        Element element = new Element(SHELL_ELEMENT);
        savingContext.appendChild(element);

        {
            String command = item.getCommand();
            element.putAttribute(COMMAND_ATTRIBUTE, command);
        }

        {
            String platform = item.getPlatform();
            if (platform != null) {
                element.putAttribute(PLATFORM_ATTRIBUTE, platform);
            }
        }
    }

    /**
     * Each argument becomes one argument element holding its text as stored.
     */
    private static final void saveInvokeItem(InvokeItem item,
                                             Element savingContext) {
        Element element = new Element(INVOKE_ELEMENT);
        savingContext.appendChild(element);

        {
            String method = item.getMethodName();
            element.putAttribute(METHOD_ATTRIBUTE, method);
        }

        {
            String[] arguments = item.getArguments();
            int n = arguments.length;

            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    Element argumentElement = new Element(ARGUMENT_ELEMENT);
                    element.appendChild(argumentElement);
                    argumentElement.appendChild(new Text(arguments[i]));
                }
            }
        }
    }

    /**
     * isSingleFile picks copyFile with file and to, or copyFiles with files and toDir, the reverse
     * of parseUploadItem.
     */
    private static final void saveUploadItem(UploadItem upload,
                                             Element savingContext) {
        Element element = new Element(UPLOAD_ELEMENT);
        savingContext.appendChild(element);

        {
            String base = upload.getBase();
            element.putAttribute(BASE_ATTRIBUTE, base);
        }

        UploadItem.CopyAction[] copyActions = upload.getCopyActions();
        for (int i = 0; i < copyActions.length; ++i) {
            UploadItem.CopyAction copyAction = copyActions[i];

            if (copyAction.isSingleFile()) {
                Element copyFile = new Element(COPY_FILE_ELEMENT);
                element.appendChild(copyFile);

                copyFile.putAttribute(FILE_ATTRIBUTE, copyAction.getPattern());
                copyFile.putAttribute(TO_ATTRIBUTE, copyAction.getDestination());
            } else {
                Element copyFiles = new Element(COPY_FILES_ELEMENT);
                element.appendChild(copyFiles);

                copyFiles.putAttribute(FILES_ATTRIBUTE, copyAction.getPattern());
                copyFiles.putAttribute(TO_DIR_ATTRIBUTE, copyAction.getDestination());
            }
        }
    }

    /**
     * A JarItem becomes a jar element and any other ZipItem a zip element; baseDir is left out
     * when it is the default ".".
     */
    private static final void saveZipItem(ZipItem zip, Element savingContext) {
        boolean jar = (zip instanceof JarItem);
        Element element = new Element(jar ? JAR_ELEMENT : ZIP_ELEMENT);
        savingContext.appendChild(element);

        {
            String archive = zip.getArchive();
            element.putAttribute(ARCHIVE_ATTRIBUTE, archive);
        }

        {
            ZipItem.FileSet[] fileSets = zip.getFileSets();

            for (int i = 0; i < fileSets.length; ++i) {
                ZipItem.FileSet fileSet = fileSets[i];

                Element add = new Element(ADD_ELEMENT);
                element.appendChild(add);

                add.putAttribute(FILES_ATTRIBUTE, fileSet.files);
                if (!".".equals(fileSet.baseDir)) {
                    add.putAttribute(BASE_DIR_ATTRIBUTE, fileSet.baseDir);
                }

                if (fileSet.store)
                    add.putAttribute(STORE_ATTRIBUTE, "true");
            }
        }

        if (jar) {
            JarItem jarItem = (JarItem) zip;

            // A manifest file takes precedence; manifest attributes are written only when there is
            // no manifest file.
            String manifestFile = jarItem.getManifestFile();
            if (manifestFile != null) {
                Element file = new Element(MANIFEST_FILE_ELEMENT);
                element.appendChild(file);

                file.appendChild(new Text(manifestFile));
            } else {
                JarItem.ManifestAttribute[] attributes = jarItem.getManifestAttributes();
                if (attributes != null) {
                    Element manifest = new Element(MANIFEST_ELEMENT);
                    element.appendChild(manifest);

                    for (int i = 0; i < attributes.length; ++i) {
                        JarItem.ManifestAttribute attribute = attributes[i];

                        Element attr = new Element(ATTRIBUTE_ELEMENT);
                        manifest.appendChild(attr);

                        attr.putAttribute(NAME_ATTRIBUTE, attribute.name);
                        attr.appendChild(new Text(attribute.value));
                    }
                }
            }
        }
    }

    /**
     * The encoding is left out when it is ISO-8859-1, and readResponse appears only when true.
     */
    private static final void savePostItem(PostItem post,
                                           Element savingContext) {
        Element postElement = new Element(POST_ELEMENT);
        savingContext.appendChild(postElement);

        postElement.putAttribute(URL_ATTRIBUTE, post.getURL());

        String characterEncoding = post.getCharacterEncoding();
        if (!"ISO-8859-1".equals(characterEncoding))
            postElement.putAttribute(ENCODING_ATTRIBUTE, characterEncoding);

        if (post.isReadingResponse())
            postElement.putAttribute(READ_RESPONSE_ATTRIBUTE, "true");

        PostItem.Field[] fields = post.getFields();

        for (int i = 0; i < fields.length; ++i) {
            PostItem.Field field = fields[i];

            Element fieldElement = new Element(FIELD_ELEMENT);
            postElement.appendChild(fieldElement);

            fieldElement.putAttribute(NAME_ATTRIBUTE, field.name);

            // A FileField is written as a file child with a name attribute and an optional
            // contentType; any other field is cast to ValueField and written as value text.
            if (field instanceof PostItem.FileField) {
                PostItem.FileField fileField = (PostItem.FileField) field;

                Element fileElement = new Element(FILE_ELEMENT);
                fieldElement.appendChild(fileElement);

                fileElement.putAttribute(NAME_ATTRIBUTE, fileField.file);

                if (fileField.contentType != null)
                    fileElement.putAttribute(CONTENT_TYPE_ATTRIBUTE, fileField.contentType);
            } else {
                PostItem.ValueField valueField = (PostItem.ValueField) field;

                Element valueElement = new Element(VALUE_ELEMENT);
                fieldElement.appendChild(valueElement);

                valueElement.appendChild(new Text(valueField.value));
            }
        }
    }

    /**
     * Writes the stored command name, which already has any $c replaced during loading, plus the
     * parameter when present.
     */
    private static final void saveSubProcessItem(SubProcessItem item,
                                                 Element savingContext) {
        Element element = new Element(SUB_PROCESS_ELEMENT);
        savingContext.appendChild(element);

        {
            String commandName = item.getCommandName();
            element.putAttribute(NAME_ATTRIBUTE, commandName);
        }

        {
            String commandParameter = item.getCommandParameter();
            if (commandParameter != null)
                element.putAttribute(PARAMETER_ATTRIBUTE, commandParameter);
        }
    }
}
