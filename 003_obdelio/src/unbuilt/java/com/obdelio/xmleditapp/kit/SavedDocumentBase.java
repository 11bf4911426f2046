/*
 * Saves an XML document to a URL by writing it to a temporary local file and passing source and
 * destination URL pairs to copy(), which by default hands them to an upload helper. update()
 * re-saves to the stored url. initialize(URL) saves under a new location: when the folder changes,
 * it gathers the document's resource references from inclusions and from configured selectors,
 * decides for each whether to rewrite the reference or copy the file, and lets the user edit those
 * choices. It then rewrites the references in memory, saves and copies everything after checking
 * the copies for conflicts. If the copy fails, it restores the references.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionMark;
import com.obdelio.xmledit.doc.LocationInfo;
import com.obdelio.xmledit.doc.SimpleInclusionMark;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XNodeSelector;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.MultiLineLabel;
import com.obdelio.xmledit.imagetoolkit.ForeignObjectUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.IOException;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class SavedDocumentBase extends SavedDocument {
    /**
     * Target of update(); set from the document's location by initialize(), and to the new
     * location only after initialize(URL) succeeds.
     */
    protected URL url;
    // Cleared once the document has been successfully updated.
    protected boolean firstUpdate;
    /**
     * copy() sends its URL pairs here unless a subclass overrides copy().
     */
    protected UploadHelper uploadHelper;

    /**
     * url stays null until one of the initialize methods runs.
     */
    protected SavedDocumentBase(App app, Document document,
                                StructuredFormat structuredFormat,
                                Configuration configuration) {
        super(app, document, structuredFormat, configuration);

        this.url = null;
        this.firstUpdate = true;
        this.uploadHelper = new UploadHelper(app);
    }

    /**
     * Adopts the document's current location without writing anything, so it always returns true.
     */
    public boolean initialize() {
        url = document.getLocation();
        return true;
    }

    /**
     * Returns false, leaving url and the document location unchanged, if the user cancels the
     * resources dialog, the temporary save fails, or the copy fails.
     */
    public boolean initialize(URL newURL) {
        URL oldURL = document.getLocation();
        DocumentResource[] resources = (DocumentResource[])
            document.getProperty("DOCUMENT_RESOURCES");
        ArrayList list = new ArrayList();

        // Resources are gathered only when the folder changes; in the same folder, relative
        // references still resolve, so the plain save at the end is enough.
        if (!URLUtil.getDirectory(oldURL, true).
            equals(URLUtil.getDirectory(newURL, true))) {

            // Collect resources from resource inclusions.
            getResourceInfo1(oldURL, newURL, document, list);

            if (resources != null) {
                // Collect resources from resource selectors.
                getResourceInfo2(oldURL, newURL, document, resources, list);
            }
        }

        // infos stays null when nothing was collected; the n == 0 branch below then never reads
        // it.
        ResourceInfo[] infos = null;
        int n = list.size();

        if (n > 0) {
            infos = new ResourceInfo[n];
            list.toArray(infos);

            // A null result means the user cancelled; the document has not been touched yet, so
            // returning false needs no cleanup.
            infos = editResources(infos, oldURL, newURL);
            if (infos == null) {
                return false;
            }
            // If the dialog hands back no entries, n becomes 0 and the plain save branch runs
            // instead.
            n = infos.length;
        }

        if (n > 0) {
            // References are rewritten in the live document so that the temporary file holds the
            // paths that fit the new location; changed is true only if at least one path actually
            // differed.
            boolean changed = updateReferences(infos, false, newURL);
            // On failure saveDocumentToTempFile has already shown the error, so this method only
            // has to restore the references.
            File tmpFile = saveDocumentToTempFile(document, newURL);

            if (tmpFile == null) {
                if (changed) {
                    // Undoes the above updateReferences() call.
                    updateReferences(infos, true, newURL);
                    
                    UndoManager undoManager = (UndoManager)
                        document.getProperty("UNDO_MANAGER");
                    if (undoManager != null) {
                        // These undos are not real.
                        undoManager.reset();
                    }
                }

                return false;
            }

            // This may also copy the files used by copied resources.
            boolean uploaded = copyAllFiles(tmpFile, infos, newURL);

            // The caller owns this temporary file and deletes it whatever the copy result;
            // copyAllFiles deletes only the extra temporary files it prepared itself.
            tmpFile.delete();

            // After a successful copy the rewritten references are kept, so the in-memory document
            // matches the copy now stored at newURL.
            if (changed) {
                // Undoes the above updateReferences() call.
                if (!uploaded) {
                    updateReferences(infos, true, newURL);
                }

                UndoManager undoManager = (UndoManager)
                    document.getProperty("UNDO_MANAGER");
                if (undoManager != null) {
                    // These undos are not real.
                    undoManager.reset();
                }
            }            
            if (!uploaded) {
                return false;
            }

            // Only after the copy succeeds does the document take newURL as its location, so
            // relative paths now resolve against the new folder.
            document.putLocationInfo(newURL.toExternalForm(),
                                     false);

            this.url = newURL;

            // Views are rebuilt only when references changed, walking the listener list and
            // rebuilding each one that is a DocumentView from the root element.
            if (changed) {
                // Rebuild the views of the document.
                Element root = document.getRootElement();
                
                int n2 = document.getDocumentListenerCount(true);
                for (int i = 0; i < n2; ++i) {
                    DocumentListener listener = document.getDocumentListener(i, true);
                    
                    if (listener instanceof DocumentView) {
                        ((DocumentView) listener).rebuildView(root);
                    }
                }
            }

            return true;
        } else {
            // No resources to move: a straight save to newURL, then the same location switch as
            // above.
            if (!saveDocument(document, newURL)) {
                return false;
            }

            document.putLocationInfo(newURL.toExternalForm(),
                                     false);
            this.url = newURL;

            return true;
        }
    }

    // -----------------------------------------------------------------------
    // collect ResourceInfo's
    // -----------------------------------------------------------------------

    // resource inclusions
    private static final void getResourceInfo1(final URL oldURL,
                                               final URL newURL,
                                               Document document,
                                               final ArrayList list) {
        // The protocol flags and the scheme+host+port roots are computed once here and passed to
        // addResourceInfo for every resource found.
        final boolean oldURLIsLocal = "file".equals(oldURL.getProtocol());
        final boolean newURLIsLocal = "file".equals(newURL.getProtocol());

        final String oldURLRoot = URLUtil.getRoot(oldURL, true).
            toExternalForm();
        final String newURLRoot = URLUtil.getRoot(newURL, true).
            toExternalForm();

        Element root = document.getRootElement();
        // Elements carrying an INCLUSION_MARK end the descent with LEAVE_ELEMENT, so only
        // top-level inclusions are examined and the content they bring in is never scanned again.
        Traversal.traverse(root, new Traversal.HandlerBase() {
                public Object enterElement(Element element) {
                    InclusionMark mark = (InclusionMark)
                        element.getProperty("INCLUSION_MARK");

                    if (mark != null) {
                        if (mark instanceof SimpleInclusionMark) {
                            SimpleInclusionMark sim = (SimpleInclusionMark) mark;

                            // Only SimpleInclusionMark resource inclusions are recorded, and only
                            // when the referenced URL resolves and is not the document itself.
                            if (sim.isResource()) {
                                URL URL = sim.getReferencedDocumentURL(element);
                                if (URL != null && !URL.equals(oldURL)) {
                                    String path = sim.getReferencedDocumentPath();
                                    boolean xmlBaseAware = sim.isXMLBaseAware();
                                    // The path is later resolved against this base: the parent's
                                    // base when the mark is XML-base aware, otherwise the parent's
                                    // location.
                                    URL base = xmlBaseAware ?
                                        element.getParent().getBase() :
                                        element.getParent().getLocation();

                                    // The element's LOCATION_INFO string goes in as origPath, so a
                                    // reverse updateReferences pass can put it back.
                                    String locationInfo = null;
                                    LocationInfo info = (LocationInfo)
                                        element.getProperty("LOCATION_INFO");
                                    if (info != null) {
                                        locationInfo = info.getLocation();
                                    }

                                    // Inclusions always pass action 0, leaving the choice between
                                    // rewriting and copying to addResourceInfo.
                                    addResourceInfo(null, null, element, xmlBaseAware,
                                                    path, base,
                                                    locationInfo,
                                                    0, oldURL, oldURLIsLocal, oldURLRoot,
                                                    newURL, newURLIsLocal, newURLRoot,
                                                    list);
                                }
                            }
                        }

                        // Don't traverse inclusions.
                        return Traversal.LEAVE_ELEMENT;
                    }

                    return null;
                }
            });
    }

    // resource selectors
    private static final void getResourceInfo2(final URL oldURL,
                                               final URL newURL,
                                               Document document,
                                               DocumentResource[] resources,
                                               final ArrayList list) {
        // Same per-call setup as getResourceInfo1, here for nodes picked by the DOCUMENT_RESOURCES
        // selectors.
        final boolean oldURLIsLocal = "file".equals(oldURL.getProtocol());
        final boolean newURLIsLocal = "file".equals(newURL.getProtocol());

        final String oldURLRoot = URLUtil.getRoot(oldURL, true).
            toExternalForm();
        final String newURLRoot = URLUtil.getRoot(newURL, true).
            toExternalForm();

        Element root = document.getRootElement();
        for (int r = 0; r < resources.length; ++r) {
            // Each selector runs on the root element, and every node it returns gets that
            // resource's configured action.
            XNode[] xnodes = resources[r].getSelector().select(root);
            int action = resources[r].getAction();

            for (int i = 0; i < xnodes.length; ++i) {
                XNode xnode = xnodes[i];
                Attribute attr = null;
                Element elem = null;
                URL base = null;
                String path = null;

                // An attribute gives its value and an element gives its text, each resolved
                // against the element's location; any other node type leaves path null and is
                // skipped.
                if (xnode instanceof Attribute) {
                    attr = (Attribute) xnode;

                    // Nodes inside inclusions are skipped here; getResourceInfo1 handles
                    // inclusions separately.
                    if (!insideDocumentEntity(attr.element)) {
                        continue;
                    }

                    path = attr.value;
                    base = attr.element.getLocation();

                } else if (xnode instanceof Element) {
                    elem = (Element) xnode;

                    if (!insideDocumentEntity(elem)) {
                        continue;
                    }

                    path = elem.getText();
                    base = elem.getLocation();
                }

                if (path != null) {
                    // The path is whitespace-trimmed and passed through URIComponent.trimFragment;
                    // an empty result counts as no reference.
                    path = URIComponent.trimFragment(path.trim());

                    if (path.length() == 0) {
                        path = null;
                    }
                }

                if (path != null) {
                    addResourceInfo(attr, elem, null, false,
                                    path, base,
                                    null,
                                    action, oldURL, oldURLIsLocal, oldURLRoot,
                                    newURL, newURLIsLocal, newURLRoot,
                                    list);
                }
            }
        }
    }

    /**
     * Returns true when lookupProperty finds no INCLUSION_MARK for this element.
     */
    private static final boolean insideDocumentEntity(Element element) {
        // True if element does not belong to an inclusion.

        return element.lookupProperty("INCLUSION_MARK") == null;
    }

    /**
     * Resolves one reference and appends a ResourceInfo with its proposed action and new path to
     * list. Each caller fills exactly one of attr, elem or includedElement, and updateReferences
     * writes to whichever one is set.
     */
    static final void addResourceInfo(Attribute attr,
                                      Element elem,
                                      Element includedElement,
                                      boolean isXMLBaseAware,
                                      String path,
                                      URL base,        // path is relative to this
                                      String origPath,
                                      int action,
                                      URL oldURL,
                                      boolean oldURLIsLocal, // local file
                                      String oldURLRoot,     // scheme+host+port
                                      URL newURL,
                                      boolean newURLIsLocal, // local file
                                      String newURLRoot,     // scheme+host+port
                                      ArrayList list) {
        // Compute what could or should happen to this resource.
        // Actions: 0 = default, 1 = update the reference, 2 = copy.

        boolean absoluteURL = true;
        URL URL = null;

        try {
            URL = new URL(path);
        } catch (MalformedURLException ignored) {
        }

        if (URL == null) {
            absoluteURL = false;

            try {
                URL = new URL(base, path);
            } catch (MalformedURLException ignored) {
            }
        }

        // A resource which cannot be parsed or which has no file name
        // (e.g "../" or "foo/") is listed but left as is.
        if (URL == null || URL.getPath().endsWith("/")) {
            // Such entries get action 0 and null new paths, so the reference is shown but stays as
            // it was.
            list.add(new ResourceInfo(attr, elem, includedElement, isXMLBaseAware,
                                      path, origPath, 0,
                                      null, null));
            return;
        }

        if (oldURL.equals(URL)) {
            // Forget resources that name the document to which they belong.
            return;
        }

        // Configured actions 1 and 2 are kept; for the default the value stays -1 until a branch
        // below replaces it for action 0.
        int newAction = -1;
        switch (action) {
        case 1:
            newAction = 1;
            break;
        case 2:
            newAction = 2;
            break;
        default:
            break;
        }

        String newPath = null;
        String newOrigPath = null;

        // An absolute reference keeps its full form as the new path, since it resolves the same
        // from any location; by default the reference is simply kept (action 1).
        if (absoluteURL) {
            newPath = URL.toExternalForm();
            newOrigPath = URLUtil.getRawBaseName(URL);

            if ("file".equals(URL.getProtocol()) && !newURLIsLocal) {
                // A local file cannot be referenced from a remote document.
                newAction = 2;

            } else if (action == 0) {
                newAction = 1;
            }

        } else {
            // A relative reference keeps its original text as newOrigPath; what changes is how it
            // must be rewritten for the new location.
            newOrigPath = path;

            if (oldURLRoot.equals(newURLRoot)) {
                newPath = URLUtil.getRelativeRawPath(URL, newURL);

                if (action == 0) {
                    newAction = 1;

                    // A resource found inside the folder of the old
                    // document is copied along with it.
                    if (!absoluteURL) {
                        String oldFolderPath = oldURL.getPath();
                        int n = oldFolderPath.lastIndexOf('/');

                        if (n >= 0) {
                            // Keeping the trailing slash makes the prefix test match whole
                            // folders: old folder "/a/" matches "/a/img/p.png" but not
                            // "/ab/p.png".
                            oldFolderPath = oldFolderPath.substring(0, n+1);

                            if (URL.getPath().startsWith(oldFolderPath)) {
                                newAction = 2;
                            }
                        }
                    }
                }

            } else {
                // Across roots a relative path cannot reach the old file, so the new path is the
                // absolute URL and the default becomes copying the file next to the new document.
                newPath = URL.toExternalForm();

                if ("file".equals(URL.getProtocol()) && !newURLIsLocal) {
                    // A local file cannot be referenced from a remote document.
                    newAction = 2;

                } else if (action == 0) {
                    newAction = 2;
                }
            }
        }

        // Both the old path and origPath are stored next to the new values, so updateReferences
        // can apply the change and later reverse it.
        list.add(new ResourceInfo(attr, elem, includedElement, isXMLBaseAware,
                                  path, origPath, newAction,
                                  newPath, newOrigPath));
    }

    // -----------------------------------------------------------------------
    // work on the ResourceInfo array
    // -----------------------------------------------------------------------

    private boolean updateReferences(ResourceInfo[] infos, boolean reverse,
                                     URL URL) {
        // The forward pass writes each newLocation into the document; the reverse pass writes
        // location and location2 back. Entries whose old and new paths are equal are left alone,
        // and the result tells whether anything was written.
        boolean changed = false;

        for (int i = 0; i < infos.length; ++i) {
            ResourceInfo info = infos[i];

            String path, origPath, newPath, newOrigPath;

            if (!reverse) {
                path = info.location;
                origPath = info.location2;

                newPath = info.newLocation;
                // For inclusions the forward LOCATION_INFO value is derived below from the mark
                // and recorded in newLocation2.
                newOrigPath = null; // SEE LOWER.
            } else {
                // Reverse (i.e undo) of the above.

                path = info.newLocation;
                origPath = info.newLocation2;

                newPath = info.location;
                newOrigPath = info.location2;
            }

            if (!newPath.equals(path)) {
                // The reference lives in an attribute value, in element text, or, for inclusions,
                // in the SimpleInclusionMark's referenced path plus the element's LOCATION_INFO.
                if (info.attribute != null) {
                    info.attribute.element.putAttribute(info.attribute.name,
                                                        newPath);

                } else if (info.element != null) {
                    info.element.setText(newPath);

                } else {
                    Element includedElement = info.includedElement;

                    SimpleInclusionMark mark = (SimpleInclusionMark)
                        includedElement.getProperty("INCLUSION_MARK");

                    mark.setReferencedDocumentPath(newPath);

                    if (includedElement.hasProperty("LOCATION_INFO")) {
                        if (!reverse) {
                            // With no included element path the new location is used as is;
                            // otherwise URLUtil.toRelativeForm combines that path with the new
                            // location relative to URL.
                            if (mark.getIncludedElementPath() == null) {
                                newOrigPath = info.newLocation;
                            } else {
                                newOrigPath =
                                    URLUtil.toRelativeForm(mark.getIncludedElementPath(),
                                                           info.newLocation,
                                                           URL);
                            }

                            // Recording the derived value lets a reverse pass treat it as the
                            // value currently in place.
                            info.newLocation2 = newOrigPath;
                        }

                        // In reverse, newOrigPath is location2, the LOCATION_INFO string captured
                        // when the inclusion was collected.
                        includedElement.putLocationInfo(newOrigPath,
                                                        info.isXMLBaseAware);
                    }
                }

                changed = true;
            }
        }

        return changed;
    }

    private ResourceInfo[] editResources(ResourceInfo[] infos,
                                         URL oldURL,
                                         URL newURL) {
        // Aggregate ResourceInfo's by URL.

        HashMap map = new HashMap();

        // Grouping uses the resolved URL's external form, or the raw path when it does not
        // resolve, so two references such as "img/a.png" and "../d/img/a.png" that reach the same
        // file become one row in the dialog.
        for (int i = 0; i < infos.length; ++i) {
            ResourceInfo info = infos[i];

            URL URL = info.getLocation();
            String key;

            if (URL != null) {
                key = URL.toExternalForm();
            } else {
                key = info.location;
            }

            Object object = map.get(key);
            if (object == null) {
                ResourceInfo[] array = { info };
                map.put(key, array);

            } else {
                ResourceInfo[] array = (ResourceInfo[]) object;

                ResourceInfo[] array2 = new ResourceInfo[array.length + 1];
                System.arraycopy(array, 0, array2, 0, array.length);
                array2[array.length] = info;

                map.put(key, array2);
            }
        }

        // Process the resource table through the user...

        ResourceInfo[] table = new ResourceInfo[map.size()];
        Iterator values = map.values().iterator();

        for (int i = 0; values.hasNext(); ++i) {
            ResourceInfo[] array = (ResourceInfo[]) values.next();
            // The dialog works on a copy of the first entry of each group, one row per distinct
            // resource.
            table[i] = array[0].copy();
        }

        ResourcesDialog dialog = new ResourcesDialog(app.getDialogParent());
        ResourceInfo[] table2 = dialog.getResources(table, oldURL, newURL,
                                                    getResourceScanner());
        // A null table means the user cancelled the dialog.
        if (table2 == null) {
            return null;
        }

        // Deaggregate processed ResourceInfo's.

        ArrayList list = new ArrayList();

        // Each returned row's action and newLocation are copied to every entry of its group, and
        // groups with no returned row drop out of the result.
        for (int i = 0; i < table2.length; ++i) {
            ResourceInfo info = table2[i];

            URL URL = info.getLocation();
            String key;

            if (URL != null) {
                key = URL.toExternalForm();
            } else {
                key = info.location;
            }

            // Finding the group relies on the row's location still giving the same key it was
            // grouped under.
            ResourceInfo[] array = (ResourceInfo[]) map.get(key);

            for (int j = 0; j < array.length; ++j) {
                ResourceInfo info2 = array[j];
                info2.action = info.action;
                info2.newLocation = info.newLocation;

                list.add(info2);
            }
        }

        ResourceInfo[] infos2 = new ResourceInfo[list.size()];
        list.toArray(infos2);

        return infos2;
    }

    private ResourceScanner getResourceScanner() {
        // Uses the scanner from the application's XML loader and, when the document defines
        // DOCUMENT_RESOURCES, gives it that resource's selectors so scanning follows the same
        // rules as getResourceInfo2.
        ResourceScanner resScanner = app.getXMLLoader().getResourceScanner();

        DocumentResource[] resources = (DocumentResource[])
            document.getProperty("DOCUMENT_RESOURCES");
        if (resources != null) {            
            XNodeSelector[] selectors = new XNodeSelector[resources.length];
            for (int i = 0; i < resources.length; ++i) {
                selectors[i] = resources[i].getSelector();
            }
            
            resScanner.setResourceSelectors(selectors);
            return resScanner;
            
        } else {
            return resScanner;
        }
    }

    // -----------------------------------------------------------------------
    // Copies
    // -----------------------------------------------------------------------

    private static final class CopyItem {
        /**
         * One source-to-destination copy; warn shows the row in the confirmation dialog in bold
         * maroon, and srcIsTmpFile marks a prepared temporary source that deleteTmpFiles removes.
         */
        public URL src, dst;
        public boolean warn;
        public boolean srcIsTmpFile;

        public CopyItem(URL src, URL dst) {
            this.src = src;
            this.dst = dst;
            this.warn = false;
            this.srcIsTmpFile = false;
        }

        /**
         * Identity is the src/dst pair only, so the table keeps one item per copy; a later put of
         * an equal item replaces the stored value, and its flags win.
         */
        public boolean equals(Object object) {
            if (object != null && object instanceof CopyItem) {
                CopyItem other = (CopyItem) object;
                return src.equals(other.src) && dst.equals(other.dst);
            } else {
                return false;
            }
        }

        /**
         * XOR of both hashes stays consistent with equals, which compares the same two fields.
         */
        public int hashCode() {
            return src.hashCode() ^ dst.hashCode();
        }
    }

    // Copies the saved document and all the resources to be copied
    // along with it, after checking that these copies do not conflict.
    private boolean copyAllFiles(File tmpFile, ResourceInfo[] infos,
                                 URL newURL) {
        // Each CopyItem is stored under itself, so duplicate copies collapse before they are
        // checked and run.
        HashMap table = new HashMap();
        URL[] array;
        boolean someRisk = false;

        if (infos != null) {
            // Group by location the included resources which are
            // to be copied elsewhere.
            HashMap map = new HashMap();

            for (int i = 0; i < infos.length; ++i) {
                ResourceInfo info = infos[i];

                // Only copied inclusions are scanned for the files they use in turn, grouped by
                // old URL so that each included file is scanned once.
                if (info.action == 2 &&
                    info.includedElement != null) {
                    URL oldURL = info.getLocation();
                    URL newURL2 = info.getNewLocation(newURL);

                    // Inclusions whose old or new location does not resolve, or whose location
                    // would not change, need no copy of their own files.
                    if (oldURL != null && newURL2 != null &&
                        !oldURL.equals(newURL2)) {

                        Object object = map.get(oldURL);
                        if (object == null) {
                            ResourceInfo[] array2 =
                                new ResourceInfo[] { info };
                            map.put(oldURL, array2);
                        } else {
                            ResourceInfo[] array2 = (ResourceInfo[]) object;

                            ResourceInfo[] array3 =
                                new ResourceInfo[array2.length + 1];

                            System.arraycopy(array2, 0, array3, 0, array2.length);
                            array3[array2.length] = info;

                            map.put(oldURL, array3);
                        }
                    }
                }
            }

            if (map.size() > 0) {
                // Copying files found by scanning always goes through the user confirmation below.
                someRisk = true;

                // Feed the above array of URL's to the ResourceScannerDialog.

                URL[] urls = new URL[map.size()];
                map.keySet().toArray(urls);

                ResourceScannerDialog dialog =
                    new ResourceScannerDialog(app.getDialogParent());

                ResourceScanner.Resource[] table2 =
                    dialog.getResources(getResourceScanner(), urls,
                                        true);

                // A cancelled scan aborts before any copy; no prepared temporary files exist yet
                // at this point.
                if (table2 == null) {
                    return false;
                }

                // Add the files used by these resources.

                for (int i = 0; i < table2.length; ++i) {
                    ResourceScanner.Resource resource = table2[i];

                    // A resource whose path starts with "/" is flagged, and its rows get the
                    // warning style in the confirmation table.
                    boolean warn = resource.getPath().startsWith("/");

                    // Each scanned file is copied once per inclusion that uses it, with the
                    // destination worked out from that inclusion's new location.
                    Object object = map.get(resource.getScannedURL());
                    ResourceInfo[] array2 = (ResourceInfo[]) object;

                    for (int j = 0; j < array2.length; ++j) {
                        ResourceInfo info = array2[j];

                        CopyItem item =
                            new CopyItem(resource.getURL(),
                                         resource.getURL(info.getNewLocation(newURL)));

                        if (item.src != null && item.dst != null &&
                            !item.src.equals(item.dst)) {

                            if (warn) {
                                item.warn = true;
                            }
                            addCopyItem(table, item);
                        }
                    }
                }
            }

            // Add all the resources to be copied.
            for (int i = 0; i < infos.length; ++i) {
                ResourceInfo info = infos[i];

                if (info.action == 2) {
                    CopyItem item =
                        new CopyItem(info.getLocation(), info.getNewLocation(newURL));

                    if (item.src != null && item.dst != null &&
                        !item.src.equals(item.dst)) {

                        addCopyItem(table, item);
                    }
                }
            }
        }

        // The saved document itself.
        {
            // The saved document goes in directly, skipping addCopyItem, and is put last, so it
            // replaces any equal pair already present.
            CopyItem item =
                new CopyItem(FileUtil.fileToURL(tmpFile), newURL);
            table.put(item, item);
        }

        // The flat form that copy() takes: src then dst for each item, so three items fill six
        // slots.
        array = new URL[2*table.size()];

        int k = 0;
        Iterator items = table.values().iterator();

        while (items.hasNext()) {
            CopyItem item = (CopyItem) items.next();

            array[k++] = item.src;
            array[k++] = item.dst;
        }

        // Make sure that all destinations share the root of newURL and
        // that no copy conflicts with another one.
        String error = null;
        // Every destination must share newURL's root; the first pair that does not fails the whole
        // operation.
        URL newURL2 = URLUtil.getRoot(newURL, true);

        for (int i = 0; i < array.length; i += 2) {
            URL src = array[i];
            URL dst = array[i+1];

            if (!URLUtil.getRoot(dst, true).equals(newURL2)) {
                error = Msg.msg("cannotCopyToDifferentRoots",
                                URLUtil.toLabel(src),
                                URLUtil.toLabel(dst),
                                URLUtil.toLabel(newURL2));
                break;
            }

            // Each pair is compared with the pairs after it, both for a shared destination and for
            // a destination that is a later pair's source; the inner break leaves only this loop,
            // so a later pair can replace the message.
            for (int j = i + 2; j < array.length; j += 2) {
                URL src2 = array[j];

                if (dst.equals(array[j+1])) {
                    error = Msg.msg("twoSourcesForTheSameDestination",
                                    URLUtil.toLabel(src),
                                    URLUtil.toLabel(src2),
                                    URLUtil.toLabel(dst));
                    break;
                }

                if (dst.equals(src2)) {
                    error = Msg.msg("overwritesSource",
                                    URLUtil.toLabel(src),
                                    URLUtil.toLabel(dst));
                    break;
                }
            }
        }

        boolean uploaded = false;

        // On any conflict nothing is copied; without scanned files no confirmation is asked.
        if (error != null) {
            Alert.showError(app.getDialogParent(), error);

        } else if (!someRisk ||
                   confirmCopyAllFiles(table, app.getDialogParent())) {
            uploaded = copy(array);
        }

        // Prepared temporary sources are deleted whether or not the copy ran or succeeded.
        deleteTmpFiles(table);

        return uploaded;
    }

    private static final void addCopyItem(HashMap table, CopyItem item) {
        // When a selector for the source's own references is found, prepareObjectCopy yields a
        // prepared file and fills files with alternating source and destination URLs.
        XNodeSelector resSpec = ForeignObjectUtil.guessResourcesSpec(item.src);
        if (resSpec != null) {
            // The source references files of its own: copy a prepared
            // version of the source along with these files.

            File orgFile = null;
            ArrayList files = new ArrayList();

            try {
                orgFile = ForeignObjectUtil.prepareObjectCopy(item.src, item.dst,
                                                              resSpec, files);
            } catch (IOException ignored) {
            }

            if (orgFile != null) {
                URL orgFileURL = FileUtil.fileToURL(orgFile);

                // Pairs are read two entries at a time; the pair whose source is the prepared file
                // is marked so that it gets deleted after copying.
                for (int i = 0, n = files.size(); i < n; i += 2) {
                    URL src = (URL) files.get(i);
                    URL dst = (URL) files.get(i+1);
                    CopyItem item2 = new CopyItem(src, dst);

                    if (orgFileURL.equals(src)) {
                        item2.srcIsTmpFile = true;
                    }

                    table.put(item2, item2);
                }

                // When preparation throws IOException or yields no file, execution falls through
                // and the item is copied unchanged.
                return;
            }

            // Otherwise, copy the item as is.
        }

        table.put(item, item);
    }

    private static final void deleteTmpFiles(HashMap table) {
        Iterator items = table.values().iterator();

        while (items.hasNext()) {
            CopyItem item = (CopyItem) items.next();

            if (item.srcIsTmpFile) {
                // Only sources that map back to a local file can be deleted; a null file is
                // skipped.
                File file = FileUtil.urlToFile(item.src);

                if (file != null) {
                    file.delete();
                }
            }
        }    
    }

    /**
     * Shows every pending copy in a read-only table and returns true only if the user clicks OK.
     */
    private static boolean confirmCopyAllFiles(HashMap table, Component parent) {
        // Sort by destination file.
        final CopyItem[] items = new CopyItem[table.size()];
        table.values().toArray(items);

        // Rows are ordered by String comparison of destination labels; the renderer indexes this
        // same array by row, so table and flags stay aligned because the table is never re-sorted.
        Arrays.sort(items, new Comparator() {
                public int compare(Object o1, Object o2) {
                    CopyItem item1 = (CopyItem) o1;
                    CopyItem item2 = (CopyItem) o2;

                    return URLUtil.toLabel(item1.dst).
                        compareTo(URLUtil.toLabel(item2.dst));
                }
            });

        // Column 0 shows the source label and column 1 the destination label; no cell is editable.
        TableModel model = new AbstractTableModel() {
                public String getColumnName(int index) {
                    return (index == 0) ? Msg.msg("CCAF.sourceFile") :
                        Msg.msg("CCAF.destinationFile");
                }
             
                public int getColumnCount() {
                    return 2;
                }

                public int getRowCount() {
                    return items.length;
                }

                public Object getValueAt(int row, int column) {
                    URL location = (column == 0) ? items[row].src : items[row].dst;
                    return URLUtil.toLabel(location);
                }

                public boolean isCellEditable(int row, int col) {
                    return false;
                }
            };

        JTable table2 = new JTable(model);
        table2.setRowSelectionAllowed(true);
        table2.setColumnSelectionAllowed(false);
        table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table2.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table2.setShowGrid(true);
        table2.setIntercellSpacing(new Dimension(3, 3));

        int srcWidth = 0;
        int dstWidth = 0;

        // Widths are counted in characters from the longest label per column, clamped to 10..60,
        // then scaled by the width of 'x'; e.g. an 85-character label clamps to 60, and at 7
        // pixels per 'x' that gives 420 pixels.
        for (int i = 0; i < items.length; ++i) {
            CopyItem item = items[i];

            int w = URLUtil.toLabel(item.src).length();
            if (w > srcWidth) {
                srcWidth = w;
            }

            w = URLUtil.toLabel(item.dst).length();
            if (w > dstWidth) {
                dstWidth = w;
            }
        }

        if (srcWidth < 10) {
            srcWidth = 10;
        } else if (srcWidth > 60) {
            srcWidth = 60;
        }

        if (dstWidth < 10) {
            dstWidth = 10;
        } else if (dstWidth > 60) {
            dstWidth = 60;
        }

        Font font = table2.getFont();
        // The table font is one point smaller than the default, but never below 10.
        int tableFontSize = Math.max(10, font.getSize() - 1);
        font = new Font(font.getFamily(), Font.PLAIN, tableFontSize);
        table2.setFont(font);

        FontMetrics fontMetrics = table2.getFontMetrics(font);

        // Convert character counts to pixels.

        srcWidth = srcWidth * fontMetrics.charWidth('x');
        dstWidth = dstWidth * fontMetrics.charWidth('x');

        TableColumnModel columnModel = table2.getColumnModel();
        TableColumn column = columnModel.getColumn(0);
        column.setPreferredWidth(srcWidth);
        column.setResizable(true);
        TableCellRenderer cellRenderer = new CellRenderer(items);
        column.setCellRenderer(cellRenderer);

        column = columnModel.getColumn(1);
        column.setPreferredWidth(dstWidth);
        column.setResizable(true);
        column.setCellRenderer(cellRenderer);

        JScrollPane scrollPane = new JScrollPane(table2);
        // The 2 and 4 extra pixels and the +2 per row cover borders, separator and the 3-pixel
        // intercell spacing, showing about 20 rows.
        scrollPane.setPreferredSize(
            // Room for the borders and the column separator; 20 rows.
            new Dimension(srcWidth + 2 + dstWidth + 4,
                          2 + 20 * (fontMetrics.getHeight() + 2)));

        // Now show the confirmation dialog...

        String description = Msg.msg("CCAF.confirmCopyAllFiles");

        int answer = JOptionPane.showConfirmDialog(parent,
                                                   new Object[] { description, scrollPane },
                                                   Msg.msg("confirm"),
                                                   JOptionPane.OK_CANCEL_OPTION);
        // OK_OPTION and YES_OPTION share the value 0 in JOptionPane, so this is true exactly when
        // OK was pressed.
        return (answer == JOptionPane.YES_OPTION);
    }

    /**
     * A single label is reused for every cell, so each call must set background, foreground, font
     * and text afresh.
     */
    private static final class CellRenderer
        extends MultiLineLabel implements TableCellRenderer {

        private CopyItem[] items;
        private Color evenBg, oddBg;
        private Color plainFg, warnFg;
        private Font plainFont, warnFont;

        public CellRenderer(CopyItem[] items) {
            super("", 2);

            this.items = items;

            this.evenBg = Color.white;
            // Moccasin
            this.oddBg = new Color(0xff, 0xe4, 0xb5);

            this.plainFg = Color.black;
            // Maroon
            this.warnFg = new Color(0x80, 0x00, 0x00);

            this.plainFont = null;
            this.warnFont = null;
        }

        public Component
            getTableCellRendererComponent(JTable table,
                                          Object value,
                                          boolean isSelected,
                                          boolean hasFocus,
                                          int row,
                                          int column) {
            // Fonts are taken lazily from the table on first render, after confirmCopyAllFiles has
            // set the smaller font; the warning font is the bold form of it.
            if (plainFont == null) {
                plainFont = table.getFont();
                warnFont = new Font(plainFont.getFamily(), Font.BOLD,
                                    plainFont.getSize());
            }

            // Differentiate even from odd rows.
            if (row % 2 == 0) {
                setBackground(evenBg);
            } else {
                setBackground(oddBg);
            }

            // The warn flag is looked up by row in the sorted items array shared with the model.
            if (items[row].warn) {
                setForeground(warnFg);
                setFont(warnFont);
            } else {
                setForeground(plainFg);
                setFont(plainFont);
            }

            // Emphasize selection by swapping colors.
            if (isSelected) {
                Color fg = getForeground();
                setForeground(getBackground());
                setBackground(fg);
            }

            setText((String) value);

            return this;
        }
    }

    /**
     * The array holds source/destination pairs in src, dst order, as built by copyAllFiles and
     * saveDocument; the result tells whether the copy succeeded.
     */
    protected boolean copy(URL[] array) {
        // default delegates upload process to uploadHelper.
        return uploadHelper.upload(array, true);
    }

    // -----------------------------------------------------------------------

    public boolean update() {
        // Re-saves to the location set by initialize; firstUpdate is cleared only after a
        // successful save.
        boolean updated = saveDocument(document, url);

        if (updated) {
            firstUpdate = false;
        }

        return updated;
    }

    // -----------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------

    private boolean saveDocument(Document document, URL URL) {
        // Writes the document to a temporary file, copies that single pair to URL, and deletes the
        // temporary file whatever the outcome.
        File tmpFile = saveDocumentToTempFile(document, URL);
        if (tmpFile == null) {
            return false;
        }

        boolean uploaded = copy(new URL[] { FileUtil.fileToURL(tmpFile), URL });

        tmpFile.delete();

        return uploaded;        
    }

    private File saveDocumentToTempFile(Document document, URL URL) {
        // The temporary file's prefix is the decoded base name of the target, e.g. "report" for
        // "report.xml"; a null or too-short name such as "ab" falls back to "xxe".
        String baseName = URLUtil.getRawBaseName(URL);
        baseName = URIComponent.decode(baseName);
        if (baseName == null||baseName.length()<3) {
            // File.createTempFile requires a prefix of at least 3 characters.
            baseName = "xxe";
        }

        String error = null;
        File tmpFile = null;

        try {
            // A null suffix makes File.createTempFile use ".tmp"; the canonical form is what the
            // caller later converts to a URL.
            tmpFile = File.createTempFile(baseName, null).getCanonicalFile();

            doSaveDocument(document, tmpFile);

        } catch (Exception ex) {
            // Any exception from creating or writing the file is caught here; its reason is shown
            // to the user, naming the target URL.
            error = MiscUtil.reason(ex);
        }

        if (error != null) {
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotSaveDocument", URLUtil.toLabel(URL), error));
            // A file created before the failure may be incomplete, so it is deleted and null tells
            // the caller nothing was saved.
            if (tmpFile != null) {
                tmpFile.delete();
            }
            return null;
        }

        return tmpFile;
    }
}
