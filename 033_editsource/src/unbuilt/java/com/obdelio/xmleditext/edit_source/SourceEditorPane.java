/*
 * A Swing panel that shows an XML document as editable source text and, when closed, turns the
 * edited text back into changes to that document. editorInstalled serializes the opened document
 * and records where the selected element's start tag was written, so the caret starts there. close
 * reparses the text and stores the outcome in the result field. editorUninstalled then applies
 * that outcome: a parsed Document whose root content, prolog and epilog replace the old ones, or
 * an element path to reselect when the text was not edited. The hasChanges flag, set by the text
 * listener, decides which of the two is produced. The find, replace and go-to actions share search
 * dialogs that are created on first use.
 */
package com.obdelio.xmleditext.edit_source;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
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
import java.awt.event.InputEvent;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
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
import org.fife.rsta.ui.search.SearchDialogSearchContext;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.parser.XmlParser;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchEngine;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The pane is its own text listener (to track edits), its own action listener for the search
 * dialogs' buttons, and its own property listener for their mark-all toggle.
 */
final
class SourceEditorPane extends JPanel implements SourceEditor,
       DocumentListener, ActionListener, PropertyChangeListener
{
    private final App app;
    private RSyntaxTextArea textArea;
    private RTextScrollPane scrollPane;
    private FindAction findAction;
    private FindAction findBackwardsAction;
    private FindAgainAction findNextAction;
    private FindAgainAction findPreviousAction;
    private ReplaceAction replaceAction;
    private ReplaceAction replaceBackwardsAction;
    private GoToAction goToAction;
    private CloseAction closeAction;
    private FindDialog findDialog;
    private ReplaceDialog replaceDialog;
    /**
     * Set by editorInstalled; close, done and the loading helpers read it, so they require
     * editorInstalled to have run first.
     */
    private OpenedDocument openedDoc;
    /**
     * Becomes true on the first insert or removal after editorInstalled registers the text
     * listener, and nothing here sets it back to false except done for read-only documents. So
     * undoing back to the original text still counts as a change.
     */
    private boolean hasChanges;
    private XmlParser xmlParser;
    private AutoCompletion autoCompletion;
    /**
     * Outcome of the last close that ran done: a parsed Document when the text was edited,
     * otherwise an int[] element path, possibly empty. It is null when parsing failed, and it is
     * not touched when the user chooses to discard.
     */
    private Object result;

    public SourceEditorPane(App app)
    {
	super(new BorderLayout());
	this.app = app;
	
	textArea = new RSyntaxTextArea(40, 80);
	textArea.setCodeFoldingEnabled(true);	
	textArea.setSyntaxEditingStyle("text/xml");
	
	scrollPane = new RTextScrollPane(textArea);
	scrollPane.setFoldIndicatorEnabled(true);
	add(scrollPane, BorderLayout.CENTER);

	// The text area takes the tree view's colors and font size, so both views of a document look
	// alike.
	setFontsAndColors(Editor.getTreeViewFontsAndColors(),
			  app.getPreferences().getInt("treeViewFontSize", 
						      8, 24, 12));
	
	// The toolbar and popup menu add the action fields directly, and those fields would still be
	// null if this ran later.
	initActions(); //before the creation of toolbar and popup menu 
	
	add(createToolBar(), BorderLayout.NORTH);

	JPopupMenu menu = createPopupMenu();
	textArea.setPopupMenu(menu);
    }

    /**
     * Copies the tree view palette onto the text area and onto the syntax scheme styles 25 to 34.
     * Each of these styles has its background and underline cleared, so only its foreground and
     * font come from the settings.
     */
    private 
    void setFontsAndColors(TreeViewSettings s, int sizeInPt)
    {
	// A null background leaves the look-and-feel default in place.
	if (s.backgroundColor != null) {
	    textArea.setBackground(s.backgroundColor);
	}
	
	textArea.setForeground(s.textColor);

	Font font = new Font("Monospaced", Font.PLAIN, sizeInPt);
	textArea.setFont(font);

	Font markupFont = null;

	// Only the style of the markup font is reused, while family and size always come from the
	// plain font. For example, a bold 10pt markup font with sizeInPt 14 gives Monospaced bold 14.
	// A plain markup font leaves markupFont null, so those styles fall back to the text area's
	// font.
	if (s.markupFont.getStyle() != Font.PLAIN) {
	    markupFont = new Font("Monospaced", s.markupFont.getStyle(), 
				  sizeInPt);
	}
	
	SyntaxScheme scheme = textArea.getSyntaxScheme();
	
	Style style = scheme.getStyle(25);	
	style.background = null;
	style.underline = false;
	style.foreground = s.markupColor; 
	style.font  = markupFont;
	
	style = scheme.getStyle(26);	
	style.background = null;
	style.underline = false;
	style.foreground = s.elementNameColor; 
	style.font  = markupFont;
	
	style = scheme.getStyle(27);
	style.background = null;
	style.underline = false;
	style.foreground = s.attributeNameColor; 
	style.font  = markupFont;
	
	style = scheme.getStyle(28);
	style.background = null;
	style.underline = false;
	style.foreground = s.attributeValueColor; 
	style.font  = markupFont;
	
	// The styles colored with commentColor, piColor and textColor always get a null font, so they
	// stay in the plain font even when markup is bold or italic.
	style = scheme.getStyle(29);	
	style.background = null;
	style.underline = false;
	style.foreground = s.commentColor;
	style.font  = null;
		
	style = scheme.getStyle(30);	
	style.background = null;
	style.underline = false;
	style.foreground = s.markupColor;
	style.font  = markupFont;
	
	style = scheme.getStyle(31);
	style.background = null;
	style.underline = false;
	style.foreground = s.piColor;
	style.font  = null;
	
	style = scheme.getStyle(32);
	style.background = null;
	style.underline = false;
	style.foreground = s.markupColor;
	style.font  = markupFont;
		
	style = scheme.getStyle(33);	
	style.background = null;
	style.underline = false;
	style.foreground = s.textColor;
	style.font  = null;
	
	style = scheme.getStyle(34); 
	style.background = null;
	style.underline = false;
	style.foreground = s.markupColor;
	style.font  = markupFont;

	textArea.revalidate();
    }

    private
    void initActions()
    {
	// An unnamed child keymap of the current one: bindings added here override the parent's
	// bindings for the same strokes without changing the parent.
	Keymap km = RSyntaxTextArea.addKeymap(null, textArea.getKeymap());
	
	AbstractAction ignoreAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
		}
	    };
	
	int mask = getToolkit().getMenuShortcutKeyMask();
	
	// These key strokes are bound to an action which does nothing.
	KeyStroke[] ks = { 
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask),
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK),
	    KeyStroke.getKeyStroke(KeyEvent.VK_F2, mask),
	    KeyStroke.getKeyStroke(KeyEvent.VK_K, mask | InputEvent.SHIFT_MASK),
	    KeyStroke.getKeyStroke(KeyEvent.VK_K, mask)
	};
	
	for (KeyStroke k : ks) {
	    km.addActionForKeyStroke(k, ignoreAction);
	}
	
	// Each action builds its accelerator in its constructor; reading it back here keeps the key
	// binding, tooltip and menu entry in agreement.
	findAction = new FindAction(/*backwards=*/ false);
	km.addActionForKeyStroke((KeyStroke)
				 findAction.getValue(FindAction.ACCELERATOR_KEY), 
				 findAction
				 );

	findBackwardsAction = new FindAction(/*backwards=*/ true);
	km.addActionForKeyStroke((KeyStroke)
				 findBackwardsAction.getValue(FindAction.ACCELERATOR_KEY), 
				 findBackwardsAction
				 );
	
	findNextAction = new FindAgainAction(/*backwards=*/ false);
	km.addActionForKeyStroke((KeyStroke)
				 findNextAction.getValue(FindAgainAction.ACCELERATOR_KEY), 
				 findNextAction
				 );
	
	findPreviousAction = new FindAgainAction(/*backwards=*/ true);
	km.addActionForKeyStroke((KeyStroke)
				 findPreviousAction.getValue(FindAgainAction.ACCELERATOR_KEY),
				 findPreviousAction
				 );

	replaceAction = new ReplaceAction(/*backwards=*/ false);
	km.addActionForKeyStroke((KeyStroke)
				 replaceAction.getValue(ReplaceAction.ACCELERATOR_KEY), 
				 replaceAction
				 );
	
	replaceBackwardsAction = new ReplaceAction(/*backwards=*/ true);
	km.addActionForKeyStroke((KeyStroke)
				 replaceBackwardsAction.getValue(ReplaceAction.ACCELERATOR_KEY), 
				 replaceBackwardsAction
				 );

	goToAction = new GoToAction();
	km.addActionForKeyStroke((KeyStroke)
				 goToAction.getValue(GoToAction.ACCELERATOR_KEY),
				 goToAction
				 );

	// The close action gets no key binding; it is reachable only from the toolbar.
	closeAction = new CloseAction();
	
	textArea.setKeymap(km);
    }

    private
    JToolBar createToolBar()
    {
	// Undo, redo and the clipboard buttons use RSyntaxTextArea's shared actions, while search and
	// go-to use this pane's actions. The backwards find and replace actions are bound to keys only
	// and get no button.
	JToolBar toolBar = new JToolBar();

	//undo, redo
	JButton b;

	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.UNDO_ACTION));
	configureButton(b, "undo");

	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.REDO_ACTION));
	configureButton(b, "redo");

	toolBar.addSeparator();

	//cut, copy, paste, delete
	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.CUT_ACTION));
	configureButton(b, "cut");

	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.COPY_ACTION));
	configureButton(b, "copy");

	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.PASTE_ACTION));
	configureButton(b, "paste");

	b = toolBar.add(RSyntaxTextArea.getAction(RSyntaxTextArea.DELETE_ACTION));
	configureButton(b, "delete");

	toolBar.addSeparator();

	//find, findPrevious, findNext
	b = toolBar.add(findAction);
	configureButton(b, "find");

	b = toolBar.add(findPreviousAction);
	configureButton(b, "findPrevious");

	b = toolBar.add(findNextAction);
	configureButton(b, "findNext");

	toolBar.addSeparator(); 

	//replace	
	b = toolBar.add(replaceAction);
	configureButton(b, "replace");

	toolBar.addSeparator();

	//goto
	b = toolBar.add(goToAction);
	configureButton(b, "goto");

	// Called before the glue and the close button are added, so it sees only the editing buttons.
	DialogUtil.configureToolBar(toolBar);

	toolBar.add(Box.createHorizontalGlue());
	
	//close
	b = toolBar.add(closeAction);

	// Unlike the buttons set up by configureButton, close keeps its text, shown after the icon.
	b.setIcon(new ImageIcon(SourceEditorPane.class.getResource("close.png")));
	b.setHorizontalTextPosition(SwingConstants.TRAILING);
	b.setVerticalTextPosition(SwingConstants.CENTER);

	return toolBar;
    }

    private
    void configureButton(JButton b, String imageName)
    {
	// Buttons show only their icon, which is loaded from a resource beside this class named after
	// imageName; for example "findNext" loads findNext.png.
	b.setHideActionText(true);
	b.setMnemonic(0);
	b.setDisplayedMnemonicIndex(-1);
	
	b.setIcon(new ImageIcon(SourceEditorPane.class.getResource(imageName + ".png")));

	DialogUtil.setIconic(b);
    }
        
    private
    JPopupMenu createPopupMenu()
    {
	// Has the same entries and separators as the toolbar, without the close button.
	JPopupMenu popupMenu = new JPopupMenu();

	//undo, redo
	JMenuItem mi;

	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.UNDO_ACTION));
	configureItem(mi, "undo");

	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.REDO_ACTION));
	configureItem(mi, "redo");

	popupMenu.addSeparator();

	//cut, copy, paste, delete
	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.CUT_ACTION));
	configureItem(mi, "cut");

	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.COPY_ACTION));
	configureItem(mi, "copy");

	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.PASTE_ACTION));
	configureItem(mi, "paste");

	mi = popupMenu.add(RSyntaxTextArea.getAction(RSyntaxTextArea.DELETE_ACTION));
	configureItem(mi, "delete");

	popupMenu.addSeparator();

	//find, findPrevious, findNext
	mi = popupMenu.add(findAction);
	configureItem(mi, "find");

	mi = popupMenu.add(findPreviousAction);
	configureItem(mi, "findPrevious");

	mi = popupMenu.add(findNextAction);
	configureItem(mi, "findNext");

	popupMenu.addSeparator(); 

	//replace	
	mi = popupMenu.add(replaceAction);
	configureItem(mi, "replace");

	popupMenu.addSeparator();

	//goto
	mi = popupMenu.add(goToAction);
	configureItem(mi, "goto");

	return popupMenu;
    }

    private
    void configureItem(JMenuItem mi, String imageName)
    {
	// Menu items only lose their mnemonic; they keep their text and get no icon.
	mi.setMnemonic(0);
	mi.setDisplayedMnemonicIndex(-1);
    }

    //--------------------------------------------------------------------

    //SourceEditor implementation

    public 
    Component getEditorComponent()
    {
	// Returns the whole panel, toolbar included; getTextEditorComponent returns only the inner
	// text area.
	return this;
    }

    public 
    Component getTextEditorComponent()
    {
	return textArea;
    }

    public
    boolean isSaveSourceNeeded()
    {
	// True once any text was inserted or removed, even if the text now matches the original.
	return hasChanges;
    }

    public
    void editorInstalled(OpenedDocument openedDoc)
    {
	this.openedDoc = openedDoc;
	
	// getSource fills this with the 1-based line and column where the selected element or
	// inclusion was written, and leaves -1 when nothing qualifies.
	int[] lineColumn = { -1, -1 };

	String source = getSource(openedDoc, lineColumn);
	textArea.setText(source);
	// Without this, the initial setText would be an undoable edit that could empty the area.
	textArea.discardAllEdits();
    
	// Read-only documents get no text listener, so hasChanges stays false and close never offers
	// to apply changes.
	if (openedDoc.isReadOnly()) {
	    textArea.setEditable(false);
	    replaceAction.setEnabled(false);
	    replaceBackwardsAction.setEnabled(false);
	} else {
	    // Registered only after setText, so loading the initial text does not count as a change.
	    textArea.getDocument().addDocumentListener(this);

	    // Adds a non-validating XML parser, with the catalog resolver for external references, to
	    // the text area.
	    xmlParser = new XmlParser(XMLCatalogs.getEntityResolver());
	    xmlParser.setValidating(false);
	    textArea.addParser(xmlParser);
	}

	// When no position was recorded or the offset is out of range, the caret goes to the start;
	// this is skipped for empty text.
	if (!setCaretPosition(lineColumn[0], lineColumn[1]) &&
	    source.length() > 0) {
	    textArea.setCaretPosition(0);
	}

	addAutoCompletion(openedDoc.getDocument());
    }
    
    private static
    String getSource(OpenedDocument openedDoc, int[] lineColumn)
    {
	// Picks the element to start at: the marked node if it is an element, otherwise its parent
	// element. With no marked node, it uses the parent of the text node holding the caret.
	String source = null;
	Element element = null;

	Document doc = openedDoc.getDocument();
	MarkManager markManager = 
	    (MarkManager)doc.getProperty(Constants.MARK_MANAGER_PROPERTY);

	NodeMark mark = markManager.getSelected();
	
	if (mark != null) {
	    Node node = mark.getNode();
			
	    element = (node.getType() == Node.Type.ELEMENT) ?
		(Element)node :
		node.getParentElement();
	} else {
	    TextLocation dot = markManager.getDot();

	    if (dot != null) {
		TextNode textNode = dot.getTextNode();
		element = textNode.getParentElement();
	    }
	}

	//don't return an element belonging to an inclusion. 
	Inclusion inclusion = null;

	// The inclusion is kept so that LineWriter2 can report where the inclusion itself is written
	// instead.
	if (element != null) {
	    inclusion = element.lookupInclusion();
	    
	    if (inclusion != null) {
		element = null;
	    }
	}
	
	StringWriter sw = new StringWriter();
	LineWriter lw = new LineWriter2(sw, element, inclusion, lineColumn);

	// The document is written with its own save options, through SavedDocument2's fixed flags.
	SavedDocument2 savedDoc = new SavedDocument2(openedDoc);
	
	try {
	    savedDoc.saveDocumentWithOptions(doc, lw);
	    
	    source = sw.toString();
	} catch (IOException ignored) {
	}

	return source;
    }
    
    private static
    final class LineWriter2 extends LineWriter
    {
	private final Element selectedElement;
	private final Inclusion selectedInclusion;
	private final int[] lineColumnNumbers;
	
	public LineWriter2(Writer out,
			   Element selectedElement, Inclusion selectedInclusion,
			   int[] lineColumnNumbers)
	{
	    super(out);
	    
	    this.selectedElement = selectedElement;
	    this.selectedInclusion = selectedInclusion;
	    this.lineColumnNumbers = lineColumnNumbers;
	}
	
	public
	void writingElement(Element elem)
	{
	    if (elem == selectedElement) {
		lineColumnNumbers[0] = lineNumber + 1;
		lineColumnNumbers[1] = columnNumber + 1;
	    }
	}
	
	public
	void writingInclusion(Inclusion incl)
	{
	    if (incl == selectedInclusion) {
		lineColumnNumbers[0] = lineNumber + 1;
		lineColumnNumbers[1] = columnNumber + 1;
	    }
	}
    }

    private static
    final class SavedDocument2 extends SavedDocument
    {
	public SavedDocument2(OpenedDocument doc)
	{
	    super(doc);
	}
	
	/**
	 * Sets the same two flags whatever docURL is: the first is set and the second cleared, as the
	 * inline notes name them.
	 */
	protected
	void getDocFlags(URL docURL, boolean[] flags)
	{
	    flags[0] = true; //suppress
	    flags[1] = false; //remove
	}
	
	// Overridden to make it public.
	@Override
	public
	void saveDocumentWithOptions(Document doc, Writer w) throws IOException
	{
	    super.saveDocumentWithOptions(doc, w);
	}
    }

    private 
    boolean setCaretPosition(int line, int column)
    {
	if (line > 0) {
	    try {
		int pos = textArea.getLineStartOffset(line-1);
		
		if (column > 0) {
		    pos += column-1;
		}
		
		textArea.setCaretPosition(pos);
		return true;
	    } catch (BadLocationException ex) {
	    }
	}

	return false;
    }

    private
    void addAutoCompletion(Document doc)
    {
	// Completion is installed only for a real document type; otherwise autoCompletion stays null.
	DocumentType dtd = DocumentTypeUtil.getDocumentType(doc);

	if (dtd == null || !DocumentTypeUtil.isActualDocumentType(dtd)) {
	    return;
	}

	PrefixPreferences prefixMap = null;
	Object value;

	value = doc.getProperty(com.obdelio.xml.doc.Constants.
				NAMESPACE_PREFIX_MAP_PROPERTY);

	if (value != null && value instanceof PrefixPreferences) {
	    prefixMap = (PrefixPreferences)value;
	}

	CharEntities entities = null;
	Entities optimizedEntities = (Entities)doc.getProperty(com.obdelio.xml.doc.Constants.ENTITIES_PROPERTY);

	if (optimizedEntities != null) {
	    entities = optimizedEntities.getCharEntities();
	    
	    // An empty character entity set is passed as null, the same as having none.
	    if (entities != null && entities.size() == 0) {
		entities = null;
	    }
	}
	
	CompletionProvider provider = new XMLCompletionProvider(dtd, prefixMap, entities);		
	autoCompletion = new AutoCompletion(provider);
	
	autoCompletion.install(textArea);
    }

    public 
    void editorUninstalled(OpenedDocument openedDoc)
    {
	// Applies what close stored in result. A Document replaces the content and triggers a later
	// validity check, while an int[] only moves the selection. A null result does nothing.
	if (result != null) {
	    Document openedDocument = openedDoc.getDocument();

	    if (result instanceof Document) {
		pasteDocument((Document)result, openedDocument);		
		revalidateDocument();
	    } else {
		setSelection((int[])result, openedDocument);
	    }
	}
    }

    private static
    void setSelection(int[] path, Document doc)
    {
	// An empty path, produced when no element lay near the caret, leaves the current selection as
	// it is.
	if (path.length == 0) {
	    return;
	}
			
	Node node = SaveSelection.getNode(path, doc);

	// A path that no longer resolves to an element is ignored.
	if (node == null || node.getType() != Node.Type.ELEMENT) {
	    return;
	}

	MarkManager markManager = 
	    (MarkManager)doc.getProperty(Constants.MARK_MANAGER_PROPERTY);

	markManager.beginMark();
	doSetSelection(markManager, (Element)node);
	markManager.endMark();
    }

    private static
    void doSetSelection(MarkManager markManager, Element elem)
    {
	// Clears the other marks, then selects the element. If the element contains a text node, the
	// caret goes to offset 0 of the first one found by traversal; otherwise the element itself is
	// selected as a node.
	markManager.remove("MARK");
	markManager.remove("SELECTED2");
		
	TextNode textNode = (TextNode)
	    Traversal.traverse(elem, Traversal.textNodeFinder);
			
	if (textNode == null) {
	    markManager.set("SELECTED", elem);
	} else {
	    markManager.remove("SELECTED");
	    markManager.set("DOT", 
			    textNode, 0, true);
	}	
    }

    private 
    void pasteDocument(Document sourceDoc, Document targetDoc)
    {
	// Prolog or epilog changes are applied first, and root content is pasted in every case. true
	// is passed to undoManager.reset only when nothing outside the root changed.
	boolean hasChangesOutsideRoot = 
	    hasChangesOutsideRoot(sourceDoc, targetDoc);

	if (hasChangesOutsideRoot) {
	    System.err.println("DETECTED CHANGES OUTSIDE ROOT!");

	    int oldCount = targetDoc.getDocumentListenerCount(/*notify*/ true);

	    for (int i=0; i<oldCount; ++i) {
		sourceDoc.addDocumentListener(
		    new DocumentListenerBase() {
		    }, 
		    /*notify*/ true);
	    }
	    
	    // Notification stays off while top-level nodes are moved, and the finally block turns it
	    // back on even if a move fails.
	    targetDoc.setNotifyDisabled(true);
	    
	    try {
		applyChangesOutsideRoot(sourceDoc, targetDoc);
	    } finally {
		targetDoc.setNotifyDisabled(false);
	    }
	}

	pasteRoot(sourceDoc, targetDoc, /*resetUndoManager*/ !hasChangesOutsideRoot);
    }

    private static
    boolean hasChangesOutsideRoot(Document sourceDoc, Document targetDoc)
    {
	// Walks the top-level children of both documents in step, skipping text nodes. It returns true
	// at the first pair that differs in type or content, or when one list is longer. Elements are
	// compared by type only, since pasteRoot replaces root content anyway. For example, a target
	// with [comment "a", root] and a source with [comment "a", PI, root] differ at the second
	// pair, element against PI, so the result is true.
	boolean mustApplyOutsideRootChanges = false;

	Node targetNode = getFirstChild(targetDoc);
	Node sourceNode = getFirstChild(sourceDoc);

	while (targetNode != null) {
	    Node.Type tnodeType = targetNode.getType();
		
	    if (sourceNode == null ||
		sourceNode.getType() != tnodeType) {
		mustApplyOutsideRootChanges = true;
		break;
	    }
		
	    boolean different = false;

	    switch (tnodeType) {
	    case COMMENT:
		Comment targetComment = (Comment)targetNode;
				
		if (sourceNode.getType() == Node.Type.COMMENT) {
		    Comment sourceComment = (Comment)sourceNode;

		    different = !targetComment.getText().
			equals(sourceComment.getText());
		}
				
		break;
			
	    case PROCESSING_INSTRUCTION:
		ProcessingInstruction targetPI = (ProcessingInstruction)targetNode;
		
		if (sourceNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
		    ProcessingInstruction sourcePI = (ProcessingInstruction)sourceNode;

		    different = !targetPI.getTarget().equals(sourcePI.getTarget()) ||
			!targetPI.getText().equals(sourcePI.getText());
		}
				
		break;

	    case DOCUMENT_TYPE_DECLARATION:
		DocumentTypeDeclaration targetDTD = 
		    (DocumentTypeDeclaration)targetNode;

		if (sourceNode.getType() == 
		    Node.Type.DOCUMENT_TYPE_DECLARATION) {
		    DocumentTypeDeclaration sourceDTD = 
			(DocumentTypeDeclaration)sourceNode;
		    
		    different = 
			!targetDTD.rootElementName.equals(sourceDTD.rootElementName) ||
			!ObjectUtil.equals(targetDTD.publicId, sourceDTD.publicId) ||
			!ObjectUtil.equals(targetDTD.systemId, sourceDTD.systemId) ||
			!ObjectUtil.equals(targetDTD.internalSubset, sourceDTD.internalSubset);
		}
					
		break;

	    case ELEMENT:
		if (sourceNode.getType() == Node.Type.ELEMENT) {
		} else {
		    different = true;
		}
				
		break;

	    // Any other top-level node type always counts as different, even when identical.
	    default:
		different = true;
		break;
	    }

	    if (different) {
		mustApplyOutsideRootChanges = true;
		break;
	    }

	    targetNode = getNextSibling(targetNode);
	    sourceNode = getNextSibling(sourceNode);
	}

	// The source has extra nodes after the last target node.
	if (sourceNode != null) {
	    mustApplyOutsideRootChanges = true;
	}

	return mustApplyOutsideRootChanges;
    }

    private static
    Node getFirstChild(Document doc)
    {
	// Skips any leading text nodes, so whitespace between top-level nodes does not affect the
	// comparison.
	Node n = doc.getFirstChild();
	
	if (n != null && n.getType() == Node.Type.TEXT) {
	    n = getNextSibling(n);
	}

	return n;
    }
    
    private static
    Node getNextSibling(Node n)
    {
	if (n != null) {
	    n = n.getNextSibling();
	    
	    while (n != null && n.getType() == Node.Type.TEXT) {
		n = n.getNextSibling();
	    }
	}
	
	return n; 	    
    }

    private static
    void applyChangesOutsideRoot(Document sourceDoc, Document targetDoc)
    {
	// Removes every non-element top-level node of the target. The next sibling is read before
	// removal so the walk can continue after c is detached.
	for (Node c = targetDoc.getFirstChild(); c != null; ) {
	    Node next = c.getNextSibling();
	    Node.Type type = c.getType();
	    
	    if (type != Node.Type.ELEMENT) {
		targetDoc.removeChild(c);
	    }
	    
	    c = next;
	}
			
	Element targetRoot = targetDoc.getRootElement();
			
	// Moves the source's nodes before its root into the target relative to targetRoot, dropping
	// text nodes. The loop stops at the first element.
	for (Node c = sourceDoc.getFirstChild(); c != null; ) {
	    Node next = c.getNextSibling();
	    Node.Type type = c.getType();
	    
	    if (type == Node.Type.ELEMENT) {
		break;
	    }
	    
	    sourceDoc.removeChild(c);

	    if (type != Node.Type.TEXT) {
		targetDoc.insertChild(targetRoot, c);
	    }
	    
	    c = next;
	}
			
	// Then appends the source's nodes after its root to the end of the target, again dropping text
	// nodes.
	Node sibling = sourceDoc.getRootElement().getNextSibling();
			
	while (sibling != null) {
	    Node next = sibling.getNextSibling();
	    
	    sourceDoc.removeChild(sibling);

	    if (sibling.getType() != Node.Type.TEXT) {
		targetDoc.appendChild(sibling);
	    }
	    
	    sibling = next;
	}
    }
    
    private static
    void pasteRoot(Document sourceDoc, Document targetDoc, boolean resetUndoManager)
    {
	// Keeps the target root element object and replaces its attributes and children with the
	// source's. Children are moved rather than copied, which leaves the source root empty. The
	// whole change runs between beginEdit and endEdit and is described as one undo step.
	Element sourceRoot = sourceDoc.getRootElement();
	Element targetRoot = targetDoc.getRootElement();

	MarkManager markManager = 
	    (MarkManager)targetDoc.getProperty(Constants.MARK_MANAGER_PROPERTY);

	markManager.beginMark();
	targetDoc.beginEdit();
			
	targetRoot.removeAllAttributes();
	targetRoot.removeAllChildren();
			
	{	
	    Iterator it = sourceRoot.getAttributes(false);
	    
	    while (it.hasNext()) {
		Attribute a = (Attribute)it.next();
		targetRoot.putAttribute(a.name, a.value);
	    }
	}
			
	for (Node child = sourceRoot.getFirstChild(); child != null; ) {
	    Node next = child.getNextSibling();
	    
	    sourceRoot.removeChild(child);
	    targetRoot.appendChild(child);
	    
	    child = next;
	}

	DocumentType dtd = DocumentTypeUtil.getDocumentType(targetDoc);

	// Whitespace is normalized against the DTD only when the document has a real document type.
	if (dtd != null && DocumentTypeUtil.isActualDocumentType(dtd)) {
	    new SpaceNormalizer(dtd).processSpace(targetRoot);
	}

	targetDoc.endEdit();
	
	UndoManager.describeUndo(targetDoc, Msg.msg("editXMLSource"));
	UndoManager undoManager = 
	    (UndoManager)targetDoc.getProperty(Constants.UNDO_MANAGER_PROPERTY);
	undoManager.reset(resetUndoManager);

	// Set by caretToElementSelection on the parsed document. An element that moved over with the
	// children now reports targetDoc; the source root itself stays behind, so the target root is
	// selected instead.
	Element selectElement = (Element)
	    sourceDoc.getProperty(SELECT_ELEMENT_PROPERTY);
	
	if (selectElement == null || 
	    selectElement.getDocument() != targetDoc) {
	    selectElement = targetRoot;
	}
	
	doSetSelection(markManager, selectElement);

	markManager.endMark();
    }

    private
    void revalidateDocument()
    {
	// Looks up the app's "checkValidityAction" part and runs it on a later event, and only if it
	// is enabled at that time, so the check runs after the uninstall has finished.
	final AppAction action = 
	    (AppAction)app.getPart("checkValidityAction");

	if (action != null) {
	    SwingUtilities.invokeLater(new Runnable() 
		{
		    public 
		    void run()
		    {			
			if (action.isEnabled()) {
			    action.doIt();
			}
		    }
		});
	}
    }

    //--------------------------------------------------------------------
    
    // DocumentListener implementation

    public void insertUpdate(DocumentEvent ev)
    {
	hasChanges = true;
    }

    public void removeUpdate(DocumentEvent ev)
    {
	hasChanges = true;
    }

    /**
     * Attribute-only changes do not alter the text, so they are not counted as edits.
     */
    public void changedUpdate(DocumentEvent ev)
    {
    }

    //--------------------------------------------------------------------
    
    // ActionListener implementation

    public
    void actionPerformed(ActionEvent ev)
    {
	// Handles the search dialogs' button commands; other commands are ignored. Find and replace
	// beep when nothing matches, and replace-all reports its count in the status bar.
	String command = ev.getActionCommand();

	if ("FindNext".equals(command)) {
	    SearchDialogSearchContext context = findDialog.getSearchContext();
	    boolean b = SearchEngine.find(textArea, context);
	    
	    if (!b) {
		getToolkit().beep();
	    }
	} else if ("Replace".equals(command)) {
	    SearchDialogSearchContext context = replaceDialog.getSearchContext();
	    boolean b = SearchEngine.replace(textArea, context);

	    if (!b) {
		getToolkit().beep();
	    }
	} else if ("ReplaceAll".equals(command)) {
	    SearchDialogSearchContext context = replaceDialog.getSearchContext();
	    int count = SearchEngine.replaceAll(textArea, context);
	    ShowStatus.showStatus(Msg.msg("replacedAll", count));	    
	}
    }
    
    //--------------------------------------------------------------------

    private
    class CloseAction extends AbstractAction
    {
	public CloseAction()
	{
	    // Closes the editor only if close agrees, then detaches it from the document through the
	    // app.
	    putValue(Action.NAME, Msg.msg("close"));
	}
	
	public
	void actionPerformed(ActionEvent ev)
	{
	    if (!close()) {
		return;
	    }

	    app.setSourceEditor(openedDoc, /*editor*/ null);
	}
    }

    public 
    boolean close()
    {
	// Returns true when the editor may go away.
	hideSearchDialogs();
	
	if (hasChanges) {
	    String applyMsg = Msg.msg("applyChanges");
	    String discardMsg = Msg.msg("discardChanges");
	    String cancelMsg = Msg.msg("cancel");
	    
	    String[] options = { applyMsg, discardMsg, cancelMsg };
	    int answer = 
		JOptionPane.showOptionDialog(app.getDialogParent(), 
					     Msg.msg("sourceHasBeenModified", 
						     openedDoc.getLabel()),
					     Msg.msg("question"), 
					     JOptionPane.YES_NO_CANCEL_OPTION,
					     JOptionPane.QUESTION_MESSAGE, 
					     null, options, applyMsg);
	    
	    // Apply (0) falls through to done. Discard (1) returns true with result untouched, so
	    // editorUninstalled changes nothing. Cancel, or closing the dialog (-1), returns false and
	    // keeps the editor open.
	    switch (answer) {
	    case 0:
		break;
	    case 1:
		return true;
	    default:
		return false;
	    }
	}

	// done also runs when there are no changes, so the tree selection follows the caret. A parse
	// failure gives null and keeps the editor open.
	result = done();

	return result != null;
    }

    private
    Object done()
    {
	String source;
	
	// Blank text is refused with a beep and not parsed.
	if ((source = textArea.getText().trim()).length() == 0) {
	    textArea.getToolkit().beep();
	    return null;
	}

	Document doc = loadFromSource(source);

	if (doc == null) {
	    return null;
	}

	if (openedDoc.isReadOnly()) {
	    hasChanges = false;
	}	

	if (hasChanges) {
	    Element newRootElement = doc.getRootElement();
	    Name newRootName = newRootElement.getName();

	    Element oldRootElement = openedDoc.getDocument().getRootElement();
	    Name oldRootName = oldRootElement.getName();

	    // Root names are compared by identity. A different root, for example "book" edited to
	    // "article", is reported, and the editor stays open.
	    if (newRootName != oldRootName) {
		String expected = oldRootName.format(/*brief*/ false, oldRootElement);
		String found = newRootName.format(/*brief*/ false, newRootElement);

		Alert.showError(this, 
				Msg.msg("unexpectedRootElement",
					expected, found));
		return null;
	    }

	    // Any exception from loading the edit session is caught and ignored, so it never blocks
	    // applying the edit.
	    try {
		DiffSupport.loadEditSession(doc);
	    } catch (Exception ex) {
	    }
	}
	
	// Runs in both cases, so that both the pasted document and the unedited path know which
	// element to select.
	caretToElementSelection(doc);

	if (hasChanges) {
	    return doc;
	}

	// When the text is unchanged, only a path to the element nearest the caret is returned; it is
	// resolved later against the opened document.
	Element selectElement = (Element)
	    doc.getProperty(SELECT_ELEMENT_PROPERTY);

	if (selectElement != null) {
	    return SaveSelection.getPath(selectElement, doc);
	} 

	return new int[0];
    }

    private 
    void hideSearchDialogs()
    {
	// Null checks are needed because the dialogs are created only when first used.
	if (findDialog != null && findDialog.isVisible()) {
	    findDialog.setVisible(false);
	}
	
	if (replaceDialog != null && replaceDialog.isVisible()) {
	    replaceDialog.setVisible(false);
	}
    }

    private
    Document loadFromSource(String source)
    {
	InputSource input = new InputSource(new StringReader(source));

	URL url = openedDoc.getLocation();
	// The system id is the opened document's location, so relative references in the text resolve
	// as they do for the saved file.
	input.setSystemId(url.toExternalForm());

	int options = 2;

	App app = openedDoc.getApp();

	// The 0x800 option is added only when the preference is on, which is its default.
	if (app.getPreferences().getBoolean("guessIgnorableWhitespace", true)) {
	    options |= 0x800;
	}

	Document doc = null;
	String error = null;
	int line = -1;
	int column = -1;
	
	try {
	    List<LoadError> errors = new ArrayList<LoadError>();
	    List<LoadError> warnings = new ArrayList<LoadError>();

	    doc = loadDocument(input, options, errors, warnings);

	    // Non-fatal errors and warnings are shown, and the parsed document is still returned.
	    LoadDocument.showErrors(app.getDialogParent(), url, errors, warnings);
	} catch (SAXParseException ex) {
	    line = ex.getLineNumber();
	    column = ex.getColumnNumber();

	    error = ex.getMessage();

	    // The message gets the position only when the parser supplied both parts.
	    if (line > 0 && column > 0) {
		error = Msg.msg("parseError", line, column, error);
	    }
	} catch (SAXException ex) {
	    error = ThrowableUtil.reason(ex);
	} catch (IOException ex) {
	    error = ThrowableUtil.reason(ex);
	} catch (Exception ex) {
	    error = ThrowableUtil.detailedReason(ex);
	}

	if (error != null) {	 
	    // For parse errors, the caret jumps to the reported position; other failures leave line at
	    // -1, which setCaretPosition ignores.
	    setCaretPosition(line, column);
	    Alert.showError(app.getDialogParent(), error);
	}

	return doc;
    }

    private
    Document loadDocument(InputSource input, int options, 
			  List<LoadError> errors, List<LoadError> warnings)
	throws SAXException, IOException
    {
	AppDocumentTypeDetector gtc = null;
	AppDocumentTypeDetector.Listener hl = null;
	
	DocumentSet docSet = (DocumentSet) 
	    openedDoc.getDocument().getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
	
	// When the opened document belongs to a document set, a listener is attached for the length of
	// the load. It copies the set onto the newly parsed document, which the type detector reports
	// with the same source URL.
	if (docSet != null) {
	    final URL sourceURL = openedDoc.getLocation();

	    hl = new AppDocumentTypeDetector.Listener() {
		public
		void detectedDocumentType(Element elem, DTDSpec ct, 
					  Configuration cfg, DocumentTypeSpec dt)
		{
		    Document doc = elem.getDocument();
		
		    if (doc != null) {
			URL loadURL = doc.getSourceURL();
				
			// Only the document loaded from the opened location gets the set; other documents the
			// detector reports are left alone.
			if (sourceURL.equals(loadURL)) {
			    doc.putProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY, docSet);
			}
		    }
		}
	    };
	    
	    DocumentTypeDetector defaultTypeDetector = 
		com.obdelio.xml.load.LoadDocument.getDocumentTypeDetector();

	    if (defaultTypeDetector != null &&
		defaultTypeDetector instanceof AppDocumentTypeDetector) {
		gtc = (AppDocumentTypeDetector)defaultTypeDetector;
		gtc.addListener(hl);
	    }
	}

	// The listener is removed in finally, so a failed parse does not leave it attached.
	try {
	    return com.obdelio.xml.load.LoadDocument.
		load(input, options, null, errors, warnings);
	} finally {
	    if (gtc != null) {
		gtc.removeListener(hl);
	    }
	}
    }

    private
    void caretToElementSelection(Document doc)
    {
	int line;
	int column;

	try {
	    // Converts the caret offset to a 1-based line and column, the same base used for element
	    // positions.
	    int caret = textArea.getCaretPosition();
	    line = textArea.getLineOfOffset(caret);
	    column = caret - textArea.getLineStartOffset(line);
	    line++;
	    column++;
	} catch (BadLocationException ex) {
	    return;
	}

	// Line in the high 32 bits, column in the low 32 bits.
	long position = line;
	position <<= 32;
	position |= column;

	Element rootElem = doc.getRootElement();
	ElementDistance minDist = new ElementDistance();

	findElementByPosition(rootElem, position, minDist);

	// An element is recorded only when at least one element outside an inclusion carried a
	// position.
	if (minDist.element != null) {
	    doc.putProperty(SELECT_ELEMENT_PROPERTY, minDist.element);
	}
    }
    
    private static
    final class ElementDistance
    {
	/**
	 * A mutable result passed through the recursion. It starts at Long.MAX_VALUE so that the first
	 * element with a position always wins.
	 */
	public Element element;
	public long distance;

	public ElementDistance()
	{
	    distance = Long.MAX_VALUE;
	}
    }
    
    private static
    void findElementByPosition(Element elem, long position, 
			       ElementDistance minDist)
    {
	// Depth-first over the element subtree. An element with an inclusion is skipped together with
	// all its descendants.
	if (elem.getInclusion() != null) {
	    return;
	}

	// The position property is removed as it is read, so it is gone from every visited element
	// afterwards.
	int[] pos = (int[])
	    elem.removeProperty(com.obdelio.xml.doc.Constants.
				LINE_COLUMN_PROPERTY);

	if (pos != null) {
	    long elemPosition = pos[0];
	    elemPosition <<= 32;
	    elemPosition |= pos[1];

	    long distance = Math.abs(position - elemPosition);
	    
	    // Strict less-than keeps the earlier element on ties, and parents are visited before their
	    // children.
	    if (distance < minDist.distance) {
		minDist.element = elem;
		minDist.distance = distance;
	    }
	}
	
	for (Node child = elem.getFirstChild();
	     child != null;
	     child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		findElementByPosition((Element)child, position, minDist);
	    }
	}
    }

    //--------------------------------------------------------------------

    private
    class FindAction extends AbstractAction
    {
	public final boolean backwards;
	
	public FindAction(boolean backwards)
	{
	    this.backwards = backwards;
	    
	    // The label comes from the search resource bundle. The accelerator is the menu shortcut
	    // key plus F, with Shift added for the backwards variant.
	    String label = ResourceBundle.getBundle("org.fife.rsta.ui.search.Search").
		getString("FindDialogTitle");
	    
	    putValue(Action.NAME, SourceEditorPane.appendEllipsis(label));

	    int shortcutKey = getToolkit().getMenuShortcutKeyMask();

	    if (backwards) {
		shortcutKey |= KeyEvent.SHIFT_MASK;
	    }
	    
	    KeyStroke accel = KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKey);
	    putValue(Action.ACCELERATOR_KEY, accel);
	    
	    putValue(Action.SHORT_DESCRIPTION, 
		     SourceEditorPane.joinToolTip(label, accel));
	}

	public
	void actionPerformed(ActionEvent ev)
	{
	    // Both dialogs are always created together, so checking one of them is enough.
	    if (findDialog == null) {
		initSearchDialogs();
	    }
	    
	    if (replaceDialog.isVisible()) {
		replaceDialog.setVisible(false);
	    }

	    // Queued on the event thread, so it runs only after the dialog is made visible below. It
	    // then takes the selection as the search text and sets the direction.
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			SearchDialogSearchContext context = findDialog.getSearchContext();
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
     * For example, "Find" becomes "Find...", while "Find..." is returned unchanged.
     */
    private static
    String appendEllipsis(String label)
    {
	if (!label.endsWith("...")) {
	    label += "...";
	}

	return label;
    }

    private static
    String joinToolTip(String label, KeyStroke accel)
    {
	// For example, "Find..." with Ctrl+F becomes "Find [Ctrl-F]", with the modifier text from
	// KeyEvent. A key code of 0 returns the label unchanged, ellipsis included.
	int key = accel.getKeyCode();

	if (key != 0) {
	    if (label.endsWith("...")) {
		label = label.substring(0, label.length()-3);
	    }

	    StringBuilder buf = new StringBuilder(label);
	    buf.append(" [");

	    int modifiers = accel.getModifiers();

	    if (modifiers != 0) {
		buf.append(KeyEvent.getKeyModifiersText(modifiers));
		buf.append('-');
	    }

	    buf.append(KeyEvent.getKeyText(key));	    
	    buf.append(']');
	    
	    label = buf.toString();
	}
	
	return label;
    }

    private
    void initSearchDialogs()
    {
	// The owner window decides between the Dialog and the Frame constructor. Any owner that is not
	// a Dialog is cast to Frame.
	Window parent = AWTUtil.getDialogOwner(app.getDialogParent()); 

	if (parent instanceof Dialog) {
	    findDialog = new FindDialog((Dialog)parent, this);
	} else {
	    findDialog = new FindDialog((Frame)parent, this);
	}

	// This pane receives both dialogs' button actions and their mark-all property changes.
	findDialog.addPropertyChangeListener(this);

	if (parent instanceof Dialog) {
	    replaceDialog = new ReplaceDialog((Dialog)parent, this);
	} else {
	    replaceDialog = new ReplaceDialog((Frame)parent, this);
	}

	replaceDialog.addPropertyChangeListener(this);
	// The replace dialog starts from the find dialog's search context.
	replaceDialog.setSearchContext(findDialog.getSearchContext());
    }
    
    private 
    void searchForSelection(AbstractFindReplaceDialog dlg,
			    SearchDialogSearchContext context)
    {
	// A selection of up to 256 characters becomes the search text, lowercased when the search
	// ignores case. No selection, or a longer one, keeps the previous search text.
	String selectedText = textArea.getSelectedText();

	if (selectedText != null) {
	    
	    // Keep sane.
	    
	    if (selectedText.length() <= 256) {
		
		if (!context.getMatchCase()) {
		    selectedText = selectedText.toLowerCase();
		}
		
		context.setSearchFor(selectedText);
		dlg.setSearchString(selectedText);
	    }
	}
    }

    //--------------------------------------------------------------------

    private
    class FindAgainAction extends AbstractAction 
    {
	public final boolean backwards;
	
	public FindAgainAction(boolean backwards)
	{
	    this.backwards = backwards;
	    
	    // Searches directly without showing a dialog, using the menu shortcut key plus G, or plus
	    // Shift+G backwards. The dialogs are still created, because their search context holds the
	    // options.
	    String label = backwards ?
		Msg.msg("findPrevious") : Msg.msg("findNext");
	    putValue(Action.NAME, label);

	    int shortcutKey = getToolkit().getMenuShortcutKeyMask();

	    if (backwards) {
		shortcutKey |= KeyEvent.SHIFT_MASK;
	    }

	    KeyStroke accel = KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutKey);
	    putValue(Action.ACCELERATOR_KEY, accel);

	    putValue(Action.SHORT_DESCRIPTION, 
		     SourceEditorPane.joinToolTip(label, accel));
	}
	
	public
	void actionPerformed(ActionEvent ev) 
	{
	    if (findDialog == null) {
		initSearchDialogs();
	    }

	    // Any open dialog is hidden first, so the search runs from the keyboard alone.
	    hideSearchDialogs();
	    
	    SearchDialogSearchContext context = findDialog.getSearchContext();
	    searchForSelection(findDialog, context);
	    context.setSearchForward(!backwards);
	    	    
	    boolean found = SearchEngine.find(textArea, context);
	    
	    // No match only beeps; the caret and selection stay where they were.
	    if (!found) {
		getToolkit().beep();
	    } 
	}
    }

    //--------------------------------------------------------------------

    private
    class ReplaceAction extends AbstractAction
    {
	public final boolean backwards;
	
	public ReplaceAction(boolean backwards)
	{
	    this.backwards = backwards;

	    // Uses the menu shortcut key plus M, with Shift for backwards. editorInstalled disables
	    // both variants for read-only documents.
	    String label = ResourceBundle.getBundle("org.fife.rsta.ui.search.Search").
		getString("ReplaceDialogTitle");

	    putValue(Action.NAME, SourceEditorPane.appendEllipsis(label));

	    int shortcutKey = getToolkit().getMenuShortcutKeyMask();

	    if (backwards) {
		shortcutKey |= KeyEvent.SHIFT_MASK;
	    }

	    KeyStroke accel = KeyStroke.getKeyStroke(KeyEvent.VK_M, shortcutKey);
	    putValue(Action.ACCELERATOR_KEY, accel);

	    putValue(Action.SHORT_DESCRIPTION, 
		     SourceEditorPane.joinToolTip(label, accel));
	}

	public
	void actionPerformed(ActionEvent ev) 
	{
	    if (replaceDialog == null) {
		initSearchDialogs();
	    }

	    // Only one of the two search dialogs is shown at a time.
	    if (findDialog.isVisible()) {
		findDialog.setVisible(false);
	    }

	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			SearchDialogSearchContext context = replaceDialog.getSearchContext();
			searchForSelection(replaceDialog, context);
			context.setSearchForward(!backwards);
			replaceDialog.setSearchContext(context);
		    }
		});
	    
	    replaceDialog.setVisible(true);
	    replaceDialog.toFront();
	}
    }

    //--------------------------------------------------------------------

    private
    class GoToAction extends AbstractAction
    {
	public GoToAction()
	{
	    // Uses the menu shortcut key plus L. A new dialog is created for each use, limited to the
	    // current line count.
	    String label = ResourceBundle.getBundle("org.fife.rsta.ui.GoToDialog").
		getString("GotoDialogTitle");

	    putValue(Action.NAME, SourceEditorPane.appendEllipsis(label));
	    
	    KeyStroke accel = KeyStroke.getKeyStroke(KeyEvent.VK_L, 
						     getToolkit().getMenuShortcutKeyMask());
	    putValue(Action.ACCELERATOR_KEY, accel);

	    putValue(Action.SHORT_DESCRIPTION, 
		     SourceEditorPane.joinToolTip(label, accel));
	}

	public
	void actionPerformed(ActionEvent ev) 
	{
	    hideSearchDialogs();
	    Window parent = AWTUtil.getDialogOwner(app.getDialogParent()); 
	    
	    GoToDialog dlg;
	    
	    if (parent instanceof Dialog) {
		dlg = new GoToDialog((Dialog)parent);
	    } else {
		dlg = new GoToDialog((Frame)parent);
	    }
	    
	    dlg.setMaxLineNumberAllowed(textArea.getLineCount());
	    dlg.setVisible(true);
	    int line = dlg.getLineNumber();

	    // A line number of 0 or less means nothing was chosen. Otherwise the caret moves to the
	    // start of that 1-based line.
	    if (line > 0) {
		try {
		    textArea.setCaretPosition(textArea.getLineStartOffset(line-1));
		} catch (BadLocationException ex) {
		}
	    }	    
	}
    }

    //--------------------------------------------------------------------
    
    public 
    void propertyChange(PropertyChangeEvent ev)
    {
	// The mark-all toggle from either dialog: on, it highlights every match of that dialog's
	// current search text with its options; off, it clears the highlights. Empty search text marks
	// nothing.
	if ("SearchDialog.MarkAll".equals(ev.getPropertyName())) {
	    if ((Boolean)ev.getNewValue()) {
		SearchDialogSearchContext context;

		if (ev.getSource() == findDialog) {
		    context = findDialog.getSearchContext();
		} else {
		    context = replaceDialog.getSearchContext();
		}

		String text = context.getSearchFor();

		if (text != null && text.length() > 0) {
		    textArea.markAll(text, 
				     context.getMatchCase(),
				     context.getWholeWord(),
				     context.isRegularExpression());
		}
	    } else {
		textArea.clearMarkAllHighlights();
	    }
	}
    }

    /**
     * Document property key for the element nearest the caret. caretToElementSelection sets it,
     * and done and pasteRoot read it to choose what to select.
     */
    static final 
    Name SELECT_ELEMENT_PROPERTY = Name.get("SELECT_ELEMENT");
}
