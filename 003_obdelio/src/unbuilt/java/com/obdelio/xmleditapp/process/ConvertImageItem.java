package com.obdelio.xmleditapp.process;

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

/**
 * Implements "<tt>convert-image</tt>" command item.
 *
 * @see ProcessCommandConstants
 */
public final class ConvertImageItem extends ProcessCommandItem {
    private String from;
    private String[] skip;
    private String to;
    private String[] format;
    private String[] parameters;
    private boolean lenient;

    /**
     * Creates a new convert-image command item.
     */
    public ConvertImageItem(String from, String[] skip,
            String to, String[] format,
            String[] parameters, boolean lenient) {

        // Empty skip or format arrays are stored as null, so later code only has to test for null.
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

    /**
     * Returns the value of the <tt>from</tt> attribute.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Returns the value of the <tt>skip</tt> attribute.
     */
    public String[] getSkip() {
        return skip;
    }

    /**
     * Returns the value of the <tt>to</tt> attribute.
     */
    public String getTo() {
        return to;
    }

    /**
     * Returns the value of the <tt>format</tt> attribute.
     */
    public String[] getFormat() {
        return format;
    }

    /**
     * Returns the value of the <tt>parameters</tt> attribute.
     */
    public String[] getParameters() {
        return parameters;
    }

    /**
     * Returns the value of the <tt>lenient</tt> attribute.
     */
    public boolean isLenient() {
        return lenient;
    }

    @Override
    public String execute(Document doc, File docDir,
            String[] keys, String[] values, Console console)
            throws Exception {

        String s;

        // from

        s = substitute(from, keys, values);
        // Both from and to are resolved against docDir after variable substitution.
        File srcDirOrFile = resolve(s, docDir);

        // to

        s = substitute(to, keys, values);
        File dstDirOrFile = resolve(s, docDir);

        // skip

        String[] skip2 = null;
        if (skip != null) {
            skip2 = substitute(skip, keys, values);
        }

        // format

        String[] format2 = null;
        if (format != null) {
            format2 = substitute(format, keys, values);
        }

        // ---

        File[] input = listFiles(srcDirOrFile, skip2,
            dstDirOrFile, (format2 == null)? null : format2[0]);

        // A null or empty list means no source file survived the filters.
        if (input == null || input.length == 0) {
            // Nothing to convert.
            return null;
        }

        String[] parameters2;

        if (parameters != null) {
            parameters2 = substituteParameters(parameters, keys, values, doc);
        } else {
            parameters2 = new String[0];
        }

        // Only a directory destination uses the extra formats. With format2 = {"png", "gif",
        // "jpg"}, files are named *.png and format3 = {"gif", "jpg"} serves as fallbacks. A file
        // destination gets no fallbacks.
        String[] format3 = null;
        if (dstDirOrFile.isDirectory() && format2 != null) {
            if (format2.length >= 2) {
                format3 = new String[format2.length - 1];
                System.arraycopy(format2, 1, format3, 0, format3.length);
            }
        }

        // ---

        for (int i = 0; i < input.length; i += 2) {
            // input alternates source and destination, so each step consumes one pair.
            File from = input[i];
            File to = input[i + 1];

            try {
                // A missing converter is turned into an exception so that it follows the same
                // lenient rule: when not lenient the first failure stops the item, when lenient
                // the failure is shown at level 2 and the loop goes on.
                if (!convertImage(from, to,
                        format3, parameters2, console)) {
                    throw new RuntimeException(
                        Msg.msg("imageConverterNotAvailable"));
                }
            } catch (Exception e) {
                String diag = Msg.msg("cannotConvertImage", from, to,
                                      MiscUtil.reason(e));
                if (!lenient) {
                    throw new ProcessCommandItemException(diag);
                } else {
                    console.showMessage(diag, 2);
                }
            }
        }

        return null;
    }

    /**
     * Returns false only when no toolkit offers a converter, even after trying every fallback
     * format.
     */
    private final static boolean convertImage(File from, File to,
            String[] format, String[] parameters, Console console)
            throws Exception {

        // 1. If "from" and "to" are names of the same image format, do
        // NOT perform a conversion, use a file copy instead.

        File fromFile = null;

        // 2. A converter can only be provided with one output image name,
        // so the "to" file name's extension is replaced by each of the
        // "preferred" formats to see whether a converter is available.

        String fromExt = FileUtil.fileExtension(from.getPath());

        // Trivial case: "from" and "to" have the same image format.

        if (fromExt.equalsIgnoreCase(FileUtil.fileExtension(to.getPath()))) {
            // The extensions are compared case-insensitively, so "a.PNG" to "b.png" is a plain
            // copy and no conversion.
            fromFile = to;
        }

        // Otherwise, see whether the "to" name can be changed to any of
        // the "preferred" formats.

        if (fromFile == null && format != null) {
            for (int i = 0; i < format.length; ++i) {
                // If the source already has one of the fallback formats, it is copied under that
                // extension. For example, from a.gif to out/a.png with format {"gif"} copies to
                // out/a.gif.
                if (fromExt.equalsIgnoreCase(format[i])) {
                    String s = FileUtil.trimFileExtension(to.getPath());
                    fromFile = new File(s + '.' + format[i]);
                    break;
                }
            }
        }

        if (fromFile != null) {
            copyFile(FileUtil.fileToURL(from), fromFile, console);
            return true;
        }

        // ---

        ImageToolkit[] toolkits = ImageToolkits.getAll();
        ImageConverter converter = null;

        // The first toolkit in ImageToolkits.getAll() order that accepts the pair wins.
        for (int i = 0; i < toolkits.length; ++i) {
            converter = toolkits[i].getImageConverter(from, to);
            if (converter != null) {
                break;
            }
        }

        if (converter == null && format != null) {
            String trimmed = FileUtil.trimFileExtension(to.getPath());

            // For each "preferred" format.
            outer_loop:
                for (int i = 0; i < format.length; ++i) {
                    // to is reassigned, so the progress message and the conversion both use the
                    // renamed output file.
                    to = new File(trimmed + '.' + format[i]);

                    // For each toolkit.
                    for (int j = 0; j < toolkits.length; ++j) {
                        converter = toolkits[j].getImageConverter(from, to);
                        if (converter != null) {
                            break outer_loop;
                        }
                    }
                }
        }

        if (converter == null) {
            return false;
        } else {
            console.showMessage(Msg.msg("convertingImage", from, to), 0);
            converter.convertImage(from, to, parameters, console);
            return true;
        }
    }

    /**
     * Returns null when nothing is left to convert. Otherwise returns source/destination pairs. A
     * directory destination requires preferredFormat, and a file destination accepts only one
     * source.
     */
    private final static
    File[] listFiles(File srcDirOrFile,
            String[] skipExtensions,
            File dstDirOrFile,
            String preferredFormat)
            throws ProcessCommandItemException {

        File[] input;

        if (srcDirOrFile.isDirectory()) {
            // list the files of the directory.
            input = srcDirOrFile.listFiles();
            if (input == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotListDir", srcDirOrFile));
            }
        } else if (srcDirOrFile.isFile()) {
            input = new File[] { srcDirOrFile };
        } else {
            // very likely a wildcards file name
            input = glob(srcDirOrFile);
        }

        // ---

        ArrayList list = new ArrayList();

        for (int i = 0; i < input.length; ++i) {
            File f = input[i];
            // Glob results and directory listings may hold subdirectories or names that do not
            // exist; both are ignored.
            if (!f.isFile()) {
                // directory or non-existent file
                continue;
            }

            if (skipExtensions != null) {
                String ext = FileUtil.fileExtension(f.getPath());
                // Files without an extension are never skipped.
                if (ext != null && ext.length() > 0) {
                    if (StringUtil.containsIgnoreCase(skipExtensions, ext)) {
                        // Must skip this image.
                        continue;
                    }
                }
            }

            list.add(f);
        }

        // ---

        input = new File[list.size()];
        list.toArray(input);

        int n = input.length;
        if (n == 0) {
            return null;
        }

        if (dstDirOrFile.isDirectory()) {
            if (preferredFormat == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("imageFormatNotSpecified", dstDirOrFile));
            }

            // Convert file names.
            File[] input2 = new File[2 * n];
            int k = 0;

            for (int i = 0; i < n; ++i) {
                File f = input[i];

                // For example, "fig.svg" with preferredFormat "png" becomes dstDirOrFile/fig.png.
                String name = FileUtil.trimFileExtension(f.getName());
                name += '.';
                name += preferredFormat;

                File input2Dest = new File(dstDirOrFile, name);

                input2[k++] = f;
                input2[k++] = input2Dest;
            }

            return input2;
        } else {
            // Converting more than one file requires a destination directory.
            if (n > 1) {
                throw new ProcessCommandItemException(
                    Msg.msg("noDestinationDirForConvertedImages", n, dstDirOrFile));
            }

            return new File[] { input[0], dstDirOrFile };
        }
    }
}
