package com.obdelio.xmleditapp.applet;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An application of the applet lays out the GUI spec it names in the applet's host component;
 * the viewer's documents are read-only.
 */
public class AppletAppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void viewerLaysOutItsGUISpecAndOpensReadOnly() throws Exception
    {
        File doc = tmp.newFile("notes.xml");
        Files.write(doc.toPath(), "<notes><note id='n1'>One</note></notes>".getBytes("UTF-8"));

        // No specs: the viewer runs on its defaults.
        ViewerApp app = new ViewerApp(new HashMap<String, Object>());
        JPanel host = new JPanel();
        // The host must be set before initialize, which lays out the GUI spec into it.
        app.setHostComponent(host);
        app.initialize();

        assertEquals(App.State.INITIALIZED, app.getState());
        // The GUI spec puts a tool bar first in the host.
        assertTrue(host.getComponent(0) instanceof JToolBar);
        // The actions of the viewer's popup menu, looked up by their names.
        for (String name : new String[] { "copyTextAction", "toggleShowMarksAction",
                "copyAction", "copyAsInclusionAction", "findTextAction", "findElementAction",
                "printAction", "toggleTreeViewAction", "editPreferencesAction", "aboutAction" }) {
            assertTrue(name, app.getPart(name) instanceof AppAction);
        }
        // Opens the documents given as arguments.
        assertNotNull(app.getOpenDocumentService());

        OpenedDocument opened = app.createOpenedDocument();
        // True means the document was loaded.
        assertTrue(opened.open(doc.toURI().toURL(), false));
        assertEquals("notes", opened.getDocument().getRootElement().getLocalName());
        // The read-only property is exactly Boolean.TRUE, not merely present.
        assertEquals(Boolean.TRUE,
                     opened.getDocument().getProperty(Constants.READ_ONLY_PROPERTY));
    }
}
