/*
 * Fills an element's text or one of its attributes from an external resource, or pastes the root
 * of a loaded XML document at the element. prepare parses up to four arguments into fields: the
 * attribute name or "-" for text content, the resource type, "-" or "gzip", and a URL. doExecute
 * hands those fields to setObject. canSetObject settles the resource type and turns it into
 * UNSPECIFIED when the target cannot be edited, which makes prepare refuse. doSetObject then
 * branches on the type: anyURI goes through ResourceDialog and may copy a file, the binary types
 * encode a file's bytes as text, and XML parses a file and pastes its root.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public final class SetObject extends RecordableCommand
{
    // Arguments

    private Element element;
    /**
     * Null means the element's text content is the target instead of an attribute.
     */
    private Name attributeName;
    private ResourceType resourceType;
    /**
     * Null until a URL argument is given; doSetObject then asks the user through a dialog or file
     * chooser.
     */
    private URL objectURL;
    private boolean gzip;

    // Command

    public SetObject()
    {
    }

    public boolean prepare(DocumentView view,
                           String arguments, int x, int y)
    {
        // Every field is reset so that a shorter argument list, or none, never reuses values from
        // an earlier prepare.
        attributeName = null;
        resourceType = ResourceType.UNSPECIFIED;
        gzip = false;
        objectURL = null;

        element = view.getSelectedElement(false);
        if (element == null) {
            return false;
        }

        if (arguments != null) {
            String[] args = StringUtil.splitArguments(arguments);

            // Each case falls through to the smaller counts, so the arguments are read from last
            // to first. For "href base64Binary gzip pic.png", case 4 sets objectURL, case 3 sets
            // gzip, case 2 sets BASE64_BINARY and case 1 sets attributeName to href. Any count
            // other than one to four is refused.
            switch (args.length) {
            case 4:
                String a4 = args[3];
                // In the fourth position "-" is rejected rather than meaning "ask", so that
                // position must hold an actual location.
                if ("-".equals(a4)) {
                    return false;
                } else {
                    objectURL = URLUtil.urlOrFile(a4);
                }
                /* FALLTHROUGH */

            case 3:
                String a3 = args[2];
                if ("-".equals(a3)) {
                    gzip = false;
                } else if ("gzip".equals(a3)) {
                    gzip = true;
                } else {
                    return false;
                }
                /* FALLTHROUGH */

            case 2:
                String a2 = args[1];
                // "-" leaves the type UNSPECIFIED, so canSetObject takes it from
                // FormUtil.getResourceType for this element and attribute.
                if ("-".equals(a2)) {
                    // Ask for object type.
                } else if ("anyURI".equalsIgnoreCase(a2)) {
                    resourceType = ResourceType.ANY_URI;
                } else if ("base64Binary".equalsIgnoreCase(a2)) {
                    resourceType = ResourceType.BASE64_BINARY;
                } else if ("hexBinary".equalsIgnoreCase(a2)) {
                    resourceType = ResourceType.HEX_BINARY;
                } else if ("XML".equalsIgnoreCase(a2)) {
                    resourceType = ResourceType.XML;
                } else {
                    return false;
                }
                /* FALLTHROUGH */

            case 1:
                String a1 = args[0];
                if ("-".equals(a1)) {
                    // Work on element's content.
                } else {
                    // A name that Name.fromString cannot parse, returned as null, refuses the
                    // command.
                    attributeName = Name.fromString(a1);
                    if (attributeName == null) {
                        return false;
                    }
                }
                break;

            default:
                return false;
            }
        }

        // An explicit type can still be refused here, for example XML combined with an attribute
        // name.
        resourceType = canSetObject(element, attributeName, resourceType);
        return (resourceType != ResourceType.UNSPECIFIED);
    }

    protected Object doExecute(DocumentView view,
                               String arguments, int x, int y)
    {
        boolean ok = setObject(objectURL, element, attributeName,
                               resourceType, gzip, view);
        // Only element is cleared after running. The other fields keep their values until the next
        // prepare resets them.
        element = null;
        return (ok ? null : EXECUTION_FAILED);
    }

    // Utilities

    public static ResourceType canSetObject(Element element,
                                            Name attributeName,
                                            ResourceType resourceType)
    {
        // Every type is refused when the element has no base URL, which the anyURI branch uses to
        // resolve and label references.
        if (element.getBaseURL() == null) {
            return ResourceType.UNSPECIFIED;
        }

        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = FormUtil.getResourceType(element, attributeName);
        }

        // The URI and binary types write into the element itself, so they need the element to be
        // editable. XML pastes at the element within its parent, so it needs an editable parent
        // and no attribute target.
        switch (resourceType) {
        case ANY_URI:
        case HEX_BINARY:
        case BASE64_BINARY:
            resourceType = (element.isEditable() ?
                            resourceType : ResourceType.UNSPECIFIED);
            break;

        case XML:
            if (attributeName != null) {
                resourceType = ResourceType.UNSPECIFIED;
            } else {
                Element parent = element.getParentElement();
                resourceType = ((parent != null && parent.isEditable()) ?
                                resourceType : ResourceType.UNSPECIFIED);
            }
            break;

        default:
            resourceType = ResourceType.UNSPECIFIED;
            break;
        }

        return resourceType;
    }

    public static boolean setObject(URL objectURL, // may be null
                                    Element element, Name attributeName,
                                    ResourceType resourceType,
                                    boolean gzip, DocumentView view)
    {
        boolean ok = doSetObject(objectURL, element, attributeName,
                                 resourceType, gzip,
                                 view);

        if (ok) {
            // A change to text content, meaning no attribute and a non-XML type, redraws the
            // element. The XML path selects the pasted node itself instead.
            view.describeUndo(Msg.msg("SO.setObject"));

            if (attributeName == null && resourceType != ResourceType.XML) {
                view.rebuildView(element);
            }
        }

        return ok;
    }

    private static boolean doSetObject(URL objectURL,
                                       Element element, Name attributeName,
                                       ResourceType resourceType,
                                       boolean gzip,
                                       DocumentView view)
    {
        switch (resourceType) {
        case ANY_URI:
            {
                ResourceDialog.Info info = new ResourceDialog.Info();

                URL baseURL = element.getBaseURL();
                boolean isAttribute = (attributeName != null);
                String elementName = (isAttribute ?
                                      attributeName.format(true, element) :
                                      element.getName().format(false, element));

                if (objectURL == null) {
                    String value = (isAttribute ?
                                    element.getAttribute(attributeName) :
                                    element.getText());

                    // The assignment trims the value inside the condition. A missing or blank
                    // value becomes "???" so that new URL(baseURL, value) can still resolve to a
                    // location for the dialog to show.
                    if (value == null || (value=value.trim()).length() == 0) {
                        value = "???";
                    }

                    try {
                        objectURL = new URL(baseURL, value);
                    } catch (MalformedURLException e) {
                    }

                    // referenceAs is preset only when the current value resolved. When objectURL
                    // came from the arguments it stays unset.
                    if (objectURL != null) {
                        info.referenceAs = value;
                    }
                }

                info.srcURL = objectURL;

                ResourceDialog resourceDialog;
                resourceDialog = new ResourceDialog(view.getPanel());

                // A null result from the dialog falls through to the break and yields false with
                // no edit.
                info = resourceDialog.getInfo(info, baseURL,
                                              isAttribute, elementName);
                if (info != null) {
                    return setObjectReference(info,
                                              element, attributeName,
                                              view);
                }
            }
            break;

        case HEX_BINARY:
        case BASE64_BINARY:
            // The file chooser is shown only when no URL argument was given. A null choice ends
            // with false.
            if (objectURL == null) {
                objectURL = chooseObject(element, view);
            }

            if (objectURL != null) {
                return setBinaryObject(objectURL,
                                       element, attributeName, resourceType,
                                       gzip, view);
            }
            break;

        case XML:
            if (objectURL == null) {
                objectURL = chooseObject(element, view);
            }

            if (objectURL != null) {
                return setXMLObject(objectURL, element, view);
            }
            break;

        default:
            break;
        }

        return false;
    }

    private static URL chooseObject(Element element, DocumentView view)
    {
        URL startingURL = null;

        // The last chosen URL is remembered per document, keyed by the document's source URL, and
        // becomes the chooser's starting point. A document without a source URL starts the chooser
        // at null and records nothing.
        URL documentURL = (element.getDocument() == null ?
                           null : element.getDocument().getSourceURL());
        if (documentURL != null) {
            startingURL = Preferences.getPreferences().
                getURLEntry("lastSelectedURLForDocument",
                            documentURL, documentURL);
        }

        URL objectURL = ChooseURL.
            chooseOpenFileURL(view.getPanel(), startingURL, null);
        if (objectURL == null) {
            return null;
        }

        if (documentURL != null) {
            Preferences.getPreferences().
                putURLEntry("lastSelectedURLForDocument",
                            documentURL, objectURL, 10);
        }

        return objectURL;
    }

    public static boolean setObjectReference(ResourceDialog.Info info,
                                             Element element,
                                             Name attributeName,
                                             DocumentView view)
    {
        // With referenceAs set, only the reference text is written and no file is copied.
        // Otherwise srcURL is copied to dstURL, after confirmation if dstURL already exists, and
        // then copyTo is written.
        if (info.referenceAs != null) {
            return setObjectValue(info.referenceAs,
                                  element, attributeName,
                                  view);
        }

        if (URLUtil.exists(info.dstURL)) {
            if (!Alert.
                confirm(view.getPanel(),
                        Msg.msg("SO.overwriteFile",
                                URLUtil.toLabel(info.dstURL)))) {
                return false;
            }
        }

        if (!copy(info.srcURL, info.dstURL, view)) {
            return false;
        }

        return setObjectValue(info.copyTo, element, attributeName, view);
    }

    private static boolean copy(URL srcURL, URL dstURL, DocumentView view)
    {
        // execute returns an error message, or null on success. A non-null message is shown to the
        // user and stops the reference from being written.
        FileTransfer transfer = new FileTransfer(srcURL, dstURL, null, 0,
                                                 FileTransfer.Label.UPLOAD);
        Container parent = view.getPanel();

        String error = transfer.execute(parent, 1000, FileTransfer.LOG_NAME);
        if (error != null) {
            Alert.showError(parent, error);
            return false;
        }

        return true;
    }

    private static boolean setObjectValue(String objectValue,
                                          Element element, Name attributeName,
                                          DocumentView view)
    {
        ElementEditor elementEditor = view.getElementEditor();
        // The editor must be pointed at the element before canPutAttribute or canSetText, because
        // those checks apply to the element being edited.
        elementEditor.setEditedElement(element);

        if (attributeName != null) {
            if (elementEditor.canPutAttribute(attributeName, objectValue)) {
                elementEditor.putAttribute(attributeName, objectValue);
                return true;
            }
        } else {
            if (elementEditor.canSetText(objectValue)) {
                elementEditor.setText(objectValue);
                return true;
            }
        }

        // Reached only when the editor's check refuses the value. Nothing has been changed at that
        // point.
        Alert.showError(view.getPanel(), Msg.msg("SO.operationNotAllowed"));
        return false;
    }

    public static boolean setBinaryObject(URL objectURL,
                                          Element element, Name attributeName,
                                          ResourceType resourceType,
                                          boolean gzip, DocumentView view)
    {
        String msg; 
        if (gzip) {
            msg = Msg.msg("SO.encodingGzippedFile",
                          URLUtil.toShortLabel(objectURL, 40));
        } else {
            msg = Msg.msg("SO.encodingFile",
                          URLUtil.toShortLabel(objectURL, 40));
        }

        // The status line shows progress only while the file is read and encoded. It is cleared on
        // both success and failure.
        ShowStatus.showStatus(msg);
        String objectValue = encodeBinaryObject(objectURL, resourceType,
                                                gzip, view);
        ShowStatus.showStatus("");

        if (objectValue == null) {
            return false;
        }

        return setObjectValue(objectValue, element, attributeName, view);
    }

    private static String encodeBinaryObject(URL objectURL,
                                             ResourceType resourceType,
                                             boolean gzip, DocumentView view)
    { 
        byte[] bytes;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream os = baos;
            // With gzip set, the bytes are compressed as they pass through, so the encoded text
            // holds the compressed form.
            if (gzip) {
                os = new GZIPOutputStream(os);
            }
            FileUtil.copyBytes(URLUtil.openStreamNoCache(objectURL), os);
            bytes = baos.toByteArray();
        } catch (IOException e) {
            Alert.showError(view.getPanel(),
                            Msg.msg("SO.cannotLoadFile",
                                    URLUtil.toLabel(objectURL),
                                    ThrowableUtil.reason(e)));
            return null;
        }

        // Any type other than BASE64_BINARY, which here means HEX_BINARY, uses Base16. For
        // example, 3 bytes become 4 Base64 characters or 6 hex characters.
        String objectValue = ((resourceType == ResourceType.BASE64_BINARY) ?
                              Base64.encode(bytes) : Base16.encode(bytes));
        return objectValue;
    }

    public static boolean setXMLObject(URL objectURL,
                                       Element element, DocumentView view)
    {
        Document objectDocument = null;
        Element objectElement = null;

        ShowStatus.showStatus(Msg.msg("SO.loadingFile",
                              URLUtil.toShortLabel(objectURL, 40)));
        Container parent = view.getPanel();
        objectDocument = LoadDocument.load(objectURL, 1, null, parent);
        if (objectDocument != null) {
            objectElement = objectDocument.getRootElement();
            // The root is detached from its loaded document before it is pasted into this one.
            objectDocument.removeChild(objectElement);
        }
        ShowStatus.showStatus("");

        if (objectElement == null) {
            return false;
        }

        ElementEditor elementEditor = view.getElementEditor();
        // The parent is edited because the element itself is passed as both ends of the paste
        // range.
        elementEditor.setEditedElement(element.getParentElement());

        Node[] nodes = {objectElement};
        if (elementEditor.canPaste(element, element, nodes)) {
            elementEditor.paste(element, element, nodes);
            view.selectNode(objectElement);
            return true;
        }

        Alert.showError(parent, Msg.msg("SO.operationNotAllowed"));
        return false;
    }

}
