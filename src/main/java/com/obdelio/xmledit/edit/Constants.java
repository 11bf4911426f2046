/*
 * Property Names used as keys for per-document data, all built with Name.get in the document
 * property namespace, and the commented ones hold the command history, mark manager and undo
 * manager.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.name.Name;

public interface Constants
{
    /**
     * The full package path is required here because, inside this interface, the bare name
     * Constants means this interface itself.
     */
    public static final Name STYLE_SHEET_INFO_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "styleSheetInfo");
    public static final Name PREFERS_NO_CSS_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "prefersNoCSS");
    public static final Name ELEMENT_TEMPLATES_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "elementTemplates");

    /**
     * Document's command history property.
     */
    public static final Name COMMAND_HISTORY_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "commandHistory");
    
    /**
     * Document's MarkManager property.
     */
    public static final Name MARK_MANAGER_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "markManager");

    /**
     * Document's undo manager property.
     */
    public static final Name UNDO_MANAGER_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "undoManager");
}
