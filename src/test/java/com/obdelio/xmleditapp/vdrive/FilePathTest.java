/*
 * Tests FilePath over the built-in file drive opened on a fresh temporary directory. The tests
 * cover normalizing and joining paths, rejecting invalid ones, name, extension and parent,
 * conversion to and from file URIs, and recursive copy. Each test gets its own drive in setUp and
 * hands it back through Drives.release in tearDown.
 */
package com.obdelio.xmleditapp.vdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FilePathTest {
    private Path dir;
    private Drive drive;

    @Before
    public void setUp() throws IOException {
        // toRealPath gives dir its fully resolved form, so the paths and URIs built from it below
        // can be compared for equality with what FilePath produces.
        dir = Files.createTempDirectory("filepath").toRealPath();
        // The built-in file drive, found by its URI scheme.
        drive = Drives.get(dir.toUri(), null);
    }

    @After
    public void tearDown() {
        Drives.release(drive);
    }

    @Test
    public void parseAndJoin() {
        // Empty segments and . are dropped, .. removes the segment before it, and the trailing
        // slash goes, so /a//./b/../c/ becomes /a/c. A relative path is made absolute: x/y gives
        // /x/y.
        assertEquals("/a/c", new FilePath(drive, "/a//./b/../c/").getPath());
        assertEquals("/", new FilePath(drive, "///").getPath());
        assertEquals("/x/y", new FilePath(drive, "x/y").getPath());

        FilePath a = new FilePath(drive, "/a");
        assertEquals("/a/b", new FilePath(a, "b").getPath());
        // When the second argument is an absolute path, the base is ignored.
        assertEquals("/z", new FilePath(a, "/z").getPath());

        // Each of these must throw IllegalArgumentException: .. climbing above the root, the empty
        // string, and a segment made of a single space.
        for (String bad : new String[] {"/a/../..", "", "/a/ /b"}) {
            try {
                new FilePath(drive, bad);
                fail("accepted '" + bad + "'");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void dotDotAfterDotDot() {
        // Trace: from /a/b/c, .. gives /a/b, d gives /a/b/d, .. gives /a/b, and the last .. gives
        // /a. PathUtil.normalize must agree with the FilePath constructor.
        assertEquals("/a", new FilePath(drive, "/a/b/c/../d/../..").getPath());
        assertEquals("/a", PathUtil.normalize("/a/b/c/../d/../.."));
    }

    @Test
    public void nameExtensionParent() {
        FilePath f = new FilePath(drive, "/a/b.tar.gz");
        assertEquals("b.tar.gz", f.getName());
        // The extension follows the last dot of the name, so b.tar.gz gives gz. A name such as
        // .profile has no extension.
        assertEquals("gz", f.getExtension());
        assertEquals("/a", f.getParent().getPath());
        assertEquals("", new FilePath(drive, "/.profile").getExtension());
        assertEquals("/", new FilePath(drive, "/a").getParent().getPath());
        // The root has no parent, while a top-level path such as /a has the root as its parent.
        assertNull(new FilePath(drive, "/").getParent());
    }

    @Test
    public void uris() {
        URI uri = dir.resolve("my file.xml").toUri();
        FilePath f = FilePath.fromURI(drive, uri);
        // A file URI becomes the native path string of the file, with the space decoded, and toURI
        // gives back the same URI. A URI of another scheme yields null rather than an exception.
        assertEquals(dir.resolve("my file.xml").toString(), f.getPath());
        assertEquals(uri, f.toURI());
        assertNull(FilePath.fromURI(drive, URI.create("http://host/my%20file.xml")));
    }

    @Test
    public void copyMergesDirectories() throws IOException {
        Files.createDirectories(dir.resolve("src/sub"));
        Files.write(dir.resolve("src/sub/a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("dst/src"));
        Files.write(dir.resolve("dst/src/old.txt"), "o".getBytes(StandardCharsets.UTF_8));

        FilePath src = FilePath.fromURI(drive, dir.resolve("src").toUri());
        FilePath dst = FilePath.fromURI(drive, dir.resolve("dst").toUri());
        // Copying directory src into dst creates dst/src and merges into it: old.txt, already in
        // dst/src, is kept beside the copied sub folder.
        FilePath.copy(src, dst);
        assertEquals("a", new String(Files.readAllBytes(dir.resolve("dst/src/sub/a.txt")),
                                     StandardCharsets.UTF_8));
        assertTrue(Files.exists(dir.resolve("dst/src/old.txt")));

        // list returns a directory's members, here old.txt and sub, and null for a plain file.
        FilePath[] members = new FilePath(dst, "src").list();
        assertEquals(2, members.length);
        assertNull(new FilePath(src, "sub/a.txt").list());

        // A file never replaces a directory.
        Files.createDirectories(dir.resolve("dst2/a.txt"));
        // dst2 already holds a directory named a.txt, so copying the file a.txt into dst2 must
        // throw IOException and leave that directory empty.
        try {
            FilePath.copy(new FilePath(src, "sub/a.txt"),
                          FilePath.fromURI(drive, dir.resolve("dst2").toUri()));
            fail("a file overwrote a directory");
        } catch (IOException expected) {
        }
        assertArrayEquals(new String[0], dir.resolve("dst2/a.txt").toFile().list());
    }
}
