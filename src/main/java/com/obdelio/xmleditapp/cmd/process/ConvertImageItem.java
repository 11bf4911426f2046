/*
 * Converts or copies image files taken from a source file, directory or glob to a destination file
 * or directory, both resolved against the base directory. execute substitutes arguments into every
 * setting, and listFiles pairs each selected source with its destination. In a destination
 * directory, each target is the source name with its extension replaced by the first format.
 * convertImage then handles each pair: a plain copy when the extensions match, otherwise the first
 * ImageToolkit that offers a converter. The formats after the first act as fallback target
 * formats, and only for a destination directory. With lenient set, a failed pair is reported on
 * the console and the loop goes on; otherwise the first failure ends the command.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.io.File;
import java.util.ArrayList;

/**
 * <code>convertImage</code>.
 */
public final class ConvertImageItem extends ProcessCommandItem {
    private String from;
    /**
     * Source extensions to leave out, compared ignoring case.
     */
    private String[] skip;
    private String to;
    // First item is the default format.
    private String[] format;
    /**
     * Converter parameters, expanded by substituteParameters, which also receives the document,
     * and passed to every conversion.
     */
    private String[] parameters;
    private boolean lenient;

    public ConvertImageItem(String from, String[] skip, String to, 
                            String[] format, String[] parameters,
                            boolean lenient) {
        // Empty arrays become null so the later null checks cover both "not given" and "given
        // empty".
        if (skip != null && skip.length == 0) { skip = null; }
        if (format != null && format.length == 0) { format = null; }

        this.from = from;
        this.skip = skip;
        this.to = to;
        this.format = format;
        this.parameters = parameters;
        this.lenient = lenient;
    }

    public String getFrom() { return from; }

    public String[] getSkip() { return skip; }

    public String getTo() { return to; }

    public String[] getFormat() { return format; }

    public String[] getParameters() { return parameters; }

    public boolean isLenient() { return lenient; }

    public String execute(Document doc, File baseDir,
                          String[] args, String allArgs, 
                          String[] vars, Console console)
        throws Exception {
        String from0 = substitute(from, args, allArgs,
                                  vars);
        String to0 = substitute(to, args, allArgs,
                                vars);
        String[] skip0 = null;
        if (skip != null) {
            skip0 = substitute(skip, args, allArgs,
                               vars);
        }
        String[] format0 = null;
        if (format != null) {
            format0 = substitute(format, args, allArgs,
                                 vars);
        }

        File srcBase = resolve(from0, baseDir);
        File dstBase = resolve(to0, baseDir);

        // The first format is the target extension. Passing null when no format is given makes
        // listFiles fail for a destination directory.
        File[] files = listFiles(srcBase, skip0, dstBase,
                                 format0 != null ? format0[0] : null);
        // Nothing matched, so the command ends quietly without an error.
        if (files == null || files.length == 0) { return null; }

        String[] parameters0;
        if (parameters != null) {
            parameters0 = substituteParameters(parameters,
                                               args, allArgs, vars,
                                               doc);
        } else {
            parameters0 = new String[0];
        }

        // Fallback formats are the formats after the first, so {"png","gif","jpg"} yields
        // {"gif","jpg"}. They are left null for a single-file destination, which keeps its exact
        // name.
        String[] depformat = null;
        if (dstBase.isDirectory() &&
            format0 != null && format0.length >= 2) {
            depformat = new String[format0.length - 1];
            System.arraycopy(format0, 1, depformat, 0, depformat.length);
        }

        // files holds source and destination alternately, hence the step of 2.
        for (int i = 0; i < files.length; i += 2)  {
            File srcFile = files[i];
            // extension updated.
            File dstFile = files[i + 1]; 

            try {
                if (!convertImage(srcFile, dstFile, depformat, parameters0,
                                  console)) {
                    // This exception is caught just below and reported as cannotConvertImage, so
                    // lenient mode also covers a missing converter.
                    throw new RuntimeException(Msg.msg("imageConverterNotAvailable"));
                }
            } catch (Exception e) {
                String message = Msg.msg("cannotConvertImage",
                                         srcFile, dstFile, ThrowableUtil.reason(e));
                if (!lenient) {
                    throw new ProcessCommandItemException(message);
                } else {
                    console.showMessage(message, Console.MessageType.ERROR);
                }
            }
        }

        return null;
    }

