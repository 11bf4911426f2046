/*
 * Lets the user choose where converted output goes, adding two save actions that carry a target
 * extension and proposing a default destination derived from the current document's location.
 * prepareCommand clears the extension and the inherited parsing then calls parseAction here. When
 * no template was given, the inherited code asks getDefaultTemplate, and after a successful
 * selection it passes the choice to setDefaultTemplate. Save-mode choices are remembered per
 * document URL, one map for directories and one for files, while open modes fall back to the
 * inherited per-mode memory.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/** Select a file in which something has been converted to.
 * 
 * <p>Same as {@link com.obdelio.xmleditapp.command.SelectFile
 * SelectFile} except that the default template is either:
 * <ul>
 * <li>the URL of the current document + /out/ (in the current directory)</li>
 * <li>or the URL of the current document with a modified extension.</li>
 * </ul>
 */
public class SelectConvertedFile extends SelectFile {
    /**
     * Save directory last chosen for each document, keyed by the document's location URL; written
     * by setDefaultTemplate and read by getDefaultTemplate in directory mode.
     */
    private HashMap docToSaveDir = new HashMap();
    /**
     * Same as docToSaveDir for save-file choices; the file and URL variants of saving share these
     * entries.
     */
    private HashMap docToSaveFile = new HashMap();
    /**
     * Extension given by a *WithExtension= action, without the dot; when null, a changed extension
     * becomes "out".
     */
    private String extension = null;
    
    /** Constructor. */
    public SelectConvertedFile() {
    }
    
////////////////////////////////////////////////////////////////////////
// Overriding-SelectFile
////////////////////////////////////////////////////////////////////////
    
    public boolean prepareCommand(Gadget gadget, String param,
    int mask, int rank) {
        // Cleared before parsing so an extension from an earlier invocation cannot carry over to
        // an action SelectFile handles, or to a null parameter, which never reaches parseAction.
        extension = null;
        return super.prepareCommand(gadget, param, mask, rank);
    }
    
    protected boolean parseAction(DocumentView docView, String param) {
        int len = param.length();
        int k = 0;
        
        if (param.startsWith("saveFileURLWithExtension=")) {
            urlMode = true;
            saveMode = true;
            dirMode = false;
            
            k = param.indexOf(' ');
            if (k < 0)
                k = len;
            if (k > 26)
                extension = param.substring(25, k);
            if (extension == null)
                return false;
        } else if (param.startsWith("saveFileWithExtension=")) {
            urlMode = false;
            saveMode = true;
            dirMode = false;
            
            k = param.indexOf(' ');
            if (k < 0)
                k = len;
            if (k > 23)
                extension = param.substring(22, k);
            if (extension == null)
                return false;
        } else {
            // Every other action, plain saveFile included, goes to SelectFile and extension stays
            // null.
            return super.parseAction(docView, param);
        }
        
        // Text after the first space is an optional template URL; a malformed one rejects the
        // command, and a missing one lets prepareCommand call getDefaultTemplate.
        this.template = null;
        if (k < len) {
            String templateString = param.substring(k).trim();
            if (templateString.length() > 0) {
                try {
                    this.template = new URL(templateString);
                } catch (MalformedURLException ex) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    protected URL getDefaultTemplate(DocumentView docView) {
        if (!saveMode)
            return super.getDefaultTemplate(docView);
        
        // Save defaults derive from the document location, so a document without one gets no
        // template.
        URL docURL = docView.getDocument().getLocation();
        if (docURL == null)
            return null;
        
        URL url = null;
        if (dirMode) {
            url = (URL) docToSaveDir.get(docURL);
            if (url == null) {
                try {
                    // With nothing remembered, proposes the "out/" subdirectory beside the
                    // document: file:/d/doc.xml gives file:/d/out/.
                    url = new URL(URLUtil.getDirectory(docURL), "out/");
                    if (docURL.equals(url))
                        url = null;
                } catch (MalformedURLException ex) {
                }
            }
        } else {
            url = (URL) docToSaveFile.get(docURL);
            // A remembered file is reused unchanged unless an extension was requested; the
            // document URL itself is always given a new extension.
            boolean changeExtension = false;
            if (url == null) {
                url = docURL;
                changeExtension = true;
            } else {
                changeExtension = extension != null;
            }
            
            if (changeExtension) {
                String path = url.getPath();
                if (path == null)
                    return null;
                
                // Up to two extensions are removed before appending: file:/d/doc.xml becomes
                // file:/d/doc.out, and a remembered file:/d/doc.docx.out with extension "pdf"
                // becomes file:/d/doc.pdf.
                path = URLPathUtil.trimExtension(path);
                if (URLPathUtil.extension(path).length() > 0) {
                    // Trim ".docx.out" instead of just ".out".
                    path = URLPathUtil.trimExtension(path);
                }
                path += '.' + (extension == null ? "out" : extension);
                // Rebuilds the URL string from the original protocol, user info, host, port and
                // the new path, passing null for the other components.
                path = URIComponent.joinQuotedComponents(
                    url.getProtocol(),
                    url.getUserInfo(),
                    null,
                    url.getHost(),
                    url.getPort(),
                    path,
                    null, null);
                
                try {
                    url = new URL(path);
                    // A proposal equal to the document's own URL is dropped and null is returned.
                    if (docURL.equals(url))
                        url = null;
                } catch (MalformedURLException ex) {
                    url = null;
                }
            }
        }
        
        return url;
    }
    
    /**
     * Stores a save-mode choice under the document location, in the map matching dirMode, so the
     * next getDefaultTemplate for that document proposes it.
     */
    protected void setDefaultTemplate(DocumentView docView, URL fileURL) {
        if (!saveMode) {
            super.setDefaultTemplate(docView, fileURL);
            return;
        }
        
        URL docURL = docView.getDocument().getLocation();
        if (docURL == null)
            return;
        
        if (dirMode)
            docToSaveDir.put(docURL, fileURL);
        else
            docToSaveFile.put(docURL, fileURL);
    }
}
