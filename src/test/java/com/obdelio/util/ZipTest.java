/*
 * Round-trips a directory through Zip.zip and Zip.unzip, then drives Zip.Archive directly to add
 * single files relative to a base directory. The archives are read back with java.util.zip.ZipFile
 * to check entry names, method and count. The unzipped files are compared with what FileUtil
 * saved.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesBackTheContents() throws Exception {
        File dir = tmp.newFolder("Memo");
        FileUtil.saveString("<memo/>", new File(dir, "Memo.xml"), "UTF-8");
        File sub = new File(dir, "images");
        assertTrue(sub.mkdir());
        FileUtil.saveBytes(new byte[] {1, 2, 3}, new File(sub, "a.png"));

        File zipFile = new File(tmp.getRoot(), "Memo.zip");
        Zip.zip(dir, false, null, zipFile);

        // Entries are relative to the zipped directory, which has no entry of its own.
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(zipFile);
        // Names are sorted before comparison, since the order of entries is not asserted.
        for (ZipEntry e : Collections.list(zip.entries())) {
            names.add(e.getName());
        }
        zip.close();
        Collections.sort(names);
        // The subdirectory gets its own entry ending in '/', while the zipped directory "Memo"
        // does not appear in any name.
        assertEquals("[Memo.xml, images/, images/a.png]", names.toString());

        File out = tmp.newFolder("out");
        Zip.unzip(zipFile, out);
        assertEquals("<memo/>", FileUtil.loadString(new File(out, "Memo.xml"), "UTF-8"));
        // a.png must come back with its three bytes.
        assertEquals(3, new File(out, "images/a.png").length());
    }

    @Test
    public void archiveStoresAndRejectsFilesOutsideBaseDir() throws Exception {
        File base = tmp.newFolder("base");
        File file = new File(base, "f.txt");
        FileUtil.saveString("stored text", file, "UTF-8");
        File outside = tmp.newFile("outside.txt");

        File zipFile = new File(tmp.getRoot(), "a.zip");
        Zip.Archive archive = new Zip.Archive(
            new ZipOutputStream(new FileOutputStream(zipFile)));
        archive.add(file, base, true);
        try {
            // Both a file outside base and base itself are refused with IllegalArgumentException.
            archive.add(outside, base, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            archive.add(base, base, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        archive.close();

        ZipFile zip = new ZipFile(zipFile);
        ZipEntry entry = zip.getEntry("f.txt");
        assertEquals(ZipEntry.STORED, entry.getMethod());
        // The refused calls added nothing, so the archive holds one entry.
        assertEquals(1, zip.size());
        zip.close();

        File out = tmp.newFolder("out");
        Zip.unzip(zipFile, out);
        assertEquals("stored text", FileUtil.loadString(new File(out, "f.txt"), "UTF-8"));
    }
}
