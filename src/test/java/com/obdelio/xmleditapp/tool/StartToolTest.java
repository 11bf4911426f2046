/*
 * Runs xxetool end to end by launching StartTool in a child JVM, whose class path starts with an
 * install directory's class folder. The tests either build a throwaway install directory holding
 * one configuration and one style sheet, or use the build's target directory. They check the exit
 * code, the combined output and the written files of the convert and compare subcommands. The work
 * field must be set before run is called, because it becomes the child's working directory, where
 * relative document names resolve.
 */
package com.obdelio.xmleditapp.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs xxetool in a separate JVM (it ends with System.exit), with an install directory holding
 * one configuration whose process command transforms a document with XSLT.
 */
public class StartToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test sets this before calling run, which uses it as the child process's working
     * directory.
     */
    private File work;

    @Test
    public void convertRunsTheProcessCommandOfAConfiguration() throws Exception {
        File install = tmp.newFolder("install");
        // The empty class folder is what marks this directory as the install directory, since run
        // puts it first on the class path.
        new File(install, "class").mkdir();
        File addon = new File(install, "addon/sample/xsl");
        addon.mkdirs();
        // The configuration is detected by a root element named note. Its process command copies
        // the document, transforms the copy with the style sheet while passing heading=Note, and
        // copies the result to %0. The second run below shows that the result lands in the file
        // given after -s.
        write(new File(install, "addon/sample/sample.xxe"),
            "<configuration name='Sample Note'" +
            " xmlns='http://www.obdelio.com/xmleditor/schema/configuration'>" +
            "<detect><rootElementLocalName>note</rootElementLocalName></detect>" +
            "<command name='sample.toHTML'><process>" +
            "<info><usage>sample.toHTML doc -s out</usage></info>" +
            "<copyDocument to='note.xml'/>" +
            "<transform stylesheet='xsl/note.xsl' file='note.xml' to='note.html'>" +
            "<parameter name='heading'>Note</parameter></transform>" +
            "<copy files='note.html' to='%0'/>" +
            "</process></command></configuration>");
        // The output is text: the heading parameter, a colon, then the body text. So
        // "Converted:Hello" shows both that the transform ran and which heading value won.
        write(new File(addon, "note.xsl"),
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
            "<xsl:param name='heading'/><xsl:output method='text'/>" +
            "<xsl:template match='/note'>" +
            "<xsl:value-of select='$heading'/>:<xsl:value-of select='body'/>" +
            "</xsl:template></xsl:stylesheet>");
        work = tmp.newFolder("work");
        write(new File(work, "note.xml"), "<note><body>Hello</body></note>");
        File out = new File(work, "out.txt");

        // No process command: the documented process commands are listed.
        Result r = run(install, "convert");
        // The child's output is used as the assertion message, so a failure shows what the tool
        // printed.
        assertEquals(r.output, 0, r.code);
        // After trim drops the trailing newline, the output must be exactly the one command name,
        // with no other text.
        assertEquals("sample.toHTML", r.output.trim());

        // -p adds a style sheet parameter after the configured one, so it wins.
        r = run(install, "convert", "-p", "heading", "Converted",
            "sample.toHTML", "note.xml", "-s", out.getPath());
        assertEquals(r.output, 0, r.code);
        assertEquals("Converted:Hello",
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());

        // An unknown command makes the tool exit with code 2, and its message names the command.
        r = run(install, "convert", "nosuch", "note.xml");
        assertEquals(2, r.code);
        assertTrue(r.output, r.output.contains("command 'nosuch' not found"));
    }

    @Test
    public void convertListsTheDocBookConversionsOfTheBuild() throws Exception {
        // The install directory of the build: target/, whose addon/ holds the configurations.
        work = tmp.newFolder("work");
        // This test needs target/ to already hold the built add-ons. Each name is matched together
        // with a following newline, so a longer command name that merely begins with it would not
        // count.
        Result r = run(new File("target").getAbsoluteFile(), "convert");
        assertEquals(r.output, 0, r.code);
        assertTrue(r.output, r.output.contains("db4.toRTF\n") && r.output.contains("db5.toHTML1\n"));
    }

    @Test
    public void compareReportsAChangeAtTheStartOfAText() throws Exception {
        File install = tmp.newFolder("install");
        new File(install, "class").mkdir();
        work = tmp.newFolder("work");
        File a = new File(work, "a.xml");
        write(a, "<p>Ann and Bob</p>");
        // Here -on is expected to rewrite a.xml in place: the next step reads the file back and
        // derives the revision from the saved text.
        assertEquals(0, run(install, "compare", "-on", "a.xml").code);

        // The revision keeps the serial numbers that -on saved.
        String saved = new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8);
        // The only change is Ann becoming Zed, at the very start of the paragraph's text.
        write(new File(work, "b.xml"), saved.replace("Ann", "Zed"));
        Result r = run(install, "compare", "-cmp", "a.xml", "b.xml");
        assertEquals(r.output, 0, r.code);
        assertTrue(r.output, r.output.contains("CONTENT_CHANGED"));
        // The report shows both the old word and the new one, each between bars.
        assertTrue(r.output, r.output.contains("|Ann|") && r.output.contains("|Zed|"));
    }

    /**
     * The exit status and the combined stdout and stderr of one child run.
     */
    private static final class Result {
        int code;
        String output;
    }

    private Result run(File install, String... args) throws Exception {
        // The install directory is the parent of the first "class" directory of the class path.
        StringBuilder cp = new StringBuilder(new File(install, "class").getPath());
        // The test's own class path follows, with each entry made absolute, because the child runs
        // in the work directory, where relative entries would resolve elsewhere.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }

        // The child uses the same Java installation as the test and runs headless, so no display
        // is needed. A fresh temporary folder serves as user.home, which keeps the real user home
        // out of the run.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-Duser.home=" + tmp.newFolder().getPath(),
            "-cp", cp.toString(),
            "com.obdelio.xmleditapp.tool.StartTool"));
        cmd.addAll(Arrays.asList(args));

        // Merging stderr into stdout leaves one stream to read. Reading that stream to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(cmd)
            .directory(work).redirectErrorStream(true).start();
        Result r = new Result();
        r.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.code = process.waitFor();
        return r;
    }

    private static void write(File file, String text) throws IOException {
        // Files are always written as UTF-8, matching how the tests read outputs back.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
