package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.DataTypes;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.ChooseURL;
import com.obdelio.xmledit.guiutil.ShowLog;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.imagetoolkit.ForeignObjectUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmleditapp.vdrive.dialog.UploadDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

/** Set the value of an attribute, of a text element, etc. to a
 * resource selected by the user (using an "Insert Resource"
 * dialog or a file selection dialog).
 *
 * <p>The syntax of the parameter of a "setObject" command is:
 *
 * <blockquote><code>
 * <i>attributeName</i> [<i>dataType</i> [gzip [<i>object</i>]]]
 * </code></blockquote>
 *
 * <p>where:
 * <ul>
 * <li><i>attributeName</i> is the name of an attribute.</li>
 * <li><i>dataType</i> is one of "XML", "anyURI", "base64Binary", "hexBinary".</li>
 * <li>"gzip" specifies that binary data is gzipped before being encoded.</li>
 * <li><i>object</i> is the URL or file name of the object.</li>
 * </ul>
 *
 * <p>"-" may be used for <i>attributeName</i>, <i>dataType</i> and "gzip"
 * to specify no value. When no attribute name is specified, the text of
 * the element is set. When no data type is specified, it is computed
 * from the element and the attribute.
 */
public final class SetObject extends RecordableCommand implements DataTypes {
    /**
     * These fields hold the state parsed by prepareCommand and consumed by doExecuteCommand.
     * element is cleared after execution.
     */
    private Element element;
    private Name attributeName;
    private int dataType;
    private boolean gzip;
    private URL objectURL;
    
    /**
     * These are static, so the last resource directory and the last chosen file are shared by all
     * SetObject instances.
     */
    private static File lastResourceDir = null;
    private static URL lastSelectedURL = null;
    
    /** Constructor. */
    public SetObject() {
    }
    
////////////////////////////////////////////////////////////////////////
// Overriding-RecordableCommand
////////////////////////////////////////////////////////////////////////
    
    public boolean prepareCommand(Gadget gadget, String param,
    int mask, int rank) {
        // Resets every parsed field, because this instance is reused across invocations.
        attributeName = null;
        dataType = 0;
        gzip = false;
        objectURL = null;
        
        DocumentView docView = (DocumentView) gadget;
        
        element = docView.getSelectedElement(false);
        if (element == null)
            return false;
        
        if (param != null) {
            String[] args = StringUtil.splitArguments(param);
            
            // The cases intentionally fall through, parsing the arguments from last to first. Thus
            // four arguments also parse the gzip flag, the data type and the attribute name. More
            // than four arguments, or an empty argument list, fail.
            switch (args.length) {
            case 4: {
            	String arg = args[3];
            	
            	// An explicit object cannot be "-". Only the attribute name, data type and gzip
            	// accept "-".
            	if ("-".equals(arg))
            		return false;
            	else
            		objectURL = FileUtil.urlOrFile(arg);
            }
            case 3: {
                String arg = args[2];
                
                if ("-".equals(arg)) {
                    ;   // Nothing (gzip is false).
                } else if ("gzip".equals(arg)) {
                    this.gzip = true;
                } else {
                    return false;
                }
            }
            case 2: {
                String arg = args[1];
                
                if ("-".equals(arg)) {
                    ;   // Nothing (dataType is computed below).
                } else if ("anyURI".equalsIgnoreCase(arg)) {
                    // These codes are 1 anyURI, 2 hexBinary, 3 base64Binary and 4 XML, matching
                    // canSetObject. 0 means "compute it".
                    this.dataType = 1;
                } else if ("base64Binary".equalsIgnoreCase(arg)) {
                    this.dataType = 3;
                } else if ("hexBinary".equalsIgnoreCase(arg)) {
                    this.dataType = 2;
                } else if ("XML".equalsIgnoreCase(arg)) {
                    this.dataType = 4;
                } else {
                    return false;
                }
            }
            case 1: {
                String arg = args[0];
                
                if ("-".equals(arg)) {
                    ;   // attributeName is null.
                } else {
                    attributeName = Name.fromString(arg);
                    if (attributeName == null)
                        return false;
                }
            }
            break;
            
            default:
                return false;
            }
        }
        
        // Replaces an unspecified data type with the computed one. 0 means the property cannot be
        // set, and preparation fails.
        dataType = canSetObject(element, attributeName, dataType);
        return dataType != 0;
    }
    
    protected Object doExecuteCommand(
    DocumentView docView, String operand, int mask, int rank) {
        boolean status = setObject(objectURL, element, attributeName, dataType, gzip, docView);
        element = null;
        return status ? null : Command.EXECUTION_FAILED;
    }
    
////////////////////////////////////////////////////////////////////////
// Edition.
////////////////////////////////////////////////////////////////////////
    
