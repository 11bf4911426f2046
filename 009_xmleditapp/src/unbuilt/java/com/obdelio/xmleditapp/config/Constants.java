/*
 * Holds the element and attribute names that configuration classes in this package, such as
 * CssInfo, use to read and write configuration documents, plus one array of platform strings.
 * Element names are built with Name.get from CONFIGURATION_NAMESPACE and a local name. Attribute
 * names are built with Name.get from a local name alone. All these static fields are set once,
 * when the interface is initialized, and every class that refers to them then shares the same
 * objects. Nothing here has behaviour or a required call order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * Package-private, so only classes in com.obdelio.xmleditapp.config can use these names. Fields of
 * an interface are implicitly public, static and final, so the explicit modifiers change nothing.
 * Each string here is what configuration files must contain, so renaming one means existing files
 * no longer match it.
 */
interface Constants
{
    /**
     * Every element name below is built from this URI, so it must stay declared first: Java
     * rejects a reference by simple name to a field whose declaration comes later. XML namespace
     * names are compared character by character, so a configuration element belongs here only when
     * its namespace URI is exactly this string.
     */
    static final Namespace CONFIGURATION_NAMESPACE =
        Namespace.get("http://www.obdelio.com/xmleditor/schema/configuration");

    /**
     * From here to UPLOAD_ELEMENT the constants run alphabetically by constant name. XML names are
     * case-sensitive, so copyfile in a file is a different name from the copyFile held by
     * COPY_FILE_ELEMENT.
     */
    static final Name ACCELERATOR_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "accelerator");
    static final Name BUTTON_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "button");
    static final Name CHAR_TYPED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "charTyped");
    static final Name CHOICE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "choice");
    static final Name CLASS_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "class");
    static final Name COMMAND_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "command");
    static final Name CONFIGURATION_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "configuration");
    static final Name COPY_DOCUMENT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "copyDocument");
    /**
     * copyFiles and copyFile, like resources and resource further down, differ only by a trailing
     * s and are distinct element names.
     */
    static final Name COPY_FILES_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "copyFiles");
    static final Name COPY_FILE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "copyFile");
    static final Name COPY_PROCESS_RESOURCES_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "copyProcessResources");
    static final Name DELETE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "delete");
    static final Name EDIT_MENU_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "editMenu");
    static final Name ELEMENT_TEMPLATE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "elementTemplate");
    static final Name FAIL_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "fail");
    static final Name GET_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "get");
    static final Name INCLUDE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "include");
    static final Name INSERT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "insert");
    static final Name ITEM_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "item");
    static final Name KEY_PRESSED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "keyPressed");
    static final Name LOCATION_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "location");
    static final Name MACRO_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "macro");
    static final Name MATCH_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "match");
    static final Name MENU_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "menu");
    static final Name MKDIR_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mkdir");
    /**
     * mouseClicked2, mouseClicked3 and mouseClicked are three distinct local names. Sorting by
     * constant name puts the two numbered ones first.
     */
    static final Name MOUSE_CLICKED2_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mouseClicked2");
    static final Name MOUSE_CLICKED3_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mouseClicked3");
    static final Name MOUSE_CLICKED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mouseClicked");
    static final Name MOUSE_DRAGGED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mouseDragged");
    static final Name MOUSE_PRESSED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mousePressed");
    static final Name MOUSE_RELEASED_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mouseReleased");
    static final Name NO_NAMESPACE_LOCATION_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "noNamespaceLocation");
    static final Name PARAMETER_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "parameter");
    static final Name PARAMETER_GROUP_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "parameterGroup");
    static final Name PASS_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "pass");
    static final Name PROCESS_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "process");
    static final Name PROCESS_FO_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "processFO");
    static final Name READ_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "read");
    static final Name RESOURCES_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "resources");
    static final Name RESOURCE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "resource");
    static final Name RMDIR_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "rmdir");
    static final Name SEPARATOR_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "separator");
    static final Name SEQUENCE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "sequence");
    static final Name SET_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "set");
    static final Name SHELL_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "shell");
    static final Name TEST_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "test");
    static final Name TRANSFORM_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "transform");
    static final Name UPLOAD_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "upload");

    /**
     * The groups from here on sit after the alphabetical run rather than inside it, so a name may
     * be in any group.
     */
    static final Name DESCRIPTION_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "description");
    static final Name CONVERTER_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "converter");
    static final Name INPUT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "input");
    static final Name OUTPUT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "output");
    static final Name CONVERT_IMAGE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "convertImage");
    static final Name EXTRACT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "extract");

    static final Name PROCESSING_INSTRUCTION_ELEMENT =
        Name.get(CONFIGURATION_NAMESPACE, "processingInstruction");
    static final Name APP_EVENT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "appEvent");

    static final Name ROOT_ELEMENT_LOCAL_NAME_ELEMENT =
        Name.get(CONFIGURATION_NAMESPACE, "rootElementLocalName");
    static final Name ROOT_ELEMENT_NAMESPACE_ELEMENT =
        Name.get(CONFIGURATION_NAMESPACE, "rootElementNamespace");
    static final Name SCHEMA_TYPE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "schemaType");
    static final Name DTD_PUBLIC_ID_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "dtdPublicId");
    static final Name DTD_SYSTEM_ID_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "dtdSystemId");
    static final Name FILE_NAME_EXTENSION_ELEMENT =
        Name.get(CONFIGURATION_NAMESPACE, "fileNameExtension");
    static final Name MIME_TYPE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "mimeType");

    /**
     * and, or and not are ordinary local names in the configuration namespace. They are not Java
     * keywords, since they appear only as string text.
     */
    static final Name AND_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "and");
    static final Name OR_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "or");
    static final Name NOT_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "not");

    static final Name INVOKE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "invoke");
    static final Name LOCALIZE_ELEMENT = Name.get(CONFIGURATION_NAMESPACE, "localize");

    ////////////////////////////////////////////////////////////////////////////
    // Attributes.

    static final Name ACTION_ATTRIBUTE = Name.get("action");
    /**
     * Unlike the element names above, attribute names carry no namespace argument. In XML an
     * attribute written without a prefix is in no namespace, so these names stand for plain
     * attributes on configuration elements.
     */
    static final Name ADD_CHILD_ELEMENTS_ATTRIBUTE = Name.get("addChildElements");
    static final Name ADD_OPEN_LINES_ATTRIBUTE = Name.get("addOpenLines");
    static final Name ADD_REQUIRED_ATTRIBUTES_ATTRIBUTE = Name.get("addRequiredAttributes");
    /**
     * CssInfo reads this attribute as a boolean that defaults to false, and writes it only when
     * the value is true.
     */
    static final Name ALTERNATE_ATTRIBUTE = Name.get("alternate");
    static final Name ANTI_PATTERN_ATTRIBUTE = Name.get("antiPattern");
    static final Name BASE_ATTRIBUTE = Name.get("base");
    /**
     * Six local names serve as both an element and an attribute: button, command, location, match,
     * parameter and resources. For example, BUTTON_ATTRIBUTE and BUTTON_ELEMENT share the text
     * button, but they are different names because only the element carries the configuration
     * namespace.
     */
    static final Name BUTTON_ATTRIBUTE = Name.get("button");
    static final Name CACHE_STYLESHEET_ATTRIBUTE = Name.get("cacheStylesheet");
    static final Name CDATA_SECTION_ELEMENTS_ATTRIBUTE = Name.get("cdataSectionElements");
    static final Name CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE = Name.get("charsSavedAsEntityRefs");
    static final Name CHAR_ATTRIBUTE = Name.get("char");
    static final Name CODE_ATTRIBUTE = Name.get("code");
    static final Name COMMAND_ATTRIBUTE = Name.get("command");
    static final Name COMPACT_SYNTAX_ATTRIBUTE = Name.get("compactSyntax");
    static final Name CONTEXT_ATTRIBUTE = Name.get("context");
    static final Name COPY_TO_ATTRIBUTE = Name.get("copyTo");
    static final Name DIR_ATTRIBUTE = Name.get("dir");
    static final Name ELEMENTS_ATTRIBUTE = Name.get("elements");
    static final Name EMPTY_ATTRIBUTES_ATTRIBUTE = Name.get("emptyAttributes");
    static final Name ENCODING_ATTRIBUTE = Name.get("encoding");
    static final Name EXPRESSION_ATTRIBUTE = Name.get("expression");
    static final Name FAVOR_INTEROPERABILITY_ATTRIBUTE = Name.get("favorInteroperability");
    /**
     * files and file are separate attributes, as are extensions and extension further down.
     */
    static final Name FILES_ATTRIBUTE = Name.get("files");
    static final Name FILE_ATTRIBUTE = Name.get("file");
    static final Name GENERATE_IDS_ATTRIBUTE = Name.get("generateIds");
    static final Name ICON_ATTRIBUTE = Name.get("icon");
    static final Name INDENT_ATTRIBUTE = Name.get("indent");
    static final Name LABEL_ATTRIBUTE = Name.get("label");
    static final Name LANGUAGES_ATTRIBUTE = Name.get("languages");
    /**
     * CssInfo reads this attribute as a URI to locate a style sheet, and writes it back from the
     * location's system ID.
     */
    static final Name LOCATION_ATTRIBUTE = Name.get("location");
    static final Name MATCH_ATTRIBUTE = Name.get("match");
    static final Name MAX_LINE_LENGTH_ATTRIBUTE = Name.get("maxLineLength");
    static final Name MNEMONIC_ATTRIBUTE = Name.get("mnemonic");
    static final Name MODIFIERS_ATTRIBUTE = Name.get("modifiers");
    /**
     * CssInfo keys its entries by this attribute. If the attribute is missing or empty, it records
     * an error and skips the element.
     */
    static final Name NAME_ATTRIBUTE = Name.get("name");
    static final Name PARAMETER_ATTRIBUTE = Name.get("parameter");
    static final Name PARENT_ATTRIBUTE = Name.get("parent");
    static final Name PATH_ATTRIBUTE = Name.get("path");
    static final Name PATTERN_ATTRIBUTE = Name.get("pattern");
    static final Name PLAIN_STRING_ATTRIBUTE = Name.get("plainString");
    /**
     * PLATFORM_ATTRIBUTE_VALUES, at the end of the interface, holds four strings under this
     * attribute's name: Unix, Windows, Mac and GenericUnix, in that order.
     */
    static final Name PLATFORM_ATTRIBUTE = Name.get("platform");
    static final Name PRESERVE_ENTITY_REFS_ATTRIBUTE = Name.get("preserveEntityRefs");
    static final Name PRESERVE_XINCLUDES_ATTRIBUTE = Name.get("preserveXIncludes");
    static final Name PROCESSOR_ATTRIBUTE = Name.get("processor");
    static final Name PUBLIC_ID_ATTRIBUTE = Name.get("publicId");
    static final Name QUIET_ATTRIBUTE = Name.get("quiet");
    static final Name REFERENCE_AS_ATTRIBUTE = Name.get("referenceAs");
    static final Name RESOURCES_ATTRIBUTE = Name.get("resources");
    static final Name SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE = Name.get("saveCharsAsEntityRefs");
    static final Name SELECTABLE_ATTRIBUTE = Name.get("selectable");
    static final Name SELECTION_ATTRIBUTE = Name.get("selection");
    static final Name SHOW_PROGRESS_ATTRIBUTE = Name.get("showProgress");
    static final Name STYLESHEET_ATTRIBUTE = Name.get("stylesheet");
    static final Name SYSTEM_ID_ATTRIBUTE = Name.get("systemId");
    static final Name TOOL_TIP_ATTRIBUTE = Name.get("toolTip");
    static final Name TO_ATTRIBUTE = Name.get("to");
    static final Name TO_DIR_ATTRIBUTE = Name.get("toDir");
    static final Name TRACE_ATTRIBUTE = Name.get("trace");
    static final Name URL_ATTRIBUTE = Name.get("url");
    static final Name VARIABLE_ATTRIBUTE = Name.get("variable");

    static final Name EXTENSIONS_ATTRIBUTE = Name.get("extensions");
    static final Name MAGIC_STRINGS_ATTRIBUTE = Name.get("magicStrings");
    static final Name MAGIC_NUMBERS_ATTRIBUTE = Name.get("magicNumbers");
    static final Name ROOT_NAMES_ATTRIBUTE = Name.get("rootNames");
    /**
     * rootNames and rootQNames differ only by the Q, and each is a separate attribute.
     */
    static final Name ROOT_QNAMES_ATTRIBUTE = Name.get("rootQNames");

    static final Name FROM_ATTRIBUTE = Name.get("from");
    static final Name SKIP_ATTRIBUTE = Name.get("skip");
    static final Name FORMAT_ATTRIBUTE = Name.get("format");
    static final Name LENIENT_ATTRIBUTE = Name.get("lenient");
    static final Name TARGET_ATTRIBUTE = Name.get("target");

    static final Name DATA_ATTRIBUTE = Name.get("data");
    static final Name XPATH_ATTRIBUTE = Name.get("xpath");
    static final Name DATA_TYPE_ATTRIBUTE = Name.get("dataType");
    static final Name BASE_NAME_ATTRIBUTE = Name.get("baseName");
    static final Name EXTENSION_ATTRIBUTE = Name.get("extension");

    /**
     * Like every attribute here, these names match only with exact case, so Undoable written with
     * a capital is another name.
     */
    static final Name REPEATABLE_ATTRIBUTE = Name.get("repeatable");
    static final Name UNDOABLE_ATTRIBUTE = Name.get("undoable");
    static final Name SUBSTRING_ATTRIBUTE = Name.get("substring");
    static final Name METHOD_ATTRIBUTE = Name.get("method");
    /**
     * This is the last Name constant. The constant after it is a plain String array, not a Name.
     */
    static final Name ARGUMENTS_ATTRIBUTE = Name.get("arguments");

    ////////////////////////////////////////////////////////////////////////////

    static final String[] PLATFORM_ATTRIBUTE_VALUES =
    {
        "Unix",
        "Windows",
        "Mac",
        "GenericUnix"
    };
}
