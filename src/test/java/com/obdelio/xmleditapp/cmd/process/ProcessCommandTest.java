/*
 * Runs ProcessCommand instances built directly from items against a fresh temporary directory
 * holding a small tree of files. setUp writes the files and loads doc.xml as the document whose
 * folder %P names; tearDown deletes the whole directory. run wraps the items in a command and
 * passes a single argument both as the argument array and as the argument string. All console
 * output goes into messages, each line prefixed with its type. Assertions compare the directory
 * listing or the archive entries with what the items should leave.
 */
package com.obdelio.xmleditapp.cmd.process;

import static org.junit.Assert.*;

import com.obdelio.foprocessor.FOProcessorBase;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Process commands run their file items in a temporary working directory,
 * with %-variables (%0 first argument, %P folder of the document, %R its
 * name without extension) substituted in their paths.
 */
public class ProcessCommandTest
{
    /**
     * Canonical path of a directory recreated for each test.
     */
    private File dir;
    private Document doc;
    /**
     * Console output of the current test; the first test shows it when its error check fails.
     */
    private final StringBuilder messages = new StringBuilder();
    private final Console console =
        (message, type) -> messages.append(type).append(' ').append(message)
                                   .append('\n');

    @Before
    public void setUp()
        throws Exception
    {
        dir = Files.createTempDirectory("process").toFile().getCanonicalFile();
        // Layout: doc.xml, a.xml, b.xml and c.txt at the top, d.xml inside sub.
        write("doc.xml", "<doc/>");
        write("a.xml", "<a/>");
        write("b.xml", "<b/>");
        write("c.txt", "c");
        write("sub/d.xml", "<d/>");
        doc = LoadDocument.load(new File(dir, "doc.xml"));
    }

    @After
    public void tearDown()
        throws IOException
    {
        FileUtil.deleteDir(dir);
    }

    private void write(String path, String content)
        throws IOException
    {
        File file = new File(dir, path);
        // Creates missing parent folders, needed for sub/d.xml.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String run(String arg, ProcessCommandItem... items)
    {
        ProcessCommand command =
            new ProcessCommand(items, false, null, false, null);
        return command.execute(doc, new String[] { arg }, arg, console);
    }

    private TreeSet<String> list(File d)
    {
        TreeSet<String> names = new TreeSet<String>();
        // list returns null when the path is not a directory it can read; the empty set is
        // returned then.
        String[] files = d.list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void itemsCopyAndZipWithSubstitutedPaths()
        throws Exception
    {
        // %0 is pack, so the archive is dir/pack.zip. out is created in the command's working
        // directory, the XML files and sub are copied into it, and the zip's file set takes
        // everything under out.
        String error = run(
            "pack",
            new MkdirItem("out", false),
            new CopyItem("%P/*.xml", "out", false, false),
            new CopyItem("%P/sub", "out/sub", true, false),
            new ZipItem("%P/%0.zip", new ZipItem.FileSet[] {
                new ZipItem.FileSet("*", "out", false)
            }));
        assertNull(messages.toString(), error);

        TreeSet<String> entries = new TreeSet<String>();
        try (ZipFile zip = new ZipFile(new File(dir, "pack.zip"))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries();
                 e.hasMoreElements();) {
                String name = e.nextElement().getName();
                // Directory entries end with a slash and are skipped, so only file paths are
                // compared.
                if (!name.endsWith("/")) {
                    entries.add(name);
                }
            }
        }
        // c.txt is absent because only *.xml was copied, and d.xml keeps its sub folder through
        // the recursive copy.
        assertEquals("[a.xml, b.xml, doc.xml, sub/d.xml]", entries.toString());

        // The working directory is temporary: only the archive is left.
        assertEquals("[a.xml, b.xml, c.txt, doc.xml, pack.zip, sub]",
                     list(dir).toString());
    }

    @Test
    public void failingItemStopsTheCommand()
    {
        // Several files cannot be copied to one file (%R: "doc").
        String error = run("x", new CopyItem("%P/*.xml", "%P/%R-copy.xml",
                                             false, false),
                           new MkdirItem("%P/never", false));
        assertNotNull(error);
        assertFalse(new File(dir, "doc-copy.xml").exists());
        assertFalse(new File(dir, "never").exists());

        // A directory is copied or deleted only when recursive; quiet skips
        // it instead.
        assertNotNull(run("sub", new CopyItem("%P/%0", "%P/%0-2", false, false)));
        assertNull(run("sub", new CopyItem("%P/%0", "%P/%0-2", false, true)));
        assertFalse(new File(dir, "sub-2").exists());
        // A non-recursive delete of a directory fails and leaves its content in place.
        assertNotNull(run("sub", new DeleteItem("%P/%0", false, false)));
        assertTrue(new File(dir, "sub/d.xml").exists());

        // %0 as *.xml deletes doc.xml, a.xml and b.xml, and the recursive delete removes sub, so
        // only c.txt is left.
        assertNull(run("*.xml", new DeleteItem("%P/%0", false, false),
                       new DeleteItem("%P/sub", true, false)));
        assertEquals("[c.txt]", list(dir).toString());
    }

    @Test
    public void configDirOfAConfigurationAtTheRootOfAJar()
        throws Exception
    {
        // One slot per variable letter in VAR_NAMES; setVariables fills them from the directory
        // and the document URL.
        String[] values = new String[MacroCommandUtil.VAR_NAMES.length];
        MacroCommandUtil.setVariables(null, dir, new URL("jar:file:/a/b.jar!/x.xml"), values);
        // The c variable is found by its letter's position in VAR_NAMES; for a file at the jar
        // root its value is the jar URL up to and including !/.
        assertEquals("jar:file:/a/b.jar!/", values[new String(MacroCommandUtil.VAR_NAMES).indexOf('c')]);
    }

    @Test
    public void foOutputDirectoryDoesNotOverwriteInput()
        throws Exception
    {
        write("doc.fo", "<fo/>");
        // Registered processor that writes PDF to its output file without reading its input.
        FOProcessors.register(new FOProcessorBase() {
            public String getName() { return "Test"; }
            public String getDescription() { return "Test"; }
            public void processFO(URL in, File out, String[] params,
                                  Console console) throws IOException {
                FileUtil.saveString("PDF", out);
            }
        });
        try {
            // The output directory %P is the input's own directory.
            assertNotNull(run("x", new ProcessFOItem("Test", "%P/doc.fo", "%P",
                                                     null, null)));
        } finally {
            // Unregistered in finally so no Test processor remains registered even when the
            // assertion fails.
            FOProcessors.unregister("Test");
        }
        // doc.fo still holds its original content.
        assertEquals("<fo/>", new String(Files.readAllBytes(
            new File(dir, "doc.fo").toPath()), StandardCharsets.UTF_8));
    }
}
