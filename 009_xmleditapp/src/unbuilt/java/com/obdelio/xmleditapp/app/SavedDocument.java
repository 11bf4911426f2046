/*
 * Saves a Document by first writing it to a temporary local file and then passing source and
 * destination URL pairs to the abstract copy method, which subclasses implement. initialize() or
 * initialize(URL) must run before update(), because update() saves to the url field that they set.
 * A save to a different directory goes through several steps. It collects the references the
 * document holds (inclusions and the attributes or elements picked by DocumentResource paths) and
 * lets the user choose an action for each in a dialog. It then rewrites the references in memory,
 * serializes, copies the document with the resources to be copied, and restores the old references
 * if the copy fails. The UploadInvoker callbacks report copy progress in the application status
 * line.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.XIncluderUtil;
import com.obdelio.xmledit.imagetoolkit.XMLImageUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Log;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;
import com.obdelio.xmleditapp.spreadsheet.SpreadsheetHelper;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.structformat.StructuredFormatException;
import com.obdelio.xmleditapp.upload.Upload;
import com.obdelio.xmleditapp.upload.UploadDialog;
import com.obdelio.xmleditapp.upload.UploadInvoker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Document which is saved to a temporary local file and then copied
 * to its destination URL.
 */
public abstract class SavedDocument
    implements UploadInvoker
{
    /**
     * Stores the collaborators only; url stays null until one of the initialize methods runs.
     */
    protected SavedDocument(App app, Document document, 
                            StructuredFormat structuredFormat, 
                            Configuration configuration)
    {
        this.app = app;
        this.document = document;
        this.structuredFormat = structuredFormat;
        this.configuration = configuration;
    }

    protected App app;
    protected Document document;
    // StructuredFormat-based format or null.
    protected StructuredFormat structuredFormat;
    protected Configuration configuration;
    /**
     * Destination used by update(). initialize() sets it to the document's current location;
     * initialize(URL) sets it only after the document and its resources were saved and copied
     * successfully.
     */
    protected URL url = null;
    // Set to false when the document has been successfully updated.
    protected boolean firstUpdate = true;

    /**
     * Empty hook; this class holds no resource that needs releasing.
     */
    public void dispose()
    {
    }

    /**
     * Adopts the document's current location as the destination without writing anything, and
     * always returns true.
     */
    public boolean initialize()
    {
        url = document.getLocation();
        return true;
    }

    /**
     * Save-as to url. Returns false when the user cancels the resource dialog, when serialization
     * fails, or when the copy fails. Only on success do the document location and this.url change.
     */
    public boolean initialize(URL url)
    {
        URL oldURL = document.getLocation();
        // Optional list of XPath-declared references, used as the second source of references; it
        // is null when the document declares none.
        DocumentResource[] documentResources =
            (DocumentResource[]) document.getProperty("DOCUMENT_RESOURCES");
        ArrayList list = new ArrayList();

        // When both URLs share a directory, relative references still resolve to the same files,
        // so nothing is collected and the plain save branch below is taken.
        if (!URLUtil.getDirectory(oldURL, true).equals(
                 URLUtil.getDirectory(url, true)))
        {
            getResourceInfo1(oldURL, url, document, list);

            if (documentResources != null)
            {
                getResourceInfo2(oldURL, url, document, documentResources, list);
            }
        }

        // count stays 0 and resources stays null when no reference was collected.
        int count = list.size();
        ResourceInfo[] resources = null;

        if (count > 0)
        {
            resources = new ResourceInfo[count];
            list.toArray(resources);
            // A null result means the dialog was canceled; the method returns before the document
            // is modified.
            resources = editResources(resources, oldURL, url);

            if (resources == null)
            {
                return false;
            }

            // The dialog result is re-expanded to every grouped reference, so the count can differ
            // from the collected one; an empty result falls through to the plain save branch.
            count = resources.length;
        }

        if (count > 0)
        {
            // The references are rewritten in the model before serializing, so the saved file
            // holds the new locations. modified tells whether at least one reference text changed.
            boolean modified = updateReferences(resources, false, url);
            // The serialization runs with the rewritten references; null means it failed and the
            // error has already been shown.
            File tmpFile = doSaveDocument(document, url);

            if (tmpFile == null)
            {
                // When saving fails after the references were rewritten, the original references
                // are put back, and the undo history is cleared if the document has an undo
                // manager.
                if (modified)
                {
                    updateReferences(resources, true, url);

                    UndoManager undoManager = (UndoManager)
                        document.getProperty("UNDO_MANAGER");

                    if (undoManager != null)
                    {
                        undoManager.reset();
                    }
                }

                return false;
            }

            // Copies the temporary document file together with every resource marked for copying;
            // the temporary file is deleted whatever the outcome.
            boolean copyOk = copyAllFiles(tmpFile, resources, url);

            tmpFile.delete();

            // On a failed copy the in-memory references return to their old values. On success
            // they keep the new values, which match the file just written. In both cases the undo
            // history is cleared.
            if (modified)
            {
                if (!copyOk)
                {
                    // Restore the original references.
                    updateReferences(resources, true, url);
                }

                UndoManager undoManager = (UndoManager)
                    document.getProperty("UNDO_MANAGER");

                if (undoManager != null)
                {
                    undoManager.reset();
                }
            }

            if (!copyOk)
            {
                return false;
            }

            // The location changes only after a successful copy, so a failed save-as leaves the
            // document pointing at its old URL.
            document.putLocationInfo(url.toExternalForm(), false);
            this.url = url;

            // Reference text and inclusion info were changed directly in the model, so each
            // DocumentView among the listeners rebuilds from the root element; other listeners are
            // left alone.
            if (modified)
            {
                Element rootElement = document.getRootElement();

                // The count and the lookup use the same boolean flag, so the indices stay
                // consistent.
                for (int i = 0, n = document.getDocumentListenerCount(true);
                     i < n; ++i)
                {
                    DocumentListener dl = document.getDocumentListener(i, true);

                    // Rebuild the XML view.
                    if (dl instanceof DocumentView)
                    {
                        ((DocumentView) dl).rebuildView(rootElement);
                    }
                }
            }

            return true;
        }
        else
        {
            // No reference needs handling: a plain serialize-and-copy to url.
            if (!saveDocument(document, url))
            {
                return false;
            }

            document.putLocationInfo(url.toExternalForm(), false);
            this.url = url;

            return true;
        }
    }

    /**
     * Scan for "new style" references.
     */
    private static final void getResourceInfo1(final URL oldURL, final URL saveURL,
                                               Document document,
                                               final ArrayList list)
    {
        // The protocol flags and roots are computed once here rather than for every inclusion
        // found during the traversal.
        final boolean oldURLIsFile = "file".equals(oldURL.getProtocol());
        final boolean saveURLIsFile = "file".equals(saveURL.getProtocol());

        final String oldRoot = URLUtil.getRoot(oldURL, true).toExternalForm();
        final String saveRoot = URLUtil.getRoot(saveURL, true).toExternalForm();

        // Each element that carries INCLUSION_INFO marks the top of included content. After such
        // an element is recorded, its subtree is skipped, so inclusions nested inside it are not
        // collected here.
        Traversal.traverse
        (
            document.getRootElement(),
            new Traversal.HandlerBase()
            {
                public Object enterElement(Element element)
                {
                    InclusionInfo inclusion =
                        (InclusionInfo) element.getProperty("INCLUSION_INFO");

                    if (inclusion != null)
                    {
                        boolean isXInclude = inclusion.isXInclude();
                        
                        // XIncludes are always recorded; other inclusions are recorded only when
                        // they are not DTD modules.
                        if (isXInclude || !inclusion.isDTDModule())
                        {
                            // Exclusion: we do not handle external DTD or
                            // entity subsets.
                            
                            String href = inclusion.getSystemId();
                            // The system id is resolved against the base of the including context,
                            // not against the included element's own location.
                            URL base = inclusion.getParentBase(element);
                            
                            LocationInfo locationInfo =
                                (LocationInfo) element.getProperty("LOCATION_INFO");
                            
                            // The LOCATION_INFO text is kept as a second reference, so
                            // updateReferences can rewrite it together with the system id.
                            String xpHref;
                                
                            if (locationInfo != null)
                            {
                                xpHref = locationInfo.getLocation();
                            }
                            else
                            {
                                xpHref = null;
                            }
                                
                            // Only includedElement is passed, so updateReferences treats this
                            // entry as an inclusion; the declared action is 0.
                            addResourceInfo(null, null, element, isXInclude,
                                            href, base, xpHref, 0,
                                            oldURL, oldURLIsFile, oldRoot,
                                            saveURL, saveURLIsFile, saveRoot,
                                            list);
                            
                            // Do not traverse this document fragment or external
                            // entity.
                            return Traversal.LEAVE_ELEMENT;
                        }
                    }
                    
                    // Continue with children, if any.
                    return null;
                }
            }
        );
    }

    /**
     * Scan for "old style" references.
     */
    private static final void getResourceInfo2(final URL oldURL, final URL saveURL,
                                               Document document,
                                               final DocumentResource[] resources,
                                               ArrayList list)
    {
        // Same precomputation as in getResourceInfo1, done once for all the declared resources.
        final boolean oldURLIsFile = "file".equals(oldURL.getProtocol());
        final boolean saveURLIsFile = "file".equals(saveURL.getProtocol());

        final String oldRoot = URLUtil.getRoot(oldURL, true).toExternalForm();
        final String saveRoot = URLUtil.getRoot(saveURL, true).toExternalForm();

        // Each DocumentResource's XPath is evaluated against the whole document, and its declared
        // action is carried into each match.
        for (int i = 0; i < resources.length; ++i)
        {
            DocumentResource resource = resources[i];
            XNode[] nodes = resource.getPath().select(document);
            int action = resource.getAction();

            for (int j = 0; j < nodes.length; ++j)
            {
                XNode node = nodes[j];
                Attribute attr = null;
                Element element = null;
                URL base = null;
                String href = null;

                if (node instanceof Attribute)
                {
                    attr = (Attribute) node;

                    // A reference inside included content belongs to another file and is not
                    // rewritten from here.
                    if (!insideDocumentEntity(attr.element))
                    {
                        continue;
                    }

                    // The href resolves against the location the owning element was loaded from.
                    href = attr.value;
                    base = attr.element.getLocation();
                }
                else if (node instanceof Element)
                {
                    element = (Element) node;

                    if (!insideDocumentEntity(element))
                    {
                        continue;
                    }

                    // For an element match the reference is its text content.
                    href = element.getText();
                    base = element.getLocation();
                }

                // Surrounding whitespace is dropped and a blank reference counts as absent. Nodes
                // that are neither attributes nor elements also leave href null and are skipped.
                if (href != null)
                {
                    href = href.trim();

                    if (href.length() == 0)
                    {
                        href = null;
                    }
                }

                if (href != null)
                {
                    addResourceInfo(attr, element, null, /*isXInclude=*/false,
                                    href, base, /*xpHref=*/null, action,
                                    oldURL, oldURLIsFile, oldRoot,
                                    saveURL, saveURLIsFile, saveRoot,
                                    list);
                }
            }
        }
    }

    /**
     * Walks from the element itself up through its ancestors. It returns false as soon as any of
     * them carries INCLUSION_INFO, and true once the walk passes the root.
     */
    private static final boolean insideDocumentEntity(Element element)
    {
        for (Element e = element; e != null; e = e.getParentElement())
        {
            if (e.hasProperty("INCLUSION_INFO"))
            {
                // Element "belongs" to an external entity or to a document
                // fragment.
                return false;
            }
        }

        return true;
    }

    /**
     * Turns one reference into a ResourceInfo with a suggested action and a proposed new reference
     * text. Example: old document file:/a/doc.xml, save URL file:/b/doc.xml, href "img/x.png". The
     * href resolves to file:/a/img/x.png and is relative. Both roots match, so newRef becomes a
     * path relative to the save URL. With action 0 the suggestion is first 1, then 2, because
     * /a/img/x.png lies under /a/.
     */
    static final void addResourceInfo(
        Attribute attr, Element element, 
        Element includedElement, boolean isXInclude,
        String href, URL base, String xpHref, int action,
        URL oldURL, boolean oldURLIsFile, String oldRoot,
        URL saveURL, boolean saveURLIsFile, String saveRoot,
        ArrayList list)
    {
        int suggestedAction = -1;
        String newRef = null;
        String xpNewRef = null;
        
        URL url = null;
        boolean isAbsolute = true;

        try
        {
            // A href without a scheme fails here, which is how a relative reference is detected.
            url = new URL(href);
        }
        catch (MalformedURLException ignored)
        {
        }
        
        if (url == null)
        {
            isAbsolute = false;

            try
            {
                url = new URL(base, href);
            }
            catch (MalformedURLException ignored)
            {
            }
        }

        // A reference that cannot be resolved, or that names a directory (path ending in "/"), is
        // still listed, but with action 0 and no new reference.
        if (url == null || url.getPath().endsWith("/"))
        {
            list.add(new ResourceInfo(attr, element, includedElement,
                                      isXInclude, href, xpHref, 
                                      0, 
                                      newRef, xpNewRef));
            return;
        }

        // Suggested action follows the declared action, if any
        // (2 means that the resource is copied).
        switch (action)
        {
            case 1:
                {
                    suggestedAction = 1;
                    break;
                }

            case 2:
                {
                    suggestedAction = 2;
                    break;
                }
        }

        // An absolute reference keeps its text as the new reference; the LOCATION_INFO counterpart
        // is reduced to the raw base name.
        if (isAbsolute)
        {
            newRef = url.toExternalForm();
            xpNewRef = URLUtil.getRawBaseName(url);

            // Local file saved to a non-file: URL -> copied.
            if ("file".equals(url.getProtocol()) && !saveURLIsFile)
            {
                suggestedAction = 2;
            }
            else if (action == 0)
            {
                suggestedAction = 1;
            }
        }
        else
        {
            // The LOCATION_INFO counterpart of a relative reference keeps the original href text.
            xpNewRef = href;

            if (oldRoot.equals(saveRoot))
            {
                // Same root: the reference is made relative to the save URL.

                newRef = URLUtil.getRelativeRawPath(url, saveURL);

                if (action == 0)
                {
                    suggestedAction = 1;

                    // This branch is reached only for relative references, so the test always
                    // passes here.
                    if (!isAbsolute)
                    {
                        String oldPath = oldURL.getPath();
                        int pos = oldPath.lastIndexOf('/');

                        // oldPath is cut to the old document's directory including its trailing
                        // slash, so "/a/" matches "/a/img/x.png" but not "/ab/x.png".
                        if (pos >= 0)
                        {
                            oldPath = oldPath.substring(0, pos + 1);

                            // Resource inside the directory of the document
                            // => copied.
                            if (url.getPath().startsWith(oldPath))
                            {
                                suggestedAction = 2;
                            }
                        }
                    }
                }
            }
            else
            {
                // Different root: the reference is made absolute.
    
                newRef = url.toExternalForm();

                // Local file saved to a non-file: URL -> copied.
                if ("file".equals(url.getProtocol()) && !saveURLIsFile)
                {
                    suggestedAction = 2;
                }
                else if (action == 0)
                {
                    suggestedAction = 2;
                }
            }
        }

        list.add(new ResourceInfo(attr, element, includedElement,
                                  isXInclude, href, xpHref,
                                  suggestedAction, newRef, xpNewRef));
    } 

    // Replace the references by their new locations or, when reverse is
    // true, restore the original references. Return true if at least one
    // reference was changed.
    // Note: this method may change ResourceInfo.newLocation2.
    private boolean updateReferences(ResourceInfo[] refs, boolean reverse,
                                     URL saveURL)
    {
        // Set as soon as one reference is written, so the caller knows whether the model changed
        // and needs a restore or a view rebuild.
        boolean modified = false;

        for (int i = 0; i < refs.length; ++i)
        {
            ResourceInfo ref = refs[i];

            String old;
            String newer;
            String oldLocation;

            // Forward moves location to newLocation. Reverse moves newLocation back to location
            // and restores LOCATION_INFO from location2.
            if (!reverse)
            {
                old = ref.location;
                newer = ref.newLocation;
                oldLocation = null;
            }
            else
            {
                old = ref.newLocation;
                newer = ref.location;
                oldLocation = ref.location2;
            }

            // References whose text does not change are skipped and do not set modified.
            if (newer.equals(old))
            {
                // Location is unchanged.
                continue;
            }

            // Callers in this class give each entry exactly one of attribute, element or
            // includedElement, which picks how the new text is written.
            if (ref.attribute != null)
            {
                ref.attribute.element.putAttribute(ref.attribute.name, newer);
            }
            else if (ref.element != null)
            {
                ref.element.setText(newer);
            }
            else 
            {
                InclusionInfo inclusion = (InclusionInfo)
                    ref.includedElement.getProperty("INCLUSION_INFO");

                // For an inclusion the system id is always rewritten. LOCATION_INFO is rewritten
                // only when the element already has it, using the second reference kept for it.
                inclusion.setSystemId(newer);

                if (ref.includedElement.hasProperty("LOCATION_INFO"))
                {
                    if (!reverse)
                    {
                        // Without an XPointed element location, the LOCATION_INFO text is simply
                        // the new system id. Otherwise XIncluderUtil derives it from that
                        // location, the new reference and the save URL. The result is cached in
                        // newLocation2.
                        URL url = inclusion.getXPointedElementLocation();

                        if (url == null)
                        {
                            ref.newLocation2 = ref.newLocation;
                        }
                        else
                        {
                            ref.newLocation2 = XIncluderUtil.relativeLocation(
                                inclusion.getXPointedElementLocation(),
                                ref.newLocation, saveURL);
                        }

                        newer = ref.newLocation2;
                    }
                    else
                    {
                        // The reverse pass restores the LOCATION_INFO text saved in location2
                        // instead of recomputing it.
                        newer = oldLocation;
                    }

                    ref.includedElement.putLocationInfo(newer, ref.isXInclude);
                }
            }

            modified = true;
        }

        return modified;
    }

    /**
     * Groups the references by resolved target, so the dialog shows each target once, then copies
     * the user's choice back to every reference in the group. Example: two image elements with the
     * same href resolve to the same URL and share one dialog row. Returns null when the dialog is
     * canceled.
     */
    private ResourceInfo[] editResources(ResourceInfo[] resources,
                                         URL oldURL, URL saveURL)
    {
        // 
        // Group the ResourceInfos by location, no matter what action.
        //

        HashMap map = new HashMap();

        for (int i = 0; i < resources.length; ++i)
        {
            ResourceInfo info = resources[i];

            URL location = info.getLocation();
            String key;

            // An unresolvable reference has no URL, so its raw text serves as the key and
            // identical texts are grouped.
            if (location != null)
            {
                key = location.toExternalForm();
            }
            else
            {
                key = info.location;
            }

            ResourceInfo[] value = (ResourceInfo[]) map.get(key);

            if (value == null)
            {
                map.put(key, new ResourceInfo[] {info});

                continue;
            }

            // The group array grows by one on each duplicate, keeping the references in document
            // order.
            ResourceInfo[] newValue = new ResourceInfo[value.length + 1];
            System.arraycopy(value, 0, newValue, 0, value.length);
            newValue[value.length] = info;

            map.put(key, newValue);
        }

        ResourceInfo[] uniqueResources = new ResourceInfo[map.size()];
        int j = 0;

        for (Iterator i = map.values().iterator(); i.hasNext(); ++j)
        {
            ResourceInfo[] value = (ResourceInfo[]) i.next();
            // The dialog receives a copy of the first reference of each group, so its edits do not
            // touch the grouped originals until they are copied back below.
            uniqueResources[j] = value[0].copy();
        }

        //
        // Edit resources? 
        //

        ResourcesDialog dialog = new ResourcesDialog(app.getFrame());

        resources = 
            dialog.getResources(uniqueResources, oldURL, saveURL, 
                                createResourceScanner());

        if (resources == null)
        {
            // Canceled.
            return null;
        }

        //
        // Copy actions chosen by the user to all the grouped resources.
        //

        ArrayList list = new ArrayList();

        // Each returned row is matched to its group with the same key computation as above; only
        // action and newLocation are propagated, and each reference keeps its own node and
        // original text.
        for (int i = 0; i < resources.length; ++i)
        {
            ResourceInfo info = resources[i];

            URL location = info.getLocation();
            String key;

            if (location != null)
            {
                key = location.toExternalForm();
            }
            else
            {
                key = info.location;
            }

            ResourceInfo[] value = (ResourceInfo[]) map.get(key);

            for (int k = 0; k < value.length; ++k)
            {
                ResourceInfo ref = value[k];
                ref.action = info.action;
                ref.newLocation = info.newLocation;

                list.add(ref);
            }
        }

        resources = new ResourceInfo[list.size()];
        list.toArray(resources);

        return resources;
    }

    /**
     * Builds a scanner that shares the application's document type detector and cache. XPath
     * resource paths are added only when the document declares DocumentResources, so scanned XML
     * files are searched for the same kinds of references.
     */
    private ResourceScanner createResourceScanner()
    {
        ResourceScanner scanner = new ResourceScanner();

        XMLLoader xmlLoader = app.getXMLLoader();

        // For suggesting a DTD for a referenced XML document.
        scanner.setDocumentTypeDetector(xmlLoader.getDocumentTypeDetector());

        // For reusing a referenced XML document's DTD.
        scanner.setDocumentTypeCache(xmlLoader.getDocumentTypeCache());

        DocumentResource[] documentResources =
            (DocumentResource[]) document.getProperty("DOCUMENT_RESOURCES");

        if (documentResources != null)
        {
            XPath[] xpaths = new XPath[documentResources.length];

            for (int i = 0; i < documentResources.length; ++i)
            {
                xpaths[i] = documentResources[i].getPath();
            }

            scanner.setResourcePaths(xpaths);
        }

        return scanner;
    }

    /**
     * One source-to-destination copy. Equality and hash use only src and dst, so putting an equal
     * item into the copy map replaces the stored value: the flags of the item put last win.
     */
    private static final class CopyItem
    {
        public URL src;
        public URL dst;
        // True when the scanned resource is referenced by an absolute path;
        // such items are highlighted in the confirmation dialog.
        public boolean warn;
        // True when src is a temporary copiable image file created
        // by XMLImageUtil.
        public boolean srcIsTmpFile;

        public CopyItem(URL src, URL dst)
        {
            this.src = src;
            this.dst = dst;
            warn = false;
            srcIsTmpFile = false;
        }

        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof CopyItem)
            {
                CopyItem other = (CopyItem) obj;
                return src.equals(other.src) && dst.equals(other.dst);
            }

            return false;
        }

        public int hashCode()
        {
            // XOR of both hashes stays consistent with equals, which compares the same two URLs.
            return src.hashCode() ^ dst.hashCode();
        }
    }

    // Return true if the files (document file plus all files to be copied)
    // are successfully copied.
    private boolean copyAllFiles(File docFile, ResourceInfo[] resources,
                                 URL saveURL)
    {
        HashMap copyItems = new HashMap();
        boolean hasResources = false;

        //
        // Walk resources to be copied.
        //

        if (resources != null)
        {
            // Only included documents to be copied and whose location changes are scanned. Several
            // references to one source URL share a single entry, so the file is scanned once.
            HashMap resourceMap = new HashMap(); // key==loaded from, value==usages

            for (int i = 0; i < resources.length; ++i)
            {
                ResourceInfo info = resources[i];

                if (info.action == 2 &&
                    info.includedElement != null)
                {
                    URL location = info.getLocation();
                    URL newLocation = info.getNewLocation(saveURL);

                    if (location != null && newLocation != null &&
                        !location.equals(newLocation))
                    {
                        ResourceInfo[] oldInfo = (ResourceInfo[])
                            resourceMap.get(location);

                        if (oldInfo == null)
                        {
                            resourceMap.put(location, new ResourceInfo[] {info});
                        }
                        else
                        {
                            ResourceInfo[] newInfo = 
                                new ResourceInfo[oldInfo.length+1];
                            System.arraycopy(oldInfo, 0, newInfo, 0, 
                                             oldInfo.length);

                            newInfo[oldInfo.length] = info;
                            resourceMap.put(location, newInfo);
                        }
                    }
                }
            }

            // hasResources also decides whether the confirmation dialog is shown later.
            hasResources = (resourceMap.size() > 0);

            if (hasResources)
            {
                URL[] sourceURLs = new URL[resourceMap.size()];
                resourceMap.keySet().toArray(sourceURLs);

                ResourceScannerDialog dialog = 
                    new ResourceScannerDialog(app.getFrame());

                // A null result means the scan dialog was canceled. Nothing has been copied and no
                // temporary file exists yet, so returning at once leaves nothing behind.
                ResourceScanner.Resource[] srcResources =
                    dialog.getResources(createResourceScanner(), /*urls=*/sourceURLs, 
                                        /*mayInclude=*/true);

                if (srcResources == null)
                {
                    // Canceled.
                    return false;
                }

                for (int i = 0; i < srcResources.length; ++i)
                {
                    ResourceScanner.Resource srcResource = srcResources[i];
                    // A system id starting with "/" is an absolute path, and such rows are
                    // highlighted in the confirmation table.
                    boolean warn = srcResource.getSystemId().startsWith("/");

                    // Copy srcResource next to each new location of the
                    // resource which referenced it.
                    ResourceInfo[] oldInfo = (ResourceInfo[])
                        resourceMap.get(srcResource.getScannedURL());

                    for (int j = 0; j < oldInfo.length; ++j)
                    {
                        ResourceInfo info = oldInfo[j];

                        URL loadedFrom = srcResource.getLocation();
                        URL savedTo = info.getNewLocation(saveURL);

                        CopyItem item = new CopyItem(loadedFrom,
                                                     srcResource.getLocation(savedTo));

                        // Pairs with an unresolved end, or whose source and destination are equal,
                        // are dropped because they need no copy.
                        if (item.src != null && item.dst != null &&
                            !item.src.equals(item.dst))
                        {
                            if (warn)
                            {
                                item.warn = true;
                            }

                            addCopyItem(copyItems, item);
                        }
                    }
                }
            }

            //
            // Now add the files referenced by the document and to be 
            // physically copied: images XIncluded documents etc.
            //

            for (int i = 0; i < resources.length; ++i)
            {
                // The second stage covers every reference marked with action 2, images and
                // included documents alike, and not only the scanned ones.
                ResourceInfo info = resources[i];

                if (info.action == 2)
                {
                    CopyItem item = new CopyItem(
                        info.getLocation(),
                        info.getNewLocation(saveURL));

                    if (item.src != null && item.dst != null &&
                        !item.src.equals(item.dst))
                    {
                        addCopyItem(copyItems, item);
                    }
                }
            }
        }

        //
        // Finally add the document itself.
        //

        CopyItem item = new CopyItem(
            FileUtil.fileToURL(docFile),
            saveURL);

        copyItems.put(item, item);

        // Check that all items are compatible.
        URL[] urls = new URL[2*copyItems.size()];

        int j = 0;

        for (Iterator i = copyItems.values().iterator(); i.hasNext(); j += 2)
        {
            CopyItem copyItem = (CopyItem) i.next();
            urls[j] = copyItem.src;
            urls[j+1] = copyItem.dst;
        }

        // Each pair is checked against the save root and then compared with the pairs after it,
        // for a shared destination or a destination that is another pair's source.
        URL saveRoot = URLUtil.getRoot(saveURL, true);
        String error = null;

        for (int i = 0; i < urls.length; i += 2)
        {
            URL src = urls[i];
            URL dst = urls[i+1];

            if (!URLUtil.getRoot(dst, true).equals(saveRoot))
            {
                error = Msg.msg("cannotCopyToDifferentRoots", 
                                URLUtil.toLabel(src),
                                URLUtil.toLabel(dst),
                                URLUtil.toLabel(saveRoot));
                break;
            }

            for (j = i+2; j < urls.length; j += 2)
            {
                URL src_2 = urls[j];

                if (dst.equals(urls[j+1]))
                {
                    error = Msg.msg("twoSourcesForTheSameDestination",
                                    URLUtil.toLabel(src),
                                    URLUtil.toLabel(src_2),
                                    URLUtil.toLabel(dst));
                    break;
                }

                if (dst.equals(src_2))
                {
                    error = Msg.msg("overwritesSource",
                                    URLUtil.toLabel(src),
                                    URLUtil.toLabel(dst));
                    break;
                }
            }
        }

        //
        // Copy all files.
        //

        boolean copyOk = true;

        // With an error, nothing is copied and the message is shown to the user.
        if (error != null)
        {
            CommonDialog.showError(app.getFrame(), error);
            copyOk = false;
        }
        else
        {
            if (hasResources)
            {
                // Let the user confirm the list of files to be copied.
                if (!confirmCopyAllFiles(copyItems, app.getFrame()))
                {
                    copyOk = false;
                }
            }

            if (copyOk)
            {
                // Copies every pair, the document included, in the map's iteration order.
                copyOk = copy(urls);
            }
        }

        // Runs whether the copy succeeded, failed or was refused, so temporary image files never
        // outlive this call.
        deleteTmpFiles(copyItems);

        return copyOk;
    }

    /**
     * An XML image source is replaced by a temporary copiable file plus the extra pairs that
     * XMLImageUtil fills into extraItems as alternating source and destination URLs. If no
     * temporary file is made, including on IOException, the original item is stored unchanged.
     */
    private static final void addCopyItem(HashMap copyItems, CopyItem item)
    {
        // Do we have an XML image?
        if (XMLImageUtil.isXMLImage(item.src))
        {
            // Create a temporary copiable image file for item.src if necessary.
            File tmpFile = null;
            ArrayList extraItems = new ArrayList();

            try
            {
                tmpFile = XMLImageUtil.createCopiableImageFile(
                                          item.src, item.dst, extraItems);
            } 
            catch (IOException ignored)
            {
            }

            if (tmpFile != null)
            {
                URL tmpURL = FileUtil.fileToURL(tmpFile);

                // Steps by two because extraItems holds flat pairs.
                for (int i = 0, n = extraItems.size(); i < n; i += 2) 
                {
                    CopyItem extraItem = new CopyItem(
                        (URL) extraItems.get(i),
                        (URL) extraItems.get(i+1));

                    // Mark the temporary file so that it is deleted after
                    // the copy.
                    if (tmpURL.equals(extraItem.src)) 
                    {
                        extraItem.srcIsTmpFile = true;
                    }

                    copyItems.put(extraItem,extraItem);
                }

                return;
            } 
        }

        copyItems.put(item, item);
    }

    /**
     * Deletes the source of each item flagged as a generated temporary file; a source that does
     * not map to a local file is skipped.
     */
    private static final void deleteTmpFiles(HashMap copyItems)
    {
        for (Iterator i = copyItems.values().iterator(); i.hasNext();)
        {
            CopyItem copyItem = (CopyItem) i.next();

            if (copyItem.srcIsTmpFile)
            {
                File tmpFile = FileUtil.urlToFile(copyItem.src);

                if (tmpFile != null)
                {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Shows a read-only, two-column table of sources and destinations sorted by destination label,
     * and returns true only when the user presses OK.
     */
    private static boolean confirmCopyAllFiles(HashMap copyItems, 
                                               Frame parentFrame)
    {
        final CopyItem[] items = new CopyItem[copyItems.size()];
        copyItems.values().toArray(items);

        // Sorting by the destination label groups copies that go to the same place; the renderer
        // receives the same sorted array, so its row index matches the model's.
        Arrays.sort(items, new Comparator() 
            {
                public int compare(Object o1, Object o2) {
                    CopyItem item = (CopyItem) o1;
                    CopyItem another = (CopyItem) o2;
                    return URLUtil.toLabel(item.dst).compareTo(
                               URLUtil.toLabel(another.dst));
                }
            }
        );

        AbstractTableModel model = new AbstractTableModel()
            {
                public String getColumnName(int column) 
                {
                    if (column == 0) {
                        return Msg.msg("CCAF.sourceFile");
                    }
                    return Msg.msg("CCAF.destinationFile");
                }
 
                public int getColumnCount() 
                {
                    return 2;
                }
 
                public int getRowCount() 
                {
                    return items.length;
                }
 
                public Object getValueAt(int row, int column) 
                {
                    return URLUtil.toLabel(column == 0 ? items[row].src : 
                                                         items[row].dst);
                }
 
                public boolean isCellEditable(int row, int column)
                {
                    return false;
                }
            };

        JTable table = new JTable(model);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(true);
        table.setIntercellSpacing(new Dimension(3, 3));

        //
        // Compute column widths.
        //

        int srcCharWidth = 0;
        int dstCharWidth = 0;

        // Column widths start from the longest label, in characters, of each column.
        for (int i = 0; i < items.length; ++i) 
        {
            CopyItem item = items[i];
 
            int len = URLUtil.toLabel(item.src).length();

            if (len > srcCharWidth) {
                srcCharWidth = len; 
            }

            len = URLUtil.toLabel(item.dst).length();

            if (len > dstCharWidth) {
                dstCharWidth = len; 
            }
        }

        // The widths are clamped to 10 to 60 characters. Example: a longest source label of 75
        // characters becomes 60, and with an 'x' 7 pixels wide the column is 420 pixels.
        if (srcCharWidth < 10) {
            srcCharWidth = 10; 
        } else if (srcCharWidth > 60) {
            srcCharWidth = 60;
        }

        if (dstCharWidth < 10) {
            dstCharWidth = 10; 
        } else if (dstCharWidth > 60) {
            dstCharWidth = 60;
        }


        Font font = table.getFont();
        // The table font is one point smaller than the default, but never below 10.
        font = new Font(font.getFamily(), Font.PLAIN, 
                        Math.max(10, font.getSize()-1));
        table.setFont(font); 

        int margin = 2;
        FontMetrics fm = table.getFontMetrics(font);
        int charWidth = fm.charWidth('x'); 

        srcCharWidth *= charWidth;
        dstCharWidth *= charWidth;

        TableColumnModel columnModel = table.getColumnModel();

        TableColumn column = columnModel.getColumn(0);
        column.setPreferredWidth(srcCharWidth);
        column.setResizable(true);
        // One renderer instance serves both columns, since it looks only at the row.
        CellRenderer cellRenderer = new CellRenderer(items); 
        column.setCellRenderer(cellRenderer);

        column = columnModel.getColumn(1);
        column.setPreferredWidth(dstCharWidth);
        column.setResizable(true);
        column.setCellRenderer(cellRenderer);

        JScrollPane scrollPane = 
            new JScrollPane(table);

        // The width is both columns plus three margins; the height is room for about 20 rows, each
        // the font height plus 2 pixels.
        scrollPane.setPreferredSize(
            new Dimension(margin + srcCharWidth + margin + 
                                   dstCharWidth + margin,
                          margin + 20 * (fm.getHeight() + 2)));

        Object panel[] = new Object[2];
        panel[0] = Msg.msg("CCAF.confirmCopyAllFiles");
        panel[1] = scrollPane;

        int response = JOptionPane.showConfirmDialog(parentFrame, 
            panel, Msg.msg("confirm"),
            JOptionPane.OK_CANCEL_OPTION);

        return (response == JOptionPane.OK_OPTION);
    }

    /**
     * Renders a cell as a multi-line label with alternating row backgrounds. Rows for
     * absolute-path resources get a dark red bold font, and a selected row swaps its foreground
     * and background.
     */
    private static final class CellRenderer
        extends MultiLineLabel
        implements TableCellRenderer
    {
        private CopyItem[] items;
        private Color evenBg = Color.white;
        private Color oddBg = new Color(255, 228, 181);
        private Color plainFg = Color.black;
        private Color warnFg = new Color(128, 0, 0);
        private Font plainFont = null;
        private Font warnFont = null;

        public CellRenderer(CopyItem[] items)
        {
            super("", SwingConstants.LEFT);
            this.items = items;
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus, 
            int row, int column)
        {
            // The fonts are derived from the table's font on the first call, so they follow the
            // reduced font that confirmCopyAllFiles sets.
            if (plainFont == null)
            {
                plainFont = table.getFont();
                warnFont = new Font(plainFont.getFamily(), 
                                    Font.BOLD, 
                                    plainFont.getSize());
            }

            // Even rows are white and odd rows tinted, which keeps long paths readable across the
            // two columns.
            if (row % 2 == 0) {
                setBackground(evenBg);
            } else {
                setBackground(oddBg);
            }

            if (items[row].warn) 
            {
                setForeground(warnFg);
                setFont(warnFont); 
            } 
            else 
            {
                setForeground(plainFg);
                setFont(plainFont); 
            }

            // The swap happens after the warning colors are applied, so a selected warning row
            // shows dark red as its background.
            if (isSelected)
            {
                Color fg = getForeground();
                setForeground(getBackground());
                setBackground(fg);
            }

            setText((String) value);
            return this;
        }
    }

    /**
     * Re-saves to the current url; firstUpdate is cleared only after a successful save and copy.
     */
    public boolean update()
    {
        boolean success = saveDocument(document, url);

        if (success)
        {
            firstUpdate = false;
        }

        return success;
    }

    /**
     * Serializes to a temporary file and copies it as a single pair to url; the temporary file is
     * deleted whether the copy succeeds or not.
     */
    private boolean saveDocument(Document document, URL url)
    {
        // Save to a local file.
        File tmpFile = doSaveDocument(document, url);

        if (tmpFile == null)
        {
            // Error already reported by doSaveDocument.
            return false;
        }

        // Copy local file to "url" and delete it.
        boolean success = copy(new URL[] {FileUtil.fileToURL(tmpFile), url});

        tmpFile.delete();

        return success;
    }

    /**
     * Returns the temporary file holding the serialized document, or null after showing an error,
     * in which case any partial file has been deleted.
     */
    private File doSaveDocument(Document document, URL url)
    {
        String baseName = URIComponent.decode(URLUtil.getRawBaseName(url));

        // File.createTempFile rejects prefixes shorter than three characters, so a short base name
        // such as "a" is replaced by a fixed three-letter prefix; "doc.xml" is kept.
        if (baseName.length() < 3)
        {
            baseName = "xxe"; 
        }

        File tmpFile = null;
        String errorMessage = null;

        try
        {
            // A null suffix makes File.createTempFile use ".tmp".
            tmpFile = File.createTempFile(baseName, null);

            saveDocument(document, tmpFile);
        }
        catch (Exception e)
        {
            // Any exception, including a runtime one, becomes a message; when the exception has
            // none, its class name is shown instead.
            errorMessage = e.getMessage();

            if (errorMessage == null)
            {
                errorMessage = e.getClass().getName();
            }
        }

        if (errorMessage != null)
        {
            CommonDialog.showError(app.getFrame(), Msg.msg("cannotSave", 
                URLUtil.toLabel(url), errorMessage));
            if (tmpFile != null)
            {
                tmpFile.delete();
            }
            return null;
        }
        else
        {
            return tmpFile;
        }
    }

    /**
     * The stream is closed in the finally block even when serialization throws. The temporary
     * file's URL is passed as the save URL.
     */
    protected void saveDocument(Document document, File tmpFile)
        throws IOException, StructuredFormatException
    {
        FileOutputStream fos = new FileOutputStream(tmpFile);
        URL tmpURL = FileUtil.fileToURL(tmpFile);

        try
        {
            saveDocument(document, fos, tmpURL);
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Plain XML goes through DocumentUtil with options merged from the configuration and the user
     * preferences; a structured format writes itself. The stream is flushed but not closed,
     * because the caller owns it.
     */
    protected void saveDocument(Document document, OutputStream out, URL saveURL)
        throws IOException, StructuredFormatException
    {
        if (structuredFormat == null)
        {
            SaveOptionsInfo info = null;
            int options = 0;

            if (configuration != null) 
            {
                info = (SaveOptionsInfo)
                    configuration.get("saveOptions");

                if (info != null)
                {
                    options = info.getOptions();
                }
            }

            AppPreferences preferences = app.getPreferences();
            // Use the save options of the configuration unless the user
            // preferences override them.
            boolean useConfiguration = 
                (info != null && 
                 !preferences.getBoolean("overrideConfiguration", false));

            com.obdelio.xmledit.edit.SaveOptions saveOptions =
                new com.obdelio.xmledit.edit.SaveOptions();
            // These four options are fixed, whatever the configuration or preferences say.
            saveOptions.preserveEntityRefs = true;
            saveOptions.preserveXIncludes = true;
            saveOptions.usePreferredPrefixes = true;
            saveOptions.useDefaultNamespace = true;

            if (useConfiguration &&
                (options & 0x01) != 0)
            {
                saveOptions.xmlEncoding = info.getEncoding();
            }
            else
            {
                saveOptions.xmlEncoding = 
                    preferences.getString("encoding", "UTF-8");
            }
            if (useConfiguration &&
                (options & 0x02) != 0)
            {
                saveOptions.indent = info.getIndent();
            }
            else
            {
                saveOptions.indent = 
                    preferences.getInt("indent", -1, 16, 2);
            }
            if (useConfiguration &&
                (options & 0x04) != 0)
            {
                saveOptions.maxLineLength = info.getMaxLineLength();
            }
            else
            {
                saveOptions.maxLineLength = 
                    preferences.getInt("maxLineLength", 40, Integer.MAX_VALUE, 78);
            }
            if (useConfiguration &&
                (options & 0x08) != 0)
            {
                saveOptions.addOpenLines = info.isAddingOpenLines();
            }
            else
            {
                saveOptions.addOpenLines = 
                    preferences.getBoolean("addOpenLines", true);
            }
            if (useConfiguration &&
                (options & 0x20) != 0)
            {
                saveOptions.saveCharsAsEntityRefs = 
                    info.getSaveCharsAsEntityRefs();
            }
            else
            {
                saveOptions.saveCharsAsEntityRefs = 
                    preferences.getBoolean("saveCharsAsEntityRefs", true);
            }
            if (useConfiguration &&
                (options & 0x40) != 0)
            {
                saveOptions.charsSavedAsEntityRefs = 
                    info.getCharsSavedAsEntityRefs();
            }
            else
            {
                saveOptions.charsSavedAsEntityRefs = 
                    SaveOptions.getCharsSavedAsEntityRefs();
            }
            if (useConfiguration &&
                (options & 0x80) != 0)
            {
                saveOptions.favorInteroperability = 
                    info.getFavorInteroperability();
            }
            else
            {
                saveOptions.favorInteroperability = 
                    preferences.getBoolean("favorInteroperability", true);
            }
            // For a document whose type is not constrained, this preference turns indentation off
            // after both sources were read, so it overrides a configured indent.
            if (!DocumentTypeUtil.isConstrainedDocumentType(
                                      (DocumentType) document.getProperty("DOCUMENT_TYPE")) &&
                preferences.getBoolean("dontIndentUnconstrainedDocs", false))
            {
                saveOptions.indent = -1;
            }
            // CDATA section elements come only from the configuration; without that bit the
            // SaveOptions default stays.
            if (useConfiguration &&
                (options & 0x10) != 0)
            {
                saveOptions.cdataSectionElements = info.getCdataSectionElements();
            }

            // Called after every other option is set, so the spreadsheet helper sees and can
            // adjust the final values for this document.
            SpreadsheetHelper.configureSaveOptions(saveOptions, document);

            DocumentUtil.saveDocument(document, out, saveOptions);
        }
        else
        {
            structuredFormat.saveDocument(document, out, saveURL, null);
        }

        out.flush();
    }

    /**
     * The message log is cleared each time a dialog is created, so it shows only the messages of
     * the current copy.
     */
    protected UploadDialog newUploadDialog()
    {
        UploadDialog dialog = new UploadDialog(app.getFrame());

        String messageLog = Msg.msg("fileCopy");
        Log.clear(messageLog);
        dialog.setMessageLog(messageLog);

        return dialog;
    }

    /**
     * @see com.obdelio.xmleditapp.upload.UploadInvoker#beginUpload
     */
    public void beginUpload()
    {
    }

    /**
     * @see com.obdelio.xmleditapp.upload.UploadInvoker#uploading
     */
    public boolean uploading(URL source, URL destination, 
                             int index, int count)
    {
        // Shows progress as a status line built from the index and count of the current pair, and
        // always returns true.
        String statusLine = 
            Upload.uploadingMessage(source, destination, index, count);

        app.showStatus(statusLine, false);
        return true;
    }

    /**
     * @see com.obdelio.xmleditapp.upload.UploadInvoker#missingSource
     */
    public boolean missingSource(URL source)
    {
        // A missing source is only reported in the status line, and true is always returned.
        app.showStatus(Upload.missingSourceMessage(source), false);
        return true;
    }

    /**
     * @see com.obdelio.xmleditapp.upload.UploadInvoker#endUpload
     */
    public void endUpload()
    {
        // Clears the status line once the upload ends.
        app.showStatus("", true);
    }

    /**
     * Copy source to destination files.
     * @param urls Array made of pairs: a source URL followed by its
     *             destination URL.
     */
    protected abstract boolean copy(URL[] urls);
}
