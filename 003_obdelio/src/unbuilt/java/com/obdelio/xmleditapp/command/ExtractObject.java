/*
 * Extracts an object that the selected element of a document view embeds or references, and writes
 * it to a file. prepareCommand parses the optional attribute, data type and file name arguments,
 * resolves the type through canExtractObject and stores the results in instance fields.
 * doExecuteCommand asks for a file name when none was given, then calls extractObject, which
 * dispatches on the type. Depending on the type, it copies a referenced URL, decodes hex or base64
 * text (gunzipping it if compressed), or saves an embedded XML element together with its
 * resources. Each extractor expands the names "%T" and "*.%X" and writes the final path back into
 * the one-element fileName array, and returns a message string on error or null on success.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.form.DataTypes;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ChooseFile;
import com.obdelio.xmledit.guiutil.FilterByExtension;
import com.obdelio.xmledit.guiutil.ShowLog;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.imagetoolkit.ForeignObjectUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmleditapp.vdrive.dialog.Upload;
import com.obdelio.xmleditapp.vdrive.dialog.UploadInvoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * prepareCommand must succeed before doExecuteCommand runs, because execution reads only the
 * fields that preparation sets.
 */
public final class ExtractObject extends RecordableCommand implements DataTypes {
    public boolean prepareCommand(Gadget gadget, String args, int mods, int code) {
        // Reset every field first, so a preparation that fails leaves nothing from an earlier run.
        element_ = null;
        attrName_ = null;
        dataType_ = 0;
        objectFileName_ = null;

        DocumentView view = (DocumentView) gadget;
        Element e = view.getSelectedElement(false);
        // Without a selected element there is nothing to extract, so the command is refused.
        if (e == null) return false;

        if (args != null) {
            String[] argv = StringUtil.splitArguments(args);

            // One to three arguments are accepted; any other count rejects the command.
            switch (argv.length) {
            case 1:
                // args = attribute.
                break;

            case 2:
                // args = attribute dataType.
                break;

            case 3:
                // args = attribute dataType fileName.
                objectFileName_ = argv[2];
                // A file name of "-" requests the file chooser, just as leaving the name out
                // altogether does.
                if ("-".equals(objectFileName_)) {
                    objectFileName_ = null;
                }
                break;

            default:
                return false;
            }

            // A second argument of "-" leaves dataType_ at 0, which makes canExtractObject infer
            // the type. For example, "href - out.png" means attribute href, an inferred type and
            // file out.png.
            if (argv.length > 1) {
                String s = argv[1];
                if (!"-".equals(s)) {
                    if ("base64Binary".equalsIgnoreCase(s)) {
                        dataType_ = 3;
                    } else if ("hexBinary".equalsIgnoreCase(s)) {
                        dataType_ = 2;
                    } else if ("XML".equalsIgnoreCase(s)) {
                        dataType_ = 4;
                    } else if ("anyURI".equalsIgnoreCase(s)) {
                        dataType_ = 1;
                    } else {
                        return false;
                    }
                }

                // Nothing if argv.length == 1
            }

            // A first argument of "-" leaves attrName_ null, which means the element's text is
            // used; a name that does not parse rejects the command.
            String s = argv[0];
            if (!"-".equals(s)) {
                attrName_ = Name.fromString(s);
                if (attrName_ == null) {
                    return false;
                }
            }
        }

        // canExtractObject replaces 0 with an inferred type, or returns 0 when extraction is
        // impossible, which rejects the command.
        dataType_ = canExtractObject(e, attrName_, dataType_);
        if (dataType_ == 0) return false;

        element_ = e;
        return true;
    }

