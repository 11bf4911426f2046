/*
 * Scans the built add-ons under target, installs their XML catalogs, and loads every configuration
 * whose name starts with DocBook, registering that configuration's commands. It also registers the
 * FOP and XFC processors, then runs the configurations' process commands on small articles and
 * inspects the files they write. Setup and teardown are class-wide: scanAddons saves the catalogs
 * in force, and restore reinstates them and unregisters both processors. Each test opens a
 * document through open, which attaches the configuration's name and resource selectors, and runs
 * a command through convert, which returns null on success or the error text. Console output
 * collects in messages and serves as the failure message.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.app.ScanFiles;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentResourcesInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditext.fop1_foprocessor.FOP;
import com.obdelio.xmleditext.xfc_foprocessor.XFC;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversions of the DocBook 5 and DocBook 4 configurations of the build (target/addon/, as
 * the editor scans it), run as the Convert Document submenu runs them once the output is chosen:
 * the configuration's process command on the opened document, with the output's URL.
 */
public class ConversionsTest
{
    /**
     * Static and class-wide, so the pic.png copied during setup stays available to every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The rest of an article after its title: callers prepend the root start tag and title for
     * DocBook 5 or DocBook 4. The os='linux' paragraph is used by the profiling test, and pic.png
     * is copied into the folder during setup.
     */
    private static final String ARTICLE =
        "<section><title>Second</title><para>A plain paragraph.</para>" +
        "<para os='linux'>For Linux only.</para>" +
        "<itemizedlist><listitem><para>Item one</para></listitem></itemizedlist>" +
        "<informaltable><tgroup cols='2'><tbody><row><entry>a</entry><entry>1</entry></row>" +
        "</tbody></tgroup></informaltable><mediaobject><imageobject>" +
        "<imagedata fileref='pic.png'/></imageobject></mediaobject></section></article>";

    /**
     * The catalogs in force before scanAddons; restore puts them back.
     */
    private static URL[] savedCatalogs;
    /**
     * Configurations keyed by name, such as "DocBook 5" and "DocBook", as open looks them up.
     */
    private static final Map<String, Configuration> configs = new HashMap<String, Configuration>();
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty log.
     */
    private final StringBuilder messages = new StringBuilder();
    /**
     * Logs each console message as its type, a space and the message text.
     */
    private final Console console =
        (message, type) -> messages.append(type).append(' ').append(message).append('\n');

    @BeforeClass
    public static void scanAddons() throws Exception
    {
        Map<String, Object> specs = new HashMap<String, Object>();
        // Fills specs with, among other things, the xmlCatalogURLs and configurationURLs entries
        // read below as URL arrays.
        new ScanFiles().scanFiles(new File("target"), null, false, specs);
        savedCatalogs = XMLCatalogs.get();
        XMLCatalogs.set((URL[]) specs.get("xmlCatalogURLs"));
        for (URL url : (URL[]) specs.get("configurationURLs")) {
            Configuration conf = new Loader().load(url);
            // The name prefix keeps both the DocBook 5 and the DocBook 4 configurations and skips
            // all others.
            if (conf.getName().startsWith("DocBook")) {
                configs.put(conf.getName(), conf);
                ((CommandInfo) conf.get("command")).registerCommands();
            }
        }
        FOProcessors.register(new FOP());
        FOProcessors.register(new XFC());

        // The image is copied next to the documents so that fileref='pic.png' resolves.
        Files.copy(new File("src/main/resources/com/obdelio/xmleditapp/cmd/process/wait.png")
                   .toPath(), new File(tmp.getRoot(), "pic.png").toPath());
    }

    @AfterClass
    public static void restore()
    {
        XMLCatalogs.set(savedCatalogs);
        FOProcessors.unregister("FOP");
        FOProcessors.unregister("XFC");
    }

