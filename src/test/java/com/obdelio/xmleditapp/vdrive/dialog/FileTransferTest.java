/*
 * Runs one FileTransfer that moves two files on the file drive, one of them onto itself, and
 * checks which files exist afterwards.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.FileUtil;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Moving files between folders of the file drive.
 */
public class FileTransferTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void moveOntoItselfKeepsTheFile() throws Exception
    {
        File folder = tmp.newFolder("docs");
        File sub = new File(folder, "sub");
        assertTrue(sub.mkdir());
        File a = new File(folder, "a.xml");
        File b = new File(folder, "b.xml");
        FileUtil.saveString("<a/>", a, "UTF-8");
        FileUtil.saveString("<b/>", b, "UTF-8");

        // a.xml is moved onto itself (skipped with a warning), b.xml into sub.
        URL[] urls = {
            a.toURI().toURL(), a.toURI().toURL(),
            b.toURI().toURL(), new File(sub, "b.xml").toURI().toURL()
        };
        // The URL array holds source and target in turns: a.xml onto itself, then b.xml onto
        // sub/b.xml. DELETE_SOURCE makes each copy a move.
        FileTransfer transfer = new FileTransfer(urls, null, FileTransfer.DELETE_SOURCE,
                                                 FileTransfer.Label.MOVE);
        // A null result from execute counts as success here, even though one pair was skipped.
        assertNull(transfer.execute(null));

        // a.xml survives because the skipped pair deletes no source.
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(new File(sub, "b.xml").exists());
    }
}
