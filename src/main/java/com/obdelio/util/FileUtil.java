package com.obdelio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Utilities related to files and directories.
 */
public final class FileUtil {
    private FileUtil() {}

    // -----------------------------------------------------------------------
    // File names
    // -----------------------------------------------------------------------

    /**
     * Returns the URL of <code>file</code>, made absolute. Directories get a URL ending with
     * "/".
     */
    public static URL fileToURL(File file) {
        try {
            return fileToURI(file).toURL();
        } catch (MalformedURLException cannotHappen) {
            // An absolute "file:" URI always has a protocol handler, so the checked exception is
            // rethrown as unchecked.
            throw new IllegalArgumentException(cannotHappen);
        }
    }

    /**
     * Returns the "file:" URI of <code>file</code>, made absolute. Directories get a URI ending
     * with "/".
     */
    public static URI fileToURI(File file) {
        // Made absolute first, as URI.toURL requires an absolute URI.
        return file.getAbsoluteFile().toURI();
    }

    /**
     * Returns the extension of the last component of <code>path</code>, without the dot:
     * "dir/a.b/doc.xml" gives "xml", "doc." gives "". Returns null when the name has no dot or
     * when its only dot is its first character (".profile").
     */
    public static String getExtension(String path) {
        int dot = extensionDot(path);
        return (dot < 0)? null : path.substring(dot + 1);
    }

    /**
     * Returns <code>path</code> with the extension of its last component replaced by
     * <code>extension</code> (given without the dot), or added when there is none. A null
     * <code>extension</code> removes the extension and its dot: "doc.xml" gives "doc".
     */
    public static String setExtension(String path, String extension) {
        int dot = extensionDot(path);
        String base = (dot < 0)? path : path.substring(0, dot);
        return (extension == null)? base : base + '.' + extension;
    }

    /**
     * Same as {@link #getExtension(String)} for the path of <code>file</code>.
     */
    public static String getExtension(File file) {
        return getExtension(file.getPath());
    }

    /**
     * Same as {@link #setExtension(String, String)} for the path of <code>file</code>.
     */
    public static File setExtension(File file, String extension) {
        return new File(setExtension(file.getPath(), extension));
    }

    /**
     * Index of the dot starting the extension of the last path component, or -1.
     */
    private static int extensionDot(String path) {
        // Both '/' and the platform separator end a component, so "a/b.c" splits the same on
        // Windows. With neither present, start is 0.
        int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
        int dot = path.lastIndexOf('.');
        // dot > start rejects a leading dot (".profile") and dots in directory names. For
        // "dir/a.b/doc.xml", start is 8 and dot is 11; for "a.b/doc", dot 1 is below start 4.
        return (dot > start)? dot : -1;
    }

