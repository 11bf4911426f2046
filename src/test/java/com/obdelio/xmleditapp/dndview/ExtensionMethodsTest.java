package com.obdelio.xmleditapp.dndview;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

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

        InputSource src = new InputSource(new StringReader("<doc><p>x</p></doc>"));
        src.setSystemId("file:/tmp/doc.xml");
        Document doc = LoadDocument.load(src, LoadDocument.getDefaultOptions(),
                                         null, null, null);
        DocumentView view = new DocumentPane() {
            @Override
            protected RootGadget createRootGadget()
            {
                return new DocumentView(this) {
                    @Override
                    protected EventDispatcher createEventDispatcher()
                    {
                        return new EventDispatcher(this);
                    }
                };
            }
        }.getDocumentView();
        view.setDocument(doc);
        view.addBindings(new BindingSpec[] {
            new BindingSpec(UserInput.get(KeyEvent.VK_B, InputEvent.CTRL_MASK),
                            "insertString", "abc"),
        });
        StyledViewFactory factory = new StyledViewFactory(view);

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
