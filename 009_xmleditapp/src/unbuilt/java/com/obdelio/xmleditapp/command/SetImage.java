package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.ImageDataTypes;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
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

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

/**
 * Insert or update an image or external object in an element.
 *
 * <p>Data types used by this class:
 * 1 (anyURI), 2 (hexBinary), 3 (base64Binary) and 4 (XML).
 *
 * @see #prepareCommand prepareCommand
 * @see #executeCommand executeCommand
 *
 * @see #setImage setImage
 *
 * <pre>
 * setImage <i>args</i>
 *   //args = propname <i>datatype</i> <i>encode</i> <i>href</i>
 *   //eg &quot;object XML&quot;
 *   //Trailing options can be omitted. Or <i>-</i> can be passed
 *   //instead of an actual value (meaning: use default value).
 *   // 
 *   //<i>propname</i> is the name of the attribute
 *   //containing the image or external object.
 *   //If missing or <i>-</i>, the whole selected element
 *   //is the image or external object.
 *   //
 *   //<i>datatype</i> : anyURI, hexBinary, base64Binary or XML.
 *   //If missing or <i>-</i>, <i>datatype</i> depends upon
 *   //selected element and <i>propname</i>.
 *   //
 *   //<i>encode</i> : use &quot;gzip&quot; to request
 *   //that the binary contents are compressed using gzip.
 *   //Applicable only if <i>datatype</i> is hexBinary
 *   //or base64Binary (ie, ignored in all other cases).
 *   //If missing or <i>-</i>, no compression performed.
 *   //
 *   //<i>href</i> is the URL or file name of the image or
 *   //external object. If it is missing or <i>-</i>, the user
 *   //is asked to choose one.
 * </pre>
 *
 * @see com.obdelio.xmleditapp.command.SetObject
 */
public class SetImage implements ImageDataTypes, Command
{
    /**
     * Get a shared instance of this class.
     */
    public static SetImage getInstance()
    {
        // Lazily created shared instance; not synchronized, so meant to be reached from a single
        // thread such as the AWT event thread.
        if (instance == null)
            instance = new SetImage();

        return instance;
    }

    private static SetImage instance = null;

    /***************************************************************************
     * Interface Command
     **************************************************************************/

    private Element element;
    private Name attributeName;
    private int dataType;
    private boolean gzip;
    private URL imageURL;

    /**
     * Fills the element, attributeName, dataType, gzip and imageURL fields that executeCommand
     * reads, so the two calls must run in pairs on the same instance.
     */
    public boolean prepareCommand(Gadget view, String args, int x, int y)
    {
        element = ((DocumentView) view).getSelectedElement(false);
        if (element == null)
            return false;

        // Reset every field so values from a previous invocation never leak into this one.
        attributeName = null;
        dataType = -1;
        gzip = false;
        imageURL = null;

        if (args != null) {
            String[] argv = StringUtil.splitArguments(args);

            // The cases fall through on purpose: with 4 arguments, all four are parsed from last
            // to first. Any count above 4 is rejected.
            switch (argv.length) {
              case 4:
              {
                  String value = argv[3];

                  try {
                      // href is first tried as an absolute URL, then as an existing local file. If
                      // neither works, imageURL stays null and the user is asked to choose later.
                      imageURL = new URL(value);
                  } catch (MalformedURLException e) {
                      // Not a URL: try it as a file name below.
                  }

                  if (imageURL == null) {
                      File file = new File(value);
                      if (file.isFile())
                          imageURL = FileUtil.fileToURL(file);
                  }
              }
              // Fall through.
              case 3:
              {
                  String value = argv[2];
                  if (!"-".equals(value)) {
                      // Only the exact lowercase word "gzip" is accepted; any other value except
                      // "-" makes the command unavailable.
                      if ("gzip".equals(value))
                          gzip = true;
                      else
                          return false;
                  }
              }
              // Fall through.
              case 2:
              {
                  String value = argv[1];
                  if (!"-".equals(value)) {
                      // Data type names are matched case-insensitively and mapped to the codes 1
                      // to 4 used throughout this class.
                      if ("anyURI".equalsIgnoreCase(value))
                          dataType = 1;
                      else if ("base64Binary".equalsIgnoreCase(value))
                          dataType = 3;
                      else if ("hexBinary".equalsIgnoreCase(value))
                          dataType = 2;
                      else if ("XML".equalsIgnoreCase(value))
                          dataType = 4;
                      else
                          return false;
                  }
              }
              // Fall through.
              case 1:
              {
                  String value = argv[0];
                  if (!"-".equals(value)) {
                      // A name that cannot be parsed disables the command rather than falling back
                      // to the whole element.
                      attributeName = Name.fromString(value);
                      if (attributeName == null)
                          return false;
                  }
              }
              break;
              default:
                  return false;
            }
        }

        // When no data type was given (-1 here), it is inferred from the element and attribute.
        if (dataType < 1 || dataType > 4)
            dataType = ImageViewportVP.checkImageDataType(dataType, element, attributeName);

        return canSetImage(element, attributeName, dataType);
    }

