/*
 * Pastes the clipboard image as a new element built from an element template chosen by the command
 * parameter. prepare finds the template, caches its text form and checks that the inner PasteCmd
 * could paste it. doExecute copies the template and finds the text or attribute whose value starts
 * with image-URI:. It writes the clipboard image to a temporary file named after that URI, lets
 * the user place the file through a ResourceDialog, then pastes the copy's text through PasteCmd.
 * prepare must run first, because it sets elementTemplate, which doExecute and saveImage read.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.object.ResourceDialog;
import com.obdelio.xmleditapp.cmd.object.SetObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

/**
 * Command <em>paste image as</em>.
 *
 */
public final class PasteImageAs extends RecordableCommand
{
    public PasteImageAs()
    {
        // Keyed by template identity, not equality, so each template instance gets its own cached
        // text.
        templateToPastable =
            new 
            IdentityHashMap<ElementTemplate,String>();
    }

    /**
     * elementTemplate is cleared first so that a failed prepare leaves no stale template. Returns
     * false if there is no document, no clipboard image or no template for parameter; otherwise
     * returns whatever PasteCmd.prepare says about pasting the template text.
     */
    public boolean prepare(DocumentView view, String parameter, 
                           int x, int y)
    {
        elementTemplate = null;

        Document doc = view.getDocument();
        if (doc == null) return false;

        if (! ClipboardUtil.hasImage()) return false;

        elementTemplate = FormatTextAs.getElementTemplate(doc, parameter);
        if (elementTemplate == null) return false;

        // Cache the text form of each element template.
        String paste = templateToPastable.get(elementTemplate);
        if (paste == null) {
            // Convert the element template to text (just like if we were 
            // going to execute a paste as command).
            Element elem = elementTemplate.copyElement();
            paste = FormatTextAs.toString(elem);

            templateToPastable.put(elementTemplate, paste);
        }

        // Actually prepares paste.
        return pasteCmd.prepare(view, pasteParameter(parameter, paste),
                                x, y);
    }

    /**
     * Keeps the part of parameter before the first #template( marker, trimmed, then adds a space
     * and the template text: "after #template(x)" with text "<p/>" gives "after <p/>". The marker
     * must be present; without it indexOf returns -1 and substring throws.
     */
    private static String pasteParameter(String parameter, String templateText)
    {
        StringBuilder builder = new StringBuilder();

        int i = parameter.indexOf("#template(");
        assert i >= 0;

        builder.append(parameter.substring(0, i).trim());
        builder.append(' ');
        builder.append(templateText);

        return builder.toString();
    }

    @Override
    protected Object doExecute(DocumentView view, String parameter,
                               int x, int y)
    {
        // Works on a fresh copy: the holder found below points into it, and it is formatted as the
        // pasted text at the end.
        Element element = elementTemplate.copyElement();

        Attribute holder = findVariableHolder(element);
        if (holder == null) {
            Alert.showError(
                view.getPanel(), 
                Msg.msg("PIA.noVariable", elementTemplate.getTitle()));
            return EXECUTION_FAILED;
        }

        // The value may still begin with blanks that followed the prefix, as in "image-URI:
        // a.png", so it is trimmed before use as a URI.
        holder.value = holder.value.trim();

        File tempFile = saveImage(view, holder.value);
        if (tempFile == null) return EXECUTION_FAILED;

        Element parentElement = null;

        MarkManager markManager = view.getMarkManager();

        // The parent element is the base for relative paths in copyImage: the selected node's
        // parent, else the caret node's parent, else the root element.
        NodeMark selection = markManager.getSelected();
        if (selection != null)
            parentElement = selection.getNode().getParentElement();
        else {
            TextLocation dot = markManager.getDot();
            if (dot != null)
                parentElement = dot.getNode().getParentElement();
        }

        if (parentElement == null)
            parentElement = view.getDocument().getRootElement();

        boolean imageCopied = copyImage(view, tempFile, holder, parentElement);

        // Deleted whichever way copyImage ended; the file only served as the source URL for the
        // dialog.
        tempFile.delete();

        if (! imageCopied)
            return EXECUTION_FAILED;

        // Formatted now rather than taken from the cache, because holder.element, part of this
        // copy, has gone through SetObject.setObjectReference.
        String pasteArgs = pasteParameter(
            parameter, FormatTextAs.toString(element));
        if (! pasteCmd.prepare(view, pasteArgs, x, y)) {
            Alert.showError(
                view.getPanel(), 
                Msg.msg("PAA.cannotExecute", "paste "+ pasteArgs)); 
            return EXECUTION_FAILED;
        }

        pasteCmd.doExecute(view, pasteArgs, x, y);

        return null;
    }

