package com.obdelio.xmleditext.edit_source;

import static org.junit.Assert.*;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Test;

/**
 * The syntax editor that app.part.CustomizeStylesheetDialog loads by name when this add-on is
 * installed, called as the dialog calls it (by reflection).
 */
public class TextEditorPaneTest
{
    @Test
    public void customStyleSheetDialogGetsACSSEditor() throws Exception
    {
        Class<?> c = Class.forName("com.obdelio.xmleditext.edit_source.TextEditorPane");
        Object editor = c.getConstructor(Component.class, Integer.TYPE, Integer.TYPE,
                                         String.class).newInstance(null, 25, 80, "text/css");
        JTextArea textArea = (JTextArea) c.getMethod("getTextArea").invoke(editor);
        JScrollPane scroller = (JScrollPane) c.getMethod("getScrollPane").invoke(editor);

        assertEquals("text/css", ((RSyntaxTextArea) textArea).getSyntaxEditingStyle());
        assertSame(textArea, scroller.getViewport().getView());

        // The dialog sets the custom CSS, then discards the edits: undo cannot empty the area.
        textArea.setText("para { color: red; }");
        c.getMethod("discardAllEdits").invoke(editor);
        assertFalse(((RSyntaxTextArea) textArea).canUndo());
        c.getMethod("hideSearchDialogs").invoke(editor);
    }
}