    protected Object doExecuteCommand(DocumentView view, String args,
                                      int mods, int code) {
        // A null name means no file was given as an argument, so the user is asked; cancelling the
        // chooser fails the command.
        if (objectFileName_ == null) {
            objectFileName_ = chooseSaveFileName(element_, view);
            if (objectFileName_ == null) {
                return Command.EXECUTION_FAILED;
            }
        }

        ShowStatus.showStatus(Msg.msg("EO.extractingObject"));

        // Input/Output.
        String[] fileName = new String[]{objectFileName_};

        String errmsg = extractObject(element_, attrName_, dataType_,
                                      fileName, null);
        // Only element_ is cleared here; the other fields keep their values until the next
        // prepareCommand resets them.
        element_ = null; // allow gc.

        if (errmsg == null) {
            ShowStatus.showStatus(Msg.msg("EO.objectExtracted", fileName[0]));
            return fileName[0];
        } else {
            Alert.showError(view.getPanel(), errmsg);
            // Clear the "extracting" status left from before the extraction.
            ShowStatus.showStatus("");
            return Command.EXECUTION_FAILED;
        }
    }

    /**
     * The chooser opens in the directory of the last file chosen by any run, since
     * lastSelectedFile is static. Failing that, it opens in the directory of the document when its
     * location maps to a local file, and otherwise in the chooser's default directory.
     */
    private static String chooseSaveFileName(Element element,
                                             DocumentView view) {
        File fileOrDir = null;
        if (lastSelectedFile == null) {
            File f = FileUtil.urlToFile(element.getLocation());
            if (f != null) {
                fileOrDir = f.getParentFile(); // OK if null.
            }
        } else {
            fileOrDir = lastSelectedFile.getParentFile();
        }

        JFileChooser chooser = new JFileChooser(fileOrDir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle(ChooseFile.getChooserTitle(false, true));

        // Each row becomes one filter, so "jpg" and "jpeg" share one entry; the accept-all filter
        // stays available for other extensions.
        String[][] filterSpecs = {
            { "png" },
            { "gif" },
            { "jpg", "jpeg" },
            { "bmp" },
            { "tif", "tiff" },
            { "mml" },
            { "svg", "svgz" }
        };

        for (int i = 0; i < filterSpecs.length; ++i) {
            FileFilter filter = new FilterByExtension(filterSpecs[i]);
            chooser.addChoosableFileFilter(filter);
        }
        chooser.setAcceptAllFileFilterUsed(true);

        if (chooser.showSaveDialog(AWTUtil.getDialogAnchor(view.getPanel())) ==
            JFileChooser.APPROVE_OPTION) {
            // Remembered only when the user approves, so a cancelled dialog does not move the next
            // starting directory.
            lastSelectedFile = chooser.getSelectedFile();
            return lastSelectedFile.getPath();
        } else {
            return null;
        }
    }

    private static File lastSelectedFile;

    // ------------------------------------------------------------------

    public static int canExtractObject(Element element, Name attrName,
                                       int dataType) {
        // A document without a location allows no extraction. This also guarantees a non-null base
        // URL when copyReferencedObject resolves a relative reference.
        if (element.getLocation() == null) {
            return 0;
        }

        // Only a value outside 1 to 4 is inferred from the element and attribute; an explicit type
        // is kept and only checked below.
        if (dataType < 1 || dataType > 4) {
            dataType = FormUtil.checkDataType(dataType, element, attrName);
        }

        switch (dataType) {
        case 1: // anyURI
        case 2: // hexBinary
        case 3: // base64Binary
            // A named attribute must exist for the URI and binary types; a null name means the
            // element's text is used instead.
            if (attrName != null && !element.hasAttribute(attrName)) {
                return 0;
            }
            break;

        case 4: { // XML
            // For XML the element itself is the object, so naming an attribute makes extraction
            // impossible.
            if (attrName != null) {
                return 0;
            }
            break;
        }

        default:
            return 0;
        }

        return dataType;
    }

    /**
     * dataType must be one of 1 to 4, as returned by canExtractObject. console may be null, in
     * which case progress goes to the status log. fileName[0] may be rewritten, and the result is
     * null on success or an error message.
     */
    public static String extractObject(Element element, Name attrName,
                                       int dataType, String[] fileName,
                                       Console console) {
        String errmsg;

        switch (dataType) {
        case 1: // anyURI
            errmsg = copyReferencedObject(element, attrName, dataType,
                                          fileName, console);
            break;

        case 2: // hexBinary
        case 3: // base64Binary
            errmsg = extractBinaryObject(element, attrName, dataType,
                                         fileName, console);
            break;

        case 4: // XML
            errmsg = extractXMLObject(element, attrName, dataType,
                                      fileName, console);
            break;

        default:
            // Internal error.
            errmsg = "internal error: unknown dataType " + dataType;
            break;
        }

        return errmsg;
    }

    /**
     * Reads the element text or attribute, decodes it as base64 (type 3) or hex (type 2), gunzips
     * the result if it is compressed, expands the file name, and writes the bytes.
     */
    private static String extractBinaryObject(Element element, Name attrName,
                                              int dataType, String[] fileName,
                                              Console console) {
        String data;

        if (attrName == null) {
            data = element.getText();
        } else {
            data = element.getAttribute(attrName);
        }

        // A missing attribute or text yields a message rather than an empty file.
        if (data == null) {
            return Msg.msg("EO.noBinaryData");
        }

        byte[] decoded;

        try {
            if (dataType == 3) {
                decoded = Base64.decode(data);
            } else {
                decoded = Base16.decode(data);
            }
        } catch (InvalidDataException e) {
            return Msg.msg("EO.cannotDecodeBinaryData",
                           MiscUtil.reason(e));
        }

        // Compressed payloads are stored decompressed, so both the suffix detection and the
        // written file see the decompressed bytes.
        if (FileUtil.isGzipped(decoded)) {
            try {
                GZIPInputStream in =
                    new GZIPInputStream(new ByteArrayInputStream(decoded));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtil.copy(in, out);
                decoded = out.toByteArray();
            } catch (IOException e) {
                return Msg.msg("EO.cannotUngzipDecodedData",
                               MiscUtil.reason(e));
            }
        }

        // "%T" becomes a temporary file named after the document, with a suffix from the detected
        // format, and it is deleted when the JVM exits. For "pic.%X", the last three characters
        // are dropped and the suffix is appended: "pic.png" if the first detected format name is
        // png, or "pic.dat" if nothing is detected.
        if (fileName[0].equals("%T")) {
            File tempFile;

            try {
                tempFile = File.createTempFile(tempFileBaseName(element),
                                               objectSuffix(decoded));
                // The canonical path is what gets reported back to the caller.
                tempFile = tempFile.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg("EO.cannotCreateTempFile",
                               MiscUtil.reason(e));
            }
            tempFile.deleteOnExit();
            fileName[0] = tempFile.getPath();
        } else if (fileName[0].endsWith(".%X")) {
            fileName[0] = fileName[0].substring(0, fileName[0].length() - 3) +
                          objectSuffix(decoded);
        }

        try {
            FileUtil.saveBytes(decoded, fileName[0]);
        } catch (IOException e) {
            return Msg.msg("EO.cannotSaveFile",
                           fileName[0], MiscUtil.reason(e));
        }

        return null;
    }

    /**
     * Derives a temporary-file prefix from the document location's base name, with its extension
     * trimmed and percent-decoding applied. The added "_tmp" keeps the prefix at least three
     * characters long even when there is no base name, which File.createTempFile requires.
     */
    public static String tempFileBaseName(Element element) {
        URL url = element.getLocation();
        String baseName = URLUtil.getRawBaseName(url);

        if (baseName != null) {
            baseName = URLPathUtil.trimExtension(baseName);
            baseName = URIComponent.decode(baseName);
        } else {
            baseName = "";
        }

        return baseName + "_tmp";
    }

    /**
     * The first detected name is used as the extension; unrecognised data gets ".dat".
     */
    private static String objectSuffix(byte[] data) {
        String suffix;

        String[] names = ImageToolkits.detectImageFormat(data);
        if (names == null) {
            suffix = ".dat";
        } else {
            // names[0] gives the preferred format name.
            suffix = "." + names[0];
        }

        return suffix;
    }

    // ------------------------------------------------------------------

    private static String extractXMLObject(Element element, Name attrName,
                                           int dataType, String[] fileName,
                                           Console console) {
        // Same name expansion as for binary data, except that the suffix comes from the element's
        // local name.
        if (fileName[0].equals("%T")) {
            File tempFile;

            try {
                tempFile = File.createTempFile(tempFileBaseName(element),
                                               objectSuffix(element));
                tempFile = tempFile.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg("EO.cannotCreateTempFile",
                               MiscUtil.reason(e));
            }
            tempFile.deleteOnExit();
            fileName[0] = tempFile.getPath();
        } else if (fileName[0].endsWith(".%X")) {
            fileName[0] = fileName[0].substring(0, fileName[0].length() - 3) +
                          objectSuffix(element);
        }

        Document objectDoc;
        try {
            // The element is copied into a standalone document; any failure to build it is turned
            // into a message.
            objectDoc = ForeignObjectUtil.copyObjectAsDocument(element);
        } catch (Exception e) {
            return Msg.msg("EO.cannotCreateObjectDocument",
                           MiscUtil.reason(e));
        }

        // Guesses which nodes of the copied object point at resources, so those resources can
        // travel with the saved file.
        XNodeSelector resourcesSpec =
            ForeignObjectUtil.guessResourcesSpec(objectDoc.getRootElement());

        return saveXMLObject(objectDoc, objectDoc.getLocation(), fileName[0], 
                             resourcesSpec, console);
    }

    /**
     * The suffix depends on how the local name ends: "svg" gives ".svg", "math" gives ".mml", and
     * anything else gives ".xml".
     */
    private static String objectSuffix(Element element) {
        String localName = element.getLocalName();
        String suffix;

        if (localName.endsWith("svg")) {
            suffix = ".svg";
        } else if (localName.endsWith("math")) {
            suffix = ".mml";
        } else {
            suffix = ".xml";
        }

        return suffix; 
    }

    /**
     * processObjectResources works out the resource references relative to the new file's URL and
     * fills the resources list. The document is saved next, and the collected resources are then
     * copied through Upload. If that copy fails, the saved file is deleted, so no object is left
     * behind without its resources.
     */
    private static String saveXMLObject(Document objectDoc,
                                        URL objectDocLocation,
                                        String objectFileName,
                                        XNodeSelector resourcesSpec,
                                        final Console console) {
        File file = new File(objectFileName);
        ArrayList resources = new ArrayList();

        ForeignObjectUtil.processObjectResources(objectDoc,
                                                 objectDocLocation, 
                                                 FileUtil.fileToURL(file),
                                                 resourcesSpec, 
                                                 resources);
        try {
            ForeignObjectUtil.saveObject(objectDoc, file);
        } catch (IOException e) {
            return Msg.msg("EO.cannotSaveFile",
                           objectFileName, MiscUtil.reason(e));
        }

        // The upload runs only when at least one resource was collected.
        if (resources.size() > 0) {
            URL[] resourcesArray = new URL[resources.size()];
            resources.toArray(resourcesArray);

            String errmsg = Upload.upload(resourcesArray, false,
                new UploadInvoker() {
                    public void beginUpload() {
                    }

                    public void endUpload() {
                    }

                    // Progress goes to the console at level 0 when one was supplied, and to the
                    // status log otherwise.
                    public boolean uploading(URL source, URL target,
                                             int n, int total) {
                        String msg =
                            Upload.uploadingMessage(source, target, n, total);
                        if (console == null) {
                            Log.log(ShowLog.LOG_STATUS, msg);
                        } else {
                            console.showMessage(msg, 0);
                        }
                        return true;
                    }

                    // A missing resource is reported at console level 2 instead of 0.
                    public boolean missingSource(URL source) {
                        String msg = Upload.missingSourceMessage(source);
                        if (console == null) {
                            Log.log(ShowLog.LOG_STATUS, msg);
                        } else {
                            console.showMessage(msg, 2);
                        }
                        return true;
                    }
                });

            if (errmsg != null) {
                errmsg = Msg.msg("EO.cannotCopyResources", errmsg);
                // Remove the saved object, since its resource references would otherwise point at
                // files that were not copied.
                file.delete();
                return errmsg;
            }
        }

        return null;
    }


    // ------------------------------------------------------------------

    private static String copyReferencedObject(Element element, 
                                               Name attrName,
                                               int dataType, String[] fileName,
                                               Console console) {
        String reference;

        // The reference comes from the attribute when one is named, and from the element text
        // otherwise.
        if (attrName == null) {
            reference = element.getText();
        } else {
            reference = element.getAttribute(attrName);
        }

        URL referenceUrl = null;

        if (reference != null) {
            reference = reference.trim();
            // An empty reference or "???" counts as missing. A relative reference is resolved
            // against the element's location, which canExtractObject guarantees is non-null, and a
            // malformed one also ends as missing.
            if (reference.length() > 0 && !"???".equals(reference)) {
                try {
                    referenceUrl =
                        new URL(element.getLocation(/*not_null*/), reference);
                } catch (MalformedURLException e) {
                    referenceUrl = null;
                }
            }
        }

        if (referenceUrl == null) {
            return Msg.msg("EO.missingOrInvalidLocation", reference);
        }

        // Here the suffix comes from the referenced URL's extension rather than from the content.
        if (fileName[0].equals("%T")) {
            File tempFile;

            try {
                tempFile = File.createTempFile(tempFileBaseName(element),
                                               objectSuffix(referenceUrl));
                tempFile = tempFile.getCanonicalFile();
            } catch (IOException e) {
                return Msg.msg("EO.cannotCreateTempFile",
                               MiscUtil.reason(e));
            }
            tempFile.deleteOnExit();
            fileName[0] = tempFile.getPath();
        } else if (fileName[0].endsWith(".%X")) {
            // "out.%X" loses its last three characters and gains the URL's extension; for example,
            // a reference ending in logo.svg gives "out.svg".
            String suffix = fileName[0].substring(0, fileName[0].length() - 3);    
            fileName[0] = suffix + objectSuffix(referenceUrl);
        }

        XNodeSelector resourcesSpec = 
            ForeignObjectUtil.guessResourcesSpec(referenceUrl);
 
        // When a resources spec can be guessed, the target is loaded as XML and saved together
        // with its resources; otherwise its bytes are copied unchanged.
        if (resourcesSpec != null) {
            Document objectDoc;
            try {
                objectDoc = ForeignObjectUtil.loadObject(referenceUrl);
            } catch (Exception e) {
                return Msg.msg("EO.cannotLoadObjectDocument",
                               MiscUtil.reason(e));
            }

            return saveXMLObject(objectDoc, referenceUrl, fileName[0], 
                                 resourcesSpec, console);
        } else {
            try {
                FileUtil.copyFile(referenceUrl, new File(fileName[0]));
            } catch (IOException e) {
                return Msg.msg("EO.cannotSaveFile",
                               fileName[0], MiscUtil.reason(e));
            }

            return null;
        }
    }

    /**
     * Uses the URL's raw extension, percent-decoded, and falls back to ".dat" when there is none.
     */
    private static String objectSuffix(URL url) {
        String ext = URLUtil.getRawExtension(url);
        String suffix;

        if (ext == null || ext.length() == 0) {
            suffix = ".dat";
        } else {
            ext = URIComponent.decode(ext);
            suffix = "." + ext;
        }

        return suffix;
    }

    // ------------------------------------------------------------------

    private Element element_;
    /**
     * Null means the element's text holds the object rather than an attribute.
     */
    private Name attrName_;
    // 1 = anyURI, 2 = hexBinary, 3 = base64Binary, 4 = XML.
    private int dataType_;
    /**
     * Null means the file chooser is shown at execution; the name may also be "%T" or end in
     * ".%X", which the extractors expand.
     */
    private String objectFileName_;
}
