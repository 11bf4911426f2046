/*
 * A window that shows generated HTML documentation of element types from the schema of an
 * element's document, with back, forward and index navigation. showContentModel finds or creates a
 * State for the element's document, then shows the element's page or the index page. Every
 * navigation path (buttons, links, first display) ends in the go(PageInfo, ...) overload, which
 * loads the HTML and updates the history. The State holds the generator, current href and
 * back/forward stacks, and is cached as a document property, so history survives across calls for
 * the same document.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.DocumentationGeneratorBase;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.rng.doctype.DocumentTypeImpl;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.validate.DocumentationGenerator;
import com.obdelio.xmledit.xsd.validate.Schema;

import java.awt.Dimension;
import java.awt.FontMetrics;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Listens to its own toolbar buttons and to link clicks in the HTML pane; every handler reads and
 * mutates the current State directly.
 */
public class ContentModelFrame extends JFrame
    implements ActionListener, HyperlinkListener
{
    // Document property under which the navigation state is cached.
    private static final String STATE_PROPERTY =
        "com.obdelio.xmleditapp.app.ContentModelTool.STATE_PROPERTY";

    /**
     * Kept as fields because enableButtons toggles them after each navigation; the close button is
     * always enabled and is not kept.
     */
    private JButton indexButton;
    private JButton backButton;
    private JButton forwardButton;
    private JEditorPane htmlPane;

    /**
     * State of the document last shown, or null when that element's document has no usable schema.
     */
    private State state = null;

    public ContentModelFrame()
    {
        // The title starts empty and is replaced by each page's title in go(PageInfo, ...).
        super("");

        setIconImage(ImageResource.get(ContentModelFrame.class,
                                       "showContentModel_CMF.gif"));

        // Closing only hides the frame through close(), so the frame and its document states stay
        // reusable.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();

        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        backButton = new JButton(
            new ImageIcon(ContentModelFrame.class.getResource("back.gif")));
        DialogUtil.setIconic(backButton);
        backButton.setToolTipText(Msg.msg("CMF.back"));
        backButton.setActionCommand("back");
        backButton.addActionListener(this);

        // Row 0 holds back, forward, index and close in columns 0 to 3; a left inset of 15 sets
        // index and close apart from their neighbours.
        gc.gridx = 0;
        gc.gridy = 0;
        contentPane.add(backButton, gc);

        forwardButton = new JButton(
            new ImageIcon(ContentModelFrame.class.getResource("forward.gif")));
        DialogUtil.setIconic(forwardButton);
        forwardButton.setToolTipText(Msg.msg("CMF.forward"));
        forwardButton.setActionCommand("forward");
        forwardButton.addActionListener(this);

        ++gc.gridx;
        contentPane.add(forwardButton, gc);

        indexButton = new JButton(
            new ImageIcon(ContentModelFrame.class.getResource("index.gif")));
        DialogUtil.setIconic(indexButton);
        indexButton.setToolTipText(Msg.msg("CMF.index"));
        indexButton.setActionCommand("index");
        indexButton.addActionListener(this);

        ++gc.gridx;
        gc.insets.left = 15;
        contentPane.add(indexButton, gc);

        JButton closeButton = new JButton(
            new ImageIcon(ContentModelFrame.class.getResource("close_CMF.gif")));
        DialogUtil.setIconic(closeButton);
        closeButton.setToolTipText(DialogUtil.buttonLabel(Msg.msg("close")));
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);

        ++gc.gridx;
        gc.insets.left = 15;
        gc.insets.right = 5;
        gc.anchor = GridBagConstraints.EAST;
        contentPane.add(closeButton, gc);

        htmlPane = new JEditorPane();
        HTMLEditorKit kit = 
            (HTMLEditorKit) htmlPane.getEditorKitForContentType("text/html");
        kit.getStyleSheet().addRule(
            "body { font-family: sans-serif; font-size: 12pt; }");
        htmlPane.setEditorKit(kit);
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);

        JScrollPane scroller = new JScrollPane(htmlPane);
        FontMetrics fm = htmlPane.getFontMetrics(htmlPane.getFont());
        // Sized to about 81 'x' characters by 30 lines of the pane's font, e.g. a 7 px 'x' and 15
        // px line height give 567 by 450.
        scroller.setPreferredSize(new Dimension(
                                      fm.charWidth('x') * 81, fm.getHeight() * 30));

        gc.gridx = 0;
        ++gc.gridy;
        // The scroller spans all four button columns on row 1 and takes all extra space when the
        // frame is resized.
        gc.gridwidth = 4;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.f;
        gc.weighty = 1.f;
        gc.insets.left = 5;
        gc.insets.bottom = 5;
        gc.anchor = GridBagConstraints.WEST;
        contentPane.add(scroller, gc);

        pack();
        setResizable(true);
    }

    public void showContentModel(Element element)
    {
        // This is the frame's own iconified state, not the private getState(Element) overload.
        if (getState() == JFrame.ICONIFIED) {
            setState(JFrame.NORMAL);
        }
        setVisible(true);

        State oldState = state;
        state = getState(element);

        // Re-initialize everything when state changes.
        if (oldState == null || state != oldState) {
            // States are compared by identity, so switching to another document clears the page
            // and refreshes the buttons; with a null state every button ends up disabled on a
            // blank page.
            showText(null);
            enableButtons();
        }
        if (state == null) {
            return;
        }

        ElementType type =
            state.getDocumentType().getElementType(element);
        // With no declaration for the element, the index is shown instead; in both branches the
        // current page is pushed on the back stack and the forward stack is cleared.
        if (type == null) {
            // Show index page if element declaration is not found.
            index();
        } else {
            go(type, null, true, true);
        }
    }

    // Returns null when element does not belong to a document.
    // Returns null when doc is not created from a constrained DocumentType.
    private State getState(Element element)
    {
        Document doc = element.getDocument();
        if (doc == null) {
            return null;
        }

        State state = (State)
            doc.getProperty(STATE_PROPERTY);

        if (state != null) {
            return state;
        } else {
            DocumentType type = (DocumentType)
                doc.getProperty("DOCUMENT_TYPE");
            // Documents without a constrained document type get no State, and nothing is cached
            // for them.
            if (!DocumentTypeUtil.isConstrainedDocumentType(type)) {
                return null;
            }

            PreferredPrefix phrases = null;

            // The prefix map is used as prefix preferences only when it also implements
            // PreferredPrefix; otherwise phrases stays null.
            NamespacePrefixMap map = (NamespacePrefixMap)
                doc.getProperty("NAMESPACE_PREFIX_MAP");
            if (map != null && ((Object) map instanceof PreferredPrefix)) {
                phrases = (PreferredPrefix) (Object) map;
            }

            state = new State(type, phrases);
            // Cached so that later calls for the same document reuse one generator and one
            // history.
            doc.putProperty(STATE_PROPERTY, state);
            return state;
        }
    }

    private void showText(String text)
    {
        if (text == null) {
            text = "";
        }

        StringBuffer buf = new StringBuffer();
        buf.append("<html><body>");
        // Escaped so the text shows literally instead of being parsed as markup.
        XMLUtil.escapeXML(text, buf);
        buf.append("</body></html>");

        showHTML(buf.toString());
    }

    private void showHTML(String html)
    {
        try {
            htmlPane.read(new StringReader(html), null);
        } catch (IOException e) {
            // If reading fails, the page is dumped to standard error, and the pane keeps whatever
            // it could load.
            System.err.println("Internal error: " + MiscUtil.reason(e));
            System.err.println("Cannot display this HTML page:");
            System.err.println("----------------------------------------");
            System.err.println(html);
            System.err.println("----------------------------------------");
        }
        // Each new page starts scrolled to the top; go(PageInfo, ...) may then scroll to a
        // fragment.
        htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    private void enableButtons()
    {
        boolean enableIndex = false;
        boolean enableBack = false;
        boolean enableForward = false;

        if (state != null) {
            enableIndex = true;
            enableBack = (state.backStack.size() > 0);
            enableForward = (state.forwardStack.size() > 0);
        }

        indexButton.setEnabled(enableIndex);
        backButton.setEnabled(enableBack);
        forwardButton.setEnabled(enableForward);
    }

    public void actionPerformed(ActionEvent event)
    {
        String action = event.getActionCommand();

        if (action.equals("back")) {
            back();
        } else if (action.equals("forward")) {
            forward();
        } else if (action.equals("index")) {
            index();
        } else if (action.equals("close")) {
            close();
        }
    }

    private void back()
    {
        // state != null because Back must be disabled otherwise.
        if (state.backStack.empty()) {
            // Cannot happen because Back button must be disabled
            // in this case.
            return;
        }

        // The current href goes onto the forward stack; go is told not to push it on the back
        // stack again and not to clear the forward stack just filled.
        String url = (String) state.backStack.pop();
        if (state.currentHref != null) {
            state.forwardStack.push(state.currentHref);
        }

        go(url, false, false);
    }

    private void forward()
    {
        // state != null because Forward must be disabled otherwise.
        if (state.forwardStack.empty()) {
            // Cannot happen because Forward button must be disabled
            // in this case.
            return;
        }

        // Forward pushes the current href on the back stack but keeps the remaining forward
        // entries. For example, back [A], current B: Back gives current A, forward [B]; Forward
        // then gives back [A], current B, forward empty.
        String url = (String) state.forwardStack.pop();
        go(url, true, false);
    }

    private void index()
    {
        DocumentationGeneratorBase.PageInfo pi =
            new DocumentationGeneratorBase.PageInfo();
        // Requires a non-null state; showContentModel calls this only after its null check, and
        // the index button is disabled without a state.
        state.docGen.generateIndexPage(pi);
        go(pi, null, true, true);
    }

    final void close()
    {
        // Only hides the frame; each document's State stays in its document property.
        setVisible(false);
    }    

    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }

        // The description is the raw href as written in the page; a fragment-only link such as
        // "#x" is resolved against the current href after URIComponent.trimFragment.
        String url = event.getDescription();
        if (url.startsWith("#")) {
            url = URIComponent.trimFragment(state.currentHref) + url;
        }

        go(url, true, true);
    }

    private void go(String url, boolean pushCurrentHref, boolean clearForwardStack)
    {
        String href = url;
        String fragment = null;

        // Splits at the last '#': "index.html#top" gives href "index.html" and fragment "top", and
        // "e.html#" gives href "e.html" with a null fragment.
        int pos = url.lastIndexOf('#');
        if (pos >= 0) {
            href = url.substring(0, pos);
            if (pos + 1 < url.length()) {
                fragment = url.substring(pos + 1);
            }
        }

        // These two page names are regenerated on demand; any other href is looked up as an
        // element type page.
        if (href.equals("index.html") || href.equals("namespaces.html")) {
            DocumentationGeneratorBase.PageInfo pi =
                new DocumentationGeneratorBase.PageInfo();

            if (href.equals("index.html")) {
                state.docGen.generateIndexPage(pi);
            } else {
                state.docGen.generateNamespacesPage(pi);
            }

            go(pi, fragment, pushCurrentHref, clearForwardStack);
        } else {    
            // Otherwise href is the page documenting an element type.
            ElementType type = state.docGen.getElementType(href);
            // For an unknown href, an error is logged and neither the page nor the history
            // changes.
            if (type == null) {
                System.err.println("Internal error: " +
                    "don't find ElementType corresponding to " +
                    "HTML page named '" + href + "'");
                return;
            }

            go(type, fragment, pushCurrentHref, clearForwardStack);
        }
    }

    private void go(ElementType type, String fragment,
                    boolean pushCurrentHref, boolean clearForwardStack)
    {
        DocumentationGeneratorBase.PageInfo pi =
            new DocumentationGeneratorBase.PageInfo();
        // A failed generation is handled the same way, leaving page and history as they were.
        if (!state.docGen.generateElementPage(type, pi)) {
            System.err.println("Internal error: " +
                "cannot generate HTML page documenting ElementType " + type);
            return;
        }

        go(pi, fragment, pushCurrentHref, clearForwardStack);
    }

    private void go(DocumentationGeneratorBase.PageInfo pi, String fragment,
                    boolean pushCurrentHref, boolean clearForwardStack)
    {
        setTitle(pi.title);
        showHTML(pi.html);

        // Done after showHTML, which has already scrolled to the top.
        if (fragment != null) {
            htmlPane.scrollToReference(fragment);
        }

        // The recorded href keeps the fragment, so Back returns to the same anchor.
        String href;
        if (fragment == null) {
            href = pi.name;
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append(pi.name);
            buf.append('#');
            buf.append(fragment);

            href = buf.toString();
        }

        // An href equal to the current one is not pushed, so showing the same page again adds no
        // duplicate back entry.
        if (pushCurrentHref && state.currentHref != null &&
            !href.equals(state.currentHref)) {

            state.backStack.push(state.currentHref);
        }

        // A fresh navigation discards the forward history; Back and Forward pass false to keep it.
        if (clearForwardStack) {
            while (!state.forwardStack.empty()) {
                state.forwardStack.pop();
            }
        }

        state.currentHref = href;

        enableButtons();
    }

    /**
     * Per-document documentation generator and navigation history; the frame reads and writes its
     * fields directly.
     */
    private static final class State
    {
        public DocumentationGeneratorBase docGen;
        public String currentHref = null;
        /**
         * Raw stacks of href strings, each a page name with an optional "#fragment".
         */
        public Stack backStack = new Stack();
        public Stack forwardStack = new Stack();

        public State(DocumentType type, PreferredPrefix phrases)
        {
            // Any non-Schema type must be a DocumentTypeImpl, or this cast throws
            // ClassCastException.
            if (type instanceof Schema) {
                docGen = new DocumentationGenerator((Schema) type);
            } else {
                com.obdelio.xmledit.rng.doctype.DocumentationGenerator gen =
                    new com.obdelio.xmledit.rng.doctype.DocumentationGenerator(
                        (DocumentTypeImpl) type);
                gen.setAnnotated(true);

                docGen = gen;
            }

            // Meta information -> noise for our purpose.
            docGen.setContentMetaAdded(false);
            // Navigation bars -> noise for our purpose.
            docGen.setNavigationBars(0);
            // phrases may be null when the document's prefix map is not a PreferredPrefix.
            docGen.setPreferredPrefix(phrases);
        }

        public DocumentType getDocumentType()
        {
            // Delegates to the generator, so showContentModel resolves element types against the
            // same type the pages are generated from.
            return docGen.getDocumentType();
        }
    }
}
