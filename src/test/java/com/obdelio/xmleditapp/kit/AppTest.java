/*
 * Tests an App subclass that builds no window: it records the last status message instead of
 * showing it, and answers editor and document queries with empty results. One test loads a
 * document with an internal DTD, wraps it in an OpenedDocument, checks its validity and reads the
 * status text. Another checks the command registered under XXE.edit. A third sends ctrl-wheel
 * events to an editor's wheel handler and records the text size direction it asks for.
 */
package com.obdelio.xmleditapp.kit;

import static org.junit.Assert.*;

import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.view.DocumentViews;

import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * An application without a window: the commands it registers and the status bar after
 * checking the validity of an opened document.
 */
public class AppTest
{
    /**
     * Keeps the message from the last showStatus call in status, which check reads after
     * validation.
     */
    private static final class StatusApp extends App
    {
        String status;

        StatusApp()
        {
            super(new HashMap<String, Object>());
            // Sets an empty Preferences on the inherited field, so code that reads preferences
            // finds an object.
            preferences = new Preferences();
        }

        @Override
        public void showStatus(String message, boolean timeout)
        {
            status = message;
        }

        @Override
        public void validityStateChanged(OpenedDocument openedDoc) {}

        protected void initGUI(InitErrors errors) {}
        public void addOpenedDocument(OpenedDocument openedDoc, Object settings) {}
        public Object getOpenedDocumentSettings(OpenedDocument openedDoc) { return null; }
        public void removeOpenedDocument(OpenedDocument openedDoc) {}
        public OpenedDocument[] getOpenedDocuments() { return new OpenedDocument[0]; }
        public void addEditor(Editor editor, Object settings) {}
        public void removeEditor(Editor editor) {}
        public Editor[] getEditors() { return new Editor[0]; }
        public void setActiveEditor(Editor activeEditor) {}
        public Editor getActiveEditor() { return null; }
        public javax.swing.JComponent getStatusComponent() { return null; }
    }

    private static String check(String xml) throws Exception
    {
        Document doc = DocumentViews.load(xml, "file:/tmp/note.xml");

        StatusApp app = new StatusApp();
        OpenedDocument opened = new OpenedDocument(app);
        opened.setDocument(doc, null, new URL("file:/tmp/note.xml"), null);
        // check returns whatever showStatus last received, or null if it was never called.
        opened.checkValidity(null, null);
        return app.status;
    }

    @Test
    public void statusSaysWhetherTheDocumentIsValid() throws Exception
    {
        String dtd = "<!DOCTYPE note [<!ELEMENT note (to)><!ELEMENT to (#PCDATA)>]>";
        assertEquals("Document \"/tmp/note.xml\" is valid.",
                     check(dtd + "<note><to>Ann</to></note>"));
        // from is not declared in the DTD and note requires a to child, so this document is
        // invalid.
        assertEquals("Document \"/tmp/note.xml\" is not valid.",
                     check(dtd + "<note><from>Bob</from></note>"));
    }

    @Test
    public void appRegistersTheCommandThatOpensADocument()
    {
        // Check dialogs and links open a document through XXE.edit.
        new StatusApp().registerCommands();
        assertTrue(Commands.getCommand("XXE.edit") instanceof EditDocumentCmd);
    }

    /** Records the direction of text size changes. */
    private static class WheelEditor extends Editor
    {
        int direction;

        /**
         * The editor is built on its own StatusApp, which has no window.
         */
        WheelEditor() { super(new StatusApp()); }

        @Override
        protected StyledDocumentPane createStyledDocumentPane()
        {
            // A styled pane from DocumentViews, whose view needs no display.
            return DocumentViews.styledPane();
        }

        @Override
        public boolean setTextSize(int dir, int deltaSize)
        {
            direction = dir;
            return true;
        }
    }

    @Test
    public void ctrlWheelAwayFromTheUserEnlargesTheText()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        WheelEditor editor = new WheelEditor();
        Editor.MouseWheelHandler handler = editor.new MouseWheelHandler(null);
        // Rotation -1 must yield direction 1, and rotation 1 must yield direction -1.
        for (int rotation : new int[] { -1, 1 }) {
            // Both ctrl and meta are held, and each event is a unit scroll of amount 3.
            handler.mouseWheelMoved(new MouseWheelEvent(new JPanel(), MouseWheelEvent.MOUSE_WHEEL,
                0L, InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK, 0, 0, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
            // A negative rotation is the wheel rolled away from the user.
            assertEquals("rotation " + rotation, -rotation, editor.direction);
        }
    }
}