    /**
     * Returns true once the image has been copied or converted, and false when no toolkit can
     * convert it to any allowed format. dstFile may be given another extension here.
     */
    private static boolean convertImage(File srcFile, File dstFile,
                                        String[] depformat, String[] parameters,
                                        Console console) throws Exception {
        String srcExt = FileUtil.getExtension(srcFile.getPath());
        if (srcExt == null) { srcExt = ""; }
        String dstExt = FileUtil.getExtension(dstFile.getPath());
        if (dstExt == null) { dstExt = ""; }

        // Matching extensions ignore case, so "a.PNG" to "a.png" is a byte copy.
        if (srcExt.equalsIgnoreCase(dstExt)) {
            // Simple: copy image without any conversion.
            copyFile(FileUtil.fileToURL(srcFile), dstFile, console);
            return true;
        } else if (depformat != null) {
            for (int i = 0; i < depformat.length; ++i) {
                // A source already in a fallback format is copied under that format. For example,
                // source "x.gif" with destination "out/x.png" and fallback {"gif"} is copied to
                // "out/x.gif".
                if (srcExt.equalsIgnoreCase(depformat[i])) {
                    String path = FileUtil.setExtension(dstFile.getPath(), 
                                                        null);
                    dstFile = new File(path + '.' + depformat[i]);
                    // Simple: copy image without any conversion.
                    copyFile(FileUtil.fileToURL(srcFile), dstFile, console);
                    return true;
                }
            }
        }

        // Toolkits are asked in the order getAll returns them, and the first non-null converter is
        // used.
        ImageToolkit[] toolkits = ImageToolkits.getAll();
        ImageConverter imageConverter = null;

        for (int i = 0; i < toolkits.length; ++i) {
            ImageToolkit toolkit = toolkits[i];
            ImageConverter converter = toolkit.getImageConverter(srcFile, dstFile);
            if (converter != null) {
                imageConverter = converter;
                break;
            }
        }

        // Each fallback format is tried in order, and for each one every toolkit is asked. break L
        // leaves both loops at the first hit, and dstFile keeps that format's extension.
        if (imageConverter == null && depformat != null) {
            String path = FileUtil.setExtension(dstFile.getPath(), null);

            L:
            for (int i = 0; i < depformat.length; ++i) {
                dstFile = new File(path + '.' + depformat[i]);

                for (int j = 0; j < toolkits.length; ++j) {
                    ImageToolkit toolkit = toolkits[j];
                    ImageConverter converter = toolkit.getImageConverter(srcFile, dstFile);
                    if (converter != null) {
                        imageConverter = converter;
                        break L;
                    }
                }
            }
        }

        if (imageConverter != null) {
            console.showMessage(Msg.msg("convertingImage", srcFile, dstFile),
                                Console.MessageType.INFO);
            // dstFile may differ from the destination listFiles paired with this source.
            imageConverter.convertImage(srcFile, dstFile, parameters, console);
            return true;
        } else {
            return false;
        }
    }

    // pairs of src & dst
    private static File[] listFiles(File from, String[] skip, File to,
                                    String targetExt)
        throws ProcessCommandItemException {
        File[] srcFiles;

        // A directory contributes only its direct entries, without recursion. An existing file is
        // taken alone, and any other path is expanded as a glob.
        if (from.isDirectory()) {
            srcFiles = from.listFiles();
            // File.listFiles returns null when the directory cannot be read, so this is reported
            // instead of failing later.
            if (srcFiles == null) {
                throw new ProcessCommandItemException(Msg.msg("cannotListDir", from));
            }
        } else if (from.isFile()) {
            srcFiles = new File[] {from};
        } else {
            srcFiles = glob(from);
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < srcFiles.length; ++i) {
            File file = srcFiles[i];
            // Subdirectories and matches that are not regular files are never converted.
            if (!file.isFile()) { continue; }

            boolean select = true;

            if (skip != null) {
                String ext = FileUtil.getExtension(file.getPath());

                // Files without an extension are never skipped.
                if (ext != null && ext.length() > 0) {
                    if (StringList.containsIgnoreCase(skip, ext)) {
                        select = false;
                    }
                }
            }

            if (select) { list.add(file); }
        }

        File[] files = new File[list.size()];
        list.toArray(files);

        int count = files.length;
        // Returns null when nothing is selected, which execute treats like an empty result.
        if (count == 0) { return null; }

        if (to.isDirectory()) {
            if (targetExt == null) {
                throw new ProcessCommandItemException(Msg.msg("imageFormatNotSpecified", to));
            }

            File[] ftafiles = new File[2 * count];
            int k = 0;

            for (int i = 0; i < count; ++i) {
                File from0 = files[i];

                // "a.tiff" with target "png" becomes "to/a.png"; only the file name is kept from
                // the source path.
                String path = FileUtil.setExtension(from0.getName(), null);
                String name = path + "." + targetExt; // replace extension
                File to0 = new File(to, name);

                ftafiles[k++] = from0;
                ftafiles[k++] = to0;
            }

            return ftafiles;
        } else {
            // A file destination takes exactly one source. Its name and extension are used as
            // given, without the target format.
            if (count > 1) {
                throw new ProcessCommandItemException(Msg.msg("noDestinationDirForConvertedImages",
                                                              new Integer(count), to));
            }

            return new File[] {files[0], to};
        }
    }
}
