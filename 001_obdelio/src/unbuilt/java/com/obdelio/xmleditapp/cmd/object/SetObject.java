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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public final class SetObject extends RecordableCommand
{
    // Command arguments (all optional, "-" meaning unspecified):
    // [1] The name of the attribute that must be set. When unspecified, the
    //     element itself is set.
    // [2] The kind of resource: anyURI, base64Binary, hexBinary or XML.
    //     When unspecified, the kind is derived from the schema information.
    // [3] The keyword 'gzip' to gzip a binary object before encoding it.
    // [4] The URL or file name of the object. "-" is not allowed here.
    // Command description:
    // Set the object associated with the current element.
    // e.g:
    //   object
    //   object - anyURI
    //   object - XML - C:\Temp\dial.xml
    //   object src base64Binary - C:\Temp\photo.jpg

    // Used by doExecute().
    private Element element;
    private Name attributeName;
    private ResourceType resourceType;
    private boolean gzip;
    private URL objectURL;

    @Override
    public boolean prepare(
        DocumentView docView, String arguments,
        int startOffset, int endOffset)
    {
        // Every call starts from defaults, so nothing left over from an earlier invocation leaks
        // into this one.
        attributeName = null;
        resourceType = ResourceType.UNSPECIFIED;
        gzip = false;
        objectURL = null;

        // Nothing can be set without a selected element; returning false disables the command.
        element = docView.getSelectedElement(false);
        if (element == null) {
            return false;
        }

        if (arguments != null) {
            String args[] = StringUtil.splitArguments(arguments);
            // The cases fall through on purpose: with N arguments, case N parses the last one and
            // then each earlier one in turn. More than four arguments is invalid.
            switch (args.length) {
              case 4:
                  String arg = args[3];
                  // The URL argument is the only one where "-" is rejected, since there is no
                  // sensible default for it.
                  if ("-".equals(arg)) // Invalid.
                      return false;
                  objectURL = URLUtil.urlOrFile(arg);
                  // Fall through.
              case 3:
                  arg = args[2];
                  if ("-".equals(arg))
                      ; // No action.
                  else if ("gzip".equals(arg))
                      gzip = true;
                  else // Invalid.
                      return false;
                  // Fall through.
              case 2:
                  arg = args[1];
                  if ("-".equals(arg))
                      ; // No action.
                  else if ("anyURI".equalsIgnoreCase(arg))
                      resourceType = ResourceType.ANY_URI;
                  else if ("base64Binary".equalsIgnoreCase(arg))
                      resourceType = ResourceType.BASE64_BINARY;
                  else if ("hexBinary".equalsIgnoreCase(arg))
                      resourceType = ResourceType.HEX_BINARY;
                  else if ("XML".equalsIgnoreCase(arg))
                      resourceType = ResourceType.XML;
                  else // Invalid.
                      return false;
                  // Fall through.
              case 1:
                  arg = args[0];
                  if ("-".equals(arg))
                      ; // No action.
                  else {
                      attributeName = Name.fromString(arg);
                      if (attributeName == null) // Invalid.
                          return false;
                  }
                  break;
              default:
                  return false;
            }
        }

        // An explicit kind still goes through canSetObject, so a kind the element cannot accept,
        // or a read-only element, makes prepare fail.
        resourceType = canSetObject(
            element, attributeName, resourceType);
        return resourceType != ResourceType.UNSPECIFIED;
    }

    @Override
    protected Object doExecute(
        DocumentView docView, String arguments, int startOffset, int endOffset)
    {
        // objectURL may be null here; the user is then prompted to pick the object.
        boolean yes = setObject(
            objectURL, element, attributeName, resourceType, gzip, docView);

        // Memory management.
        element = null;

        // The element reference is cleared before returning so that the command does not keep the
        // document alive.
        return yes ? null : EXECUTION_FAILED;
    }

    /**
     * Checks whether (and how) an object can be set as resource associated
     * with element and (possibly) with one of its attributes.
     *
     * @param element the element to check. Cannot be null.
     *
     * @param attributeName the attribute to check. null when element itself
     * is to be checked.
     *
     * @param resourceType the resource kind to assume. Pass UNSPECIFIED when
     * the resource kind must be derived from the schema information.
     *
     * @return the resource kind when an object can be set as resource;
     * UNSPECIFIED otherwise.
     */
    public static ResourceType canSetObject(
        Element element, Name attributeName, ResourceType resourceType)
    {
        // Without a base URL, relative references could not be resolved and the file chooser would
        // have no context.
        if (element.getBaseURL() == null) {
            // Object base URL is necessary to resolve relative URLs.
            return ResourceType.UNSPECIFIED;
        }

        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = FormUtil.getResourceType(element, attributeName);
        }

        switch (resourceType) {
          case ANY_URI:
          case HEX_BINARY:
          case BASE64_BINARY:
              // Binary data and URI references are written into the element or its attribute, so
              // the element itself must be editable.
              return element.isEditable() ? resourceType
                  : ResourceType.UNSPECIFIED;

          case XML:
              // XML replaces the whole element, so it needs no attribute and needs an editable
              // parent to hold the replacement.
              Element parent;
              return attributeName == null &&
                    (parent = element.getParentElement()) != null &&
                     parent.isEditable() ?
                  resourceType : ResourceType.UNSPECIFIED;
        }

        return ResourceType.UNSPECIFIED;
    }

    /**
     * Sets an object as resource associated with element and (possibly)
     * with one of its attributes.
     *
     * @param url the URL of the object. null when the object URL must be
     * selected by the user.
     *
     * @param element the element to modify. Cannot be null.
     *
     * @param attributeName the attribute to modify. null when element itself
     * is to be modified.
     *
     * @param kind the resource kind to assume.
     *
     * @param gzip whether own copy of a binary object must be gzipped.
     * Ignored when kind is not base64Binary or hexBinary.
     *
     * @return true when object has been actually set as resource; false
     * otherwise. (Note that url can be null; doSetObject() must prompt the
     * user to select an object then.)
     */
    public static boolean setObject(
        URL url, Element element, Name attributeName,
        ResourceType kind, boolean gzip, DocumentView docView)
    {
        boolean yes = doSetObject(
            url, element, attributeName, kind, gzip, docView);
        if (yes) {
            docView.describeUndo(Msg.msg("SO.setObject"));

            // Setting the content of an element (not an attribute) changes how it is rendered, so
            // its view is rebuilt. For XML the replacement node is already selected, and the old
            // element is gone.
            if (attributeName == null && kind != ResourceType.XML) {
                docView.rebuildView(element);
            }
        }

        return yes;
    }

    private static boolean doSetObject(
        URL url, Element element, Name attributeName,
        ResourceType kind, boolean gzip, DocumentView docView)
    {
        switch (kind) {
          case ANY_URI:
              ResourceDialog.Info info = new ResourceDialog.Info();

              URL baseURL = element.getBaseURL();
              boolean setAttributeElment = (attributeName != null);
              String quotedName;
              if (setAttributeElment)
                  quotedName = attributeName.format(true, element);
              else
                  quotedName = element.getName().format(false, element);

              // With no URL given, the dialog is prefilled with the current reference resolved
              // against the base URL. An empty or missing reference becomes "???" so that the
              // dialog still gets a URL to show.
              if (url == null) {
                  String reference = (setAttributeElment ?
                      element.getAttribute(attributeName) : element.getText());
                  if (reference == null || (reference=reference.trim()).length()==0)
                      reference = "???";

                  // A reference that cannot be parsed just leaves url null; the dialog then opens
                  // without a source.
                  try {
                      url = new URL(baseURL, reference);
                  } catch (MalformedURLException e) {
                  }

                  // referenceAs is set only when the prefilled URL was resolved from the existing
                  // reference, so keeping it rewrites that same reference.
                  if (url != null)
                      info.referenceAs = reference;
              }

              info.srcURL = url;

              ResourceDialog dialog =
            		  new ResourceDialog(docView.getPanel());
              // A null Info means the user cancelled, which falls through to returning false.
              info = dialog.getInfo(info, baseURL, setAttributeElment,
                  quotedName);
            
              if (info != null) {
                  return setObjectReference(info, element, attributeName, docView);
              }
              break;

          case HEX_BINARY:
          case BASE64_BINARY:
              if (url == null) {
                  url = chooseObject(element, docView);
              }

              if (url != null) {
                  return setBinaryObject(url, element, attributeName, kind,
                      gzip, docView);
              }
              break;

          case XML:
              if (url == null) {
                  url = chooseObject(element, docView);
              }

              if (url != null) {
                  return setXMLObject(url, element, docView);
              }
              break;
        }

        return false;
    }

    private static URL chooseObject(Element element, DocumentView docView)
    {
        URL initialURL = null;

        // The last chosen URL is remembered per document. A document with no source URL gets no
        // remembered starting point and stores nothing.
        URL documentURL = element.getDocument() == null ? null :
        	element.getDocument().getSourceURL();
        if (documentURL != null) {
            Preferences prefs = Preferences.getPreferences();
            initialURL = prefs.getURLEntry(
                "lastSelectedURLForDocument",
                documentURL, documentURL);
        }

        URL url = ChooseURL.chooseOpenFileURL(
            docView.getPanel(), initialURL, null);
        if (url == null) {
            return null;
        }

        if (documentURL != null) {
            // Store url for later reuse.
            Preferences prefs = Preferences.getPreferences();
            // Stored for later reuse; the last argument 10 is passed through unchanged to
            // putURLEntry.
            prefs.putURLEntry("lastSelectedURLForDocument",
                documentURL, url, 10);
        }

        return url;
    }

    /**
     * Sets an object as resource associated with element and (possibly)
     * with one of its attributes.
     *
     * @param info the object to import (and possibly copy) and corresponding
     * relative URL to use as resource value. Cannot be null.
     *
     * @param element the element to modify. Cannot be null.
     *
     * @param attributeName the attribute to modify. null when element itself
     * is to be modified.
     *
     * @return true when resource has been actually set; false when resource
     * has not been set.
     */
    public static boolean setObjectReference(
        ResourceDialog.Info info, Element element,
        Name attributeName, DocumentView docView)
    {
        // A non-null referenceAs means the chosen object is used where it is; otherwise it is
        // first copied to dstURL and copyTo becomes the value.
        if (info.referenceAs != null) {
            return setObjectValue(info.referenceAs, element, attributeName,
                docView);
        } else {
            // An existing destination is overwritten only after the user confirms; declining
            // aborts the whole operation.
            if (URLUtil.exists(info.dstURL)) {
                boolean overwrite = Alert.confirm(
                    docView.getPanel(),
                    Msg.msg("SO.overwriteFile",
                        URLUtil.toLabel(info.dstURL)));
                if (!overwrite) {
                    return false;
                }
            }

            if (!copy(info.srcURL, info.dstURL, docView)) {
                return false;
            }
            return setObjectValue(info.copyTo, element, attributeName, docView);
        }
    }

    private static boolean copy(URL srcURL, URL dstURL, 
    	DocumentView docView)
    {
        FileTransfer transfer = new FileTransfer(srcURL, dstURL, null,
                0, FileTransfer.Label.UPLOAD);

        Container panel = docView.getPanel();
        // A null status means success; any other value is an error message shown to the user.
        String status = transfer.execute(panel, 1000, 
        		FileTransfer.LOG_NAME);
        if (status != null) {
            Alert.showError(panel, status);
            return false;
        } else {
            return true;
        }
    }

    private static boolean setObjectValue(String value,
        Element element, Name attributeName, DocumentView docView)
    {
        ElementEditor editor = docView.getElementEditor();
        editor.setEditedElement(element);

        if (attributeName != null) {
            if (editor.canPutAttribute(attributeName, value)) {
                editor.putAttribute(attributeName, value);
                return true;
            }
        } else {
            if (editor.canSetText(value)) {
                editor.setText(value);
                return true;
            }
        }

        // Reached only when the editor refuses the value, for instance because the schema does not
        // allow it.
        Alert.showError(docView.getPanel(),
            Msg.msg("SO.operationNotAllowed"));
        return false;
    }

    /**
     * Sets a binary file as resource associated with an element and (possibly)
     * with one of its attributes.
     *
     * @param url the URL of the binary file b64-encode or hex-encode and
     * use as resource value. Cannot be null.
     *
     * @param element the element to modify. Cannot be null.
     *
     * @param attributeName the attribute to modify. null when element itself
     * is to be modified.
     *
     * @param kind the resource kind to use. Must be HEX_BINARY or
     * BASE64_BINARY.
     *
     * @param gzip whether the binary file must be gzipped.
     *
     * @return true when resource has been actually set; false when resource
     * has not been set.
     */
    public static boolean setBinaryObject(
        URL url, Element element, Name attributeName,
        ResourceType kind, boolean gzip, DocumentView docView)
    {
        // Encode the file as base64 or hex.

        String value;

        String statusText;
        if (gzip)
            statusText = Msg.msg("SO.encodingGzippedFile",
                URLUtil.toShortLabel(url, 40));
        else
            statusText = Msg.msg("SO.encodingFile",
                URLUtil.toShortLabel(url, 40));

        Container panel = docView.getPanel();
        // The status message is shown only while encoding and is cleared afterwards, whether
        // encoding succeeded or failed.
        ShowStatus.showStatus(panel, statusText);
        value = encodeBinaryObject(url, kind, gzip, docView);
        ShowStatus.showStatus(panel, "");

        if (value == null) {
            return false;
        }

        return setObjectValue(value, element, attributeName, docView);
    }

    private static String encodeBinaryObject(URL url,
    	ResourceType kind, boolean gzip, DocumentView docView)
    {
        byte bytes[];

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            OutputStream os = baos;
            // The file is gzipped before encoding, so the resulting Base64 or hex text encodes the
            // compressed bytes.
            if (gzip) {
                os = new GZIPOutputStream(os);
            }

            try {
                InputStream is = URLUtil.openStreamNoCache(url);
                try {
                    FileUtil.copyBytes(is, os);
                } finally {
                    is.close();
                }
            } finally {
                os.close();
            }

            // The bytes are read from baos after copyBytes returns; the GZIP trailer is included
            // only if the stream was closed by then.
            bytes = baos.toByteArray();
        } catch (IOException e) {
            Alert.showError(docView.getPanel(),
                Msg.msg("SO.cannotLoadFile", URLUtil.toLabel(url),
                    ThrowableUtil.reason(e)));
            return null;
        }

        String value;

        if (kind == ResourceType.BASE64_BINARY) {
            value = Base64.encode(bytes);
        } else {
            value = Base16.encode(bytes);
        }

        return value;
    }
    
    /**
     * Replaces an element by the root element of an XML file.
     *
     * @param url the URL of the XML file that will be loaded and use as
     * resource value. Cannot be null.
     *
     * @param element the element to replace. Cannot be null.
     *
     * @return true when resource has been actually set; false when resource
     * has not been set.
     */
    public static boolean setXMLObject(URL url, Element element,
    	DocumentView docView)
    {
        Element obj = null;

        Container panel = docView.getPanel();
        ShowStatus.showStatus(
            panel, Msg.msg("SO.loadingFile", URLUtil.toShortLabel(url, 40)));

        Container container = docView.getPanel();
        // Any load failure yields null, which is reported as a simple false.
        Document objDoc =
            LoadDocument.load(url, 1, null, container);
        if (objDoc != null) {
            obj = objDoc.getRootElement();
            // The root is detached from its loaded document so that it can be pasted into this
            // one.
            objDoc.removeChild(obj);
        }

        ShowStatus.showStatus(panel, "");

        if (obj == null) {
            return false;
        }

        ElementEditor editor = docView.getElementEditor();
        // The parent is edited because element itself gets replaced.
        editor.setEditedElement(element.getParentElement());

        Node nodes[] = { obj };
        // Pasting with element as both bounds replaces exactly that one element with the loaded
        // root.
        if (editor.canPaste(element, element, nodes)) {
            editor.paste(element, element, nodes);
            
            // The new node is selected because the old element no longer exists in the document.
            docView.selectNode(obj);
            
            return true;
            
        } else {
            Alert.showError(container,
                Msg.msg("SO.operationNotAllowed"));
            return false;
        }
    }
}
