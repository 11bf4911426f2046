package com.obdelio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Creates and extracts Zip archives.
 */
public final class Zip {
    private Zip() {}

    /**
     * Adds files to a Zip archive, under entry names relative to a base directory.
     */
    public static final class Archive {
        private final ZipOutputStream out;

        public Archive(ZipOutputStream out) {
            this.out = out;
        }

        /**
         * Adds <code>file</code> under its path relative to <code>baseDir</code>, with "/" as
         * separator. A directory is added as an empty entry whose name ends with "/", without
         * its contents. With <code>store</code>, a file is stored without compression.
         *
         * @throws IllegalArgumentException if <code>file</code> is not inside
         * <code>baseDir</code>
         */
        public void add(File file, File baseDir, boolean store)
            throws IOException, IllegalArgumentException {
            String path = file.getAbsolutePath();
            String basePath = baseDir.getAbsolutePath();
            // The trailing separator keeps "/a/bc" from passing as inside "/a/b". A root such as
            // "/" already ends with one.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // The base directory itself is rejected because its entry name would be empty.
            if (!path.startsWith(basePath) || path.length() == basePath.length()) {
                throw new IllegalArgumentException("'" + file + "' is not inside '" + baseDir
                                                   + "'");
            }

            // For example, base "C:\work" and file "C:\work\a\b.txt" give the entry name
            // "a/b.txt".
            String name = path.substring(basePath.length()).replace(File.separatorChar, '/');
            boolean isDir = file.isDirectory();
            if (isDir) {
                // The trailing "/" is what makes ZipEntry.isDirectory true when the archive is
                // read.
                name += "/";
            }

            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());

            if (isDir) {
                out.putNextEntry(entry);
            } else {
                if (store) {
                    // A stored entry must know its size and checksum before its data.
                    CRC32 crc = new CRC32();
                    // The file is read twice, once for the checksum and once for the data. It must
                    // not change in between, or ZipOutputStream rejects the entry when it is
                    // closed.
                    byte[] buffer = new byte[65536];
                    InputStream in = new FileInputStream(file);
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            crc.update(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(file.length());
                    // Stored data is not compressed, so both sizes are the file length.
                    entry.setCompressedSize(file.length());
                    entry.setCrc(crc.getValue());
                }

                out.putNextEntry(entry);
                FileUtil.copyFile(file, out);
            }
            out.closeEntry();
        }

        /**
         * Finishes the archive and closes the underlying stream.
         */
        public void close() throws IOException {
            out.close();
        }
    }

    /**
     * Creates <code>zipFile</code> with the contents of directory <code>dir</code>, recursively.
     * Entry names are relative to <code>baseDir</code>, which must contain <code>dir</code>;
     * when it is null, they are relative to <code>dir</code> itself (<code>dir</code> then has
     * no entry of its own).
     *
     * @param store store files without compression
     */
    public static void zip(File dir, boolean store, File baseDir, File zipFile)
        throws IOException {
        if (baseDir == null) {
            baseDir = dir;
        }

        Archive archive = new Archive(new ZipOutputStream(
            new BufferedOutputStream(new FileOutputStream(zipFile))));
        try {
            // When dir is the base, it gets no entry, since add would reject it for its empty
            // name.
            if (!dir.getAbsoluteFile().equals(baseDir.getAbsoluteFile())) {
                archive.add(dir, baseDir, store);
            }
            // Each directory's entry is added before its contents, so parents always precede
            // children in the archive.
            addAll(archive, dir, baseDir, store);
        } finally {
            // Closing writes the archive's central directory. Without it the file cannot be read
            // back.
            archive.close();
        }
    }

    private static void addAll(Archive archive, File dir, File baseDir, boolean store)
        throws IOException {
        File[] files = FileUtil.checkedListFiles(dir);
        for (File file : files) {
            archive.add(file, baseDir, store);
            if (file.isDirectory()) {
                addAll(archive, file, baseDir, store);
            }
        }
    }

    /**
     * Extracts <code>zipFile</code> into directory <code>dir</code>.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(
            new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            unzip(in, dir);
        } finally {
            in.close();
        }
    }

    /**
     * Extracts all the entries read from <code>in</code> into directory <code>dir</code>,
     * creating directories as needed. Existing files are overwritten. <code>in</code> is not
     * closed.
     */
    public static void unzip(ZipInputStream in, File dir) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so the test below checks where each
        // file really lands.
        String dirPath = dir.getCanonicalPath();
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            String name = entry.getName().replace('/', File.separatorChar);
            File file = new File(dir, name);
            String filePath = file.getCanonicalPath();
            // An entry resolving to dir itself, such as "./", is accepted. Any entry resolving
            // outside dir stops the extraction with an exception.
            if (!filePath.equals(dirPath) && !filePath.startsWith(dirPrefix)) {
                throw new IOException("Entry '" + entry.getName() + "' is outside '" + dir + "'");
            }

            if (entry.isDirectory()) {
                FileUtil.checkedMkdirs(file);
            } else {
                // Parents are created even when the archive holds no directory entries.
                File parent = file.getParentFile();
                if (parent != null) {
                    FileUtil.checkedMkdirs(parent);
                }

                OutputStream out = new FileOutputStream(file);
                try {
                    // ZipInputStream signals end of stream at the end of the current entry, so
                    // only this entry's data is copied.
                    FileUtil.copyFile(in, out);
                } finally {
                    out.close();
                }
            }

            // getTime returns -1 when the entry records no time.
            long time = entry.getTime();
            if (time != -1) {
                file.setLastModified(time);
            }
            in.closeEntry();
        }
    }
}
