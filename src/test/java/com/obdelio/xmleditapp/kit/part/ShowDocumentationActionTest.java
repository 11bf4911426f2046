/*
 * Points java.class.path at the class folder of a temporary install directory and asks for the
 * documentation URL twice: before doc/index.html exists beside it, and after writing that file.
 * The class path is put back afterwards.
 */
package com.obdelio.xmleditapp.kit.part;

import static org.junit.Assert.*;

import com.obdelio.util.FileUtil;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Help > Documentation (location "index.html" in the GUI spec): the install directory's doc/
 * folder when the documentation is installed there, else the online documentation.
 */
public class ShowDocumentationActionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void documentationIsLocalWhenInstalledElseOnline() throws Exception
    {
        File install = tmp.newFolder("install");
        assertTrue(new File(install, "class").mkdir());

        // The class path is a JVM-wide property, so it is restored in the finally block, even when
        // an assertion fails, to keep later tests in the same JVM from seeing the temporary
        // install directory.
        String saved = System.getProperty("java.class.path");
        try {
            System.setProperty("java.class.path", new File(install, "class").getPath());

            assertEquals("http://downloads.example/editor/_distrib/doc/index.html",
                ShowDocumentationAction.toDocumentationURL("index.html", null)
                    .toExternalForm());

            File index = new File(install, "doc/index.html");
            assertTrue(index.getParentFile().mkdir());
            FileUtil.saveString("<html></html>", index, "UTF-8");
            // The expected value is built from the canonical file, so the URL found for the local
            // documentation must have that same resolved form.
            assertEquals(FileUtil.fileToURL(index.getCanonicalFile()),
                ShowDocumentationAction.toDocumentationURL("index.html", null));
        } finally {
            System.setProperty("java.class.path", saved);
        }
    }
}
