package com.obdelio.xmledit.view;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;

import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.text.AttributedString;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text typed into a document view: committed input method text is inserted once, the composed
 * part stays in the compose area.
 */
public class TypingTest
{
    private static final String XML = "<doc><p>ab</p></doc>";

    /**
     * Registered once for the class, before any view is made.
     */
    @BeforeClass
    public static void registerCommands()
    {
        // The view's default bindings name the editing commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
    }

    @Test
    public void onlyCommittedInputMethodTextIsInserted() throws Exception
    {
        DocumentView view = view(XML, "file:/tmp/typing.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        // Offset 2 puts the caret after "ab".
        caret(view, (TextNode) p.getFirstChild(), 2);

        // "x" is committed, "y" is still being composed.
        InputMethodEvent e = new InputMethodEvent(view.getPanel(),
            InputMethodEvent.INPUT_METHOD_TEXT_CHANGED,
            new AttributedString("xy").getIterator(), 1, null, null);
        // The 1 given to the event is the committed character count, so only "x" of "xy" is
        // committed.
        view.getComposeArea().inputMethodTextChanged(e);

        assertEquals("abx", p.getText());
    }

    @Test
    public void characterTypedWithAltGrIsInserted() throws Exception
    {
        DocumentView view = view(XML, "file:/tmp/typing.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        caret(view, (TextNode) p.getFirstChild(), 2);

        // AltGr reports Alt and Ctrl together (for example AltGr+Q gives '@' on a German keyboard).
        KeyEvent e = new KeyEvent(view.getPanel(), KeyEvent.KEY_TYPED, 0L,
            InputEvent.ALT_MASK | InputEvent.CTRL_MASK, KeyEvent.VK_UNDEFINED, '@');
        // A typed character with both Ctrl and Alt set must still be inserted.
        assertTrue(view.handleKeyEvent(e));

        assertEquals("ab@", p.getText());
    }

    @Test
    public void characterDeletedBeforeTheFirstLayoutIsRemoved() throws Exception
    {
        DocumentView view = view(XML, "file:/tmp/typing.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        TextNode text = (TextNode) p.getFirstChild();
        caret(view, text, 2);

        // The view has not been laid out yet: its text has no lines.
        text.deleteText(1, 1);

        // deleteText(1, 1) removes one character at offset 1, leaving "a". A view with no laid-out
        // lines must still take the change.
        assertEquals("a", p.getText());
    }
}
