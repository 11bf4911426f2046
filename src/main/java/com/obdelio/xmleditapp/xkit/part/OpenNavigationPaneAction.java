/*
 * Opens a navigation pane for a document set, or brings an existing one forward. init works out
 * the set's specification URL in this order: the active document's document-set property, then the
 * known document sets that list the document, then a document-set factory in the document's
 * configuration. It shows a prompt dialog when there is no match, several matches, a modular
 * document, no active document, or a ctrl-click or right-click. The docSetURL field carries that
 * result to exec, which calls open. open reuses a NavigationPane whose set has the same URL, or
 * else loads the URL, builds a DocumentSet through the configured factory and adds a new tab.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.XInclusionScheme;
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
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public final class OpenNavigationPaneAction extends LengthyAction 
{
    /**
     * Set by actionPerformed and read by init. True skips every lookup and goes straight to the
     * prompt dialog.
     */
    private boolean promptUser;
    /**
     * Result of init, passed to exec. init returns false whenever it ends up null.
     */
    private URL docSetURL;

    public OpenNavigationPaneAction()
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Ctrl-click or right-click forces the user to be prompted.
        this.promptUser = wasCtrlClick(e) || wasRightClick(e);
        // promptUser must be set before doIt, because init reads it.
        doIt();
    }

    /**
     * Left empty, so this action never changes its own enabled state.
     */
    @Override
    public void updateEnabled()
    {
    }

    // ------------------------------------------------------------------------
    // init
    // ------------------------------------------------------------------------

    @Override
    protected boolean init()
    {
        // Must start out null. When no known set matches and the configuration names no factory,
        // the branch below leaves it untouched, and the null check further down then sends the
        // user to the prompt.
        docSetURL = null;

        OpenedDocument od = app.getActiveOpenedDocument();

        if (od != null && !this.promptUser) {
            // Not (ctrl-click or right-click)

            Document doc = od.getDocument();

            // A document opened as a member of a set carries that set as a property. Its
            // specification URL is used directly with no prompt, and init fails silently when that
            // URL is null.
            DocumentSet docSet = (DocumentSet)
                doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);

            if (docSet != null) {
                docSetURL = docSet.getSpecificationURL();
                return (docSetURL != null);
            }

            // If doc represents the "primary document"
            // of some known document set, select it.

            URL docURL = od.getLocation();
            URL ambiguousURL = null;

            // Only the first match is taken. For example, if two known sets list docURL, neither
            // is chosen; the first one's URL is only used to prefill the prompt.
            KnownDocumentSets.Entry[] es = 
                KnownDocumentSets.getKnownDocumentSets(app).find(docURL);

            if (es != null && es.length > 0) {
                docSetURL = es[0].specificationURL;

                // Several known document sets match: let the user choose.
                if (es.length > 1) {
                    ambiguousURL = docSetURL;
                    docSetURL = null;
                }
            } else {
                Configuration config = od.getConfiguration();
                DocumentSetFactoryInfo dsfi;

                // Document opened as a document set "primary document".
                if (config != null && 
                    (dsfi = (DocumentSetFactoryInfo)config.get("documentSetFactory")) != null) {
                    // The configuration names a document-set factory, so the document itself is
                    // treated as the specification of the set.
                    docSetURL = docURL;

                    // Pathological case.
                    if (dsfi.getDocumentSetFactory() instanceof ModularDocumentFactory) {
                        ambiguousURL = docSetURL;
                        docSetURL = null;
                    }
                }
            }

            if (docSetURL == null) {
                // When the prefilled URL is the document itself, the "set having this member"
                // sentence would add nothing. Dropping docURL omits that sentence; the prefilled
                // URL still becomes the base.
                if (ambiguousURL != null && ambiguousURL.equals(docURL)) {
                    docURL = null;
                }
                docSetURL = promptUser(docURL, ambiguousURL);
            }
 
            return (docSetURL != null);
        } else {
            // No active document or the user asked to be prompted.

            this.promptUser = false; 
            docSetURL = promptUser(null, null);
            return (docSetURL != null);
        }
    }

    /**
     * Builds an HTML message and shows the prompt, prefilled with ambiguousURL or left empty. It
     * returns the URL the user entered, or null on cancel or when the text does not parse.
     */
    private URL promptUser(URL docURL, URL ambiguousURL)
    {
	StringBuilder message = new StringBuilder("<html>");

        DialogUtil.appendHTML(Msg.msg("ONPA.chooseDocSet"), message);

	// The member sentence, framed by blank lines, only appears when a document URL is known.
	if (docURL != null) {
	    message.append("<br>\n<br>\n");

	    DialogUtil.appendHTML(
                    Msg.msg("ONPA.docSetHavingMember", 
                            URLUtil.toLabel(docURL)), 
                    message);

	    message.append("<br>\n<br>\n");
	}

	String needToShow;
        URL base;

	if (ambiguousURL != null) {
            needToShow = ambiguousURL.toExternalForm();
            base = ambiguousURL;
            // ambiguousURL is reused as the return value. Clearing it here makes a cancelled
            // dialog return null instead of the prefilled URL.
            ambiguousURL = null;
        } else {
            needToShow = "";
            base = docURL;
            if (base == null) {
		base = fallbackBaseURL(app);
            }
        }

        PromptDialog d = createPromptDialog(app);

        // A null result, as on cancel, skips parsing and leaves the return value null.
        needToShow = d.getValue(DialogUtil.dialogTitle(getLabel()),
				message.toString(), needToShow, base, false);

	if (needToShow != null) {
	    try {
		// checkValue has already parsed the text once. A parse failure here just returns null, and
		// init then returns false.
		ambiguousURL = URLUtil.createURL(needToShow);
	    } catch (MalformedURLException e) {
                // Ignore the error
	    }
	}

	return ambiguousURL;
    }

    // ---

    private static URL fallbackBaseURL(App app)
    {
	// The useURLChooser preference, false by default, picks between the last opened URL and the
	// last opened file URL.
	if (app.getPreferences().getBoolean("useURLChooser", false)) {
            return AppFileChooser.getLastOpenedURL(app);
	} else {
            return AppFileChooser.getLastOpenedFileURL(app);
	}
    }

    private static PromptDialog createPromptDialog(App app)
    {
	// Anonymous subclass that makes the prompt label non-bold. It also turns the browse button's
	// save and directory modes off and its absolute and URL modes on.
	return new PromptDialog(app.getHostComponent(), true, false) {
                protected Component createForm()
                {
                    Component form = super.createForm();

                    Font font = promptLabel.getFont();

                    promptLabel.setFont(new Font(font.getFamily(), Font.PLAIN,
                                                 font.getSize()));

                    browseButton.setSaveMode(false, true);
                    browseButton.setDirectoryMode(false, true);
                    browseButton.setAbsoluteMode(true, true);
                    browseButton.setURLMode(true, true);
                    return form;
                }

                // Accepts the trimmed text only when it is non-empty, does not end with "/" and
                // parses as a URL. Anything else gives null. For example, " file:/tmp/a.xml "
                // yields "file:/tmp/a.xml", while "file:/tmp/" yields null.
                protected String checkValue(String value) 
                {
                    value = value.trim();
                    
		    // We don't want a directory as docSetURL...

                    if (value.length() > 0 && !value.endsWith("/")) {
                        try {
                            URLUtil.createURL(value);
                            return value;
                        } catch (MalformedURLException e) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
	    };
    }

    // ------------------------------------------------------------------------
    // exec
    // ------------------------------------------------------------------------

    protected void exec()
    {
        open(app, docSetURL);
    }

    /**
     * Package-level entry point that returns true when a pane was found or created and focused. It
     * returns false when loading failed, the document was not a set, or the loader opened nothing.
     */
    static boolean open(App app, URL docSetURL)
    {
        NavigationPane pane = findNavigationPane(app, docSetURL);
        DocumentSet docSet = null;

        if (pane != null) {
            // An already open pane is only made visible; the set is not reloaded.
            app.ensurePartIsVisible(pane);
            app.showStatus(Msg.msg("ONPA.navigationPaneSelected", 
                                   pane.getLabel()));
        } else {
            String problem = null;

            try {
                docSet = loadDocSet(app, docSetURL);

                if (docSet == null) {
                    problem = Msg.msg("ONPA.notADocSet", 
                                      URLUtil.toLabel(docSetURL));
                }
            } catch (Exception ex) {
                String message = ex.getMessage();

                // "-" is the marker loadDocSet throws when the loader returns no document. In that
                // case no error alert is shown.
                if ("-".equals(message)) {
                    // document was not opened.
                    problem = "-";
                } else {
                    problem = ThrowableUtil.reason(ex);
                }
            }

            if (problem != null) {
                if (!"-".equals(problem)) {
                    Alert.showError(
                            app.getHostComponent(),
                            Msg.msg("ONPA.cannotOpenDocSet", 
                                    URLUtil.toLabel(docSetURL), problem));
                }

                return false;
            }

            // Reaching here means problem is null, which only happens when docSet was loaded and
            // is non-null.
            pane = new NavigationPane(docSet);

            ((AppBase) app).addTab(new NavigationTab(pane), null, false);
        }

        final NavigationPane fpane = pane;

        // Focus is deferred to a later event so it runs after the tab insertion has been
        // processed.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fpane.focusPane();
                }
            });

        return true;
    }

    /**
     * Linear scan of the app's parts that returns the first NavigationPane whose set has an equal
     * specification URL, or null. docSetURL must not be null. URL.equals may resolve host names.
     */
    private static NavigationPane findNavigationPane(App app, URL docSetURL)
    {
	NavigationPane pane = null;

	for (AppPart part : app.getParts()) {
	    if (part instanceof NavigationPane) {
		NavigationPane another = (NavigationPane) part;
		URL u = another.getDocumentSet().getSpecificationURL();

		if (docSetURL.equals(u)) {
		    pane = another;
		    break;
		}
	    }
	}

	return pane;
    }

    /**
     * Loads the document, then asks the same loader for the configuration it detected, so the two
     * calls must come in this order. It returns null when there is no configuration, no factory
     * info or no factory.
     */
    private static DocumentSet loadDocSet(App app, URL docSetURL)
	throws Exception
    {
	AppDocumentLoader loader = app.getDocumentLoader();
	Document doc = loader.load(docSetURL);

	if (doc == null) {
	    throw new RuntimeException("-");
	}

	DocumentSet docSet = null;
	Configuration config = loader.getDetectedConfiguration();

	if (config != null) {
	    DocumentSetFactoryInfo dsfi = (DocumentSetFactoryInfo)
		config.get("documentSetFactory");

	    if (dsfi != null) {
		DocumentSetFactory dsf = dsfi.getDocumentSetFactory();

		if (dsf != null) {
		    // Properties are attached before createDocumentSet so the factory sees the document's
		    // XInclusion schemes.
		    addDocProperties(config, doc);

		    docSet = dsf.createDocumentSet(doc, app.getHostComponent());
		}
	    }
	}

	return docSet;
    }

    private static void addDocProperties(Configuration config, Document doc)
    {
        // remove rather than get, so a later call with this same Configuration object will not set
        // the system properties again.
        PropertyInfo pi = (PropertyInfo) 
            config.remove("property");

        if (pi != null) {
            pi.setSystemProperties();
        }

        InclusionSchemeInfo isi = (InclusionSchemeInfo) 
            config.get("inclusionScheme");

        if (isi != null) {
            XInclusionScheme[] xins = isi.getXInclusionSchemes();

            // The property is only stored when at least one scheme is configured.
            if (xins.length > 0) {
                doc.putProperty(com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY,
                                xins);
            }
        }
    }

    // ------------------------------------------------------------------------
    // initApp
    // ------------------------------------------------------------------------

    @Override
    public void initApp(App app, String id)
    {
        // The KnownDocumentSets built here is what init later looks up through
        // getKnownDocumentSets.
        super.initApp(app, id);

        // Creates the KnownDocumentSets of app.
        new KnownDocumentSets(app);
    }
}