    /** Returns 0 if the value of <code>attributeName</code> (or the
     * text of <code>element</code> if <code>attributeName</code> is
     * null) <em>cannot</em> be replaced by a resource (or more precisely,
     * by a string denoting the path of a resource) selected by the user.
     *
     * @param element the element being edited.
     * @param attributeName attribute name; null means text.
     * @param dataType 1 (anyURI), 2 (hexBinary), 3 (base64Binary), 4 (XML),
     * or any other value to compute the data type.
     * @return the data type of the edited property, 0 if it cannot be set.
     * See {@link FormUtil#checkDataType}.
     */
    public static int canSetObject(Element element, Name attributeName, int dataType) {
    	URL location = element.getLocation();
    	// An element with no location cannot resolve relative references, so it can never be set.
    	if (location == null)
        	return 0;
        
        // Out-of-range codes (including 0) are delegated to FormUtil.checkDataType.
        if (dataType < 1 || dataType > 4)
            dataType = FormUtil.checkDataType(dataType, element, attributeName);
        
        switch (dataType) {
        case 1:
        case 2:
        case 3:
            return element.isEditable() ? dataType : 0;
            
        // XML replaces the element itself. It is therefore text-only, and it is the parent that
        // must be editable.
        case 4: {
            if (attributeName != null)
                return 0;
            
            Element parent = element.getParentElement();
            return parent != null && parent.isEditable() ? dataType : 0;
        }
        
        default:
            return 0;
        }
    }
    
    /** Replaces the value of <code>attributeName</code>
     * by a resource selected by the user. If <code>attributeName</code>
     * is null up-dates {@linkplain Element#getText text} of
     * <code>element</code>.
     *
     * @param selectedURL URL of object (may be null).
     * @param element the element being edited.
     * @param attributeName attribute name; null means text.
     * @param dataType 1 (anyURI), 2 (hexBinary), 3 (base64Binary), 4 (XML).
     * @param gzip for binary data.
     * @param docView gadget that forwards the action "setObject".
     * @return true if everything went well.
     */
    public static boolean setObject(URL selectedURL, Element element, Name attributeName,	
    int dataType, boolean gzip, DocumentView docView) {
        boolean ok = doSetObject(
            selectedURL, element, attributeName, dataType, gzip, docView);
        
        if (ok) {
            docView.describeUndo(Msg.msg("SO.setObject"));
            
            // In XML mode the element was replaced by a paste, so it has no view left to rebuild.
            if (attributeName == null && dataType != 4) {
                // The text of the element has changed: rebuild its view.
                docView.rebuildView(element);
            }
        }
        
        return ok;
    }
    
    private static boolean doSetObject(URL selectedURL, Element element, Name attributeName,
    int dataType, boolean gzip, DocumentView docView) {
        switch (dataType) {
        case 1: {
            ResourceDialog.Info info = new ResourceDialog.Info();
            
            URL documentURL = element.getLocation();
            String attrQName = null;
            if (attributeName != null) {
                attrQName = attributeName.format(true, element);
            } else {        
                attrQName = element.getName().format(false, element);
            }
            
            // With no object given, the dialog is seeded with the current value resolved against
            // the document. An empty value becomes "???" so that resolution still yields a URL.
            if (selectedURL == null) {
                String selected = null;
                if (attributeName != null)
                    selected = element.getAttribute(attributeName);
                else
                    selected = element.getText();
                
                if (selected == null || (selected=selected.trim()).length() == 0)
                    selected = "???";
                
                try {
                    URL selectedURL2 = new URL(documentURL, selected);
                    selectedURL = selectedURL2;
                } catch (MalformedURLException ex) {
                    selectedURL = null;
                }
                
                if (selectedURL != null) {
                    // Keep selected as it was (don't use
                    // selectedURL.getPath instead).
                    info.referenceAs = selected;
                }
            }
            
            info.srcURL = selectedURL;
            
            ResourceDialog dialog = new ResourceDialog((Component) docView.getPanel());
            dialog.setLastResourceDir(lastResourceDir);
            ResourceDialog.Info newInfo = dialog.getInfo(info, documentURL, attributeName != null,
            attrQName);
            // Saves the directory browsed in the dialog so that the next dialog starts there.
            lastResourceDir = dialog.getLastResourceDir();
            
            if (newInfo != null)
                return setObjectReference(newInfo, element, attributeName, docView);
        } break;
            
        case 2:
        case 3: {
            // Prompts for a file only when the parameter gave no object.
            if (selectedURL == null)
                selectedURL = chooseObject(element, docView);
            
            if (selectedURL != null)
                return setBinaryObject(selectedURL, element, attributeName, dataType, gzip, docView);
        } break;
            
        case 4: {
            if (selectedURL == null)
                selectedURL = chooseObject(element, docView);
            
            if (selectedURL != null)
                return setXMLObject(selectedURL, element, docView);
        } break;
        }
        
        return false;
    }
    