    public Object executeCommand(Gadget view, String args, int x, int y)
    {
        boolean done = setImage(imageURL, element, attributeName, 
                                dataType, gzip, (DocumentView) view);
        // Drop the element reference so the document is not kept alive by the shared instance.
        element = null;
        return (done ? null : EXECUTION_FAILED);
    }

    /***************************************************************************
     * Setting image or external object
     **************************************************************************/

    /**
     * Tells if the given element can contain an image or external object.
     * 
     * @param element the candidate element to check.
     * @param attributeName if not <code>null</code>, then the
     * candidate image/external object is stored in that attribute of 
     * element. Otherwise, it is stored in element itself or, for
     * data type XML, replaces element.
     * @param dataType one of 1 (anyURI), 2 (hexBinary), 3 (base64Binary)
     * or 4 (XML).
     * @return <code>true</code> if yes.
     */
    public boolean canSetImage(Element element, Name attributeName, 
                               int dataType)
    {
        // Without a location there is no base URL to resolve relative references against, so every
        // data type is refused.
        if (element.getLocation() == null)
            // No can do: we need a base URL for resolving relative hrefs.
            return false;

        switch (dataType) {
          case 1: // anyURI
          case 2: // hexBinary
          case 3: // base64Binary
              return element.isEditable();

          case 4: // XML
          {
              // An XML object replaces the whole element, so it cannot be stored in an attribute.
              // Editability is checked on the parent because the parent is what gets modified.
              if (attributeName != null)
                  return false;

              Element parent = element.getParentElement();
              return (parent != null && parent.isEditable());
          }

          default:
              return false;
        }
    }

    /**
     * Insert or update an image or external object into an element.
     *
     * @param srcURL the URL of the image/external object to insert. If
     * <code>null</code>, the user is asked to choose one.
     * @param element the element storing the image. Actually, if attributeName
     * is non-<code>null</code>, the image is stored into that attribute of 
     * element. Otherwise, if dataType is not XML (4), 
     * the image is stored as the text contents of element. And if dataType 
     * is XML (4), the image is an external object which is pasted
     * in place of element.
     * @param attributeName the attribute in which the image is stored.
     * @param dataType one of 1 (anyURI), 2 (hexBinary), 3 (base64Binary)
     * or 4 (XML).
     * @param gzip if dataType is either hexBinary or base64Binary, and
     * gzip is <code>true</code>, then the source image is gzipped before
     * being encoded.
     * @return <code>false</code> on error or user cancellation.
     *
     * @see #canSetImage(Element,Name,int) canSetImage
     */
    public boolean setImage(URL srcURL, Element element, Name attributeName, 
                            int dataType, boolean gzip, DocumentView view)
    {
        boolean done = doSetImage(srcURL, element, attributeName, 
                                  dataType, gzip, view);
        if (done) {
            String msg = Msg.msg(msgPrefix() + "setImage");
            view.describeUndo(msg);

            // Only text content set on the element itself needs a view rebuild.
            if (attributeName == null && dataType != 4) {
                // No need to refresh when image inserted into an attribute
                // or when an external object has been pasted.
                view.rebuildView(element);
            }
        }

        return done;
    }

