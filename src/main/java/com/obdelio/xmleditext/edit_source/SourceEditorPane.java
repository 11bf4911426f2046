/*
 * Shows an XML document's saved text in a syntax-highlighted editor with a tool bar and a context
 * menu, and on close parses the edited text into a new Document whose content replaces that of the
 * opened document. editorInstalled serializes the document through LineWriter2 so the caret can be
 * placed on the selected element, and text insertions and removals set hasChanges. close asks
 * whether to apply, then calls done, which parses the text and stores in doneResult a Document, a
 * selection path or null. editorUninstalled later either pastes that Document or restores the
 * selection. The find, replace and go-to actions share a lazily created pair of dialogs that use
 * one SearchContext.
 */
package com.obdelio.xmleditext.edit_source;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentListenerBase;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.load.CharEntities;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.Entities;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.SpaceNormalizer;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.LineWriter;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.SaveSelection;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.SourceEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Keymap;

import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.AbstractFindReplaceDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.parser.XmlParser;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The so-called "source" editor. Contains a syntax-highlighted XML text
 * editor and a tool bar.
 */
final class SourceEditorPane extends JPanel
    implements SourceEditor, DocumentListener, SearchListener, 
               PropertyChangeListener {

    // Model

    private final App app;

    // UI

    // The integrated text editor for XML documents.
    private RSyntaxTextArea textArea;
    /**
     * Wraps textArea and shows the gutter with fold indicators, since code folding is turned on
     * for the text area.
     */
    private RTextScrollPane scrollPane;

    // Tool bar actions used both in the tool bar and in the context menu.

    private FindAction findAction;
    /**
     * Bound only to its Shift accelerator in the keymap; unlike findAction it is not added to the
     * tool bar or the context menu.
     */
    private FindAction findBackwardsAction;
    /**
     * The find-again actions search at once with the find dialog's shared context, without showing
     * a dialog.
     */
    private FindAgainAction findNextAction;
    private FindAgainAction findPreviousAction;
    private ReplaceAction replaceAction;
    /**
     * Like findBackwardsAction, reachable only through its keystroke. Both replace actions are
     * disabled when the opened document is read-only.
     */
    private ReplaceAction replaceBackwardsAction;
    private GoToAction goToAction;
    /**
     * The only action placed on the tool bar without a keystroke binding and without a context
     * menu entry.
     */
    private CloseAction closeAction;

    // Find and replace dialogs created lazily.

    private FindDialog findDialog;
    /**
     * Created together with findDialog in initSearchDialogs, so both fields are either null or
     * set. After creation it shares findDialog's SearchContext object.
     */
    private ReplaceDialog replaceDialog;

    // Current state

    private OpenedDocument openedDoc;

    // Set to true if the user modifies the text in the text editor.
    private boolean hasChanges;

    // XML

    private XmlParser xmlParser;

    // Editing XML

    // Auto-completion of elements and attributes.
    private AutoCompletion autoCompletion;

    // Either:
    // * null: nothing to do (error or changes discarded)
    // * a Document: the changes to be applied to the source document
    // * an int[0]: the document was not modified
    // * an int[x]: same as int[0] but select in the main document
    //   window the element pointed to by this selection path
    private Object doneResult;

    // PUBLIC

    /**
     * The syntaxes of the text area: a syntax style (a MIME type), its label, then the file
     * suffixes of its files.
     */
    public static final String[][] SYNTAX_MAP = {
        { SyntaxConstants.SYNTAX_STYLE_XML, "XML",
          "xml", "xsl", "xslt", "xsd", "rng", "svg", "dita", "ditamap", "dbk", "xxe" },
        { SyntaxConstants.SYNTAX_STYLE_HTML, "HTML", "html", "htm" },
        { SyntaxConstants.SYNTAX_STYLE_DTD, "DTD", "dtd", "ent", "mod" },
        { SyntaxConstants.SYNTAX_STYLE_CSS, "CSS", "css" },
        { SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT, "JavaScript", "js" },
        { SyntaxConstants.SYNTAX_STYLE_JSON, "JSON", "json" },
        { SyntaxConstants.SYNTAX_STYLE_JAVA, "Java", "java" },
        { SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE, "Properties", "properties" },
        { SyntaxConstants.SYNTAX_STYLE_PYTHON, "Python", "py" },
        { SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL, "Shell", "sh" },
        { SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH, "Batch", "bat", "cmd" },
        { SyntaxConstants.SYNTAX_STYLE_SQL, "SQL", "sql" },
        { SyntaxConstants.SYNTAX_STYLE_NONE, "Text", "txt" }
    };

    /**
     * The steps run in a fixed order: textArea must exist before fonts and keymap are set, and
     * initActions must run before createToolBar and createPopupMenu, because both read the action
     * fields it fills.
     */
    public SourceEditorPane(App app) {
        super(new BorderLayout());

        this.app = app;

        // 40 rows by 80 columns is only the preferred size. The scroll pane handles larger text.
        textArea = new RSyntaxTextArea(40, 80);

        textArea.setCodeFoldingEnabled(true);
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);

        scrollPane = new RTextScrollPane(textArea);
        scrollPane.setFoldIndicatorEnabled(true);

        add(scrollPane, BorderLayout.CENTER);

        // Reuses the tree view's colors and its base font size preference, so the source text
        // looks like the tree view. TreeViewSettings.emToPt turns the em value into the int point
        // size that setFontsAndColors expects.
        setFontsAndColors(
            Editor.getTreeViewFontsAndColors(), 
            TreeViewSettings.emToPt(
            app.getPreferences().getDouble(
            "treeViewBaseFontSize", 0.5, 2, 1.0))); 

        initActions();       

        add(createToolBar(), BorderLayout.NORTH);
        JPopupMenu menu = createPopupMenu();
        textArea.setPopupMenu(menu);
    }

    /**
     * Applies the tree view colors to the text area and to ten entries of the syntax scheme
     * (indices 25 through 34). Every entry loses its background and underline and gets a color
     * from settings. Entries that use markupFont become bold or italic only when the tree view's
     * markup font is.
     */
    private void setFontsAndColors(TreeViewSettings settings, int fontSize) {
        // A null background in settings leaves the text area's default background in place.
        if (settings.backgroundColor != null) {
            textArea.setBackground(settings.backgroundColor);
        }
        textArea.setForeground(settings.textColor);

        // All text uses a monospaced face at the computed size, whatever face the tree view uses.
        Font textFont = new Font(Font.MONOSPACED, Font.PLAIN, fontSize);
        textArea.setFont(textFont);

        Font markupFont = null;
        // markupFont stays null when the tree view's markup style is plain. A null Style.font
        // leaves those tokens in the text area's own font.
        if (settings.markupFont.getStyle() != Font.PLAIN) {
            markupFont = 
                new Font(Font.MONOSPACED, settings.markupFont.getStyle(),
                         fontSize);
        }
        
        SyntaxScheme scheme = textArea.getSyntaxScheme();
        Style style;
        
        // Each entry is fetched from the scheme and changed in place, so no scheme is set back on
        // the text area.
        style = scheme.getStyle(25);
        style.background = null;
        style.underline = false;
        style.foreground = settings.markupColor;
        style.font = markupFont; 
        
        style = scheme.getStyle(26);
        style.background = null;
        style.underline = false;
        style.foreground = settings.elementNameColor;
        style.font = markupFont;

        style = scheme.getStyle(27);
        style.background = null;
        style.underline = false;
        style.foreground = settings.attributeNameColor;
        style.font = markupFont;

        style = scheme.getStyle(28);
        style.background = null;
        style.underline = false;
        style.foreground = settings.attributeValueColor;
        style.font = markupFont;

        // Entries colored with commentColor, piColor and textColor always get a null font, so they
        // stay plain even when markup is styled.
        style = scheme.getStyle(29);
        style.background = null;
        style.underline = false;
        style.foreground = settings.commentColor;
        style.font = null;

        style = scheme.getStyle(30);
        style.background = null;
        style.underline = false;
        style.foreground = settings.markupColor;
        style.font = markupFont;

        style = scheme.getStyle(31);
        style.background = null;
        style.underline = false;
        style.foreground = settings.piColor;
        style.font = null;

        style = scheme.getStyle(32);
        style.background = null;
        style.underline = false;
        style.foreground = settings.markupColor;
        style.font = markupFont;

        style = scheme.getStyle(33);
        style.background = null;
        style.underline = false;
        style.foreground = settings.textColor;
        style.font = null;

        style = scheme.getStyle(34);
        style.background = null;
        style.underline = false;
        style.foreground = settings.markupColor;
        style.font = markupFont;

        // Triggers a new layout, since the font and therefore the preferred size have changed.
        textArea.revalidate();
    }

    /**
     * Builds a keymap that falls back to the text area's default bindings. In it, a few shortcuts
     * do nothing, and the accelerators of the find, find-again, replace and go-to actions run
     * those actions. The keymap is installed on textArea at the end.
     */
    private void initActions() {
        // Create an empty keymap which inherits from the default keymap of
        // our text editor.
        Keymap keymap = RSyntaxTextArea.addKeymap(null, textArea.getKeymap());

        // Remove shortcuts taken care of by our main window (like Ctrl-L).
        AbstractAction noOpAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {};
        };
        // The menu shortcut mask is Ctrl or Command depending on the platform, so every
        // accelerator below follows the platform convention.
        int mask = getToolkit().getMenuShortcutKeyMask();
        int ctrlShift = mask | KeyEvent.SHIFT_MASK;
        KeyStroke[] noOpKeyStrokes = {
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask),      // Validate
            KeyStroke.getKeyStroke(KeyEvent.VK_F2,    0),         // Next mark
            KeyStroke.getKeyStroke(KeyEvent.VK_F2,    KeyEvent.SHIFT_MASK), 
                                                               // Previous mark
            KeyStroke.getKeyStroke(KeyEvent.VK_F2,    mask),      // Toggle mark
            KeyStroke.getKeyStroke(KeyEvent.VK_K,     ctrlShift), // Array
            KeyStroke.getKeyStroke(KeyEvent.VK_K,     mask),      // Choice
        };
        // Binding each keystroke to the empty action overrides whatever the parent keymap maps it
        // to, so the text area does nothing for these keys.
        for (KeyStroke keyStroke : noOpKeyStrokes) {
            keymap.addActionForKeyStroke(keyStroke, noOpAction);
        }

        // Each action's own accelerator is bound, so the keystroke, the tool bar button and the
        // menu item all run the same Action instance and share its enabled state.
        findAction = new FindAction(false);
        keymap.addActionForKeyStroke(
            (KeyStroke)findAction.getValue(Action.ACCELERATOR_KEY), 
            findAction);
        findBackwardsAction = new FindAction(true);
        keymap.addActionForKeyStroke(
            (KeyStroke)findBackwardsAction.getValue(Action.ACCELERATOR_KEY), 
            findBackwardsAction);

        findNextAction = new FindAgainAction(false);
        keymap.addActionForKeyStroke(
            (KeyStroke)findNextAction.getValue(Action.ACCELERATOR_KEY), 
            findNextAction);
        findPreviousAction = new FindAgainAction(true);
        keymap.addActionForKeyStroke(
            (KeyStroke)findPreviousAction.getValue(Action.ACCELERATOR_KEY), 
            findPreviousAction);

        replaceAction = new ReplaceAction(false);
        keymap.addActionForKeyStroke(
            (KeyStroke)replaceAction.getValue(Action.ACCELERATOR_KEY), 
            replaceAction);
        replaceBackwardsAction = new ReplaceAction(true);
        keymap.addActionForKeyStroke(
            (KeyStroke)replaceBackwardsAction.getValue(Action.ACCELERATOR_KEY), 
            replaceBackwardsAction);

        goToAction = new GoToAction();
        keymap.addActionForKeyStroke(
            (KeyStroke)goToAction.getValue(Action.ACCELERATOR_KEY), 
            goToAction);

        closeAction = new CloseAction();

        // Installed only after every binding has been added.
        textArea.setKeymap(keymap);
    }

    /**
     * Undo, redo, cut, copy, paste and delete are RSyntaxTextArea's shared static actions, which
     * act on the text area that has focus. The find, replace and go-to buttons use this pane's own
     * actions.
     */
    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();

        JButton btn;

        btn = 
        toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.UNDO_ACTION));
        configureButton(btn, "undo");
        btn = 
        toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.REDO_ACTION));
        configureButton(btn, "redo");

        toolBar.addSeparator();

        btn = toolBar.add(
            RSyntaxTextArea.getAction(RSyntaxTextArea.CUT_ACTION));
        configureButton(btn, "cut");
        btn = toolBar.add(
            RSyntaxTextArea.getAction(RSyntaxTextArea.COPY_ACTION));
        configureButton(btn, "copy");
        btn = toolBar.add(
            RSyntaxTextArea.getAction(RSyntaxTextArea.PASTE_ACTION));
        configureButton(btn, "paste");
        btn = toolBar.add(
            RSyntaxTextArea.getAction(RSyntaxTextArea.DELETE_ACTION));
        configureButton(btn, "delete");

        toolBar.addSeparator();

        btn = toolBar.add(findAction);
        configureButton(btn, "find");
        btn = toolBar.add(findPreviousAction);
        configureButton(btn, "findPrevious");
        btn = toolBar.add(findNextAction);
        configureButton(btn, "findNext");

        toolBar.addSeparator();

        btn = toolBar.add(replaceAction);
        configureButton(btn, "replace");

        toolBar.addSeparator();

        btn = toolBar.add(goToAction);
        configureButton(btn, "goto");

        // Called before the glue and the close button are added, so that button is not part of
        // what the helper configures.
        DialogUtil.configureToolBar(toolBar);

        // The horizontal glue takes up the free width, which pushes the close button to the right
        // end.
        toolBar.add(Box.createHorizontalGlue());

        // Unlike the other buttons, the close button keeps its text, shown after its icon, because
        // configureButton is not called on it.
        btn = toolBar.add(closeAction);
        IconResource ir = new IconResource(SourceEditorPane.class, "close.png");
        btn.setIcon(ir);
        btn.setDisabledIcon(ir);
        btn.setHorizontalTextPosition(SwingConstants.TRAILING);
        btn.setVerticalTextPosition(SwingConstants.CENTER);

        return toolBar;
    }

    /**
     * Shows the button as an icon only: the action's text is hidden and its mnemonic is cleared.
     * The same image is used when the button is disabled, so a disabled action looks unchanged.
     */
    private void configureButton(JButton btn, String iconName) {
        btn.setHideActionText(true);
        btn.setMnemonic(0);
        btn.setDisplayedMnemonicIndex(-1);

        IconResource ir =
            new IconResource(SourceEditorPane.class, iconName + ".png");
        btn.setIcon(ir);
        btn.setDisabledIcon(ir);

        DialogUtil.setIconic(btn);
    }

    /**
     * Holds the same entries and separators as the tool bar, minus the close button. Its items
     * share the Action instances, so enabling or disabling an action updates both places.
     */
    private JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem item;

        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.UNDO_ACTION));
        configureItem(item, "undo");
        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.REDO_ACTION));
        configureItem(item, "redo");

        menu.addSeparator();

        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.CUT_ACTION));
        configureItem(item, "cut");
        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.COPY_ACTION));
        configureItem(item, "copy");
        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.PASTE_ACTION));
        configureItem(item, "paste");
        item = 
        menu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.DELETE_ACTION));
        configureItem(item, "delete");

        menu.addSeparator();

        item = menu.add(findAction);
        configureItem(item, "find");
        item = menu.add(findPreviousAction);
        configureItem(item, "findPrevious");
        item = menu.add(findNextAction);
        configureItem(item, "findNext");

        menu.addSeparator();

        item = menu.add(replaceAction);
        configureItem(item, "replace");

        menu.addSeparator();

        item = menu.add(goToAction);
        configureItem(item, "goto");

        return menu;
    }

    /**
     * Only clears the mnemonic and its underline. Menu items keep their action names and get no
     * icon here.
     */
    private void configureItem(JMenuItem item, String iconName) {
        item.setMnemonic(0);
        item.setDisplayedMnemonicIndex(-1);
    }

    // SourceEditor

    public Component getEditorComponent() {
        // Returns the whole pane, tool bar included, whereas getTextEditorComponent returns only
        // textArea.
        return this;
    }

    public Component getTextEditorComponent() {
        return textArea;
    }

    /**
     * True after any insertion or removal since install. Undoing an edit also fires such events,
     * so the flag stays true even when the text is back to its first state.
     */
    public boolean isSaveSourceNeeded() {
        return this.hasChanges;
    }

    /**
     * Serializes the document, loads the text, and for editable documents starts tracking changes
     * and checking well-formedness. It then places the caret on the selected element and sets up
     * completion. This must run before close, because done and confirmApplyChanges read openedDoc.
     */
    public void editorInstalled(OpenedDocument openedDoc) {
        this.openedDoc = openedDoc;

        // A value of -1 means not found. LineWriter2 overwrites both slots if it writes the
        // selected element or inclusion.
        int[] lineAndColumn = {-1, -1};
        String text = getSource(openedDoc, lineAndColumn);
        textArea.setText(text);
        // Clears the undo history, so undo cannot go back to the empty text that was there before
        // setText.
        textArea.discardAllEdits();

        // In read-only mode no document listener is added, so hasChanges stays false, and no
        // parser is attached.
        if (openedDoc.isReadOnly()) {
            textArea.setEditable(false);
            replaceAction.setEnabled(false);
            replaceBackwardsAction.setEnabled(false);
        } else {
            textArea.getDocument().addDocumentListener(this);

            // The parser resolves entities through the XML catalogs and only checks
            // well-formedness, because validation is turned off.
            xmlParser = new XmlParser(XMLCatalogs.getEntityResolver());
            xmlParser.setValidating(false);
            textArea.addParser(xmlParser);
        }

        // If no element position was recorded, the caret goes to offset 0 rather than wherever
        // setText left it. An empty text skips this step.
        if (!setCaretPosition(lineAndColumn[0], lineAndColumn[1])) {
            if (text.length() > 0) {
                textArea.setCaretPosition(0);
            }
        }

        // Runs for read-only and editable documents alike.
        addAutoCompletion(openedDoc.getDocument());
    }

    /**
     * Picks the element to locate: the element of the selected node mark, or else the parent
     * element of the text node holding the caret. If that element lies in an inclusion, the
     * inclusion is located instead. The document is then saved into a string, and lineAndColumn
     * receives the 1-based position where the chosen node was written.
     */
    private static String getSource(OpenedDocument openedDoc, 
                                    int[] lineAndColumn) {
        String text = null;
        Element selected = null;
        Document doc = openedDoc.getDocument();
        MarkManager markMgr = 
            (MarkManager)doc.getProperty(Constants.MARK_MANAGER_PROPERTY);

        Node node;
        // A selected node mark takes precedence over the caret position.
        NodeMark mark = markMgr.getSelected();
        if (mark != null) {
            node = mark.getNode();
            // For a node that is not an element, such as a selected comment, its parent element is
            // used.
            selected = 
                (node.getType() == Node.Type.ELEMENT) ? 
                (Element)node : node.getParentElement();
        } else {
            TextLocation dot = markMgr.getDot();
            if (dot != null) {
                node = dot.getTextNode();
                selected = node.getParentElement();
            }
        }

        Inclusion inclusion = null;
        if (selected != null) {
            // When lookupInclusion returns non-null, selected is cleared. LineWriter2 then matches
            // only the inclusion, and at most one of the two targets can ever record a position.
            inclusion = selected.lookupInclusion();

            // Inside an inclusion, locate the inclusion rather than the
            // element.
            if (inclusion != null) {
                selected = null;
            }
        }

        StringWriter w = new StringWriter();
        // Writes into w while recording the position in the caller's lineAndColumn array.
        LineWriter2 lw = 
            new LineWriter2(w, selected, inclusion, lineAndColumn);
        
        // SavedDocument2 keeps the diff revisions property out of the saved text.
        SavedDocument2 savedDoc = new SavedDocument2(openedDoc);

        try {
            savedDoc.saveDocumentWithOptions(doc, lw);
            text = w.toString();
        } catch (IOException ex) {
        }

        return text;
    }

    /**
     * LineWriter subclass whose writingElement and writingInclusion hooks record where the chosen
     * node begins. It adds 1 to the writer's lineNumber and columnNumber, which gives the 1-based
     * pair that setCaretPosition expects.
     */
    private static final class LineWriter2 extends LineWriter {

        // Can be null.
        private final Element selectedElement;

        // Can be null.
        private final Inclusion selectedInclusion;

        /**
         * An array owned by the caller and written in place, so the two numbers can reach the
         * caller through the save call.
         */
        private final int[] lineColumnNumbers;

        public LineWriter2(Writer out, Element selectedElement, 
                           Inclusion selectedInclusion,
                           int[] lineColumnNumbers) {
            super(out);

            this.selectedElement = selectedElement;
            this.selectedInclusion = selectedInclusion;
            this.lineColumnNumbers = lineColumnNumbers;
        }

        public void writingElement(Element element) {
            // Compared by identity. A null selectedElement never equals a written element, so
            // nothing is recorded for it.
            if (element == selectedElement) {
                lineColumnNumbers[0] = lineNumber + 1; 
                lineColumnNumbers[1] = columnNumber + 1;
            }
        }

        public void writingInclusion(Inclusion inclusion) {
            if (inclusion == selectedInclusion) {
                lineColumnNumbers[0] = lineNumber + 1; 
                lineColumnNumbers[1] = columnNumber + 1;
            }
        }
    }

    /**
     * Saves the document with fixed document flags and without the diff revisions property. The
     * property is restored afterwards even if saving fails.
     */
    private static final class SavedDocument2 extends SavedDocument {

        public SavedDocument2(OpenedDocument openedDoc) {
            super(openedDoc);
        }

        /**
         * Sets the same flag values whatever docURL is.
         */
        protected void getDocFlags(URL docURL, boolean[] docFlags) {
            docFlags[0] = true;
            docFlags[1] = false;
        }

        public void saveDocumentWithOptions(Document doc, Writer writer)
            throws IOException {
           
            // removeProperty returns the value it removes. A null result means there is nothing to
            // put back. The finally block restores a non-null value even when the superclass save
            // throws.
            Object diffRevisionsProperty = 
                doc.removeProperty(DiffSupport.REVISIONS_PROPERTY);
            try {
                super.saveDocumentWithOptions(doc, writer);
            } finally {
                if (diffRevisionsProperty != null) {
                    doc.putProperty(DiffSupport.REVISIONS_PROPERTY, 
                                    diffRevisionsProperty);
                }
            }
        }
    }

    private boolean setCaretPosition(int line, int column) {
        if (line <= 0) {
            return false;
        }

        try {
            int offset = textArea.getLineStartOffset(line - 1);
            if (column > 0) {
                offset += column - 1;
            }
            textArea.setCaretPosition(offset);

            return true;
        } catch (BadLocationException ex) {
            return false;
        }
    }

    /**
     * Installs completion built from the document type, the root element, the namespace prefix
     * preferences and the character entities. Documents without an actual document type get no
     * completion.
     */
    private void addAutoCompletion(Document doc) {
        DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
        if (docType == null || !DocumentTypeUtil.isActualDocumentType(docType)) {
            // We do not provide auto-completion for generic XML documents.
            return;
        }

        // PrefixPreferences

        PrefixPreferences prefs = null;
        // Prefix preferences are used only when the property holds a PrefixPreferences instance.
        // Otherwise the provider receives null.
        Object v = doc.getProperty(
            com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
        if (v != null && (v instanceof PrefixPreferences)) {
            prefs = (PrefixPreferences)v;
        }

        // CharEntities

        CharEntities charEntities = null;
        Entities entities = 
            (Entities)doc.getProperty(com.obdelio.xml.doc.Constants.ENTITIES_PROPERTY);
        if (entities != null) {
            charEntities = entities.getCharEntities();
            if (charEntities != null) {
                // An empty set of character entities is passed as null, so the provider gets
                // either null or a non-empty set.
                if (charEntities.size() == 0) {
                    charEntities = null;
                }
            }
        }

        // AutoCompletion

        XMLCompletionProvider provider = 
            new XMLCompletionProvider(docType, doc.getRootElement(), prefs,
                                      charEntities);
        // The completion is tied to textArea and is created once per editorInstalled call.
        autoCompletion = new AutoCompletion(provider);
        autoCompletion.install(textArea);
    }

    /**
     * Runs after close. It hides any open search dialog, then applies doneResult to the opened
     * document. A null doneResult, from discarded changes or a failed load, leaves the document
     * untouched.
     */
    public void editorUninstalled(OpenedDocument openedDoc) {
        hideSearchDialogs();

        if (doneResult != null) {
            Document doc = openedDoc.getDocument();

            // A Document result means the edited text is pasted in and validity is checked again.
            // Any other non-null result is an int[] selection path.
            if (doneResult instanceof Document) {
                pasteDocument((Document)doneResult, doc);
                revalidateDocument();
            } else {
                setSelection((int[])doneResult, doc);
            }
        }
    }

    /**
     * Re-selects an element by its path after an unchanged source session. An empty path, like
     * int[0], means there is nothing to select. A path that resolves to a node other than an
     * element is ignored.
     */
    private static void setSelection(int[] selection, Document doc) {
        if (selection.length == 0) {
            return;
        }

        // The path was computed in the loaded document and is resolved here against the opened
        // document. It points to the same element because the text was not edited.
        Node node = SaveSelection.getNode(selection, doc);
        if (node != null && node.getType() == Node.Type.ELEMENT) {
            MarkManager markMgr = 
                (MarkManager)doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
            // beginMark and endMark bracket the changes made by doSetSelection.
            markMgr.beginMark();
            doSetSelection(markMgr, (Element)node);
            markMgr.endMark();
        }
    }

    /**
     * Clears the MARK and SELECTED2 marks, then selects the element. If the element contains a
     * text node, the caret is placed at offset 0 of the first text node that
     * Traversal.textNodeFinder finds, and SELECTED is removed. Otherwise the element itself
     * becomes SELECTED.
     */
    private static void doSetSelection(MarkManager markMgr, 
                                       Element startingElement) {
        markMgr.remove("MARK");
        markMgr.remove("SELECTED2");

        TextNode firstTextNode = 
            (TextNode)Traversal.traverse(startingElement, 
                                         Traversal.textNodeFinder);
        if (firstTextNode == null) {
            markMgr.set("SELECTED", startingElement);
        } else {
            markMgr.remove("SELECTED");
            markMgr.set("DOT", firstTextNode, 0, true);
        }
    }

    /**
     * Applies a loaded document in two steps. First the nodes outside the root element are
     * replaced, but only when they differ, and with the opened document's notifications disabled.
     * Then pasteRoot copies the root element's content. The undo flag passed to pasteRoot is false
     * whenever the first step ran.
     */
    private void pasteDocument(Document loadedDoc, Document doc) {
        // The changes made outside the root element are applied
        // separately from those made to the root element.

        boolean changesOutsideRoot = hasChangesOutsideRoot(loadedDoc, doc);
        if (changesOutsideRoot) {
            // Give the loaded document as many listeners as doc has, and
            // disable the notifications of doc.

            int n = doc.getDocumentListenerCount(true);
            for (int i = 0; i < n; ++i) {
                loadedDoc.addDocumentListener(new DocumentListenerBase() {}, 
                                              true);
            }

            // The finally block turns notifications back on even if moving the nodes throws.
            doc.setNotifyDisabled(true);
            try {
                applyChangesOutsideRoot(loadedDoc, doc);
            } finally {
                doc.setNotifyDisabled(false);
            }
        }

        // Passing !changesOutsideRoot makes the edit non-undoable whenever the prolog or epilog
        // was replaced without notifications.
        pasteRoot(loadedDoc, doc, !changesOutsideRoot);
    }

    /**
     * Walks the top-level nodes of both documents in step, skipping text nodes, and reports true
     * at the first difference in type or content or in node count. For example, if doc2 holds
     * [comment "a", root] and doc1 holds [comment "a", PI, root], the second pair compares the
     * root element with the PI, so the types differ and the result is true.
     */
    private static boolean hasChangesOutsideRoot(Document doc1, 
                                                 Document doc2) {
        boolean changesOutsideRoot = false;

        Node node2 = getFirstChild(doc2);
        Node node1 = getFirstChild(doc1);
        while (node2 != null) {
            Node.Type type2 = node2.getType();

            // node1 is null when doc1 ran out of nodes first, which also counts as a change.
            if (node1 == null || node1.getType() != type2) {
                // Type is different or node1 does not exist.
                changesOutsideRoot = true; 
                break;
            }

            boolean same = false;
            switch (type2) {
            case COMMENT:
                if (node1.getType() == Node.Type.COMMENT) {
                    Comment comment2 = (Comment)node2;
                    Comment comment1 = (Comment)node1;

                    same = comment2.getText().equals(comment1.getText());
                }
                break;

            case PROCESSING_INSTRUCTION:
                if (node1.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                    ProcessingInstruction pi2 = (ProcessingInstruction)node2;
                    ProcessingInstruction pi1 = (ProcessingInstruction)node1;

                    same = pi2.getTarget().equals(pi1.getTarget()) && 
                           pi2.getText().equals(pi1.getText());
                }
                break;

            case DOCUMENT_TYPE_DECLARATION:
                if (node1.getType() == Node.Type.DOCUMENT_TYPE_DECLARATION) {
                    DocumentTypeDeclaration dtd2 = (DocumentTypeDeclaration)node2;
                    DocumentTypeDeclaration dtd1 = (DocumentTypeDeclaration)node1;

                    // A document type declaration matches only when the root element name, the
                    // public and system IDs, and the internal subset all match.
                    same = dtd2.rootElementName.equals(dtd1.rootElementName) && 
                           ObjectUtil.equals(dtd2.publicId, dtd1.publicId) && 
                           ObjectUtil.equals(dtd2.systemId, dtd1.systemId) &&
                           ObjectUtil.equals(dtd2.internalSubset, dtd1.internalSubset);
                }
                break;

            // Any two elements count as the same here. Root differences are handled by pasteRoot.
            case ELEMENT:
                // Changes in root element will be handled in pasteRoot.
                if (node1.getType() == Node.Type.ELEMENT) {
                    same = true;
                }
                break;

            // Any other node type leaves same false, so it always counts as a change.
            default:
                break;
            }

            if (!same) {
                changesOutsideRoot = true;
                break;
            }

            node2 = getNextSibling(node2);
            node1 = getNextSibling(node1);
        }

        // More nodes in doc1 than in doc2.
        if (node1 != null) {
            changesOutsideRoot = true;
        }

        return changesOutsideRoot;
    }

    /**
     * Skips a leading text node. getNextSibling then skips any text nodes after it, so the result
     * is the first node that is not text, or null.
     */
    private static Node getFirstChild(Document doc) {
        Node child = doc.getFirstChild();
        if (child != null && child.getType() == Node.Type.TEXT) {
            // Might contain only whitespace.
            child = getNextSibling(child);
        }
        
        return child;
    }

    /**
     * A null input returns null, so the loop in hasChangesOutsideRoot can advance node1 past the
     * end safely.
     */
    private static Node getNextSibling(Node node) {
        if (node != null) {
            node = node.getNextSibling();
            while (node != null && node.getType() == Node.Type.TEXT) {
                // Might contain only whitespace.
                node = node.getNextSibling();
            }
        }
        return node;
    }
    
    /**
     * Replaces everything outside doc2's root with doc1's nodes in three passes. First, every
     * top-level node of doc2 that is not an element is removed. Next, doc1's nodes before its root
     * are moved in front of root2. Last, doc1's nodes after its root are appended to doc2. Text
     * nodes from doc1 are dropped instead of moved.
     */
    private static void applyChangesOutsideRoot(Document doc1, Document doc2) {
        // Before and after root element:

        Node node1 = doc2.getFirstChild();
        while (node1 != null) {
            // The next sibling is saved before removal, because removing a node detaches it from
            // the sibling chain.
            Node nextSibling = node1.getNextSibling();
            
            if (node1.getType() != Node.Type.ELEMENT) {
                doc2.removeChild(node1);
            }
            
            node1 = nextSibling;
        }
        
        // root2 is the anchor for insertion. Inserting each node right before it keeps the order:
        // for comment A then PI B, the list becomes [A, root] and then [A, B, root].
        Element root2 = doc2.getRootElement();
        
        node1 = doc1.getFirstChild();
        while (node1 != null) {
            Node nextSibling = node1.getNextSibling();

            Node.Type type = node1.getType();
            if (type == Node.Type.ELEMENT) {
                // Root element: treated in pasteRoot.
                break;
            } 

            // Each node is detached from doc1 before it is inserted into doc2, so it never belongs
            // to both documents.
            doc1.removeChild(node1);
            
            if (type == Node.Type.TEXT) {
                // DO NOTHING: might contain only whitespace.
            } else {
                doc2.insertChild(root2, node1); // before root element
            }
            
            node1 = nextSibling;
        }
        
        // The walk starts after doc1's root, so only the nodes that follow it are moved, to the
        // end of doc2.
        node1 = doc1.getRootElement().getNextSibling();
        while (node1 != null) {
            Node nextSibling = node1.getNextSibling();

            doc1.removeChild(node1);

            if (node1.getType() != Node.Type.TEXT) {
                doc2.appendChild(node1);
            }
                
            node1 = nextSibling;
        }
    }

    /**
     * Keeps root2 as an object but replaces all its attributes and children with root1's, inside
     * one edit of doc2. It then normalizes whitespace for real document types, labels and resets
     * the undo history, and selects an element, all within one beginMark/endMark pair.
     */
    private static void pasteRoot(Document doc1, Document doc2, 
                                  boolean isUndoable) {
        Element root1 = doc1.getRootElement();
        Element root2 = doc2.getRootElement();

        MarkManager markMgr = 
            (MarkManager)doc2.getProperty(Constants.MARK_MANAGER_PROPERTY);
        markMgr.beginMark();

        doc2.beginEdit();

        // Existing attributes and children are removed first, so root2 ends up with exactly
        // root1's content.
        root2.removeAllAttributes();
        root2.removeAllChildren();

        // Attributes are copied by name and value onto root2.
        Iterator attributes1 = root1.getAttributes(false);
        while (attributes1.hasNext()) {
            Attribute attribute1 = (Attribute)attributes1.next();
            root2.putAttribute(attribute1.name, attribute1.value);
        }
        
        // Children are moved, not copied. The next sibling is read before removeChild detaches the
        // node, and root1 ends up empty.
        Node node1 = root1.getFirstChild();
        while (node1 != null) {
            Node nextSibling1 = node1.getNextSibling();
            
            root1.removeChild(node1);
            root2.appendChild(node1);
            
            node1 = nextSibling1;
        }
        
        // Whitespace is normalized only for actual document types, the same test that
        // addAutoCompletion uses.
        DocumentType docType = DocumentTypeUtil.getDocumentType(doc2);
        if (docType != null && DocumentTypeUtil.isActualDocumentType(docType)) {
            SpaceNormalizer normalizer = new SpaceNormalizer(docType);
            normalizer.processSpace(root2);
        }

        // endEdit closes the edit before the undo step is described and the undo manager is reset.
        doc2.endEdit();

        UndoManager.describeUndo(doc2, Msg.msg("editXMLSource"));
        UndoManager undoMgr = 
            (UndoManager)doc2.getProperty(Constants.UNDO_MANAGER_PROPERTY);
        // isUndoable comes from pasteDocument and is false when nodes outside the root were
        // replaced.
        undoMgr.reset(isUndoable);

        // Select element.
        Element selected = 
            (Element)doc1.getProperty(SELECT_ELEMENT_PROPERTY);
        if (selected == null || selected.getDocument() != doc2) {
            // No element found: select the root element.
            selected = root2;
        }
        doSetSelection(markMgr, selected);

        markMgr.endMark();
    }

    /**
     * Runs the application part "checkValidityAction" when it exists. invokeLater defers it until
     * the current event has finished, and the action is skipped if it is disabled at that time.
     */
    private void revalidateDocument() {
        final AppAction action = 
            (AppAction)app.getPart("checkValidityAction");
        if (action != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (action.isEnabled()) {
                        action.doIt();
                    }
                }
            });
        }
    }

    // DocumentListener
    
    public void insertUpdate(DocumentEvent e) {
        // Any insertion or removal marks the text as changed. No check is made for whether the
        // edit restores an earlier text.
        this.hasChanges = true;
    }

    public void removeUpdate(DocumentEvent e) {
        this.hasChanges = true;
    }

    /**
     * Attribute and style changes do not set hasChanges.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    // Session end

    private class CloseAction extends AbstractAction {

        /**
         * The label comes from the message bundle. The action has no accelerator.
         */
        public CloseAction() {
            putValue(Action.NAME, Msg.msg("close"));
        }

        public void actionPerformed(ActionEvent e) {
            // A false result from close keeps the editor open. Otherwise the application is given
            // a null source editor for openedDoc.
            if (!close()) {
                return;
            }

            app.setSourceEditor(openedDoc, null);
        }
    }

    // Returns false if nothing must be done.
    public boolean close() {
        if (this.hasChanges) {
            switch (confirmApplyChanges()) {
            case 0: // "Yes" (i.e. "Apply Changes")
                // Do it.
                break;

            case 1: // "No" (i.e. "Discard Changes")
                return true;

            default: // "Cancel"
            // CLOSED_OPTION, returned when the dialog is dismissed without a button, is treated
            // like Cancel.
            case JOptionPane.CLOSED_OPTION:
                return false; // Nothing must be done.
            }
        }

        doneResult = done();
        return (doneResult != null);
    }

    /**
     * Returns 0, as if "apply" was chosen, when the preference turns the question off. Otherwise
     * it returns the index of the chosen button (0 apply, 1 discard, 2 cancel) or CLOSED_OPTION.
     */
    private int confirmApplyChanges() {
        if (!app.getPreferences().getBoolean("confirmApplyXMLSourceChanges", 
                                             true)) {
            return 0; // apply
        }

        // JOptionPane stacks the array's items: the question text on top, then the "do not ask
        // again" check box.
        Object[] message = {
            null,
            createToggle("confirmApplyXMLSourceChanges")
        };
        message[0] = 
            Msg.msg("sourceHasBeenModified", openedDoc.getLabel());

        String applyChanges = Msg.msg("applyChanges");
        String discardChanges = Msg.msg("discardChanges");

        return JOptionPane.showOptionDialog(
            DialogUtil.getDialogAnchor(app.getHostComponent()),
            message, Msg.msg("question"), JOptionPane.YES_NO_CANCEL_OPTION, 
            JOptionPane.QUESTION_MESSAGE, 
            new IconResource(Alert.class, "question.png"),         
            new String[] {applyChanges, discardChanges, Msg.msg("cancel")}, 
                applyChanges);
    }

    /**
     * Checking the box stores false under the preference, so later calls to confirmApplyChanges
     * skip the dialog and apply. Unchecking it in the same dialog stores true again.
     */
    protected JCheckBox createToggle(final String preference) {
        JCheckBox toggle = new JCheckBox(DialogUtil.buttonLabel(
            Msg.msg("doNotAskAgain")));
        toggle.setBorder(DialogUtil.pxEmptyBorder(20, 1, 5, 1));
        toggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                app.getPreferences().putBoolean(preference, 
                                                !toggle.isSelected());
            }
        });

        return toggle;
    }

    /**
     * Parses the text and chooses the close result: null for empty text, a parse failure or a root
     * name mismatch. With edits, the result is the loaded Document. Without edits, it is the path
     * of the element nearest the caret, or int[0] when no such element was found.
     */
    private Object done() {
        String text;
        // Text that is only whitespace beeps and gives null, so close keeps the editor open.
        if ((text = this.textArea.getText().trim()).length() == 0) {
            textArea.getToolkit().beep();
            return null;
        }

        Document loadedDoc = loadFromSource(text);
        if (loadedDoc == null) {
            return null;
        }

        // Changes made to a read-only document are never applied.
        if (openedDoc.isReadOnly()) {
            this.hasChanges = false;
        }            

        // The root name check applies only when changes will be applied.
        if (this.hasChanges) {
            Element loadedRoot = loadedDoc.getRootElement();
            Name loadedRootName = loadedRoot.getName();
            
            Element currentRoot = openedDoc.getDocument().getRootElement();
            Name currentRootName = currentRoot.getName();
            
            // Names are compared with != as Name instances. A mismatch shows both names and
            // returns null, so the editor stays open.
            if (loadedRootName != currentRootName) {
                Alert.showError(
                    this,
                    Msg.msg("unexpectedRootElement", 
                            currentRootName.format(false, currentRoot),
                            loadedRootName.format(false, loadedRoot)));
                return null;
            }
        }
        
        // Runs for both outcomes. The property it sets is read by pasteRoot for a Document result,
        // and just below for a path result.
        caretToElementSelection(loadedDoc);

        if (this.hasChanges) {
            return loadedDoc; // OK, let's apply the changes.
        } else {
            Element selected = 
                (Element)loadedDoc.getProperty(SELECT_ELEMENT_PROPERTY);
            if (selected != null) {
                // The path is computed in the loaded document. setSelection resolves it later
                // against the opened document.
                return SaveSelection.getPath(selected, loadedDoc);
            } else {
                return new int[0];
            }
        }
    }

    /**
     * Checks for null because the dialogs are created only on the first find or replace.
     */
    private void hideSearchDialogs() {
        if (findDialog != null && findDialog.isVisible()) {
            findDialog.setVisible(false);
        }
        if (replaceDialog != null && replaceDialog.isVisible()) {
            replaceDialog.setVisible(false);
        }
    }

    // Source text --> new Document

    private Document loadFromSource(String sourceText) {
        InputSource in = new InputSource(new StringReader(sourceText));
        URL location = openedDoc.getLocation();
        in.setSystemId(location.toExternalForm());

        // The load options start at 2, and 0x800 is added when the "guessIgnorableWhitespace"
        // preference is on.
        int options = 2;

        App app = openedDoc.getApp();
        if (app.getPreferences().getBoolean("guessIgnorableWhitespace", 
                                            true)) {
            options |= 0x800;
        }

        Document newDoc = null;
        String msg = null;
        int lineNumber = -1, columnNumber = -1;
        try {
            ArrayList errors = new ArrayList();
            ArrayList warnings = new ArrayList();

            newDoc = loadDocument(in, options, errors, warnings);

            // Errors and warnings collected during a load that succeeds are shown, and the loaded
            // document is still returned.
            LoadDocument.showErrors(
                app.getHostComponent(), location, errors, warnings);

        } catch (SAXParseException ex) {
            // A SAXParseException can report -1 for an unknown line or column. The message is
            // reformatted with the position only when both are positive.
            lineNumber = ex.getLineNumber();
            columnNumber = ex.getColumnNumber();

            msg = ex.getMessage();
            if (lineNumber > 0 && columnNumber > 0) {
                msg = Msg.msg("parseError", lineNumber, columnNumber, msg);
            }

        } catch (SAXException ex) {
            msg = ThrowableUtil.reason(ex);

        } catch (IOException ex) {
            msg = ThrowableUtil.reason(ex);

        } catch (Exception ex) {
            // Any other exception gets a detailed reason rather than the short one used for SAX
            // and I/O failures.
            msg = ThrowableUtil.detailedReason(ex);
        }

        if (msg != null) {
            // Select the location of the error inside this source editor.
            setCaretPosition(lineNumber, columnNumber);

            Alert.showError(app.getHostComponent(), msg);
        }

        return newDoc;
    }

    /**
     * While the loaded document's type is detected, the opened document's DocumentSet is copied
     * onto it. This works through a listener that is added to the global detector only for this
     * load and is removed in the finally block, even if loading throws.
     */
    private Document loadDocument(InputSource source, int options, 
                                  List<LoadError> errors, 
                                  List<LoadError> warnings)
        throws SAXException, IOException {

        // Let the resulting Document be part of the document set to
        // which the original doc belongs to.

        AppDocumentTypeDetector detector = null;
        AppDocumentTypeDetector.Listener listener = null;
        
        final DocumentSet docSet = (DocumentSet)openedDoc.getDocument().
            getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
        if (docSet != null) {
            final URL sourceURL = openedDoc.getLocation();

            listener = new AppDocumentTypeDetector.Listener() {
                    public void detectedDocumentType(Element root, DTDSpec dtdSpec,
                                                     Configuration config,
                                                     DocumentTypeSpec docTypeSpec) {
                        Document doc = root.getDocument();
                        // Only the document whose source URL equals the opened document's location
                        // gets the set. Other documents seen by the detector are left alone.
                        if (doc != null && sourceURL.equals(doc.getSourceURL())) {
                            doc.putProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY,
                                            docSet);
                        }
                    }
                };

            DocumentTypeDetector d =
                com.obdelio.xml.load.LoadDocument.getDocumentTypeDetector();
            // The set is copied only when the global detector is an AppDocumentTypeDetector.
            // Otherwise the loaded document gets no DocumentSet property.
            if (d != null && d instanceof AppDocumentTypeDetector) {
                detector = (AppDocumentTypeDetector)d;
                detector.addListener(listener);
            }
        }

        try {
            return com.obdelio.xml.load.LoadDocument.load(
                source, options, null, errors, warnings);
            
        } finally {
            if (detector != null) {
                detector.removeListener(listener);
            }
        }
    }

    // On return, if an Element closest to the current caret position exists, 
    // then this Element becomes the selected element of the loaded document.

    private void caretToElementSelection(Document loadedDoc) {
        int caretLine = -1;
        int caretColumn = -1;

        try {
            int caretPosition = textArea.getCaretPosition();

            caretLine = textArea.getLineOfOffset(caretPosition);

            int lineStartOffset = textArea.getLineStartOffset(caretLine);
            caretColumn = caretPosition - lineStartOffset;

            // Convert to 1-based numbers.
            ++caretLine;
            ++caretColumn;

        } catch (BadLocationException ex) {
            return;
        }

        Element rootElem = loadedDoc.getRootElement();

        ElementDistance closest = new ElementDistance();
        long caretPos = (((long)caretLine) << 32) | caretColumn;
        findElementByPosition(rootElem, caretPos, closest);

        if (closest.element != null) {
            loadedDoc.putProperty(SELECT_ELEMENT_PROPERTY, closest.element);
        }
    }

    /**
     * A mutable best-so-far holder filled during the recursive search. Its distance starts at
     * Long.MAX_VALUE, so the first element with a position always wins at first.
     */
    private static final class ElementDistance {

        public Element element;
        public long distance;

        public ElementDistance() {
            this.distance = Long.MAX_VALUE;
        }
    }

    /**
     * Visits elements in pre-order, parent before children, and skips any element whose
     * getInclusion is non-null together with its subtree. It removes each element's line and
     * column property as it reads it. The difference of packed values favors the caret's own line:
     * with the caret at (4,8), an element at (4,3) is 5 away, while one at (3,90) is 2^32 − 82
     * away.
     */
    private static void findElementByPosition(Element elem, long position, 
                                              ElementDistance closest) {

        if (elem.getInclusion() != null) {
            return;
        }

        // long = lineNumber (32-bit) | columnNumber (32-bit)

        int[] info = (int[])
            elem.removeProperty(com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);

        if (info != null) {
            // info[0] is the line and info[1] the column, packed the same way as the caret
            // position.
            long elemPos = (((long)info[0]) << 32) | info[1];

            // Positive number.
            long distance = Math.abs(position - elemPos);

            // The strict < keeps the earlier element on a tie, so a parent wins over a child at
            // the same distance.
            if (distance < closest.distance) {
                closest.element = elem;
                closest.distance = distance;
            }
        }

        // No need to process Comments etc. here.
        for (Node child = elem.getFirstChild(); 
             child != null; child = child.getNextSibling()) {
            // Only element children are searched. Other child nodes carry no position here.
            if (child.getType() == Node.Type.ELEMENT) {
                findElementByPosition((Element)child, position, closest);
            }
        }
    }

    // RSTA Stuff 

    private class FindAction extends AbstractAction {
        public final boolean backwards;

        public FindAction(boolean backwards) {
            this.backwards = backwards;

            ResourceBundle bundle = 
                ResourceBundle.getBundle("org.fife.rsta.ui.search.Search");
            String name = bundle.getString("FindDialogTitle");
            putValue(Action.NAME, appendEllipsis(name));

            int accel = getToolkit().getMenuShortcutKeyMask(); 
            if (backwards) {
                accel |= KeyEvent.SHIFT_MASK;
            }
            KeyStroke accelKs = KeyStroke.getKeyStroke(KeyEvent.VK_F, accel);
            putValue(Action.ACCELERATOR_KEY, accelKs);

            putValue(Action.SHORT_DESCRIPTION, joinToolTip(name, accelKs));
        }

        public void actionPerformed(ActionEvent e) {
            // The dialogs are created on first use. They are created together, so one null check
            // covers both.
            if (findDialog == null) {
                initSearchDialogs();
            }

            if (replaceDialog.isVisible()) {
                // Only one of the two dialogs is shown at a time.
                replaceDialog.setVisible(false);
            }

            // Queued on the event thread, so it runs after this handler has made the dialog
            // visible. It seeds the context from the current selection and direction, then hands
            // the context back to the dialog.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SearchContext context = findDialog.getSearchContext();
                    searchForSelection(findDialog, context);
                    context.setSearchForward(!backwards);
                    findDialog.setSearchContext(context);
                }
            });
            
            findDialog.setVisible(true);
            findDialog.toFront();
        }
    }

    /**
     * Adds "..." only when it is missing, so "Find" becomes "Find..." and "Find..." stays as it
     * is.
     */
    private static String appendEllipsis(String s) {
        if (!s.endsWith("...")) {
            s = s + "...";
        }
        return s;
    }

    /**
     * Builds a tool tip from a name and a keystroke. For example, "Find..." with Ctrl+F gives
     * "Find [Ctrl-F]": the ellipsis is stripped, then the modifier text, a hyphen and the key text
     * are added. A keystroke with key code 0 returns the name unchanged, ellipsis included.
     */
    private static String joinToolTip(String s, KeyStroke accel) {
        int key = accel.getKeyCode();
        if (key != 0) {
            if (s.endsWith("...")) {
                s = s.substring(0, s.length() - 3);
            }

            StringBuilder buffer = new StringBuilder(s);
            buffer.append(" [");

            int modifiers = accel.getModifiers();
            if (modifiers != 0) {
                buffer.append(KeyEvent.getKeyModifiersText(modifiers));
                buffer.append('-');
            }

            buffer.append(KeyEvent.getKeyText(key));
            buffer.append(']'); 

            s = buffer.toString();
        }

        return s;
    }

    /**
     * A selection of up to 256 characters becomes the search string. A null or longer selection
     * leaves the context as it is.
     */
    private void searchForSelection(AbstractFindReplaceDialog dialog, 
                                    SearchContext context) {
        String selText = textArea.getSelectedText();

        if (selText != null && selText.length() <= 256) {
            // Use a short selection as the search string.
            if (!context.getMatchCase()) {
                // When matching ignores case, the selection is lowercased before use.
                selText = selText.toLowerCase();
            }
            context.setSearchFor(selText);
            dialog.setSearchString(selText);
        }        
    }

    /**
     * Repeats the last search at once with the find dialog's context, using menu-mask+G, plus
     * Shift for the previous match. It beeps when nothing is found.
     */
    private class FindAgainAction extends AbstractAction {
        public final boolean backwards;

        public FindAgainAction(boolean backwards) {
            this.backwards = backwards;

            String name = backwards ? 
                Msg.msg("findPrevious") : Msg.msg("findNext"); 
            putValue(Action.NAME, name);

            int accel = getToolkit().getMenuShortcutKeyMask(); 
            if (backwards) {
                accel |= KeyEvent.SHIFT_MASK;
            }
            KeyStroke accelKs = KeyStroke.getKeyStroke(KeyEvent.VK_G, accel);
            putValue(Action.ACCELERATOR_KEY, accelKs);

            putValue(Action.SHORT_DESCRIPTION, joinToolTip(name, accelKs));
        }

        public void actionPerformed(ActionEvent e) {
            if (findDialog == null) {
                initSearchDialogs();
            }

            // Open search dialogs are hidden before searching directly.
            hideSearchDialogs();

            SearchContext context = findDialog.getSearchContext();
            searchForSelection(findDialog, context);
            // The direction is written into the shared context, so it also applies to later
            // searches from the dialogs.
            context.setSearchForward(!backwards);

            SearchResult result = SearchEngine.find(textArea, context);
            if (!result.wasFound()) {
                getToolkit().beep();
            }
        }
    }

    /**
     * Opens the replace dialog with the accelerator menu-mask+M, plus Shift for the backward
     * variant. editorInstalled disables both instances for read-only documents.
     */
    private class ReplaceAction extends AbstractAction {
        public final boolean backwards;

        public ReplaceAction(boolean backwards) {
            this.backwards = backwards;

            ResourceBundle bundle = 
                ResourceBundle.getBundle("org.fife.rsta.ui.search.Search");
            String name = bundle.getString("ReplaceDialogTitle");
            putValue(Action.NAME, appendEllipsis(name));

            int accel = getToolkit().getMenuShortcutKeyMask(); 
            if (backwards) {
                accel |= KeyEvent.SHIFT_MASK;
            }
            KeyStroke accelKs = KeyStroke.getKeyStroke(KeyEvent.VK_M, accel);
            putValue(Action.ACCELERATOR_KEY, accelKs);

            putValue(Action.SHORT_DESCRIPTION, joinToolTip(name, accelKs));
        }

        public void actionPerformed(ActionEvent e) {
            if (replaceDialog == null) {
                initSearchDialogs();
            }

            // Only one of the two dialogs is shown at a time.
            if (findDialog.isVisible()) {
                findDialog.setVisible(false);
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SearchContext context = replaceDialog.getSearchContext();
                    searchForSelection(replaceDialog, context);
                    context.setSearchForward(!backwards);
                    replaceDialog.setSearchContext(context);
                }
            });
            
            replaceDialog.setVisible(true);
            replaceDialog.toFront();
        }
    }

    /**
     * Opens a new GoToDialog each time with the accelerator menu-mask+L. The dialog is limited to
     * the current line count.
     */
    private class GoToAction extends AbstractAction {
        public GoToAction() {
            ResourceBundle bundle = 
                ResourceBundle.getBundle("org.fife.rsta.ui.GoToDialog");
            String name = bundle.getString("GotoDialogTitle");
            putValue(Action.NAME, appendEllipsis(name));

            KeyStroke accelKs = 
                KeyStroke.getKeyStroke(KeyEvent.VK_L, 
                                       getToolkit().getMenuShortcutKeyMask());
            putValue(Action.ACCELERATOR_KEY, accelKs);

            putValue(Action.SHORT_DESCRIPTION, joinToolTip(name, accelKs));
        }

        public void actionPerformed(ActionEvent e) {
            hideSearchDialogs();

            Window owner = 
                DialogUtil.getDialogOwner(app.getHostComponent());
            GoToDialog dialog;
            // The dialog owner may be a Dialog or a Frame, and each needs its own GoToDialog
            // constructor.
            if (owner instanceof Dialog) {
                dialog = new GoToDialog((Dialog)owner);
            } else {
                dialog = new GoToDialog((Frame)owner);
            }

            dialog.setMaxLineNumberAllowed(textArea.getLineCount());
            dialog.setVisible(true);
            // The line number is read right after setVisible returns. Only a positive value moves
            // the caret, to the start of that line. A BadLocationException is ignored, leaving the
            // caret in place.
            int line = dialog.getLineNumber();
            if (line > 0) {
                try {
                    textArea.setCaretPosition(textArea.getLineStartOffset(line - 1));
                } catch (BadLocationException ignored) { } 
            }
        }
    }

    /**
     * Creates both search dialogs with this pane as their listener, owned by the host component's
     * dialog owner (a Dialog or a Frame). Both dialogs share findDialog's SearchContext, so the
     * options and the search string carry over between them.
     */
    private void initSearchDialogs() {
        Window owner = 
            DialogUtil.getDialogOwner(app.getHostComponent());

        if (owner instanceof Dialog) {
            findDialog = new FindDialog((Dialog)owner, this);
        } else {
            findDialog = new FindDialog((Frame)owner, this);
        }

        if (owner instanceof Dialog) {
            replaceDialog = new ReplaceDialog((Dialog)owner, this);
        } else {
            replaceDialog = new ReplaceDialog((Frame)owner, this);
        }

        SearchContext context = findDialog.getSearchContext();
        // The replace dialog takes the same context object, not a copy made here, so a change in
        // either dialog shows in both.
        replaceDialog.setSearchContext(context);

        // Needed for "Mark All" support.
        context.addPropertyChangeListener(this);
    }

    /**
     * Handles requests from both dialogs against textArea. Find and replace beep when nothing
     * matches. Replace-all shows the number of replacements in the status bar. Any other event
     * type is ignored here; marking all matches goes through propertyChange instead.
     */
    public void searchEvent(SearchEvent e) {
        SearchEvent.Type type = e.getType();
        SearchContext context = e.getSearchContext();
        SearchResult result = null;

        switch (type) {
        case FIND:
            result = SearchEngine.find(textArea, context);
            if (!result.wasFound()) {
                getToolkit().beep();
            }
            break;

        case REPLACE:
            result = SearchEngine.replace(textArea, context);
            if (!result.wasFound()) {
                getToolkit().beep();
            }
            break;

        case REPLACE_ALL:
            result = SearchEngine.replaceAll(textArea, context);
            ShowStatus.showStatus(this, Msg.msg("replacedAll", result.getCount()));
            break;

        default:
            break;
        }        
    }

    /**
     * Required by SearchListener. Returns null when nothing is selected.
     */
    public String getSelectedText() {
        return textArea.getSelectedText();
    }

    /**
     * Fired by the shared context, whose property "Search.MarkAll" triggers highlighting of all
     * matches in textArea with the event's context.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if ("Search.MarkAll".equals(e.getPropertyName())) {
            SearchContext context = (SearchContext)e.getSource();
            SearchEngine.markAll(textArea, context);
        }
    }

    /**
     * Key of the loaded-document property holding the element nearest the caret.
     * caretToElementSelection writes it, and done and pasteRoot read it.
     */
    static final Name SELECT_ELEMENT_PROPERTY = Name.get("SELECT_ELEMENT");
}