    /** Sets the reference to the resource described by <code>info</code>,
     * after copying the resource if needed.
     *
     * @param info info to use.
     * @param element the element being edited.
     * @param attributeName attribute name; null means text.
     * @param docView gadget that forwards the action "setObject".
     */
    public static boolean setObjectReference(ResourceDialog.Info info,
    Element element, Name attributeName, DocumentView docView) {
        // A reference kept as typed is stored as-is, with no copy. Otherwise the resource is
        // copied first, and the reference is set only if the copy succeeded.
        if (info.referenceAs != null)
            return setObjectValue(info.referenceAs, element, attributeName, docView);
        
        if (!copy(info.srcURL, info.dstURL, docView))
            return false;
        
        return setObjectValue(info.copyTo, element, attributeName, docView);
    }
    
    /** Sets the value of the attribute (or the text of the element)
     * to <code>value</code>.
     *
     * @param value the new value.
     * @param element the element being edited.
     * @param attributeName attribute name; null means text.
     * @param docView gadget that forwards the action "setObject".
     */
    private static boolean setObjectValue(String value, Element element, Name attributeName, DocumentView docView) {
        // Points the shared editor at this element before any check, because canPutAttribute and
        // canSetText apply to the edited element.
        ElementEditor ele = docView.getElementEditor();
        ele.setEditedElement(element);
        
        if (attributeName != null) {
            if (ele.canPutAttribute(attributeName, value)) {
                ele.putAttribute(attributeName, value);
                return true;
            }
        } else {
            if (ele.canSetText(value)) {
                ele.setText(value);
                return true;
            }
        }
        
        com.obdelio.xmledit.guiutil.Alert.showError(docView.getPanel(),
            Msg.msg("SO.operationNotAllowed"));
        
        return false;
    }
    
    /** Copies a resource. When the resources it references can be
     * guessed, these are copied too.
     *
     * @param srcURL resource URL.
     * @param dstURL destination URL.
     * @param docView gadget that forwards the action "setObject".
     */
    private static boolean copy(URL srcURL, URL dstURL, DocumentView docView) {
        // If a resource specification can be guessed, the source is treated as an XML object whose
        // referenced resources are copied too. Otherwise a single source/destination pair is
        // copied.
        XNodeSelector fixSpec = ForeignObjectUtil.guessResourcesSpec(srcURL);
        
        if (fixSpec != null) {
            ShowStatus.showStatus(
                Msg.msg("SO.loadingFile", URLUtil.toShortLabel(srcURL, 40)));
            boolean status = copyXMLObject(srcURL, dstURL, fixSpec, docView);
            ShowStatus.showStatus("");
            return status;
        } else { 
            // The copies arrays hold flat source/destination pairs: even indexes are sources and
            // odd indexes are the matching destinations.
            URL[] copies = new URL[2];
            copies[0] = srcURL;
            copies[1] = dstURL;
            return doCopy(copies, docView);
        }
    }
    
    private static boolean copyXMLObject(URL srcURL, URL dstURL, XNodeSelector fixSpec, DocumentView docView) {
        ArrayList copies = new ArrayList();
        File tmp = null;
        
        try {
            tmp = ForeignObjectUtil.prepareObjectCopy(srcURL, dstURL, fixSpec, copies);
        } catch (Exception ex) {
            com.obdelio.xmledit.guiutil.Alert.showError(docView.getPanel(),
                Msg.msg("SO.cannotLoadFile", URLUtil.toLabel(srcURL), MiscUtil.reason(ex)));
            return false;
        }
        
        // A null temp file means there was nothing to rewrite, so the source is copied directly.
        if (tmp == null)
            return doCopy(new URL[]{srcURL, dstURL}, docView);
        
        URL[] copies2 = new URL[copies.size()];
        copies.toArray(copies2);
        
        boolean status = doCopy(copies2, docView);
        
        // The temp file is deleted whether or not the upload succeeded.
        tmp.delete();
        return status;
    }
    
    private static boolean doCopy(URL[] copies, DocumentView docView) {
        Container parent = docView.getPanel();
        String errMsg = UploadDialog.upload(parent, copies, false, ShowLog.LOG_STATUS);
        if (errMsg != null) {
            com.obdelio.xmledit.guiutil.Alert.showError(parent, errMsg);
            return false;
        }
        return true;
    }
    