    /**
     * Prefix of message identifiers used in the default implementation
     * of setImage(). The default value is "SI.".
     * Overriden by subclasses.
     */
    protected String msgPrefix()
    {
        return "SI.";
    }

    /**
     * Stores a reference to, the encoded contents of or an element
     * built from the image, depending on the data type.
     */
    private boolean doSetImage(URL srcURL, Element element, 
                               Name attributeName, int dataType, 
                               boolean gzip, DocumentView view)                       
    {
        switch (dataType) {
          case 1: // anyURI
          {
              boolean asAttribute = (attributeName != null);
              URL baseURL = element.getLocation();
              ResourceDialog resourceDialog = 
                  new ResourceDialog(AWTUtil.getFrame(view.getPanel()));

              ResourceDialog.Info info = new ResourceDialog.Info();
              // With no source given, the current value is resolved against the document location
              // and, if it resolves, offered as the dialog's default reference.
              if (srcURL == null) {
                  // Is there a reference value ?
                  String ref = (asAttribute ? 
                                element.getAttribute(attributeName) :
                                element.getText());

                  if (ref != null) {
                      ref = ref.trim();

                      try {
                          // A relative ref such as "img/a.png" resolves against baseURL; an
                          // absolute one is used unchanged.
                          srcURL = new URL(baseURL, ref);
                      } catch (MalformedURLException e) {
                      }
                  }

                  // If ref could be resolved, let's use it as a suggestion.
                  if (srcURL != null)
                      info.referenceAs = ref;
              }

              info.srcURL = srcURL;

              info = 
                  resourceDialog.getInfo(info, baseURL, asAttribute, 
                                         (asAttribute ? 
                                          attributeName.format(true, element) :
                                          element.getName().format(false, element)));
              if (info == null)
                  return false;

              // A null referenceAs means the user asked for the file to be copied; the stored
              // reference is then info.copyTo, and only after the copy succeeds.
              if (info.referenceAs != null) {
                  // Store the reference as the attribute/element value.
                  return setImageValue(info.referenceAs, element, attributeName, 
                                       view);
              } else {
                  // Copy the source image.
                  if (copy(info.srcURL, info.dstURL, view)) {
                      // Copy succeeds. Store the reference
                      // as the attribute/element value.
                      return setImageValue(info.copyTo, element, attributeName, 
                                           view);
                  }
              }

              break;
          }

          case 2: // hexBinary
          case 3: // base64Binary
          {
              if (srcURL == null)
                  // Let the user choose the source image.
                  srcURL = chooseImage(element, view);
                  
              if (srcURL != null)
                  return setBinaryImage(srcURL, element, attributeName, 
                                        dataType, gzip, view);
              break;
          }

          case 4: // XML
          {
              if (srcURL == null)
                  // Let the user choose the source image.
                  srcURL = chooseImage(element, view);
                  
              if (srcURL != null)
                  return setXMLImage(srcURL, element, view);
              break;
          }

          default:
              break;
        }

        return false;
    }

    /**
     * Called when an image reference is stored into an attribute or an element. 
     */
    private boolean setImageValue(String value, Element element, 
                                  Name attributeName, DocumentView view)
    {
        ElementEditor editor = view.getElementEditor();
        // The editor must target this element before the can/put checks, because they apply to the
        // edited element.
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

        Frame frame = AWTUtil.getFrame(view.getPanel());

        CommonDialog.showError(frame, 
                               Msg.msg(msgPrefix() + "operationNotAllowed"));

        return false;
    }