    /**
     * The document opened with the configuration, which gives it its name and the references
     * to the resources it uses (as OpenedDocument does).
     */
    private static Document open(String config, String name, String xml) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        // Every call writes or overwrites the named file, so article5 rewrites a5.xml each time it
        // is called.
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Document doc = LoadDocument.load(file);
        // An unknown configuration name gives null here, and the next line then throws a
        // NullPointerException.
        Configuration conf = configs.get(config);
        doc.putProperty(Constants.CONFIGURATION_NAME_PROPERTY, conf.getName());
        doc.putProperty(Constants.DOCUMENT_RESOURCES_PROPERTY,
            ((DocumentResourcesInfo) conf.get("documentResources")).getResourceSelectors());
        return doc;
    }

    private static Document article5() throws Exception
    {
        // The replace puts a First section before ARTICLE's section, so the DocBook 5 article has
        // two sections and its chunked HTML puts the second on ar01s02.html.
        return open("DocBook 5", "a5.xml", "<article xmlns='http://docbook.org/ns/docbook' " +
                    "version='5.0'><title>Five</title>" + ARTICLE.replace("<section>",
                    "<section><title>First</title><para>One.</para></section><section>"));
    }

    /** Runs the command; returns the error, null when it succeeded. */
    private String convert(String command, Document doc, File output) throws Exception
    {
        String url = output.toURI().toURL().toExternalForm();
        // The same output URL is passed both as the command's single parameter and as the output
        // argument.
        return ((ProcessCommand) Commands.getCommand(command)).execute(
            doc, new String[] { url }, url, console);
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void docBook5ArticleConvertsToHTMLPagesPostScriptAndJavaHelp() throws Exception
    {
        Document doc = article5();

        File html = new File(tmp.getRoot(), "html");
        // The console log is the assertion message, so a failed conversion shows what the command
        // printed.
        assertNull(messages.toString(), convert("db5.toHTML", doc, html));
        // The index links to the second section's page, the image is copied under resources/, and
        // the callout images are copied as well.
        assertTrue(read(new File(html, "index.html")).contains("href=\"ar01s02.html\""));
        String page = read(new File(html, "ar01s02.html"));
        assertTrue(page.contains("Item one") && page.contains("For Linux only."));
        assertTrue(page.contains("src=\"resources/pic.png\""));
        assertTrue(new File(html, "resources/pic.png").isFile());
        assertTrue(new File(html, "images/callouts/1.png").isFile());

        File ps = new File(tmp.getRoot(), "a5.ps");
        assertNull(messages.toString(), convert("db5.toPS", doc, ps));
        // A PostScript file starts with %!PS.
        assertTrue(read(ps).startsWith("%!PS"));

        File help = new File(tmp.getRoot(), "javahelp");
        assertNull(messages.toString(), convert("db5.toJavaHelp", doc, help));
        // The help map names the section page, and the full-text search index has been built.
        assertTrue(read(new File(help, "jhelpmap.jhm")).contains("ar01s02.html"));
        assertTrue(new File(help, "JavaHelpSearch/DOCS").isFile());
    }

    @Test
    public void docBook4DocumentConvertsToOneHTMLPageAndToRTFThroughXFC() throws Exception
    {
        Document doc = open("DocBook", "a4.xml", "<!DOCTYPE article PUBLIC " +
            "'-//OASIS//DTD DocBook XML V4.5//EN' " +
            "'http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd'><article><title>Four</title>" +
            ARTICLE);

        // The output goes into a folder, out4, that does not exist yet, and the copied image is
        // expected beside the page.
        File html = new File(tmp.getRoot(), "out4/a4.html");
        assertNull(messages.toString(), convert("db4.toHTML1", doc, html));
        String page = read(html);
        assertTrue(page.contains("<title>Four</title>") && page.contains("Item one"));
        assertTrue(new File(html.getParentFile(), "resources/pic.png").isFile());

        // XFC's FO converter hands RTF on to FOP: the section title, list and table text, and
        // the 32x32 image, found in the FO file's folder.
        File rtf = new File(tmp.getRoot(), "a4.rtf");
        assertNull(messages.toString(), convert("db4.toRTF", doc, rtf));
        String text = read(rtf);
        assertTrue(text, text.startsWith("{\\rtf1") && text.contains("\nSecond\n"));
        assertTrue(text.contains("\nItem one\n") && text.contains("\na\n\\cell")
                   && text.contains("\n1\n\\cell"));
        // The RTF embeds the image as PNG data declared as 32 by 32.
        assertTrue(messages.toString(), text.contains("{\\pict \\pngblip \\picw32 \\pich32 "));
    }

    /**
     * Conversion Preferences (XHTML, profiling style sheets) saves a transform property per
     * conversion in the user's customization; the editor sets them as system properties when it
     * opens a document of the configuration: the next conversion uses the XHTML profiling style
     * sheet, with the profile of its parameters.
     */
    @Test
    public void conversionPreferencesSavedAreUsedByTheNextConversion() throws Exception
    {
        // The property key is the command prefix, the HTML1 transform's name and ".transform".
        String property = "db5." + ConversionPreferences.Transform.HTML1 + ".transform";
        PropertyInfo customization = new PropertyInfo(new PropertyInfo.Entry[] {
            new PropertyInfo.Entry(property, new Location(
                "xxe-config:docbook5/xsl/xhtml/profile-docbook.xsl", null))
        });
        // The group is named after the configuration and command plus ".transformParameters";
        // profile.os=windows should drop the os='linux' paragraph.
        ParameterGroups.register("DocBook 5.db5.toHTML1.transformParameters",
                                 new String[] { "profile.os", "windows" });
        // The finally block unregisters the group and clears the property, so later tests use the
        // default style sheet again.
        try {
            customization.setSystemProperties();

            File page = new File(tmp.getRoot(), "profiled.html");
            assertNull(messages.toString(), convert("db5.toHTML1", article5(), page));
            String xhtml = read(page);
            assertTrue(xhtml, xhtml.contains("<html xmlns=\"http://www.w3.org/1999/xhtml\""));
            // The plain paragraph is kept and the Linux-only one is profiled out.
            assertTrue(xhtml.contains("A plain paragraph.") && !xhtml.contains("For Linux only."));
        } finally {
            ParameterGroups.unregister("DocBook 5.db5.toHTML1.transformParameters");
            System.clearProperty(property);
        }
    }

    /** Customize Conversion Style Sheets can add the user's style sheets to every transform. */
    @Test
    public void everyTransformNamesThePropertyOfTheUsersStyleSheets()
    {
        for (Configuration conf : configs.values()) {
            for (CommandInfo.Entry entry : ((CommandInfo) conf.get("command")).getEntries()) {
                // Entries without a process command iterate an empty array and so are skipped.
                for (ProcessCommandItem item : entry.processCommand == null ?
                         new ProcessCommandItem[0] : entry.processCommand.getItems()) {
                    // Each transform must name its command plus ".stylesheets" as the property for
                    // alternate style sheets.
                    if (item instanceof TransformItem)
                        assertEquals(entry.commandName + ".stylesheets",
                            ((TransformItem) item).getInfo().alternateStyleSheetsProperty);
                }
            }
        }
    }

    @Test
    public void conversionsStopWithTheMessageOfTheirFailingStep() throws Exception
    {
        Document doc = article5();

        // The HTML Help compiler is not installed here.
        String error = convert("db5.toHTMLHelp", doc, new File(tmp.getRoot(), "a5.chm"));
        // The message nests the command's failure around the failing shell step's own message.
        assertTrue(error, error.startsWith(
            "Command execution failed: Shell command execution failed: hhc out"));

        // A folder that cannot be created: its parent is a file.
        File file = tmp.newFile("file");
        // newFile creates a regular file, so the help folder cannot be created inside it, and the
        // whole message, path included, is compared.
        error = convert("db5.toEclipseHelp", doc, new File(file, "help"));
        assertEquals("Command execution failed: Cannot upload files \"cannot create directory '"
                     + file + "'\".", error);
    }
}
