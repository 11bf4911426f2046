/*
 * Writes the base64 or hex content, the referenced resource or the XML subtree of a selected
 * element to a file, as an editor command. prepare() parses an optional "name type output"
 * argument into fields and checks with canExtractObject that extraction is possible. doExecute()
 * asks for a file if none was given and passes those fields to extractObject. extractObject
 * dispatches on the resource type to decode text, copy what a URI points to, or serialize the
 * element, and each branch applies the same "%T" and ".%X" file-name rules. The static methods
 * need only an element with a base URL, so they work without a command instance.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class ExtractObject extends RecordableCommand
{
    public ExtractObject()
    {}

    @Override
    public boolean prepare(
        DocumentView view, String param, int x, int y)
    {
        // Fields are reset first so that values from an earlier run never leak into this one,
        // whichever return below is taken.
        attributeName = null;
        resourceType = ResourceType.UNSPECIFIED;
        objectFileName = null;

        // Without a selected element there is nothing to extract, so the command is refused.
        if ((element = view.getSelectedElement(false)) == null)
            return false;

        if (param != null)
        {
            // Argument:
            // - [name [type [output]]]

            final String[] a = StringUtil.splitArguments(param);

            // An empty argument list falls to default and is refused, as is a list of more than
            // three items; for "src base64Binary out.png" all three steps run: output, then type,
            // then name below.
            switch (a.length)
            {
                case 3:
                    objectFileName = a[2];

                    // An output of "-" leaves the output unset, so the user picks the file.
                    if ("-".equals(objectFileName))
                        objectFileName = null;

                    // fall through.
                case 2:
                {
                    String s; 
                            
                    // "-" keeps the type UNSPECIFIED so canExtractObject infers it from the
                    // element; an unknown type word refuses the command rather than guessing.
                    if (!"-".equals(s = a[1]))
                    {
                        if ("base64Binary".equalsIgnoreCase(s))
                            resourceType = ResourceType.BASE64_BINARY;
                        else if ("hexBinary".equalsIgnoreCase(s))
                            resourceType = ResourceType.HEX_BINARY;
                        else if ("XML".equalsIgnoreCase(s))
                            resourceType = ResourceType.XML;
                        else if ("anyURI".equalsIgnoreCase(s))
                            resourceType = ResourceType.ANY_URI;
                        else
                            return false;
                    }
                    
                    break;
                }

                case 1:
                    break;
                    
                default:
                    return false;
            }

            String s;
            
            // "-" leaves attributeName null, which selects the element's own content instead of an
            // attribute; a name that does not parse refuses the command.
            if (!"-".equals(s = a[0]))
            {
                attributeName = Name.fromString(s); 
                if (attributeName == null)
                    return false;
            }
        }

        // The given type, or the inferred one when unspecified, is checked against the element;
        // UNSPECIFIED back means nothing can be extracted.
        resourceType = canExtractObject(element, attributeName, resourceType);
        return resourceType != ResourceType.UNSPECIFIED;
    }

    @Override
    protected Object doExecute(DocumentView docView, String param, 
        int x, int y)
    {
        // objectFileName is null when no output argument was given or it was "-", so the save
        // dialog is shown; returning no file fails the command.
        if (objectFileName == null)
        {
            // Choose objectFileName.

            objectFileName = chooseSaveFileName(element, docView);
            if (objectFileName == null)
                return EXECUTION_FAILED;
        }

        final Container panel = docView.getPanel();
        ShowStatus.showStatus(panel, Msg.msg("EO.extractingObject"));

        // A one-item array because extractObject may rewrite the name, replacing "%T" by a temp
        // file path or ".%X" by a suffix; the rewritten name is what is shown and returned.
        final String[] fileName = new String[] { objectFileName };
        final String errorMessage = extractObject(
            element, attributeName, resourceType, fileName);
        // Drops the reference to the document node once used, so prepare must run again before
        // another execution.
        element = null;

        if (errorMessage == null)
        {
            ShowStatus.showStatus(panel,
                Msg.msg("EO.objectExtracted", fileName[0]));
            return fileName[0];
        }
        else
        {
            Alert.showError(panel, errorMessage);
            ShowStatus.showStatus(panel, "");
            return EXECUTION_FAILED;
        }
    }

    private static String chooseSaveFileName(Element element, DocumentView fr)
    {
        // The dialog starts next to the last chosen file or, the first time, next to the file the
        // element was read from; a base URL that is not a file gives no directory.
        File dir;
        if (lastSelectedFile == null)
            dir = URLUtil.urlToFile(element.getBaseURL());
        else
            dir = lastSelectedFile;

        // The parent folder is combined with the localized default name, so the dialog proposes a
        // new file beside the document, not the document itself.
        if (dir != null)
            dir = new File(dir.getParent(), Msg.msg("EO.extracted"));

        final ChooseFileOptions options = new ChooseFileOptions();

        // Each inner array is one filter; "jpg" and "jpeg" share one, as do the TIFF and SVG
        // pairs.
        final String[][] filters = {
            { "png" }, 
            { "gif" },
            { "jpg", "jpeg" }, 
            { "bmp" }, 
            { "tif", "tiff" },
            { "mml" },
            { "svg", "svgz" },
        };

        for (int i = 0; i < filters.length; ++i)
            options.addFilter(filters[i]);

        final File file = ChooseFile.chooseSaveFile(fr.getPanel(), dir, 
            options);

        if (file == null)
            return null;
        else
        {
            // Kept in a static field so later extractions, from any instance, open the dialog in
            // the same place.
            lastSelectedFile = file;
            return file.getAbsolutePath();
        }
    }

    /**
     * Decides which type can be extracted from element, or UNSPECIFIED if none. Binary and URI
     * types are accepted for the element text (null name) or for an attribute that exists; XML
     * only for the whole element, so "XML" with an attribute name is refused.
     */
    public static ResourceType canExtractObject(Element element, Name name,
        ResourceType resourceType)
    {
        if (element.getBaseURL() == null)
            // element was not read from a file.
            return ResourceType.UNSPECIFIED;

        // Only an unspecified type is inferred; an explicit type is kept as given.
        if (resourceType == ResourceType.UNSPECIFIED)
            resourceType = FormUtil.getResourceType(element, name);

        switch (resourceType)
        {
            case BASE64_BINARY:
            case HEX_BINARY:
            case ANY_URI:
                if (name != null && !element.hasAttribute(name))
                    return ResourceType.UNSPECIFIED;
                else	
                    return resourceType;

            case XML:
                if (name == null)
                    return resourceType;
                else
                    return ResourceType.UNSPECIFIED;

            default:	
                return ResourceType.UNSPECIFIED;
        }
    }

    // ------------------------------------------------------------------
    // Conversion
    // ------------------------------------------------------------------

    /**
     * Saves the object contained in or referenced by element to a file.
     * @param fileName If fileName[0] is "%T", then a temporary file is
     * created and its path is assigned to fileName[0]. If fileName[0] ends
     * with ".%X", then ".%X" is replaced in place with a suffix matching
     * the type of the object.
     * @return null on success, an error message otherwise
     */
    public static String extractObject(Element element, Name name,
        ResourceType resourceType, String[] fileName)
    {
        String errorMessage;

        switch (resourceType)
        {
            case HEX_BINARY:
            case BASE64_BINARY:
                errorMessage = extractBinaryObject(
                    element, name, resourceType, fileName);
                break;

            case ANY_URI:
                errorMessage = copyReferencedObject(
                    element, name, resourceType, fileName);
                break;

            case XML:
                errorMessage = extractXMLObject(
                    element, name, resourceType, fileName);
                break;

            default:
                // Reached for UNSPECIFIED, which a successful prepare never passes on, or for any
                // ResourceType value without a branch here.
                errorMessage = "internal error: unknown resourceType " + 
                    resourceType;
                break;
        }

        return errorMessage;
    }

    private static String extractBinaryObject(
        Element element, Name name, ResourceType resourceType, String[] fileName)
    {
        final String value;

        // A null name selects the element's text, otherwise the attribute value; a missing
        // attribute gives null and the message below.
        if (name == null)
            value = element.getText();
        else	
            value = element.getAttribute(name);

        byte[] data;
        if (value == null)
            return Msg.msg("EO.noBinaryData");

        if (resourceType == ResourceType.BASE64_BINARY)
            data = Base64.decode(value);
        else // resourceType = ResourceType.HEX_BINARY
            data = Base16.decode(value);

        // A null result from either decoder is reported as undecodable data.
        if (data == null)
            return Msg.msg("EO.cannotDecodeBinary");

        // Decompress the decoded data if it is gzipped.

        if (FileUtil.isGzipped(data))
        {
            // Decompression comes before the suffix is chosen so format detection sees the real
            // bytes; data stored gzipped is saved in its decompressed form.
            try
            {
                GZIPInputStream in = new GZIPInputStream(
                    new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtil.copyBytes(in, out);

                data = out.toByteArray();
            }
            catch (IOException e)
            {
                return Msg.msg("EO.cannotUngzipDecodedData", 
                     ThrowableUtil.reason(e));
            }
        }

        File file;

        // "%T" asks for a temp file named from the document and the detected format; its canonical
        // path is written back to fileName[0] and the file is deleted when the JVM exits.
        if (fileName[0].equals("%T"))
        {
            try
            {
                file = File.createTempFile(tempFileBaseName(element), 
                    objectSuffix(data));
                file = file.getCanonicalFile();
            }
            catch (IOException e)
            {
                return Msg.msg("EO.cannotCreateTempFile",
                    ThrowableUtil.reason(e));
            }

            file.deleteOnExit();
            fileName[0] = file.getPath();
        }
        else if (fileName[0].endsWith(".%X"))
        {
            // Cuts the three characters ".%X" and appends the suffix: "logo.%X" with data of no
            // detected format becomes "logo.dat".
            fileName[0] = fileName[0].substring(0, fileName[0].length()-3) +
                objectSuffix(data);
        }

        try
        {
            FileUtil.saveBytes(data, new File(fileName[0]));
        }
        catch (IOException e)
        {
            return Msg.msg("EO.cannotSaveFile", fileName[0],
                ThrowableUtil.reason(e));
        }

        return null;
    }
    
    public static String tempFileBaseName(Element element)
    {
        // Prefix passed to File.createTempFile(): the base name of the
        // document without its extension, followed by "_tmp".
        
        String baseName = URLUtil.getBaseName(element.getBaseURL());
        
        // With no base name the prefix is just "_tmp", which still meets the three-character
        // minimum of File.createTempFile.
        if (baseName != null)
            baseName = URIComponent.setExtension(baseName, null);
        else
            baseName = "";
            
        return baseName + "_tmp";
    }
    
    private static String objectSuffix(byte[] data)
    {
        // The first format name found becomes the suffix; data not recognized as an image is saved
        // with ".dat".
        final String[] formatNames = ImageToolkits.detectImageFormat(data);
        
        return formatNames == null ? ".dat" : "." + formatNames[0];
    }

    private static String extractXMLObject(
        Element element, Name name, ResourceType resourceType, String[] fileName)
    {
        File file;

        // Same "%T" and ".%X" handling as extractBinaryObject, but the suffix comes from the
        // element's namespace rather than from bytes.
        if (fileName[0].equals("%T"))
        {
            try
            {
                file = File.createTempFile(tempFileBaseName(element), 
                    objectSuffix(element));
                file = file.getCanonicalFile();
            }
            catch (IOException e)
            {
                return Msg.msg("EO.cannotCreateTempFile",
                    ThrowableUtil.reason(e));
            }

            file.deleteOnExit();
            fileName[0] = file.getPath();
        }
        else if (fileName[0].endsWith(".%X"))
        {
            fileName[0] = fileName[0].substring(0, fileName[0].length()-3) +
                objectSuffix(element);
        }

        try
        {
            SaveDocument.save(element, new File(fileName[0]));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return Msg.msg("EO.cannotSaveFile", fileName[0],
                ThrowableUtil.reason(e));
        }

        return null;
    }
    
    private static String objectSuffix(Element element)
    {
        final Namespace ns = element.getNamespace();
        
        // SVG and MathML namespaces get their usual extensions; any other namespace gives ".xml".
        if (ns == Namespace.SVG)
            return ".svg";
        else if (ns == Namespace.MATHML)
            return ".mml";
        else
            return ".xml";
    }

    private static String copyReferencedObject(
        Element element, Name name, ResourceType resourceType, String[] fileName)
    {
        String value;

        if (name == null)
            value = element.getText();
        else	
            value = element.getAttribute(name);

        URL txtURL = null;

        if (value != null)
        {
            value = value.trim();
            
            // "???" is treated like an empty location; a relative value is resolved against the
            // element's base URL, so "img/a.png" in a document at file:/d/doc.xml points to
            // file:/d/img/a.png.
            if (value.length() > 0 && !"???".equals(value))
            {
                try
                {
                    txtURL = new URL(element.getBaseURL(), value);
                }
                catch (MalformedURLException e)
                {}
            }
        }

        // A malformed URL is swallowed above and ends here, with the trimmed, possibly null, value
        // in the message.
        if (txtURL == null)
        {
            return Msg.msg("EO.missingOrInvalidLocation", 
                value);
        }

        File file;

        if (fileName[0].equals("%T"))
        {
            try
            {
                file = File.createTempFile(tempFileBaseName(element), 
                    objectSuffix(txtURL));
                file = file.getCanonicalFile();
            }
            catch (IOException e)
            {
                return Msg.msg("EO.cannotCreateTempFile",
                    ThrowableUtil.reason(e));
            }

            file.deleteOnExit();
            fileName[0] = file.getPath();
        }
        else if (fileName[0].endsWith(".%X"))
        {
            fileName[0] = fileName[0].substring(0, fileName[0].length()-3) +
                objectSuffix(txtURL);
        }

        try
        {
            // Unlike the binary branch, no decoding or gzip check is applied to the copied
            // content.
            FileUtil.copyFile(txtURL, new File(fileName[0]));
        }
        catch (IOException e)
        {
            return Msg.msg("EO.cannotSaveFile", fileName[0],
                ThrowableUtil.reason(e));
        }

        return null;
    }
    
    private static String objectSuffix(URL txtURL)
    {
        String suffix = URLUtil.getExtension(txtURL);
        // A URL without an extension gives ".dat"; otherwise a dot is prepended to the extension
        // found.
        if (suffix == null || suffix.length() == 0)
            suffix = ".dat";
        else
            suffix = '.' + suffix;
        
        return suffix;
    }

    // ------------------------------------------------------------------

    private Element element;
    /**
     * Null selects the element's own content, its text or for XML the element itself, instead of
     * an attribute.
     */
    private Name attributeName;
    /**
     * Never UNSPECIFIED after a successful prepare.
     */
    private ResourceType resourceType;
    /**
     * Null means the user is asked in doExecute; a given name may also be "%T" or end with ".%X".
     */
    private String objectFileName;

    // ------------------------------------------------------------------
    
    // File last chosen in the save dialog, if any.
    private static File lastSelectedFile;
}
