/*
 * Shows generated HTML documentation for element types in a small browser window with back,
 * forward, index and close buttons. Navigation state is kept per document as a State cached under
 * a document property, so switching documents restores each document's own history: its
 * documentation generator, the current href and the back and forward stacks. showContentModel
 * picks or builds that State, then opens an element page or the index. Link clicks and button
 * presses pass through the three go overloads, which turn an href into a page, render it and
 * update the history stacks. Closing only hides the window, so the same frame and its history are
 * reused.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.DocumentationGeneratorBase;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ImageResource;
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
import java.net.URL;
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

public class ShowContentModelFrame extends JFrame
   implements ActionListener, HyperlinkListener
{
   /**
    * Document property key under which each document's State is cached; getState reads it first
    * and builds a new State only when it is absent.
    */
   private static final String STATE_PROPERTY =
      "com.obdelio.xmleditapp.command.ShowContentModelFrame.STATE_PROPERTY";

   private JButton backButton;
   private JButton forwardButton;
   private JButton indexButton;

   private JEditorPane htmlPane;

   /**
    * State of the document whose documentation is shown, or null when that document has no
    * constrained document type; enableButtons disables back, forward and index while it is null.
    */
   private State state = null;

   public ShowContentModelFrame()
   {
      super("");

      setIconImage(ImageResource.get(ShowContentModelFrame.class, 
            "showContentModel.gif"));

      // Closing goes through close(), which only hides the frame, so its content and state survive
      // for the next showContentModel call.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               close();
            }
         });

      JPanel contentPane = (JPanel) getContentPane();
      contentPane.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets.top = 5;
      gbc.insets.left = 5;
      gbc.anchor = GridBagConstraints.WEST;

      URL url = 
         ShowContentModelFrame.class.getResource("back.gif");
      backButton = new JButton(new ImageIcon(url));
      DialogUtil.setIconic(backButton);
      backButton.setToolTipText(Msg.msg("SCMF.back"));
      backButton.setActionCommand("back");
      backButton.addActionListener(this);

      gbc.gridx = 0;
      gbc.gridy = 0;
      contentPane.add(backButton, gbc);

      url = ShowContentModelFrame.class.getResource("forward.gif");
      forwardButton = new JButton(new ImageIcon(url));
      DialogUtil.setIconic(forwardButton);
      forwardButton.setToolTipText(Msg.msg("SCMF.forward"));
      forwardButton.setActionCommand("forward");
      forwardButton.addActionListener(this);

      gbc.gridx++;
      contentPane.add(forwardButton, gbc);

      url = ShowContentModelFrame.class.getResource("index.gif");
      indexButton = new JButton(new ImageIcon(url));
      DialogUtil.setIconic(indexButton);
      indexButton.setToolTipText(Msg.msg("SCMF.index"));
      indexButton.setActionCommand("index");
      indexButton.addActionListener(this);

      gbc.gridx++;
      // The wider left inset separates the index button from the back/forward pair.
      gbc.insets.left = 15;
      contentPane.add(indexButton, gbc);

      url = ShowContentModelFrame.class.getResource("close.gif");
      JButton button = new JButton(new ImageIcon(url));
      DialogUtil.setIconic(button);
      button.setToolTipText(DialogUtil.buttonLabel(Msg.msg("close")));
      button.setActionCommand("close");
      button.addActionListener(this);

      gbc.gridx++;
      gbc.insets.left = 15;
      gbc.insets.right = 5;
      gbc.anchor = GridBagConstraints.EAST;
      contentPane.add(button, gbc);

      htmlPane = new JEditorPane();
      HTMLEditorKit kit = 
         (HTMLEditorKit) htmlPane.getEditorKitForContentType("text/html");
      // Sets the default body font for pages rendered with this kit.
      kit.getStyleSheet().addRule("body { font-family: sans-serif; " + 
                                  "font-size: 12pt; }");
      htmlPane.setEditorKit(kit);
      htmlPane.setEditable(false);
      htmlPane.addHyperlinkListener(this);

      JScrollPane scroller = new JScrollPane(htmlPane);
      FontMetrics fm = htmlPane.getFontMetrics(htmlPane.getFont());
      // The preferred viewport is 81 characters wide and 30 lines tall in the pane's font, e.g. an
      // 8-pixel 'x' and 16-pixel lines give 648 by 480 pixels.
      scroller.setPreferredSize(
         new Dimension(81 * fm.charWidth('x'), 30 * fm.getHeight()));

      gbc.gridx = 0;
      gbc.gridy++;
      // The scroller spans all four button columns on the second row and receives the extra space
      // when the frame is resized.
      gbc.gridwidth = 4;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0f;
      gbc.weighty = 1.0f;
      gbc.insets.left = 5;
      gbc.insets.bottom = 5;
      gbc.anchor = GridBagConstraints.WEST;
      contentPane.add(scroller, gbc);

      pack();
      setResizable(true);
   }

   public void showContentModel(Element element)
   {
      // An iconified frame is restored first, so a repeated request actually brings the window
      // back up.
      if (getState() == JFrame.ICONIFIED)
         setState(JFrame.NORMAL);
      setVisible(true);

      State oldState = state;
      state = getState(element);
                          
      // When the element belongs to a different document, or no State was shown before, the pane
      // is blanked and the buttons are reset before the new page is drawn.
      if (oldState == null || state != oldState)
      {
         showText(null);
         enableButtons();
      }
         
      // With no constrained document type, the window stays open with an empty page and every
      // button disabled.
      if (state == null)
      {
         return;
      }
         
      ElementType elemType = 
         state.getDocumentType().getElementType(element);
      // Elements without a known element type fall back to the index page. Otherwise the element's
      // page is shown like a followed link: it is recorded in back history and forward history is
      // discarded.
      if (elemType == null)
         index();
      else
         go(elemType, null, true, true);
   }

   /**
    * Returns the document's cached State, building and caching one on first use. It returns null
    * when the element is not in a document or the type is not constrained, and nothing is cached
    * then, so the check repeats on the next call.
    */
   private State getState(Element element)
   {
      Document doc = element.getDocument();
      if (doc == null)
         return null;

      State state = 
         (State) doc.getProperty(ShowContentModelFrame.STATE_PROPERTY);
      if (state != null)
         return state;

      DocumentType docType = 
         (DocumentType) doc.getProperty("DOCUMENT_TYPE");
      if (!DocumentTypeUtil.isConstrainedDocumentType(docType))
         return null;
         
      PreferredPrefix preferredPrefix = null;

      NamespacePrefixMap map = (NamespacePrefixMap) 
         doc.getProperty("NAMESPACE_PREFIX_MAP");
      // The prefix map is used only when it also implements PreferredPrefix; otherwise the
      // generator receives null.
      if (map != null && map instanceof PreferredPrefix)
         preferredPrefix = (PreferredPrefix) map;

      state = new State(docType, preferredPrefix);
      doc.putProperty(ShowContentModelFrame.STATE_PROPERTY, state);

      return state;
   }

   /**
    * Shows plain text as an HTML page. The text is escaped so characters such as < or & appear
    * literally, and null shows an empty body.
    */
   private void showText(String text)
   {
      if (text == null)
         text = "";

      StringBuffer sb = new StringBuffer();

      sb.append("<html><body>");
      XMLUtil.escapeXML(text, sb);
      sb.append("</body></html>");

      String html = sb.toString();

      showHTML(html);
   }

   private void showHTML(String html)
   {
      try
      {
         // read replaces the whole document in the pane. A failure is reported on standard error
         // together with the offending page, and the method still scrolls to the top.
         htmlPane.read(new StringReader(html), null);
      }
      catch (IOException e)
      {
         System.err.println("Internal error: " + MiscUtil.reason(e));
         System.err.println("Cannot display this HTML page:");
         System.err.println("----------------------------------------");
         System.err.println(html);
         System.err.println("----------------------------------------");
      }

      // Scrolls to the top-left corner so each new page starts at its beginning.
      htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
   }

   private void enableButtons()
   {
      boolean enableIndex = false;
      boolean enableBack = false;
      boolean enableForward = false;

      if (state != null)
      {
         enableIndex = true;
         // Back and forward are enabled exactly when their stacks hold entries, and index whenever
         // a State exists.
         enableBack = state.backStack.size() > 0;
         enableForward = state.forwardStack.size() > 0;
      }

      indexButton.setEnabled(enableIndex);
      backButton.setEnabled(enableBack);
      forwardButton.setEnabled(enableForward);
   }

   // ------------------------------------------------------------------------
   // ActionListener
   // ------------------------------------------------------------------------

   public void actionPerformed(ActionEvent e)
   {
      String cmd = e.getActionCommand();

      if (cmd.equals("back"))
         back();
      else if (cmd.equals("forward"))
         forward();
      else if (cmd.equals("index"))
         index();
      else if (cmd.equals("close"))
         close();
   }

   private void back()
   {
      if (state.backStack.empty())
         return;

      // The page being left goes onto the forward stack, and the popped href is shown without
      // recording it or clearing forward history. Example: back [a], current b, forward [] becomes
      // back [], current a, forward [b].
      String href = (String) state.backStack.pop();
      if (state.currentHref != null)
         state.forwardStack.push(state.currentHref);

      go(href, false, false);
   }

   private void forward()
   {
      if (state.forwardStack.empty())
         return;

      String href = (String) state.forwardStack.pop();
      // addToBackStack is true, so go pushes the current href onto the back stack; the remaining
      // forward entries stay. Example: back [a], current b, forward [c] becomes back [a, b],
      // current c, forward [].
      go(href, true, false);
   }

   private void index()
   {
      DocumentationGeneratorBase.PageInfo pageInfo = 
         new DocumentationGeneratorBase.PageInfo();
      // The index is regenerated on every request and treated as a fresh navigation: the current
      // page goes onto the back stack and forward history is cleared.
      state.docGen.generateIndexPage(pageInfo);
      go(pageInfo, null, true, true);
   }

   /*package*/ final void close()
   {
      setVisible(false);
   }

   // ------------------------------------------------------------------------
   // HyperlinkListener
   // ------------------------------------------------------------------------

   public void hyperlinkUpdate(HyperlinkEvent e)
   {
      HyperlinkEvent.EventType type = e.getEventType();

      // Only activated links are handled; entering and leaving a link are ignored.
      if (type == HyperlinkEvent.EventType.ACTIVATED)
      {
         String href = e.getDescription();
         // A same-page link starting with '#' is prefixed with the current href as returned by
         // URIComponent.trimFragment.
         if (href.startsWith("#"))
            href = URIComponent.trimFragment(state.currentHref) + href;

         go(href, true, true);
      }
   }

   private void go(String href, boolean addToBackStack,
      boolean clearForwardStack)
   {
      String pageName = href;
      String fragment = null;

      // The href is split at its last '#'. 'index.html#ns' gives page 'index.html' and fragment
      // 'ns', while a trailing '#' leaves the fragment null, so 'x.html#' behaves like 'x.html'.
      int index = href.lastIndexOf('#');
      if (index >= 0)
      {
         pageName = href.substring(0, index);
         if (index+1 < href.length())
            fragment = href.substring(index+1);
      }

      // These two pages are generated on demand; any other page name must map to an element type
      // known to the generator.
      if (pageName.equals("index.html") || 
          pageName.equals("namespaces.html"))
      {
         DocumentationGeneratorBase.PageInfo pageInfo = 
            new DocumentationGeneratorBase.PageInfo();

         if (pageName.equals("index.html"))
            state.docGen.generateIndexPage(pageInfo);
         else
            state.docGen.generateNamespacesPage(pageInfo);

         go(pageInfo, fragment, addToBackStack, clearForwardStack);
      }
      else
      {
         ElementType eltype = state.docGen.getElementType(pageName);
         // An unknown page name is only reported on standard error; the displayed page and the
         // history stay unchanged.
         if (eltype == null)
         {
            System.err.println("Internal error: " + 
               "don't find ElementType corresponding to HTML page named '" +
               pageName + "'");
            return;
         }
         
         go(eltype, fragment, addToBackStack, clearForwardStack);
      }
   }

   private void go(ElementType eltype, String fragment,
      boolean addToBackStack, boolean clearForwardStack)
   {
      DocumentationGeneratorBase.PageInfo pageInfo = 
         new DocumentationGeneratorBase.PageInfo();
      // When generation fails, the error goes to standard error and nothing on screen or in the
      // history changes.
      if (!state.docGen.generateElementPage(eltype, pageInfo)) // Internal err.
      {
         System.err.println("Internal error: " + 
            "cannot generate HTML page documenting ElementType " + eltype);
         return;
      }

      go(pageInfo, fragment, addToBackStack, clearForwardStack);
   }

   private void go(DocumentationGeneratorBase.PageInfo pageInfo,
      String fragment, boolean addToBackStack, boolean clearForwardStack)
   {
      setTitle(pageInfo.title);
      showHTML(pageInfo.html);
      // Scrolling to the fragment must come after showHTML, which loads the page and resets the
      // view to the top.
      if (fragment != null)
         htmlPane.scrollToReference(fragment);

      String href;

      // The history key is the page name plus '#fragment' when a fragment is present, e.g.
      // 'foo.html' and 'bar' give 'foo.html#bar'.
      if (fragment == null)
      {
         href = pageInfo.name;
      }
      else
      {
         StringBuffer sb = new StringBuffer();
         sb.append(pageInfo.name);
         sb.append('#');
         sb.append(fragment);
         href = sb.toString();
      }

      if (addToBackStack)
      {
         // The current href is pushed only if it differs from the new one, so reopening the same
         // page stacks no duplicate. Nothing is pushed for the first page, when currentHref is
         // null.
         if (state.currentHref != null && !href.equals(state.currentHref))
            state.backStack.push(state.currentHref);
      }

      if (clearForwardStack)
      {
         while (!state.forwardStack.empty())
            state.forwardStack.pop();
      }

      // currentHref is updated only after the history pushes that read its old value, and then the
      // buttons are refreshed to match the stacks.
      state.currentHref = href;
      enableButtons();
   }
 
   /**
    * Per-document browsing state: a documentation generator configured for that document type,
    * plus navigation history whose stacks hold href strings.
    */
   private static final class State
   {
      public DocumentationGeneratorBase docGen;
      public String currentHref = null;
      public Stack backStack = new Stack();
      public Stack forwardStack = new Stack();

      public State(DocumentType docType, PreferredPrefix preferredPrefix)
      {
         // Schema document types get the xsd DocumentationGenerator; any other type gets the rng
         // DocumentationGenerator with annotations enabled.
         if (docType instanceof Schema)
         {
            docGen = new DocumentationGenerator();
         }
         else
         {
            com.obdelio.xmledit.rng.doctype.DocumentationGenerator rngDocGen =
               new com.obdelio.xmledit.rng.doctype.DocumentationGenerator();
            rngDocGen.setAnnotated(true);
            docGen = rngDocGen;
         }
         
         docGen.setContentMetaAdded(false);
         // Navigation bars are set to 0 here, since the frame's own toolbar provides back, forward
         // and index.
         docGen.setNavigationBars(0);
         docGen.setPreferredPrefix(preferredPrefix);
         docGen.initDocumentType(docType);
      }

      /**
       * showContentModel uses this document type to look up the ElementType of the element it was
       * given.
       */
      public DocumentType getDocumentType()
      {
         return docGen.getDocumentType();
      }
   }
}