    /**
     * Formats a file size for display: "512 bytes", "1.5 KB", "3.2 MB", "1.1 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024L) {
            return size + " bytes";
        } else if (size < 1024L * 1024L) {
            // Units are powers of 1024 with one decimal, so 1536 gives "1.5 KB". String.format
            // uses the default locale, so the decimal separator may be a comma.
            return String.format("%.1f KB", size / 1024.0);
        } else if (size < 1024L * 1024L * 1024L) {
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    }

    // -----------------------------------------------------------------------
    // Checked versions of the java.io.File operations
    // -----------------------------------------------------------------------

    /**
     * Like {@link File#mkdir}, but throws an IOException on failure.
     */
    public static void checkedMkdir(File dir) throws IOException {
        if (!dir.mkdir()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    /**
     * Creates <code>dir</code> and its missing parents. Does nothing if <code>dir</code> already
     * is a directory.
     */
    public static void checkedMkdirs(File dir) throws IOException {
        // isDirectory is tested first because mkdirs returns false when the directory already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    /**
     * Like {@link File#listFiles()}, but throws an IOException instead of returning null.
     */
    public static File[] checkedListFiles(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        return files;
    }

    /**
     * Like {@link File#list()}, but throws an IOException instead of returning null.
     */
    public static String[] checkedList(File dir) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        return names;
    }

    /**
     * Like {@link File#delete}, but throws an IOException on failure.
     */
    public static void checkedDelete(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete '" + file + "'");
        }
    }

    /**
     * Like {@link File#renameTo}, but throws an IOException on failure.
     */
    public static void checkedRename(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("cannot rename '" + from + "' to '" + to + "'");
        }
    }

    /**
     * Like {@link File#setLastModified}, but throws an IOException on failure.
     */
    public static void checkedSetLastModified(File file, long time) throws IOException {
        if (!file.setLastModified(time)) {
            throw new IOException("cannot set the last modification date of '" + file + "'");
        }
    }

    // -----------------------------------------------------------------------
    // Directories
    // -----------------------------------------------------------------------

    /**
     * Tests whether <code>dir</code> is a directory with no content.
     */
    public static boolean isEmptyDir(File dir) {
        String[] names = dir.list();
        // list() returns null when dir is not a directory or cannot be read, which gives false.
        return names != null && names.length == 0;
    }

    /**
     * Creates a new empty directory in the directory of temporary files. Its name starts with
     * <code>prefix</code> and ends with <code>suffix</code> (none if null).
     */
    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix);
        // The unique name reserved as a file is turned into a directory.
        checkedDelete(file);
        checkedMkdir(file);
        return file;
    }

    /**
     * Deletes <code>file</code>; a directory is deleted with all its contents. Symbolic links
     * are deleted, not followed.
     *
     * @return true if everything was deleted; false if something could not be deleted (the rest
     * is still deleted) or <code>file</code> did not exist
     */
    public static boolean doDeleteFileOrDir(File file) {
        boolean ok = true;
        // A symbolic link to a directory fails the second test, so only the link is removed and
        // the target's contents stay.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            ok = doEmptyDir(file);
        }
        // delete() comes first so it is always tried, even when emptying failed. It returns false
        // for a non-empty directory or a missing file.
        return file.delete() && ok;
    }

    /**
     * Same as {@link #doDeleteFileOrDir} but throws an IOException on failure.
     */
    public static void deleteFileOrDir(File file) throws IOException {
        if (!doDeleteFileOrDir(file)) {
            throw new IOException("cannot delete '" + file + "'");
        }
    }

    /**
     * Deletes directory <code>dir</code> with all its contents.
     */
    public static void deleteDir(File dir) throws IOException {
        // emptyDir throws before dir is deleted if anything inside could not be removed.
        emptyDir(dir);
        checkedDelete(dir);
    }

    /**
     * Deletes all the contents of directory <code>dir</code>, keeping <code>dir</code> itself.
     *
     * @return true if everything was deleted; false if something could not be deleted or
     * <code>dir</code> cannot be listed
     */
    public static boolean doEmptyDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }

        boolean ok = true;
        for (File file : files) {
            // Keeps going after a failure so that as much as possible is deleted.
            if (!doDeleteFileOrDir(file)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Same as {@link #doEmptyDir} but throws an IOException on failure.
     */
    public static void emptyDir(File dir) throws IOException {
        if (!doEmptyDir(dir)) {
            throw new IOException("cannot empty directory '" + dir + "'");
        }
    }

    // -----------------------------------------------------------------------
    // Copying
    // -----------------------------------------------------------------------

    /**
     * Copies file or directory <code>src</code> to <code>dst</code>: a directory is copied with
     * {@link #copyDir}, a file with {@link #copyFile(File, File)}.
     */
    public static void copyFileOrDir(File src, File dst, boolean preserveLastModified)
        throws IOException {
        if (src.isDirectory()) {
            copyDir(src, dst, preserveLastModified);
        } else {
            copyFile(src, dst);
            if (preserveLastModified) {
                // Set after the copy, since writing the file updates its modification date.
                checkedSetLastModified(dst, src.lastModified());
            }
        }
    }

    /**
     * Copies directory <code>srcDir</code> and all its contents to <code>dstDir</code>, which is
     * created if needed. Existing files are overwritten.
     *
     * @param preserveLastModified give the copies the modification date of their source
     */
    public static void copyDir(File srcDir, File dstDir, boolean preserveLastModified)
        throws IOException {
        // Files of dstDir that are not in srcDir are kept.
        checkedMkdirs(dstDir);

        File[] files = checkedListFiles(srcDir);
        for (File file : files) {
            // isDirectory follows symbolic links, so a link to a directory is copied as a
            // directory with its contents.
            copyFileOrDir(file, new File(dstDir, file.getName()), preserveLastModified);
        }

        // Set after the children are copied, because adding entries changes a directory's
        // modification date.
        if (preserveLastModified) {
            checkedSetLastModified(dstDir, srcDir.lastModified());
        }
    }

    /**
     * Copies the contents of file <code>src</code> to file <code>dst</code>, replacing it if it
     * exists.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyFile(in, dst);
        } finally {
            // The input is closed even when the copy fails, in which case dst may hold only part
            // of the data.
            in.close();
        }
    }

    /**
     * Copies the resource at <code>src</code> to file <code>dst</code>.
     */
    public static void copyFile(URL src, File dst) throws IOException {
        InputStream in = src.openStream();
        try {
            copyFile(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Copies all the bytes of <code>in</code> to file <code>dst</code>. <code>in</code> is not
     * closed.
     */
    public static void copyFile(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            copyFile(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the contents of file <code>src</code> to <code>out</code>. <code>out</code> is not
     * closed.
     */
    public static void copyFile(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyFile(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * Copies all the bytes of <code>in</code> to <code>out</code>. Neither stream is closed, so
     * that, for example, <code>out</code> may receive other Zip entries afterwards.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Each read may return fewer than 65536 bytes, and only the count read is written.
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Flushes wrappers such as BufferedOutputStream without closing out.
        out.flush();
    }

    /**
     * Copies all the bytes of <code>in</code> to <code>out</code>, then closes both streams
     * (even on failure). Closing <code>out</code> finishes, for example, a GZIPOutputStream.
     */
    public static void copyBytes(InputStream in, OutputStream out) throws IOException {
        try {
            copyFile(in, out);
        } finally {
            // The nested finally closes out even when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Loading and saving
    // -----------------------------------------------------------------------

    /**
     * Writes <code>bytes</code> to <code>file</code>, replacing its contents.
     */
    public static void saveBytes(byte[] bytes, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Returns the contents of text file <code>file</code>, decoded with <code>encoding</code>
     * (the platform default if null).
     */
    public static String loadString(File file, String encoding) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return loadString(in, encoding);
        } finally {
            in.close();
        }
    }

    /**
     * Returns all the text read from <code>in</code>, decoded with <code>encoding</code> (the
     * platform default if null). <code>in</code> is not closed.
     */
    public static String loadString(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyFile(in, bytes);
        // All bytes are decoded at once, so a multibyte character spread over two reads is not
        // split.
        return new String(bytes.toByteArray(), charset(encoding));
    }

    /**
     * Writes <code>string</code> to <code>file</code> in the platform default encoding.
     */
    public static void saveString(String string, File file) throws IOException {
        saveString(string, file, null);
    }

    /**
     * Writes <code>string</code> to <code>file</code>, encoded with <code>encoding</code> (the
     * platform default if null), replacing its contents.
     */
    public static void saveString(String string, File file, String encoding)
        throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(string.getBytes(charset(encoding)));
        } finally {
            out.close();
        }
    }

    private static Charset charset(String encoding) throws IOException {
        if (encoding == null) {
            // A null encoding means the JVM's default charset.
            return Charset.defaultCharset();
        }
        try {
            return Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            // Unsupported or illegal name: reported like the java.io readers and writers do.
            throw new java.io.UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Tests whether <code>bytes</code> start with the gzip magic number.
     */
    public static boolean isGzipped(byte[] bytes) {
        // Arrays shorter than 2 bytes are never reported as gzipped. Java bytes are signed, hence
        // the casts on the magic values.
        return bytes.length >= 2 && bytes[0] == (byte) 0x1F && bytes[1] == (byte) 0x8B;
    }
}
