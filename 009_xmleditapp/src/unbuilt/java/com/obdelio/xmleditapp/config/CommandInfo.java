/*
 * Holds the user-defined commands of a configuration, keyed by command name, and converts them
 * between configuration XML elements, in-memory command objects and the global command registry.
 * load parses one command element into an Entry holding a macro, a process command, a class name
 * or a command menu. It hands each part to static parse methods that return null on invalid input,
 * so the caller can report the problem. registerCommands later turns the stored entries into
 * Command objects and registers them, skipping predefined names and leaving command menus to a
 * second pass. save walks the entries sorted by name and rebuilds equivalent elements with static
 * save methods that mirror the parse methods, writing optional attributes only when they differ
 * from the defaults load assumes; translate rewrites menu and macro labels in place through a
 * message map.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.command.CommandMenu;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.form.ImageDataTypes;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmleditapp.command.ConvertImageItem;
import com.obdelio.xmleditapp.command.CopyDocumentItem;
import com.obdelio.xmleditapp.command.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.command.DeleteItem;
import com.obdelio.xmleditapp.command.InvokeItem;
import com.obdelio.xmleditapp.command.MacroCommand;
import com.obdelio.xmleditapp.command.MkdirItem;
import com.obdelio.xmleditapp.command.ProcessCommand;
import com.obdelio.xmleditapp.command.ProcessCommandItem;
import com.obdelio.xmleditapp.command.ProcessFOItem;
import com.obdelio.xmleditapp.command.ReadItem;
import com.obdelio.xmleditapp.command.RmdirItem;
import com.obdelio.xmleditapp.command.ShellItem;
import com.obdelio.xmleditapp.command.TransformItem;
import com.obdelio.xmleditapp.command.UploadItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class CommandInfo extends Info implements ImageDataTypes
{
    /**
     * Maps each command name to its Entry; a second entry with the same name, whether from the
     * constructor or from load, replaces the first.
     */
    private HashMap nameToEntry = new HashMap();

    /**
     * One configured command. load fills exactly one of className, macroCommand, processCommand or
     * commandMenu, and registerCommands and save each pick the first non-null one in their own
     * order of preference.
     */
    static public final class Entry implements Comparable
    {
	public String commandName;
	public String className;
	public MacroCommand macroCommand;
	public ProcessCommand processCommand;
	// command menu or edit menu
	public BindingSpec.Menu commandMenu;
	/**
	 * Only meaningful together with commandMenu: 0 for no edit menu, 1 when the menu element's
	 * first child is an edit menu, 2 when its last child is; it is passed unchanged to CommandMenu
	 * and to InfoUtil.saveMenu.
	 */
	public int editMenuOption;

	public Entry(String commandName, String className)
	{
	    this.commandName = commandName;
	    this.className = className;
	}

	public Entry(String commandName, MacroCommand macroCommand)
	{
	    this.commandName = commandName;
	    this.macroCommand = macroCommand;
	}

	public Entry(String commandName, ProcessCommand processCommand)
	{
	    this.commandName = commandName;
	    this.processCommand = processCommand;
	}

	public Entry(String commandName, BindingSpec.Menu commandMenu,
	    int editMenuOption)
	{
	    this.commandName = commandName;
	    this.commandMenu = commandMenu;
	    this.editMenuOption = editMenuOption;
	}

	/**
	 * Used only by load, which fills the fields one by one as it parses.
	 */
	private Entry()
	{
	}

	/**
	 * Orders entries by command name alone, using String.compareTo, so save writes them in a
	 * stable order; anything that is not an Entry causes a ClassCastException.
	 */
	public int compareTo(Object o)
	{
	    return this.commandName.compareTo(((Entry) o).commandName);
	}
    }

    /**
     * Allowed values of an extract element's dataType attribute; parseExtractSpec maps them to the
     * codes 1 to 4 in this same order (anyURI to 1, XML to 4) and saveExtractSpec maps the codes
     * back.
     */
    static public final String[] DATA_TYPE_ATTRIBUTE_VALUES = {
	"anyURI",
	"hexBinary",
	"base64Binary",
	"XML"
    };

    public CommandInfo()
    {
	this(null);
    }

    /**
     * Seeds the map from a prebuilt array; a null array leaves it empty, and for two entries
     * sharing a name the later one in the array wins.
     */
    public CommandInfo(Entry[] entries)
    {
	if (entries != null) {
	    for (int i = 0; i < entries.length; ++i) {
		Entry e = entries[i];
		nameToEntry.put(e.commandName, e);
	    }
	}
    }

    /**
     * Copies the map's values into a new array whose order follows HashMap iteration and is
     * therefore unspecified; callers that need an order sort it, as save does.
     */
    public Entry[] getEntries()
    {
	Entry[] entries = new Entry[nameToEntry.size()];
	nameToEntry.values().toArray(entries);
	return entries;
    }

    public void registerCommands()
    {
	registerCommands(null);
    }

    /**
     * Makes two passes over the entries. The first registers macros, process commands and classes
     * loaded by name; the second wraps each command menu in a CommandMenu, so menus are built only
     * once every other entry of this info is registered. Failures are collected as messages in
     * errors when it is non-null and otherwise dropped; a failed entry does not stop the rest.
     */
    public void registerCommands(ArrayList errors)
    {
	Iterator it;

	it = nameToEntry.values().iterator();
	while (it.hasNext()) {
	    Entry e = (Entry) it.next();
	    String commandName = e.commandName;

	    // Don't redefine a predefined command.
	    if (Commands.isPredefined(commandName))
		continue;

	    // Preference when building the command: macro, then process command, then a new instance
	    // of the named class made through its no-argument constructor. An entry holding only a
	    // command menu leaves cmd null here and is handled in the second pass.
	    Command cmd = e.macroCommand;
	    if (cmd == null) {
		cmd = e.processCommand;

		if (cmd == null && e.className != null) {
		    // Exceptions from loading, instantiating or casting the class, including a class that
		    // is not a Command, are caught and reported as cannotRegisterCommand with the
		    // exception's reason.
		    try {
			cmd =
			    (Command) Class.forName(e.className).newInstance();
		    } catch (Exception ex) {
			if (errors != null) {
			    errors.add(Msg.msg("cannotRegisterCommand",
					       commandName, MiscUtil.reason(ex)));
			}
		    }
		}
	    }

	    if (cmd != null)
		Commands.register(commandName, cmd);
	}

	// Command menus are registered after all the other commands.

	it = nameToEntry.values().iterator();
	while (it.hasNext()) {
	    Entry e = (Entry) it.next();
	    String commandName = e.commandName;

	    // Don't redefine a predefined command.
	    if (Commands.isPredefined(commandName))
		continue;

	    // CommandMenu construction may throw; the failure is reported the same way as an
	    // unloadable class, and the loop moves on to the next entry.
	    if (e.commandMenu != null) {
		try {
		    Commands.register(commandName,
			new CommandMenu(e.commandMenu, e.editMenuOption));
		} catch (Exception ex) {
		    if (errors != null) {
			errors.add(Msg.msg("cannotRegisterCommand",
					   commandName, MiscUtil.reason(ex)));
		    }
		}
	    }
	}
    }

    /**
     * Parses one command element and stores it under its name attribute, returning true on
     * success. Only the first child element decides the kind of command; later children are not
     * looked at. On failure an error tied to the element is appended and false is returned,
     * leaving the map untouched.
     */
    public boolean load(Element command, PrefixToNamespace pton, ArrayList errors)
    {
	Entry entry = new Entry();
	entry.commandName =
	    command.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
	if (entry.commandName == null || entry.commandName.length() == 0) {
	    LoadError.add(errors, command, "missingOrInvalidAttribute",
			  "name");
	    return false;
	}

	// A command with no child element falls through to the check below and is rejected as
	// invalidElement.
	Element child = command.getChildElement(0);
	if (child != null) {
	    Name childName = child.getName();

	    if (childName == Constants.MACRO_ELEMENT) {
		entry.macroCommand = parseMacro(child, pton, errors);
	    } else if (childName == Constants.CLASS_ELEMENT) {
		// The class name text is whitespace-normalized through XMLUtil; a result with no
		// characters becomes null, so the command is then rejected below.
		String className = child.getText();
		if (className != null)
		    className = XMLUtil.collapseWhiteSpace(className);
		if (className != null && className.length() == 0)
		    className = null;
		entry.className = className;
	    } else if (childName == Constants.PROCESS_ELEMENT) {
		entry.processCommand = parseProcess(child, errors);
	    } else if (childName == Constants.MENU_ELEMENT) {
		// When parseMenu returns null, commandMenu stays null and the command is rejected below.
		entry.commandMenu =
		    InfoUtil.parseMenu(child, true, errors);
		if (entry.commandMenu != null) {
		    entry.editMenuOption = 0;

		    // 1: edit menu at top, 2: edit menu at bottom.
		    int nchild = child.getChildElementCount();
		    // The first child is checked before the last, so a menu whose only child is an edit
		    // menu gets option 1; children [editMenu, item] give 1, [item, editMenu] give 2, and
		    // [item, editMenu, item] leave 0.
		    if (nchild > 0) {
			if (child.getChildElement(0).getName() == 
				Constants.EDIT_MENU_ELEMENT) {
			    entry.editMenuOption = 1;
			} else if (child.getChildElement(nchild - 1).getName() == 
				Constants.EDIT_MENU_ELEMENT) {
			    entry.editMenuOption = 2;
			}
		    }
		}
	    }
	}

	// Reached when there is no child element, when the child's parse failed, or when its name is
	// none of the four kinds; a parse method may already have logged its own error, so one command
	// can produce two errors.
	if (entry.className == null &&
	    entry.macroCommand == null &&
	    entry.processCommand == null &&
	    entry.commandMenu == null) {
	    LoadError.add(errors, command, "invalidElement", "command");
	    return false;
	}

	// An existing entry with the same name is replaced.
	nameToEntry.put(entry.commandName, entry);
	return true;
    }

    /**
     * Builds a ProcessCommand from the child elements of a process element in document order,
     * skipping non-element children such as text and comments. The whole process is rejected with
     * null as soon as one child is unknown or invalid, and also when it yields no item;
     * showProgress defaults to true.
     */
    static private ProcessCommand
    parseProcess(Element process, ArrayList errors)
    {
	boolean showProgress = process.getBooleanAttribute(
	    Constants.SHOW_PROGRESS_ATTRIBUTE, true);

	ArrayList itemList = new ArrayList();

	Node child = process.getFirstChild();
	while (child != null) {
	    if (child instanceof Element) {
		ProcessCommandItem item = null;

		Element e = (Element) child;
		Name name = e.getName();

		// Each branch leaves item null when a required attribute is missing or empty, which the
		// check after the chain turns into an invalidElement error naming the child.
		if (name == Constants.MKDIR_ELEMENT) {
		    boolean quiet = e.getBooleanAttribute(
			Constants.QUIET_ATTRIBUTE, false);
		    String dir = e.getTokenAttribute(Constants.DIR_ATTRIBUTE,
			null);
		    if (dir != null && dir.length() > 0)
			item = new MkdirItem(dir, quiet);
		} else if (name == Constants.RMDIR_ELEMENT) {
		    boolean quiet = e.getBooleanAttribute(
			Constants.QUIET_ATTRIBUTE, false);
		    String dir = e.getTokenAttribute(Constants.DIR_ATTRIBUTE,
			null);
		    if (dir != null && dir.length() > 0)
			item = new RmdirItem(dir, quiet);
		} else if (name == Constants.DELETE_ELEMENT) {
		    boolean quiet = e.getBooleanAttribute(
			Constants.QUIET_ATTRIBUTE, false);
		    String pattern = e.getTokenAttribute(
			Constants.FILES_ATTRIBUTE, null);
		    if (pattern != null && pattern.length() > 0)
			item = new DeleteItem(pattern, quiet);
		} else if (name == Constants.READ_ELEMENT) {
		    String path = e.getTokenAttribute(
			Constants.FILE_ATTRIBUTE, null);
		    // The encoding attribute is required; the literal value "default" is stored as a null
		    // encoding, and saveReadItem writes null back as "default".
		    String encoding = e.getNmtokenAttribute(
			Constants.ENCODING_ATTRIBUTE, null);
		    if (path != null && path.length() > 0 && encoding != null) {
			if ("default".equals(encoding))
			    encoding = null;
			item = new ReadItem(path, encoding);
		    }
		} else if (name == Constants.SHELL_ELEMENT) {
		    String command = e.getAttribute(Constants.COMMAND_ATTRIBUTE);
		    if (command != null && command.length() > 0) {
			// When the platform attribute is present but platform comes back null, the shell item
			// is rejected; an absent attribute also gives a null platform, and that case is
			// accepted.
			String platform = e.getEnumAttribute(
			    Constants.PLATFORM_ATTRIBUTE,
			    Constants.PLATFORM_ATTRIBUTE_VALUES, null);
			if (platform != null ||
			    !e.hasAttribute(Constants.PLATFORM_ATTRIBUTE)) {
			    item = new ShellItem(command, platform);
			}
		    }
		} else if (name == Constants.INVOKE_ELEMENT) {
		    String method = e.getNmtokenAttribute(
			Constants.METHOD_ATTRIBUTE, null);
		    if (method != null) {
			String arguments = e.getAttribute(
			    Constants.ARGUMENTS_ATTRIBUTE);
			// A missing arguments attribute becomes the empty string, which saveInvokeItem in turn
			// leaves out.
			if (arguments == null)
			    arguments = "";

			// The InvokeItem constructor signals an unresolvable method with
			// NoSuchMethodException; invalidAttribute2 is logged here and, because item stays
			// null, an invalidElement error for the same child follows.
			try {
			    item = new InvokeItem(method, arguments);
			} catch (NoSuchMethodException ex) {
			    LoadError.add(errors, e, "invalidAttribute2", 
				"method", ex.getMessage());
			    item = null;
			}
		    }
		} else if (name == Constants.COPY_DOCUMENT_ELEMENT) {
		    // Helpers like this one return null on invalid input without always logging, so the
		    // generic invalidElement error below may be the only report.
		    item = parseCopyDocumentItem(e, errors);
		} else if (name == Constants.COPY_PROCESS_RESOURCES_ELEMENT) {
		    String from = e.getTokenAttribute(
			Constants.RESOURCES_ATTRIBUTE, null);
		    String to = e.getTokenAttribute(Constants.TO_ATTRIBUTE,
			null);
		    if (from != null && from.length() > 0 &&
			to != null && to.length() > 0) {
			item = new CopyProcessResourcesItem(from, to);
		    }
		} else if (name == Constants.UPLOAD_ELEMENT) {
		    item = parseUploadItem(e);
		} else if (name == Constants.TRANSFORM_ELEMENT) {
		    item = parseTransformItem(e);
		} else if (name == Constants.PROCESS_FO_ELEMENT) {
		    item = parseProcessFOItem(e);
		} else if (name == Constants.CONVERT_IMAGE_ELEMENT) {
		    item = parseConvertImageItem(e);
		} else {
		    LoadError.add(errors, e, "unknownElement",
				  name.getLocalPart());
		    // Returning here discards items already parsed; the caller sees null and rejects the
		    // whole command.
		    return null;
		}

		if (item == null) {
		    LoadError.add(errors, e, "invalidElement",
				  name.getLocalPart());
		    return null;
		}

		itemList.add(item);
	    }

	    child = child.getNextSibling();
	}

	// An empty list also covers a process whose children are all text or comments.
	int n = itemList.size();
	if (n == 0) {
	    LoadError.add(errors, process, "invalidElement", "process");
	    return null;
	}

	ProcessCommandItem[] items = new ProcessCommandItem[n];
	itemList.toArray(items);

	return new ProcessCommand(items, showProgress, process.getLocation());
    }

    /**
     * Parses a copyDocument element: the boolean flags default to false, encoding is read against
     * DocumentWriter.KNOWN_ENCODINGS with "UTF-8" as default, and the to attribute is required.
     * resources and extract children may come in any order and interleave; any other child
     * element, or any invalid one, makes the whole item null.
     */
    static private final CopyDocumentItem
    parseCopyDocumentItem(Element copyDocument, ArrayList errors)
    {
	ArrayList resourcesList = new ArrayList();
	ArrayList specList = new ArrayList();

	boolean selection = copyDocument.getBooleanAttribute(
	    Constants.SELECTION_ATTRIBUTE, false);
	boolean preserveEntityRefs = copyDocument.getBooleanAttribute(
	    Constants.PRESERVE_ENTITY_REFS_ATTRIBUTE, false);
	boolean preserveXIncludes = copyDocument.getBooleanAttribute(
	    Constants.PRESERVE_XINCLUDES_ATTRIBUTE, false);
	boolean saveCharsAsEntityRefs = copyDocument.getBooleanAttribute(
	    Constants.SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, false);
	boolean indent = copyDocument.getBooleanAttribute(
	    Constants.INDENT_ATTRIBUTE, false);
	String encoding = copyDocument.getEnumAttribute(
	    Constants.ENCODING_ATTRIBUTE,
	    DocumentWriter.KNOWN_ENCODINGS, "UTF-8");
	String destinationPath = copyDocument.getTokenAttribute(
	    Constants.TO_ATTRIBUTE, null);
	if (destinationPath == null || destinationPath.length() == 0)
	    return null;

	for (Node child = copyDocument.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element e = (Element) child;
		Name name = e.getName();

		if (name == Constants.RESOURCES_ELEMENT) {
		    String match = e.getTokenAttribute(
			Constants.MATCH_ATTRIBUTE, null);
		    // match is required; copyTo and referenceAs are optional but must not be empty when
		    // present.
		    if (match == null || match.length() == 0)
			return null;

		    String copyTo = e.getTokenAttribute(
			Constants.COPY_TO_ATTRIBUTE, null);
		    if (copyTo != null && copyTo.length() == 0)
			return null;

		    String referenceAs = e.getTokenAttribute(
			Constants.REFERENCE_AS_ATTRIBUTE, null);
		    if (referenceAs != null && referenceAs.length() == 0)
			return null;

		    CopyDocumentItem.ResourcesAction r =
			new CopyDocumentItem.ResourcesAction(match, copyTo,
			    referenceAs);
		    resourcesList.add(r);
		} else if (name == Constants.EXTRACT_ELEMENT) {
		    CopyDocumentItem.ExtractSpec spec = parseExtractSpec(e,
			errors);
		    if (spec == null)
			return null;
		    specList.add(spec);
		} else {
		    return null;
		}
	    }
	}

	// Empty lists become null arrays rather than zero-length ones; saveCopyDocumentItem checks for
	// null before writing either kind.
	CopyDocumentItem.ExtractSpec[] specs = null;
	int n = specList.size();
	if (n > 0) {
	    specs = new CopyDocumentItem.ExtractSpec[n];
	    specList.toArray(specs);
	}

	CopyDocumentItem.ResourcesAction[] resources = null;
	n = resourcesList.size();
	if (n > 0) {
	    resources = new CopyDocumentItem.ResourcesAction[n];
	    resourcesList.toArray(resources);
	}

	return new CopyDocumentItem(selection, preserveEntityRefs,
	    preserveXIncludes, saveCharsAsEntityRefs, indent, encoding,
	    destinationPath, specs, resources);
    }

    /**
     * Parses an extract element into an ExtractSpec. The xpath attribute is required and must
     * parse; dataType, toDir, baseName and extension are optional, but the string ones must not be
     * empty when present. The element must contain exactly one child element: either a
     * processingInstruction element describing a PI to add, or any other element, which is copied
     * as a replacement. Every rejection logs a specific error.
     */
    static private final CopyDocumentItem.ExtractSpec
    parseExtractSpec(Element extract, ArrayList errors)
    {
	XPath xpath = null;
	String value = extract.getAttribute(Constants.XPATH_ATTRIBUTE);
	if (value != null)
	    xpath = XPath.fromString(value, extract, true);
	if (xpath == null) {
	    LoadError.add(errors, extract, "missingOrInvalidAttribute",
			  "xpath");
	    return null;
	}

	// 0: none, 1: anyURI, 2: hexBinary, 3: base64Binary, 4: XML.
	int dataType = 0;
	// A value outside DATA_TYPE_ATTRIBUTE_VALUES leaves type null and falls into the error branch;
	// for example dataType="hexBinary" gives code 2.
	if (extract.hasAttribute(Constants.DATA_TYPE_ATTRIBUTE)) {
	    String type = extract.getEnumAttribute(
		Constants.DATA_TYPE_ATTRIBUTE, DATA_TYPE_ATTRIBUTE_VALUES,
		null);

	    if ("anyURI".equals(type))
		dataType = 1;
	    else if ("hexBinary".equals(type))
		dataType = 2;
	    else if ("base64Binary".equals(type))
		dataType = 3;
	    else if ("XML".equals(type))
		dataType = 4;
	    else {
		LoadError.add(errors, extract, "invalidAttribute",
			      "dataType");
		return null;
	    }
	}

	String toDir = extract.getTokenAttribute(Constants.TO_DIR_ATTRIBUTE,
	    null);
	if (toDir != null && toDir.length() == 0) {
	    LoadError.add(errors, extract, "invalidAttribute",
			  "toDir");
	    return null;
	}

	String baseName =
	    extract.getTokenAttribute(Constants.BASE_NAME_ATTRIBUTE, null);
	if (baseName != null && baseName.length() == 0) {
	    LoadError.add(errors, extract, "invalidAttribute",
			  "baseName");
	    return null;
	}

	String extension =
	    extract.getTokenAttribute(Constants.EXTENSION_ATTRIBUTE, null);
	if (extension != null && extension.length() == 0) {
	    LoadError.add(errors, extract, "invalidAttribute",
			  "extension");
	    return null;
	}

	ProcessingInstruction addedPI = null;
	Element replacementElement = null;

	// Zero or several child elements leave both addedPI and replacementElement null, so the check
	// below rejects the extract.
	if (extract.getChildElementCount() == 1) {
	    Element child = extract.getChildElement(0);
	    Name name = child.getName();

	    if (name == Constants.PROCESSING_INSTRUCTION_ELEMENT) {
		String target = child.getAttribute(Constants.TARGET_ATTRIBUTE);
		String data = child.getAttribute(Constants.DATA_ATTRIBUTE);

		String target2;
		// The target is trimmed before validation and the trimmed form is kept, so target="
		// xml-stylesheet " is stored as "xml-stylesheet"; data is required but may be empty.
		if (target == null || !XMLUtil.isName(target2 = target.trim()) ||
		    data == null) {
		    LoadError.add(errors, child, "invalidElement",
				  "processingInstruction");
		    return null;
		}

		addedPI = new ProcessingInstruction(target2, data);
	    } else {
		// A copy!
		replacementElement = InfoUtil.copyTemplateElement(child);
	    }
	}

	if (addedPI == null && replacementElement == null) {
	    LoadError.add(errors, extract, "invalidElement", "extract");
	    return null;
	}

	return new CopyDocumentItem.ExtractSpec(xpath, dataType, toDir, baseName,
	    extension, addedPI, replacementElement);
    }

    /**
     * Parses an upload element: base is required, and each child is either copyFile (one file to a
     * target path, flagged true) or copyFiles (a file pattern to a target directory, flagged
     * false). Any other child element, an empty required attribute, or no copy action at all makes
     * the result null.
     */
    static private final UploadItem
    parseUploadItem(Element upload)
    {
	ArrayList copyActionList = new ArrayList();

	String base = upload.getTokenAttribute(Constants.BASE_ATTRIBUTE, null);
	if (base == null || base.length() == 0)
	    return null;

	for (Node child = upload.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		Element e = (Element) child;
		Name name = e.getName();

		if (name == Constants.COPY_FILE_ELEMENT) {
		    String from = e.getTokenAttribute(Constants.FILE_ATTRIBUTE,
			null);
		    if (from == null || from.length() == 0)
			return null;

		    String to = e.getTokenAttribute(Constants.TO_ATTRIBUTE,
			null);
		    if (to == null || to.length() == 0)
			return null;

		    copyActionList.add(new UploadItem.CopyAction(from, to,
			    true));
		} else if (name == Constants.COPY_FILES_ELEMENT) {
		    String pattern = e.getTokenAttribute(
			Constants.FILES_ATTRIBUTE, null);
		    if (pattern == null || pattern.length() == 0)
			return null;

		    String toDir = e.getTokenAttribute(
			Constants.TO_DIR_ATTRIBUTE, null);
		    if (toDir == null || toDir.length() == 0)
			return null;

		    copyActionList.add(new UploadItem.CopyAction(pattern, toDir,
			    false));
		} else {
		    return null;
		}
	    }
	}

	// Rejecting an empty list means every UploadItem built here receives a non-empty array.
	int n = copyActionList.size();
	if (n == 0)
	    return null;

	UploadItem.CopyAction[] copyActions = new UploadItem.CopyAction[n];
	copyActionList.toArray(copyActions);

	return new UploadItem(base, copyActions);
    }

    /**
     * Parses a transform element; stylesheet, file and to are required, cacheStylesheet defaults
     * to false, and a null result from parseParameters rejects the item.
     */
    static private final TransformItem
    parseTransformItem(Element transform)
    {
	String styleSheet = transform.getTokenAttribute(
	    Constants.STYLESHEET_ATTRIBUTE, null);
	if (styleSheet == null || styleSheet.length() == 0)
	    return null;

	boolean styleSheetCached = transform.getBooleanAttribute(
	    Constants.CACHE_STYLESHEET_ATTRIBUTE, false);

	String input = transform.getTokenAttribute(Constants.FILE_ATTRIBUTE,
	    null);
	if (input == null || input.length() == 0)
	    return null;

	String output = transform.getTokenAttribute(Constants.TO_ATTRIBUTE,
	    null);
	if (output == null || output.length() == 0)
	    return null;

	String[] parameters = InfoUtil.parseParameters(transform, null);
	if (parameters == null)
	    return null;

	return new TransformItem(styleSheet, styleSheetCached, input, output,
				 parameters);
    }

    /**
     * Parses a processFO element; processor, file and to are required. parseParameters receives a
     * one-slot array as an out-parameter and may store a fallback element in it, which is parsed
     * recursively with this same method; an invalid fallback rejects the whole item.
     */
    static private final ProcessFOItem
    parseProcessFOItem(Element processFO)
    {
	String processor = processFO.getTokenAttribute(
	    Constants.PROCESSOR_ATTRIBUTE, null);
	if (processor == null || processor.length() == 0)
	    return null;

	String input = processFO.getTokenAttribute(Constants.FILE_ATTRIBUTE,
	    null);
	if (input == null || input.length() == 0)
	    return null;

	String output = processFO.getTokenAttribute(Constants.TO_ATTRIBUTE,
	    null);
	if (output == null || output.length() == 0)
	    return null;

	Element[] fallbackRef = new Element[1];

	String[] parameters = InfoUtil.parseParameters(processFO, fallbackRef);
	if (parameters == null)
	    return null;

	ProcessFOItem fallback = null;
	if (fallbackRef[0] != null) {
	    fallback = parseProcessFOItem(fallbackRef[0]);
	    if (fallback == null)
		return null;
	}

	return new ProcessFOItem(processor, input, output, parameters, fallback);
    }

    /**
     * Parses a convertImage element; from and to are required, skip and format are optional lists
     * left null when absent, and lenient defaults to true, which saveConvertImageItem mirrors by
     * writing lenient only when false.
     */
    static private final ConvertImageItem
    parseConvertImageItem(Element convertImage)
    {
	String from = convertImage.getTokenAttribute(Constants.FROM_ATTRIBUTE,
	    null);
	if (from == null || from.length() == 0)
	    return null;

	String to = convertImage.getTokenAttribute(Constants.TO_ATTRIBUTE,
	    null);
	if (to == null || to.length() == 0)
	    return null;

	String[] skip = convertImage.getListAttribute(Constants.SKIP_ATTRIBUTE,
	    null);
	String[] format = convertImage.getListAttribute(Constants.FORMAT_ATTRIBUTE,
	    null);
	String[] parameters = InfoUtil.parseParameters(convertImage, null);
	if (parameters == null)
	    return null;
	boolean lenient = convertImage.getBooleanAttribute(
	    Constants.LENIENT_ATTRIBUTE, true);

	return new ConvertImageItem(from, skip, to, format, parameters, lenient);
    }

    /**
     * Parses a macro element. trace, repeatable and undoable default to false and are applied only
     * when true; a label, if present, must be non-empty. The body must be exactly one sequence or
     * choice element; any other element child is an unknownElement error.
     */
    static private MacroCommand
    parseMacro(Element macro, PrefixToNamespace pton, ArrayList errors)
    {
	boolean trace = macro.getBooleanAttribute(Constants.TRACE_ATTRIBUTE, false);
	boolean repeatable = macro.getBooleanAttribute(Constants.REPEATABLE_ATTRIBUTE, false);
	boolean undoable = macro.getBooleanAttribute(Constants.UNDOABLE_ATTRIBUTE, false);
	String label = macro.getTokenAttribute(Constants.LABEL_ATTRIBUTE, null);
	if (label != null && label.length() == 0) {
	    LoadError.add(errors, macro, "invalidAttribute",
	        "label");
	    return null;
	}

	MacroCommand.GroupItem item = null;

	Node child = macro.getFirstChild();
	while (child != null) {
	    if (child instanceof Element) {
		Element e = (Element) child;
		Name name = e.getName();

		if (name == Constants.SEQUENCE_ELEMENT ||
		    name == Constants.CHOICE_ELEMENT) {
		    // The cast holds because parseGroupOrTest builds a Sequence or Choice for these two
		    // element names.
		    MacroCommand.GroupItem g =
			(MacroCommand.GroupItem) parseGroupOrTest(e, pton, errors);
		    if (g == null)
			return null;

		    // There should be at most one top-level group item.
		    if (item != null) {
			// Clearing item instead of returning lets the invalidElement check below report the
			// error for the macro.
			item = null;
			break;
		    }
		    item = g;
		} else {
		    LoadError.add(errors, e, "unknownElement",
			name.getLocalPart());
		    return null;
		}
	    }

	    child = child.getNextSibling();
	}

	if (item == null) {
	    LoadError.add(errors, macro, "invalidElement", "macro");
	    return null;
	}

	MacroCommand command = new MacroCommand(item);
	if (trace)
	    command.setTraced(true);
	if (repeatable)
	    command.setRepeatable(true);
	if (undoable)
	    command.setUndoable(true);
	if (label != null)
	    command.setLabel(label);

	return command;
    }

    /**
     * Recursively parses a sequence, choice, pass or fail element into the matching MacroCommand
     * item. Children may be nested groups or tests, command invocations, or match, test, get and
     * set XPath items; the first unknown or invalid child returns null, and an element without
     * item children is rejected under its local name.
     */
    static private MacroCommand.Item
    parseGroupOrTest(Element element, PrefixToNamespace pton, ArrayList errors)
    {
	ArrayList itemList = new ArrayList();

	Node child = element.getFirstChild();
	while (child != null) {
	    if (child instanceof Element) {
		MacroCommand.Item item = null;
		Element e = (Element) child;
		Name name = e.getName();

		if (name == Constants.SEQUENCE_ELEMENT ||
		    name == Constants.CHOICE_ELEMENT ||
		    name == Constants.PASS_ELEMENT ||
		    name == Constants.FAIL_ELEMENT) {
		    item = parseGroupOrTest(e, pton, errors);
		} else if (name == Constants.COMMAND_ELEMENT) {
		    item = parseInvocation(e, errors);
		} else if (name == Constants.MATCH_ELEMENT ||
		    name == Constants.TEST_ELEMENT ||
		    name == Constants.GET_ELEMENT ||
		    name == Constants.SET_ELEMENT) {
		    item = parseXPathItem(name, e, pton, errors);
		} else {
		    LoadError.add(errors, e, "unknownElement",
			name.getLocalPart());
		    return null;
		}

		if (item == null)
		    return null;
		itemList.add(item);
	    }

	    child = child.getNextSibling();
	}

	int n = itemList.size();
	if (n == 0) {
	    LoadError.add(errors, element, "invalidElement",
			  element.getLocalName());
	    return null;
	}
	MacroCommand.Item[] items = new MacroCommand.Item[n];
	itemList.toArray(items);

	MacroCommand.Item item;

	Name name = element.getName();
	// Any name other than choice, sequence or pass becomes Fail; callers pass only these four
	// names, so the else covers fail.
	if (name == Constants.CHOICE_ELEMENT)
	    item = new MacroCommand.Choice(items);
	else if (name == Constants.SEQUENCE_ELEMENT)
	    item = new MacroCommand.Sequence(items);
	else if (name == Constants.PASS_ELEMENT)
	    item = new MacroCommand.Pass(items);
	else
	    item = new MacroCommand.Fail(items);

	return item;
    }

    /**
     * Reads a command invocation: the name attribute is required, while parameter is optional and
     * may stay null.
     */
    static private MacroCommand.Invocation
    parseInvocation(Element command, ArrayList errors)
    {
	String name = command.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, command, "missingOrInvalidAttribute",
			  "name");
	    return null;
	}

	String parameter = command.getAttribute(Constants.PARAMETER_ATTRIBUTE);

	return new MacroCommand.Invocation(name, parameter);
    }

    /**
     * Parses match, test, get and set elements into XPath items, all sharing an optional context
     * that is trimmed and must not be empty. match needs a pattern, test and get need an
     * expression, and set needs an expression plus a variable name. The item constructors receive
     * pton with the text; a ParseException is logged as invalidElement2 and null is returned.
     */
    static private MacroCommand.XPathItem
    parseXPathItem(Name name, Element element, PrefixToNamespace pton,
	ArrayList errors)
    {
	MacroCommand.XPathItem item = null;
	String context = null;
	String pattern = null;
	boolean antiPattern = false;
	String expression = null;
	Name variableName = null;
	boolean plainString = false;

	// All
	String value = element.getAttribute(Constants.CONTEXT_ATTRIBUTE);
	if (value != null) {
	    context = value.trim();
	    if (context.length() == 0) {
		LoadError.add(errors, element, "invalidAttribute",
		    "context");
		return null;
	    }
	}

	if (name == Constants.MATCH_ELEMENT) {
	    pattern = element.getAttribute(Constants.PATTERN_ATTRIBUTE);
	    if (pattern != null)
		pattern = pattern.trim();
	    if (pattern == null || pattern.length() == 0) {
		LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "pattern");
		return null;
	    }

	    antiPattern = element.getBooleanAttribute(
		Constants.ANTI_PATTERN_ATTRIBUTE, false);
	} else if (name == Constants.TEST_ELEMENT ||
	    name == Constants.GET_ELEMENT) {
	    expression = element.getAttribute(Constants.EXPRESSION_ATTRIBUTE);
	    if (expression != null)
		expression = expression.trim();
	    if (expression == null || expression.length() == 0) {
		LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "expression");
		return null;
	    }
	} else {
	    plainString = element.getBooleanAttribute(
		Constants.PLAIN_STRING_ATTRIBUTE, false);
	    expression = element.getAttribute(Constants.EXPRESSION_ATTRIBUTE);
	    if (expression != null)
		expression = expression.trim();
	    // Since && binds tighter than ||, a missing expression is always rejected, but an empty
	    // one passes when plainString is true: plainString="true" with expression="" is accepted,
	    // while expression="" alone fails.
	    if (expression == null ||
		expression.length() == 0 && !plainString) {
		LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "expression");
		return null;
	    }

	    String value2 = element.getAttribute(Constants.VARIABLE_ATTRIBUTE);
	    if (value2 != null)
		variableName = Name.parse(value2, true, element);
	    if (variableName == null) {
		LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "variable");
		return null;
	    }
	}

	try {
	    if (name == Constants.MATCH_ELEMENT) {
		item = new MacroCommand.Match(context, pattern, antiPattern,
		    pton);
	    } else if (name == Constants.TEST_ELEMENT) {
		item = new MacroCommand.Test(context, expression, pton);
	    } else if (name == Constants.GET_ELEMENT) {
		item = new MacroCommand.Get(context, expression, pton);
	    } else {
		item = new MacroCommand.Set(variableName, context, expression,
		    plainString, pton);
	    }
	} catch (ParseException ex) {
	    LoadError.add(errors, element, "invalidElement2", name.getLocalPart(), MiscUtil.reason(ex));
	}

	return item;
    }

    /**
     * Replaces labels in place: command menus go through InfoUtil.translate, and a macro label is
     * looked up by its current text and kept unchanged when msgMap has no entry for it. Process
     * and class entries have nothing translated.
     */
    public void translate(HashMap msgMap)
    {
	Iterator it = nameToEntry.values().iterator();
	while (it.hasNext()) {
	    Entry e = (Entry) it.next();

	    if (e.commandMenu != null) {
		InfoUtil.translate(e.commandMenu, msgMap);
	    } else if (e.macroCommand != null) {
		String label = e.macroCommand.getLabel();
		if (label != null) {
		    String translatedLabel = (String) msgMap.get(label);
		    if (translatedLabel != null) {
			e.macroCommand.setLabel(translatedLabel);
		    }
		}
	    }
	}
    }

    /**
     * Appends one command element per entry to the document's root, returning false and writing
     * nothing when there are no entries. Entries are sorted by name first, so the output order
     * does not depend on HashMap iteration.
     */
    public boolean save(NamespaceToPrefixes ntop, Document document)
    {
	if (nameToEntry.size() == 0)
	    return false;

	Entry[] entries = getEntries();
	if (entries.length > 1)
	    Arrays.sort(entries);

	Element root = document.getRootElement();

	for (int i = 0; i < entries.length; ++i) {
	    Entry e = entries[i];

	    Element command = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE,
		"command"));
	    root.appendChild(command);

	    command.putAttribute(Constants.NAME_ATTRIBUTE, e.commandName);

	    // An entry with none of macro, process or menu is written as a class element holding its
	    // class name as text.
	    if (e.macroCommand != null) {
		saveMacro(e.macroCommand, ntop, command);
	    } else if (e.processCommand != null) {
		saveProcess(e.processCommand, ntop, command);
	    } else if (e.commandMenu != null) {
		InfoUtil.saveMenu(e.commandMenu, e.editMenuOption, command);
	    } else {
		Element childElement = new Element(Constants.CLASS_ELEMENT);
		command.appendChild(childElement);
		childElement.appendChild(new Text(e.className));
	    }
	}

	return true;
    }

    /**
     * Writes a macro element carrying only the flags that are true and the label if set, then its
     * single top-level group.
     */
    static private final void
    saveMacro(MacroCommand macro, NamespaceToPrefixes ntop, Element command)
    {
	Element element = new Element(Constants.MACRO_ELEMENT);
	command.appendChild(element);

	if (macro.isTraced())
	    element.putAttribute(Constants.TRACE_ATTRIBUTE, "true");
	if (macro.isRepeatable())
	    element.putAttribute(Constants.REPEATABLE_ATTRIBUTE, "true");
	if (macro.isUndoable())
	    element.putAttribute(Constants.UNDOABLE_ATTRIBUTE, "true");
	String label = macro.getLabel();
	if (label != null)
	    element.putAttribute(Constants.LABEL_ATTRIBUTE, label);

	saveGroupItem(macro.getGroup(), ntop, element);
    }

    static private final void
    saveGroupItem(MacroCommand.GroupItem group, NamespaceToPrefixes ntop,
	Element macro)
    {
	// Any group that is not a Choice is written as a sequence.
	Element element = new Element(
	    (group instanceof MacroCommand.Choice) ?
		Constants.CHOICE_ELEMENT : Constants.SEQUENCE_ELEMENT);
	macro.appendChild(element);

	MacroCommand.Item[] items = group.getItems();
	for (int i = 0; i < items.length; ++i)
	    saveItem(items[i], ntop, element);
    }

    static private final void
    saveTestItem(MacroCommand.TestItem test, NamespaceToPrefixes ntop,
	Element macro)
    {
	// Any test item that is not a Pass is written as fail, matching the else branch of
	// parseGroupOrTest.
	Element element = new Element(
	    (test instanceof MacroCommand.Pass) ?
		Constants.PASS_ELEMENT : Constants.FAIL_ELEMENT);
	macro.appendChild(element);

	MacroCommand.Item[] items = test.getItems();
	for (int i = 0; i < items.length; ++i)
	    saveItem(items[i], ntop, element);
    }

    /**
     * Dispatches one macro item by type; anything that is not a group, test or XPath item is taken
     * to be an Invocation and cast to it.
     */
    static private final void
    saveItem(MacroCommand.Item item, NamespaceToPrefixes ntop, Element command)
    {
	if (item instanceof MacroCommand.GroupItem) {
	    saveGroupItem((MacroCommand.GroupItem) item, ntop, command);
	} else if (item instanceof MacroCommand.TestItem) {
	    saveTestItem((MacroCommand.TestItem) item, ntop, command);
	} else if (item instanceof MacroCommand.XPathItem) {
	    saveXPathItem((MacroCommand.XPathItem) item, ntop, command);
	} else {
	    MacroCommand.Invocation invocation = (MacroCommand.Invocation) item;

	    InfoUtil.saveCommand(invocation.getCommandName(),
		invocation.getParameter(), command);
	}
    }

    /**
     * Writes one XPath item as a match, test, get or set element, gathering its fields first and
     * then emitting only non-null strings and true flags in a fixed order: context, variable,
     * pattern, antiPattern, expression, plainString.
     */
    static private final void
    saveXPathItem(MacroCommand.XPathItem item, NamespaceToPrefixes ntop,
	Element command)
    {
	Name name = null;
	// All
	String context = null;

	// Match
	String pattern = null;
	boolean antiPattern = false;

	// Test, Get, Set
	String expression = null;
	boolean plainString = false;

	// Set
	String variableName = null;

	if (item instanceof MacroCommand.Match) {
	    name = Constants.MATCH_ELEMENT;

	    MacroCommand.Match m = (MacroCommand.Match) item;
	    pattern = m.getPattern();
	    antiPattern = m.isAntiPattern();
	} else if (item instanceof MacroCommand.Test) {
	    name = Constants.TEST_ELEMENT;
	    expression = ((MacroCommand.Test) item).getExpression();
	} else if (item instanceof MacroCommand.Get) {
	    name = Constants.GET_ELEMENT;
	    expression = ((MacroCommand.Get) item).getExpression();
	} else {
	    name = Constants.SET_ELEMENT;

	    MacroCommand.Set s = (MacroCommand.Set) item;
	    // The variable Name is formatted through ntop, the namespace-to-prefixes map that save
	    // passes down.
	    variableName = s.getVariableName().format(true, ntop);
	    expression = s.getExpression();
	    plainString = s.isPlainString();
	}

	Element e = new Element(name);
	command.appendChild(e);

	context = item.getContext();
	if (context != null)
	    e.putAttribute(Constants.CONTEXT_ATTRIBUTE, context);

	if (variableName != null)
	    e.putAttribute(Constants.VARIABLE_ATTRIBUTE, variableName);

	if (pattern != null)
	    e.putAttribute(Constants.PATTERN_ATTRIBUTE, pattern);
	if (antiPattern)
	    e.putAttribute(Constants.ANTI_PATTERN_ATTRIBUTE, "true");

	if (expression != null)
	    e.putAttribute(Constants.EXPRESSION_ATTRIBUTE, expression);
	if (plainString)
	    e.putAttribute(Constants.PLAIN_STRING_ATTRIBUTE, "true");
    }

    /**
     * Writes a process element and its items in order; showProgress is written only when false,
     * since load defaults it to true. Each item is written by the save method for its class.
     */
    static private final void
    saveProcess(ProcessCommand command, NamespaceToPrefixes ntop, Element root)
    {
	Element element = new Element(Constants.PROCESS_ELEMENT);
	root.appendChild(element);

	if (!command.isShowingProgress()) {
	    element.putAttribute(Constants.SHOW_PROGRESS_ATTRIBUTE,
	        "false");
	}

	ProcessCommandItem[] items = command.getItems();

	for (int i = 0; i < items.length; ++i) {
	    ProcessCommandItem item = items[i];

	    if (item instanceof CopyDocumentItem) {
		saveCopyDocumentItem((CopyDocumentItem) item, ntop, element);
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
	    } else if (item instanceof ReadItem) {
		saveReadItem((ReadItem) item, element);
	    } else if (item instanceof MkdirItem) {
		saveMkdirItem((MkdirItem) item, element);
	    } else if (item instanceof RmdirItem) {
		saveRmdirItem((RmdirItem) item, element);
	    } else if (item instanceof DeleteItem) {
		saveDeleteItem((DeleteItem) item, element);
	    } else if (item instanceof ShellItem) {
		saveShellItem((ShellItem) item, element);
	    } else if (item instanceof InvokeItem) {
		saveInvokeItem((InvokeItem) item, element);
	    }
	}
    }

    /**
     * Writes a copyDocument element, emitting each boolean attribute only when true since
     * parseCopyDocumentItem defaults all of them to false.
     */
    static private final void
    saveCopyDocumentItem(CopyDocumentItem item, NamespaceToPrefixes ntop,
	Element root)
    {
	Element copyDocument = new Element(Constants.COPY_DOCUMENT_ELEMENT);
	root.appendChild(copyDocument);

	if (item.isSelection())
	    copyDocument.putAttribute(Constants.SELECTION_ATTRIBUTE, "true");
	if (item.getPreserveEntityRefs())
	    copyDocument.putAttribute(Constants.PRESERVE_ENTITY_REFS_ATTRIBUTE, "true");
	if (item.getPreserveXIncludes())
	    copyDocument.putAttribute(Constants.PRESERVE_XINCLUDES_ATTRIBUTE, "true");
	if (item.getSaveCharsAsEntityRefs())
	    copyDocument.putAttribute(Constants.SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, "true");
	if (item.getIndent())
	    copyDocument.putAttribute(Constants.INDENT_ATTRIBUTE, "true");

	// "UTF-8" is the default parseCopyDocumentItem applies, so it is left out.
	String encoding = item.getEncoding();
	if (!"UTF-8".equals(encoding))
	    copyDocument.putAttribute(Constants.ENCODING_ATTRIBUTE, encoding);

	copyDocument.putAttribute(Constants.TO_ATTRIBUTE, item.getDestinationPath());

	// Extract elements are written before resources elements; parseCopyDocumentItem collects the
	// two kinds into separate lists, so this order does not change what is read back.
	CopyDocumentItem.ExtractSpec[] specs = item.getExtractSpecs();
	if (specs != null) {
	    for (int i = 0; i < specs.length; ++i)
		saveExtractSpec(specs[i], ntop, copyDocument);
	}

	CopyDocumentItem.ResourcesAction[] actions = item.getResourceActions();
	if (actions != null) {
	    for (int i = 0; i < actions.length; ++i) {
		CopyDocumentItem.ResourcesAction action = actions[i];

		Element resources = new Element(Constants.RESOURCES_ELEMENT);
		copyDocument.appendChild(resources);

		resources.putAttribute(Constants.MATCH_ATTRIBUTE, action.getPattern());

		String value = action.getCopyTo();
		if (value != null)
		    resources.putAttribute(Constants.COPY_TO_ATTRIBUTE, value);

		value = action.getReferenceAs();
		if (value != null)
		    resources.putAttribute(Constants.REFERENCE_AS_ATTRIBUTE, value);
	    }
	}
    }

    static private final void
    saveExtractSpec(CopyDocumentItem.ExtractSpec spec, NamespaceToPrefixes ntop,
	Element copyDocument)
    {
	Element extract = new Element(Constants.EXTRACT_ELEMENT);
	copyDocument.appendChild(extract);

	String value = spec.getXPath().toString(ntop);
	extract.putAttribute(Constants.XPATH_ATTRIBUTE, value);

	// Code 0 matches no case and leaves the dataType attribute out, so it reads back as 0.
	value = null;
	switch (spec.getDataType()) {
	case 1:
	    value = "anyURI";
	    break;
	case 2:
	    value = "hexBinary";
	    break;
	case 3:
	    value = "base64Binary";
	    break;
	case 4:
	    value = "XML";
	    break;
	}
	if (value != null)
	    extract.putAttribute(Constants.DATA_TYPE_ATTRIBUTE, value);

	value = spec.getToDir();
	if (value != null)
	    extract.putAttribute(Constants.TO_DIR_ATTRIBUTE, value);
	value = spec.getBaseName();
	if (value != null)
	    extract.putAttribute(Constants.BASE_NAME_ATTRIBUTE, value);
	value = spec.getExtension();
	if (value != null)
	    extract.putAttribute(Constants.EXTENSION_ATTRIBUTE, value);

	// Specs built by parseExtractSpec carry one of the PI or the replacement element, so the else
	// branch has an element to copy.
	ProcessingInstruction pi = spec.getAddedPI();
	if (pi != null) {
	    Element child = new Element(Constants.PROCESSING_INSTRUCTION_ELEMENT);
	    extract.appendChild(child);

	    child.putAttribute(Constants.TARGET_ATTRIBUTE, pi.getTarget());
	    child.putAttribute(Constants.DATA_ATTRIBUTE, pi.getText());
	} else {
	    Element child = spec.getReplacementElement();
	    // A copy is appended rather than the spec's own element.
	    extract.appendChild(child.copy());
	}
    }

    static private final void
    saveConvertImageItem(ConvertImageItem item, Element process)
    {
	Element convertImage = new Element(Constants.CONVERT_IMAGE_ELEMENT);
	process.appendChild(convertImage);

	convertImage.putAttribute(Constants.FROM_ATTRIBUTE, item.getFrom());

	// List attributes are joined with single spaces, so skip {"gif", "bmp"} is written as "gif
	// bmp".
	String[] skip = item.getSkip();
	if (skip != null)
	    convertImage.putAttribute(Constants.SKIP_ATTRIBUTE, StringUtil.join(skip, ' '));

	convertImage.putAttribute(Constants.TO_ATTRIBUTE, item.getTo());

	String[] formats = item.getFormat();
	if (formats != null)
	    convertImage.putAttribute(Constants.FORMAT_ATTRIBUTE, StringUtil.join(formats, ' '));

	if (!item.isLenient()) {
	    convertImage.putAttribute(Constants.LENIENT_ATTRIBUTE, "false");
	}

	String[] parameters = item.getParameters();
	if (parameters != null)
	    InfoUtil.saveParameters(parameters, convertImage);
    }

    static private final void
    saveCopyProcessResourcesItem(CopyProcessResourcesItem item, Element process)
    {
	Element copyProcessResources = new Element(Constants.COPY_PROCESS_RESOURCES_ELEMENT);
	process.appendChild(copyProcessResources);

	copyProcessResources.putAttribute(Constants.RESOURCES_ATTRIBUTE, item.getSourcePath());
	copyProcessResources.putAttribute(Constants.TO_ATTRIBUTE, item.getDestinationPath());
    }

    /**
     * cacheStylesheet is written only when true, matching its default of false on load.
     */
    static private final void
    saveTransformItem(TransformItem item, Element process)
    {
	Element transform = new Element(Constants.TRANSFORM_ELEMENT);
	process.appendChild(transform);

	transform.putAttribute(Constants.STYLESHEET_ATTRIBUTE, item.getStyleSheet());
	if (item.isStyleSheetCached()) {
	    transform.putAttribute(Constants.CACHE_STYLESHEET_ATTRIBUTE, "true");
	}
	transform.putAttribute(Constants.FILE_ATTRIBUTE, item.getInput());
	transform.putAttribute(Constants.TO_ATTRIBUTE, item.getOutput());

	String[] parameters = item.getParameters();
	if (parameters != null)
	    InfoUtil.saveParameters(parameters, transform);
    }

    static private final void
    saveProcessFOItem(ProcessFOItem item, Element process)
    {
	Element processFO = new Element(Constants.PROCESS_FO_ELEMENT);
	process.appendChild(processFO);

	processFO.putAttribute(Constants.PROCESSOR_ATTRIBUTE, item.getProcessorName());
	processFO.putAttribute(Constants.FILE_ATTRIBUTE, item.getInput());
	processFO.putAttribute(Constants.TO_ATTRIBUTE, item.getOutput());

	String[] parameters = item.getParameters();
	if (parameters != null)
	    InfoUtil.saveParameters(parameters, processFO);

	// The fallback is written as a nested processFO element inside this one, recursively.
	ProcessFOItem fallback = item.getFallback();
	if (fallback != null)
	    saveProcessFOItem(fallback, processFO);
    }

    static private final void
    saveReadItem(ReadItem item, Element process)
    {
	Element read = new Element(Constants.READ_ELEMENT);
	process.appendChild(read);

	read.putAttribute(Constants.FILE_ATTRIBUTE, item.getPath());

	// A null encoding is written as "default", the value parseProcess turns back into null.
	String encoding = item.getEncoding();
	if (encoding == null)
	    encoding = "default";
	read.putAttribute(Constants.ENCODING_ATTRIBUTE, encoding);
    }

    static private final void
    saveMkdirItem(MkdirItem item, Element process)
    {
	Element mkdir = new Element(Constants.MKDIR_ELEMENT);
	process.appendChild(mkdir);

	mkdir.putAttribute(Constants.DIR_ATTRIBUTE, item.getPath());
	if (item.isQuiet())
	    mkdir.putAttribute(Constants.QUIET_ATTRIBUTE, "true");
    }

    static private final void
    saveRmdirItem(RmdirItem item, Element process)
    {
	Element rmdir = new Element(Constants.RMDIR_ELEMENT);
	process.appendChild(rmdir);

	rmdir.putAttribute(Constants.DIR_ATTRIBUTE, item.getPath());
	if (item.isQuiet())
	    rmdir.putAttribute(Constants.QUIET_ATTRIBUTE, "true");
    }

    static private final void
    saveDeleteItem(DeleteItem item, Element process)
    {
	Element delete = new Element(Constants.DELETE_ELEMENT);
	process.appendChild(delete);

	delete.putAttribute(Constants.FILES_ATTRIBUTE, item.getPattern());
	if (item.isQuiet())
	    delete.putAttribute(Constants.QUIET_ATTRIBUTE, "true");
    }

    static private final void
    saveShellItem(ShellItem item, Element process)
    {
	Element shell = new Element(Constants.SHELL_ELEMENT);
	process.appendChild(shell);

	shell.putAttribute(Constants.COMMAND_ATTRIBUTE, item.getCommand());

	String platform = item.getPlatform();
	if (platform != null)
	    shell.putAttribute(Constants.PLATFORM_ATTRIBUTE, platform);
    }

    static private final void
    saveInvokeItem(InvokeItem item, Element process)
    {
	Element invoke = new Element(Constants.INVOKE_ELEMENT);
	process.appendChild(invoke);

	invoke.putAttribute(Constants.METHOD_ATTRIBUTE, item.getMethodName());

	String arguments = item.getArguments();
	// Empty arguments are left out; parseProcess turns an absent attribute back into "".
	if (arguments.length() > 0)
	    invoke.putAttribute(Constants.ARGUMENTS_ATTRIBUTE, arguments);
    }

    static private final void
    saveUploadItem(UploadItem item, Element process)
    {
	Element upload = new Element(Constants.UPLOAD_ELEMENT);
	process.appendChild(upload);

	upload.putAttribute(Constants.BASE_ATTRIBUTE, item.getBase());

	UploadItem.CopyAction[] copyActions = item.getCopyActions();
	for (int i = 0; i < copyActions.length; ++i) {
	    UploadItem.CopyAction c = copyActions[i];

	    // isSingleFile selects copyFile with file and to, otherwise copyFiles with files and
	    // toDir, the inverse of the flag parseUploadItem sets.
	    if (c.isSingleFile()) {
		Element copyFile = new Element(Constants.COPY_FILE_ELEMENT);
		upload.appendChild(copyFile);

		copyFile.putAttribute(Constants.FILE_ATTRIBUTE, c.getPattern());
		copyFile.putAttribute(Constants.TO_ATTRIBUTE, c.getDestination());
	    } else {
		Element copyFiles = new Element(Constants.COPY_FILES_ELEMENT);
		upload.appendChild(copyFiles);

		copyFiles.putAttribute(Constants.FILES_ATTRIBUTE, c.getPattern());
		copyFiles.putAttribute(Constants.TO_DIR_ATTRIBUTE, c.getDestination());
	    }
	}
    }
}
