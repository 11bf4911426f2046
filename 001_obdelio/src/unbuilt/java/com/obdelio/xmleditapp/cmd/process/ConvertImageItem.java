/*
 * Converts a single image file, or every file in a directory or matched by a pattern, into a
 * destination file or directory as one step of a process command. execute substitutes parameter
 * values into the source, destination, skip and format settings. listFiles then turns them into a
 * flat array of source/destination pairs. convertImage handles each pair, either by copying when
 * the extensions match or by asking the toolkits from ImageToolkits.getAll() for a converter. A
 * failure stops the command unless lenient is set; in that case it is shown on the console as an
 * error and the loop goes on.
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

public final class ConvertImageItem extends ProcessCommandItem
{
    // Empty skip and format lists are stored as null.
    public ConvertImageItem(String from, String[] skip, String to, 
        String[] format, String[] parameters, boolean lenient)
    {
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
    
    public String getFrom() {
        return from;
    }
    
    public String[] getSkip() {
        return skip;
    }
    
    public String getTo() {
        return to;
    }
    
    public String[] getFormat() {
        return format;
    }
    
    public String[] getParameters() {
        return parameters;
    }
    
    public boolean isLenient() {
        return lenient;
    }

    @Override
    public String execute(Document document, File dir,
        String[] parameterNames, String lang, String[] parameterValues,
        Console console)
        throws Exception
    {
        // Substitution works on local copies on every call, so the stored fields stay templates
        // that can be reused with other parameter values.
        String from = substitute(this.from, parameterNames, lang,
                                 parameterValues);
        String to = substitute(this.to, parameterNames, lang,
                               parameterValues);
        String[] skip = null;
        if (this.skip != null) {
            skip = substitute(this.skip, parameterNames, lang, parameterValues);
        }
        String[] format = null;
        if (this.format != null) {
            format = substitute(this.format, parameterNames, lang, 
                parameterValues);
        }
        
        // (1) Prepare arguments for convertImage().
        
        // This call may throw ProcessCommandItemException.
        File fromFile = resolve(from, dir);
        File toFile = resolve(to, dir);
        // Only format[0] names the destination files when the target is a directory. The result
        // alternates source file and destination file.
        File[] ofLst = listFiles(fromFile, skip, toFile, 
            format == null ? null : format[0]);
        // Having nothing to convert is not an error, so the command simply ends here.
        if (ofLst == null || ofLst.length == 0) {
            return null;
        }
        
        String[] parameters;
        if (this.parameters != null) {
            parameters = substituteParameters(this.parameters, parameterNames, 
                lang, parameterValues, document);
        } else {
            parameters = new String[0];
        }

        String[] before = null;
        // The remaining formats become fallback extensions, used only for directory targets. For
        // example, format {"png","gif","jpg"} gives destinations ending in .png, with before =
        // {"gif","jpg"}.
        if (toFile.isDirectory() && format != null && format.length >= 2) {
            // format[0] -> destination file.
            before = new String[format.length-1];
            System.arraycopy(format, 1, before, 0, before.length);
        }

        // (2) Convert images.
        
        for (int i = 0; i < ofLst.length; i+= 2) {
            File src = ofLst[i];
            File dst = ofLst[i+1];
            
            try {
                // A false result means no toolkit offered a converter. Throwing here routes that
                // case through the same lenient or fatal handling as a conversion error.
                if (!convertImage(src, dst, before, parameters, console)) {
                    throw new RuntimeException(
                        Msg.msg("imageConverterNotAvailable"));
                }
            } catch (Exception e) {
                String errMsg = Msg.msg("cannotConvertImage", src, dst,
                    ThrowableUtil.reason(e));
                if (!lenient) {
                    throw new ProcessCommandItemException(errMsg);
                }
                
                console.showMessage(errMsg, Console.MessageType.ERROR);
            }
        }
        
        return null;
    }
    
    private static boolean convertImage(File src, File dst,
        String[] before, String[] parameters, Console console)
        throws Exception
    {
        // A missing extension is treated as empty so the comparison below never sees null. As a
        // result, two files without extensions count as equal and are copied.
        String srcExt = FileUtil.getExtension(src.getPath());
        if (srcExt == null) {
            srcExt = "";
        }
        
        String dstExt = FileUtil.getExtension(dst.getPath());
        if (dstExt == null) {
            dstExt = "";
        }

        File dstActual = null;
        
        if (srcExt.equalsIgnoreCase(dstExt)) {
            dstActual = dst;
        }

        // A fallback format that matches the source extension also triggers a plain copy. For
        // example, with src a.gif, dst out/a.png and before {"gif"}, the file is copied to
        // out/a.gif.
        if (dstActual == null && before != null) {
            for (int i = 0; i < before.length; ++i) {
                String ext = before[i];
                if (srcExt.equalsIgnoreCase(ext)) {
                    String name = FileUtil.setExtension(dst.getPath(), null);
                    dstActual = new File(name + '.' + before[i]);
                    break;
                }
            }
        }

        if (dstActual != null) {
            // src and dst (or dstActual if before!=null) have the same
            // extension (eg. PNG|png) => simply copy src to dst or
            // dstActual.

            copyFile(FileUtil.fileToURL(src), dstActual, console);
            return true;
        }

        // The first toolkit that returns a non-null converter is used, so the order of the array
        // from getAll() decides which one wins.
        ImageToolkit[] toolkits = ImageToolkits.getAll();
        ImageConverter converter = null;

        for (int i = 0; i < toolkits.length; ++i) {
            ImageConverter c = toolkits[i].getImageConverter(src, dst);
            if (c != null) {
                converter = c;
                break;
            }
        }
        
        // Each fallback extension is tried in order against every toolkit. dst is reassigned, so
        // the message and the conversion use the fallback name, for example out/a.jpg instead of
        // out/a.png.
        if (converter == null && before != null) {
            String name = FileUtil.setExtension(dst.getPath(), null);
            
            search:
            for (int i = 0; i < before.length; ++i) {
                dst = new File(name + '.' + before[i]);

                for (int j = 0; j < toolkits.length; ++j) {
                    ImageConverter c = toolkits[j].getImageConverter(src, dst);
                    if (c != null) {
                        converter = c;
                        break search;
                    }
                }
            }
        }        

        if (converter == null) {
            return false; // no converter available
        }

        console.showMessage(Msg.msg("convertingImage", src, dst), 
            Console.MessageType.INFO);
        converter.convertImage(src, dst, parameters, console);  // throws
        
        return true;
    }
    
    private static File[] listFiles(File from, String[] skip, File to, 
        String fmt)
        throws ProcessCommandItemException
    {
        File[] files;
        if (from.isDirectory()) {
            // File.listFiles returns null when the directory cannot be read, and that case is
            // reported as a command error.
            files = from.listFiles();
            if (files == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotListDir", from));
            }
        } else if (from.isFile()) {
            files = new File[] { from };
        } else {
            // A path that is neither an existing file nor a directory is expanded as a pattern.
            files = glob(from);
        }

        ArrayList<File> fls = new ArrayList<File>();

        for (int i = 0; i < files.length; ++i) {
            File f = files[i];
            if (f.isFile()) {
                if (skip != null) {
                    String ext = FileUtil.getExtension(f.getPath());
                    // Files without an extension are never skipped. The skip list is matched
                    // without regard to case.
                    if (ext != null && ext.length() > 0) {
                        if (StringList.containsIgnoreCase(skip, ext)) {
                            continue;
                        }
                    }
                }

                fls.add(f);
            }
        }
        
        files = new File[fls.size()];
        fls.toArray(files);

        int n = files.length;
        // Returning null tells execute that there is nothing to do.
        if (n == 0) {
            return null;
        }

        if (to.isDirectory()) {
            // Listing to a directory. Produce an array of 
            // (source file, destination file) items.

            if (fmt == null) {
                throw new ProcessCommandItemException(
                    Msg.msg("imageFormatNotSpecified", to));
            }
            
            // For example, with files a.jpg and b.tif and fmt "png", the result is [a.jpg,
            // to/a.png, b.tif, to/b.png]. Each new name keeps the source base name and replaces
            // only its extension.
            File[] tmp = new File[2 * n];
            int i = 0, j = 0;
            while (i < n) {
                File f = files[i++];

                String name = FileUtil.setExtension(f.getName(), null);
                name += "." + fmt;
                File outputFile = new File(to, name);

                tmp[j++] = f;
                tmp[j++] = outputFile;
            }
            return tmp;
        }

        // A target that is not a directory can only receive one file, so several sources cannot be
        // mapped to it.
        if (n > 1) {
            // Got n>1 files. But to is not a directory
            throw new ProcessCommandItemException(
                Msg.msg("noDestinationDirForConvertedImages", Integer.valueOf(n), to));
        }

        // A single source is paired directly with the target path, which keeps whatever extension
        // that path has.
        File[] tmp = new File[2];
        tmp[0] = files[0];
        tmp[1] = to;
        return tmp;
    }
}
