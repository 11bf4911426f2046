/*
 * Lets the user open a document set in a navigation pane. Calling actionPerformed (or doIt) runs
 * init first, which works out the specification URL and stores it in the docSetURL field; exec
 * then passes that URL to open. To find the URL, init looks at the active document's attached
 * document set, then at the known document sets that contain the document, then at its
 * configuration's document set factory, and asks the user only when none of these settles it. open
 * either brings an existing NavigationPane with the same URL to the front or loads the document
 * set, adds a tab for it and focuses it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;
import com.obdelio.xmleditapp.docset.modulardoc.ModularDocumentFactory;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppDocumentLoader;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public final class OpenNavigationPaneAction extends LengthyAction {
    /**
     * True when the user Ctrl-clicked or right-clicked, which skips the automatic lookup in init
     * and goes straight to the dialog.
     */
    private boolean promptUser;
    /**
     * Result of init and input of exec; null after init means no URL was chosen.
     */
    private URL docSetURL;

    public OpenNavigationPaneAction() {
    }

    public void actionPerformed(ActionEvent ev) {
        // Must be set before doIt, since init reads it.
        promptUser = wasCtrlClick(ev) || wasRightClick(ev);
        doIt();
    }

    protected boolean init() {
        // Cleared first so that a URL from an earlier run is never reused.
        docSetURL = null;
        OpenedDocument od = app.getActiveOpenedDocument();

        // The automatic lookup needs an active document and no forced prompt; every other case
        // falls to the plain dialog.
        if (od != null && !promptUser) {
            // Is there a DocumentSet attached to the OpenedDocument?
            DocumentSet ds = (DocumentSet)
                od.getDocument().getProperty(Constants.DOCUMENT_SET_PROPERTY);

            if (ds != null) {
                docSetURL = ds.getSpecificationURL();
                // A set that is attached but has no specification URL makes init fail without
                // prompting.
                return docSetURL != null;
            } else {
                URL baseURL = od.getLocation();
                URL suggestedURL = null;

                KnownDocumentSets knownDocSets = 
                    KnownDocumentSets.getKnownDocumentSets(app);
                // Looks up the known document sets by the document's own location, so the result
                // lists sets that have this document as a member.
                KnownDocumentSets.Entry[] entries = knownDocSets.find(baseURL);

                if (entries != null && entries.length > 0) {
                    // Heuristic: the first specificationURL is the most
                    // likely one.
                    docSetURL = entries[0].specificationURL;

                    // With several candidates, the first one is only offered as the dialog's
                    // initial value instead of being opened directly.
                    if (entries.length > 1) {
                        // Have the user make a choice!
                        suggestedURL = docSetURL;
                        docSetURL = null;
                    }
                } else {
                    Configuration configuration = od.getConfiguration();
                    DocumentSetFactoryInfo dsfi;

                    if (configuration != null &&
                        (dsfi = (DocumentSetFactoryInfo)
                         configuration.get("documentSetFactory")) != null) {

                        // A configuration that names a document set factory means the document
                        // itself is the specification.
                        docSetURL = baseURL;

                        // A modular document factory can use a specification other than the
                        // document, so its URL is only suggested.
                        if (dsfi.getDocumentSetFactory()
                            instanceof
                            ModularDocumentFactory) {

                            // Ask user for docSetURL which may be different
                            // from baseURL.
                            suggestedURL = docSetURL;
                            docSetURL = null;
                        }
                    }
                }

                if (docSetURL == null) {
                    // When the suggestion is the document itself, baseURL is dropped so the dialog
                    // does not also print a line about the set having this document as a member.
                    if (suggestedURL != null &&
                        suggestedURL.equals(baseURL)) {

                        baseURL = null;
                    }

                    docSetURL = promptUser(baseURL, suggestedURL);
                }

                return docSetURL != null;
            }
        } else {
            // Reset so that the next click without a modifier tries the automatic lookup again.
            promptUser = false;
            docSetURL = promptUser(null, null);
            return docSetURL != null;
        }
    }

    /**
     * Shows the URL dialog and returns the parsed URL, or null if the dialog gives back null or
     * the text cannot be parsed. When there is a suggestion, it is both the initial text and the
     * base URL for browsing. Otherwise the text starts empty and the base is baseURL or, if that
     * is null, the last opened file.
     */
    private URL promptUser(URL baseURL, URL suggestedURL) {
        StringBuilder buf = new StringBuilder("<html>");
        DialogUtil.appendHTML(Msg.msg("ONPA.chooseDocSet"), buf);

        if (baseURL != null) {
            buf.append("<br>\n<br>\n");
            DialogUtil.appendHTML(
                Msg.msg("ONPA.docSetHavingMember", URLUtil.toLabel(baseURL)),
                buf);
            buf.append("<br>\n<br>\n");
        }

        String initialValue;
        URL baseurl;

        if (suggestedURL != null) {
            initialValue = suggestedURL.toExternalForm();
            baseurl = suggestedURL;
            // The parameter is reused to hold the result; clearing it makes a cancelled or
            // unparsable entry return null rather than the suggestion.
            suggestedURL = null;
        } else {
            initialValue = "";
            baseurl = baseURL;

            if (baseurl == null) {
                baseurl = fallbackBaseURL(app);
            }
        }

        PromptDialog dialog = createPromptDialog(app);

        initialValue = dialog.getValue(DialogUtil.dialogTitle(getLabel()),
                                       buf.toString(), initialValue,
                                       baseurl, false);

        if (initialValue != null) {
            try {
                suggestedURL = URLUtil.createURL(initialValue);
            } catch (MalformedURLException x) {
                // Ignore
            }
        }

        return suggestedURL;
    }

    /**
     * Takes the most recent entry of the "lastOpenedFiles" history, either as a URL or as a file
     * turned into a URL depending on the "useURLChooser" preference, and returns null when there
     * is no history or no file.
     */
    private static URL fallbackBaseURL(App app) {
        URL baseURL = null;

        URLHistory history = 
            (URLHistory) app.getProperty("lastOpenedFiles");

        if (history != null) {
            if (app.getPreferences().getBoolean("useURLChooser", false)) {
                baseURL = history.lastAdded();
            } else {
                File file = history.lastAddedFile();

                if (file != null) {
                    baseURL = FileUtil.fileToURL(file);
                }
            }
        }

        return baseURL;
    }

    /**
     * Builds a modal dialog whose browse button opens existing files only (no directories), gives
     * absolute paths and also accepts URLs.
     */
    private static PromptDialog createPromptDialog(App app) {
        return new PromptDialog(app.getDialogParent(), true, false) {
                protected Component createForm() {
                    Component form = super.createForm();

                    // Use a plain, non-bold font for the prompt label.
                    Font pf = promptLabel.getFont();
                    // Same family and size as before; only the style changes to plain.
                    Font f = new Font(pf.getFamily(), Font.PLAIN, pf.getSize());
                    promptLabel.setFont(f);

                    browseButton.setSaveMode(false, true);
                    browseButton.setDirectoryMode(false, true);
                    browseButton.setAbsoluteMode(true, true);
                    browseButton.setURLMode(true, true);

                    return form;
                }

                // Returns the trimmed text, for example "  set.xml " gives "set.xml" when it
                // parses as a URL, and null for empty text, text ending in "/" or text that cannot
                // be parsed.
                protected String checkValue(String urlString) {
                    urlString = urlString.trim();

                    if (urlString.length() > 0) {
                        if (urlString.endsWith("/")) {
                            return null;
                        } else {
                            try {
                                URLUtil.createURL(urlString);
                                return urlString;
                            } catch (MalformedURLException x) {
                                return null;
                            }
                        }
                    } else {
                        return null;
                    }
                }
            };
    }

    protected void exec() {
        open(app, docSetURL);
    }

    /**
     * Returns true once a pane for docSetURL exists and its focusing has been scheduled, and false
     * after an error. The NavigationActions classes can call it directly as well, which is why it
     * is static and takes the app.
     */
    static boolean open(App app, URL docSetURL) {
        // Is docSetURL already opened?
        NavigationPane navPane = findNavigationPane(app, docSetURL);
        DocumentSet ds = null;

        // An already open set is never loaded twice; its pane is just made visible.
        if (navPane != null) {
            // Yes.
            app.ensurePartIsVisible(navPane);
            app.showStatus(Msg.msg("ONPA.navigationPaneSelected",
                                   navPane.getLabel()));
        } else {
            String errmsg = null;

            try {
                // Otherwise, attempt to load the specified document as a
                // document set.

                ds = loadDocSet(app, docSetURL);
                // A null with no exception means the document loaded but its configuration gave no
                // factory.
                if (ds == null) {
                    errmsg = Msg.msg("ONPA.notADocSet",
                                     URLUtil.toLabel(docSetURL));
                }
            } catch (Exception x) {
                // The message "-" is the marker that loadDocSet throws when the loader has already
                // shown the error, so no second alert appears.
                if ("-".equals(x.getMessage())) {
                    // Error already reported.
                    errmsg = "-";
                } else {
                    errmsg = ThrowableUtil.reason(x);
                }
            }

            if (errmsg != null) {
                if (!"-".equals(errmsg)) {
                    Alert.showError(
                        app.getDialogParent(),
                        Msg.msg("ONPA.cannotOpenDocSet",
                                URLUtil.toLabel(docSetURL), errmsg));
                }

                return false;
            }

            navPane = new NavigationPane(ds);

            ((ApplicationBase) app).addTab(new NavigationTab(navPane),
                                           null, false);
        }

        final NavigationPane finalNavPane = navPane;

        // Focusing is deferred to the event queue so that it runs after the current event
        // handling, which includes adding the new tab.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    finalNavPane.focusPane();
                }
            });

        return true;
    }

    /**
     * Returns the first NavigationPane whose document set has an equal specification URL, or null.
     */
    private static NavigationPane findNavigationPane(App app, URL specificationURL) {
        AppPart[] parts = app.getParts();
        NavigationPane navPane = null;

        for (AppPart part : parts) {
            if (part instanceof NavigationPane) {
                if (specificationURL.equals(((NavigationPane) part)
                                            .getDocumentSet()
                                            .getSpecificationURL())) {
                    navPane = (NavigationPane) part;
                    break;
                }
            }
        }

        return navPane;
    }

    private static DocumentSet loadDocSet(App app, URL specificationURL)
        throws Exception
    {
        AppDocumentLoader loader = app.getDocumentLoader();
        // The loader has to run before getDetectedConfiguration below, since that reads the
        // configuration detected while loading this document.
        Document specificationDocument = loader.load(specificationURL);

        if (specificationDocument == null) {
            // Error already reported by the loader.
            throw new RuntimeException("-");
        }

        DocumentSet ds = null;
        // Returns null, with no error, when there is no configuration, no "documentSetFactory"
        // entry or no factory behind it.
        Configuration configuration = loader.getDetectedConfiguration();

        if (configuration != null) {
            DocumentSetFactoryInfo dsfi = (DocumentSetFactoryInfo)
                configuration.get("documentSetFactory");
            
            if (dsfi != null) {
                DocumentSetFactory factory = dsfi.getDocumentSetFactory();
                
                if (factory != null) {
                    // Properties are applied before createDocumentSet so that the factory sees the
                    // system properties and inclusion schemes.
                    addDocProperties(configuration,
                                     specificationDocument);

                    ds = factory.createDocumentSet(specificationDocument,
                                                   app.getDialogParent());
                }
            }
        }
                        
        return ds;
    }

    private static void addDocProperties(Configuration configuration,
                                         Document document)
    {
        // The "property" entry is removed instead of only read, so a later call with the same
        // configuration object does not set the system properties again.
        PropertyInfo pi = (PropertyInfo) configuration.remove("property");
        if (pi != null) {
            pi.setSystemProperties();
        }

        InclusionSchemeInfo isi = (InclusionSchemeInfo)
            configuration.get("inclusionScheme");

        if (isi != null) {
            XInclusionScheme[] xis = isi.getXInclusionSchemes();

            // An empty scheme array leaves the document's property unset.
            if (xis.length > 0) {
                document.putProperty(com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY,
                                     xis);
            }
        }
    }

    // The enabled state of this action is never updated.
    public void updateEnabled() {
    }

    public void initApp(App app, String partLabel) {
        super.initApp(app, partLabel);

        // Constructs a KnownDocumentSets for this app when the action is installed; the instance
        // is not kept in a field.
        new KnownDocumentSets(app);
    }
}
