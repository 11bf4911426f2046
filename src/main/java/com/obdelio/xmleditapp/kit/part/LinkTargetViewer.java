/*
 * Shows, in a modal dialog, the link targets of the active document's selected anchor set as a
 * tree: the root is the set's base location, its own anchors are the root's direct children, and
 * each other location is a child node holding its anchors. showLinkTargets fills the tree through
 * fillForm, getSelectedAnchorSet and populateTree, then shows the dialog. Selecting a node enables
 * the visit and copy buttons. Visiting closes the dialog and queues a Visitor, which opens or
 * activates the target document and later selects and scrolls to the anchor. Copying puts a URL,
 * relative URL, fragment or label on the clipboard, notifies the link pane's listeners and closes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.AnchorComparator;
import com.obdelio.xmleditapp.cmd.link.AnchorSet;
import com.obdelio.xmleditapp.cmd.link.LinkContext;
import com.obdelio.xmleditapp.cmd.link.LinkScheme;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The dialog is its own listener for buttons, popup menu items, tree selection and mouse clicks;
 * actionPerformed dispatches on the action command string.
 */
final class LinkTargetViewer
	extends JDialog 
	implements ActionListener, TreeSelectionListener, MouseListener
{
	private LinkPane linkPane;
	private Component dialogAnchor;

	private JTree anchorTree;
	private LinkTargetSearcher searcher;
	private JButton visitButton;
	private JButton copyButton;
	private JButton copyMenuButton;
	private JPopupMenu copyMenu;

	/**
	 * Set by fillForm from the anchor set being shown and handed to each Visitor, which needs it
	 * to find the anchor element in the opened document.
	 */
	private LinkScheme linkScheme;

	public LinkTargetViewer(LinkPane linkPane)
	{
		// Modal and owned by the frame that contains the link pane, so setVisible(true) blocks
		// until the dialog is hidden.
		super(AWTUtil.getFrame(linkPane), Msg.msg("LTV.title"), true);

		this.linkPane = linkPane;
		this.dialogAnchor = AWTUtil.getDialogAnchor(linkPane);

		// -----------------------------------------------------------

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Needed because the default close operation does nothing; window closing goes through
		// close() like Escape and the Close button.
		addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt)
				{
					close();
				}
			});

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// Cf. method close().
		contentPane.registerKeyboardAction(
			this, "close", 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// -----------------------------------------------------------
		// Add components.
		// -----------------------------------------------------------

		anchorTree = new JTree();
		anchorTree.setEditable(false);
		anchorTree.setRootVisible(true);
		anchorTree.setShowsRootHandles(false);
		// A single click toggles a location node, while a double click is handled by mouseClicked
		// as a visit.
		anchorTree.setToggleClickCount(1);
		// getSelectedObject reads a single selection path, so only one node may be selected.
		anchorTree.getSelectionModel().setSelectionMode(
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		anchorTree.setCellRenderer(new AnchorRenderer());

		anchorTree.addTreeSelectionListener(this);
		anchorTree.addMouseListener(this);

		// -----------------------------------------------------------

		final int inset = 5;
		GridBagConstraints c = new GridBagConstraints();

		JScrollPane scrollPane = new JScrollPane(anchorTree);
		scrollPane.setPreferredSize(new Dimension(500, 500));
		c.gridx = 0;
		c.gridy = 0;
		// Spans the four cells of the button row below: visit, the copy panel, help and close.
		c.gridwidth = 4;
		c.fill = GridBagConstraints.BOTH; // horizontal and vertical
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets.top = inset;
		c.insets.left = inset;
		c.insets.right = inset;
		contentPane.add(scrollPane, c);

		// Finds anchors in the tree by label or description.
		searcher = new LinkTargetSearcher(anchorTree);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0.0;
		contentPane.add(searcher, c);

		// -----------------------------------------------------------

		String text = Msg.msg("LTV.visit");
		visitButton = new JButton(DialogUtil.buttonLabel(text));
		DialogUtil.setMnemonic(visitButton, text);
		visitButton.setToolTipText(DialogUtil.multiLineToHTML(
			Msg.msg("LTV.visitToolTip")));
		visitButton.setActionCommand("visit");
		visitButton.addActionListener(this);
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets.top = 2*inset;
		c.insets.right = 0;
		c.insets.bottom = inset;
		contentPane.add(visitButton, c);

		// -----------------------------------------------------------

		JPanel panel = new JPanel(new GridBagLayout());
		c.gridx++;
		contentPane.add(panel, c);

		// -----------------------------------------------------------

		JButton helpButton = new JButton();
		DialogUtil.setHelpText(helpButton);
		DialogUtil.setHelpButton(helpButton, 
			"com.obdelio.xmleditapp.kit.part.LinkTargetViewer");
		c.gridx++;
		contentPane.add(helpButton, c);

		// -----------------------------------------------------------

		JButton closeButton = new JButton();
		DialogUtil.setCloseText(closeButton);
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		c.gridx++;
		c.insets.right = inset;
		contentPane.add(closeButton, c);

		// -----------------------------------------------------------

		c = new GridBagConstraints();

		text = Msg.msg("LTV.copy");
		copyButton = new JButton(DialogUtil.buttonLabel(text));
		DialogUtil.setMnemonic(copyButton, text);
		copyButton.setToolTipText(Msg.msg("LTV.copyToolTip"));
		copyButton.setActionCommand("copy");
		copyButton.addActionListener(this);
		c.gridx = 0;
		c.gridy = 0;
		panel.add(copyButton, c);

		copyMenuButton = new JButton(
			new ImageIcon(LinkTargetViewer.class.getResource(
				"combo.png")));
		DialogUtil.setIconic(copyMenuButton);
		copyMenuButton.setActionCommand("copyMenu");
		copyMenuButton.addActionListener(this);
		c.gridx++;
		// Stretches the arrow button to the height of the copy button beside it.
		c.fill = GridBagConstraints.VERTICAL;
		c.insets.left = 1;
		panel.add(copyMenuButton, c);

		// -----------------------------------------------------------

		pack();
		setResizable(true);
	}

	/**
	 * URL nodes are drawn as a short label of at most 60 (the limit passed to
	 * URLUtil.toShortLabel), anchors as their label, followed by the quoted description when there
	 * is one; non-leaf rows are bold.
	 */
	private static final class AnchorRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * Both fonts are derived once, on the first render, from the font of the component the
		 * superclass returns.
		 */
		private Font boldFont;
		private Font normalFont;

		public AnchorRenderer()
		{
 			ImageIcon folderIcon = new ImageIcon(StockImage.get("file"));
			setOpenIcon(folderIcon);
			setClosedIcon(folderIcon);
			setLeafIcon(new ImageIcon(StockImage.get("left-target")));
		}

		public Component getTreeCellRendererComponent(
			JTree tree, Object value, boolean selected, boolean expanded, 
			boolean leaf, int row, boolean withFocus) 
		{
			Object userObject = 
				((DefaultMutableTreeNode) value).getUserObject();

			if (userObject instanceof URL)
			{
				URL location = (URL) userObject;
				value = URLUtil.toShortLabel(location, 60);
			}
			else if (userObject instanceof Anchor)
			{
				Anchor anchor = (Anchor) userObject;
				String description = anchor.getDescription();

				if (description == null)
				{
					value = anchor.getLabel();
				}
				else
				{
					// E.g. label intro with description Introduction renders as intro, four
					// non-breaking spaces, then "Introduction" in double quotes.
					StringBuilder b = new StringBuilder();

					b.append(anchor.getLabel());
					
					b.append('\u00a0'); // 4 nbsp's
					b.append('\u00a0');
					b.append('\u00a0');
					b.append('\u00a0');

					b.append('\"');
					b.append(description);
					b.append('\"');

					value = b.toString();
				}
			}

			Component c = super.getTreeCellRendererComponent(
				tree, value, selected, expanded, leaf, row, withFocus);

			if (boldFont == null)
			{
				normalFont = c.getFont();
				boldFont = new Font(normalFont.getFamily(), Font.BOLD,
					normalFont.getSize());
			}

			// Non-leaf nodes are rendered in bold.
			c.setFont(leaf ? normalFont : boldFont);

			return c;
		}
	}

	/**
	 * Enables the three buttons only while a node is selected; fillForm disables them when the
	 * tree is refilled.
	 */
	public void valueChanged(TreeSelectionEvent evt)
	{
		boolean nodesAreSelected = (anchorTree.getSelectionCount() > 0);

		visitButton.setEnabled(nodesAreSelected);
		copyButton.setEnabled(nodesAreSelected);
		copyMenuButton.setEnabled(nodesAreSelected);
	}

	public void mouseClicked(MouseEvent e)
	{
		// Shift held during the double click opens the target read-only.
		if (e.getClickCount() == 2) // double click
			visit(((e.getModifiers() & InputEvent.SHIFT_MASK) != 0));
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	// Implementation of java.awt.ActionListener.

	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();

		if ("visit".equals(command))
		{
			visit(AppAction.wasShiftClick(event));
		}
		else if ("copy".equals(command))
		{
			copy(CopyOp.SELECTION);
		}
		else if ("copyMenu".equals(command))
		{
			copyMenu();
		}
		else if ("copyAbsoluteURL".equals(command))
		{
			copy(CopyOp.ABSOLUTE_URL);
		}
		else if ("copyRelativeURL".equals(command))
		{
			copy(CopyOp.RELATIVE_URL);
		}
		else if ("copyFragment".equals(command))
		{
			copy(CopyOp.FRAGMENT);
		}
		else if ("close".equals(command))
		{
			close();
		}
	}

	private enum CopyOp {ABSOLUTE_URL, RELATIVE_URL, FRAGMENT, SELECTION};

	/**
	 * The popup is built once and reused; item 2 is copyFragment, enabled only for an anchor
	 * because a plain URL node has no label to make a fragment from.
	 */
	private void copyMenu()
	{
		Object target = getSelectedObject();
		if (target == null)
			return;

		if (copyMenu == null)
		{
			copyMenu = new JPopupMenu();

			final String[] commands = new String[] {
				"copyAbsoluteURL", "copyRelativeURL", "copyFragment"};
			for (int i = 0; i < commands.length; ++i)
			{
				JMenuItem menuItem = copyMenu.add(
					Msg.msg("LTV." + commands[i]));
				menuItem.addActionListener(this);
				menuItem.setActionCommand(commands[i]);
			}
		}

		copyMenu.getComponent(2).setEnabled(target instanceof Anchor);
		DialogUtil.showMenu(copyMenu, copyMenuButton);
	}

	/**
	 * Builds the text to copy from the selected node: a URL node gives only a location, an anchor
	 * gives its location and label.
	 */
	private void copy(CopyOp whatToCopy)
	{
		Object urlOrAnchor = getSelectedObject();
		if (urlOrAnchor == null)
			return;

		URL location = null;
		String label = null;

		if (urlOrAnchor instanceof URL)
		{
			location = (URL) urlOrAnchor;
		}
		else
		{
			Anchor anchor = (Anchor) urlOrAnchor;
			location = anchor.getLocation();
			label = anchor.getLabel();
		}

		String s = null;

		switch (whatToCopy)
		{
			// The location's external form, plus '#' and the label quoted by
			// URIComponent.quoteFragment when an anchor is selected.
			case ABSOLUTE_URL :
				s = location.toExternalForm();
				if (label != null)
					s += '#' + URIComponent.quoteFragment(label);
				break;

			// Relative to the active document's source URL; when there is no active document or it
			// has no source URL, the absolute form is used instead.
			case RELATIVE_URL :
				URL context = null;
				Document doc = linkPane.getApp().getActiveDocument();
				if (doc != null)
				{
					context = doc.getSourceURL();
				}

				if (context == null)
					s = location.toExternalForm();
				else
					s = URLUtil.getRawRelativePath(location, context);

				if (label != null)
					s += '#' + URIComponent.quoteFragment(label);
				break;

			// For a URL node s stays null, so nothing is copied and the dialog stays open.
			case FRAGMENT :
				if (label != null)
					s = '#' + URIComponent.quoteFragment(label);
				break;

			case SELECTION :
				// Either the label or the URL.
				if (label != null)
					s = label;
				else
					s = location.toExternalForm();
				break;
		}
	
		// Only a non-null result reaches the clipboard, notifies the link pane and closes the
		// dialog.
		if (s != null)
		{
			Clipboard.put(this, s);

			linkPane.notifyContextChangeListeners();

			setVisible(false);
			dispose();
		}
	}

	/**
	 * Returns the selected node's user object: a URL for the root or a location node, an Anchor
	 * for a leaf, or null when nothing is selected.
	 */
	private Object getSelectedObject()
	{
		Object object = null;

		TreePath path = anchorTree.getSelectionPath();
		if (path != null)
		{
			DefaultMutableTreeNode node = 
				(DefaultMutableTreeNode) path.getLastPathComponent();
			object = node.getUserObject();
		}

		return object;
	}

	/**
	 * The dialog is disposed first and the visit runs on a later event so the opened document is
	 * not shown beneath a modal dialog still being closed.
	 */
	private void visit(boolean readOnly)
	{
		Object urlOrAnchor = getSelectedObject();
		if (urlOrAnchor == null)
			return;

		// Close this target browser but visit the target later.

		SwingUtilities.invokeLater(
			new Visitor(linkPane.getApp(), urlOrAnchor, linkScheme,
				readOnly));

		setVisible(false);
		dispose();
	}

	/**
	 * run opens or activates the document and stores it in doc; a one-shot timer then calls
	 * actionPerformed, which reads doc to select and scroll to the anchor.
	 */
	private static final class Visitor
		implements ActionListener, Runnable
	{
		private App app;

		// In any case.
		private URL docURL;

		// Only when an anchor was selected.
		private Anchor anchor;
		private LinkScheme linkScheme;

		private boolean readOnly;

		/**
		 * Set by run and read by the timer callback; stays null when opening did not yield a
		 * Document.
		 */
		private Document doc;

		public Visitor(App app, Object urlOrAnchor,
			LinkScheme linkScheme, boolean readOnly)
		{
			this.app = app;

			if (urlOrAnchor instanceof Anchor)
			{
				anchor = (Anchor) urlOrAnchor;
				docURL = anchor.getLocation();
			}
			else
			{
				docURL = (URL) urlOrAnchor;
			}

			this.linkScheme = linkScheme;
			this.readOnly = readOnly;
		}

		public void run()
		{
			OpenAction openAction = null;

			// When the application has no openAction of type OpenAction, run does nothing, and no
			// timer starts.
			AppAction action = app.getAction("openAction");
			if ((action != null) && (action instanceof OpenAction))
			{
				openAction = (OpenAction) action;
			}

			if (openAction != null)
			{
				app.waitCursor(true);
				try
				{
					// A document which is already opened is just activated.
					OpenedDocument opened =
					    app.getOpenedDocument(URLUtil.setFragment(docURL, null));
					Object result;
					if (opened != null)
					{
						app.setActiveOpenedDocument(opened);
						result = opened.getDocument();
					}
					else
						result = openAction.doExec(docURL, readOnly);
					// A null or non-Document result leaves doc null, and the timer callback then
					// only focuses the view.
					if ((result != null) && (result instanceof Document))
						doc = (Document) result;
				}
				finally
				{
					app.waitCursor(false);
				}

				// Give the opened document time to be displayed.
				Timer timer = new Timer(250, this);
				timer.setRepeats(false);
				timer.start();
			}
		}

		// Invoked by the above Swing timer.
		public void actionPerformed(ActionEvent event)
		{
			DocumentView docView = app.getActiveDocumentView();
			if (docView != null)
			{
				if ((anchor != null) && (doc != null))
				{
					// The anchor is focused only if the active view still shows the document
					// opened by run.
					if (docView.getDocument() == doc)
					{
						// Focus the target anchor.

						Element e = linkScheme.findAnchor(doc, anchor);

						if (e != null)
						{
							docView.selectNode(e);
							docView.ensureViewIsExpanded(e);
				
							Rectangle r = docView.modelToView(e);
							if (r != null)
							{
								// Scroll the viewport if necessary to make
								// this rectangle visible.
								docView.makeRectangleTopVisible(r);
							}
						}
					}
				}

				// Focus goes to the view even for a URL target or when the anchor element was not
				// found.
				docView.requestFocus();
			}
		}
	}

	private void close()
	{
		setVisible(false);
		dispose();
	}

	/**
	 * Fills the tree before pack so the dialog is sized to its content; setVisible comes last
	 * because it blocks until the modal dialog is closed.
	 */
	public void showLinkTargets()
	{
		App app = linkPane.getApp();
		app.waitCursor(true);
		try
		{
			fillForm();
		}
		finally
		{
                        app.waitCursor(false);
		}

		// Enter triggers Visit, which does nothing until a node is selected.
		getRootPane().setDefaultButton(visitButton);

		pack();
		setLocationRelativeTo(dialogAnchor);
		anchorTree.requestFocus();
		setVisible(true);
	}

	/**
	 * With no anchor set it returns early, leaving the previous tree, linkScheme and button states
	 * untouched.
	 */
	private void fillForm()
	{
		AnchorSet anchors = getSelectedAnchorSet();
		if (anchors == null)
			return;

		linkScheme = anchors.linkScheme;
		populateTree(anchors);
		expandTree(anchorTree);
		searcher.reset();
		// Scrolls to the root row after expansion so the list starts at its top.
		anchorTree.scrollRowToVisible(0);

		visitButton.setEnabled(false);
		copyButton.setEnabled(false);
		copyMenuButton.setEnabled(false);
	}

	/**
	 * Null when there is no active document or it has no LinkContext property; otherwise the
	 * context's selected set for that document.
	 */
	private AnchorSet getSelectedAnchorSet()
	{
		Document doc = linkPane.getApp().getActiveDocument();
		if (doc == null)
			return null;

		LinkContext context = 
			(LinkContext) doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
		if (context == null)
			return null;

		return context.getSelectedAnchorSet(doc, true);
	}

	/**
	 * E.g. base a.xml with anchors in a.xml and b.xml gives root a.xml with a.xml's anchors
	 * directly under it, then a b.xml node holding b.xml's anchors; other locations follow
	 * URLUtil.COMPARATOR order.
	 */
	private void populateTree(AnchorSet anchors)
	{
		URL baseLocation = anchors.location;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(baseLocation);

		TreeMap<URL, Anchor[]> urlToAnchors = mapURLToAnchors(anchors);

		// Anchors of the base location come first.

		Anchor[] allAnchorsOfAFile = urlToAnchors.get(baseLocation);
		if (allAnchorsOfAFile != null)
			addAnchors(root, allAnchorsOfAFile);

		// Then anchors in the others docs.

		for (Map.Entry<URL, Anchor[]> entry : urlToAnchors.entrySet())
		{
			URL location = entry.getKey();
	
			// Skipped because its anchors were already added directly under the root.
			if (location.equals(baseLocation))
				continue;

			DefaultMutableTreeNode node = new DefaultMutableTreeNode(location);
			root.add(node);

			allAnchorsOfAFile = entry.getValue();
			addAnchors(node, allAnchorsOfAFile);
		}

		anchorTree.setModel(new DefaultTreeModel(root));
	}

	/**
	 * Sorts the given array in place with AnchorComparator before adding one leaf per anchor; an
	 * array of zero or one needs no sort.
	 */
	private static final void addAnchors(
		DefaultMutableTreeNode node, Anchor[] anchors)
	{
		int n = anchors.length;

		if (n > 1)
			Arrays.sort(anchors, AnchorComparator.INSTANCE);

		for (int i = 0; i < n; ++i)
		{
			node.add(new DefaultMutableTreeNode(anchors[i]));
		}
	}

	// Groups the anchors of the given AnchorSet by location, locations
	// being ordered by URLUtil.COMPARATOR.
	private static final TreeMap<URL, Anchor[]> mapURLToAnchors(
		AnchorSet anchors)
	{
		TreeMap<URL, Anchor[]> urlToAnchors = 
			new TreeMap<URL, Anchor[]>(URLUtil.COMPARATOR);

		Anchor[] all = anchors.getAnchors();

		for (final Anchor anchor : all)
		{
			URL location = anchor.getLocation();

			Anchor[] allAnchorsOfAFile = urlToAnchors.get(location);
			if (allAnchorsOfAFile == null)
			{
				allAnchorsOfAFile = new Anchor[] {anchor};
			}
			else
			{
				// A one-element array is replaced by a longer one for each further anchor, so the
				// map entry is put again with the returned array.
				allAnchorsOfAFile = ArrayUtil.append(allAnchorsOfAFile, 
					anchor);
			}

			urlToAnchors.put(location, allAnchorsOfAFile);
		}

		return urlToAnchors;
	}

	/**
	 * getRowCount is read on each pass, so rows revealed by expanding earlier rows are expanded
	 * too and the whole tree ends up open.
	 */
	private static final void expandTree(JTree tree)
	{
		for (int i = 0; i < tree.getRowCount(); ++i)
		{
			tree.expandRow(i);
		}
	}
}
