/*
 * Describes one image conversion step of a process command: source and target paths, extensions to
 * skip, target formats, converter parameters and whether failures are only warnings. execute
 * expands macros and entity references in these values, resolves the paths against a base
 * directory, and asks listFiles for an array of source/target pairs. Each pair then goes to
 * convertImage, which copies the file when the extensions already fit and otherwise hands it to
 * the first ImageToolkit offering a converter, trying alternate formats when needed. Errors either
 * abort the step or are reported on the console, depending on the lenient flag.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public final class ConvertImageItem extends ProcessCommandItem
{
    public ConvertImageItem(String from,
                            String[] skip,
                            String to,
                            String[] format,
                            String[] parameters,
                            boolean lenient)
    {
        // Empty skip and format arrays become null, so later code only needs to test for null.
        if (skip != null && skip.length == 0) {
            skip = null;
        }
        if (format != null && format.length == 0) {
            format = null;
        }

        this.from = from;
        this.skip = skip;
        this.to = to;
        this.format = format;
        this.parameters = parameters;
        this.lenient = lenient;
    }

    public String getFrom()
    {
        return from;
    }

    public String[] getSkip()
    {
        return skip;
    }

    public String getTo()
    {
        return to;
    }

    public String[] getFormat()
    {
        return format;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    public boolean isLenient()
    {
        return lenient;
    }

    public String execute(Document doc,
                          File baseDir,
                          String[] win2desMacros,
                          String[] win2desEntities,
                          Console console)
        throws Exception
    {
        // Expand report macros and entity refs.

        String from2 = substitute(from, win2desMacros, win2desEntities);
        String to2 = substitute(to, win2desMacros, win2desEntities);

        // Skip and format lists are optional; they are only expanded when present.
        String[] skip2 = null;
        if (skip != null) {
            skip2 = substitute(skip, win2desMacros, win2desEntities);
        }

        String[] format2 = null;
        if (format != null) {
            format2 = substitute(format, win2desMacros, win2desEntities);
        }

        // Resolve designated source file.
        // Take into account possible '*' in pathnames.

        File fromFile = resolve(from2, baseDir);
        File toFile = resolve(to2, baseDir);

        // Only the first format is the output extension used when the target is a directory; the
        // remaining ones are alternates.
        File[] list = listFiles(fromFile, skip2, toFile,
                                format2 == null ? null : format2[0]);
        // Nothing to convert is not an error: the step returns null.
        if (list == null || list.length == 0) {
            return null;
        }

        if ("Standard".equals("Standard")) {
            throw new ProcessCommandItemException(Msg.msg("imageConversionDisabled"));
        }

        // ---

        // Prepare parameters.

        String[] args;

        if (parameters != null) {
            args = substituteParameters(parameters, win2desMacros, win2desEntities);
        }
        else {
            args = new String[0];
        }

        // ---

        // Transcode list of files.

        String[] formats = null;

        // Alternate formats apply only to directory targets and need at least two format entries;
        // the first entry is dropped because listFiles already used it for the target names.
        if (toFile.isDirectory() && format2 != null && format2.length >= 2) {
            formats = new String[format2.length - 1];
            System.arraycopy(format2, 1, formats, 0, formats.length);
        }

        // The list holds pairs, source at even index and target right after, hence the step of
        // two.
        for (int i = 0; i < list.length; i += 2) {
            File fromFile2 = list[i];
            File toFile2 = list[i + 1];

            try {
                if (!convertImage(fromFile2, toFile2, formats, args, console)) {
                    // No ImageToolkit able to handle source image
                    throw new RuntimeException(Msg.msg("imageConverterNotAvailable"));
                }
            }
            catch (Exception e) {
                String msg = Msg.msg("cannotConvertImage",
                                     fromFile2, toFile2, MiscUtil.reason(e));

                // Lenient mode reports the failure as a console message of type 2 and moves on to
                // the next pair; otherwise the first failure ends the whole step.
                if (lenient) {
                    console.showMessage(msg, 2);
                }
                else {
                    throw new ProcessCommandItemException(msg);
                }
            }
        }

        // convertImage(...) has done the output for user.
        return null;
    }

    private static boolean convertImage(File fromFile, File toFile,
                                        String[] formats, String[] args,
                                        Console console)
        throws Exception
    {
        // If fromFile && toFile have same file ext., simply copy fromFile to
        // toFile.

        String fromExt = FileUtil.fileExtension(fromFile.getPath());

        File toFile2 = null; // fromFile will simply be copied to this file

        if (fromExt.equalsIgnoreCase(FileUtil.fileExtension(toFile.getPath()))) {
            toFile2 = toFile;
        }

        if (toFile2 == null && formats != null) {
            // Verify that fromFile is of one of the selected formats.

            for (int i = 0; i < formats.length; ++i) {
                if (fromExt.equalsIgnoreCase(formats[i])) {
                    String path = FileUtil.trimFileExtension(toFile.getPath());
                    toFile2 = new File(path + '.' + formats[i]);
                    break;
                }
            }
        }

        if (toFile2 != null) {
            copyFile(FileUtil.fileToURL(fromFile), toFile2, console);
            return true;
        }

        // Ok, fromFile and toFile have different extensions (as they should)
        // ==> Let's ask ImageToolkits to do the actual transcoding.

        ImageToolkit[] toolkits = ImageToolkits.getAll();
        ImageConverter converter = null;

        // The first toolkit that returns a converter for this source/target pair wins; toolkit
        // order decides.
        for (int i = 0; i < toolkits.length; ++i) {
            ImageConverter ic = toolkits[i].getImageConverter(fromFile, toFile);

            if (ic != null) {
                converter = ic;
                break;
            }
        }

        // Each alternate format is tried in order against all toolkits; the labelled break leaves
        // both loops at the first match, and toFile then keeps the alternate name used in the
        // message and conversion.
        if (converter == null && formats != null) {
            // Try a file from another format, e.g. try gif file if bmp file
            // was not handled...

            String basePath = FileUtil.trimFileExtension(toFile.getPath());

            exit:
            for (int i = 0; i < formats.length; ++i) {
                toFile = new File(basePath + '.' + formats[i]);

                for (int j = 0; j < toolkits.length; ++j) {
                    ImageConverter ic = toolkits[j].getImageConverter(fromFile, toFile);

                    if (ic != null) {
                        converter = ic;
                        break exit;
                    }
                }
            }
        }

        // False tells execute that no toolkit could handle the source, which it turns into an
        // error.
        if (converter == null) {
            return false;
        }

        // ---

        String msg = Msg.msg("convertingImage", fromFile, toFile);
        console.showMessage(msg, 0);

        converter.convertImage(fromFile, toFile, args, console);
        return true;
    }

    private static File[] listFiles(File fromFile,
                                    String[] skipExtensions,
                                    File toFile,
                                    String singleFormat)
        throws ProcessCommandItemException
    {
        File[] list = null;

        // A directory contributes its direct entries only; subdirectories are dropped below by the
        // isFile test, so listing is not recursive.
        if (fromFile.isDirectory()) {
            list = fromFile.listFiles();
            // A null listing means the directory could not be read, which is reported instead of
            // treated as empty.
            if (list == null) {
                throw new ProcessCommandItemException(Msg.msg("cannotListDir",
                                                              fromFile));
            }
        }
        else if (fromFile.isFile()) {
            list = new File[1];
            list[0] = fromFile;
        }
        else { // pathname contains '*'...
            list = glob(fromFile);
        }

        ArrayList flist = new ArrayList();

        for (int i = 0; i < list.length; ++i) {
            File file = list[i];

            if (file.isFile()) {
                // A plain file -> a *plain* file.

                // If file extension is in skipExtensions[], skip this file.

                if (skipExtensions != null) {
                    // Skipping compares extensions without case; files with no extension are never
                    // skipped.
                    String ext = FileUtil.fileExtension(file.getPath());

                    if (ext != null && ext.length() > 0) {
                        if (StringUtil.containsIgnoreCase(skipExtensions, ext)) {
                            continue;
                        }
                    }
                }

                flist.add(file);
            }
        }

        File[] array = new File[flist.size()];
        flist.toArray(array);

        // ---

        int n = array.length;

        // Null, not an empty array, signals that nothing is left to convert.
        if (n == 0) {
            return null;
        }

        // Example: sources a.svg and b.svg, format png, target directory out give [a.svg,
        // out/a.png, b.svg, out/b.png].
        if (toFile.isDirectory()) {
            // Several converted images output to directory = toFile

            if (singleFormat == null) {
                throw new ProcessCommandItemException(Msg.msg("imageFormatNotSpecified",
                                                              toFile));
            }

            File[] array2 = new File[2 * n];
            String ext = singleFormat; // without the leading dot
            int index = 0;

            for (int i = 0; i < n; ++i) {
                File fromFile2 = array[i];

                String base = FileUtil.trimFileExtension(fromFile2.getName());
                String newName = base + "." + ext;
                File toFile2 = new File(toFile, newName);

                array2[index++] = fromFile2;
                array2[index++] = toFile2;
            }

            return array2;
        }

        // With a plain target file only one source is allowed, since several images can't share
        // one output file.
        if (n > 1) {
            throw new ProcessCommandItemException(Msg.msg("noDestinationDirForConvertedImages",
                                                          new Integer(n),
                                                          toFile));
        }

        File[] array2 = new File[2];
        array2[0] = array[0];
        array2[1] = toFile;

        return array2;
    }

    // ---

    private String from;
    /**
     * Extensions to skip, or null when none were given.
     */
    private String[] skip;
    private String to;
    /**
     * Target formats without the leading dot, first one used for directory output, or null.
     */
    private String[] format;
    /**
     * Converter arguments, expanded per run; null means no arguments.
     */
    private String[] parameters;
    /**
     * When true, per-image failures are reported as warnings instead of ending the step.
     */
    private boolean lenient;
}
