/*
 * Drives PrefixPreferencesEditor as a user would: submit fills the namespace field, prefix field
 * and default check box, then fires an ActionEvent with the command "apply" or "remove". Each
 * event the editor sends its listeners is collected in events, and last() reads the newest one.
 * The first test checks what each apply or remove does to the shared PrefixPreferences map and
 * which event reports it. The second checks that a read-only editor disables its edit buttons and
 * changes nothing. JUnit makes a new instance for each test, so editor and events start empty each
 * time.
 */
package com.obdelio.xmledit.cmd.namespace;

import static org.junit.Assert.*;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmledit.cmd.namespace.PrefixPreferencesEditor.ComponentId;
import com.obdelio.xmledit.cmd.namespace.PrefixPreferencesEditorEvent.Type;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Editing the prefixes preferred for the namespaces of a document (the
 * Declare Namespace dialog's form).
 */
public class PrefixPreferencesEditorTest
{
    /**
     * assertSame compares these with the namespaces the editor reports, so the test relies on
     * Namespace.get giving the same object for the same URI.
     */
    private static final Namespace A = Namespace.get("urn:a");
    private static final Namespace C = Namespace.get("urn:c");

    private final PrefixPreferencesEditor editor = new PrefixPreferencesEditor();
    private final List<PrefixPreferencesEditorEvent> events =
        new ArrayList<PrefixPreferencesEditorEvent>();

    /**
     * The three form components are filled before the action fires, because the editor reads the
     * form when it handles the command.
     */
    private void submit(String command, String namespace, String prefix,
                        boolean isDefault)
    {
        ((JTextField) editor.getComponentById(ComponentId.NAMESPACE_FIELD))
            .setText(namespace);
        ((JTextField) editor.getComponentById(ComponentId.PREFIX_FIELD))
            .setText(prefix);
        ((JCheckBox) editor.getComponentById(ComponentId.DEFAULT_TOGGLE))
            .setSelected(isDefault);
        editor.actionPerformed(new ActionEvent(editor, 0, command));
    }

    private PrefixPreferencesEditorEvent last()
    {
        // This throws IndexOutOfBoundsException when no event has been sent yet, so it is only
        // called after a submit expected to send one.
        return events.get(events.size() - 1);
    }

    @Test
    public void applyAndRemoveEditTheMapAndTellWhatChanged()
    {
        PrefixPreferences map = new PrefixPreferences();
        map.add(A, "a");
        map.setDefaultNamespace(A);
        editor.setPrefixPreferences(map);
        // The listener is added after the map is set, so anything the editor reports while loading
        // the map is not recorded.
        editor.addPrefixPreferencesEditorListener(events::add);

        // A prefix already taken gets a numeric suffix.
        submit("apply", " urn:c ", "a", false);
        // The surrounding spaces of " urn:c " are dropped, giving C. The prefix "a" is already
        // A's, so C gets "a2". The box is unchecked, so A stays the default.
        assertEquals(Type.NAMESPACE_ADDED, last().type);
        assertSame(C, last().namespace);
        assertEquals("a2", last().prefix);
        assertEquals("a2", map.get(C));
        assertSame(A, map.getDefaultNamespace());

        // Selecting a row shows its entry, default flag included.
        JTable table = (JTable) editor.getComponentById(ComponentId.TABLE);
        assertEquals(2, table.getRowCount());
        // The test does not assume a row order; it picks whichever row shows the prefix "a".
        int row = "a".equals(table.getValueAt(0, 0)) ? 0 : 1;
        table.setRowSelectionInterval(row, row);
        assertEquals("urn:a", ((JTextField) editor.getComponentById(
            ComponentId.NAMESPACE_FIELD)).getText());
        assertTrue(((JCheckBox) editor.getComponentById(
            ComponentId.DEFAULT_TOGGLE)).isSelected());

        // Changing the prefix of the default namespace.
        submit("apply", "urn:a", "x", true);
        // Applying a new prefix to an existing namespace reports PREFIX_CHANGED with the old
        // prefix and the old default flag. Because the box is checked, A stays the default.
        assertEquals(Type.PREFIX_CHANGED, last().type);
        assertEquals("a", last().oldPrefix);
        assertTrue(last().oldDefaultNamespace);
        assertEquals("x", map.get(A));
        assertSame(A, map.getDefaultNamespace());

        // Removing A drops its prefix and its default role together, and the event carries no
        // prefix.
        submit("remove", "urn:a", "x", false);
        assertEquals(Type.NAMESPACE_REMOVED, last().type);
        assertNull(last().prefix);
        assertNull(map.get(A));
        assertNull(map.getDefaultNamespace());

        // Removing an absent namespace only cancels; an empty prefix is
        // refused without any event.
        submit("remove", "urn:a", "x", false);
        assertEquals(Type.CANCELED, last().type);
        // The count is kept so the next assertion can show that a blank prefix (" ") sends no
        // event. The map keeps only C.
        int count = events.size();
        submit("apply", "urn:d", " ", false);
        assertEquals(count, events.size());
        assertEquals(1, map.size());
    }

    @Test
    public void readOnlyEditorOffersNoEdit()
    {
        PrefixPreferences map = new PrefixPreferences();
        map.add(A, "a");
        editor.setEditable(false);
        // The editor is made read-only before it is given the map.
        editor.setPrefixPreferences(map);

        assertFalse(editor.getComponentById(ComponentId.APPLY_BUTTON).isEnabled());
        assertFalse(editor.getComponentById(ComponentId.REMOVE_BUTTON).isEnabled());
        // Only Cancel stays enabled.
        assertTrue(editor.getComponentById(ComponentId.CANCEL_BUTTON).isEnabled());

        // The fields stay enabled for browsing; Enter in them fires "apply" or "remove".
        editor.addPrefixPreferencesEditorListener(events::add);
        // Firing the commands directly, as Enter in a field would, still sends no event and leaves
        // the map as it was. No default was ever set, so it stays null.
        submit("apply", "urn:c", "c", true);
        submit("remove", "urn:a", "a", false);
        assertTrue(events.isEmpty());
        assertEquals(1, map.size());
        assertEquals("a", map.get(A));
        assertNull(map.getDefaultNamespace());

        editor.setPrefixPreferences(null);
        // With no map at all, even the prefix field is disabled.
        assertFalse(editor.getComponentById(ComponentId.PREFIX_FIELD).isEnabled());
    }
}