    /**
     * Copy the given source URL to the given destination URL.
     */
    private boolean copy(URL srcURL, URL dstURL, DocumentView view)
    {
        // XML images may pull in resources they enclose, so they go through copyXMLImage instead
        // of a single two-URL copy.
        if (XMLImageUtil.isXMLImage(srcURL)) {
            // Might take a few seconds.
            CommonDialog.showStatus(Msg.msg("SISO.loadingFile", 
                                            URLUtil.toShortLabel(srcURL, 40)));

            boolean done = copyXMLImage(srcURL, dstURL, view);

            CommonDialog.showStatus("");

            return done;

        } else {
            // doCopy takes a flat array of URLs in pairs: even index is the source, the next index
            // is its destination.
            URL[] copyFrom = new URL[2];
            copyFrom[0] = srcURL;
            copyFrom[1] = dstURL;
            return doCopy(copyFrom, view);
        }
    }

    private boolean copyXMLImage(URL srcURL, URL dstURL, DocumentView view)
    {
        ArrayList enclosedResources = new ArrayList();

        File tempFile;

        try {
            tempFile = 
                XMLImageUtil.createCopiableImageFile(srcURL, dstURL, 
                                                     enclosedResources);
        } catch (Exception e) {
            Frame frame = AWTUtil.getFrame(view.getPanel());

            CommonDialog.showError(frame, 
                                   Msg.msg("SISO.cannotLoadFile", 
                                           URLUtil.toLabel(srcURL),
                                           MiscUtil.reason(e)));

            return false;
        }

        // A null temp file means there are no enclosed resources to rewrite, so the plain
        // source-to-destination pair is copied.
        if (tempFile == null) {
            // Copy the source file as is.

            URL[] copyFrom = new URL[2];
            copyFrom[0] = srcURL;
            copyFrom[1] = dstURL;
            return doCopy(copyFrom, view);
        }

        // enclosedResources holds source/destination pairs, the same layout doCopy expects.
        URL[] copyFrom = new URL[enclosedResources.size()];
        enclosedResources.toArray(copyFrom);

        boolean done = doCopy(copyFrom, view);
        // The temp file is deleted whether or not the upload succeeded.
        tempFile.delete();

        return done;
    }

    private static boolean doCopy(URL[] copyFrom, DocumentView view)
    {
        Frame frame = AWTUtil.getFrame(view.getPanel());

        UploadDialog uploadDialog = new UploadDialog(frame);

        uploadDialog.setMessageLog(CommonDialog.LOG_STATUS);

        String errmsg = uploadDialog.upload(copyFrom);

        if (errmsg != null) {
            CommonDialog.showError(frame, errmsg);
            return false;
        }

        return true;
    }
        
    private static URL chooseImage(Element element, DocumentView view)
    {
        // Browsing starts where the previous choice was made, which is shared by all instances;
        // otherwise it starts at the element's location.
        URL base = (lastSelectedURL != null ?
                    lastSelectedURL : 
                    element.getLocation());

        Frame frame = AWTUtil.getFrame(view.getPanel());
        URL url = CommonDialog.chooseOpenFileURL(frame, base);
        if (url == null)
            return null;

        lastSelectedURL = url;

        return url;
    }

    // Not null when something was selected last time.
    private static URL lastSelectedURL = null;

    private boolean setBinaryImage(URL srcURL, Element element, 
                                   Name attributeName, int dataType, 
                                   boolean gzip, DocumentView view)
    {
        // Might take a few seconds.
        CommonDialog.showStatus(Msg.msg((gzip ? 
                                         "SISO.encodingGzippedFile" : 
                                         "SISO.encodingFile"), 
                                        URLUtil.toShortLabel(srcURL, 40)));

        String value = encodeBinaryImage(srcURL, dataType, gzip, view);

        CommonDialog.showStatus("");

        if (value == null)
            return false;

        return setImageValue(value, element, attributeName, view);
    }
            
