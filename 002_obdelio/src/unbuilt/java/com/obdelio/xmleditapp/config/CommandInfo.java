/*
 * Turns <command> configuration elements into named command entries and back, and installs those
 * entries in the editor's command registry. load parses one element at a time and picks the
 * entry's kind from its first child element: a Java class name, a macro tree, a process made of
 * ordered steps, or a menu. It stores the result in nameToEntry, where a repeated name replaces
 * the earlier entry. registerCommands runs over the loaded entries, instantiating or reusing each
 * command, and registers menus in a second pass. translate rewrites labels through a bundle, and
 * save writes the entries back sorted by name, using save helpers that mirror the parse helpers
 * and leave out attributes equal to their parse defaults.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.cmd.helper.Fail;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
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
import com.obdelio.xmleditapp.edition.Edition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandInfo extends Info {
    /**
     * One configured command. load keeps exactly one of className, macroCommand, processCommand or
     * commandMenu non-null and rejects an element that fills none of them. Each public constructor
     * also sets only one kind. registerCommands tries macro, then process, then class in that
     * order, and save uses the same order before it falls back to the class name. compareTo orders
     * entries by name alone, which is how save produces its sorted output.
     */
    public static final class Entry implements Comparable<Entry> {
        public String commandName;

        public String className;

        public MacroCommand macroCommand;

        public ProcessCommand processCommand;

        /**
         * Set only by load, from the out-parameter of parseProcess. It becomes true when the
         * process contains any upload, processFO, convertImage, zip, jar, post or print step.
         * Entries built through the public constructors keep false. In the restricted edition,
         * registerCommands registers a Fail object under the name of a flagged command instead of
         * the process itself.
         */
        private boolean isFullFledgedProcessCommand;

        /**
         * Non-null only for menu-only commands. These are skipped in the first registration loop
         * and registered in the second one as a CommandMenu.
         */
        public BindingSpec.Menu commandMenu;

        /**
         * Meaningful only together with commandMenu. load sets SKIP, PREPEND or APPEND from where
         * an editMenu element sits among the menu's children, and InfoUtil.saveMenu receives it
         * back when the entry is saved.
         */
        public CommandMenu.EditMenuOption editMenuOption;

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

        public Entry(String commandName, BindingSpec.Menu commandMenu,
                     CommandMenu.EditMenuOption editMenuOption) {
            this.commandName = commandName;
            this.commandMenu = commandMenu;
            this.editMenuOption = editMenuOption;
        }

        /**
         * Plain String ordering, so it is case-sensitive: "Zoom" sorts before "copy" because
         * uppercase letters come first in UTF-16. Both entries need a non-null commandName, or
         * String.compareTo throws NullPointerException.
         */
        @Override
        public int compareTo(Entry other) {
            return commandName.compareTo(other.commandName);
        }

        /**
         * Used only by load, which fills the fields one at a time after it has checked the
         * element.
         */
        private Entry() {
        }
    }

    /**
     * Keyed by command name, and holds the single source of truth for every other method. Because
     * put replaces, the last <command> or array element with a given name wins. HashMap iteration
     * order is unspecified, so registerCommands and translate visit entries in no fixed order,
     * while save sorts them first.
     */
    private HashMap<String,Entry> nameToEntry = new HashMap<String,Entry>();

    /**
     * Element names in the configuration namespace. The parsers compare child names with ==
     * against these constants, so they rely on Name.get and Element.getName yielding the same
     * instance for the same namespace and local name.
     */
    public static final Name ADD_ELEMENT = Name.get(Namespace.CONFIGURATION, "add");
    public static final Name ARGUMENT_ELEMENT = Name.get(Namespace.CONFIGURATION, "argument");
    public static final Name ATTRIBUTE_ELEMENT = Name.get(Namespace.CONFIGURATION, "attribute");
    public static final Name COPY_ELEMENT = Name.get(Namespace.CONFIGURATION, "copy");
    public static final Name COPY_DOCUMENT_ELEMENT = Name.get(Namespace.CONFIGURATION, "copyDocument");
    public static final Name COPY_FILES_ELEMENT = Name.get(Namespace.CONFIGURATION, "copyFiles");
    public static final Name COPY_FILE_ELEMENT = Name.get(Namespace.CONFIGURATION, "copyFile");
    public static final Name COPY_PROCESS_RESOURCES_ELEMENT = Name.get(Namespace.CONFIGURATION, "copyProcessResources");
    public static final Name DELETE_ELEMENT = Name.get(Namespace.CONFIGURATION, "delete");
    public static final Name EDIT_MENU_ELEMENT = Name.get(Namespace.CONFIGURATION, "editMenu");
    public static final Name CHOICE_ELEMENT = Name.get(Namespace.CONFIGURATION, "choice");
    public static final Name COMMAND_ELEMENT = Name.get(Namespace.CONFIGURATION, "command");
    public static final Name FAIL_ELEMENT = Name.get(Namespace.CONFIGURATION, "fail");
    public static final Name FIELD_ELEMENT = Name.get(Namespace.CONFIGURATION, "field");
    public static final Name FILE_ELEMENT = Name.get(Namespace.CONFIGURATION, "file");
    public static final Name GET_ELEMENT = Name.get(Namespace.CONFIGURATION, "get");
    public static final Name INVOKE_ELEMENT = Name.get(Namespace.CONFIGURATION, "invoke");
    public static final Name JAR_ELEMENT = Name.get(Namespace.CONFIGURATION, "jar");
    public static final Name MACRO_ELEMENT = Name.get(Namespace.CONFIGURATION, "macro");
    public static final Name MANIFEST_FILE_ELEMENT = Name.get(Namespace.CONFIGURATION, "manifestFile");
    public static final Name MANIFEST_ELEMENT = Name.get(Namespace.CONFIGURATION, "manifest");
    public static final Name MATCH_ELEMENT = Name.get(Namespace.CONFIGURATION, "match");
    public static final Name MENU_ELEMENT = Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name MKDIR_ELEMENT = Name.get(Namespace.CONFIGURATION, "mkdir");
    public static final Name PASS_ELEMENT = Name.get(Namespace.CONFIGURATION, "pass");
    public static final Name POST_ELEMENT = Name.get(Namespace.CONFIGURATION, "post");
    public static final Name PRINT_ELEMENT = Name.get(Namespace.CONFIGURATION, "print");
    public static final Name PROCESS_ELEMENT = Name.get(Namespace.CONFIGURATION, "process");
    public static final Name PROCESS_FO_ELEMENT = Name.get(Namespace.CONFIGURATION, "processFO");
    public static final Name READ_ELEMENT = Name.get(Namespace.CONFIGURATION, "read");
    public static final Name RESOURCES_ELEMENT = Name.get(Namespace.CONFIGURATION, "resources");
    public static final Name RMDIR_ELEMENT = Name.get(Namespace.CONFIGURATION, "rmdir");
    public static final Name SEQUENCE_ELEMENT = Name.get(Namespace.CONFIGURATION, "sequence");
    public static final Name SET_ELEMENT = Name.get(Namespace.CONFIGURATION, "set");
    public static final Name SHELL_ELEMENT = Name.get(Namespace.CONFIGURATION, "shell");
    public static final Name TEST_ELEMENT = Name.get(Namespace.CONFIGURATION, "test");
    public static final Name TRANSFORM_ELEMENT = Name.get(Namespace.CONFIGURATION, "transform");
    public static final Name UPLOAD_ELEMENT = Name.get(Namespace.CONFIGURATION, "upload");
    public static final Name CONVERT_IMAGE_ELEMENT = Name.get(Namespace.CONFIGURATION, "convertImage");
    public static final Name EXTRACT_ELEMENT = Name.get(Namespace.CONFIGURATION, "extract");
    public static final Name PROCESSING_INSTRUCTION_ELEMENT = Name.get(Namespace.CONFIGURATION, "processingInstruction");
    public static final Name SUB_PROCESS_ELEMENT = Name.get(Namespace.CONFIGURATION, "subProcess");
    public static final Name VALUE_ELEMENT = Name.get(Namespace.CONFIGURATION, "value");
    public static final Name ZIP_ELEMENT = Name.get(Namespace.CONFIGURATION, "zip");

    /**
     * Attribute names use Namespace.NONE, matching unprefixed XML attributes, and are compared by
     * identity in the same way as the element names above.
     */
    public static final Name ANTI_PATTERN_ATTRIBUTE = Name.get(Namespace.NONE, "antiPattern");
    public static final Name ARCHIVE_ATTRIBUTE = Name.get(Namespace.NONE, "archive");
    public static final Name BASE_ATTRIBUTE = Name.get(Namespace.NONE, "base");
    public static final Name BASE_DIR_ATTRIBUTE = Name.get(Namespace.NONE, "baseDir");
    public static final Name BASE_NAME_ATTRIBUTE = Name.get(Namespace.NONE, "baseName");
    public static final Name CACHE_STYLESHEET_ATTRIBUTE = Name.get(Namespace.NONE, "cacheStylesheet");
    public static final Name COMMAND_ATTRIBUTE = Name.get(Namespace.NONE, "command");
    public static final Name CONTENT_TYPE_ATTRIBUTE = Name.get(Namespace.NONE, "contentType");
    public static final Name CONTEXT_ATTRIBUTE = Name.get(Namespace.NONE, "context");
    public static final Name COPY_TO_ATTRIBUTE = Name.get(Namespace.NONE, "copyTo");
    public static final Name DATA_ATTRIBUTE = Name.get(Namespace.NONE, "data");
    public static final Name DATA_TYPE_ATTRIBUTE = Name.get(Namespace.NONE, "dataType");
    public static final Name DEBUG_ATTRIBUTE = Name.get(Namespace.NONE, "debug");
    public static final Name DIR_ATTRIBUTE = Name.get(Namespace.NONE, "dir");
    public static final Name DOCUMENTATION_ATTRIBUTE = Name.get(Namespace.NONE, "documentation");
    public static final Name ENCODING_ATTRIBUTE = Name.get(Namespace.NONE, "encoding");
    public static final Name EXPRESSION_ATTRIBUTE = Name.get(Namespace.NONE, "expression");
    public static final Name EXTENSION_ATTRIBUTE = Name.get(Namespace.NONE, "extension");
    public static final Name FILES_ATTRIBUTE = Name.get(Namespace.NONE, "files");
    public static final Name FILE_ATTRIBUTE = Name.get(Namespace.NONE, "file");
    public static final Name FORMAT_ATTRIBUTE = Name.get(Namespace.NONE, "format");
    public static final Name FROM_ATTRIBUTE = Name.get(Namespace.NONE, "from");
    public static final Name INDENT_ATTRIBUTE = Name.get(Namespace.NONE, "indent");
    public static final Name QUIET_ATTRIBUTE = Name.get(Namespace.NONE, "quiet");
    public static final Name LABEL_ATTRIBUTE = Name.get(Namespace.NONE, "label");
    public static final Name LENIENT_ATTRIBUTE = Name.get(Namespace.NONE, "lenient");
    public static final Name MATCH_ATTRIBUTE = Name.get(Namespace.NONE, "match");
    public static final Name METHOD_ATTRIBUTE = Name.get(Namespace.NONE, "method");
    public static final Name PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE, "parameter");
    public static final Name PATTERN_ATTRIBUTE = Name.get(Namespace.NONE, "pattern");
    public static final Name PLAIN_STRING_ATTRIBUTE = Name.get(Namespace.NONE, "plainString");
    public static final Name PRESERVE_INCLUSIONS_ATTRIBUTE = Name.get(Namespace.NONE, "preserveInclusions");
    public static final Name PROCESSOR_ATTRIBUTE = Name.get(Namespace.NONE, "processor");
    public static final Name PRINTER_ATTRIBUTE = Name.get(Namespace.NONE, "printer");
    public static final Name TO_ATTRIBUTE = Name.get(Namespace.NONE, "to");
    public static final Name TO_DIR_ATTRIBUTE = Name.get(Namespace.NONE, "toDir");
    public static final Name TRACE_ATTRIBUTE = Name.get(Namespace.NONE, "trace");
    public static final Name URL_ATTRIBUTE = Name.get(Namespace.NONE, "url");
    public static final Name READ_RESPONSE_ATTRIBUTE = Name.get(Namespace.NONE, "readResponse");
    public static final Name RECURSE_ATTRIBUTE = Name.get(Namespace.NONE, "recurse");
    public static final Name REFERENCE_AS_ATTRIBUTE = Name.get(Namespace.NONE, "referenceAs");
    public static final Name REPEATABLE_ATTRIBUTE = Name.get(Namespace.NONE, "repeatable");
    public static final Name RESOURCES_ATTRIBUTE = Name.get(Namespace.NONE, "resources");
    public static final Name SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE = Name.get(Namespace.NONE, "saveCharsAsEntityRefs");
    public static final Name SELECTION_ATTRIBUTE = Name.get(Namespace.NONE, "selection");
    public static final Name SHOW_PROGRESS_ATTRIBUTE = Name.get(Namespace.NONE, "showProgress");
    public static final Name SKIP_ATTRIBUTE = Name.get(Namespace.NONE, "skip");
    public static final Name SOURCE_ATTRIBUTE = Name.get(Namespace.NONE, "source");
    public static final Name STORE_ATTRIBUTE = Name.get(Namespace.NONE, "store");
    public static final Name STYLESHEET_ATTRIBUTE = Name.get(Namespace.NONE, "stylesheet");
    public static final Name UNDOABLE_ATTRIBUTE = Name.get(Namespace.NONE, "undoable");
    public static final Name TARGET_ATTRIBUTE = Name.get(Namespace.NONE, "target");
    public static final Name VARIABLE_ATTRIBUTE = Name.get(Namespace.NONE, "variable");
    public static final Name VERSION_ATTRIBUTE = Name.get(Namespace.NONE, "version");
    public static final Name VALUE_ATTRIBUTE = Name.get(Namespace.NONE, "value");
    public static final Name XPATH_ATTRIBUTE = Name.get(Namespace.NONE, "xpath");

    /**
     * Starts with an empty map. Entries then arrive through load or not at all.
     */
    public CommandInfo() {
        this(null);
    }

    /**
     * Copies the array into the map keyed by commandName. A null array leaves the map empty. If
     * two elements share a name, the one later in the array replaces the earlier.
     */
    public CommandInfo(Entry[] entries) {
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry e = entries[i];
                nameToEntry.put(e.commandName, e);
            }
        }
    }

    /**
     * Builds a new array in the map's iteration order. The Entry objects themselves are shared, so
     * changing a returned entry changes this CommandInfo.
     */
    public Entry[] getEntries() {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);
        return entries;
    }

    /**
     * Same as passing a null error list. Commands whose class cannot be instantiated, and menus
     * whose CommandMenu fails, are then dropped without any report.
     */
    public void registerCommands() {
        registerCommands(null);
    }

    /**
     * Works in two passes. The first registers class, macro and process commands. The second
     * registers menu entries as CommandMenu objects, so every CommandMenu is created only after
     * all plain commands of this info have been registered. Failures go into errorList as
     * cannotRegisterCommand messages that carry the command name and the Throwable's reason, and
     * registration continues with the next entry.
     */
    public void registerCommands(List<String> errorList) {
        for (Entry e : nameToEntry.values()) {
            String cmdName = e.commandName;
            // Names for which Commands.isFinal is true are neither replaced nor reported.
            if (Commands.isFinal(cmdName))
                continue;

            // Macro takes precedence over process, and process over class, so the reflective load
            // below only happens when both are null.
            Command cmd = e.macroCommand;
            if (cmd == null) {
                cmd = e.processCommand;
                if (cmd == null && e.className != null) {
                    try {
                        // Needs a public no-argument constructor. Any Throwable is caught here:
                        // class not found, a constructor that throws, or a ClassCastException when
                        // the class is not a Command. Each leaves cmd null, so nothing is
                        // registered under that name.
                        cmd = (Command) Class.forName(e.className).newInstance();
                    } catch (Throwable t) {
                        if (errorList != null) {
                            errorList.add(
                                Msg.msg("cannotRegisterCommand", cmdName,
                                        ThrowableUtil.reason(t)));
                        }
                    }
                }
            }

            // cmd is still null for menu-only entries and for failed class loads. Both are skipped
            // in this pass.
            if (cmd != null) {
                // e.processCommand is tested here rather than cmd because a macro entry never
                // carries the flag. Only process entries loaded with a restricted step are swapped
                // for a Fail object.
                if (Edition.IS_RESTRICTED_EDITION &&
                    e.processCommand != null && e.isFullFledgedProcessCommand) {
                    cmd = new Fail();
                }

                Commands.register(cmdName, null, cmd, false);
            }
        }

        // Second pass. It considers only entries with a menu, so it never re-registers a name
        // handled by the first pass.
        for (Entry e : nameToEntry.values()) {
            String cmdName = e.commandName;
            if (Commands.isFinal(cmdName) || e.commandMenu == null)
                continue;

            // The CommandMenu constructor may throw. The error is recorded under the same
            // cannotRegisterCommand key as class failures, and the loop moves on.
            try {
                Commands.register(
                    cmdName, null,
                    new CommandMenu(e.commandMenu, e.editMenuOption), false);
            } catch (Exception ex) {
                if (errorList != null) {
                    errorList.add(
                        Msg.msg("cannotRegisterCommand", cmdName,
                                ThrowableUtil.reason(ex)));
                }
            }
        }
    }

    // <command> /////////////////////////////////////////////////////////////

    @Override
    public boolean load(Element e, PrefixToNamespace binding,
                        List<LoadError> errorList) {
        // Parses one <command name="..."> element and adds it to nameToEntry only when it is
        // valid. On failure it records a LoadError and returns false, leaving the map unchanged.
        Entry entry = new Entry();

        // The name must be present and non-empty. Otherwise the element is rejected before its
        // children are looked at.
        entry.commandName = e.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (entry.commandName == null || entry.commandName.length() == 0) {
            LoadError.add(errorList, e, "missingOrInvalidAttribute", "name");
            return false;
        }

        // Only the first child element decides the kind, and later child elements are never
        // examined. For example, <command name="x"><class>a.B</class><macro>...</macro></command>
        // yields a class entry and ignores the macro.
        Element child = e.getChildElement(0);
        if (child != null) {
            Name childName = child.getName();

            // A first child with any other name matches none of these branches and leaves every
            // field null, which the check below turns into invalidElement.
            if (childName == MACRO_ELEMENT) {
                entry.macroCommand = parseMacro(child, binding, errorList);
            } else if (childName == CLASS_ELEMENT) {
                // Whitespace is collapsed, so "  com.x.Foo \n" becomes "com.x.Foo". A blank or
                // all-space body becomes null, and the element then fails as invalidElement.
                String s = child.getText();
                if (s != null) {
                    s = XMLText.collapseWhiteSpace(s);
                    if (s.length() == 0)
                        s = null;
                }

                entry.className = s;
            } else if (childName == PROCESS_ELEMENT) {
                // A one-element array serves as an out-parameter. parseProcess writes it only when
                // it returns a command, so a failed parse leaves false.
                boolean[] restricted = new boolean[1];
                entry.processCommand = parseProcess(child, restricted, errorList);
                entry.isFullFledgedProcessCommand = restricted[0];
            } else if (childName == MENU_ELEMENT) {
                // After a menu parses, editMenuOption depends on where an editMenu child sits. As
                // the first child it gives PREPEND, as the last child APPEND, and otherwise SKIP.
                // The first-child test runs first, so a menu whose only child is editMenu gets
                // PREPEND. With children [item, item, editMenu] the result is APPEND, and an
                // editMenu between two items gives SKIP.
                entry.commandMenu = InfoUtil.parseMenu(child, true, errorList);
                if (entry.commandMenu != null) {
                    entry.editMenuOption = CommandMenu.EditMenuOption.SKIP;
                    int n = child.getChildElementCount();
                    if (n > 0) {
                        if (child.getChildElement(0).getName() ==
                            EDIT_MENU_ELEMENT)
                            entry.editMenuOption = CommandMenu.EditMenuOption.PREPEND;
                        else if (child.getChildElement(n - 1).getName() ==
                            EDIT_MENU_ELEMENT)
                            entry.editMenuOption = CommandMenu.EditMenuOption.APPEND;
                    }
                }
            }
        }

        // A failed macro, process or menu parse also ends here. That adds an invalidElement
        // "command" error on top of whatever the sub-parser already recorded.
        if (entry.className == null && entry.macroCommand == null &&
            entry.processCommand == null && entry.commandMenu == null) {
            LoadError.add(errorList, e, "invalidElement", "command");
            return false;
        }

        // Replaces any earlier entry loaded under the same name.
        nameToEntry.put(entry.commandName, entry);
        return true;
    }

    /**
     * Builds a ProcessCommand from the element children, in document order, one step per child.
     * Text and other non-element nodes are skipped. An unknown child, or a child whose attributes
     * do not form a valid step, aborts the whole process with a null result. showProgress defaults
     * to true and debug to false, and saveProcess writes each back only when it differs from that
     * default.
     */
    private static ProcessCommand parseProcess(Element e, boolean[] restricted,
                                               List<LoadError> errorList) {
        boolean showProgress = e.getBooleanAttribute(SHOW_PROGRESS_ATTRIBUTE, true);
        boolean debug = e.getBooleanAttribute(DEBUG_ATTRIBUTE, false);

        // Becomes true once any upload, processFO, convertImage, zip, jar, post or print child is
        // seen, and no later child clears it. load copies it into isFullFledgedProcessCommand.
        boolean isRestricted = false;
        ArrayList<ProcessCommandItem> list = new ArrayList<ProcessCommandItem>();

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();
            ProcessCommandItem item = null;

            if (childName == MKDIR_ELEMENT) {
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                // getSubstAttribute trims XML whitespace, so dir=" out " gives "out". A blank
                // value gives "", which fails the length test and makes the step invalid.
                String dir = getSubstAttribute(child, DIR_ATTRIBUTE, null);

                if (dir != null && dir.length() > 0) {
                    item = new MkdirItem(dir, quiet);
                }
            } else if (childName == RMDIR_ELEMENT) {
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String dir = getSubstAttribute(child, DIR_ATTRIBUTE, null);

                if (dir != null && dir.length() > 0) {
                    item = new RmdirItem(dir, quiet);
                }
            } else if (childName == DELETE_ELEMENT) {
                // recurse and quiet default to false. saveDeleteItem and saveCopyItem write them
                // only when they are true.
                boolean recurse = child.getBooleanAttribute(RECURSE_ATTRIBUTE, false);
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String pattern = getSubstAttribute(child, FILES_ATTRIBUTE, null);

                if (pattern != null && pattern.length() > 0) {
                    item = new DeleteItem(pattern, recurse, quiet);
                }
            } else if (childName == COPY_ELEMENT) {
                boolean recurse = child.getBooleanAttribute(RECURSE_ATTRIBUTE, false);
                boolean quiet = child.getBooleanAttribute(QUIET_ATTRIBUTE, false);
                String pattern = getSubstAttribute(child, FILES_ATTRIBUTE, null);
                String dest = getSubstAttribute(child, TO_ATTRIBUTE, null);

                // copy needs both a non-blank files pattern and a non-blank destination. If either
                // is missing, item stays null and the whole process is rejected.
                if (pattern != null && pattern.length() > 0 &&
                    dest != null && dest.length() > 0) {
                    item = new CopyItem(pattern, dest, recurse, quiet);
                }
            } else if (childName == READ_ELEMENT) {
                String path = getSubstAttribute(child, FILE_ATTRIBUTE, null);
                // encoding is required. The literal "default" becomes null for ReadItem, and
                // saveReadItem turns null back into "default", so the value survives a save and
                // reload.
                String encoding = child.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);

                if (path != null && path.length() > 0 && encoding != null) {
                    if ("default".equals(encoding))
                        encoding = null;
                    item = new ReadItem(path, encoding);
                }
            } else if (childName == SHELL_ELEMENT) {
                String command = getSubstAttribute(child, COMMAND_ATTRIBUTE, null);

                if (command != null && command.length() > 0) {
                    // A platform value outside PLATFORM_ATTRIBUTE_VALUES becomes null. The step is
                    // then built only when the platform is valid or the attribute is absent. For
                    // example, a value not in the list yields no item and an invalidElement error,
                    // while no platform attribute at all gives a ShellItem with a null platform.
                    String platform = child.getTokenAttribute(PLATFORM_ATTRIBUTE, null);
                    if (platform != null && !StringList.contains(PLATFORM_ATTRIBUTE_VALUES, platform))
                        platform = null;

                    if (platform != null || !child.hasAttribute(PLATFORM_ATTRIBUTE)) {
                        item = new ShellItem(command, platform);
                    }
                }
            } else if (childName == INVOKE_ELEMENT) {
                // method is required, and arguments comes from the <argument> children.
                // parseInvokeArguments returns null when any other child element appears, and the
                // step is then invalid.
                String method = child.getTokenAttribute(METHOD_ATTRIBUTE, null);
                if (method != null && method.length() > 0) {
                    String[] arguments = parseInvokeArguments(child);
                    if (arguments != null) {
                        try {
                            // The constructor can throw NoSuchMethodException. That is reported as
                            // invalidAttribute2 with the exception message, and because item stays
                            // null an invalidElement error follows as well.
                            item = new InvokeItem(method, arguments);
                        } catch (NoSuchMethodException ex) {
                            LoadError.add(errorList, child, "invalidAttribute2",
                                          "method", ex.getMessage());
                        }
                    }
                }
            } else if (childName == COPY_DOCUMENT_ELEMENT) {
                // parseCopyDocumentItem records errors only for faulty extract children. Its other
                // failures simply return null, and the invalidElement report below covers them.
                item = parseCopyDocumentItem(child, errorList);
            } else if (childName == COPY_PROCESS_RESOURCES_ELEMENT) {
                String src = getSubstAttribute(child, RESOURCES_ATTRIBUTE, null);
                String dest = getSubstAttribute(child, TO_ATTRIBUTE, null);
                // The name is optional and is kept as null when absent.
                // saveCopyProcessResourcesItem writes it only when it is non-null.
                String resourceName = child.getNmtokenAttribute(NAME_ATTRIBUTE, null);

                if (src != null && src.length() > 0 &&
                    dest != null && dest.length() > 0) {
                    item = new CopyProcessResourcesItem(src, dest, resourceName);
                }
            } else if (childName == UPLOAD_ELEMENT) {
                // The restricted flag is set even if parsing fails, which is harmless because a
                // failed step makes the method return null before the flag is copied out.
                item = parseUploadItem(child);
                isRestricted = true;
            } else if (childName == TRANSFORM_ELEMENT) {
                item = parseTransformItem(child);
            } else if (childName == PROCESS_FO_ELEMENT) {
                item = parseProcessFOItem(child);
                isRestricted = true;
            } else if (childName == CONVERT_IMAGE_ELEMENT) {
                item = parseConvertImageItem(child);
                isRestricted = true;
            } else if (childName == ZIP_ELEMENT) {
                item = parseZipItem(child, false);
                isRestricted = true;
            } else if (childName == JAR_ELEMENT) {
                item = parseZipItem(child, true);
                isRestricted = true;
            } else if (childName == POST_ELEMENT) {
                item = parsePostItem(child);
                isRestricted = true;
            } else if (childName == PRINT_ELEMENT) {
                String printer = getSubstAttribute(child, PRINTER_ATTRIBUTE, null);
                String file = getSubstAttribute(child, FILE_ATTRIBUTE, null);

                if (printer != null && printer.length() > 0 &&
                    file != null && file.length() > 0) {
                    item = new PrintItem(printer, file);
                }

                isRestricted = true;
            } else if (childName == SUB_PROCESS_ELEMENT) {
                // name is trimmed. parameter is trimmed only when present, so an absent parameter
                // stays null while an all-space one becomes "".
                String name = getSubstAttribute(child, NAME_ATTRIBUTE, null);
                if (name != null && name.length() > 0) {
                    String parameter = child.getAttribute(PARAMETER_ATTRIBUTE);
                    if (parameter != null)
                        parameter = trimWhiteSpace(parameter);

                    item = new SubProcessItem(name, parameter);
                }
            } else {
                // Returns at once, so an unknown child gets unknownElement but not the
                // invalidElement report below.
                LoadError.add(errorList, child, "unknownElement", childName.localPart);
                return null;
            }

            // Every step parser signals invalid input with null. The error names the child's local
            // name, for example "zip".
            if (item == null) {
                LoadError.add(errorList, child, "invalidElement", childName.localPart);
                return null;
            }

            list.add(item);
        }

        // A process with no element children is rejected as a whole.
        int n = list.size();
        if (n == 0) {
            LoadError.add(errorList, e, "invalidElement", "process");
            return null;
        }

        ProcessCommandItem[] items = new ProcessCommandItem[n];
        list.toArray(items);

        // Written only on this success path, so callers see the flag only for a command that was
        // actually built.
        restricted[0] = isRestricted;
        // The element's base URL is handed to the ProcessCommand along with the steps and the two
        // flags.
        return new ProcessCommand(
            items, showProgress, e.getBaseURL(), debug);
    }

    /**
     * Returns the attribute trimmed of XML whitespace, or defaultValue when it is absent; the
     * default itself is not trimmed. A present but blank attribute comes back as "" rather than
     * null. Callers rely on this: "" means present but invalid, while null means absent.
     */
    private static final String getSubstAttribute(Element e, Name name,
                                                  String defaultValue) {
        String value = e.getAttribute(name);
        if (value != null)
            value = trimWhiteSpace(value);
        else
            value = defaultValue;
        return value;
    }

    /**
     * Strips only characters that XMLText.isXMLSpace accepts, unlike String.trim, which removes
     * every character up to U+0020. It returns s itself when nothing is stripped. Trace for "
     * ab\n": n=4, begin stops at 1, end stops at 2, giving substring(1, 3) = "ab". For "  ", begin
     * reaches 2, the end loop never runs because 1 < 2, and the result is "". An empty string
     * gives begin 0 and end -1, so also "".
     */
    private static final String trimWhiteSpace(String s) {
        int n = s.length();
        
        int begin = 0;
        while (begin < n && XMLText.isXMLSpace(s.charAt(begin)))
            ++begin;

        int end = n - 1;
        while (end >= begin && XMLText.isXMLSpace(s.charAt(end)))
            --end;

        if (begin <= end) {
            if (begin == 0 && end == n - 1)
                return s;
            else
                return s.substring(begin, end + 1);
        } else {
            return "";
        }
    }

    /**
     * Builds a copyDocument step. to is required, and the only child elements allowed are
     * resources and extract, in any order and number. A blank match, a present but blank copyTo or
     * referenceAs, a failed extract, or any other child returns null. encoding defaults to
     * "UTF-8", and saveCopyDocumentItem omits it when it equals that value.
     */
    private static final CopyDocumentItem parseCopyDocumentItem(
        Element e, List<LoadError> errorList) {

        ArrayList<CopyDocumentItem.ResourcesAction> resourceActions =
            new ArrayList<CopyDocumentItem.ResourcesAction>();
        ArrayList<CopyDocumentItem.ExtractSpec> extractSpecs =
            new ArrayList<CopyDocumentItem.ExtractSpec>();

        boolean selection = e.getBooleanAttribute(SELECTION_ATTRIBUTE, false);
        boolean preserveInclusions = e.getBooleanAttribute(PRESERVE_INCLUSIONS_ATTRIBUTE, false);
        boolean saveCharsAsEntityRefs = e.getBooleanAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, false);
        boolean indent = e.getBooleanAttribute(INDENT_ATTRIBUTE, false);
        String encoding = e.getTokenAttribute(ENCODING_ATTRIBUTE, "UTF-8");
        String dest = getSubstAttribute(e, TO_ATTRIBUTE, null);

        if (dest == null || dest.length() == 0)
            return null;

        // Children of <copyDocument>: <resources> or <extract>.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();

            // Each resources child adds one ResourcesAction. copyTo and referenceAs stay null when
            // absent, and saving writes only the non-null ones.
            if (childName == RESOURCES_ELEMENT) {
                String pattern = getSubstAttribute(child, MATCH_ATTRIBUTE, null);
                if (pattern == null || pattern.length() == 0)
                    return null;

                String copyTo = getSubstAttribute(child, COPY_TO_ATTRIBUTE, null);
                if (copyTo != null && copyTo.length() == 0)
                    return null;

                String referenceAs = getSubstAttribute(child, REFERENCE_AS_ATTRIBUTE, null);
                if (referenceAs != null && referenceAs.length() == 0)
                    return null;

                resourceActions.add(
                    new CopyDocumentItem.ResourcesAction(pattern, copyTo, referenceAs));
            } else if (childName == EXTRACT_ELEMENT) {
                CopyDocumentItem.ExtractSpec spec =
                    parseExtractSpec(child, errorList);
                if (spec == null)
                    return null;
                extractSpecs.add(spec);
            } else {
                return null;
            }
        }

        // Each array stays null when no child of that kind appeared, rather than being empty. The
        // save side tests each for null before looping.
        CopyDocumentItem.ExtractSpec[] array1 = null;

        int n = extractSpecs.size();
        if (n > 0) {
            array1 = new CopyDocumentItem.ExtractSpec[n];
            extractSpecs.toArray(array1);
        }

        CopyDocumentItem.ResourcesAction[] array2 = null;

        n = resourceActions.size();
        if (n > 0) {
            array2 = new CopyDocumentItem.ResourcesAction[n];
            resourceActions.toArray(array2);
        }

        // The extract specs come before the resource actions in the constructor, which is the
        // reverse of the order the lists were declared in.
        return new CopyDocumentItem(selection, preserveInclusions,
                                    saveCharsAsEntityRefs, indent,
                                    encoding, dest, array1, array2);
    }

    /**
     * Parses one <extract> child. The xpath attribute must parse with e as context. The dataType,
     * toDir, baseName and extension attributes are optional, but a present value must be valid and
     * non-blank. Exactly one child element then picks what is added or replaced. Each failure
     * records its own LoadError and returns null.
     */
    private static final CopyDocumentItem.ExtractSpec parseExtractSpec(
        Element e, List<LoadError> errorList) {

        XPath xpath = null;
        String path = e.getAttribute(XPATH_ATTRIBUTE);
        // A missing attribute and one that XPath.fromString cannot turn into a path end in the
        // same missingOrInvalidAttribute error.
        if (path != null)
            xpath = XPath.fromString(path, e, false);
        if (xpath == null) {
            LoadError.add(errorList, e, "missingOrInvalidAttribute", "xpath");
            return null;
        }

        ResourceType resourceType = ResourceType.UNSPECIFIED;
        // Without dataType the type is UNSPECIFIED. With it, only the four exact, case-sensitive
        // strings are accepted, so "xml" or a blank value is rejected as invalidAttribute.
        // saveExtractSpec writes the same four strings back.
        if (e.hasAttribute(DATA_TYPE_ATTRIBUTE)) {
            String s = e.getTokenAttribute(DATA_TYPE_ATTRIBUTE, null);
            if ("anyURI".equals(s))
                resourceType = ResourceType.ANY_URI;
            else if ("hexBinary".equals(s))
                resourceType = ResourceType.HEX_BINARY;
            else if ("base64Binary".equals(s))
                resourceType = ResourceType.BASE64_BINARY;
            else if ("XML".equals(s))
                resourceType = ResourceType.XML;
            else {
                LoadError.add(errorList, e, "invalidAttribute", "dataType");
                return null;
            }
        }

        // All three optional paths follow the same rule: absent stays null, and present but blank
        // is an error.
        String toDir = getSubstAttribute(e, TO_DIR_ATTRIBUTE, null);
        if (toDir != null && toDir.length() == 0) {
            LoadError.add(errorList, e, "invalidAttribute", "toDir");
            return null;
        }

        String baseName = getSubstAttribute(e, BASE_NAME_ATTRIBUTE, null);
        if (baseName != null && baseName.length() == 0) {
            LoadError.add(errorList, e, "invalidAttribute", "baseName");
            return null;
        }

        String extension = getSubstAttribute(e, EXTENSION_ATTRIBUTE, null);
        if (extension != null && extension.length() == 0) {
            LoadError.add(errorList, e, "invalidAttribute", "extension");
            return null;
        }

        ProcessingInstruction addedPI = null;
        Attribute addedAttribute = null;
        Element replacementElement = null;

        // The action is chosen only when there is exactly one child element. An attribute child
        // becomes an added attribute, a processingInstruction child an added processing
        // instruction, and anything else a replacement element copied through
        // InfoUtil.copyTemplateElement. Zero or several child elements leave all three null, which
        // ends as invalidElement "extract".
        if (e.getChildElementCount() == 1) {
            Element child = e.getChildElement(0);
            if (child.getName() == ATTRIBUTE_ELEMENT) {
                String name = child.getAttribute(NAME_ATTRIBUTE);
                String value = child.getAttribute(VALUE_ATTRIBUTE);

                Name nm;
                // The name must parse as a qualified name resolved against e, and value must be
                // present, though an empty value is allowed. The assignment to nm happens inside
                // the condition, so nm is set whenever the check passes.
                if (name == null ||
                    (nm = Name.parse(name, true, e)) == null ||
                    value == null) {
                    LoadError.add(errorList, child, "invalidElement", "attribute");
                    return null;
                }

                addedAttribute = new Attribute(null, nm, value);
            } else if (child.getName() == PROCESSING_INSTRUCTION_ELEMENT) {
                String target = child.getAttribute(TARGET_ATTRIBUTE);
                String text = child.getAttribute(DATA_ATTRIBUTE);

                String ht;
                // The target is trimmed with String.trim and must then be an XML Name. The data
                // attribute is required but may be empty, and it is kept untrimmed.
                if (target == null || !XMLText.isName((ht = target.trim())) ||
                    text == null) {
                    LoadError.add(errorList, child, "invalidElement",
                                  "processingInstruction");
                    return null;
                }

                addedPI = new ProcessingInstruction(ht, text);
            } else {
                replacementElement = InfoUtil.copyTemplateElement(child);
            }
        }

        if (addedAttribute == null && addedPI == null && replacementElement == null) {
            LoadError.add(errorList, e, "invalidElement", "extract");
            return null;
        }

        return new CopyDocumentItem.ExtractSpec(
            xpath, resourceType, toDir, baseName, extension, addedPI, addedAttribute,
            replacementElement);
    }

    /**
     * Builds an upload step. base is required, every child element must be copyFile (file plus to)
     * or copyFiles (files plus toDir) with all values non-blank, and at least one is needed. Any
     * other child or blank value returns null without a LoadError, leaving the report to
     * parseProcess.
     */
    private static final UploadItem parseUploadItem(Element e) {
        ArrayList<UploadItem.CopyAction> list = new ArrayList<UploadItem.CopyAction>();

        String base = getSubstAttribute(e, BASE_ATTRIBUTE, null);
        if (base == null || base.length() == 0)
            return null;

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();

            if (childName == COPY_FILE_ELEMENT) {
                String file = getSubstAttribute(child, FILE_ATTRIBUTE, null);
                if (file == null || file.length() == 0)
                    return null;

                String dest = getSubstAttribute(child, TO_ATTRIBUTE, null);
                if (dest == null || dest.length() == 0)
                    return null;

                // The third argument marks a single-file action. saveUploadItem reads it back
                // through isSingleFile to choose between copyFile and copyFiles.
                list.add(new UploadItem.CopyAction(file, dest, true));
            } else if (childName == COPY_FILES_ELEMENT) {
                String pattern = getSubstAttribute(child, FILES_ATTRIBUTE, null);
                if (pattern == null || pattern.length() == 0)
                    return null;

                String destDir = getSubstAttribute(child, TO_DIR_ATTRIBUTE, null);
                if (destDir == null || destDir.length() == 0)
                    return null;

                list.add(new UploadItem.CopyAction(pattern, destDir, false));
            } else {
                return null;
            }
        }

        int n = list.size();
        if (n == 0)
            return null;

        UploadItem.CopyAction[] copyActions = new UploadItem.CopyAction[n];
        list.toArray(copyActions);
        return new UploadItem(base, copyActions);
    }

    /**
     * Builds a transform step. stylesheet, file and to are required. version defaults to "1.0" and
     * cacheStylesheet and pattern to false. label and documentation are optional, but when present
     * they must be non-blank. The parameters come from InfoUtil.parseParameters, which signals
     * failure with null. Every failure returns null without a LoadError.
     */
    private static final TransformItem parseTransformItem(Element e) {
        String styleSheet = getSubstAttribute(e, STYLESHEET_ATTRIBUTE, null);
        if (styleSheet == null || styleSheet.length() == 0)
            return null;

        String xsltVersion = e.getTokenAttribute(VERSION_ATTRIBUTE, "1.0");
        if (xsltVersion != null && xsltVersion.length() == 0)
            return null;

        boolean cacheStyleSheet = e.getBooleanAttribute(CACHE_STYLESHEET_ATTRIBUTE, false);

        String input = getSubstAttribute(e, FILE_ATTRIBUTE, null);
        if (input == null || input.length() == 0)
            return null;

        String output = getSubstAttribute(e, TO_ATTRIBUTE, null);
        if (output == null || output.length() == 0)
            return null;

        boolean pattern = e.getBooleanAttribute(PATTERN_ATTRIBUTE, false);

        String[] parameters = InfoUtil.parseParameters(e, null);
        if (parameters == null)
            return null;

        String label = e.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label != null && label.length() == 0)
            return null;

        String documentation = getSubstAttribute(e, DOCUMENTATION_ATTRIBUTE, null);
        if (documentation != null && documentation.length() == 0)
            return null;

        // The constructor takes input, pattern and output in that order, so the pattern flag sits
        // between the two paths.
        return new TransformItem(styleSheet, xsltVersion, cacheStyleSheet,
                                 input, pattern, output, parameters, label,
                                 documentation);
    }

    /**
     * Builds a processFO step. processor, file and to are required. parseParameters also fills the
     * one-slot fallback array when it meets a fallback element. That element is parsed by this
     * same method, so fallbacks can nest to any depth, and a failure at any level fails the whole
     * step. saveProcessFOItem writes the chain back as nested processFO elements.
     */
    private static final ProcessFOItem parseProcessFOItem(Element e) {
        String processor = e.getTokenAttribute(PROCESSOR_ATTRIBUTE, null);
        if (processor == null || processor.length() == 0)
            return null;

        String input = getSubstAttribute(e, FILE_ATTRIBUTE, null);
        if (input == null || input.length() == 0)
            return null;

        String output = getSubstAttribute(e, TO_ATTRIBUTE, null);
        if (output == null || output.length() == 0)
            return null;

        Element[] fallback = new Element[1];
        String[] parameters = InfoUtil.parseParameters(e, fallback);
        if (parameters == null)
            return null;

        ProcessFOItem fallbackItem = null;
        if (fallback[0] != null) {
            fallbackItem = parseProcessFOItem(fallback[0]);
            if (fallbackItem == null)
                return null;
        }

        return new ProcessFOItem(processor, input, output,
                                 parameters, fallbackItem);
    }

    /**
     * Builds a convertImage step. from and to are required. skip and format are optional lists
     * that stay null when absent. lenient defaults to true, so saveConvertImageItem writes it only
     * as "false".
     */
    private static final ConvertImageItem parseConvertImageItem(Element e) {
        String from = getSubstAttribute(e, FROM_ATTRIBUTE, null);
        if (from == null || from.length() == 0)
            return null;

        String to = getSubstAttribute(e, TO_ATTRIBUTE, null);
        if (to == null || to.length() == 0)
            return null;

        String[] skip = e.getListAttribute(SKIP_ATTRIBUTE, null);

        String[] format = e.getListAttribute(FORMAT_ATTRIBUTE, null);

        String[] parameters = InfoUtil.parseParameters(e, null);
        if (parameters == null)
            return null;

        boolean lenient = e.getBooleanAttribute(LENIENT_ATTRIBUTE, true);

        return new ConvertImageItem(from, skip, to, format,
                                    parameters, lenient);
    }

    /**
     * Shared by zip and jar; the jar flag decides the result type and whether manifest children
     * are allowed. At least one add child is required. For a zip, a manifestFile or manifest child
     * falls through to the final branch and returns null. Every failure returns null without a
     * LoadError.
     */
    private static final ZipItem parseZipItem(Element e, boolean jar) {
        String archive = getSubstAttribute(e, ARCHIVE_ATTRIBUTE, null);
        if (archive == null || archive.length() == 0)
            return null;

        ArrayList<ZipItem.FileSet> list = new ArrayList<ZipItem.FileSet>();
        String manifestFile = null;
        JarItem.ManifestAttribute[] manifestAttributes = null;

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();

            if (childName == ADD_ELEMENT) {
                String files = getSubstAttribute(child, FILES_ATTRIBUTE, null);
                if (files == null || files.length() == 0)
                    return null;

                // baseDir defaults to "." when absent, so null cannot occur here; the test rejects
                // only a present but blank value. saveZipItem omits baseDir when it is ".".
                String baseDir = getSubstAttribute(child, BASE_DIR_ATTRIBUTE, ".");
                if (baseDir == null || baseDir.length() == 0)
                    return null;

                boolean store = child.getBooleanAttribute(STORE_ATTRIBUTE, false);

                list.add(new ZipItem.FileSet(files, baseDir, store));
            } else if (childName == MANIFEST_FILE_ELEMENT && jar) {
                // A jar may carry either a manifestFile or a manifest, and only one of them. A
                // second manifest child of either kind returns null.
                if (manifestFile != null || manifestAttributes != null)
                    return null;

                String text = child.getText();
                if (text == null)
                    return null;

                // The manifest file path is the element's text with XML whitespace trimmed. For
                // example, "\n  META-INF/m.mf\n" becomes "META-INF/m.mf". Blank text is rejected.
                manifestFile = trimWhiteSpace(text);
                if (manifestFile.length() == 0)
                    return null;
            } else if (childName == MANIFEST_ELEMENT && jar) {
                if (manifestFile != null || manifestAttributes != null)
                    return null;

                manifestAttributes = parseManifestAttributes(child);
                if (manifestAttributes == null)
                    return null;
            } else {
                return null;
            }
        }

        int n = list.size();
        if (n == 0)
            return null;

        ZipItem.FileSet[] fileSets = new ZipItem.FileSet[n];
        list.toArray(fileSets);

        // The JarItem constructor depends on the manifest form. For example, <jar
        // archive="a.jar"><add files="*.class"/><manifestFile>m.mf</manifestFile></jar> gives a
        // JarItem with one FileSet whose baseDir is "." and the manifest file "m.mf".
        if (jar) {
            if (manifestFile != null) {
                return new JarItem(archive, fileSets, manifestFile);
            } else if (manifestAttributes != null) {
                return new JarItem(archive, fileSets, manifestAttributes);
            } else {
                return new JarItem(archive, fileSets);
            }
        } else {
            return new ZipItem(archive, fileSets);
        }
    }

    /**
     * Every child element must be attribute with a non-blank name attribute and text content. The
     * value is that text trimmed and may be empty. An empty list or any other child element
     * returns null, which makes parseZipItem fail.
     */
    private static final JarItem.ManifestAttribute[] parseManifestAttributes(Element e) {
        ArrayList<JarItem.ManifestAttribute> list = new ArrayList<JarItem.ManifestAttribute>();

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            if (child.getName() != ATTRIBUTE_ELEMENT)
                return null;

            String name = getSubstAttribute(child, NAME_ATTRIBUTE, null);
            if (name == null || name.length() == 0)
                return null;

            String text = child.getText();
            if (text == null)
                return null;

            String value = trimWhiteSpace(text);

            list.add(new JarItem.ManifestAttribute(name, value));
        }

        int n = list.size();
        if (n == 0)
            return null;

        JarItem.ManifestAttribute[] manifestAttributes =
            new JarItem.ManifestAttribute[n];
        list.toArray(manifestAttributes);
        return manifestAttributes;
    }

    /**
     * Builds a post step. url is required. encoding defaults to "ISO-8859-1" and readResponse to
     * false, and savePostItem writes each only when it differs. Every child element must be a
     * valid field, and at least one is needed.
     */
    private static final PostItem parsePostItem(Element e) {
        String url = getSubstAttribute(e, URL_ATTRIBUTE, null);
        if (url == null || url.length() == 0)
            return null;

        String characterEncoding = e.getNmtokenAttribute(ENCODING_ATTRIBUTE, 
                                                         "ISO-8859-1");
        boolean readReponse = e.getBooleanAttribute(READ_RESPONSE_ATTRIBUTE,
                                                    false);

        ArrayList<PostItem.Field> list = new ArrayList<PostItem.Field>();

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            if (child.getName() != FIELD_ELEMENT)
                return null;

            PostItem.Field field = parsePostField(child);
            if (field == null)
                return null;
            list.add(field);
        }

        int n = list.size();
        if (n == 0)
            return null;

        PostItem.Field[] fields = new PostItem.Field[n];
        list.toArray(fields);

        return new PostItem(url, fields, characterEncoding, readReponse);
    }

    /**
     * The field name is a required token, and only the first child element counts. A value child
     * gives a ValueField holding its text trimmed. A file child gives a FileField whose path comes
     * from that child's name attribute, with an optional contentType that must not be blank.
     * Anything else, or no child at all, returns null.
     */
    private static final PostItem.Field parsePostField(Element e) {
        String name = e.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0)
            return null;

        Element child = e.getChildElement(0);
        if (child == null)
            return null;

        Name childName = child.getName();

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

    /**
     * Argument text is kept exactly as written, without trimming, unlike manifest and post values.
     * A non-argument child element returns null. No children at all returns StringUtil.EMPTY_LIST
     * instead, so "no arguments" stays distinct from failure, and saveInvokeItem can read
     * arguments.length without a null check.
     */
    private static final String[] parseInvokeArguments(Element e) {
        ArrayList<String> list = new ArrayList<String>();

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            if (child.getName() != ARGUMENT_ELEMENT)
                return null;

            String text = child.getText();
            if (text == null)
                return null;

            list.add(text);
        }

        int n = list.size();
        if (n == 0)
            return StringUtil.EMPTY_LIST;

        String[] arguments = new String[n];
        list.toArray(arguments);
        return arguments;
    }

    /**
     * Builds a macro from exactly one root sequence or choice element. trace, repeatable and
     * undoable default to false, and label is optional but must not be blank. A root of any other
     * kind, a failed root, zero roots or two roots all return null.
     */
    private static MacroCommand parseMacro(Element e, PrefixToNamespace binding,
                                           List<LoadError> errorList) {
        boolean trace = e.getBooleanAttribute(TRACE_ATTRIBUTE, false);

        boolean repeatable = e.getBooleanAttribute(REPEATABLE_ATTRIBUTE, false);
        boolean undoable = e.getBooleanAttribute(UNDOABLE_ATTRIBUTE, false);
        String label = e.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label != null && label.length() == 0) {
            LoadError.add(errorList, e, "invalidAttribute", "label");
            return null;
        }

        MacroCommand.GroupItem rootItem = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();
            MacroCommand.GroupItem item = null;

            if (childName == SEQUENCE_ELEMENT || childName == CHOICE_ELEMENT) {
                // For these two names parseGroupOrTest builds a Choice or a Sequence, and the cast
                // expects that object to be a GroupItem.
                item = (MacroCommand.GroupItem)
                    parseGroupOrTest(child, binding, errorList);
            } else {
                LoadError.add(errorList, child, "unknownElement", childName.localPart);
                return null;
            }

            if (item == null)
                return null;

            // More than one root group: invalid macro.
            if (rootItem != null) {
                rootItem = null;
                break;
            }

            rootItem = item;
        }

        if (rootItem == null) {
            LoadError.add(errorList, e, "invalidElement", "macro");
            return null;
        } else {
            MacroCommand macro =
                new MacroCommand(rootItem, e.getBaseURL(), repeatable, undoable, label);
            // trace is not a constructor argument, so it is set after construction. saveMacro
            // reads it back through getTrace.
            macro.setTrace(trace);
            return macro;
        }
    }

    /**
     * Recursive descent over a sequence, choice, pass or fail element. command children become
     * invocations, and nested group or pass/fail elements recurse. match, test, get and set go to
     * parseXPathItem, and transform to parseTransform. An empty element is invalid, and the
     * element's own name picks the result type. For example, <sequence><command
     * name="a"/><choice><test expression="x"/><command name="b"/></choice></sequence> yields
     * Sequence[Invocation a, Choice[Test, Invocation b]].
     */
    private static MacroCommand.Item parseGroupOrTest(Element e, 
                                                      PrefixToNamespace binding,
                                                      List<LoadError> errorList) {
        ArrayList<MacroCommand.Item> list = new ArrayList<MacroCommand.Item>();

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) n;
            Name childName = child.getName();
            MacroCommand.Item item = null;

            if (childName == COMMAND_ELEMENT) {
                item = parseInvocation(child, errorList);
            } else if (childName == SEQUENCE_ELEMENT ||
                       childName == CHOICE_ELEMENT ||
                       childName == PASS_ELEMENT ||
                       childName == FAIL_ELEMENT) {
                item = parseGroupOrTest(child, binding, errorList);
            } else if (childName == MATCH_ELEMENT ||
                       childName == TEST_ELEMENT ||
                       childName == GET_ELEMENT ||
                       childName == SET_ELEMENT) {
                item = parseXPathItem(childName, child, binding, errorList);
            } else if (childName == TRANSFORM_ELEMENT) {
                item = parseTransform(child, errorList);
            } else {
                LoadError.add(errorList, child, "unknownElement", childName.localPart);
                return null;
            }

            // A child that failed to parse has already recorded its own error, so the whole group
            // fails without adding another.
            if (item == null)
                return null;

            list.add(item);
        }

        int n = list.size();
        if (n == 0) {
            // The error names the group's own local name, for example "choice", so an empty pass
            // element is reported as "pass".
            LoadError.add(errorList, e, "invalidElement", e.getLocalName());
            return null;
        }

        MacroCommand.Item[] items = new MacroCommand.Item[n];
        list.toArray(items);

        // The callers only pass sequence, choice, pass or fail elements, so the final else stands
        // for fail.
        Name name = e.getName();
        if (name == CHOICE_ELEMENT)
            return new MacroCommand.Choice(items);
        else if (name == SEQUENCE_ELEMENT)
            return new MacroCommand.Sequence(items);
        else if (name == PASS_ELEMENT)
            return new MacroCommand.Pass(items);
        else
            return new MacroCommand.Fail(items);
    }

    /**
     * Builds a macro transform. source must be non-blank, and the first child element must be
     * xsl:stylesheet or xsl:transform in the XSLT namespace. That element is stored as it is, and
     * saveTransform later writes a copy of it.
     */
    private static MacroCommand.Transform parseTransform(Element e,
                                                         List<LoadError> errorList) {
        String source = getSubstAttribute(e, SOURCE_ATTRIBUTE, null);
        if (source == null || source.length() == 0) {
            LoadError.add(errorList, e, "missingOrInvalidAttribute", "source");
            return null;
        }

        Element child = e.getChildElement(0);
        if (child == null) {
            LoadError.add(errorList, e, "missingChild", "xsl:stylesheet");
            return null;
        }

        Name childName = child.getName();
        if (childName != Name.get(Namespace.XSLT, "stylesheet") &&
            childName != Name.get(Namespace.XSLT, "transform")) {
            // The unexpected name is formatted with e as context for the error message.
            LoadError.add(errorList, e, "unknownElement", 
                          childName.format(false, e));
            return null;
        }

        return new MacroCommand.Transform(source, child);
    }

    private static MacroCommand.Invocation parseInvocation(Element e,
                                                           List<LoadError> errorList) {
        // <command name="..." [parameter="..."]/>

        String name = e.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errorList, e, "missingOrInvalidAttribute", "name");
            return null;
        }

        // parameter is optional and kept untrimmed, so an absent parameter stays null and saving
        // writes exactly what was read.
        String parameter = e.getAttribute(PARAMETER_ATTRIBUTE);
        return new MacroCommand.Invocation(name, parameter);
    }

    /**
     * Parses match, test, get or set into an XPath item. context is optional but must not be
     * blank. match needs pattern, test and get need expression, and set needs both a variable
     * QName and an expression. Attribute errors record missingOrInvalidAttribute or
     * invalidAttribute and return null. A ParseException from the item constructors is recorded as
     * invalidElement2 with its reason.
     */
    private static MacroCommand.XPathItem parseXPathItem(Name name, Element e,
                                                         PrefixToNamespace binding,
                                                         List<LoadError> errorList) {
        MacroCommand.XPathItem item = null;

        String context = getSubstAttribute(e, CONTEXT_ATTRIBUTE, null);
        if (context != null && context.length() == 0) {
            LoadError.add(errorList, e, "invalidAttribute", "context");
            return null;
        }

        String pattern = null;
        boolean antiPattern = false;
        String expression = null;
        Name variable = null;
        boolean plainString = false;

        if (name == MATCH_ELEMENT) {
            // <match pattern="..." [antiPattern="..."][, context="..."]/>
            pattern = getSubstAttribute(e, PATTERN_ATTRIBUTE, null);
            if (pattern == null || pattern.length() == 0) {
                LoadError.add(errorList, e, "missingOrInvalidAttribute", "pattern");
                return null;
            }

            antiPattern = e.getBooleanAttribute(ANTI_PATTERN_ATTRIBUTE, false);
        } else if (name == TEST_ELEMENT || name == GET_ELEMENT) {
            // <test expression="..." [, context="..."]/>
            // <get expression="..." [, context="..."]/>

            expression = getSubstAttribute(e, EXPRESSION_ATTRIBUTE, null);
            if (expression == null || expression.length() == 0) {
                LoadError.add(errorList, e, "missingOrInvalidAttribute", "expression");
                return null;
            }
        } else {
            // <set variable="..." expression="..." [plainString="..."][, context="..."]/>

            plainString = e.getBooleanAttribute(PLAIN_STRING_ATTRIBUTE, false);
            expression = getSubstAttribute(e, EXPRESSION_ATTRIBUTE, null);
            // For example, <set variable="v" expression="" plainString="true"/> passes, while the
            // same element without plainString is rejected as missingOrInvalidAttribute
            // "expression".
            if (expression == null ||
                (expression.length() == 0 && !plainString)) {
                LoadError.add(errorList, e, "missingOrInvalidAttribute", "expression");
                return null;
            }

            String var = e.getAttribute(VARIABLE_ATTRIBUTE);
            if (var != null)
                variable = Name.parse(var, true, e);
            if (variable == null) {
                LoadError.add(errorList, e, "missingOrInvalidAttribute", "variable");
                return null;
            }
        }

        try {
            if (name == MATCH_ELEMENT) {
                item = new MacroCommand.Match(context, pattern, antiPattern,
                                              binding);
            } else if (name == TEST_ELEMENT) {
                item = new MacroCommand.Test(context, expression, binding);
            } else if (name == GET_ELEMENT) {
                item = new MacroCommand.Get(context, expression, binding);
            } else {
                item = new MacroCommand.Set(variable, context, expression,
                                            plainString, binding);
            }
        } catch (ParseException ex) {
            // item stays null after this catch, so the caller's null check aborts the enclosing
            // group.
            LoadError.add(errorList, e, "invalidElement2", name.localPart,
                          ThrowableUtil.reason(ex));
        }

        return item;
    }

    // Translate ////////////////////////////////////////////////////////////

    @Override
    public void translate(Map<String,String> bundle) {
        // Labels work as bundle keys. A menu entry is passed to InfoUtil.translate, a macro's
        // label is replaced by its bundle value, and for a process only TransformItem labels are
        // replaced. A missing key leaves the label unchanged, and class entries are untouched. The
        // label is overwritten in place, so a second call looks up the already translated text as
        // a key.
        for (Entry e : nameToEntry.values()) {
            BindingSpec.Menu menu = e.commandMenu;
            if (menu != null) {
                InfoUtil.translate(menu, bundle);
                // Each entry holds a single kind, so after handling its menu or macro the loop
                // moves on to the next entry.
                continue;
            }

            MacroCommand macro = e.macroCommand;
            if (macro != null) {
                String label = macro.getLabel();
                if (label != null) {
                    String translation = bundle.get(label);
                    if (translation != null)
                        macro.setLabel(translation);
                }

                continue;
            }

            ProcessCommand process = e.processCommand;
            if (process != null) {
                ProcessCommandItem[] items = process.getItems();

                for (int i = 0; i < items.length; ++i) {
                    if (!(items[i] instanceof TransformItem))
                        continue;

                    TransformItem transformItem = (TransformItem) items[i];
                    String label = transformItem.getLabel();
                    if (label != null) {
                        String translation = bundle.get(label);
                        if (translation != null)
                            transformItem.setLabel(translation);
                    }
                }
            }
        }
    }

    // Save /////////////////////////////////////////////////////////////////

    @Override
    public boolean save(NamespaceToPrefixes binding, Element parent) {
        // Returns false without touching parent when no entries exist. Otherwise it appends one
        // <command> per entry, sorted by name, so repeated saves of the same configuration give
        // the same element order despite HashMap iteration.
        if (nameToEntry.size() == 0)
            return false;

        Entry[] entries = getEntries();
        if (entries.length > 1)
            Arrays.sort(entries);

        for (int i = 0; i < entries.length; ++i) {
            Entry e = entries[i];

            // <command>
            Element element = new Element(Name.get(Namespace.CONFIGURATION, "command"));
            parent.appendChild(element);
            element.putAttribute(NAME_ATTRIBUTE, e.commandName);

            // Same precedence as registration: macro, then process, then menu. The class name is
            // written only when all three are null.
            if (e.macroCommand != null) {
                saveMacro(e.macroCommand, binding, element);
            } else if (e.processCommand != null) {
                saveProcess(e.processCommand, binding, element);
            } else if (e.commandMenu != null) {
                InfoUtil.saveMenu(e.commandMenu, e.editMenuOption, element);
            } else {
                Element child = new Element(CLASS_ELEMENT);
                element.appendChild(child);
                child.appendChild(new Text(e.className));
            }
        }

        return true;
    }

    /**
     * Writes trace, repeatable and undoable only when they are true, because parseMacro treats a
     * missing attribute as false. The label is written only when it is non-null. The root group
     * follows as the single child that parseMacro requires.
     */
    private static final void saveMacro(MacroCommand macro,
                                        NamespaceToPrefixes binding,
                                        Element parent) {
        // <macro [trace="true"]>
        Element element = new Element(MACRO_ELEMENT);
        parent.appendChild(element);

        if (macro.getTrace())
            element.putAttribute(TRACE_ATTRIBUTE, "true");

        if (macro.isRepeatable())
            element.putAttribute(REPEATABLE_ATTRIBUTE, "true");
        if (macro.isUndoable())
            element.putAttribute(UNDOABLE_ATTRIBUTE, "true");
        String label = macro.getLabel();
        if (label != null)
            element.putAttribute(LABEL_ATTRIBUTE, label);

        saveGroupItem(macro.getGroup(), binding, element);
    }

    private static final void saveGroupItem(MacroCommand.GroupItem item,
                                            NamespaceToPrefixes binding,
                                            Element parent) {
        // Anything other than a Choice is written as sequence, matching the two root and group
        // kinds parseGroupOrTest builds for these names.
        Element element = new Element(
            ((item instanceof MacroCommand.Choice) ? CHOICE_ELEMENT : 
                                                     SEQUENCE_ELEMENT));
        parent.appendChild(element);

        MacroCommand.Item[] items = item.getItems();
        for (int i = 0; i < items.length; ++i) {
            saveItem(items[i], binding, element);
        }
    }

    private static final void saveTestItem(MacroCommand.TestItem item,
                                           NamespaceToPrefixes binding,
                                           Element parent) {
        // Anything other than Pass is written as fail, mirroring the final else in
        // parseGroupOrTest.
        Element element = new Element(
            ((item instanceof MacroCommand.Pass) ? PASS_ELEMENT : 
                                                   FAIL_ELEMENT));
        parent.appendChild(element);

        MacroCommand.Item[] items = item.getItems();
        for (int i = 0; i < items.length; ++i) {
            saveItem(items[i], binding, element);
        }
    }

    /**
     * Dispatches on the runtime type: groups, XPath items, transforms, then pass/fail items.
     * Whatever is not matched by the earlier tests is treated as an Invocation and written through
     * InfoUtil.saveCommand with its name and parameter.
     */
    private static final void saveItem(MacroCommand.Item item,
                                       NamespaceToPrefixes binding,
                                       Element parent) {
        if (item instanceof MacroCommand.GroupItem) {
            saveGroupItem((MacroCommand.GroupItem) item, binding, parent);
        } else if (item instanceof MacroCommand.XPathItem) {
            saveXPathItem((MacroCommand.XPathItem) item, binding, parent);
        } else if (item instanceof MacroCommand.Transform) {
            saveTransform((MacroCommand.Transform) item, binding, parent);
        } else if (item instanceof MacroCommand.TestItem) {
            saveTestItem((MacroCommand.TestItem) item, binding, parent);
        } else {
            MacroCommand.Invocation invocation = 
                (MacroCommand.Invocation) item;
            InfoUtil.saveCommand(invocation.getCommandName(),
                                 invocation.getParameter(), parent);
        }
    }

    private static final void saveTransform(MacroCommand.Transform transform,
                                            NamespaceToPrefixes binding,
                                            Element parent) {
        Element element = new Element(TRANSFORM_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(SOURCE_ATTRIBUTE, transform.getSource());
        // Appends a copy of the stylesheet element rather than the element held by the Transform,
        // so the output tree does not take in the macro's own node.
        element.appendChild(transform.getStyleSheet().copy());
    }

    /**
     * Collects the fields that the item's type carries, then writes only the non-null strings and
     * the true flags. The result is the attribute set parseXPathItem expects for that element
     * name, with defaults left out.
     */
    private static final void saveXPathItem(MacroCommand.XPathItem item,
                                            NamespaceToPrefixes binding,
                                            Element parent) {
        String pattern = null;
        boolean antiPattern = false;
        String expression = null;
        boolean plainString = false;
        String variable = null;

        Name name;
        if (item instanceof MacroCommand.Match) {
            name = MATCH_ELEMENT;
            MacroCommand.Match match = (MacroCommand.Match) item;
            pattern = match.getPattern();
            antiPattern = match.isAntiPattern();
        } else if (item instanceof MacroCommand.Test) {
            name = TEST_ELEMENT;
            MacroCommand.Test test = (MacroCommand.Test) item;
            expression = test.getExpression();
        } else if (item instanceof MacroCommand.Get) {
            name = GET_ELEMENT;
            MacroCommand.Get get = (MacroCommand.Get) item;
            expression = get.getExpression();
        } else {
            name = SET_ELEMENT;
            MacroCommand.Set set = (MacroCommand.Set) item;
            // The variable name is formatted through binding so its namespace gets a prefix from
            // the target document's declarations, which parseXPathItem can resolve again on
            // reload.
            variable = set.getVariableName().format(true, binding);
            expression = set.getExpression();
            plainString = set.isPlainString();
        }

        Element element = new Element(name);
        parent.appendChild(element);

        String context = item.getContext();
        if (context != null)
            element.putAttribute(CONTEXT_ATTRIBUTE, context);

        if (variable != null)
            element.putAttribute(VARIABLE_ATTRIBUTE, variable);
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
     * Writes showProgress only as "false" and debug only as "true", the opposites of the parse
     * defaults. Each step is then written with the helper for its runtime type. A step whose type
     * is not listed below is skipped, and nothing is written for it.
     */
    private static final void saveProcess(ProcessCommand process,
                                          NamespaceToPrefixes binding,
                                          Element parent) {
        // <process>
        Element element = new Element(PROCESS_ELEMENT);
        parent.appendChild(element);

        if (!process.isShowingProgress())
            element.putAttribute(SHOW_PROGRESS_ATTRIBUTE, "false");
        if (process.getDebug())
            element.putAttribute(DEBUG_ATTRIBUTE, "true");

        ProcessCommandItem[] items = process.getItems();

        for (int i = 0; i < items.length; ++i) {
            ProcessCommandItem item = items[i];

            if (item instanceof CopyDocumentItem) {
                saveCopyDocumentItem((CopyDocumentItem) item, binding, element);
            } else if (item instanceof CopyProcessResourcesItem) {
                saveCopyProcessResourcesItem((CopyProcessResourcesItem) item,
                                             element);
            } else if (item instanceof TransformItem) {
                saveTransformItem((TransformItem) item, element);
            } else if (item instanceof ProcessFOItem) {
                saveProcessFOItem((ProcessFOItem) item, element);
            } else if (item instanceof ConvertImageItem) {
                saveConvertImageItem((ConvertImageItem) item, element);
            } else if (item instanceof UploadItem) {
                saveUploadItem((UploadItem) item, element);
            } else if (item instanceof PostItem) {
                savePostItem((PostItem) item, element);
            } else if (item instanceof PrintItem) {
                savePrintItem((PrintItem) item, element);
            } else if (item instanceof ReadItem) {
                saveReadItem((ReadItem) item, element);
            } else if (item instanceof MkdirItem) {
                saveMkdirItem((MkdirItem) item, element);
            } else if (item instanceof RmdirItem) {
                saveRmdirItem((RmdirItem) item, element);
            } else if (item instanceof DeleteItem) {
                saveDeleteItem((DeleteItem) item, element);
            } else if (item instanceof CopyItem) {
                // JarItem is a ZipItem, as parseZipItem's return type shows, so jar steps also
                // take this branch. saveZipItem then tells the two apart.
                saveCopyItem((CopyItem) item, element);
            } else if (item instanceof ZipItem) {
                saveZipItem((ZipItem) item, element);
            } else if (item instanceof ShellItem) {
                saveShellItem((ShellItem) item, element);
            } else if (item instanceof InvokeItem) {
                saveInvokeItem((InvokeItem) item, element);
            } else if (item instanceof SubProcessItem) {
                saveSubProcessItem((SubProcessItem) item, element);
            }
        }
    }

    /**
     * Writes each flag only when it is true and encoding only when it is not "UTF-8", so a reload
     * restores the same values. Extract children are written before resources children.
     * parseCopyDocumentItem accepts either order, and each kind keeps its own relative order.
     */
    private static final void saveCopyDocumentItem(CopyDocumentItem item, 
                                                   NamespaceToPrefixes binding,
                                                   Element parent) {
        Element element = new Element(COPY_DOCUMENT_ELEMENT);
        parent.appendChild(element);

        if (item.isSelection())
            element.putAttribute(SELECTION_ATTRIBUTE, "true");
        if (item.getPreserveInclusions())
            element.putAttribute(PRESERVE_INCLUSIONS_ATTRIBUTE, "true");
        if (item.getSaveCharsAsEntityRefs())
            element.putAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, "true");
        if (item.getIndent())
            element.putAttribute(INDENT_ATTRIBUTE, "true");

        String encoding = item.getEncoding();
        if (!"UTF-8".equals(encoding))
            element.putAttribute(ENCODING_ATTRIBUTE, encoding);

        element.putAttribute(TO_ATTRIBUTE, item.getDestinationPath());

        CopyDocumentItem.ExtractSpec[] extractSpecs = item.getExtractSpecs();
        if (extractSpecs != null) {
            for (int i = 0; i < extractSpecs.length; ++i)
                saveExtractSpec(extractSpecs[i], binding, element);
        }

        CopyDocumentItem.ResourcesAction[] resourceActions = item.getResourceActions();
        if (resourceActions != null) {
            for (int i = 0; i < resourceActions.length; ++i) {
                CopyDocumentItem.ResourcesAction a = resourceActions[i];

                // <resources>
                Element rac = new Element(RESOURCES_ELEMENT);
                element.appendChild(rac);

                rac.putAttribute(MATCH_ATTRIBUTE, a.pattern);

                String copyTo = a.copyTo;
                if (copyTo != null)
                    rac.putAttribute(COPY_TO_ATTRIBUTE, copyTo);

                String referenceAs = a.referenceAs;
                if (referenceAs != null)
                    rac.putAttribute(REFERENCE_AS_ATTRIBUTE, referenceAs);
            }
        }
    }

    /**
     * Writes the xpath through binding, then the optional attributes that are non-null. dataType
     * is left out for UNSPECIFIED, and the other values use the exact strings parseExtractSpec
     * accepts. Exactly one child follows: the added attribute, else the processing instruction,
     * else the replacement element. This matches the one-child rule on load.
     */
    private static final void saveExtractSpec(CopyDocumentItem.ExtractSpec spec,
                                              NamespaceToPrefixes binding,
                                              Element parent) {
        // <extract xpath="..." [dataType="..."] [toDir="..."] [baseName="..."]
        //          [extension="..."]>
        Element element = new Element(EXTRACT_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(XPATH_ATTRIBUTE, spec.xpath.toString(binding));

        String s = null;

        switch (spec.resourceType) {
        case ANY_URI:
            s = "anyURI";
            break;
        case HEX_BINARY:
            s = "hexBinary";
            break;
        case BASE64_BINARY:
            s = "base64Binary";
            break;
        case XML:
            s = "XML";
            break;
        default: // ResourceType.UNSPECIFIED:
            break;
        }

        if (s != null)
            element.putAttribute(DATA_TYPE_ATTRIBUTE, s);

        s = spec.toDir;
        if (s != null)
            element.putAttribute(TO_DIR_ATTRIBUTE, s);

        s = spec.baseName;
        if (s != null)
            element.putAttribute(BASE_NAME_ATTRIBUTE, s);

        s = spec.extension;
        if (s != null)
            element.putAttribute(EXTENSION_ATTRIBUTE, s);

        Attribute attr = spec.addedAttribute;
        if (attr != null) {
            // <attribute name="..." value="..."/>
            Element child = new Element(ATTRIBUTE_ELEMENT);
            element.appendChild(child);

            // The attribute's qualified name is formatted through binding so its prefix resolves
            // on reload, where parseExtractSpec calls Name.parse against the extract element.
            child.putAttribute(NAME_ATTRIBUTE, attr.name.format(true, binding));
            child.putAttribute(VALUE_ATTRIBUTE, attr.value);
        } else {
            ProcessingInstruction pi = spec.addedPI;
            if (pi != null) {
                // <processingInstruction target="..." data="..."/>
                Element child = new Element(PROCESSING_INSTRUCTION_ELEMENT);
                element.appendChild(child);

                child.putAttribute(TARGET_ATTRIBUTE, pi.getTarget());
                child.putAttribute(DATA_ATTRIBUTE, pi.getText());
            } else {
                // parseExtractSpec guarantees at least one of the three actions, so when neither
                // an attribute nor a processing instruction is set, a replacement element is
                // present.
                Element copy = spec.replacementElement.copy();
                element.appendChild(copy);
            }
        }
    }

    /**
     * skip and format are written as space-separated lists and only when they are non-null.
     * lenient is written only as "false", because parseConvertImageItem defaults it to true.
     */
    private static final void saveConvertImageItem(ConvertImageItem item, Element parent) {
        Element element = new Element(CONVERT_IMAGE_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(FROM_ATTRIBUTE, item.getFrom());

        String[] skip = item.getSkip();
        if (skip != null)
            element.putAttribute(SKIP_ATTRIBUTE, StringUtil.join(' ', skip));

        element.putAttribute(TO_ATTRIBUTE, item.getTo());

        String[] format = item.getFormat();
        if (format != null)
            element.putAttribute(FORMAT_ATTRIBUTE, StringUtil.join(' ', format));

        if (!item.isLenient())
            element.putAttribute(LENIENT_ATTRIBUTE, "false");

        String[] parameters = item.getParameters();
        if (parameters != null)
            InfoUtil.saveParameters(parameters, element);
    }

    private static final void saveCopyProcessResourcesItem(
        CopyProcessResourcesItem item, Element parent) {

        // <copyProcessResources resources="..." to="..." [name="..."]/>

        Element element = new Element(COPY_PROCESS_RESOURCES_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(RESOURCES_ATTRIBUTE, item.getSourcePath());

        element.putAttribute(TO_ATTRIBUTE, item.getDestinationPath());

        String resourceName = item.getResourceName();
        if (resourceName != null)
            element.putAttribute(NAME_ATTRIBUTE, resourceName);
    }

    /**
     * version is left out when it is "1.0", cacheStylesheet and pattern are written only when
     * true, and label and documentation only when non-null. Each matches a default in
     * parseTransformItem.
     */
    private static final void saveTransformItem(TransformItem item, Element parent) {
        // <transform stylesheet="..." [version="..."]
        //            [pattern="..."] file="..." to="..."
        //            [label="..."] [documentation="..."]>
        Element element = new Element(TRANSFORM_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(STYLESHEET_ATTRIBUTE, item.getStyleSheet());

        String xsltVersion = item.getXSLTVersion();
        if (!"1.0".equals(xsltVersion))
            element.putAttribute(VERSION_ATTRIBUTE, xsltVersion);

        if (item.isStyleSheetCached())
            element.putAttribute(CACHE_STYLESHEET_ATTRIBUTE, "true");

        element.putAttribute(FILE_ATTRIBUTE, item.getInput());
        element.putAttribute(TO_ATTRIBUTE, item.getOutput());

        if (item.inputIsPattern())
            element.putAttribute(PATTERN_ATTRIBUTE, "true");
        
        String label = item.getLabel();
        if (label != null)
            element.putAttribute(LABEL_ATTRIBUTE, label);

        String doc = item.getDocumentation();
        if (doc != null)
            element.putAttribute(DOCUMENTATION_ATTRIBUTE, doc);

        String[] parameters = item.getParameters();
        if (parameters != null)
            InfoUtil.saveParameters(parameters, element);
    }

    private static final void saveProcessFOItem(ProcessFOItem item, Element parent) {
        // <processFO processor="..." file="..." to="..."/>
        Element element = new Element(PROCESS_FO_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(PROCESSOR_ATTRIBUTE, item.getProcessorName());
        element.putAttribute(FILE_ATTRIBUTE, item.getInput());
        element.putAttribute(TO_ATTRIBUTE, item.getOutput());

        String[] parameters = item.getParameters();
        if (parameters != null)
            InfoUtil.saveParameters(parameters, element);

        // A fallback is written as a nested processFO element inside this one, by recursion, so a
        // chain of fallbacks keeps its depth on reload.
        ProcessFOItem fallback = item.getFallback();
        if (fallback != null)
            saveProcessFOItem(fallback, element);
    }

    private static final void saveReadItem(ReadItem item, Element parent) {
        // <read file="..." encoding="..."/>
        Element element = new Element(READ_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(FILE_ATTRIBUTE, item.getPath());

        // A null encoding is written as "default" because parseProcess requires the attribute and
        // maps "default" back to null.
        String encoding = item.getEncoding();
        if (encoding == null)
            encoding = "default";
        element.putAttribute(ENCODING_ATTRIBUTE, encoding);
    }

    /**
     * quiet is written only when true, the opposite of its false parse default.
     */
    private static final void saveMkdirItem(MkdirItem item, Element parent) {
        Element element = new Element(MKDIR_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(DIR_ATTRIBUTE, item.getPath());
        if (item.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    private static final void saveRmdirItem(RmdirItem item, Element parent) {
        Element element = new Element(RMDIR_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(DIR_ATTRIBUTE, item.getPath());
        if (item.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    /**
     * recurse and quiet are written only when true, so a reloaded DeleteItem gets the same flags.
     */
    private static final void saveDeleteItem(DeleteItem item, Element parent) {
        Element element = new Element(DELETE_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(FILES_ATTRIBUTE, item.getPattern());
        if (item.isRecursive())
            element.putAttribute(RECURSE_ATTRIBUTE, "true");
        if (item.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    private static final void saveCopyItem(CopyItem item, Element parent) {
        Element element = new Element(COPY_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(FILES_ATTRIBUTE, item.getSourcePattern());
        element.putAttribute(TO_ATTRIBUTE, item.getDestinationPath());
        if (item.isRecursive())
            element.putAttribute(RECURSE_ATTRIBUTE, "true");
        if (item.isQuiet())
            element.putAttribute(QUIET_ATTRIBUTE, "true");
    }

    private static final void saveShellItem(ShellItem item, Element parent) {
        Element element = new Element(SHELL_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(COMMAND_ATTRIBUTE, item.getCommand());

        // A null platform leaves the attribute out, which parseProcess accepts as the
        // absent-platform case.
        String platform = item.getPlatform();
        if (platform != null)
            element.putAttribute(PLATFORM_ATTRIBUTE, platform);
    }

    private static final void saveInvokeItem(InvokeItem item, Element parent) {
        Element element = new Element(INVOKE_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(METHOD_ATTRIBUTE, item.getMethodName());

        // arguments is non-null for a loaded InvokeItem because parseInvokeArguments returns
        // EMPTY_LIST instead of null. Each argument becomes one <argument> text child, in order.
        String[] arguments = item.getArguments();
        int n = arguments.length;

        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                Element child = new Element(ARGUMENT_ELEMENT);
                element.appendChild(child);

                child.appendChild(new Text(arguments[i]));
            }
        }
    }

    private static final void saveUploadItem(UploadItem item, Element parent) {
        // <upload base="...">
        Element element = new Element(UPLOAD_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(BASE_ATTRIBUTE, item.getBase());

        UploadItem.CopyAction[] copyActions = item.getCopyActions();

        for (int i = 0; i < copyActions.length; ++i) {
            UploadItem.CopyAction a = copyActions[i];

            // Single-file actions become copyFile with file and to, and pattern actions become
            // copyFiles with files and toDir. These are the two forms parseUploadItem accepts.
            if (a.isSingleFile()) {
                // <copyFile file="..." to="..."/>

                Element child = new Element(COPY_FILE_ELEMENT);
                element.appendChild(child);

                child.putAttribute(FILE_ATTRIBUTE, a.getPattern());
                child.putAttribute(TO_ATTRIBUTE, a.getDestination());
            } else {
                // <copyFiles files="..." toDir="..."/>

                Element child = new Element(COPY_FILES_ELEMENT);
                element.appendChild(child);

                child.putAttribute(FILES_ATTRIBUTE, a.getPattern());
                child.putAttribute(TO_DIR_ATTRIBUTE, a.getDestination());
            }
        }
    }

    private static final void saveZipItem(ZipItem item, Element parent) {
        // One writer serves both types. The element name follows the runtime type, and only jar
        // items get a manifest child.
        boolean jar = (item instanceof JarItem);

        Element element = new Element((jar ? JAR_ELEMENT : ZIP_ELEMENT));
        parent.appendChild(element);

        element.putAttribute(ARCHIVE_ATTRIBUTE, item.getArchive());

        ZipItem.FileSet[] fileSets = item.getFileSets();
        for (int i = 0; i < fileSets.length; ++i) {
            ZipItem.FileSet a = fileSets[i];

            Element child = new Element(ADD_ELEMENT);
            element.appendChild(child);

            child.putAttribute(FILES_ATTRIBUTE, a.files);

            // baseDir is left out when it is ".", the default that parseZipItem supplies, and
            // store is written only when true.
            if (!".".equals(a.baseDir))
                child.putAttribute(BASE_DIR_ATTRIBUTE, a.baseDir);

            if (a.store)
                child.putAttribute(STORE_ATTRIBUTE, "true");
        }

        if (jar) {
            JarItem ji = (JarItem) item;
            String manifestFile = ji.getManifestFile();

            // The manifest file takes precedence. Manifest attributes are written only when no
            // file is set, in keeping with the one-manifest rule of parseZipItem.
            if (manifestFile != null) {
                Element child = new Element(MANIFEST_FILE_ELEMENT);
                element.appendChild(child);
                child.appendChild(new Text(manifestFile));
            } else {
                JarItem.ManifestAttribute[] manifestAttributes = ji.getManifestAttributes();
                if (manifestAttributes != null) {
                    Element child = new Element(MANIFEST_ELEMENT);
                    element.appendChild(child);

                    for (int i = 0; i < manifestAttributes.length; ++i) {
                        JarItem.ManifestAttribute a = manifestAttributes[i];

                        Element ca = new Element(ATTRIBUTE_ELEMENT);
                        child.appendChild(ca);
                        ca.putAttribute(NAME_ATTRIBUTE, a.name);
                        ca.appendChild(new Text(a.value));
                    }
                }
            }
        }
    }

    private static final void savePostItem(PostItem item, Element parent) {
        Element element = new Element(POST_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(URL_ATTRIBUTE, item.getURL());

        // The encoding is left out when it is "ISO-8859-1" and readResponse is written only when
        // true, matching the parsePostItem defaults.
        String characterEncoding = item.getCharacterEncoding();
        if (!"ISO-8859-1".equals(characterEncoding))
            element.putAttribute(ENCODING_ATTRIBUTE, characterEncoding);

        if (item.isReadingResponse())
            element.putAttribute(READ_RESPONSE_ATTRIBUTE, "true");

        PostItem.Field[] fields = item.getFields();

        for (int i = 0; i < fields.length; ++i) {
            PostItem.Field a = fields[i];

            Element child = new Element(FIELD_ELEMENT);
            element.appendChild(child);

            child.putAttribute(NAME_ATTRIBUTE, a.name);

            // A FileField is written as a file child whose name attribute holds the path. Any
            // other field is treated as a ValueField whose value becomes a value child's text, the
            // two forms parsePostField reads.
            if (a instanceof PostItem.FileField) {
                PostItem.FileField ff = (PostItem.FileField) a;

                Element gc = new Element(FILE_ELEMENT);
                child.appendChild(gc);

                gc.putAttribute(NAME_ATTRIBUTE, ff.file);
                if (ff.contentType != null)
                    gc.putAttribute(CONTENT_TYPE_ATTRIBUTE, ff.contentType);
            } else {
                PostItem.ValueField vf = (PostItem.ValueField) a;

                Element gc = new Element(VALUE_ELEMENT);
                child.appendChild(gc);

                gc.appendChild(new Text(vf.value));
            }
        }
    }

    /**
     * Both printer and file are written unconditionally. parseProcess requires both to be
     * non-blank on reload.
     */
    private static final void savePrintItem(PrintItem item, Element parent) {
        Element element = new Element(PRINT_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(PRINTER_ATTRIBUTE, item.getPrinter());

        element.putAttribute(FILE_ATTRIBUTE, item.getFile());
    }

    private static final void saveSubProcessItem(SubProcessItem item, Element parent) {
        // <subProcess name="..." [parameter="..."]/>

        Element element = new Element(SUB_PROCESS_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(NAME_ATTRIBUTE, item.getCommandName());

        // The parameter is written only when non-null, so an absent parameter stays absent. An
        // empty one is written and reloads as "".
        String commandParameter = item.getCommandParameter();
        if (commandParameter != null)
            element.putAttribute(PARAMETER_ATTRIBUTE, commandParameter);
    }
}
