/*
 * Tests how the profiling add-on's profile set drives two configurations: a DITA command that
 * rewrites profiling attributes on the selected element, and a style editor offered for style
 * attributes of a profiles document. Both tests write the same profile set into the temporary
 * folder through writeProfiles. The first test loads the DITA topic configuration and registers
 * its commands, then shows that the command can run only once the document carries a profile set
 * class property and a selected profile pointing at that file. The second test loads the profiling
 * configuration and registers its attribute editor extensions under the configuration's name. It
 * then tags a loaded profiles document with that name, so that SetAttribute resolves editor
 * factories per element and attribute.
 */
package com.obdelio.xmleditext.profiling;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.profiling.ProfileManager;
import com.obdelio.xmleditapp.profiling.SelectedProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The profiling add-on as the configurations join it: Set Profiling Attributes of the DITA topic
 * configuration, and the style editor of the profile set configuration (profiling.xxe).
 */
public class ProfilingAttributesTest
{
    /**
     * Gives each test a fresh folder that is deleted afterwards, so the profiles.xml written by
     * one test never meets another test's file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares audience with two values, the first of which carries a style, and platform, which
     * allows multiple values. One profile, experts, selects audience expert. The second test
     * reaches the styled novice value through the first attribute element.
     */
    private static final String PROFILES =
        "<profiles xmlns='http://www.obdelio.com/xmleditor/schema/profiling'\n"
        + "  class='com.obdelio.xmleditext.profiling.dita.DITAProfileSet'\n"
        + "  unselectedProfileStyle='display: none;'>\n"
        + "  <attributes><attribute name='audience'><value style='color: red;'>novice</value>"
        + "<value>expert</value></attribute>\n"
        + "  <attribute name='platform' allowMultipleValues='true'>"
        + "<value>linux</value><value>windows</value></attribute></attributes>\n"
        + "  <profile xml:id='experts'><attribute name='audience'>"
        + "<value>expert</value></attribute></profile>\n"
        + "</profiles>\n";

    /**
     * TemporaryFolder.newFile fails when the file already exists, so each test can call this only
     * once.
     */
    private File writeProfiles() throws Exception
    {
        File file = tmp.newFile("profiles.xml");
        Files.write(file.toPath(), PROFILES.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Uses the one-argument Name.get, the same form the command writes with, and gives null for an
     * absent attribute, which the audience assertion relies on.
     */
    private static String attr(Element e, String name)
    {
        return e.getAttribute(Name.get(name));
    }

    @Test
    public void profilingAttributesAreThoseOfTheProfileSet() throws Exception
    {
        // The built-in commands are registered before the configuration's own ones, which
        // registerCommands adds and among which getCommand then finds dita.setProfilingAttributes.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/dita/dita_topic.xxe"));
        ((CommandInfo) conf.get("command")).registerCommands();
        Command cmd = Commands.getCommand("dita.setProfilingAttributes");

        DocumentView view = DocumentViews.view(
            "<topic id='t'><title>T</title><body>"
            + "<p audience='novice' product='x'>P</p></body></topic>",
            "file:/tmp/profiling/doc.dita");
        Document doc = view.getDocument();
        // Root topic, then child element 1 (body, since title is child 0), then its first child:
        // the p carrying both a profiling attribute (audience) and one outside the set (product).
        Element p = doc.getRootElement().getChildElement(1).getChildElement(0);

        // A document without a profile set has no profiling attributes.
        view.selectNode(p);
        assertFalse(cmd.prepareCommand(view, null, 0, 0));

        // What choosing the profile set in DITA > Set Profiling leaves on the document.
        doc.putProperty(ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY,
                        "com.obdelio.xmleditext.profiling.dita.DITAProfileSet");
        // Ties the document's source URL to the URL of the profiles file just written, from which
        // the command reads the attributes audience and platform.
        ProfileManager.setSelectedProfile(
            doc, new SelectedProfile(doc.getSourceURL(), writeProfiles().toURI().toURL(),
                                     false));

        // The parameter, as replayed from the command history, stands for the dialog: the
        // attributes of the set it leaves out are removed, the others are kept.
        view.selectNode(p);
        // The parameter is an attribute name followed by a quoted, space-separated value list.
        // Because platform allows multiple values, 'linux windows' becomes one attribute value.
        // Audience is in the set but not in the parameter, so it goes; product is outside the set,
        // so it stays.
        assertTrue(cmd.prepareCommand(view, "platform 'linux windows'", 0, 0));
        // Any result other than EXECUTION_FAILED counts as success here.
        assertNotSame(Command.EXECUTION_FAILED,
                      cmd.executeCommand(view, "platform 'linux windows'", 0, 0));
        assertNull(attr(p, "audience"));
        assertEquals("linux windows", attr(p, "platform"));
        assertEquals("x", attr(p, "product"));
    }

    @Test
    public void styleAttributesOfProfileSetsHaveTheStyleEditor() throws Exception
    {
        // No commands are registered in this test; only the attribute editor extensions matter.
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/profiling/profiling.xxe"));
        // No loader errors ensures that a missing editor below is not caused by a configuration
        // that loaded only partly.
        assertEquals(0, loader.getErrors().length);
        // As the editor does when it opens the first document of the configuration.
        ((AttributeEditorInfo) conf.get("attributeEditor")).registerExtensions(conf.getName());

        Document doc = LoadDocument.load(writeProfiles());
        // Tags the document with the same configuration name under which registerExtensions filed
        // the editors.
        doc.putProperty(com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY,
                        conf.getName());
        Element root = doc.getRootElement();
        // Root child 0 is attributes, and its child 0 is the audience attribute, whose first child
        // is the novice value with a style attribute.
        Element attribute = root.getChildElement(0).getChildElement(0);
        Element value = attribute.getChildElement(0);

        assertTrue(SetAttribute.getEditorFactory(value, Name.get("style"))
                   instanceof StyleEditorFactory);
        assertTrue(SetAttribute.getEditorFactory(root, Name.get("unselectedProfileStyle"))
                   instanceof StyleEditorFactory);
        // selectedProfileStyle does not occur in the document, yet still gets the editor: the
        // factory is chosen by element and attribute name, not by the attribute being present.
        assertTrue(SetAttribute.getEditorFactory(root, Name.get("selectedProfileStyle"))
                   instanceof StyleEditorFactory);
        // The name attribute of an attribute element, and a style attribute on the root, get no
        // editor: only the value element's style and the root's profile styles are covered.
        assertNull(SetAttribute.getEditorFactory(attribute, Name.get("name")));
        assertNull(SetAttribute.getEditorFactory(root, Name.get("style")));
    }
}