    private String encodeBinaryImage(URL srcURL, int dataType, 
                                     boolean gzip, DocumentView view)
    {
        byte[] binaryContent;

        try {
            ByteArrayOutputStream bytearray = new ByteArrayOutputStream();

            OutputStream output = bytearray;
            if (gzip) {
                // The gzip stream wraps the byte array stream, so the compressed bytes collect in
                // bytearray.
                output = new GZIPOutputStream(output);
            }

            URLConnection con = srcURL.openConnection();
            con.setAllowUserInteraction(true);
            // Caching is turned off so the current contents are read, not a stale copy.
            con.setUseCaches(false);
            con.setIfModifiedSince(0L);

            FileUtil.copy(con.getInputStream(), output);
            output.close();

            binaryContent = bytearray.toByteArray();
        } catch (IOException e) {
            Frame frame = AWTUtil.getFrame(view.getPanel());

            CommonDialog.showError(frame, 
                                   Msg.msg("SISO.cannotLoadFile", 
                                           URLUtil.toLabel(srcURL), 
                                           MiscUtil.reason(e)));
            return null;
        }

        // Any type other than 3 is encoded as hexBinary (Base16).
        if (dataType == 3) // base64Binary
            return Base64.encode(binaryContent);
        else
            return Base16.encode(binaryContent);
    }

    private boolean setXMLImage(URL srcURL, Element element, DocumentView view)
    {
        // Might take a few seconds.
        CommonDialog.showStatus(Msg.msg("SISO.loadingFile", 
                                        URLUtil.toShortLabel(srcURL, 40)));

        String errmsg = null;

        // The image element is pasted in place of element,
        // hence the parent is the edited element.
        Element parent = element.getParentElement();

        ArrayList enclosedResources = new ArrayList();
        Element imageElement = null;

        try {
            imageElement = 
                XMLImageUtil.createEmbeddableImageElement(srcURL, element.getDocument(),
                                                          parent.getLocation(),
                                                          enclosedResources);

        } catch (Exception e) {
            errmsg = MiscUtil.reason(e);
        }

        CommonDialog.showStatus("");

        Frame frame = AWTUtil.getFrame(view.getPanel());

        if (errmsg != null) {
            CommonDialog.showError(frame, 
                                   Msg.msg("SISO.cannotLoadFile", 
                                           URLUtil.toLabel(srcURL), errmsg));
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        // Pasting replaces a child, so the edited element is the parent, not element itself.
        editor.setEditedElement(parent);

        Node[] clipboard = new Node[1];
        clipboard[0] = imageElement;

        if (editor.canPaste(element, element, clipboard)) {
            // Copy of the enclosed resources (if any).
            int count = enclosedResources.size();
            if (count > 0) {
                // The list holds source/destination pairs, so count/2 is the number of resources.
                // Entries 0 and 1 are the first pair shown as an example, e.g. 6 entries means 3
                // resources.
                String msg = 
                    Msg.msg(msgPrefix() + "confirmCopyOfResources", 
                            new Integer(count/2),
                            URLUtil.toLabel((URL) enclosedResources.get(0)),
                            URLUtil.toLabel((URL) enclosedResources.get(1)));

                int answer = 
                    JOptionPane.showConfirmDialog(frame, msg,
                                                  Msg.msg("confirm"),
                                                  JOptionPane.OK_CANCEL_OPTION);
                // If the user cancels or the copy fails, nothing is pasted, so the document is
                // left unchanged.
                if (answer != JOptionPane.OK_OPTION)
                    return false;

                URL[] copyFrom = new URL[count];
                enclosedResources.toArray(copyFrom);

                if (!doCopy(copyFrom, view))
                    return false;
            }

            // Insert the image element.
            editor.paste(element, element, clipboard);
            view.selectNode(imageElement);

            return true;

        } else {
            CommonDialog.showError(frame, 
                                   Msg.msg(msgPrefix() + "operationNotAllowed"));
            return false;
        }
    }
}