    private static URL chooseObject(Element element, DocumentView docView) {
        // Starts from the last chosen file, or from the element's document on first use. Only a
        // confirmed choice is remembered.
        URL initialURL = lastSelectedURL;
        if (lastSelectedURL == null)
            initialURL = element.getLocation();
            
        URL url = ChooseURL.chooseOpenFileURL(docView.getPanel(), initialURL);
        if (url == null)
            return null;
        
        lastSelectedURL = url;
        return url;
    }
    
    public static boolean setBinaryObject(URL srcURL, Element element, Name attributeName,
    int dataType, boolean gzip, DocumentView docView) {
        ShowStatus.showStatus(
            Msg.msg(gzip ? "SO.encodingGzippedFile" : "SO.encodingFile",
                    URLUtil.toShortLabel(srcURL, 40)));
        String value = encodeBinaryObject(srcURL, dataType, gzip, docView);
        ShowStatus.showStatus("");
        
        if (value == null)
            return false;
        
        return setObjectValue(value, element, attributeName, docView);
    }
    
    private static String encodeBinaryObject(URL srcURL, int dataType, boolean gzip, DocumentView docView) {
        byte[] data;
        
        try {
            // When gzip is set, the bytes are compressed before encoding, so the stored value is
            // the encoded gzip stream.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStream out = bout;
            if (gzip)
                out = new GZIPOutputStream(out);
            
            FileUtil.copy(URLUtil.openStream(srcURL, false), out);
            // Reads the buffer only after copying.
            data = bout.toByteArray();
        } catch (IOException ex) {
            com.obdelio.xmledit.guiutil.Alert.showError(docView.getPanel(),
                Msg.msg("SO.cannotLoadFile", URLUtil.toLabel(srcURL), MiscUtil.reason(ex)));
            return null;
        }
        
        // 3 is base64Binary, otherwise hexBinary.
        if (dataType == 3)
            return Base64.encode(data);
        else
            return Base16.encode(data);
    }
    
    /** Replaces <code>element</code> by the XML object loaded from
     * <code>srcURL</code>, after copying the resources it references.
     */
    public static boolean setXMLObject(URL srcURL, Element element, DocumentView docView) {
        ShowStatus.showStatus(Msg.msg("SO.loadingFile", URLUtil.toShortLabel(srcURL, 40)));
        
        // parent is non-null here, because canSetObject accepts XML only for elements with an
        // editable parent.
        Element parent = element.getParentElement();
        XNodeSelector fixSpec = ForeignObjectUtil.guessResourcesSpec(srcURL);
        
        ArrayList copies = new ArrayList();
        Element embedding = null;
        String errMsg = null;
        
        try {
            embedding = ForeignObjectUtil.prepareObjectEmbedding(
            srcURL, element.getDocument(), parent.getLocation(), fixSpec, copies);
        } catch (Exception ex) {
            errMsg = MiscUtil.reason(ex);
        }
        
        ShowStatus.showStatus("");
        
        Container parentComp = docView.getPanel();
        
        if (errMsg != null) {
            com.obdelio.xmledit.guiutil.Alert.showError(parentComp,
                Msg.msg("SO.cannotLoadFile", URLUtil.toLabel(srcURL), errMsg));
            return false;
        }
        
        ElementEditor ele = docView.getElementEditor();
        // The edit is applied to the parent, because the element is replaced by pasting the
        // embedding over it.
        ele.setEditedElement(parent);
        
        Node[] nodes = new Node[1];
        nodes[0] = embedding;
        
        if (ele.canPaste(element, element, nodes)) {
            int copyCount = copies.size();
            // Copies are pairs, so copyCount/2 is the number of resources. The first pair is shown
            // as an example. Declining cancels the whole insertion.
            if (copyCount > 0) {
                int reply = JOptionPane.showConfirmDialog(
                    AWTUtil.getDialogAnchor(parentComp),
                    Msg.msg("SO.confirmCopyOfResources", new Integer(copyCount/2),
                            URLUtil.toLabel((URL) copies.get(0)), URLUtil.toLabel((URL) copies.get(1))),
                    Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION);
                if (reply != 0)
                    return false;
                
                URL[] copies2 = new URL[copyCount];
                copies.toArray(copies2);
                
                if (!doCopy(copies2, docView))
                    return false;
            }
            
            // Pastes only after all resources were copied, so a failed copy leaves the document
            // unchanged.
            ele.paste(element, element, nodes);
            
            docView.selectNode(embedding);
            return true;
        } else {
            com.obdelio.xmledit.guiutil.Alert.showError(parentComp,
                Msg.msg("SO.operationNotAllowed"));
            return false;
        }
    }
}
