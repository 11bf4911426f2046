/*
 * Shows a document set as a browsable outline beside the editor, and keeps the application's
 * opened documents in step with that set's membership. Refreshing the set (toolbar button, F3-F5
 * keys, or editing the set's options) rebuilds memberURLSet, re-colors editor tabs of member
 * documents, optionally re-includes, redraws or validates them, and redisplays the outline.
 * Opened-document hooks and a document-type listener tag each newly opened member with the set and
 * tint its tab. Saves schedule an incremental outline update, and destroyApp removes the tags
 * again. initApp must run before the hooks fire, because it builds memberURLSet and sets app and
 * mimeTypes.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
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
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.include.Reinclude;
import com.obdelio.xmledit.cmd.include.Uninclude;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CloseableTab;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.fileset.FileSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.EditDocumentService;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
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

final class DocSetPane extends JPanel implements 
    AppPane, AppDocumentTypeDetector.Listener, OpenedDocumentHook,
    ActionListener, MouseListener, KeyListener, Traversal.Handler
{
    private final DocumentSet documentSet;
    private final FileSet.Entry specification;
    private String label;
    /**
     * Collects documents saved since its last run so that several saves in one burst lead to a
     * single outline update.
     */
    private OutlineUpdater outlineUpdater;

    /**
     * Random color chosen once per pane; it marks the toolbar, outline, scroll bars and the tabs
     * of member documents, so tabs can be matched to this set by color.
     */
    private Color docSetBackground;
    private JToolBar toolBar;
    private JButton editSpecButton;
    /**
     * Key name returned by configureButton for F3, kept so updateForm can rebuild the edit
     * button's tooltip with the same accelerator text.
     */
    private String editSpecAccel;
    private JButton editOptionsButton;
    private JButton refreshButton;    
    private StyledDocumentPane outlinePane;
    private StyledDocumentView outlineView;
    private JPopupMenu popupMenu;
    private App app;
    private String id;
    private MIMETypes mimeTypes;
    /**
     * URLs of the set's current members, rebuilt by updateForm. It is null until initApp calls
     * updateForm, and every hook method reads it, so the hooks are registered only after that
     * call.
     */
    private HashSet<URL> memberURLSet;

    /**
     * URL of a member document that is being opened, set by openingDocument and read by
     * detectedDocumentType and documentOpened. It is cleared in documentOpened, so only one open
     * at a time is tracked.
     */
    private URL decorateURL;

    /**
     * Builds the label and the widgets only. The pane stays inert until initApp supplies the
     * application and fills the outline.
     */
    public DocSetPane(DocumentSet documentSet, FileSet.Entry specification)
    {
        this.documentSet = documentSet;
        this.specification = specification;
        label = URLUtil.getBaseName(specification.url);

        if (specification.glob != null)
            label += "/" + specification.glob.globPattern;

        // The icon is static, so it is loaded once and then shared by every pane.
        if (icon == null)
            icon = new ImageIcon(DocSetPane.class.getResource("docset.png"));

        outlineUpdater = new OutlineUpdater();

        // Must be set before initForm, which paints every widget with this color.
        docSetBackground = AWTUtil.getRandomBackground();

        setBackground(docSetBackground);        
        initForm();
    }

    /**
     * Lays out the toolbar at the top and the scrolled outline in the center, then binds the
     * function keys that mirror the toolbar buttons.
     */
    private void initForm()
    {
        setLayout(new BorderLayout(2, 2));

        toolBar = new JToolBar();
        toolBar.setBackground(docSetBackground);

        int keyCode;

        keyCode = KeyEvent.VK_F3;
        editSpecButton = new JButton();
        editSpecAccel = configureButton(editSpecButton, "editSpec", keyCode);
        editSpecButton.setActionCommand("editSpec");
        editSpecButton.addActionListener(this);
        toolBar.add(editSpecButton);

        toolBar.addSeparator();

        keyCode = KeyEvent.VK_F4;
        editOptionsButton = new JButton();
        configureButton(editOptionsButton, "editOptions", keyCode);
        editOptionsButton.setActionCommand("editOptions");
        editOptionsButton.addActionListener(this);
        // Options can only be edited when the set has any. The state is fixed here and never
        // updated later.
        editOptionsButton.setEnabled(documentSet.hasOptions());
        toolBar.add(editOptionsButton);

        toolBar.addSeparator();
        
        keyCode = KeyEvent.VK_F5;
        refreshButton = new JButton();
        configureButton(refreshButton, "refresh", keyCode);
        refreshButton.setActionCommand("refresh");
        refreshButton.addActionListener(this);
        toolBar.add(refreshButton);

        DialogUtil.configureToolBar(toolBar);

        add(toolBar, BorderLayout.NORTH);

        outlinePane = new StyledDocumentPane();
        outlineView = outlinePane.getStyledDocumentView();
        configureOutline(outlinePane);

        // The overrides paint the scroll bars and viewport with the pane's color as Swing creates
        // them, since the defaults would use look-and-feel colors.
        JScrollPane scrollPane = new JScrollPane(outlinePane)
            {
                public JScrollBar createHorizontalScrollBar() 
                {
                    JScrollBar scrollBar = super.createHorizontalScrollBar();
                    scrollBar.setBackground(docSetBackground);
                    return scrollBar;
                }

                public JScrollBar createVerticalScrollBar()
                {
                    JScrollBar scrollBar = super.createVerticalScrollBar();
                    scrollBar.setBackground(docSetBackground);
                    return scrollBar;
                }

                protected JViewport createViewport()
                {
                    JViewport viewport = super.createViewport();
                    viewport.setBackground(docSetBackground);
                    return viewport;
                }
            };
        scrollPane.setBackground(docSetBackground);
        outlinePane.addToScrollPane(scrollPane);
        add(scrollPane, BorderLayout.CENTER);

        // The toolbar buttons only work by click, so the same commands are also bound as keys
        // active anywhere inside this pane.
        registerKeyBoardActions();
    }

    /**
     * Loads the icon named basename plus Action.png next to this class and builds the tooltip from
     * the message key DSP.<basename>ToolTip. With keyCode 0 the key text passed to the message is
     * null. Returns the key text for callers that need it again.
     */
    private String configureButton(AbstractButton button, 
                                   String basename, int keyCode)
    {
        String keyText = null;

        button.setBackground(docSetBackground);
        Icon icon = new ImageIcon(DocSetPane.class.getResource(
                                                   basename + "Action.png"));
        button.setIcon(icon);

        if (keyCode != 0)
            keyText = KeyEvent.getKeyText(keyCode);
        button.setToolTipText(Msg.msg("DSP." + basename + "ToolTip", keyText));
        return keyText;
    }

    /**
     * Makes the outline a read-only, drag-enabled list styled like a Swing list. A stylesheet
     * supplied by the document set is applied when there is one.
     */
    private void configureOutline(StyledDocumentPane outlinePane)
    {
        outlinePane.setBackground(docSetBackground);
        outlinePane.addMouseListener(this);
        outlinePane.addKeyListener(this);
        // Lets selected outline entries be dragged out as URI lists; see DocTransferHandler.
        outlinePane.setTransferHandler(new DocTransferHandler());

        outlineView.setEditable(false);
        // Read-only and with all bindings removed, so the outline's own key handling cannot change
        // it; keyPressed supplies Enter, Up and Down instead.
        outlineView.removeAllBindings();

        DocSetHighlightFactory factory = new DocSetHighlightFactory(outlineView);
        outlineView.setHighlightFactory(factory);        

        // Registers another package for StyledViewFactory to look up view classes; the call is
        // static and so not tied to this outline.
        StyledViewFactory.addFactoryPackageName("com.obdelio.xmleditapp.dndview");
        StyledViewFactory styledViewFactory = outlineView.getStyledViewFactory();

        Font font = UIManager.getFont("List.font");
        // Maps the generic sans-serif family to the family of the list font, so stylesheet text
        // using sans-serif matches the platform list.
        styledViewFactory.getFontMap().map("sans-serif", font.getFamily());

        Style style = new Style();
        style.paddingLeft = 2;
        style.paddingBottom = 2;
        style.paddingRight = 2;
        style.paddingTop = 2;
        // Two points smaller than the list font but never below 10: size 14 gives 12, while 11
        // gives max(10, 9) = 10.
        style.font = styledViewFactory.getFont(
            "sans-serif", Font.PLAIN, 
            Math.max(10, font.getSize()-2));
        style.backgroundColor = UIManager.getColor("List.background");
        style.color = UIManager.getColor("List.foreground");

        styledViewFactory.setDefaultStyle(style);

        // Without an outline stylesheet URL only the default style above applies.
        URL outlineStyleSheetURL = documentSet.getOutlineStyleSheetURL();

        if (outlineStyleSheetURL != null) {
            StyleSheetLoader.useDefaultBuiltInRules();
            StyleSheet styleSheet = null;

            try {
                String url = ParseUtil.loadSource(outlineStyleSheetURL);
                // The loaded stylesheet text is followed by a rule giving elements with the
                // readOnly property of the obdelio property namespace a transparent background.
                String css = url +
                    "@namespace prop \"http://www.obdelio.com/xmleditor/namespace/property\";\n" +
                    "*:property(prop|readOnly) {background-color: transparent;}";

                // The stylesheet URL is passed along with the text, presumably as the base for
                // relative references inside it.
                styleSheet = new StyleSheetLoader().load(css, outlineStyleSheetURL, null);
            } catch (IOException e) {
                System.err.println("Cannot load '" + outlineStyleSheetURL + 
                                   "': " + ThrowableUtil.reason(e));
            }

            // After an IOException styleSheet is still null here, and that null is what reaches
            // the factory.
            styledViewFactory.setStyleSheet(styleSheet);
        }
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while focus is on any child, such as
     * the outline, not only on the panel.
     */
    private void registerKeyBoardActions() 
    {
        registerKeyboardAction(this, "editSpec", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), 
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "editOptions", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), 
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "refresh", 
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public DocumentSet getDocumentSet()
    {
        return documentSet;
    }

    public FileSet.Entry getSpecification()
    {
        return specification;
    }

    /**
     * Focus goes to the outline view, so keyPressed receives the arrow and Enter keys.
     */
    public void focusPane()
    {
        outlineView.requestFocus();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Refresh.

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        // One dispatcher serves the toolbar buttons, the function keys and the popup menu items,
        // told apart by their action command strings.
        String action = ev.getActionCommand();

        if (action.equals("refresh"))
            refreshAction();
        else if (action.equals("editSpec"))
            editSpecAction(AppAction.wasShiftClick(ev));
        else if (action.equals("editOptions"))
            editOptionsAction();
        else if (action.equals("open"))
            openAction(false);
        else if (action.equals("openDocumentReadOnly"))
            openAction(true);
        else if (action.equals("openFolder"))
            openFolderAction();
    }

    /**
     * Opens the set's specification in the editor. Shift-click passes true as the third
     * editDocument argument; a set without a specification URL or an app without an edit service
     * does nothing.
     */
    private void editSpecAction(boolean shift)
    {
        URL url = documentSet.getSpecificationURL();

        if (url != null) {
            EditDocumentService service = app.getEditDocumentService();

            if (service != null)
                service.editDocument(url, false, shift);
        }
    }

    /**
     * Refreshes only when the options dialog reports a change by returning true.
     */
    private void editOptionsAction()
    {
        if (documentSet.hasOptions() && 
            documentSet.editOptions(app.getDialogParent())) {
            // Deferred to a later event, so the refresh starts only after the current action has
            // been handled.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        refreshAction();
                    }
                });
        }
    }

    /**
     * The finally block restores the cursor even if updating throws something not caught below.
     */
    private void refreshAction()
    {
        app.waitCursor(true);

        try {
            updateDocumentSet();
        }
        finally {
            app.waitCursor(false);
        }
    }

    /**
     * Reloads the set itself and then the form. If the update fails, an error naming the
     * specification is shown and the form keeps showing the previous state.
     */
    private void updateDocumentSet()
    {
        Component owner = app.getDialogParent();

        try {
            // Any Exception is caught here, so a failing update reaches the user as a dialog
            // rather than propagating.
            documentSet.update(owner);
        } catch (Exception e) {
            Alert.showError(owner, Msg.msg("DSP.cannotUpdateDocSet",
                                           specification.toLabel(), 
                                           ThrowableUtil.reason(e)));
            return;
        }

        updateForm();
    }

    /**
     * Recomputes membership and then brings tabs, opened documents, the edit button and the
     * outline into line with it.
     */
    private void updateForm()
    {
        // A fresh set is built on each call, so URLs that left the set stop matching. A null or
        // empty member array leaves the set empty.
        memberURLSet = new HashSet<URL>();

        URL[] memberURLs = documentSet.getMemberURLs();

        // Only the set is read afterwards, so duplicate URLs in the array simply collapse.
        if (memberURLs != null && memberURLs.length > 0) {
            for (URL url : memberURLs)
                memberURLSet.add(url);
        }

        // Both calls read memberURLSet, so they must come after the set is rebuilt above.
        redecorateOpenedDocs();
        updateOpenedDocs();

        // -----

        URL url;        
        boolean enabled;
        String toolTip;

        // Without a specification URL the button is disabled and the tooltip omits the location.
        url = documentSet.getSpecificationURL();

        if (url != null) {
            enabled = true;
            toolTip = Msg.msg("DSP.editSpecToolTip2", URLUtil.toLabel(url), editSpecAccel);
        }

        else {
            enabled = false;
            toolTip = Msg.msg("DSP.editSpecToolTip", editSpecAccel);
        }

        editSpecButton.setEnabled(enabled);
        // Tooltips with line breaks are turned into HTML, since plain tooltips show only one line.
        if (toolTip.indexOf('\n') >= 0)
            toolTip = DialogUtil.multiLineToHTML(toolTip);
        editSpecButton.setToolTipText(toolTip);

        // -----

        showOutline(documentSet.createOutline());
    }

    ///////////////////////////////////////////////////////////////////////////
    // updateOpenedDocs.

    private void updateOpenedDocs()
    {
        // The preference is scanned for substrings: the default validate only validates,
        // transclude,redraw re-includes and redraws without validating, and a value with none of
        // the three words makes this method return at once.
        String onUpdateDocumentSet = app.getPreferences().getString(
            "onUpdateDocumentSet", "validate");
        
        boolean withTransclusion = onUpdateDocumentSet.indexOf("transclude") >= 0;
        boolean withRedraw = onUpdateDocumentSet.indexOf("redraw") >= 0;
        boolean withValidation = onUpdateDocumentSet.indexOf("validate") >= 0;

        if (!withTransclusion && !withRedraw && !withValidation)
            return;
        
        Uninclude uninclude = null;
        Reinclude reinclude = null;

        // Transclusion needs both registered commands to have the expected classes. If either is
        // missing or of another type, that step is dropped and the others still run.
        if (withTransclusion) {
            Command cmd;
            
            cmd = Commands.getCommand("uninclude");
            Command cmd2 = Commands.getCommand("reinclude");

            if (cmd != null && cmd instanceof Uninclude &&
                cmd2 != null && cmd2 instanceof Reinclude) {
                uninclude = (Uninclude)cmd;
                reinclude = (Reinclude)cmd2;
            } else
                withTransclusion = false;
        }        

        // Shortened specification label, limited to 40 by toShortLabel, for the status message
        // shown per member.
        String label = specification.toShortLabel(40);

        // Only opened documents whose location is a current member are updated; each one gets its
        // own status message, cleared afterwards.
        for (OpenedDocument odoc : app.getOpenedDocuments()) {
            if (memberURLSet.contains(odoc.getLocation())) {
                app.showStatus(Msg.msg("DSP.updatingMember",
                                       odoc.getShortLabel(), label), false);
                updateOpenedDoc(odoc, withTransclusion, withRedraw, withValidation,
                                uninclude, reinclude);
                app.showStatus(null, true);
            }
        }
    }

    /**
     * Editors are fetched only for transclusion or redraw, so n stays 0 and the editor loops are
     * skipped when only validation is asked for.
     */
    private void updateOpenedDoc(OpenedDocument odoc,                                  
                                 boolean withTransclusion, 
                                 boolean withRedraw, boolean withValidation,
                                 Uninclude uninclude, Reinclude reinclude)
    {
        Editor[] editors = null;
        int n = 0;

        if (withTransclusion || withRedraw) {
            editors = app.getEditors(odoc);
            n = editors.length;
        }

        // Inclusions are updated through the first editor only, presumably because they change the
        // shared document. Reinclude runs only if uninclude prepared and did not report
        // EXECUTION_FAILED, and each command is prepared before it is executed.
        if (withTransclusion && n > 0) {
            DocumentView docView = editors[0].getDocumentView();

            // Optimistic style.

            if (uninclude.prepareCommand(docView, "[all]", -1, -1) &&
                uninclude.executeCommand(docView, "[all]", -1, -1) != Command.EXECUTION_FAILED) {
                if (reinclude.prepareCommand(docView, "[all]", -1, -1)) {
                    reinclude.executeCommand(docView, "[all]", -1, -1);
                }
            }
        }

        // Every editor of the document rebuilds its view from the root element, so all views pick
        // up changed content or styles.
        if (withRedraw) {
            for (int i = 0; i < n; ++i) {
                DocumentView docView = editors[i].getDocumentView();
                Element root = docView.getDocument().getRootElement();
                docView.rebuildView(root);
            }
        }

        // Validation runs independently of the other steps, and only where the opened document
        // allows a check.
        if (withValidation && odoc.canCheckValidity())
            odoc.checkValidity(Reason.CHECK, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // (re)decorateOpenedDocs, undecorateOpenedDocs.

    private void redecorateOpenedDocs()
    {
        OpenedDocument[] odocs = app.getOpenedDocuments();

        for (OpenedDocument odoc : odocs)
            redecorateOpenedDoc(odoc);
    }

    /**
     * Four cases: tagged with this set and still a member keeps the color; tagged but no longer a
     * member loses the tag and the color; untagged member gets both; untagged non-member is left
     * alone.
     */
    private void redecorateOpenedDoc(OpenedDocument odoc)
    {
        Document doc = odoc.getDocument();
        URL fileURL = odoc.getLocation();
        
        // Compared by reference, so a document tagged by another pane's set is not this set's, and
        // a later untagged-member branch would re-tag it.
        if ((DocumentSet)
            doc.getProperty(Constants.DOCUMENT_SET_PROPERTY) == documentSet) {
            if (!memberURLSet.contains(fileURL)) {
                doc.removeProperty(Constants.DOCUMENT_SET_PROPERTY);
                setTabBackground(odoc, null);
            } else
                setTabBackground(odoc, docSetBackground);
        } else {
            if (memberURLSet.contains(fileURL)) {
                doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, documentSet);
                setTabBackground(odoc, docSetBackground);
            }
        }
    }

    /**
     * Called when the pane is destroyed: removes this set's tag and tab color from every opened
     * document carrying it.
     */
    private void undecorateOpenedDocs()
    {
        OpenedDocument[] odocs = app.getOpenedDocuments();

        for (OpenedDocument odoc : odocs)
            undecorateOpenedDoc(odoc);
    }

    /**
     * Documents tagged by another set are left untouched.
     */
    private void undecorateOpenedDoc(OpenedDocument odoc)
    {
        Document doc = odoc.getDocument();

        if ((DocumentSet)
            doc.getProperty(Constants.DOCUMENT_SET_PROPERTY) == documentSet) {
            doc.removeProperty(Constants.DOCUMENT_SET_PROPERTY);
            setTabBackground(odoc, null);
        }
    }

    /**
     * A null background restores the tab's default color; the pane is repainted so the change
     * shows at once. Documents with no tab found are skipped.
     */
    private void setTabBackground(OpenedDocument odoc, Color background)
    {
        CloseableTab tab = findOpenedDocumentTab(odoc);

        if (tab != null) {
            tab.setBackground(background);
            tab.getPane().repaint();
        }
    }

    /**
     * Finds the tab of the first editor showing the document by walking up from that editor's
     * parent to the nearest TabbedSplitPane. Returns null when there is no editor, no such
     * ancestor, or no CloseableTab in it.
     */
    private CloseableTab findOpenedDocumentTab(OpenedDocument odoc)
    {
        CloseableTab tab = null;

        Editor[] editors = app.getEditors(odoc);

        if (editors.length > 0) {
            Editor editor = editors[0];

            Container parent = editor.getParent();

            // The loop breaks at the first TabbedSplitPane whether or not a tab matched, so outer
            // split panes are never searched.
            for (Container c = parent; c != null; c = c.getParent()) {
                if (c instanceof TabbedSplitPane) {
                    TabbedSplitPane tsp = (TabbedSplitPane)c;

                    // The tab may be registered for the editor itself or for the editor's parent
                    // container, so both are tried.
                    Tab t = tsp.findTab(editor);
                    if (t == null)
                        t = tsp.findTab(parent);
                    
                    if (t != null && t instanceof CloseableTab)
                        tab = (CloseableTab)t;
                    break;
                }
            }
        }
        
        return tab;
    }    

    ///////////////////////////////////////////////////////////////////////////
    // showOutline.

    private void showOutline(Document outline)
    {
        // Icons are assigned only for file-set outlines, whose file elements carry a name
        // attribute.
        if (outline != null && documentSet instanceof FileSet) {
            // Assign "file" elements a non-null "icon".

            setFileIcons(outline.getRootElement(), 
                Name.get("file"), Name.get("name"), Name.get("icon"));
        }

        // The view needs both setDocument and refresh to show the new outline.
        outlineView.setDocument(outline);
        outlineView.refresh();

        // Scrolls back to the top-left corner so a new outline starts at its beginning.
        outlineView.makeRectangleVisible(0, 0, 10, 10);
    }

    /**
     * Walks the tree depth-first and gives each file element an icon attribute set to the
     * description of the icon that mimeTypes returns for its name. Recursion stops at a file
     * element, so elements nested inside one are not visited.
     */
    private void setFileIcons(Element el, Name file,
                              Name nameAttr, Name iconAttr)
    {
        // Names are compared by reference with ==.
        if (el.getName() == file) {
            String filename = el.getAttribute(nameAttr);
            if (filename != null) {
                // Only ImageIcon results with a description are used, since the description string
                // is what gets stored as the attribute value.
                Icon icon = mimeTypes.getIcon(null, filename);
                if (icon != null && icon instanceof ImageIcon) {
                    ImageIcon ii = (ImageIcon)icon;
                    String path = ii.getDescription();
                    if (path != null)
                        el.putAttribute(iconAttr, path);
                }
            }
            // Returns whether or not an icon was found, so file elements without a name or a
            // usable icon keep no icon attribute.
            return;
        }

        // Traverse element's children.
        for (Node node = el.getFirstChild(); 
             node != null; node = node.getNextSibling()) {
            // Only element children are followed; text, comments and processing instructions
            // cannot contain file elements.
            if (node.getType() == Node.Type.ELEMENT)
                setFileIcons((Element)node, file, nameAttr, iconAttr);
        }    
    }

    ///////////////////////////////////////////////////////////////////////////
    // open, openFolder.

    private void openAction(boolean readOnly)
    {
        // Does nothing when no outline element is selected or the selected element does not map to
        // a member URL.
        URL url = getSelectedMemberURL();

        if (url != null) {
            EditDocumentService service = app.getEditDocumentService();

            if (service != null)
                service.editDocument(url, false, readOnly);
        }
    }

    /**
     * Selection is read with getSelectedElement(false); a selected element that is not a member,
     * such as a grouping element, gives null.
     */
    private URL getSelectedMemberURL()
    {
        URL url = null;
        Element el = outlineView.getSelectedElement(false);

        if (el != null)
            url = documentSet.getMemberURL(el);

        return url;
    }

    /**
     * Opens the folder containing the selected member in the file browser. This needs the app to
     * be an ApplicationBase, because of the cast.
     */
    private void openFolderAction()
    {
        URL url = getSelectedMemberURL();
        if (url != null) {
            url = URLUtil.getParent(url);
            if (url != null) {
                BrowseFilesAction.openFolder((ApplicationBase)app, url);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Mouse and keyboard events.

    public void mousePressed(MouseEvent ev)
    {
        // Events already consumed by another listener are ignored.
        if (ev.isConsumed())
            return;

        // The popup is checked on both press and release because platforms differ on which one is
        // the popup trigger.
        if (ev.isPopupTrigger())
            showPopupMenu(ev);
        else if (ev.getModifiers() == InputEvent.BUTTON1_MASK && 
                 ev.getClickCount() == 1)
            selectAction(ev, true);
    }

    /**
     * Only handles popup triggers, for platforms that report them on release.
     */
    public void mouseReleased(MouseEvent ev)
    {
        if (ev.isConsumed())
            return;

        if (ev.isPopupTrigger())
            showPopupMenu(ev);
    }

    /**
     * An exact left double-click with no modifier keys opens the member for editing, as Enter
     * does.
     */
    public void mouseClicked(MouseEvent ev)
    {
        if (ev.isConsumed())
            return;

        // The modifiers must equal BUTTON1_MASK exactly, so Shift- or Ctrl-clicks do not count.
        if (ev.getModifiers() == InputEvent.BUTTON1_MASK &&
            ev.getClickCount() == 2)
            openAction(false);
    }

    public void mouseEntered(MouseEvent ev)
    {
    }

    public void mouseExited(MouseEvent ev)
    {
    }

    /**
     * Selects the element under the pointer first, so the menu acts on what was right-clicked,
     * never starting a drag.
     */
    private void showPopupMenu(MouseEvent ev)
    {
        selectAction(ev, false);

        JPopupMenu menu = getPopupMenu();
        // Items 0, 1 and 3 are open, open read-only and open folder; index 2 is the separator,
        // which is skipped. All three need a member URL.
        boolean enabled = getSelectedMemberURL() != null;

        ((JMenuItem)menu.getComponent(0)).setEnabled(enabled);
        ((JMenuItem)menu.getComponent(1)).setEnabled(enabled);
        ((JMenuItem)menu.getComponent(3)).setEnabled(enabled);

        menu.show(outlinePane, ev.getX(), ev.getY());
    }
    
    private JPopupMenu getPopupMenu() 
    {
        // Built lazily on first use and reused; the item order matters because showPopupMenu
        // enables the items by index.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem mi = popupMenu.add(Msg.msg("BFP.openAction"));
            mi.addActionListener(this);
            mi.setActionCommand("open");

            mi = popupMenu.add(Msg.msg("BFP.openDocumentReadOnlyAction"));
            mi.addActionListener(this);
            mi.setActionCommand("openDocumentReadOnly");

            popupMenu.addSeparator();

            mi = popupMenu.add(Msg.msg("SFP.openFolderAction"));
            mi.addActionListener(this);
            mi.setActionCommand("openFolder");
        }

        return popupMenu;
    }

    /**
     * Maps the mouse point into the outline's coordinates and selects the element under it. A text
     * or other non-element node selects its parent element instead.
     */
    private void selectAction(MouseEvent ev, boolean withDnD)
    {
        Point p = new Point(ev.getPoint());
        // The point is copied first because panelToGadget changes it in place and the event's own
        // point must stay intact.
        outlineView.panelToGadget(p);

        Element el = null;
        Node node = outlineView.viewToModel(p.x, p.y);

        if (node != null) {
            if (node.getType() != Node.Type.ELEMENT)
                el = node.getParentElement();
            else
                el = (Element)node;
        }
        
        if (el != null) {
            // A first press selects; a press on the element already selected starts a copy drag
            // when withDnD is true, so dragging needs a prior selection.
            if (el != outlineView.getSelectedElement(false))
                outlineView.selectNode(el);
            else if (withDnD) {
                outlinePane.getTransferHandler().exportAsDrag(outlinePane, ev,
                    TransferHandler.COPY);
            }
        }
    }

    public void keyPressed(KeyEvent ev)
    {
        // Plain keys only; Shift, Ctrl, Alt or Meta leave the event to others.
        if (ev.getModifiers() != 0)
            // Ignore events involving Shift, Ctrl, Alt or Meta.
            return;

        switch (ev.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            openAction(false);
            break;

        case KeyEvent.VK_UP:
            selectPrecedingAction();
            break;

        case KeyEvent.VK_DOWN:
            selectFollowingAction();
            break;

        default:
            // Ignored.
            break;
        }
    }

    public void keyReleased(KeyEvent ev)
    {
    }

    public void keyTyped(KeyEvent ev)
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tree traversal.

    private boolean traversingUp;
    /**
     * Start element and direction for the handler methods below, set just before each traversal,
     * since the handler callbacks have no other way to learn them.
     */
    private Element startElement;

    /**
     * Selects the visible element before the current one, stepping backwards through the tree; see
     * traverseUp.
     */
    private void selectPrecedingAction()
    {
        startElement = outlineView.getSelectedElement(false);

        if (startElement != null) {
            traversingUp = true;

            Element el = (Element)traverseUp(startElement, this);

            if (el != null)
                outlineView.selectNode(el);
        }
    }

    /**
     * Visits the nodes before node in reverse order. First the earlier siblings, each through
     * traverseBackwards; then the parent, through enterElement and leaveElement; then, going up,
     * the earlier sibling of the nearest ancestor that has one, through traverseBackwardsFrom. The
     * first non-null handler result is returned. A node without a parent gives null.
     */
    private static final Object traverseUp(Node node, Traversal.Handler handler)
    {
        Element parent = node.getParentElement();
        if (parent == null)
            return null;

        // Earlier siblings are tried nearest first, so the closest preceding element is found
        // before more distant ones.
        for (Node n = node.getPreviousSibling();
             n != null;
             n = n.getPreviousSibling()) {
            Object result = Traversal.traverseBackwards(n, handler);
            if (result != null)
                return result;
        }

        boolean siblingsDone = false;

        // A LEAVE_ELEMENT result from enterElement means the parent's leaveElement call is
        // skipped; any other non-null result is returned directly.
        Object result = handler.enterElement(parent);
        if (result != null) {
            if (result != Traversal.LEAVE_ELEMENT)
                return result;

            siblingsDone = true;
        }

        // With traversingUp set, enterElement returns null, so the parent is offered here through
        // leaveElement: when a node has no visible earlier sibling, Up selects its parent.
        if (!siblingsDone) {
            result = handler.leaveElement(parent);
            if (result != null)
                return result;
        }

        // Climbs while the current ancestor has no earlier sibling. The loop ends at the root with
        // null, since nothing precedes the root.
        for (;;) {
            Element gparent = parent.getParentElement();
            if (gparent == null) {
                // <parent> is the root element. Traversal done.
                break;
            }

            // The first ancestor with an earlier sibling hands the rest of the backward walk to
            // traverseBackwardsFrom, and its result is returned even when null.
            Node left = parent.getPreviousSibling();
            if (left != null) {
                return Traversal.traverseBackwardsFrom(left, handler);
            }

            parent = gparent;
        }

        return null;
    }

    /**
     * Used when moving down: returns the first entered element that is not the start element and
     * has a view. Elements without one, such as collapsed or hidden parts, are passed over.
     */
    public Object enterElement(Element el)
    {
        // Skipping startElement keeps the traversal from stopping at the element it began on.
        if (!traversingUp && el != startElement) {
            if (outlineView.modelToView(el) != null)
                return el;
        }

        return null;
    }

    /**
     * Used when moving up: an element is chosen when it is left, so in a backward walk it is
     * reached after its children and the element itself is returned.
     */
    public Object leaveElement(Element el)
    {
        if (traversingUp) {
            if (outlineView.modelToView(el) != null)
                return el;
        }

        return null;
    }

    public Object processText(Text txt)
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

    /**
     * Selects the next visible element in document order by the forward traversal starting from
     * the current selection.
     */
    private void selectFollowingAction()
    {
        startElement = outlineView.getSelectedElement(false);

        if (startElement != null) {
            traversingUp = false;

            // enterElement makes the traversal stop at the first element with a view other than
            // the start, so a null result leaves the selection unchanged.
            Element el = (Element)Traversal.traverseFrom(startElement, this);

            if (el != null)
                outlineView.selectNode(el);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interfaces AppPane and AppDocumentTypeDetector.Listener.
    //
    // setLabel and setIcon do nothing.

    public void setLabel(String label)
    {
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Shared by all panes and loaded once in the constructor; setIcon cannot replace it.
     */
    static private Icon icon;
    
    public void setIcon(Icon icon)
    {
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void setHelpId(String helpId)
    {
    }

    public String getHelpId()
    {
        return "documentSetPane";
    }

    /**
     * Must be called before the pane is used: it stores the app, then fills the form, which builds
     * memberURLSet, and only afterwards registers the listener and the hook that read it.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
        app.setHelpId(this, getHelpId());
        // Set before updateForm, because showOutline uses mimeTypes to assign file icons.
        mimeTypes = MIMETypes.getMIMETypes(app);

        // This first update also tints the tabs of member documents that were already open.
        updateForm();

        DocumentTypeDetector detector = LoadDocument.getDocumentTypeDetector();
        if (detector != null && detector instanceof AppDocumentTypeDetector)
            ((AppDocumentTypeDetector)detector).addListener(this);

        // From here on every document open, save and save-as goes through this pane's hook
        // methods.
        app.addOpenedDocumentHook(this);
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {
    }

    public void flushPreferences()
    {
    }

    public void activeEditorChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    public void namespacePrefixesChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void editingContextChanged()
    {
    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    /**
     * Undoes initApp in reverse: stops listening, then strips this set's tag and color from the
     * opened documents.
     */
    public void destroyApp()
    {
        DocumentTypeDetector detector = LoadDocument.getDocumentTypeDetector();
        if (detector != null && detector instanceof AppDocumentTypeDetector)
            ((AppDocumentTypeDetector)detector).removeListener(this);
        
        app.removeOpenedDocumentHook(this);
        // Runs after the hook is removed, so no later open can re-tag a document.
        undecorateOpenedDocs();
    }

    /**
     * Called during loading, between openingDocument and documentOpened. It tags the loaded
     * document whose source URL matches decorateURL, so the document carries its set from the
     * start.
     */
    public void detectedDocumentType(Element root, DTDSpec dtdSpec,
                                     Configuration config, DocumentTypeSpec type)
    {
        // decorateURL is null when nothing is being opened or the document is not a member, so
        // other loads go untagged.
        if (decorateURL != null) {
            Document doc = root.getDocument();

            if (doc != null && decorateURL.equals(doc.getSourceURL()))
                doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, documentSet);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Interface OpenedDocumentHook.

    public boolean openingDocument(OpenedDocument active, URL url, OpenedDocument replace,
                                   boolean recoveredDraft)
    {
        // Only remembers the URL for the type listener and documentOpened; returning true never
        // blocks the open.
        if (memberURLSet.contains(url))
            decorateURL = url;
        else
            decorateURL = null;
        
        return true;
    }

    /**
     * Finishes the tagging started in openingDocument, and colors the tab once the open has
     * succeeded.
     */
    public void documentOpened(final OpenedDocument odoc, HookStatus status)
    {
        if (decorateURL != null) {
            // Copied and cleared before the status check, so a failed open still resets the shared
            // field.
            URL currentURL = decorateURL;
            decorateURL = null;

            if (status == HookStatus.SUCCESS) {
                if (currentURL.equals(odoc.getLocation())) {
                    Document doc = odoc.getDocument();
                    DocumentSet ds = (DocumentSet)
                        doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
                    // Covers loads where detectedDocumentType did not run or did not match; a tag
                    // from another set is left as it is.
                    if (ds == null) {
                        ds = documentSet;
                        doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, ds);
                    }
                    
                    // The tab is colored only for documents tagged with this set, and later, after
                    // the current event has been handled.
                    if (ds == documentSet) {
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    setTabBackground(odoc, docSetBackground);
                                }
                            });
                    }
                }
            }
        }
    }

    // ----------

    private final class OutlineUpdater implements Runnable
    {
        /**
         * Documents saved since the last run, each at most once, compared by reference.
         */
        private ArrayList<OpenedDocument> savedList;

        public OutlineUpdater()
        {
            savedList = new ArrayList<OpenedDocument>();
        }

        /**
         * Appends odoc unless already present and returns the resulting size. A result of 1 tells
         * callers the list was empty, so exactly one run needs scheduling: two saves before the
         * run give 1 then 2, and only the first schedules. Re-adding the only listed document also
         * returns 1 and schedules again; that extra run finds the list empty.
         */
        public int add(OpenedDocument odoc)
        {
            int n = savedList.size();

            boolean append = true;
            for (int i = 0; i < n; ++i) {
                if (savedList.get(i) == odoc) {
                    append = false;
                    break;
                }
            }

            // n counts the new entry, so the return value matches the list size after adding.
            if (append) {
                savedList.add(odoc);
                ++n;
            }

            return n;
        }    

        /**
         * Takes the queued documents, clears the list and updates the outline with the wait cursor
         * shown. An empty list returns at once.
         */
        public void run()
        {
            int n = savedList.size();
            if (n == 0)
                return;

            Document[] docs = new Document[n];

            for (int i = 0; i < n; ++i) {
                OpenedDocument odoc = (OpenedDocument)savedList.get(i);
                docs[i] = odoc.getDocument();
            }

            // Cleared before the update, so saves during it start a new batch and schedule a new
            // run.
            savedList.clear();

            app.waitCursor(true);
            try {
                updateOutline(docs);
            } finally {
                app.waitCursor(false);
            }
        }

        /**
         * Without a current outline the whole outline is created; otherwise the set updates the
         * existing one for the saved documents.
         */
        private void updateOutline(Document[] savedDocs)
        {
            Document newOutline = null;
            Document outline = outlineView.getDocument();

            if (outline == null)
                newOutline = documentSet.createOutline();
            else
                newOutline = documentSet.updateOutline(outline, savedDocs);

            // Redisplays only when the set returned a different document; an outline updated in
            // place is kept.
            if (newOutline != outline) 
                showOutline(newOutline);
        }
    }
    
    /**
     * Saving a member queues it for an incremental outline update; saves of non-members or failed
     * saves do nothing.
     */
    public void documentSaved(OpenedDocument odoc, HookStatus status)
    {
        if (status == HookStatus.SUCCESS) {
            URL fileURL = odoc.getLocation();
            
            if (memberURLSet.contains(fileURL)) {                
                // Only the first document queued schedules the updater; later ones share that run.
                if (outlineUpdater.add(odoc) == 1)
                    SwingUtilities.invokeLater(outlineUpdater);
            }
        }
    }

    /**
     * A new location can change membership. If a file set includes the new URL, the whole set is
     * refreshed later; otherwise the tag and color follow the current member list.
     */
    public void documentSavedAs(final OpenedDocument odoc,
                                HookStatus status)
    {
        if (status == HookStatus.SUCCESS) {
            boolean refresh = false;
            URL fileURL = odoc.getLocation();

            // includes checks the file set's own pattern, which can match a URL not yet in
            // memberURLSet, such as a newly saved file.
            if (documentSet instanceof FileSet &&
                ((FileSet)documentSet).includes(fileURL)) {
                refresh = true;
                SwingUtilities.invokeLater(new Runnable() {
                        public void run()
                        {
                            refreshAction();
                        }
                    });
            }

            // Without a refresh a member is re-colored and queued for an outline update, and a
            // non-member loses this set's tag and color.
            if (!refresh) {
                if (memberURLSet.contains(fileURL)) {
                    redecorateOpenedDoc(odoc);                    
                    if (outlineUpdater.add(odoc) == 1)
                        SwingUtilities.invokeLater(outlineUpdater);
                } else
                    undecorateOpenedDoc(odoc);
            }
        }
    }

    // **********

    public boolean creatingDocument(OpenedDocument ignored, URL url)
    {
        return true;
    }

    public void documentCreated(OpenedDocument ignored, HookStatus status)
    {
    }

    public boolean changingReadOnlyState(OpenedDocument ignored, boolean enable)
    {
        return true;
    }

    public void readOnlyStateChanged(OpenedDocument ignored, HookStatus status)
    {
    }

    public boolean savingDocument(OpenedDocument ignored)
    {
        return true;
    }

    public boolean checkingDocument(OpenedDocument ignored)
    {
        return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument ignored, HookStatus status, 
                                        Diagnostic[] ds)
    {
        return ds;
    }

    public boolean savingDocumentAs(OpenedDocument ignored, URL url)
    {
        return true;
    }

    public boolean closingDocument(OpenedDocument ignored)
    {
        return true;
    }

    public void documentClosed(OpenedDocument ignored, HookStatus status)
    {
    }

    public void documentDisposed(OpenedDocument ignored)
    {
    }

    // **********

    private final class DocTransferHandler extends TransferHandler
    {
        /**
         * Drags are possible only while a member is selected, and then only as copies.
         */
        public int getSourceActions(JComponent c)
        {
            URL url = getSelectedMemberURL();
            if (url == null)
                return NONE;
            
            return COPY;
        }

        /**
         * Exports the selected member's URL as a URI list; null means nothing is transferred.
         */
        protected Transferable createTransferable(JComponent c)
        {
            URL url = getSelectedMemberURL();
            if (url == null)
                return null;

            return new URIListTransferable(url);
        }
    }
}
