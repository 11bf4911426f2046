/*
 * Checks FileUtil's path, size, encoding, copy and delete helpers against a temporary folder that
 * JUnit creates and removes for each test. The plain-named operations report some failures by
 * return value, while the checked variants throw IOException. The copy helpers differ in whether
 * they close the streams they are given.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extensionIsAfterLastDotOfLastComponent() {
        // The extension is what follows the last dot of the last path component: a dot in a
        // directory name does not count, a trailing dot gives "", and a name that only starts with
        // a dot has none.
        assertEquals("xml", FileUtil.getExtension("dir/a.b/doc.xml"));
        assertEquals("", FileUtil.getExtension("doc."));
        assertNull(FileUtil.getExtension("dir.d/README"));
        assertNull(FileUtil.getExtension("dir/.profile"));

        // Null removes the extension; otherwise only the last one is replaced, or one is added
        // when there is none.
        assertEquals("dir/doc", FileUtil.setExtension("dir/doc.xml", null));
        assertEquals("a.tar.zip", FileUtil.setExtension("a.tar.gz", "zip"));
        assertEquals("dir.d/README.css", FileUtil.setExtension("dir.d/README", "css"));
        assertEquals("dir/.profile.bak", FileUtil.setExtension("dir/.profile", "bak"));
    }

    @Test
    public void fileSizeUnits() {
        assertEquals("1023 bytes", FileUtil.formatFileSize(1023));
        // 1023 still shows as bytes, while 1536 is shown in KB.
        assertTrue(FileUtil.formatFileSize(1536).endsWith(" KB"));
        assertTrue(FileUtil.formatFileSize(3L * 1024 * 1024).endsWith(" MB"));
        assertTrue(FileUtil.formatFileSize(5L * 1024 * 1024 * 1024).endsWith(" GB"));
    }

    @Test
    public void fileToURLOfDirectoryEndsWithSlash() throws Exception {
        File dir = tmp.newFolder("d");
        // A directory URL ends in a slash so that relative URLs resolve inside it.
        assertTrue(FileUtil.fileToURL(dir).toExternalForm().endsWith("/d/"));
        assertEquals(dir.getAbsoluteFile(), new File(FileUtil.fileToURI(dir)));
    }

    @Test
    public void saveAndLoadStringWithEncoding() throws Exception {
        File file = new File(tmp.getRoot(), "s.txt");
        String s = "caf\u00E9 \u20AC";

        FileUtil.saveString(s, file, "UTF-8");
        // UTF-8 takes one byte each for c, a, f and the space, two for the e acute and three for
        // the euro sign: 4 + 2 + 3 = 9.
        assertEquals(9, file.length());
        assertEquals(s, FileUtil.loadString(file, "UTF-8"));
        // Read as ISO-8859-1, the two UTF-8 bytes of the e acute become two characters.
        assertEquals("caf\u00C3\u00A9", FileUtil.loadString(file, "ISO-8859-1").substring(0, 5));

        try {
            FileUtil.saveString(s, file, "no-such-encoding");
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void copyBytesClosesStreamsButCopyFileDoesNot() throws Exception {
        byte[] data = "hello hello hello".getBytes("US-ASCII");

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Only a closed GZIPOutputStream has written its trailer.
        FileUtil.copyBytes(new ByteArrayInputStream(data), new GZIPOutputStream(bout));
        byte[] gz = bout.toByteArray();
        assertTrue(FileUtil.isGzipped(gz));
        assertFalse(FileUtil.isGzipped(data));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtil.copyBytes(new GZIPInputStream(new ByteArrayInputStream(gz)), out);
        assertArrayEquals(data, out.toByteArray());

        File file = new File(tmp.getRoot(), "f");
        FileUtil.saveBytes(data, file);
        GZIPOutputStream gout = new GZIPOutputStream(new ByteArrayOutputStream());
        // copyFile leaves the stream it writes to open, so the caller can keep writing and must
        // close it.
        FileUtil.copyFile(file, gout);
        gout.write(1); // Still open.
        gout.close();
    }

    @Test
    public void copyDirDeleteAndEmpty() throws Exception {
        File src = tmp.newFolder("src");
        File sub = new File(src, "sub");
        assertTrue(sub.mkdir());
        FileUtil.saveString("a", new File(src, "a.txt"), "UTF-8");
        FileUtil.saveString("b", new File(sub, "b.txt"), "UTF-8");
        // A fixed time lets the copy's timestamp be compared exactly; copyDir with true keeps it.
        assertTrue(new File(sub, "b.txt").setLastModified(1000000000000L));
        assertTrue(new File(src, "empty").mkdir());

        File dst = new File(tmp.getRoot(), "out/dst");
        // The parent "out" does not exist yet, so copyDir creates it.
        FileUtil.copyDir(src, dst, true);
        assertEquals("b", FileUtil.loadString(new File(dst, "sub/b.txt"), "UTF-8"));
        assertEquals(1000000000000L, new File(dst, "sub/b.txt").lastModified());
        assertTrue(FileUtil.isEmptyDir(new File(dst, "empty")));
        assertFalse(FileUtil.isEmptyDir(dst));

        File copy = new File(tmp.getRoot(), "copy.txt");
        FileUtil.copyFileOrDir(new File(src, "a.txt"), copy, false);
        assertEquals("a", FileUtil.loadString(copy, null));

        // emptyDir removes the contents but keeps dst itself.
        FileUtil.emptyDir(dst);
        assertTrue(FileUtil.isEmptyDir(dst));

        // doDeleteFileOrDir reports failure by returning false, as for a missing path, while
        // deleteFileOrDir throws IOException.
        assertTrue(FileUtil.doDeleteFileOrDir(src));
        assertFalse(src.exists());
        assertFalse(FileUtil.doDeleteFileOrDir(src));
        try {
            FileUtil.deleteFileOrDir(src);
            fail();
        } catch (IOException expected) {
        }

        File temp = FileUtil.createTempDirectory("fut", null);
        assertTrue(FileUtil.isEmptyDir(temp));
        FileUtil.deleteDir(temp);
        assertFalse(temp.exists());
    }

    @Test
    public void checkedOperationsThrowOnFailure() throws Exception {
        File file = tmp.newFile("plain");
        File dir = tmp.newFolder("dir");

        // checkedMkdirs accepts an existing directory, but checkedMkdir fails on one.
        FileUtil.checkedMkdirs(dir); // Already a directory: fine.
        try {
            FileUtil.checkedMkdir(dir);
            fail();
        } catch (IOException expected) {
        }
        try {
            FileUtil.checkedListFiles(file);
            fail();
        } catch (IOException expected) {
        }
        try {
            FileUtil.checkedList(new File(dir, "missing"));
            fail();
        } catch (IOException expected) {
        }
        try {
            FileUtil.checkedRename(new File(dir, "missing"), new File(dir, "other"));
            fail();
        } catch (IOException expected) {
        }
        try {
            FileUtil.checkedDelete(new File(dir, "missing"));
            fail();
        } catch (IOException expected) {
        }
    }
}
