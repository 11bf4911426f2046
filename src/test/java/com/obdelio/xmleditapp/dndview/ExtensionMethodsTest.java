/*
 * Checks that the style sheet extension method bindingDescription turns a command name into the
 * text of the first key binding that runs it, over a document view given one binding, and that a
 * command bound to nothing yields null instead of a value.
 */
package com.obdelio.xmleditapp.dndview;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * bindingDescription is a style sheet extension method: a style sheet that
 * declares this class with @extension calls it through invoke().
 */
public class ExtensionMethodsTest
{
    @Test
    public void describesTheFirstBindingOfACommand() throws Exception
    {
        RegisterAll.registerAll();

        Document doc = DocumentViews.load("<doc><p>x</p></doc>", "file:/tmp/doc.xml");
        DocumentView view = DocumentViews.view(doc);
        // Ctrl+B runs insertString with the argument abc; the expected description below joins
        // these three parts: key, command name and argument.
        view.addBindings(new BindingSpec[] {
            new BindingSpec(UserInput.get(KeyEvent.VK_B, InputEvent.CTRL_MASK),
                            "insertString", "abc"),
        });
        // The factory is built over the view that holds the added binding and is passed as the
        // third argument of bindingDescription.
        StyledViewFactory factory = new StyledViewFactory(view);

        // One string argument, the command name, plus the root element and the factory, the shape
        // in which a style sheet's call arrives.
        StyleValue v = ExtensionMethods.bindingDescription(
            new StyleValue[] { StyleValue.createString("insertString") },
            doc.getRootElement(), factory);
        String text = v.stringValue();
        assertEquals("Ctrl-B: command insertString abc", text);

        // "*" matches the end of the command name; a name bound to nothing has no description.
        assertEquals(text, ExtensionMethods.bindingDescription(
            new StyleValue[] { StyleValue.createString("*rtString") },
            doc.getRootElement(), factory).stringValue());
        assertNull(ExtensionMethods.bindingDescription(
            new StyleValue[] { StyleValue.createString("noSuchCommand") },
            doc.getRootElement(), factory));
    }
}