    // Searches the specified Element for a text or an attribute starting
    // with "image-URI:".
    private static Attribute findVariableHolder(Element element)
    {
        // Checks the element's own text, then its attributes, then child elements depth-first, and
        // the first match wins. The result is a new Attribute: its name is null for text or is the
        // attribute's name, and its value is what follows the prefix. A prefix with nothing after
        // it is skipped.
        String s = element.getText();
        if (s != null) {
            s = s.trim();
            if (s.startsWith(VAR_PREFIX)) {
                s = s.substring(VAR_PREFIX_LENGTH);
                if (s.length() > 0)
                    return new Attribute(element, null, s);
            }
        }

        for (Iterator i = element.getAttributes(); i.hasNext(); ) {
            Attribute attr = (Attribute) i.next();
            String value = attr.value.trim();
            if (attr.value.startsWith(VAR_PREFIX)) {
                value = value.substring(VAR_PREFIX_LENGTH);
                if (value.length() > 0)
                    return new Attribute(element, attr.name, value);
            }
        }

        Node child = element.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Attribute attr = findVariableHolder((Element) child);
                if (attr != null)
                    return attr;
            }
            child = child.getNextSibling();
        }

        return null;
    }

    /**
     * Names the temp file after the URI's base name, split at its first dot: "img/shot.png" gives
     * prefix "shot", suffix ".png" and format "png". Each failure shows an alert and returns null.
     */
    private File saveImage(DocumentView view, String uri)
    {
        String baseName = null, ext = null;

        String uriBaseName = URIComponent.getBaseName(uri);
        if (uriBaseName != null) {
            int i = uriBaseName.indexOf('.');
            // Needs a non-empty name before the dot and text after it, so ".png" and "shot." are
            // both unusable.
            if (i > 0 && i+1 < uriBaseName.length()) {
                baseName = uriBaseName.substring(0, i);
                ext = uriBaseName.substring(i+1);
            }
        }

        if (ext == null) {
            Alert.showError(
                view.getPanel(), 
                Msg.msg("PIA.unusableVariable", "image-URI:"+ uri,
                        elementTemplate.getTitle()));
            return null;
        }

        java.awt.Image image = ClipboardUtil.getImage();
        if (image == null) {
            Alert.showError(view.getPanel(), Msg.msg("PIA.noImage"));
            return null;
        }

        File file = null;

        try {
            // File.createTempFile rejects prefixes shorter than three characters, so "ab.png"
            // fails here and is reported.
            file = File.createTempFile(baseName, "."+ ext);
        } catch (Exception e) {
            Alert.showError(
                view.getPanel(), 
                Msg.msg("PIA.cannotCreateTempFile", ThrowableUtil.reason(e)));
            return null;
        }

        // ImageIO knows these formats as jpeg and tiff; other extensions are used lowercased.
        String format;
        if (ext.equalsIgnoreCase("jpg")) {
            format = "jpeg";
        } else if (ext.equalsIgnoreCase("tif")) {
            format = "tiff";
        } else {
            format = ext.toLowerCase();
        }

        // Only PNG keeps an alpha channel; every other format is written as RGB.
        int bitsPerPixel = BufferedImage.TYPE_INT_RGB;
        if ("png".equals(format))
            bitsPerPixel = BufferedImage.TYPE_INT_ARGB;

        java.awt.Image im = image;
        if (! (im instanceof BufferedImage &&
               ((BufferedImage) im).getType() == bitsPerPixel)) {
            im = AWTUtil.toBufferedImage(im, bitsPerPixel);
        }

        try {
            // A false return means ImageIO has no writer for the format; it is turned into an
            // exception so both failures share one alert.
            if (! ImageIO.write((BufferedImage) im, format, file))
                throw new RuntimeException(
                    "\""+ format +"\", unsupported image format");
        } catch (Exception e) {
            Alert.showError(
                view.getPanel(), 
                Msg.msg("PIA.cannotSaveImageFile", file, 
                        ThrowableUtil.reason(e)));
            return null;
        }

        return file;
    }

    /**
     * Offers the temp file through ResourceDialog. The destination is pre-filled with its quoted
     * name, prefixed by the directory last chosen for this document base URL, or else by the
     * parent path of the holder's URI. Returns false if the dialog yields null.
     */
    private boolean copyImage(DocumentView view, File tempFile, 
                              Attribute holder, Element parentElement)
    {
        // Convert tempFile to file: URI.
        ResourceDialog.Info info = new ResourceDialog.Info();

        info.srcURL = FileUtil.fileToURL(tempFile);
        info.copyTo = URIComponent.quotePath(tempFile.getName());

        // Prefix info.copyTo with a relative path (if possible and 
        // reasonable).
        String relPath = null;

        URL baseURL = parentElement.getBaseURL();
        if (baseURL != null)
            relPath = docURLToSavePath.get(baseURL);

        if (relPath == null) {
            relPath = URIComponent.getRawParentPath(holder.value);
        }

        if (relPath != null)
            info.copyTo = relPath + info.copyTo;

        boolean isAttr = (holder.name != null);

        String what = isAttr ? 
            holder.name.format(true, parentElement) :// ns-aware
            holder.element.getName().format(false, parentElement);

        info = new ResourceDialog(view.getPanel()).getInfo(
            info, baseURL, isAttr, what);
        if (info == null) return false;

        // Remembers the chosen directory per base URL for the next paste; nothing is stored when
        // the document has no base URL.
        if (info.copyTo != null) {
            relPath = URIComponent.getRawParentPath(info.copyTo);
            if (relPath != null && baseURL != null)
                docURLToSavePath.put(baseURL, relPath);
        }

        return SetObject.setObjectReference(
            info, holder.element, holder.name, view);
    }

    private ElementTemplate elementTemplate;
    private final PasteCmd pasteCmd = new PasteCmd();

    private final IdentityHashMap<ElementTemplate, String>
        templateToPastable;

    /**
     * Last directory chosen in the dialog, per document base URL.
     */
    private final HashMap<URL, String> docURLToSavePath =
        new HashMap<URL, String>();

    private static final String VAR_PREFIX = "image-URI:";
    private static final int VAR_PREFIX_LENGTH = VAR_PREFIX.length();
}
