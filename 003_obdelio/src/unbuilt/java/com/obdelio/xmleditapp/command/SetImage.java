/*
 * Inserts an image into the selected element of a document view: as a URI reference, as hexBinary
 * or base64Binary text (optionally gzipped first), or as an XML element pasted into the parent.
 * prepareCommand reads the selection and up to four arguments into instance fields, and
 * doExecuteCommand passes them to setImage, so the two must run in that order on the shared
 * instance. doSetImage dispatches on the data type code: 1 opens a resource dialog and may upload
 * files, 2 and 3 read and encode the image bytes, and 4 builds an element and pastes it. Each
 * successful change gets an undo description, and every upload goes through doCopy.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.ImageDataTypes;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ChooseURL;
import com.obdelio.xmledit.guiutil.ShowLog;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.imagetoolkit.XMLImageUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmleditapp.upload.UploadDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

public class SetImage extends RecordableCommand implements ImageDataTypes
{
    /**
     * Creates the instance on the first call and returns the same object afterwards, so its fields
     * carry state from prepareCommand to doExecuteCommand.
     */
    public static SetImage getInstance()
    {
        if (instance == null)
            instance = new SetImage();

        return instance;
    }

    /**
     * Resets the per-call fields, then reads the selected element and the optional arguments:
     * attribute name, data type, "gzip", and file or URL. Any of the first three may be "-" to
     * leave it unset. Returns false when nothing is selected, when there are zero or more than
     * four arguments, or when an argument is not recognised.
     */
    public boolean prepareCommand(Gadget gadget, String arguments, int x, int y)
    {
        attributeName = null;
        dataType = -1;
        gzip = false;
        imageURL = null;

        DocumentView docView = (DocumentView) gadget;
        element = docView.getSelectedElement(false);
        if (element == null)
            return false;

        if (arguments != null)
        {
            String[] args = StringUtil.splitArguments(arguments);
            // Only the count is checked here; one to three arguments need no work at this point,
            // and four also resolves the image location.
            switch (args.length)
            {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                String fileOrURL = args[3];

                try
                {
                    // A string that is not a valid URL is then tried as a local path, and is used
                    // only if it names an existing regular file; otherwise imageURL stays null and
                    // the user is asked to pick a file later.
                    imageURL = new URL(fileOrURL);
                }
                catch (MalformedURLException e)
                {
                }

                if (imageURL == null)
                {
                    File file = new File(fileOrURL);
                    if (file.isFile())
                        imageURL = FileUtil.fileToURL(file);
                }
                break;
            default:
                return false;
            }

            String arg;
            // Arguments are read from last to first; for example "- base64Binary gzip" gives no
            // attribute, dataType 3 and gzip true.
            if (args.length >= 3)
            {
                arg = args[2];
                if ("-".equals(arg))
                {
                    // OK, not gzipped.
                }
                else if ("gzip".equals(arg))
                    gzip = true;
                else
                    return false;
            }

            if (args.length >= 2)
            {
                arg = args[1];
                if (! "-".equals(arg))
                {
                    if ("anyURI".equalsIgnoreCase(arg))
                        dataType = 1;
                    else if ("base64Binary".equalsIgnoreCase(arg))
                        dataType = 3;
                    else if ("hexBinary".equalsIgnoreCase(arg))
                        dataType = 2;
                    else if ("XML".equalsIgnoreCase(arg))
                        dataType = 4;
                    else
                        return false;
                }
            }

            // A "-" keeps attributeName null, which makes the element's text content the target.
            arg = args[0];
            if (! "-".equals(arg))
            {
                attributeName = Name.fromString(arg);
                if (attributeName == null)
                    return false;
            }
        }

        // Data types: 1 = anyURI, 2 = hexBinary, 3 = base64Binary, 4 = XML.
        if (dataType < 1 || dataType > 4)
            dataType = ImageViewportVP.checkImageDataType(dataType,
                element, attributeName);

        // Even with explicit arguments the command is refused unless the element and data type
        // allow the change.
        return canSetImage(element, attributeName, dataType);
    }

    protected Object doExecuteCommand(DocumentView docView,
        String commandArguments, int mouseButton, int clickCount)
    {
        boolean success = setImage(
            imageURL, element, attributeName, dataType, gzip, docView);

        element = null; // permit garbage collection.

        return (success ? null /* command-specific result */ :
            Command.EXECUTION_FAILED);
    }

    /**
     * Requires a known element location, since references and copies are resolved against it.
     * Codes 1 to 3 write into the element itself and need it editable. Code 4 pastes into the
     * parent, so it needs no attribute name and an editable parent; otherwise it falls through to
     * false.
     */
    public boolean canSetImage(Element element, Name attributeName,
        int dataType)
    {
        if (element.getLocation() == null)
            return false;

        switch (dataType)
        {
        case 1: // anyURI
        case 2: // hexBinary
        case 3: // base64Binary
            return element.isEditable();
        case 4: // XML
            if (attributeName == null)
            {
                Element copyXML = element.getParentElement();
                if (copyXML != null && copyXML.isEditable())
                    return true;
            }
        default:
            return false;
        }
    }

    public boolean setImage(URL imageURL, Element element,
        Name attributeName, int dataType, boolean gzip, DocumentView docView)
    {
        boolean success = doSetImage(
            imageURL, element, attributeName, dataType, gzip, docView);
        if (success)
        {
            String description = Msg.msg(msgPrefix()+"setImage");
            docView.describeUndo(description);

            // The view is rebuilt only when the element's text changed; XML pastes instead select
            // the new node in setXMLImage.
            if (attributeName == null && dataType != 4)
            {
                docView.rebuildView(element);
            }
        }

        return success;
    }

    private static SetImage instance =  null;

    protected String msgPrefix()
    {
        return "SI.";
    }

    /**
     * Filled by prepareCommand and read by doExecuteCommand; element is cleared after each
     * execution.
     */
    private Element element;
    private Name attributeName;
    private int dataType;
    private boolean gzip;
    private URL imageURL;

    private boolean doSetImage(URL imageURL, Element element,
        Name attributeName, int dataType, boolean gzip, DocumentView docView)
    {
        switch (dataType)
        {
        case 1: // anyURI
            ResourceDialog dialog;
            ResourceDialog.Info info;
            {
                boolean isAttribute = (attributeName != null);
                // Base location for resolving a relative reference and for the dialog's choices.
                URL resourcesWD = element.getLocation();

                dialog = new ResourceDialog((Component) docView.getPanel());

                info = new ResourceDialog.Info();
                // With no image given, the current attribute value or text is trimmed and resolved
                // against the element location; for example, text " img/a.png " becomes
                // "img/a.png", resolved relative to the element's URL. The old reference is
                // offered as referenceAs only if it resolved.
                if (imageURL == null)
                {
                    String reference = ((isAttribute) ?
                        element.getAttribute(attributeName) : element.getText());
                    if (reference != null)
                    {
                        reference = reference.trim();

                        try
                        {
                            imageURL = new URL(resourcesWD, reference);
                        }
                        catch (MalformedURLException e)
                        {
                        }
                    }

                    if (imageURL != null)
                        info.referenceAs = reference;
                }
                info.srcURL = imageURL;

                info = dialog.getInfo(info, resourcesWD, isAttribute,
                    ((isAttribute) ? attributeName.format(true, element) :
                    element.getName().format(false, element)));
                // A null result means the dialog was dismissed.
                if (info == null)
                    return false;
            }

            // Either the chosen reference is stored as it is, or the source is first copied to
            // dstURL and copyTo is stored; a failed copy reaches the final return false.
            if (info.referenceAs != null)
                return setImageValue(info.referenceAs, element, attributeName, docView);
            else
            {
                if (copy(info.srcURL, info.dstURL, docView))
                    return setImageValue(info.copyTo, element, attributeName, docView);
            }
            break;
        case 2: // hexBinary
        case 3: // base64Binary
            // With no image from the arguments, the user picks a file; cancelling leaves imageURL
            // null and the command fails.
            if (imageURL == null)
                imageURL = chooseImage(element, docView);
            if (imageURL != null)
                return setBinaryImage(imageURL, element, attributeName, dataType, gzip, docView);
            break;
        case 4: // XML
            if (imageURL == null)
                imageURL = chooseImage(element, docView);
            if (imageURL != null)
                return setXMLImage(imageURL, element, docView);
            break;
        }

        return false;
    }

    /**
     * Points the view's element editor at the target, then writes the attribute or the text
     * content if the editor accepts that value; a refusal shows an error and returns false.
     */
    private boolean setImageValue(String value, Element element,
        Name attributeName, DocumentView docView)
    {
        ElementEditor editor = docView.getElementEditor();
        editor.setEditedElement(element);

        if (attributeName != null)
        {
            if (editor.canPutAttribute(attributeName, value))
            {
                editor.putAttribute(attributeName, value);
                return true;
            }
        }
        else
        {
            if (editor.canSetText(value))
            {
                editor.setText(value);
                return true;
            }
        }

        Alert.showError(docView.getPanel(),
            Msg.msg(msgPrefix()+"operationNotAllowed"));
        return false;
    }

    private boolean copy(URL srcURL, URL dstURL, DocumentView docView)
    {
        // XML images take the copyXMLImage path, which may upload a list of URLs; other files
        // upload as a single source/destination pair.
        if (XMLImageUtil.isXMLImage(srcURL))
        {
            ShowStatus.showStatus(Msg.msg("SISO.loadingFile",
                URLUtil.toShortLabel(srcURL, 40)));

            boolean success = copyXMLImage(srcURL, dstURL, docView);

            ShowStatus.showStatus(""); // when done...

            return success;
        }

        return doCopy(new URL[] { srcURL, dstURL }, docView);
    }

    private boolean copyXMLImage(URL srcURL, URL dstURL, DocumentView docView)
    {
        File file;
        // Filled by createCopiableImageFile with the URLs that are passed to doCopy in place of
        // the plain pair.
        ArrayList urlList = new ArrayList();
        try
        {
            file = XMLImageUtil.createCopiableImageFile(
                srcURL, dstURL, urlList);
        }
        catch (Exception e)
        {
            Alert.showError(docView.getPanel(), Msg.msg("SISO.cannotLoadFile",
                URLUtil.toLabel(srcURL), MiscUtil.reason(e)));
            return false;
        }

        if (file == null)
        {
            // No confirmation.
            return doCopy(new URL[] { srcURL, dstURL }, docView);
        }

        URL[] fileURLs = new URL[urlList.size()];
        urlList.toArray(fileURLs);
        boolean success = doCopy(fileURLs, docView);
        // The returned file is deleted after the upload whether or not the upload succeeded.
        file.delete();
        return success;
    }

    /**
     * Uploads the URLs through a dialog anchored at the view's panel, logging to the status line;
     * a non-null error message from upload is shown and counts as failure.
     */
    private static boolean doCopy(URL[] fileURLs, DocumentView docView)
    {
        Container anchorComp = docView.getPanel();

        UploadDialog dialog = new UploadDialog(anchorComp);
        dialog.setMessageLog(ShowLog.LOG_STATUS);

        String errorMessage = dialog.upload(fileURLs);
        if (errorMessage != null)
        {
            Alert.showError(anchorComp, errorMessage);
            return false;
        }

        return true;
    }

    /**
     * Starts the chooser from the last URL picked in any call, since lastSelectedURL is static, or
     * from the element's location the first time; a cancelled choice leaves the remembered URL
     * unchanged.
     */
    private static URL chooseImage(Element element, DocumentView docView)
    {
        URL chooseWD = lastSelectedURL;
        if (chooseWD == null)
            chooseWD = element.getLocation();

        URL url = ChooseURL.chooseOpenFileURL(docView.getPanel(), chooseWD);
        if (url == null)
            return null;

        lastSelectedURL = url;
        return url;
    }

    private static URL lastSelectedURL = null;

    private boolean setBinaryImage(URL imageURL, Element element,
        Name attributeName, int dataType, boolean gzip, DocumentView docView)
    {
        // The status line names the file being read and is cleared before the result is checked,
        // so it is also reset on failure.
        ShowStatus.showStatus(Msg.msg((gzip ? "SISO.encodingGzippedFile" :
            "SISO.encodingFile"), URLUtil.toShortLabel(imageURL, 40)));

        String encoded = encodeBinaryImage(imageURL, dataType, gzip, docView);

        ShowStatus.showStatus("");

        if (encoded == null)
            return false;

        return setImageValue(encoded, element, attributeName, docView);
    }

    private String encodeBinaryImage(URL imageURL, int dataType, boolean gzip,
        DocumentView docView)
    {
        byte[] value;
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            OutputStream os = buffer;
            // When gzip is set, bytes pass through a GZIP stream before reaching the buffer, so
            // the encoded text holds the compressed form.
            if (gzip)
                os = new GZIPOutputStream(os);

            // Caching is disabled and the modified-since time is set to zero so the bytes are
            // fetched from the source rather than a cached copy.
            URLConnection conn = imageURL.openConnection();
            conn.setUseCaches(false);
            conn.setIfModifiedSince(0L);

            InputStream is = conn.getInputStream();
            FileUtil.copy(is, os);

            value = buffer.toByteArray();
        }
        catch (IOException e)
        {
            Alert.showError(docView.getPanel(), Msg.msg("SISO.cannotLoadFile",
                URLUtil.toLabel(imageURL), MiscUtil.reason(e)));
            return null;
        }

        // Any code other than 3 is encoded as hex, so callers pass only 2 or 3 here.
        if (dataType == 3) // base64Binary
            return Base64.encode(value);
        else // hexBinary
            return Base16.encode(value);
    }

    private boolean setXMLImage(URL imageURL, Element element,
        DocumentView docView)
    {
        ShowStatus.showStatus(Msg.msg("SISO.loadingFile",
            URLUtil.toShortLabel(imageURL, 40)));

        String errorMessage = null;

        // The new element goes into the parent of the selected element, which canSetImage required
        // to be editable; the parent's location is the base for resources the image refers to.
        Element copyXMLElement = element.getParentElement();
        Document doc = element.getDocument();
        URL resourcesWD = copyXMLElement.getLocation();

        // Filled by createEmbeddableImageElement with the resource URLs that must be uploaded
        // before pasting.
        ArrayList resourceURLs = new ArrayList();

        Element srcElement = null;
        try
        {
            srcElement = XMLImageUtil.createEmbeddableImageElement(
                imageURL, doc, resourcesWD, resourceURLs);
        }
        catch (Exception e)
        {
            errorMessage = MiscUtil.reason(e);
        }

        // The status is cleared before any error dialog appears.
        ShowStatus.showStatus("");

        Container anchorComp = docView.getPanel();

        if (errorMessage != null)
        {
            Alert.showError(anchorComp,
                Msg.msg("SISO.cannotLoadFile", URLUtil.toLabel(imageURL),
                errorMessage));
            return false;
        }

        ElementEditor editor = docView.getElementEditor();
        editor.setEditedElement(copyXMLElement);

        Node[] nodes = new Node[] { srcElement };
        if (editor.canPaste(element, element, nodes))
        {
            // The resource list is read in pairs: count/2 is the number of files to copy, and
            // entries 0 and 1 label the first pair, so 4 URLs ask to copy 2 files. Declining the
            // dialog cancels the whole insertion before anything is pasted.
            int count = resourceURLs.size();
            if (count > 0)
            {
                if (JOptionPane.showConfirmDialog(AWTUtil.getDialogAnchor(anchorComp),
                    Msg.msg(msgPrefix()+"confirmCopyOfResources", new Integer(count/2),
                    URLUtil.toLabel((URL) resourceURLs.get(0)),
                    URLUtil.toLabel((URL) resourceURLs.get(1))),
                    Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                {
                    return false;
                }

                URL[] fileURLs = new URL[count];
                resourceURLs.toArray(fileURLs);
                if (! doCopy(fileURLs, docView))
                    return false;
            }

            // The paste happens only after any resources have been uploaded, so a declined or
            // failed upload leaves the document unchanged; the new element is then selected.
            editor.paste(element, element, nodes);
            docView.selectNode(srcElement);
            return true;
        }
        else
        {
            Alert.showError(anchorComp, Msg.msg(msgPrefix()+"operationNotAllowed"));
            return false;
        }
    }
}
