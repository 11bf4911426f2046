/*
 * Side pane that shows the outline of one document set and acts on its member documents: it opens
 * a member read-write or read-only, opens a member's folder, or drags a member's URI out, and it
 * tints the editor tabs of opened members with the pane's random background color. initApp wires
 * the pane to the App and calls updateForm, which rebuilds memberURLSet, re-tags opened documents
 * with DOCUMENT_SET_PROPERTY and loads a fresh outline; the refresh action repeats this after
 * DocumentSet.update succeeds. As an OpenedDocumentHook and document-type-detector listener, it
 * tags members while they are being opened and queues saved members in OutlineUpdater, so one
 * deferred run patches the outline for all of them. Mouse and key handlers turn clicks, Enter and
 * the arrow keys into selection and open actions; the arrows walk the outline through this class's
 * Traversal.Handler callbacks. destroyApp removes both listeners and strips the property and the
 * tint from opened documents.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.RandomColor;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.include.Reinclude;
import com.obdelio.xmledit.cmd.include.Uninclude;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeHighlight;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.EditDocumentService;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.kit.SetMasterDocumentEvent;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.CloseableTab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

final class NavigationPane extends JPanel
    implements AppPane, AppDocumentTypeDetector.Listener,
	       OpenedDocumentHook, 
	       ActionListener, MouseListener, KeyListener, Traversal.Handler {
    /**
     * The one document set this pane shows; it is fixed for the pane's lifetime and is the value
     * compared by identity against each document's DOCUMENT_SET_PROPERTY.
     */
    private final DocumentSet documentSet;
    
    /**
     * Static, so the icon is loaded by the first pane constructed and shared by every later
     * NavigationPane; getIcon returns it.
     */
    private static Icon icon;
    private String label;
    private App app;
    private String id;
    
    /**
     * Collects saved member documents and is posted to the event queue so that several saves are
     * turned into a single outline update.
     */
    private OutlineUpdater outlineUpdater;
    
    /**
     * Picked once per pane and applied to the toolbar, the buttons, the scroll bars, the viewport
     * and the editor tabs of member documents, so that those tabs can be matched to this pane by
     * color.
     */
    private Color docSetBackground;
    private JToolBar toolBar;
    private JButton editSpecButton;
    private String editSpecAccel; // never null
    private JButton editOptionsButton;
    private JButton refreshButton;
    private StyledDocumentPane outlinePane;
    private StyledDocumentView outlineView;
    private JPopupMenu popupMenu;
    
    // Set of all members (encoded as java.net.URL).
    private HashSet<URL> memberURLSet;
    
    // URL of the member last selected in the outline after the active
    // editor changed.
    private URL lastSelectedMemberURL;    
    
    public NavigationPane(DocumentSet documentSet) {
	this.documentSet = documentSet;
	// The label is fixed here; setLabel ignores later calls, so getLabel keeps returning the
	// specification name.
	label = this.documentSet.getSpecificationName();
	
	if (icon == null) {
	    icon = new IconResource(NavigationPane.class, "navpane.png");
	}
        
	// Created before initForm because documentSaved and documentSavedAs hand saved documents to
	// it.
	outlineUpdater = new OutlineUpdater();
	
	docSetBackground = RandomColor.getRandomBackground();
	setBackground(docSetBackground);

	initForm();
    }
    
    private void initForm() {
	setLayout(DialogUtil.pxBorderLayout(2, 2));
		
	// Toolbar ----------------------------------------------------------
	
	toolBar = new JToolBar();
	toolBar.setBackground(docSetBackground);
	
	editSpecButton = new JButton();
        // Only the edit-specification accelerator text is kept, because updateForm rebuilds this
        // button's tool tip each time the set is refreshed.
        editSpecAccel = configureButton(editSpecButton, "editSpec", KeyEvent.VK_F3);
	editSpecButton.setActionCommand("editSpec");
	editSpecButton.addActionListener(this);
	toolBar.add(editSpecButton);
	
	toolBar.addSeparator();
	
	editOptionsButton = new JButton();
	configureButton(editOptionsButton, "editOptions", KeyEvent.VK_F4);
	editOptionsButton.setActionCommand("editOptions");
	editOptionsButton.addActionListener(this);
	// The options button stays disabled for a set that has no options; editOptionsAction checks
	// hasOptions again, so the F4 binding also does nothing in that case.
	editOptionsButton.setEnabled(documentSet.hasOptions());
	toolBar.add(editOptionsButton);
	
	toolBar.addSeparator();

	refreshButton = new JButton();
	configureButton(refreshButton, "refresh", KeyEvent.VK_F5);
	refreshButton.setActionCommand("refresh");
	refreshButton.addActionListener(this);
	toolBar.add(refreshButton);

	DialogUtil.configureToolBar(toolBar);

	add(toolBar, BorderLayout.NORTH);
	
	// Outline ----------------------------------------------------------
	
	outlinePane = new StyledDocumentPane();
	outlineView = outlinePane.getStyledDocumentView();
	configureOutline(outlinePane);

	// The scroll bars and the viewport are created inside JScrollPane, so these overrides are the
	// point where the document set color can be applied to them as they are built.
	JScrollPane outlineScrollPane = new JScrollPane(outlinePane) {
		public JScrollBar createHorizontalScrollBar() {
		    JScrollBar bar = super.createHorizontalScrollBar();
		    bar.setBackground(docSetBackground);
		    return bar;
		}

		public JScrollBar createVerticalScrollBar() {
		    JScrollBar bar = super.createVerticalScrollBar();
		    bar.setBackground(docSetBackground);
		    return bar;
		}

		protected JViewport createViewport() {
		    JViewport viewport = super.createViewport();
		    viewport.setBackground(docSetBackground);
		    return viewport;
		}
	    };
	outlineScrollPane.setBackground(docSetBackground);
	// Handing the scroll pane to the outline pane, instead of only wrapping it, lets
	// StyledDocumentPane hook into that scroll pane.
	outlinePane.addToScrollPane(outlineScrollPane);

	add(outlineScrollPane, BorderLayout.CENTER);
	
	// The F3, F4 and F5 bindings send the same action commands as the toolbar buttons, so
	// actionPerformed handles keys and clicks the same way.
	registerKeyBoardActions();
    }
    
    /**
     * Sets the icon, disabled icon, background and tool tip of a toolbar button and returns the
     * key text of its accelerator, for example "F5" for VK_F5, or null for VK_UNDEFINED. The
     * edit-options button of a set with options takes its icon and label from the document set,
     * with a tool tip such as "Label [F4]". Any other button, and any value the set leaves null,
     * falls back to the resource actionName + "Action.png" (for example "refreshAction.png") and
     * the message key "NP." + actionName + "ToolTip".
     */
    private String configureButton(AbstractButton button, String actionName,
				   int shortAccelKey) {
	String accel;
	
	if (shortAccelKey != KeyEvent.VK_UNDEFINED) {
	    accel = KeyEvent.getKeyText(shortAccelKey);
	} else {
	    accel = null;
	}
	
	Icon icon = null;
	String toolTip = null;
	
	if (documentSet.hasOptions() && "editOptions".equals(actionName)) {
	    icon = documentSet.getEditOptionsIcon();
	    String editOptionsLabel = documentSet.getEditOptionsLabel();
	    
	    if (editOptionsLabel != null) {
		toolTip = MessageFormat.format("{0} [{1}]",
					       editOptionsLabel, accel);
	    }
	}
	
	if (icon == null) {
	    icon = new IconResource(NavigationPane.class, actionName + "Action.png");
	}

	if (toolTip == null) {
	    toolTip = Msg.msg("NP."+ actionName +"ToolTip", accel);
	}
	
	button.setBackground(docSetBackground);
	
	button.setIcon(icon);
	IconResource.setDisabledIcon(button, icon);

	button.setToolTipText(toolTip);
	
	return accel;
    }
    
    private void configureOutline(StyledDocumentPane outlinePane) {
	outlinePane.setBackground(docSetBackground);
	
	outlinePane.addMouseListener(this);
	outlinePane.addKeyListener(this);
        // The transfer handler lets a selected member be dragged out as a URI list; selectAction
        // starts the drag.
        outlinePane.setTransferHandler(new DocTransferHandler());

	configureAsList(outlineView, documentSet.getOutlineStyleSheetURL());
    }
    
    /**
     * Turns a styled view into a read-only, list-like display. It shows selection marks at all
     * times, applies a padded default style built from the look-and-feel list font and colors,
     * and, when sheetURL is not null, applies that style sheet on top of the default style.
     */
    static void configureAsList(StyledDocumentView view, URL sheetURL) {
	view.setEditable(false);

	// The outline is read-only: remove all key bindings.
	view.removeAllBindings();

	BasicHighlightFactory factory = 
	    (BasicHighlightFactory) view.getHighlightFactory();
	NodeHighlight.Settings nodeSettings = 
	    factory.getSettings().nodeSelectionSettings;

	nodeSettings.alwaysShowMarks = true;
	nodeSettings.color = new Color(143, 161, 178);
	nodeSettings.backgroundColor = new Color(204, 230, 255, 64);
	
	// Registers an extra package in which the styled view factory looks up view factories for the
	// outline.
	StyledViewFactory.addFactoryPackageName("com.obdelio.xmleditapp.dndview");

	Style outlineStyle = new Style();
	outlineStyle.paddingLeft = 2;
	outlineStyle.paddingBottom = 2;
	outlineStyle.paddingRight= 2;
	outlineStyle.paddingTop = 2;

	// Slightly smaller than the default font, but not smaller than 7.
	outlineStyle.fontSpec = FontSpec.get(UIManager.getFont("List.font").getFamily(), 
				       Font.PLAIN,
				       Math.max(7, outlineStyle.fontSpec.size-2));    
	outlineStyle.backgroundColor = UIManager.getColor("List.background");
	outlineStyle.color = UIManager.getColor("List.foreground");
	
	StyledViewFactory styledViewFactory = view.getStyledViewFactory();
	styledViewFactory.setDefaultStyle(outlineStyle);
	
	if (sheetURL != null) {
	    StyleSheetLoader.useDefaultBuiltInRules();

	    StyleSheet outlineSheet = null;

	    try {
		String source = ParseUtil.loadSource(sheetURL);
		
		// A rule appended to the loaded sheet gives every element that has the readOnly property a
		// transparent background, so the rules of the outline sheet cannot paint a background on
		// those elements.
		String reserved = "@namespace prop \"http://www.obdelio.com/xmleditor/namespace/property\";\n" +
                    "*:property(prop|readOnly) {background-color: transparent;}";
		
		source = source + reserved;
		
		outlineSheet = new StyleSheetLoader().load(source, sheetURL, null);
	    } catch (IOException e) {
		// When the sheet cannot be read, the error is only printed, and the null sheet below
		// leaves the view with no style sheet and only the default style.
		System.err.println("Cannot load '"+ sheetURL +"': "+ ThrowableUtil.reason(e));
	    }

	    styledViewFactory.setStyleSheet(outlineSheet);
	}
    }

    private void registerKeyBoardActions() {
	// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the function keys work whenever the focus is inside
	// this pane, including while the outline has the focus.
	registerKeyboardAction(this, "editSpec",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "editOptions",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	registerKeyboardAction(this, "refresh",
                               KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
    
    public DocumentSet getDocumentSet() {
	return documentSet;
    }
    
    //----------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------

    public void focusPane() {
	outlineView.requestFocus();
    }
    
    //----------------------------------------------------------------------
    // App GUI - Tool bar, menu
    //----------------------------------------------------------------------
    
    public void actionPerformed(ActionEvent event) {
	// The first three commands come from the toolbar and the function keys, the last three from
	// the popup menu items built in getPopupMenu.
	String command = event.getActionCommand();
	
        if (command.equals("refresh")) {
            refreshAction();
        } else if (command.equals("editSpec")) {
            // Holding Shift while clicking is passed to the edit service as its third argument, so
            // the same button can open the specification in two ways.
            editSpecAction(AppAction.wasShiftClick(event));
        } else if (command.equals("editOptions")) {
            editOptionsAction();
        } else if (command.equals("open")) {
            openAction(false);
        } else if (command.equals("openDocumentReadOnly")) {
            openAction(true);
        } else if (command.equals("openFolder")) {
            openFolderAction();
        }
    }
    
    /**
     * Does nothing when the set has no specification URL or the app provides no edit service;
     * updateForm disables the button in the first case.
     */
    private void editSpecAction(boolean wasShiftClick) {
	URL specURL = documentSet.getSpecificationURL();
	
	if (specURL != null) {
	    EditDocumentService service = 
		app.getEditDocumentService();
	    
	    if (service != null) {
		service.editDocument(specURL, false, wasShiftClick);
	    }
	}
    }

    private void editOptionsAction() {
	if (documentSet.hasOptions()) {
	    App app = getApp();
	    Container hostComponent = app.getHostComponent();

	    // editOptions returns true only when the options have changed; the refresh then runs on a
	    // later event-queue turn, after the options dialog has been handled.
	    if (documentSet.editOptions(hostComponent)) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    refreshAction();
			}
		    });
	    }
	}
    }
    
    private void refreshAction() {
	// The wait cursor is reset in finally, so it also comes back when updateDocumentSet throws an
	// unchecked exception that it does not catch.
	app.waitCursor(true);
	
	try {
	    updateDocumentSet();
	} finally {
	    app.waitCursor(false);
	}
    }
    
    private void updateDocumentSet() {
	Container hostComponent = app.getHostComponent();
	
	try {
	    // When update fails, the error is reported and the method returns, so the member set, the
	    // tab tints and the outline all keep their previous state.
	    documentSet.update(hostComponent);
	} catch (Exception exc) {
	    Alert.showError(hostComponent,
			    Msg.msg("NP.cannotUpdateDocSet",
				    documentSet.getSpecificationLabel(),
				    ThrowableUtil.reason(exc)));

	    return;
	}
	
	// The set is registered with the app-wide list of known document sets again on each successful
	// update.
	KnownDocumentSets knownDocSets = KnownDocumentSets.getKnownDocumentSets(app);
	knownDocSets.add(documentSet);
	
	// Also rebuilds the outline.
	updateForm();
    }
    
    /**
     * Rebuilds all state that derives from the document set. memberURLSet must be filled first,
     * because redecorateOpenedDocs and updateOpenedDocs both test membership against it. A null or
     * empty member array leaves the set empty, so no opened document counts as a member.
     */
    private void updateForm() {
	memberURLSet = new HashSet<URL>();
	URL memberURLs[] = documentSet.getMemberURLs();
	
	if (memberURLs != null && memberURLs.length > 0) {
	    for (URL url : memberURLs) {
		memberURLSet.add(url);
	    }
	}
	
	redecorateOpenedDocs();
	updateOpenedDocs();
	
	URL specURL = documentSet.getSpecificationURL();
	boolean editSpecEnabled;
	String toolTip;
	
	if (specURL != null) {
	    editSpecEnabled = true;
	    toolTip = Msg.msg("NP.editSpecToolTip2", 
			      URLUtil.toLabel(specURL),
			      editSpecAccel);
	} else {
	    editSpecEnabled = false;
	    toolTip = Msg.msg("NP.editSpecToolTip",
			      editSpecAccel);
	}

	editSpecButton.setEnabled(editSpecEnabled);
	
	// For example, a label that spans two lines turns the tool tip into HTML, which Swing shows on
	// several lines.
	if (toolTip.indexOf('\n') >= 0) {
	    // Multi-line tool tip.
	    toolTip = DialogUtil.multiLineToHTML(toolTip);
	}

	editSpecButton.setToolTipText(toolTip);
	
	Document outline = documentSet.createOutline();
	// Cleared so that activeEditorChanged selects the active member again in the new outline, even
	// if it is the same document as before.
	lastSelectedMemberURL = null;
	showOutline(outline);
    }
    
    private void updateOpenedDocs() {
	// The preference is searched for substrings, so a value such as "redraw validate" turns on two
	// of the steps. When the preference is missing, the default is "validate", and when none of
	// the three words is present the method returns at once.
	String updateOptions = app.getPreferences().getString("onUpdateNavigationPane", "validate");
	
	boolean transclude = (updateOptions.indexOf("transclude") >= 0);
	boolean redraw = (updateOptions.indexOf("redraw") >= 0);
	boolean validate = (updateOptions.indexOf("validate") >= 0);
	
	if (!(transclude || redraw || validate)) {
	    return;
	}
	
	Uninclude uninclude = null;
	Reinclude reinclude = null;
	
	if (transclude) {
	    Command command1 = Commands.getCommand("uninclude");
	    Command command2 = Commands.getCommand("reinclude");
	    
	    // Transclusion needs both commands to be registered with their expected classes; if either
	    // one is missing, only the other steps run.
	    if (command1 != null && command1 instanceof Uninclude &&
		command2 != null && command2 instanceof Reinclude) {
		uninclude = (Uninclude) command1;
		reinclude = (Reinclude) command2;
	    } else {
		transclude = false;
	    }
	}

	String docSetLabel = documentSet.getSpecificationShortLabel(40);
	OpenedDocument[] openedDocs = app.getOpenedDocuments();
	
	for (OpenedDocument openedDoc : openedDocs) {
	    URL url = openedDoc.getLocation();

	    // Only opened documents whose location is a member are updated, and the status line names
	    // each one while it is processed.
	    if (memberURLSet.contains(url)) {
		app.showStatus(Msg.msg("NP.updatingMember",
				       openedDoc.getShortLabel(),
				       docSetLabel),
			       false);

		updateOpenedDoc(openedDoc, transclude, redraw, validate, 
				uninclude, reinclude);

		app.showStatus(null, true);
	    }
	}
    }
    
    /**
     * Runs the enabled steps on one member in a fixed order: transclusion, then redraw, then
     * validation, so that validation checks the content as it is after transclusion. Editors are
     * looked up only when transclusion or redrawing needs them; with no editor, those two steps
     * are skipped.
     */
    private void updateOpenedDoc(OpenedDocument openedDoc,
				 boolean transclude, boolean redraw, boolean validate,
				 Uninclude uninclude, Reinclude reinclude) {
	Editor[] editors = null;
	int editorCount = 0;
	
	if (transclude || redraw) {
	    editors = app.getEditors(openedDoc);
	    editorCount = editors.length;
	}

	if (transclude && editorCount > 0) {
	    // Transclude using the first editor.

	    StyledDocumentView doc_view = editors[0].getDocumentView();

	    // Each command is prepared before it is executed, and reinclude runs only when uninclude
	    // did not return EXECUTION_FAILED. Both act on "[all]" in the view of the first editor
	    // only.
	    if (uninclude.prepareCommand(doc_view, "[all]", -1, -1)) {		
		if (uninclude.executeCommand(doc_view, "[all]", -1, -1) !=
		    Command.EXECUTION_FAILED) {
		    if (reinclude.prepareCommand(doc_view, "[all]", -1, -1)) {
			reinclude.executeCommand(doc_view, "[all]", -1, -1);
		    }
		}
	    }
	}

	if (redraw) {
	    // Ask every editor with which openedDoc is associated to
	    // redraw itself.

	    for (int ii = 0; ii < editorCount; ii++) {
		DocumentView doc_view = editors[ii].getDocumentView();
		Element root = doc_view.getDocument().getRootElement();

		// Rebuilding from the root element redraws the whole document in every view that shows it.
		doc_view.rebuildView(root);
	    }
	}	    

	// Validation runs only when the opened document reports that it can be checked.
	if (validate && openedDoc.canCheckValidity()) {
	    openedDoc.checkValidity(Reason.CHECK, null);
	}
    }

    private void redecorateOpenedDocs() {
	App app = getApp();
	OpenedDocument openedDocs[] = app.getOpenedDocuments();
	
	for (OpenedDocument openedDoc : openedDocs) {
	    redecorateOpenedDoc(openedDoc);
	}
    }

    /**
     * Makes the tag and the tint of one opened document match the current member set. A document
     * tagged with this set that is no longer a member loses the tag and its tab color; a tagged
     * member is tinted again; an untagged member is tagged and tinted. A document tagged with
     * another set that is not a member of this one is left alone.
     */
    private void redecorateOpenedDoc(OpenedDocument openedDoc) {
	Document doc = openedDoc.getDocument();
	URL url = openedDoc.getLocation();
	
	DocumentSet o_docSet = (DocumentSet)
	    doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
	
	if (o_docSet == documentSet) {
	    if (!memberURLSet.contains(url)) {
		// openedDoc is no longer a member of documentSet.

		doc.removeProperty(Constants.DOCUMENT_SET_PROPERTY);

		setTabBackground(openedDoc, null);
	    } else {
		setTabBackground(openedDoc, docSetBackground);
	    }
	} else if (memberURLSet.contains(url)) {
	    doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, documentSet);

	    setTabBackground(openedDoc, docSetBackground);
	}
    }
    
    private void undecorateOpenedDocs() {
	OpenedDocument[] openedDocs = app.getOpenedDocuments();
	
	for (OpenedDocument openedDoc : openedDocs) {
	    undecorateOpenedDoc(openedDoc);
	}
    }
    
    /**
     * Only documents tagged with this very set are changed, so tags and tints that belong to other
     * navigation panes stay in place.
     */
    private void undecorateOpenedDoc(OpenedDocument openedDoc) {
	Document doc = openedDoc.getDocument();
	DocumentSet o_docSet = (DocumentSet)
	    doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
	
	if (o_docSet == documentSet) {
	    doc.removeProperty(Constants.DOCUMENT_SET_PROPERTY);

	    setTabBackground(openedDoc, null);
	}
    }
    
    /**
     * Passing null for bg removes the tint. Repainting the tab's pane makes the change visible
     * right away.
     */
    private void setTabBackground(OpenedDocument openedDoc, Color bg) {
	CloseableTab tab = findOpenedDocumentTab(openedDoc);
	
	if (tab != null) {
	    tab.setBackground(bg);
	    tab.getPane().repaint();
	}
    }
    
    /**
     * Returns null when the document has no editor, when no TabbedSplitPane encloses the first
     * editor, or when that pane's tab for it is not a CloseableTab.
     */
    private CloseableTab findOpenedDocumentTab(OpenedDocument openedDoc) {
	CloseableTab tab = null;
	Editor[] editors = app.getEditors(openedDoc);
	
	if (editors.length > 0) {
	    // Search up the ancestors of editors[0] to find a tabbed pane
	    // container and the tab holding that editor.

	    Container editor = editors[0];
	    Container ancestor = editor;

	    while (ancestor != null) {
		if (ancestor instanceof TabbedSplitPane) {
		    TabbedSplitPane tabbedPane = (TabbedSplitPane) ancestor;
		    Tab basicTab = tabbedPane.findTab(editor);
		    
		    if (basicTab != null && basicTab instanceof CloseableTab) {
			tab = (CloseableTab) basicTab;
		    }
		    
		    break;
		}
		
		// editor always holds the child of ancestor on the path up, so when a TabbedSplitPane is
		// reached, findTab is given its direct child that contains the editor, not the editor
		// itself.
		editor = ancestor;
		ancestor = ancestor.getParent();
	    }
	}
	
	return tab;
    }

    //----------------------------------------------------------------------
    
    private void showOutline(Document outline) {
	outlineView.setDocument(outline);
	outlineView.refresh();
	
	// Scroll to beginning before any initial selection which may
	// occur later on.
	outlineView.makeRectangleVisible(0, 0, 10, 10);
    }
    
    //----------------------------------------------------------------------
    // Outline
    //----------------------------------------------------------------------
    
    private void openAction(boolean openReadOnly) {
	URL url = getSelectedMemberURL();
	
	if (url != null) {
	    EditDocumentService service = 
		app.getEditDocumentService();
	    
	    if (service != null) {
		// The specification URL of the set is passed along with the member, so the opened document
		// is linked to the set's master document.
		SetMasterDocumentEvent.editDocument(service, url, false, 
						    openReadOnly, 
						    documentSet.getSpecificationURL());
	    }
	}
    }
    
    /**
     * Maps the element selected in the outline to a member URL through the document set; returns
     * null when nothing is selected or the selected element stands for no member.
     */
    private URL getSelectedMemberURL() {
	URL url = null;
	Element selected = outlineView.getSelectedElement(false);
	
	if (selected != null) {
	    url = documentSet.getMemberURL(selected);
	}
	
	return url;
    }
    
    private void openFolderAction() {
	URL url = getSelectedMemberURL();
	
	if (url != null) {
	    // The parent of a member URL is the folder that holds it; nothing opens when that parent
	    // cannot be derived.
	    url = URLUtil.getParent(url);
	    
	    if (url != null) {
		BrowseFilesAction.openFolder((AppBase) app, url);
	    }
	}
    }
    
    // ---

    public void mousePressed(MouseEvent event) {
	// A press that has already been consumed, or that a gadget under the pointer takes for itself,
	// is left to that gadget.
	if (event.isConsumed() ||
	    grabsMouseButton(outlinePane, event)) {
	    return;
	}

	if (event.isPopupTrigger()) {
	    showPopupMenu(event);
	} else {
	    int modifiers = event.getModifiers();

	    // The modifiers must equal BUTTON1_MASK exactly, so a left press while holding Shift or
	    // Control does not select.
	    if (modifiers == InputEvent.BUTTON1_MASK &&
		event.getClickCount() == 1) {
		// Single click -> select the item under the mouse.

		selectAction(event, true);
	    }
	}
    }
    
    /**
     * Asks the gadget under the event's location whether it claims this mouse event; returns false
     * when no gadget is there.
     */
    static boolean grabsMouseButton(StyledDocumentPane pane, MouseEvent event) {
	boolean grab = false;
	Gadget gadget = pane.findGadgetAt(event.getX(), event.getY());
	
	if (gadget != null) {
	    grab = gadget.grabsMouseButton(event);
	}
	
	return grab;
    }

    public void mouseReleased(MouseEvent event) {
	if (event.isConsumed() ||
	    grabsMouseButton(outlinePane, event)) {
	    return;
	}

	// On some platforms, the popup trigger is the mouse release.
	if (event.isPopupTrigger()) {
	    showPopupMenu(event);
	}
    }
    
    public void mouseClicked(MouseEvent event) {
	if (event.isConsumed() ||
	    grabsMouseButton(outlinePane, event)) {
	    return;
	}

	int modifiers = event.getModifiers();

	// Two left clicks with no modifier keys open the member read-write, as Enter does in
	// keyPressed.
	if (modifiers == InputEvent.BUTTON1_MASK &&
	    event.getClickCount() == 2) {
	    // Double click -> open (in read/write mode) the item under the mouse.

	    openAction(false);
	}
    }
    
    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }
    
    private void showPopupMenu(MouseEvent event) {
	// The item under the pointer is selected first, so the menu items act on what was clicked and
	// not on the earlier selection.
	selectAction(event, false);
	
	JPopupMenu popupMenu = getPopupMenu();
	URL selectionURL = getSelectedMemberURL();
	boolean enabled = (selectionURL != null);
	
	((JMenuItem) popupMenu.getComponent(0/*open*/)).setEnabled(enabled);
	((JMenuItem) popupMenu.getComponent(1/*openDocumentReadOnly*/)).setEnabled(enabled);
	((JMenuItem) popupMenu.getComponent(3/*openFolder*/)).setEnabled(enabled);
	
	popupMenu.show(outlinePane, event.getX(), event.getY());
    }
    
    /**
     * The menu is built on first use and kept; showPopupMenu only toggles which items are enabled.
     */
    private JPopupMenu getPopupMenu() {
	if (popupMenu == null) {
	    popupMenu = new JPopupMenu();
	    
	    String label = Msg.msg("BFP.openAction");
	    JMenuItem item = popupMenu.add(label);
	    item.addActionListener(this);
	    item.setActionCommand("open");
	    
	    label = Msg.msg("BFP.openDocumentReadOnlyAction");
	    item = popupMenu.add(label); 
	    item.addActionListener(this);
	    item.setActionCommand("openDocumentReadOnly");
	    
	    popupMenu.addSeparator();
	    
	    label = Msg.msg("SFP.openFolderAction");
	    item = popupMenu.add(label);
	    item.addActionListener(this);
	    item.setActionCommand("openFolder");
	}
	
	return popupMenu;
    }
    
    /**
     * Finds the element under the pointer; a hit on a non-element node, such as text, selects the
     * element that contains it. A press on an element other than the selected one selects it; a
     * second press on the element that is already selected, with forDrag set, starts a COPY drag
     * of the member's URI.
     */
    private void selectAction(MouseEvent event, boolean forDrag) {
	Point point = new Point(event.getPoint());
	// Converts the event point, which is relative to the pane, into the view's coordinates before
	// the hit test.
	outlineView.panelToGadget(point);
	
	Element selection = null;
	Node node = outlineView.viewToModel(point.x, point.y);
	
	if (node != null) {
	    if (node.getType() != Node.Type.ELEMENT) {
		selection = node.getParentElement();
	    } else {
		selection = (Element) node;
	    }
	}
	
	if (selection != null) {
	    if (selection != outlineView.getSelectedElement(false)) {
		outlineView.selectNode(selection);
	    } else if (forDrag) {
		// Already selected: start dragging it.

		TransferHandler handler = 
		    outlinePane.getTransferHandler();
		handler.exportAsDrag(outlinePane, event, TransferHandler.COPY);
	    }
	}
    }
    
    //----------------------------------------------------------------------
    // Navigation (key binding)
    //----------------------------------------------------------------------
    
    public void keyPressed(KeyEvent event) {
	int modifiers = event.getModifiers();
	
	switch (event.getKeyCode()) {
	case KeyEvent.VK_UP:
	    // The arrow keys move only when no modifier is held, so modified arrow keys are not used
	    // for selection here.
	    if (modifiers == 0) {
		selectPrecedingAction();
	    }
	    break;
	case KeyEvent.VK_DOWN:
	    if (modifiers == 0) {
		selectFollowingAction();
	    }
	    break;
	case KeyEvent.VK_ENTER:
	    // Same as double-click.
	    boolean shift = ((modifiers & InputEvent.SHIFT_MASK) != 0);
	    boolean control = false;
	    
	    if (SystemUtil.IS_MAC_OS) {
		// On Mac OS the modifier for shortcut keys is the
		// Command key rather than Control.
		
		control = ((modifiers & ((1<<2))) != 0);
	    } else {
		control = ((modifiers & InputEvent.CTRL_MASK) != 0);
	    }

	    // Enter alone opens read-write, Shift+Enter opens read-only, and the platform shortcut
	    // modifier with Enter opens the folder. When both Shift and that modifier are held, the
	    // Shift case is tested first and wins.
	    if (modifiers == 0) {
		openAction(false);
	    } else if (shift) {
		openAction(true);
	    } else if (control) {
		openFolderAction();
	    }
	    break;
	}
    }
    
    public void keyReleased(KeyEvent event) {
    }
    
    public void keyTyped(KeyEvent event) {
    }
    
    //----------------------------------------------------------------------
    
    private Element startElement;
    /**
     * Shared with the Traversal.Handler callbacks: true while walking backwards, false while
     * walking forwards; startElement is the element the walk began from and is never returned.
     */
    private boolean traversingUp;
    
    /**
     * Selects the element before the selection in document order, as decided by traverseUp with
     * this pane as the handler. Nothing changes when there is no selection or nothing qualifies.
     */
    private void selectPrecedingAction() {
	startElement = outlineView.getSelectedElement(false);
	
	if (startElement != null) {
	    traversingUp = true;
	    
	    Element preceding = (Element) traverseUp(startElement, this);
	    
	    if (preceding != null) {
		outlineView.selectNode(preceding);
	    }
	}
    }
    
    /**
     * Walks backwards in document order from node. It tries each preceding sibling and its subtree
     * first, then the parent, then moves up through the ancestors to the nearest one that has a
     * preceding sibling. Each candidate is given to the handler, and the first non-null result is
     * returned. Returns null when node has no parent element.
     */
    private static final Object traverseUp(Node node, Traversal.Handler handler) {
	Element parent = node.getParentElement();
	
	if (parent == null) {
	    return null;
	}
	
	Node preceding = node.getPreviousSibling();
	
	while (preceding != null) {
	    Object result = Traversal.traverseBackwards(preceding, handler);
	    
	    if (result != null) {
		return result;
	    }
	    
	    preceding = preceding.getPreviousSibling();
	}
	
	int ret = 0;
	Object result = handler.enterElement(parent);
	
	if (result != null) {
	    // LEAVE_ELEMENT means the handler asks to skip this element, so leaveElement is not called
	    // for the parent.
	    if (result != Traversal.LEAVE_ELEMENT) {
		return result;
	    } else {
		ret = 1;
	    }
	}
	
	// With this pane as the handler, leaveElement returns the parent when it is rendered, so
	// moving up from a first child selects its parent.
	if (ret == 0) {
	    result = handler.leaveElement(parent);
	    
	    if (result != null) {
		return result;
	    }
	}
	
	for (;;) {
	    // The loop stops at the root element, so content before the root is never searched.
	    Element grandParent = parent.getParentElement();
	    
	    if (grandParent == null) {
		break;
	    }
	    
	    preceding = parent.getPreviousSibling();
	    
	    if (preceding != null) {
		// The walk carries on from the preceding sibling of the ancestor reached so far; whatever
		// it returns, null included, becomes the result.
		return Traversal.traverseBackwardsFrom(preceding, handler);
	    }
	    
	    parent = grandParent;
	}
	
	return null;
    }
    
    /**
     * While walking forwards, returns the first element other than the start element that has a
     * view, so elements inside a collapsed ancestor are passed over. While walking backwards it
     * always returns null and leaves the choice to leaveElement.
     */
    public Object enterElement(Element element) {
	if (traversingUp ||
	    element == startElement || 
	    outlineView.modelToView(element) == null) {
	    // Element not visible (because ancestor collapsed) -> skip it.
	    
	    return null;
	} else {
	    return element;
	}
    }
    
    /**
     * The backward counterpart of enterElement: an element is chosen when the walk leaves it, and
     * only if it is rendered.
     */
    public Object leaveElement(Element element) {
	if (!traversingUp || outlineView.modelToView(element) == null) {
	    return null;
	} else {
	    return element;
	}
    }
    
    /**
     * Text, processing instructions and comments are never chosen, so the arrow keys move only
     * between elements.
     */
    public Object processText(Text text) {
	return null;
    }
    
    public Object processPI(ProcessingInstruction pi) {
	return null;
    }
    
    public Object processComment(Comment comment) {
	return null;
    }
    
    /**
     * Starts a forward walk just after the selected element; enterElement decides which element is
     * selected next.
     */
    private void selectFollowingAction() {
	startElement = outlineView.getSelectedElement(false);
	if (startElement != null) {
	    traversingUp = false;
	    
	    Element next = (Element) Traversal.traverseFrom(startElement, this);
	    
	    if (next != null) {
		outlineView.selectNode(next);
	    }
	}
    }
    
    //----------------------------------------------------------------------
    // AppPane interface
    //----------------------------------------------------------------------

    public void setLabel(String label) {
	// Not user-settable.
    }
    
    public String getLabel() {
	return label;
    }
    
    public void setIcon(Icon icon) {
	// Not user-settable.
    }
    
    public Icon getIcon() {
	return icon;
    }
    
    public void setHelpId(String helpId) {
	// Not user-settable.
    }
    
    public String getHelpId() {
	return "navigationPane";
    }
    
    /**
     * The app must be set before updateForm, which reads preferences, opened documents and editors
     * through it. The listener and the hook registered here are removed again in destroyApp.
     */
    public void initApp(App app, String id) {
	this.app = app;
	this.id = id;

	app.setHelpId(this, getHelpId());

	KnownDocumentSets knownDocSets = KnownDocumentSets.getKnownDocumentSets(app);
	knownDocSets.add(documentSet);
	
	updateForm();
	
	DocumentTypeDetector detector = LoadDocument.getDocumentTypeDetector();

	if (detector != null && detector instanceof AppDocumentTypeDetector) {
	    ((AppDocumentTypeDetector) detector).addListener(this);
	}
	
	app.addOpenedDocumentHook(this);
    }

    public App getApp() {
	return app;
    }
    
    public String getId() {
	return id;
    }

    // ---
    
    public void applyPreferences() {
    }
    // Nothing to apply.
    
    public void flushPreferences() {
    }
    // Nothing to flush.
    
    // ---
    
    public void activeEditorChanged() {
	// Keeps the outline selection in step with the active editor. It acts only when the active
	// document is a member other than the last one handled, and when the set has more than one
	// member.
	OpenedDocument activeDoc = app.getActiveOpenedDocument();
	
	if (activeDoc == null) {
	    return;
	} else if (memberURLSet.size() == 1) {
	    // There can be only one.
	    lastSelectedMemberURL = null;
	    return;
	}
	
	URL url = activeDoc.getLocation();
	
	if (!memberURLSet.contains(url)) {
	    // Not a member of documentSet.
	    return;
	}
	
	if (url.equals(lastSelectedMemberURL)) {
	    // Nothing changed -> nothing to do.
	    return;
	}
	
	lastSelectedMemberURL = url;
	Element selection = null;
	Document outline = outlineView.getDocument();
	
	if (outline != null) {
	    selection = documentSet.findOutlineElement(outline, lastSelectedMemberURL);
	    
	    if (selection != null) {
		// Do not change outline selection (or scroll the
		// visible portion of outline) when selection is still
		// contained in active document.

		Element osel = outlineView.getSelectedElement(true);

		// When the selected outline element already contains the member's element, the selection
		// and the scroll position are kept.
		if (osel != null && osel.isAncestorOf(selection)) {
		    selection = null;
		}
	    }
	}
	
	if (selection != null) {
	    final Element finalSelection = selection;
	    
	    // The selection, with scrolling into view, happens on a later event-queue turn, after the
	    // editor change has been handled.
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			outlineView.selectShowNode(finalSelection);
		    }
		});
	}
    }
    
    public void destroyApp() {
	DocumentTypeDetector detector = LoadDocument.getDocumentTypeDetector();

	if (detector != null && detector instanceof AppDocumentTypeDetector) {
	    ((AppDocumentTypeDetector) detector).removeListener(this);
	}
	
	app.removeOpenedDocumentHook(this);
	
	// Strips only what this pane added, as undecorateOpenedDoc checks the tagged set by identity.
	undecorateOpenedDocs();
    }

    public void validityStateChanged() {
	// Do nothing.
    }
    
    public void namespacePrefixesChanged() {
	// Do nothing.
    }
    
    public void saveStateChanged() {
	// Do nothing.
    }
    
    public void undoStateChanged() {
	// Do nothing.
    }
    
    public void editingContextChanged() {
	// Do nothing.
    }
    
    public boolean isEditingContextSensitive() {
	return false;
    }

    // ---
    
    // AppDocumentTypeDetector.Listener interface

    private URL decorateURL;
    
    public void detectedDocumentType(Element root, 
				     DTDSpec dtdspec, Configuration conf, DocumentTypeSpec newSpec) {
	// decorateURL is set only between openingDocument and documentOpened, so only the member being
	// opened is tagged, and only when its source URL matches.
	if (decorateURL != null) {
	    Document doc = root.getDocument();
	    
	    if (doc != null &&
		decorateURL.equals(doc.getSourceURL())) {
		doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, documentSet);
	    }
	}
    }
    
    // ---
    
    // OpenedDocumentHook interface
 
    public boolean openingDocument(OpenedDocument openedDoc, 
                                   URL loadURL, boolean readOnly) {
	// Records whether the document about to be loaded is a member, for detectedDocumentType and
	// documentOpened to act on. Returning true never blocks the open.
	if (memberURLSet.contains(loadURL)) {
	    decorateURL = loadURL;
	} else {
	    decorateURL = null;
	}

	return true;
    }
    
    public void documentOpened(final OpenedDocument openedDoc, HookStatus status) {
	if (decorateURL != null) {
	    URL loadURL = decorateURL;
	    // Cleared before the checks below, so a failed or redirected open leaves no pending URL
	    // for the next document.
	    decorateURL = null;
	    
	    // The tint is applied only after a successful open whose final location is still the
	    // member URL that was recorded.
	    if (status != HookStatus.SUCCESS ||
		!loadURL.equals(openedDoc.getLocation())) {
		return;
	    }
	    
	    Document doc = openedDoc.getDocument();
	    DocumentSet docSet = (DocumentSet)
		doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
	    
	    if (docSet == null) {
		// Normally, detectedDocumentType() has already attached
		// documentSet to doc. Do it here in case it did not.

		docSet = documentSet;
		doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, docSet);
	    }
	    
	    // A document that another set tagged first keeps that tag and gets no tint from this pane.
	    if (docSet == documentSet) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    // Deferred to a later event-queue turn, after the open has been handled;
			    // setTabBackground does nothing when findOpenedDocumentTab returns null.
			    setTabBackground(openedDoc, docSetBackground);
			}
		    });
	    }
	}
    }
    
    public void documentSaved(OpenedDocument openedDoc, HookStatus status) {
	if (status == HookStatus.SUCCESS) {
	    URL url = openedDoc.getLocation();
	    
	    if (memberURLSet.contains(url)) {
		// add returns 1 when the list holds one document after the call. For example, saving A
		// gives 1 and posts the updater; saving B before it runs gives 2 and posts nothing, and
		// one run then handles both documents.
		if (this.outlineUpdater.add(openedDoc) == 1) {
		    SwingUtilities.invokeLater(this.outlineUpdater);
		}
	    }
	}
    }
    
    public void documentSavedAs(OpenedDocument openedDoc,
                                HookStatus status) {
	// After Save As, the new location decides membership: a member is tagged and tinted again and
	// the outline is updated, while a document saved to a URL that is not a member loses this
	// set's tag and tint.
	if (status == HookStatus.SUCCESS) {
	    URL url = openedDoc.getLocation();
	    
	    if (memberURLSet.contains(url)) {
		redecorateOpenedDoc(openedDoc);

		if (this.outlineUpdater.add(openedDoc) == 1) {
		    SwingUtilities.invokeLater(this.outlineUpdater);
		}
	    } else {
		undecorateOpenedDoc(openedDoc);
	    }
	}
    }

    // ---
    
    // OutlineUpdater

    // The appropriate Runnable object in charge of updating the outline
    // when the saved document is a member.
    private final class OutlineUpdater implements Runnable {
	/**
	 * Documents saved since the last run, each stored at most once; compared by identity, not by
	 * equals.
	 */
	private ArrayList<Document> savedList;

	public OutlineUpdater() {
	    super();
	    this.savedList = new ArrayList<Document>();
	}

	/**
	 * Adds the document unless it is already queued and returns the resulting list size. A second
	 * save of the only queued document returns 1 again and posts a second run, which finds the
	 * list empty and returns without doing anything.
	 */
	public int add(OpenedDocument openedDoc) {
	    int size = this.savedList.size();
	    boolean accept = true;

	    Document doc = openedDoc.getDocument();

	    for (int ii = 0; ii < size; ii++) {
		if (this.savedList.get(ii) == doc) {
		    accept = false;
		    break;
		}
	    }

	    if (accept) {
		this.savedList.add(doc);
		++size;
	    }

	    return size;
	}

	public void run() {
	    int size = this.savedList.size();

	    if (size == 0) {
		return;
	    }

	    // The list is copied and cleared before the update, so saves reported during the update
	    // start a new batch.
	    Document[] savedDocs = new Document[size];
	    this.savedList.toArray(savedDocs);
	    this.savedList.clear();

	    app.waitCursor(true);
	    try {
		updateOutline(savedDocs);
	    } finally {
		app.waitCursor(false);
	    }
	}

	/**
	 * Patches the current outline through the document set, or builds a new one if none is shown.
	 * The view is reset only when the set returns a different outline document.
	 */
	private void updateOutline(Document[] savedDocs) {
	    Document oldOutline = outlineView.getDocument();
	    Document outline;

	    if (oldOutline == null) {
		// No outline yet: create it.

		outline = documentSet.createOutline();
	    } else {
		// Update the outline for the saved documents.
		outline = documentSet.updateOutline(oldOutline, savedDocs);
	    }

	    // Cleared so that the next activeEditorChanged selects the active member again in the
	    // updated outline.
	    lastSelectedMemberURL = null;

	    if (outline != oldOutline) {
		showOutline(outline);
	    }
	}
    }

    // ---
    
    public boolean creatingDocument(OpenedDocument openedDoc, URL url) {
	return true;
    }
    // Do nothing.
    
    public void documentCreated(OpenedDocument openedDoc, HookStatus status) {
    }    
    // Do nothing.
    
    public boolean changingReadOnlyState(OpenedDocument openedDoc, 
                                         boolean readOnly) {
	return true;
    }    
    // Do nothing.
    
    public void readOnlyStateChanged(OpenedDocument openedDoc, 
                                     HookStatus status) {
    }    
    // Do nothing.
    
    public boolean savingDocument(OpenedDocument openedDoc) {
	return true;
    }
    // Do nothing.
    
    public boolean checkingDocument(OpenedDocument openedDoc) {
	return true;
    }
    // Do nothing.
    
    public Diagnostic[] documentChecked(OpenedDocument openedDoc,
					HookStatus status,
					Diagnostic[] diagnostics) {
	return diagnostics;
    }
    // Do nothing.
    
    public boolean savingDocumentAs(OpenedDocument openedDoc,
				    URL saveURL) {
	return true;
    }
    // Do nothing.
    
    public boolean closingDocument(OpenedDocument openedDoc) {
	return true;
    }
    // Do nothing.
    
    public void documentClosed(OpenedDocument openedDoc, HookStatus status) {
    }
    
    public void documentDisposed(OpenedDocument openedDoc) {
    }
    
    // ---

    private final class DocTransferHandler extends TransferHandler {
	// Returns null when no member is selected.
	protected Transferable createTransferable(JComponent component) {
	    // The transferable carries the selected member's URL as a URI list; it is created when a
	    // drag begins.
	    URL selectionURL = getSelectedMemberURL();

	    if (selectionURL == null) {
		return null;
	    } else {
		return new URIListTransferable(selectionURL);
	    }
	}

	// COPY when a member is selected, NONE otherwise.
	public int getSourceActions(JComponent component) {
	    URL selectionURL = getSelectedMemberURL();

	    // Answering NONE when no member is selected means that no drag starts from an empty or
	    // non-member selection.
	    return (selectionURL != null) ? COPY : NONE;
	}
    }
}
