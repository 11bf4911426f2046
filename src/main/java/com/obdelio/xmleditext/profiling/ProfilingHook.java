/*
 * Attaches profiling data to documents as the editor creates, opens, checks, saves and edits them.
 * On create or open, the class name from the configuration's "profiling" entry is stored as a
 * document property, and a profile remembered in preferences is selected. After a check, attribute
 * values are tested against the profile set's definitions during a tree traversal, with warnings
 * collected in the shared diagnosticList. Saving a document whose root is in the profiling
 * namespace builds implementation documents, patches their relative paths into the specification,
 * and stashes them on the opened document until documentSaved or documentSavedAs uploads them.
 * Property events about document sets or selected profiles schedule profile changes on the Swing
 * event thread.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ProfilingInfo;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook2;
import com.obdelio.xmleditapp.kit.Upload;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Performs all the necessary hooking to make easy-profiling work in
 * XMLed.
 */
public final class ProfilingHook
    implements OpenedDocumentHook2, Traversal.Handler
{
    /**
     * Scratch list that enterElement fills during the traversal in documentChecked. It is cleared
     * before the traversal and again after its contents are copied out, so it is empty between
     * checks.
     */
    private ArrayList<Diagnostic> diagnosticList;
    /**
     * Definitions of the profile set being checked. documentChecked sets them just before the
     * traversal that reads them in enterElement.
     */
    private AttributeDefinition[] definitions;

    /**
     * Each construction registers one more extension factory for the "setAttribute" command.
     */
    public ProfilingHook()
    {
        // Registers an extension of the "setAttribute" command.
        SetAttribute.addExtensionFactory(new SetAttributeExtensionFactory());

        // Created once and reused by every check this instance performs.
        diagnosticList = new ArrayList<Diagnostic>();
    }

    public boolean creatingDocument(OpenedDocument openedDocument,
                                    URL selectedTemplate)
    {
        return true;
    }

    public void documentCreated(OpenedDocument openedDocument, 
                                HookStatus status)
    {
        if (status != HookStatus.SUCCESS) {
            return;
        }

        // A newly created document has no location, so passing null stores only the class name
        // property and skips the preferences lookup.
        setProfilingProperty(openedDocument, null);
    }

    public boolean openingDocument(OpenedDocument openedDocument,
                                   URL xmlURL, boolean readOnly)
    {
        return true;
    }

    public void documentOpened(OpenedDocument openedDocument, 
                               HookStatus status)
    {
        if (status != HookStatus.SUCCESS) {
            return;
        }

        // An opened document passes its location, so a profile remembered for that URL can be
        // selected.
        setProfilingProperty(openedDocument, openedDocument.getLocation());
    }

    /**
     * Returns without changes when the opened document has no configuration or no "profiling"
     * entry. Otherwise it stores the profile set class name, which documentEvent later tests to
     * decide whether a document concerns profiling. When documentURL is non-null and preferences
     * hold a "selectedProfiles" entry for it, that profile is selected.
     */
    private void setProfilingProperty(OpenedDocument openedDocument,
                                      URL documentURL)
    {
        Configuration configuration = openedDocument.getConfiguration();
        if (configuration == null) {
            return;
        }

        ProfilingInfo info = (ProfilingInfo)
            configuration.get("profiling");

        if (info == null) {
            return;
        }

        Document document = openedDocument.getDocument();
        document.putProperty(ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY,
                             info.getClassName());

        URL profilingURL = null;
        // Stays false: the only source of a profiling URL here is preferences.
        boolean fromConfiguration = false;

        if (documentURL != null) {
            // Check in preferences.
            profilingURL = openedDocument.getApp().getPreferences().getURLEntry(
                "selectedProfiles", documentURL, null);
        }

        // The configuration's "profiling" entry names only the profile set class: it gives no
        // default profiling URL.

        if (profilingURL != null) {
            // Selected only when preferences yielded a URL; otherwise the document is left with no
            // selected profile.
            ProfileManager.setSelectedProfile(
                document, new SelectedProfile(
                    documentURL, profilingURL, fromConfiguration));
        }
    }

    public boolean checkingDocument(OpenedDocument openedDocument)
    {
        return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument openedDocument, 
                                        HookStatus status, 
                                        Diagnostic[] diagnostics)
    {
        // Severity of the worst diagnostic already reported, compared by enum order.
        Diagnostic.Severity severity =
            DiagnosticUtil.getDiagnosticSeverity(diagnostics);

        // When the document already has INVALID_DATA or worse, profiling checks are skipped and
        // the diagnostics are returned unchanged.
        if (severity.compareTo(Diagnostic.Severity.INVALID_DATA) >= 0) {
            return diagnostics;
        }

        App app = openedDocument.getApp();
        Document document = openedDocument.getDocument();

        // A null profile set means there are no profiling attributes to check.
        ProfileSet profileSet = ProfileHelp.getProfileSet(
            app, document, null, null);

        if (profileSet == null) {
            return diagnostics;
        }

        definitions = profileSet.attributes.attributes;
        diagnosticList.clear();

        Traversal.traverse(document.getRootElement(), this);

        // If profiling found problems, the result holds its warnings first, then the original
        // diagnostics, and the list is emptied again. If nothing was found, the original array is
        // returned as is.
        if (diagnosticList.size() > 0) {
            if (diagnostics.length > 0) {
                Collections.addAll(diagnosticList, diagnostics);
            }

            diagnostics = new Diagnostic[diagnosticList.size()];
            diagnosticList.toArray(diagnostics);
            diagnosticList.clear();
        }

        return diagnostics;
    }

    //---------------------------------------------------------------------
    // Traversal.Handler
    //---------------------------------------------------------------------

    public Object enterElement(Element element)
    {
        // Elements without attributes are skipped before any iteration.
        if (element.getAttributeCount() == 0)
            return null;

        for (Iterator<Attribute> i = element.getAttributes(false); 
             i.hasNext(); ) {

            Attribute attribute = i.next();
            Name name = attribute.name;

            AttributeDefinition definition = null;
            for (AttributeDefinition def : definitions) {
                // Names are compared with ==, so a definition matches only when it holds the same
                // Name instance. The scan is linear over all definitions for each attribute, and
                // the first match wins.
                if (def.name == name) {
                    definition = def;
                    break;
                }
            }

            if (definition == null) {
                // Unknown attribute => Ignore.
                continue;
            }

            // An invalid value yields a SEMANTIC_WARNING on the element, naming the value and the
            // attribute's formatted name.
            if (!definition.checkValue(attribute.value)) {
                diagnosticList.add(new DiagnosticImpl(
                    element,
                    Msg.msg("validationError", 
                            attribute.value, name.format(true, element)),
                    Diagnostic.Severity.SEMANTIC_WARNING));
            }
        }

        return null;
    }

    public Object processText(Text text) 
    {
        return null;
    }

    public Object processPI(ProcessingInstruction pi) 
    {
        return null;
    }

    public Object processComment(Comment comment)
    {
        return null;
    }

    public Object leaveElement(Element element) 
    {
        return null;
    }

    //---------------------------------------------------------------------
    // End Traversal.Handler
    //---------------------------------------------------------------------

    public boolean savingDocument(OpenedDocument openedDocument)
    {
        // Always lets the save proceed. Only a document whose root element is in the profiling
        // namespace (compared by identity) triggers implementation creation first.
        Document document = openedDocument.getDocument();
        Element rootElement = document.getRootElement();

        if (rootElement.getName().namespace == ProfileSet.PROFILING_NS) {
            // The document open in XMLed is a profiling specification 
            // document.
            createImplementations(openedDocument, openedDocument.getLocation());
        }

        return true;
    }

    /**
     * Passes the target URL, so the relative implementation paths are computed against the place
     * where the document will be written.
     */
    public boolean savingDocumentAs(OpenedDocument openedDocument,
                                    URL newXmlURL)
    {
        Document document = openedDocument.getDocument();
        Element rootElement = document.getRootElement();

        if (rootElement.getName().namespace == ProfileSet.PROFILING_NS) {
            // The document open in XMLed is a profiling specification 
            // document.
            createImplementations(openedDocument, newXmlURL);
        }

        return true;
    }

    /**
     * Any exception from parsing the profile set or creating implementations is logged and leaves
     * implementations null. An empty result is treated the same way. In either case patchDocument
     * receives a null profile set, so it removes implementation attributes instead of writing
     * them.
     */
    private void createImplementations(OpenedDocument openedDocument,
                                       URL xmlURL)
    {
        Document document = openedDocument.getDocument();
        ProfileSet profileSet = null;
        Document[] implementations = null;

        try {
            profileSet = ProfileSet.fromDocument(document);
            implementations = profileSet.createImplementations(xmlURL);
        } catch (Exception e) {
            ProfileManager.getLog().error(
                Msg.msg("cannotCreateImplementations",
                        openedDocument.getLabel(), ThrowableUtil.reason(e)));
        }

        // An empty array is normalized to null, which lets uploadImplementations rely on
        // implementations[0] existing.
        if (implementations != null) {
            if (implementations.length == 0) {
                implementations = null;
            }
        }

        patchDocument(document, 
                      (implementations == null) ? null : profileSet, 
                      xmlURL);

        // The stash is consumed, and always removed, by documentSaved or documentSavedAs.
        if (implementations != null) {
            // For documentSaved()/documentSavedAs().
            openedDocument.putProperty(IMPLEMENTATIONS_PROPERTY, implementations);
        }
    }

    /**
     * Walks only the direct element children of the root. For the attributes element and each
     * profile element, it computes the implementation URL's raw path relative to xmlURL and writes
     * it to IMPLEMENTATION_ATTR, or removes the attribute when there is no URL. All changes form
     * one edit, begun lazily on the first change, so they undo as a single step labelled
     * "updateImplementations".
     */
    private static void patchDocument(Document document, ProfileSet profileSet, 
                                      URL xmlURL)
    {
        boolean editBegun = false;

        for (Node node = document.getRootElement().getFirstChild(); 
             node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element element = (Element) node;
            Name name = element.getName();

            boolean replace = false;
            URL implementationURL = null;

            if (name == ProfileSet.ATTRIBUTES_ELEM) {
                replace = true;
                implementationURL = attributesImplURL(profileSet);
            } else if (name == ProfileSet.PROFILE_ELEM) {
                replace = true;
                // The profile's xml:id selects its entry in the profile set.
                String id = element.getAttribute(Name.XML_ID);
                implementationURL = profileImplURL(profileSet, id);
            }

            if (replace) {
                String rawRelativePath = null;

                if (implementationURL != null) {
                    rawRelativePath = URLUtil.getRawRelativePath(
                        implementationURL, xmlURL);
                }

                String oldValue = 
                    element.getAttribute(ProfileSet.IMPLEMENTATION_ATTR);

                // Elements whose attribute already holds the computed path are left alone, so an
                // unchanged specification gets no edit and no undo step.
                if (!ObjectUtil.equals(rawRelativePath, oldValue)) {
                    if (!editBegun) {
                        editBegun = true;
                        document.beginEdit();
                    }

                    if (rawRelativePath == null) {
                        element.removeAttribute(ProfileSet.IMPLEMENTATION_ATTR);
                    } else {
                        element.putAttribute(ProfileSet.IMPLEMENTATION_ATTR, 
                                             rawRelativePath);
                    }
                }
            }
        }

        // endEdit is only reached when beginEdit was called, keeping the two calls paired.
        if (editBegun) {
            document.endEdit();
            UndoManager.describeUndo(document, Msg.msg("updateImplementations"));
        }
    }

    /**
     * With a null profile set this returns null, which clears the attribute.
     */
    private static URL attributesImplURL(ProfileSet profileSet)
    {
        if (profileSet == null) {
            return null;
        } else {
            return profileSet.attributes.implementationURL;
        }
    }

    /**
     * Returns null when there is no profile set, when the element has no xml:id, or when no
     * profile has that id.
     */
    private static URL profileImplURL(ProfileSet profileSet, String id)
    {
        if (profileSet == null || id == null) {
            return null;
        } else {
            Profile profile = profileSet.getProfile(id);
            return (profile == null) ? null : profile.implementationURL;
        }
    }

    public void documentSaved(OpenedDocument openedDocument, 
                              HookStatus status)
    {
        // The stash is removed before the status test, so a failed save does not leave
        // implementations attached to the opened document.
        Document[] implementations = (Document[])
            openedDocument.removeProperty(IMPLEMENTATIONS_PROPERTY);

        if (status != HookStatus.SUCCESS) {
            return;
        }

        if (implementations != null) {
            uploadImplementations(openedDocument.getApp(),
                                  implementations,
                                  openedDocument.getLocation());
        }
    }

    public void documentSavedAs(OpenedDocument openedDocument, 
                                HookStatus status) 
    {
        // Same handling as documentSaved; the location read below is the one after the save-as.
        Document[] implementations = (Document[])
            openedDocument.removeProperty(IMPLEMENTATIONS_PROPERTY);

        if (status != HookStatus.SUCCESS) {
            return;
        }

        if (implementations != null) {
            uploadImplementations(openedDocument.getApp(),
                                  implementations,
                                  openedDocument.getLocation());
        }
    }

    /**
     * Key of the opened-document property that carries implementations from savingDocument to the
     * saved callbacks.
     */
    private static final String IMPLEMENTATIONS_PROPERTY =
        "com.obdelio.xmleditext.profiling.ProfilingHook.implementations";

    /**
     * Forgets the cached profile set for the saved specification, then uploads the
     * implementations. This happens only when the first implementation's directory is a direct
     * child of the specification's directory. For example, a specification at d/spec.xml with an
     * implementation at d/out/a.xml qualifies, while d/a.xml does not. The caller ensures
     * implementations is non-empty.
     */
    private static void uploadImplementations(App app, Document[] implementations,
                                              URL xmlURL)
    {
        URL specificationURL = null;
 
        if (xmlURL != null) {
            ProfileManager.removeProfileSet(xmlURL);
            specificationURL = URLUtil.getParent(xmlURL);
                // parent may be == null.
        }

        // Only the first implementation's location decides the target directory.
        URL implementationURL = implementations[0].getSourceURL();

        if (implementationURL != null) {
            implementationURL = URLUtil.getParent(implementationURL);
        }

        if (implementationURL != null && specificationURL != null &&
            specificationURL.equals(URLUtil.getParent(implementationURL))) {

            // Implementations are saved locally first and then simply
            // uploaded instead of being saved/uploaded directly to
            // remote storage.

            final URL outDirURL = implementationURL;
            final File inDir;

            try {
                // Each implementation is written under its own base name into a fresh temporary
                // directory.
                inDir = FileUtil.createTempDirectory("prf", null);

                for (Document document : implementations) {
                    String baseName = null;
                    URL url = document.getSourceURL();

                    if (url != null) {
                        baseName = URLUtil.getBaseName(url);
                    }

                    // A missing source URL or base name aborts the whole batch through the catch
                    // below, which logs the error and uploads nothing.
                    if (baseName == null) {
                        throw new RuntimeException(
                            Msg.msg("unusableImplementationURL", url));
                    }

                    ProfileSet.saveDocument(document, false, new File(inDir, baseName));
                }
            } catch (Exception e) {
                ProfileManager.getLog().error(
                    Msg.msg("cannotUploadImplementations",
                            URLUtil.toLabel(outDirURL), 
                            ThrowableUtil.reason(e)));

                return;
            }
 
            // A one-shot javax.swing.Timer fires on the event thread after 100 ms, so the upload
            // runs after this save callback has returned. It recursively uploads the temporary
            // directory to outDirURL and then deletes it. A failure to delete is ignored.
            Timer timer = new Timer(100, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        URL[] sourceURLs = new URL[] {
                            FileUtil.fileToURL(inDir), outDirURL
                        };

                        boolean removeSourceURLs = false;
                        boolean recursive = true;

                        Upload.upload(app, sourceURLs, null,
                                      removeSourceURLs, recursive, true);

                        try {
                            FileUtil.deleteDir(inDir);
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                });

            timer.setRepeats(false);
            timer.start();
        } else {
            // Reached when either directory is unknown or the layout does not match. The logged
            // URL may be null.
            ProfileManager.getLog().error(
                Msg.msg("unusableImplementationURL", implementationURL));
        }
    }

    public boolean closingDocument(OpenedDocument openedDocument)
    {
        return true;
    }

    public void documentClosed(OpenedDocument openedDocument, 
                               HookStatus status)
    {
    }

    public void documentDisposed(OpenedDocument openedDocument)
    {
    }

    //---------------------------------------------------------------------

    public void documentEvent(OpenedDocument openedDocument, 
                              DocumentEvent event)
    {
        // Reacts only to changes of two document properties: the document set and the selected
        // profile.
        if (!(event instanceof PropertyEvent)) {
            // Interested in property events only.
            return;
        }

        PropertyEvent propertyEvent = (PropertyEvent) event;
        Name propertyName = propertyEvent.getName();

        if (propertyName == Constants.DOCUMENT_SET_PROPERTY) {
            // The document set of document has changed => Possibly
            // change profile.

            Document document = openedDocument.getDocument();

            // Only documents marked by setProfilingProperty are handled.
            if (!document.hasProperty(
                    ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY)) {
                // Document of no interest to us.
                return;
            }

            URL xmlURL = openedDocument.getLocation();

            DocumentSet oldDocumentSet = (DocumentSet) propertyEvent.getOldValue();

            // When this document is itself the specification of the old or new document set, its
            // own profile is not changed here.
            if (oldDocumentSet != null) {
                if (oldDocumentSet.getSpecificationURL().equals(xmlURL)) {
                    // The document set which has been changed is actually 
                    // document (!?)
                    return;
                }
            }

            DocumentSet newDocumentSet = (DocumentSet) propertyEvent.getNewValue();

            if (newDocumentSet != null) {
                if (newDocumentSet.getSpecificationURL().equals(xmlURL)) {
                    // The new document set of document is actually document.
                    return;
                }
            }

            // A profile the user picked explicitly always takes priority over one inherited from a
            // document set.
            if (ProfileHelp.getUserSelectedProfile(document) != null) {
                // User has chosen a specific profile for document. Don't 
                // change said profile.
                return;
            }

            // oldProfile described whatever profile was selected
            // for document prior to this document set change.
            // newProfile describes whatever profile is selected
            // after this document set change.

            App app = openedDocument.getApp();
            // The old profile comes from the old set's specification, open or remembered in
            // preferences. Failing that, it is the document's default profile.
            SelectedProfile oldProfile = null;

            if (oldDocumentSet != null) {
                oldProfile = getSelectedProfile(app, oldDocumentSet, true);
            }

            if (oldProfile == null) {
                oldProfile = ProfileHelp.getDefaultProfile(app, document);
            }

            // The new profile is looked up without preferences, so a new set whose specification
            // is not open falls back to the default profile.
            SelectedProfile newProfile = null;

            if (newDocumentSet != null) {
                newProfile = getSelectedProfile(app, newDocumentSet, false);
            }

            if (newProfile == null) {
                newProfile = ProfileHelp.getDefaultProfile(app, document);
            }

            // The change is reported only when the two profiles differ. invokeLater runs it after
            // the current event has been handled.
            if (!ObjectUtil.equals(oldProfile, newProfile)) {
                final SelectedProfile old = oldProfile;
                final SelectedProfile _new = newProfile;

                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ProfileManager.selectedProfileChanged(
                                document, old, _new);
                        }
                    });
            }
        } else if (propertyName == ProfileManager.SELECTED_PROFILE_PROPERTY) {
            // The selected profile of the specification of a document set
            // has changed. Update all the other documents of this
            // document set.

            Document document = openedDocument.getDocument();

            // Continues only when this document is the specification of its document set, matched
            // by source URL.
            DocumentSet documentSet = (DocumentSet)
                document.getProperty(Constants.DOCUMENT_SET_PROPERTY);

            if (documentSet == null ||
                !documentSet.getSpecificationURL().equals(document.getSourceURL())) {
                return;
            }

            App app = openedDocument.getApp();
            SelectedProfile oldSelectedProfile = (SelectedProfile) propertyEvent.getOldValue();
            SelectedProfile newSelectedProfile = (SelectedProfile) propertyEvent.getNewValue();

            // Each other opened document in the same set (compared by identity) without a
            // user-chosen profile is told of the change.
            for (OpenedDocument other : app.getOpenedDocuments()) {
                if (other == openedDocument) {
                    continue;
                }

                Document otherDocument = other.getDocument();

                if (otherDocument.getProperty(Constants.DOCUMENT_SET_PROPERTY) 
                    != documentSet) {
                    continue;
                }

                if (ProfileHelp.getUserSelectedProfile(otherDocument) != null) {
                    // User has chosen a specific profile for otherDocument.
                    // Don't change said profile.
                    continue;
                }

                // When the other document has no selected profile of its own, the specification's
                // previous profile is reported as its old one.
                SelectedProfile old = ProfileManager.getSelectedProfile(otherDocument);
                if (old == null) {
                    old = oldSelectedProfile;
                }

                // Final copies let the anonymous Runnable capture the values of this iteration.
                final Document doc = otherDocument;
                final SelectedProfile oldProfile = old;
                final SelectedProfile newProfile = newSelectedProfile;

                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ProfileManager.selectedProfileChanged(
                                doc, oldProfile, newProfile);
                        }
                    });
            }
        }
    }

    // Only for the DOCUMENT_SET_PROPERTY case in documentEvent().
    private static SelectedProfile getSelectedProfile(App app, DocumentSet documentSet,
                                                      boolean canAccessPreferences)
    {
        // Uses the specification document when it is open, and only if it carries the profile set
        // class name property. When it is not open and canAccessPreferences is true, the
        // preference entry for its URL is used instead. Otherwise the result is null.
        SelectedProfile selected = null;
        URL specificationURL = documentSet.getSpecificationURL();
        OpenedDocument openedDocument = app.getOpenedDocument(specificationURL);

        if (openedDocument != null) {
            Document specificationDocument = openedDocument.getDocument();

            if (specificationDocument.hasProperty(
                    ProfileManager.PROFILE_SET_CLASS_NAME_PROPERTY)) {
                selected = ProfileManager.getSelectedProfile(specificationDocument);
            }
        } else if (canAccessPreferences) {
            URL url = app.getPreferences().getURLEntry(
                "selectedProfiles", specificationURL, null);

            if (url != null) {
                // fromConfiguration=false.
                selected = new SelectedProfile(specificationURL, url, false);
            }
        }

        return selected;
    }
}
