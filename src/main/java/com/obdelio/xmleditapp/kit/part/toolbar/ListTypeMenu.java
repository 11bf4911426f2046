/*
 * Provides a tool-bar button that pops up a radio-button menu of list types and rewrites the list
 * around the selection to the chosen type. createMenu, run from initTool, parses each menu item's
 * parameter into an Entry and adds exactly one popup component per entry, so entry index,
 * component index and a menu item's action command all agree. Pressing the button finds the
 * nearest enclosing element that some entry matches, selects that entry's radio button and enables
 * the items only when the list's parent is editable. Choosing an item looks the list up again,
 * converts the element when the element name differs, then rewrites the type attribute between one
 * pair of mark and edit brackets.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A button which pops-up an exclusive list (a.k.a. radio button group)
 * of menu items like e.g.: bulleted list, numbered list, alphabetized lists
 * (with numbers between parentheses or not). When a menu item is selected,
 * the type of the list nearest to the insertion point is changed to the
 * selected item.
 *
 * <p><span class="stronger">NB:</span> A menu item whose label is
 * <code>null</code> in the configuration file or whose parameter cannot be
 * parsed is rendered as a separator.</p>
 *
 ******************************************************************************/

public final class ListTypeMenu
    extends JButton
    implements ToolBarTool, ActionListener
{
    // Public

    public ListTypeMenu copyTool()
    {
        // Only the pop-up side is copied; initTool must still be called on the copy to build its
        // menu and entries.
        ListTypeMenu tool = new ListTypeMenu();
        tool.setPopupAtLeft(getPopupAtLeft());
        return tool;
    }

    public void setPopupAtLeft(boolean value)
    {
        // When true, the pop-up opens with its right edge under the button's right edge instead of
        // starting at the button's left edge.
        popupAtLeft = value;
    }

    public boolean getPopupAtLeft()
    {
        return popupAtLeft;
    }

    // Implementation of ToolBarTool

    public void initTool(
        ToolBarInfo.ButtonSpec spec, Configuration config, ToolPosition pos)
    {
        // A null position means the tool is drawn with its default border.
        if (pos != null) {
            // This tool takes part in visual grouping.
            setBorder(new GroupedButtonBorder(pos));
        }

        setIcon(spec.icon);        
        setToolTipText(DialogUtil.dialogTitle(spec.toolTip));

        // Needs spec.menu; every later lookup relies on the entries array built here.
        createMenu(spec);
    }

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id  = id;
    }

    public void editingContextChanged()
    {}

    public void applyPreferences()
    {}

    public void flushPreferences()
    {}

    public void validityStateChanged()
    {}

    public void activeEditorChanged()
    {}

    public void namespacePrefixesChanged()
    {}

    public void saveStateChanged()
    {}

    public void undoStateChanged()
    {}

    public boolean isEditingContextSensitive()
    {
        // The tool refreshes itself when its menu is opened, so it does not follow editing context
        // changes.
        return false;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void destroyApp()
    {}

    // Private

    private static final class Entry
    {
        /**
         * Stays null when the configured label is null or parsing fails; createMenu then shows a
         * separator.
         */
        public String label;

        public Name elementName;
        public Name attributeName; // may be null.
        public boolean  optionalAttribute;

        /**
         * Reset with the attribute value on each use and searched with find, so a pattern can
         * match anywhere in the value.
         */
        public Matcher detect; // may be null if attrName is null.
        public boolean antiPattern;

        /**
         * Its matches are deleted from the current attribute value before prepend is added.
         */
        public Matcher  remove;
        public String prepend;

        public Entry()
        {}

        public boolean parse(String params)
        {
            // Accepted forms are one field (element name only) or five fields: element name,
            // attribute name with an optional trailing '?', detect pattern, optionally wrapped as
            // !{...} to negate it, remove pattern, and prepend text.
            if (params == null) {
                return false;
            }
       
            String[] fields = StringUtil.splitArguments(params);
            if (!(fields.length == 1 || fields.length == 5)) {
                return false;
            }

            if (fields.length == 5) {
                prepend = fields[4].trim();

                String bs = fields[3].trim();
                if (bs.length() == 0) {
                    // An empty remove pattern matches the whole value, so the old value is dropped
                    // completely.
                    bs = "^.*$";
                }
                remove = createMatcher(bs);
                if (remove == null) {
                    return false;
                }

                bs = fields[2].trim();
                if (bs.startsWith("!{") && bs.endsWith("}")) {
                    antiPattern = true;
                    bs = bs.substring(2, bs.length()-1);
                }

                if (bs.length() == 0) {
                    // An empty detect pattern always finds a match, so any value of the attribute
                    // is accepted.
                    bs = ".*";
                }

                detect = createMatcher(bs);
                if (detect == null) {
                    return false;
                }

                bs = fields[1].trim();
                if (bs.endsWith("?")) {
                    bs = bs.substring(0, bs.length()-1);
                    optionalAttribute = true;
                }

                attributeName = createName(bs);
                if (attributeName == null) {
                    return false;                    
                }
            }

            // The element name is set last, so an entry that failed any earlier step keeps a null
            // elementName and matches never accepts it.
            elementName = createName(fields[0].trim());
            if (elementName == null) {
                return false;              
            }

            return true;
        }

        private static Matcher createMatcher(String pattern)
        {
            // The matcher is reset with the actual input before each use.
            Matcher m = null;

            try {
                // Any invalid pattern is reported on standard error, and the null result makes
                // parse fail.
                m = Pattern.compile(pattern).matcher("");
            } catch (Exception e) {
                System.err.println(ListTypeMenu.class.getName() +
                    ": ERROR: '" + pattern +
                    "', not a Pattern: " + ThrowableUtil.reason(e));
            }

            return m;
        }

        private static Name createName(String string)
        {
            Name name = Name.fromString(string);
            if (name == null) {
                System.err.println(ListTypeMenu.class.getName() +
                    ": ERROR: '" + string + "', not a Name");
            }
            return name;
        }

        public boolean matches(Element elem)
        {
            // Names are compared by reference, not with equals.
            if (elementName == null ||
                elem.getName() != elementName) {

                return false;
            }

            if (attributeName == null) {
                return true;
            }

            String attrValue = elem.getAttribute(attributeName);
            if (attrValue == null) {
                // A missing attribute matches only when it was declared optional with '?'.
                return optionalAttribute ? true : false;
            }

            detect.reset(attrValue);
            boolean found = detect.find();

            // For example, detect "decimal" wrapped as !{decimal} accepts "lower-alpha" and
            // rejects "decimal".
            return antiPattern ? !found : found;
        }
    }

    private App            app;
    private String         helpId;
    private String         id;
    private Entry[]        entries;
    private ButtonGroup    radioButtonGroup;
    private JPopupMenu     popupMenu;
    /**
     * Measured once when the menu is built; popupMenu uses it to offset a left-opening pop-up.
     */
    private int            popupMenuWidth;
    private boolean        popupAtLeft = true;

    private void createMenu(ToolBarInfo.ButtonSpec buttonSpec)
    {
        popupMenu = new JPopupMenu();
        radioButtonGroup = new ButtonGroup();

        int nentries;
        if (buttonSpec.menu != null && (nentries=buttonSpec.menu.length) > 0) {
            entries = new Entry[nentries];

            for (int i = 0; i < nentries; ++i) {
                ToolBarInfo.MenuItemSpec menuItem = buttonSpec.menu[i];

                Entry entry = new Entry();
                // A failed parse still stores the entry, keeping indices aligned, but since its
                // label is left null it shows as a separator.
                if (menuItem.label != null &&
                    entry.parse(menuItem.commandParameter)) {

                    entry.label = menuItem.label;
                }

                entries[i] = entry;

                if (entry.label == null) {
                    popupMenu.addSeparator();
                } else {
                    JRadioButtonMenuItem mi = new JRadioButtonMenuItem();
                    mi.setText(entry.label);

                    mi.addActionListener(this);
                    // The index becomes the command that actionPerformed parses back to select the
                    // entry.
                    mi.setActionCommand(Integer.toString(i));

                    popupMenu.add(mi);
                    radioButtonGroup.add(mi);
                }
            }

            // The button listens to itself only when it has a menu, so a button without items does
            // nothing when pressed.
            addActionListener(this);
            setActionCommand("popupMenu");
        } else {
            entries = new Entry[0];
        }

        // Used in order to make the pop-up appear from left.

        popupMenuWidth = popupMenu.getPreferredSize().width;
    }

    public void actionPerformed(ActionEvent event)
    {
        String cmd = event.getActionCommand();

        // The button's own command opens the pop-up; any other command is an entry index sent by a
        // menu item.
        if ("popupMenu".equals(cmd)) {
            popupMenu();
            return;
        }

        int entryId = -1;

        if (cmd != null) {
            try {
                entryId = Integer.parseInt(cmd);
            } catch (NumberFormatException e) {
            }
        }

        // A command that is not a number leaves entryId at -1 and is ignored.
        if (entryId >= 0 && entryId < entries.length &&
            // Is there a menu item (not a separator) for this entry?
            getRadioButton(entryId) != null) {

            changeListType(entryId);
        }
    }

    private void popupMenu()
    {
        int[] entryId = new int[1];
        // entryId works as an out parameter: lookupList writes the matching entry index into its
        // only slot.
        Element list = lookupList(entryId);

        boolean enabled = true;

        if (list == null) {
            // The selected radio button may be disabled, so make
            // sure no menu item is selected.
            radioButtonGroup.clearSelection();
            enabled = false;
        } else {
            // Make the radio button for this list type the current selection.
            JRadioButtonMenuItem rb = getRadioButton(entryId[0]);
            // When the matched entry is a separator there is no radio button, and the current
            // selection is left as it is.
            if (rb != null && !rb.isSelected()) {
                rb.setSelected(true);
            }

            // Can we edit this list?
            Element parent = list.getParentElement();
            // The list is changed by editing its parent, so an element without an editable parent
            // cannot be changed.
            if (parent == null || !parent.isEditable()) {
                enabled = false;
            }
        }

        // A hint that the menu items should be enabled or not.
        for (Component c : popupMenu.getComponents()) {
            if (c instanceof JRadioButtonMenuItem) {
                // Only radio items are touched; separators have no enabled state that matters
                // here.
                c.setEnabled(enabled);
            }
        }

        // Pop-up the menu.
        popupMenu.show(this,
            popupAtLeft ? getWidth()-popupMenuWidth : 0, getHeight());
    }

    private Element lookupList(int[] entryId)
    {
        Element list = null;
        // -1 is what the caller gets when no list is found.
        entryId[0] = -1;

        DocumentView docView = app.checkActiveDocumentView();

        if (docView != null) {
            // Can be null.
            Element elem =
                docView.getSelectedElement(/*constructAsNeeded*/true);

            // Search upward until we find a list.
            while (elem != null) {
                // On each ancestor, the first matching entry in menu order wins, so entries with a
                // detect pattern must come before broader ones for the same element.
                for (int i = 0, len = entries.length; i < len; ++i) {
                    if (entries[i].matches(elem)) {
                        list = elem;
                        entryId[0] = i;
                        return list;
                    }
                }

                // Climbs to the root; null there ends the walk with no list.
                elem = elem.getParentElement();
            }
        }

        return list;
    }

    private JRadioButtonMenuItem getRadioButton(int index)
    {
        if (index >= 0 && index < entries.length) {
            // Valid because createMenu adds exactly one component, item or separator, for each
            // entry.
            Component c = popupMenu.getComponent(index);
            if (c instanceof JRadioButtonMenuItem) {
                return (JRadioButtonMenuItem) c;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private boolean changeListType(int newEntry)
    {
        int[] entryId = new int[1];
        Element list = lookupList(entryId);

        // The list is looked up again because the selection may have moved since the menu was
        // shown; choosing the current type is a no-op.
        if (list == null || entryId[0] == newEntry) {
            return false;
        }

        // Undo support.

        DocumentView docView = app.getActiveDocumentView();

        MarkManager markManager = docView.getMarkManager();
        Document doc = docView.getDocument();
        ElementEditor editor = docView.getElementEditor();

        boolean modified = false;

        // ---

        final Entry oldType = entries[entryId[0]];
        final Entry newType = entries[newEntry];

        Element newList = list;
        // Both edits below sit between these begin and end calls, which are closed in reverse
        // order at the end.
        markManager.beginMark();
        doc.beginEdit();

        if (newType.elementName != oldType.elementName) {
            // Convert to list of a different type.

            Element parent = list.getParentElement();

            if (parent != null) {
                // Conversion is asked of the parent, which becomes the editor's edited element.
                editor.setEditedElement(parent);

                Field newField = null;

                ArrayList fields = new ArrayList();
                if (editor.canConvert(list, fields)) {
                    final int nfields = fields.size();
                    for (int i = 0; i < nfields; ++i) {
                        Field f = (Field) fields.get(i);
                        // The element is converted only when exactly one allowed conversion has
                        // the new element name; none, or several of them, leaves it unchanged.
                        if (f.getFieldName() == newType.elementName) {
                            if (newField == null) {
                                // First match.
                                newField = f;
                            } else {
                                // More than one match.
                                newField = null;
                                break;
                            }
                        }
                    }
                }

                if (newField != null) {
                    // Later steps use the converted element, which the editor returns in place of
                    // the old list element.
                    newList = editor.convert(list, newField, newType.elementName);
                    modified = true;
                }
            }
        }

        // ---

        Name attrName = newType.attributeName;
        if (attrName != null) {
            // Change attribute.

            String attrValue = newList.getAttribute(attrName);
            // An optional attribute that is absent stays absent; a required one is created from an
            // empty value.
            if (attrValue != null || !newType.optionalAttribute) {
                if (attrValue == null) {
                    attrValue = "";
                }

                if (attrValue.length() > 0) {
                    newType.remove.reset(attrValue);
                    // For example, value "foo compact" with remove pattern "foo" and prepend "bar"
                    // becomes " compact", then "bar  compact" before white space is collapsed.
                    attrValue = newType.remove.replaceAll("");
                }
                
                if (newType.prepend.length() > 0) {
                    attrValue = newType.prepend+" "+attrValue;
                }

                attrValue = XMLText.collapseWhiteSpace(attrValue);

                editor.setEditedElement(newList);

                // An empty result removes the attribute instead of storing an empty value.
                if (attrValue.length() > 0) {
                    if (editor.canPutAttribute(attrName, attrValue)) {
                        editor.putAttribute(attrName, attrValue);
                        modified = true;
                    }
                } else {
                    if (editor.canRemoveAttribute(attrName)) {
                        editor.removeAttribute(attrName);
                        modified = true;
                    }
                }
            }
        }

        // ---

        doc.endEdit();

        if (modified) {
            // The undo step is labelled only when something was changed, using the button's tool
            // tip.
            docView.describeUndo(getToolTipText());
        }

        // The selection moves to the new element, which is the old one when there was no
        // conversion.
        docView.selectNode(newList);
        markManager.endMark();

        return modified;
    }
}
