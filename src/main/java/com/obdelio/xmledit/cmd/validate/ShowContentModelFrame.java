/*
 * A Swing frame that shows generated HTML documentation for the content model of a chosen XML
 * element and lets the user browse it with back, forward, index and close buttons and hyperlinks.
 * showContentModel finds or builds a State stored as a property of the element's document, asks it
 * for the element's type, and shows that type's page or an index page. Button and link navigation
 * runs through the overloaded go methods, which turn an href into a generated page, render it, and
 * end in setCurrentHref, which updates the back and forward stacks. Every href carries the index
 * of the generator that made its page: 0 for the main or single sub document type, 1+i for
 * auxiliary type i.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.rng.validate.DocumentationGenerator;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A frame displaying, as browsable HTML pages, the documentation of the
 * content model of the element passed to {@link #showContentModel}.
 */
public class ShowContentModelFrame extends JFrame
	implements HyperlinkListener, ActionListener
{
    // Constructor

    /**
     * Creates an undisplayed ShowContentModelFrame.
     */
    public ShowContentModelFrame()
    {
	// The title stays empty until a page is shown, because each page sets the title from
	// pageInfo.title.
	super("");

	setIconImage(ImageResource.get(ShowContentModelFrame.class,
				       "showContentModel.png"));

 	// The window is never disposed on close; the listener below only hides it, so the frame and
 	// the history kept in each document's State survive for the next showContentModel call.
 	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event)
	    {
		close();
	    }
	});

	JPanel contentPane = (JPanel) getContentPane();
    	contentPane.setLayout(new GridBagLayout());

	// One constraints object is changed in place for every component, so each component inherits
	// the insets and anchor left by the previous one unless they are reset.
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 5;
	constraints.insets.left = 5;
	constraints.anchor = GridBagConstraints.WEST;

	IconResource backIcon =
	    new IconResource(ShowContentModelFrame.class, "back.png");
	backButton = new JButton(backIcon);
	// The disabled icon is the normal icon, so a disabled button keeps its image.
	backButton.setDisabledIcon(backIcon);
	DialogUtil.setIconic(backButton);
	backButton.setToolTipText(Msg.msg("SCMF.back"));
	backButton.setActionCommand("back");
	backButton.addActionListener(this);
	constraints.gridx = 0;
	constraints.gridy = 0;
	contentPane.add(backButton, DialogUtil.px(constraints));

	IconResource forwardIcon =
	    new IconResource(ShowContentModelFrame.class, "forward.png");
	forwardButton = new JButton(forwardIcon);
	forwardButton.setDisabledIcon(forwardIcon);
	DialogUtil.setIconic(forwardButton);
	forwardButton.setToolTipText(Msg.msg("SCMF.forward"));
	forwardButton.setActionCommand("forward");
	forwardButton.addActionListener(this);
	constraints.gridx++;
	contentPane.add(forwardButton, DialogUtil.px(constraints));

	IconResource indexIcon =
	    new IconResource(ShowContentModelFrame.class, "index.png");
	indexButton = new JButton(indexIcon);
	indexButton.setDisabledIcon(indexIcon);
	DialogUtil.setIconic(indexButton);
	indexButton.setToolTipText(Msg.msg("SCMF.index"));
	indexButton.setActionCommand("index");
	indexButton.addActionListener(this);
	constraints.gridx++;
	// A wider left inset sets the index button apart from the back and forward pair.
	constraints.insets.left = 15;
	contentPane.add(indexButton, DialogUtil.px(constraints));

	IconResource closeIcon =
	    new IconResource(ShowContentModelFrame.class, "close.png");
	JButton closeButton = new JButton(closeIcon);
	closeButton.setDisabledIcon(closeIcon);
	DialogUtil.setIconic(closeButton);
	closeButton.setToolTipText(Msg.msg("SCMF.close"));
	closeButton.setActionCommand("close");
	closeButton.addActionListener(this);
	constraints.gridx++;
	constraints.insets.left = 15;
	constraints.insets.right = 5;
	// The close button sits at the right of its cell, and its right inset pads it from the frame
	// edge.
	constraints.anchor = GridBagConstraints.EAST;
	contentPane.add(closeButton, DialogUtil.px(constraints));

	htmlPane = new JEditorPane();
	// Installing the kit registered for text/html makes read() parse the loaded text as HTML.
	HTMLEditorKit kit = (HTMLEditorKit)
	    htmlPane.getEditorKitForContentType("text/html");
	htmlPane.setEditorKit(kit);
	htmlPane.setEditable(false);
	// Hyperlink events reach hyperlinkUpdate only while the pane is not editable, so
	// setEditable(false) above is required for link navigation.
	htmlPane.addHyperlinkListener(this);

	JScrollPane scrollPane = new JScrollPane(htmlPane);

	// The size is based on the font: if 'x' is 7 pixels wide and a line is 16 pixels high, the
	// preferred size is 567 by 480.
	FontMetrics fontMeter = htmlPane.getFontMetrics(htmlPane.getFont());
	scrollPane.setPreferredSize(
	    new Dimension(81 * fontMeter.charWidth('x'),
	    	         30 * fontMeter.getHeight()));

	// The second row holds the scroll pane across all four button columns and gives it all the
	// extra space when the frame grows.
	constraints.gridx = 0;
	constraints.gridy++;
	constraints.gridwidth = 4;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1;
	constraints.weighty = 1;
	constraints.insets.left = 5;
	constraints.insets.bottom = 5;
	constraints.anchor = GridBagConstraints.WEST;
	contentPane.add(scrollPane, DialogUtil.px(constraints));

	// Let's the size of this frame not depend on
	// the documentation flowing into htmlPane.

	pack();
	setResizable(true);
    }

    // State

    private static final Name STATE_PROPERTY =
	Name.get(Constants.PROPERTY_NAMESPACE, "showContentModelFrameState");

    /**
     * A history entry: a page name, optionally followed by '#fragment', plus the index of the
     * generator that produced the page. Two entries are equal only if both parts match.
     */
    private static final class HrefInfo
    {
	public HrefInfo(String href, int subDocumentTypeIndex)
	{
	    this.href = href;
	    this.subDocumentTypeIndex = subDocumentTypeIndex;
	}

	public boolean equals(Object o)
	{
	    if (o != null && o instanceof HrefInfo) {
		HrefInfo hrefInfo = (HrefInfo) o;
		return (this.subDocumentTypeIndex == hrefInfo.subDocumentTypeIndex)
			&& this.href.equals(hrefInfo.href);
	    } else {
		return false;
	    }
	}

	public final String href;
	public final int subDocumentTypeIndex;
    }

    /**
     * Pairs an element type with the index of the generator that can document it, so
     * generateElementPage reaches the right generator.
     */
    private static final class ElementTypeInfo
    {
	public ElementTypeInfo(ElementType elementType, int subDocumentTypeIndex)
	{
	    this.elementType = elementType;
	    this.subDocumentTypeIndex = subDocumentTypeIndex;
	}

	public final ElementType elementType;
	public final int subDocumentTypeIndex;
    }

    /**
     * This state is stored in the currently browsed document.
     */
    private static final class State
    {
	/**
	 * Builds one generator per sub document type. For a multi type with 2 auxiliary types, the
	 * array has length 3: the main type at 0 and the auxiliary types at 1 and 2. Any other
	 * document type is cast to SingleDocumentType and gets one generator.
	 */
	public State(DocumentType documentType, PrefixPreferences preferences)
	{
	    this.documentType = documentType;

	    if (this.documentType instanceof MultiDocumentType) {
		isMultiDocumentType = true;

		MultiDocumentType multiDocumentType =
		    (MultiDocumentType) documentType;
		int nn = multiDocumentType.auxDocumentTypes.length;

		documentationGenerators = new DocumentationGeneratorBase[
		    1 + nn];
		documentationGenerators[0] =
		    createGenerator(multiDocumentType.mainDocumentType,
		        preferences);

		for (int i = 0; i < nn; ++i) {
		    documentationGenerators[1 + i] =
			createGenerator(multiDocumentType.auxDocumentTypes[i],
			    preferences);
		}
	    } else {
		isMultiDocumentType = false;

		SingleDocumentType singleDocumentType =
		    (SingleDocumentType) documentType;

		documentationGenerators = new DocumentationGeneratorBase[1];

		documentationGenerators[0] =
		    createGenerator(singleDocumentType.subDocumentType,
			preferences);
	    }
	}

	/**
	 * Creates and configures the DocumentationGeneratorBase that will
	 * document subDocumentType.
	 */
	private static DocumentationGeneratorBase createGenerator(
	    SubDocumentType subDocumentType, PrefixPreferences preferences)
	{
	    DocumentationGeneratorBase generator;

	    // RNG schemas use the RNG generator with annotations enabled; every other schema kind uses
	    // the WXS generator.
	    if (subDocumentType.getSchemaKind() == SchemaKind.RNG) {
		DocumentationGenerator xxgenerator = new DocumentationGenerator();
		xxgenerator.setAnnotated(true);
		generator = xxgenerator;
	    } else {
		generator = new com.obdelio.xml.wxs.validate.DocumentationGenerator();
	    }

	    // Each generator adds no content meta, shows no navigation bars and uses the given prefix
	    // preferences, which may be null, before it is initialized with its sub document type.
	    generator.setContentMetaAdded(false);
	    generator.setNavigationBars(0);
	    generator.setPrefixPreferences(preferences);

	    generator.initSubDocumentType(subDocumentType);

	    return generator;
	}

	/**
	 * Returns the ElementType corresponding to the given element.
	 */
	public ElementTypeInfo getElementType(Element element)
	{
	    ElementType elementType;
	    // -1 means no generator was found. In the multi case it stays -1 if the validation root's
	    // sub document type is neither the main type nor any auxiliary type, compared by identity.
	    int subDocumentTypeIndex = -1;

	    if (isMultiDocumentType) {
		MultiDocumentType multiDocumentType =
		    (MultiDocumentType) documentType;

		MultiDocumentType.ValidationRoot validationRoot =
		    multiDocumentType.getValidationRoot(element);

		SubDocumentType subDocumentType =
		    validationRoot.subDocumentType;

		if (subDocumentType != multiDocumentType.mainDocumentType) {
		    int nn = multiDocumentType.auxDocumentTypes.length;

		    for (int i = 0; i < nn; ++i) {
		    	if (multiDocumentType.auxDocumentTypes[i] == subDocumentType) {
			    subDocumentTypeIndex = 1 + i;
			    break;
			}
		    }
		} else {
		    subDocumentTypeIndex = 0;
		}

		// In the multi case the type is resolved against the element's validation root; in the
		// single case it is resolved against the document's root element.
		elementType = subDocumentType.getElementType(
		    element, validationRoot.validationRoot);
	    } else {
		SingleDocumentType singleDocumentType =
		    (SingleDocumentType) documentType;
		SubDocumentType subDocumentType =
		    singleDocumentType.subDocumentType;
		subDocumentTypeIndex = 0;

		Element root = element.getDocument().getRootElement();
		elementType = subDocumentType.getElementType(element, root);
	    }

	    // A missing type or an unmatched generator index both give null, and showContentModel then
	    // falls back to the index page.
	    if (elementType == null || subDocumentTypeIndex < 0) {
		elementType = null;
	    }

	    return elementType != null ?
		new ElementTypeInfo(elementType, subDocumentTypeIndex) : null;
	}

	/**
	 * Returns the ElementType named by a given href.
	 */
	public ElementTypeInfo getElementType(int subDocumentTypeIndex, String href)
	{
	    // subDocumentTypeIndex guaranteed to be valid.

	    ElementType elementType =
		documentationGenerators[subDocumentTypeIndex].getElementType(href);

	    return elementType != null ?
		new ElementTypeInfo(elementType, subDocumentTypeIndex) : null;
	}

	/**
	 * Generates the index page for the specified document type.
	 */
	public void generateIndexPage(int subDocumentTypeIndex,
	    DocumentationGeneratorBase.PageInfo pageInfo)
	{
	    // subDocumentTypeIndex guaranteed to be valid.
	    documentationGenerators[subDocumentTypeIndex].generateIndexPage(pageInfo);
	}

	/**
	 * Generates namespaces.html page for the specified document type.
	 */
	public void generateNamespacesPage(int subDocumentTypeIndex,
	    DocumentationGeneratorBase.PageInfo pageInfo)
	{
	    // subDocumentTypeIndex guaranteed to be valid.
	    documentationGenerators[subDocumentTypeIndex].generateNamespacesPage(pageInfo);
	}

	/**
	 * Generates the element page documenting the ElementType referred to by
	 * elementTypeInfo.
	 */
	public boolean generateElementPage(ElementTypeInfo elementTypeInfo,
	    DocumentationGeneratorBase.PageInfo pageInfo)
	{
	    // There is no bounds check; the index comes from one of the getElementType methods, which
	    // only produce indexes within the array.
	    return documentationGenerators[elementTypeInfo.subDocumentTypeIndex].generateElementPage(
		    elementTypeInfo.elementType, pageInfo);
	}

	// Data members

	private DocumentType documentType;
	private boolean isMultiDocumentType;

	private DocumentationGeneratorBase[] documentationGenerators;

	/**
	 * Null until the first page is shown, which is why setCurrentHref skips the back-stack push
	 * then.
	 */
	public HrefInfo currentHref = null;

	/**
	 * The history belongs to the State, so each document keeps its own back and forward stacks
	 * across switches between documents.
	 */
	public Stack<HrefInfo> backStack = new Stack<HrefInfo>();
	public Stack<HrefInfo> forwardStack = new Stack<HrefInfo>();
    }

    /**
     * The State of the document last passed to showContentModel. It is null when that element has
     * no document or the document has no actual document type.
     */
    private State state = null;

    // State accessors

    /**
     * @param element an element belonging to a Document processed by the
     *     validator. Must not be null.
     */
    public void showContentModel(Element element)
    {
	// If the window has been minimized bring it back to its previous
	// state.
        if (getState() == Frame.ICONIFIED) {
	    setState(Frame.NORMAL);
	}

	// Just to bring the window to the FRONT.
	setVisible(true);

	// On the first call, or when the element belongs to a different document, the pane is cleared
	// and the buttons reset. With a null state the frame stays open, empty, with index, back and
	// forward disabled.
	State oldState = state;
	state = getStateProperty(element);
	if (oldState == null || state != oldState) {
	    showText(null);
	    enableButtons();
	}
	if (state == null) {
	    return;
	}

	// If the element has no resolvable type, the main generator's index page is shown instead.
	ElementTypeInfo elementType = state.getElementType(element);
	if (elementType == null) {
	    // Display the index page.
	    index(0);
	} else {
	    // This is a new navigation: the previous page goes on the back stack and the forward stack
	    // is emptied.
	    go(elementType, null, true, true);
	}
    }

    private State getStateProperty(Element element)
    {
	// An element not attached to a document has no State.
	Document document = element.getDocument();
	if (document == null) {
	    return null;
	}

	// A cached State is reused, so generators and history are built only once per document.
	State state = (State) document.getProperty(STATE_PROPERTY);
	if (state != null) {
	    return state;
	}

	DocumentType documentType = (DocumentType)
	    document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
	// Nothing is cached on this path, so a later call tries again once the document has a document
	// type.
	if (!DocumentTypeUtil.isActualDocumentType(documentType)) {
	    return null;
	}

	PrefixPreferences prefixPreferences = null;

	NamespacePrefixMap namespacePrefixMap =
	    (NamespacePrefixMap) document.getProperty(
		Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	// Prefix preferences are used only if the document's namespace map also implements
	// PrefixPreferences; otherwise the generators get null.
	if (namespacePrefixMap != null &&
	    namespacePrefixMap instanceof PrefixPreferences) {
	    prefixPreferences = (PrefixPreferences) namespacePrefixMap;
	}

	state = new State(documentType, prefixPreferences);

	document.putProperty(STATE_PROPERTY, state);

	return state;
    }

    /**
     * Wraps escaped plain text in an HTML body. Null becomes an empty page, which is how
     * showContentModel clears the pane.
     */
    private void showText(String text)
    {
	if (text == null) {
	    text = "";
	}

	StringBuilder buffer = new StringBuilder();
	buffer.append("<html><body>");
	XMLText.escapeXML(text, buffer);
	buffer.append("</body></html>");

	showHTML(buffer.toString());
    }

    private void showHTML(String html)
    {
	try {
	    htmlPane.read(new StringReader(html), null);
	} catch (IOException e) {
	    // A read failure is only logged, with the HTML, to standard error; the method still
	    // scrolls to the top.
	    System.err.println("Internal error: " + ThrowableUtil.reason(e));

	    System.err.println("Cannot display this HTML page:");
	    System.err.println("----------------------------------------");
	    System.err.println(html);
	    System.err.println("----------------------------------------");
	}

	// A new page starts at the top; go scrolls to a fragment only after this call, so the fragment
	// scroll takes precedence.
	htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    private void enableButtons()
    {
	// With no State, every navigation button is disabled, so back, forward and index are never run
	// on a null state through the buttons. Otherwise index is always enabled, and back and forward
	// are enabled only when their stack is non-empty.
	boolean indexEnabled = false;
	boolean backEnabled = false;
	boolean forwardEnabled = false;

	if (state != null) {
	    indexEnabled = true;
	    backEnabled = state.backStack.size() > 0;
	    forwardEnabled = state.forwardStack.size() > 0;
	}

	indexButton.setEnabled(indexEnabled);
	backButton.setEnabled(backEnabled);
	forwardButton.setEnabled(forwardEnabled);
    }

    // GUI

    private JButton backButton;
    private JButton forwardButton;
    private JButton indexButton;
    private JEditorPane htmlPane;

    public void actionPerformed(ActionEvent event)
    {
	String command = event.getActionCommand();
	if (command.equals("back")) {
	    back();
	} else if (command.equals("forward")) {
	    forward();
	} else if (command.equals("index")) {
	    // The index page follows the generator of the current page, or the main one if nothing has
	    // been shown yet.
	    int subDocumentTypeIndex = 0;
	    if (state.currentHref != null) {
		subDocumentTypeIndex = state.currentHref.subDocumentTypeIndex;
	    }
	    index(subDocumentTypeIndex);
	} else if (command.equals("close")) {
	    close();
	}
    }

    /**
     * Moves the current location onto the forward stack, then shows the popped entry without
     * pushing onto the back stack or clearing the forward stack.
     */
    private void back()
    {
	if (state.backStack.empty()) {
	    return;
	}

	HrefInfo hrefInfo = state.backStack.pop();
	if (state.currentHref != null) {
	    state.forwardStack.push(state.currentHref);
	}

	go(hrefInfo, false, false);
    }

    /**
     * The page left behind goes back on the back stack, while the remaining forward entries are
     * kept, so back and forward can repeat in turn.
     */
    private void forward()
    {
	if (state.forwardStack.empty()) {
	    return;
	}

	go(state.forwardStack.pop(), true, false);
    }

    /**
     * The index page is generated directly with no fragment and counts as a new navigation.
     */
    private void index(int subDocumentTypeIndex)
    {
	DocumentationGeneratorBase.PageInfo pageInfo =
	    new DocumentationGeneratorBase.PageInfo();

	state.generateIndexPage(subDocumentTypeIndex, pageInfo);
	go(pageInfo, subDocumentTypeIndex, null, true, true);
    }

    /**
     * Only hides the frame; States and their histories stay attached to their documents.
     */
    private void close()
    {
	setVisible(false);
    }

    /**
     * HyperlinkListener interface.
     */
    public void hyperlinkUpdate(HyperlinkEvent event)
    {
	HyperlinkEvent.EventType type = event.getEventType();
	// Link hover events are ignored; only a click navigates.
	if (type == HyperlinkEvent.EventType.ACTIVATED) {
	    String href = state.currentHref.href;
	    String target = event.getDescription();
	    // A same-page anchor only scrolls, without regenerating the page. The recorded href is the
	    // current href after setFragment with null, followed by the target.
	    if (target.startsWith("#")) {
		// Scroll to the specified anchor.
		htmlPane.scrollToReference(target.substring(1));

		// Set new currentHref.
		String newHref = URIComponent.setFragment(href, null);
		newHref += target;
		setCurrentHref(new HrefInfo(newHref, state.currentHref.subDocumentTypeIndex),
		    true, true);
	    } else {
		// Other link targets are page names within the same generator as the current page.
		go(new HrefInfo(target, state.currentHref.subDocumentTypeIndex),
		    true, true);
	    }
	}
    }

    /**
     * Splits the href at its last '#'. "elem.html#attr" gives page "elem.html" and fragment
     * "attr"; "elem.html#" gives fragment null. index.html and namespaces.html are generated by
     * name; any other name is looked up as an element page.
     */
    private void go(HrefInfo hrefInfo, boolean addToBackStack,
	boolean clearForwardStack)
    {
	String href = hrefInfo.href;

	String fragment = null;
	int index = hrefInfo.href.lastIndexOf('#');
	if (index >= 0) {
	    href = href.substring(0, index);

	    if (index + 1 < hrefInfo.href.length()) {
		fragment = hrefInfo.href.substring(index + 1);
	    }
	}

	if (href.equals("index.html") || href.equals("namespaces.html")) {
	    DocumentationGeneratorBase.PageInfo pageInfo =
		new DocumentationGeneratorBase.PageInfo();

	    if (href.equals("index.html")) {
		state.generateIndexPage(hrefInfo.subDocumentTypeIndex, pageInfo);
	    } else {
		state.generateNamespacesPage(hrefInfo.subDocumentTypeIndex, pageInfo);
	    }

	    go(pageInfo, hrefInfo.subDocumentTypeIndex, fragment,
		addToBackStack, clearForwardStack);

	} else {
	    ElementTypeInfo elementTypeInfo =
		state.getElementType(hrefInfo.subDocumentTypeIndex, href);
	    // An unknown page name is logged and nothing changes: the pane, title and history stay as
	    // they were.
	    if (elementTypeInfo == null) {
		System.err.println("Internal error: "
		    + "don't find ElementType corresponding to HTML page named '"
		    + href + "'");
		return;
	    }

	    go(elementTypeInfo, fragment, addToBackStack, clearForwardStack);
	}
    }

    private void go(ElementTypeInfo elementTypeInfo, String fragment,
	boolean addToBackStack, boolean clearForwardStack)
    {
	DocumentationGeneratorBase.PageInfo pageInfo =
	    new DocumentationGeneratorBase.PageInfo();

	// A failed generation is logged and leaves the display and history unchanged.
	if (!state.generateElementPage(elementTypeInfo, pageInfo)) {
	    System.err.println("Internal error: "
		+ "cannot generate HTML page documenting ElementType "
		+ elementTypeInfo);
	    return;
	}

	go(pageInfo, elementTypeInfo.subDocumentTypeIndex, fragment,
	    addToBackStack, clearForwardStack);
    }

    private void go(DocumentationGeneratorBase.PageInfo pageInfo,
	int subDocumentTypeIndex,
	String fragment, boolean addToBackStack, boolean clearForwardStack)
    {
	// The title and HTML are replaced before the history is updated, so a failed read still
	// records the location.
	setTitle(pageInfo.title);
	showHTML(pageInfo.html);

	if (fragment != null) {
	    htmlPane.scrollToReference(fragment);
	}

	// The recorded href uses the generated page's name, not the requested text: name "index.html"
	// with fragment "ns" gives "index.html#ns".
	String href;
	if (fragment == null) {
	    href = pageInfo.name;
	} else {
	    StringBuilder buffer = new StringBuilder();
	    buffer.append(pageInfo.name);
	    buffer.append('#');
	    buffer.append(fragment);
	    href = buffer.toString();
	}

	setCurrentHref(new HrefInfo(href, subDocumentTypeIndex),
	    addToBackStack, clearForwardStack);
    }

    private void setCurrentHref(HrefInfo href,
	boolean addToBackStack, boolean clearForwardStack)
    {
	// The previous location is pushed only when it differs from the new one, so showing the same
	// page again does not add a duplicate entry.
	if (addToBackStack &&
	    state.currentHref != null &&
	    !href.equals(state.currentHref)) {
	    state.backStack.push(state.currentHref);
	}

	// New navigations empty the forward stack; back and forward pass false so the rest of the
	// history is kept.
	if (clearForwardStack) {
	    while (!state.forwardStack.empty()) {
		state.forwardStack.pop();
	    }
	}

	state.currentHref = href;

	// The buttons are refreshed after every history change so that they match the stacks.
	enableButtons();
    }
}
