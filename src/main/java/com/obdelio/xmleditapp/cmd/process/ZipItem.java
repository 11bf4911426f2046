/*
 * Writes a Zip archive from file sets: each set's base directory and glob pattern are substituted
 * and resolved, and every match is added with its base directory and the set's store flag,
 * directories followed by their contents recursively. One set of canonical files is shared across
 * all sets, so each file is added at most once and a path equal to the archive's is skipped.
 * execute opens the archive file, zipFiles fills and finishes it, and the raw stream is closed in
 * every case.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.Zip;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipOutputStream;

/**
 * ProcessCommandItem which creates a Zip archive from sets of files.
 */
public class ZipItem extends ProcessCommandItem {
    /**
     * files is a glob resolved against baseDir; store is passed unchanged to Zip.Archive.add for
     * every file of the set.
     */
    public static final class FileSet {
        public final String files;
        public final String baseDir;
        public final boolean store;

        public FileSet(String files, String baseDir, boolean store) {
            this.files = files;
            this.baseDir = baseDir;
            this.store = store;
        }
    }

    protected String archive;
    protected FileSet[] fileSets;

    public ZipItem(String archive, FileSet[] fileSets) {
        this.archive = archive;
        this.fileSets = fileSets;
    }

    public String getArchive() {
        return archive;
    }

    public FileSet[] getFileSets() {
        return fileSets;
    }

    // --------------------------------------------------------------------
    // ProcessCommandItem
    // --------------------------------------------------------------------

    public String execute(Document doc, File workingDir, String[] args,
            String allArgs, String[] vars, Console console)
            throws IOException, ProcessCommandItemException {
        String zipArchivePath = substitute(archive, args, allArgs,
                vars);

        console.showMessage(
                Msg.msg("creatingZipArchive", "zip", zipArchivePath),
                MessageType.INFO);

        File zipArchive = resolve(zipArchivePath, workingDir);
        // The archive is created or truncated before any set is checked, so a failing set leaves a
        // partial archive behind.
        OutputStream out = new FileOutputStream(zipArchive);
        ZipOutputStream zout = new ZipOutputStream(out);

        try {
            zipFiles(zout, zipArchive, workingDir, args, allArgs, vars,
                    console);
        } finally {
            out.close();
        }

        return null;
    }

    protected void zipFiles(ZipOutputStream out, File zipArchive,
            File workingDir, String[] args, String allArgs,
            String[] vars, Console console) throws IOException,
            ProcessCommandItemException {
        Zip.Archive zipArchive2 = new Zip.Archive(out);

        HashSet seen = new HashSet();
        // Seeded with the archive's own path, so a match equal to it is skipped.
        seen.add(zipArchive);

        for (int i = 0; i < fileSets.length; ++i) {
            FileSet fileSet = fileSets[i];

            boolean store = fileSet.store;

            File baseDir = resolve(substitute(fileSet.baseDir, args,
                    allArgs, vars), workingDir);
            // A missing base directory fails the whole item rather than skipping the set.
            if (!baseDir.isDirectory()) {
                throw new ProcessCommandItemException(Msg.msg("notADir",
                        baseDir));
            }

            // Unlike the archive path, the pattern is resolved against the set's base directory,
            // not the working directory.
            File[] files = glob(resolve(
                    substitute(fileSet.files, args, allArgs, vars),
                    baseDir));

            for (int j = 0; j < files.length; ++j) {
                // Canonical paths make the same file reached through different paths count as one
                // entry.
                File file = files[j].getCanonicalFile();

                // A duplicate is skipped silently, so a file matched by several sets keeps the
                // first set's base directory and store flag.
                if (seen.add(file)) {
                    console.showMessage(Msg.msg("addingToZip", file, zipArchive),
                            MessageType.INFO);

                    try {
                        zipArchive2.add(file, baseDir, store);
                    } catch (IllegalArgumentException e) {
                        throw new ProcessCommandItemException(Msg.msg(
                                "cannotAddToZip", file, baseDir, zipArchive,
                                ThrowableUtil.reason(e)));
                    }

                    // The directory's own entry is added before its contents.
                    if (file.isDirectory()) {
                        addAll(file, baseDir, zipArchive, zipArchive2, store,
                                seen, console);
                    }
                }
            }
        }

        // Reached only when every set succeeded; on an exception the archive is not finished here
        // and execute just closes the file stream.
        zipArchive2.close();
    }

    private void addAll(File dir, File baseDir, File zipArchive,
            Zip.Archive zipArchive2, boolean store, HashSet seen, Console console)
            throws IOException, ProcessCommandItemException {
        File[] files = FileUtil.checkedListFiles(dir);

        for (int i = 0; i < files.length; ++i) {
            File file = files[i].getCanonicalFile();

            // The shared seen set also ends recursion when a directory leads back to one already
            // visited, since its canonical path is already present.
            if (seen.add(file)) {
                console.showMessage(Msg.msg("addingToZip", file, zipArchive),
                        MessageType.INFO);

                try {
                    zipArchive2.add(file, baseDir, store);
                } catch (IllegalArgumentException e) {
                    throw new ProcessCommandItemException(Msg.msg(
                            "cannotAddToZip", file, baseDir, zipArchive, ThrowableUtil
                                    .reason(e)));
                }

                if (file.isDirectory()) {
                    addAll(file, baseDir, zipArchive, zipArchive2, store, seen, console);
                }
            }
        }
    }
}
