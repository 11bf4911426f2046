/*
 * Provides a find bar for a tree of anchors. Typing in the text field selects the first node whose
 * Anchor label or description contains the trimmed text. The previous and next buttons, or
 * Shift+Enter and Enter, move the selection to the preceding or following match. The tree walk is
 * split into forward helpers (find, findFrom, findAfter) and backward helpers (findBackwards,
 * findBackwardsFrom, findBefore) that call one another recursively, and the tree's own selection
 * serves as the search position. Besides the widgets, the only state kept is whether the field
 * currently shows the not-found colors.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.CharSequenceUtil;
import com.obdelio.xmleditapp.cmd.link.Anchor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Keymap;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

final class LinkTargetSearcher extends JPanel 
    implements ActionListener, DocumentListener
{
    private JTree anchorTree;
    private JTextField findField;
    private JButton previousButton;
    private JButton nextButton;

    /**
     * True while the field shows the error colors, so setNotFound only swaps colors on a real
     * change.
     */
    private boolean findFieldError;
    private Color errorBackground;
    private Color errorForeground;
    /**
     * Captured at the end of the constructor, before any error coloring, so setNotFound can
     * restore the field's original colors.
     */
    private Color normalBackground;
    private Color normalForeground;

    public LinkTargetSearcher(JTree anchorTree)
    {
 	super(new GridBagLayout());
	this.anchorTree = anchorTree;

	setBorder(BorderFactory.createEtchedBorder());
 
	GridBagConstraints c = new GridBagConstraints();
	// Each cell gets a 5-pixel gap on top, left and bottom. The right inset is added only for the
	// last button, so neighbouring cells are separated by a single left inset.
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.bottom = 5;

	// 1st line: [label](findField)(previousButton)(nextButton)

	String find = Msg.msg("LTS.find");
	JLabel findLabel = new JLabel(DialogUtil.buttonLabel(find));
	DialogUtil.setDisplayedMnemonic(findLabel, find);

	c.gridx = 0;
	c.gridy = 0;
	add(findLabel, c);

	findField = new JTextField(20);

	c.gridx++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;

	findField.setActionCommand("find");
	findField.addActionListener(this);
	add(findField, c);

	findLabel.setLabelFor(findField);

	// A new keymap whose parent is the field's current one keeps the existing bindings, while
	// Enter and Shift+Enter are redirected to forward and backward search.
	Keymap keymap = JTextField.addKeymap(null, findField.getKeymap());
	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
		new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
		    find(false);
		}
	    });
       	keymap.addActionForKeyStroke(
	    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK),
		new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
		    find(true);
		}
	    });
	findField.setKeymap(keymap);

	// Every insertion or removal of text reruns the incremental search in searchChanged.
	findField.getDocument().addDocumentListener(this);

	String previous = Msg.msg("LTS.previous");
	previousButton = new JButton(DialogUtil.buttonLabel(previous));
	DialogUtil.setMnemonic(previousButton, previous);

	ImageIcon icon = new ImageIcon(
	    LinkTargetSearcher.class.getResource("previousAnchor.png"));
	previousButton.setIcon(icon);

	previousButton.setActionCommand("findPrevious");
	previousButton.addActionListener(this);

	c.gridx++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0;
	add(previousButton, c);

	String next = Msg.msg("LTS.next");
	nextButton = new JButton(DialogUtil.buttonLabel(next));
	DialogUtil.setMnemonic(nextButton, next);

	icon = new ImageIcon(
	    LinkTargetSearcher.class.getResource("nextAnchor.png"));
	nextButton.setIcon(icon);

	nextButton.setActionCommand("findNext");
	nextButton.addActionListener(this);

	c.gridx++;
	c.insets.right = 5;
	add(nextButton, c);

	errorBackground = Color.red;
	errorForeground = Color.black;

	normalBackground = findField.getBackground();
	normalForeground = findField.getForeground();
    }

    public void insertUpdate(DocumentEvent e)
    {
	searchChanged();
    }
    
    public void removeUpdate(DocumentEvent e)
    {
	searchChanged();
    }

    /**
     * Attribute changes leave the text unchanged, so there is nothing to search again.
     */
    public void changedUpdate(DocumentEvent e)
    {
    }

    public void actionPerformed(ActionEvent event)
    {
	String action = event.getActionCommand();

	if ("findPrevious".equals(action)) {
	    find(true);
	} else if ("findNext".equals(action)) {
	    find(false);
	} 
    }

    /**
     * Runs after each text edit. The error colors are cleared first, and the current selection is
     * kept if it still matches the new text; otherwise a forward search starts from it. For
     * example, with an anchor labelled "abc" selected, extending "ab" to "abc" keeps it selected,
     * while "abx" searches onward.
     */
    private void searchChanged()
    {
	setNotFound(false);
       
	String search;
	boolean enabled;
	    
	search = findField.getText().trim();
	    
	// Empty or blank text clears the selection and scrolls back to the first row, so the next
	// search starts from row 0.
	if (search.length() == 0) {
	    enabled = false;

	    anchorTree.clearSelection();
	    anchorTree.scrollRowToVisible(0);
	} else {
	    enabled = true;

	    boolean find = true;
	   
	    TreePath path = anchorTree.getSelectionPath();

	    if (path != null) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
		    path.getLastPathComponent();

		if (match(node, search, search.length())) {
		    find = false;
		    anchorTree.scrollPathToVisible(path);
		}
	    }
		
	    if (find) {
		find(false);
	    }
	}
	
	// Both buttons are always switched together, so the previous button's state stands for both,
	// and setEnabled is called only on a change.
	if (previousButton.isEnabled() != enabled) {
	    previousButton.setEnabled(enabled);
	    nextButton.setEnabled(enabled);
	}
    }

    private void setNotFound(boolean notFound)
    {
	if (notFound) {
	    if (!findFieldError) {
		findFieldError = true;

		findField.setBackground(errorBackground);
		findField.setForeground(errorForeground);
	    }
	} else {
	    if (findFieldError) {
		findFieldError = false;

		findField.setBackground(normalBackground);
		findField.setForeground(normalForeground);
	    }
	}
    }

    /**
     * Only nodes whose user object is an Anchor can match, and a non-null label or description
     * containing the search text is enough.
     */
    private static boolean match(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	Object object = node.getUserObject();

	if (object != null && object instanceof Anchor) {
	    Anchor anchor = (Anchor) object;

	    String label = anchor.getLabel();

	    if (label != null) {
		if (CharSequenceUtil.indexOf(
                    label, search, 0, true) >= 0) { 
		    return true;
		}
	    }

	    String description = anchor.getDescription();

	    if (description != null) {
		if (CharSequenceUtil.indexOf(
                    description, search, 0, true) >= 0) { 
		    return true;
		}
	    }
	}

	return false;
    }

    private void find(boolean previous)
    {
	String search = findField.getText().trim();
	int searchLength = search.length();

	if (searchLength == 0) {
	    return;
	}

	TreePath path = anchorTree.getSelectionPath();

	// With nothing selected, the search starts at the node in row 0. If the tree shows no rows,
	// there is no start, and the field keeps its colors.
	if (path == null) {
	    path = anchorTree.getPathForRow(0);

	    if (path == null) {
		return;
	    }
	}

	DefaultMutableTreeNode node = (DefaultMutableTreeNode)
	    path.getLastPathComponent();
	DefaultMutableTreeNode next = null;
	
	// A selected Anchor node is the current match, so the search starts past it and its subtree. A
	// node holding any other object is examined first, together with its subtree.
	if (previous) {
	    Object object = node.getUserObject();

	    if (object instanceof Anchor) {
		next = findBefore(node, search, searchLength);
	    } else {
		next = findBackwardsFrom(node, search, searchLength);
	    }
	} else {
	    Object object = node.getUserObject();

	    if (object instanceof Anchor) {
		next = findAfter(node, search, searchLength);
	    } else {
		next = findFrom(node, search, searchLength);
	    }
	}
	
	// No match leaves the selection where it is and turns the field red. There is no wrap-around,
	// because the helpers stop at the root.
	if (next == null) {
	    setNotFound(true);
	} else {
	    setNotFound(false);

	    path = new TreePath(next.getPath());
	    anchorTree.setSelectionPath(path);
	    anchorTree.scrollPathToVisible(path);
	}
    }
    
    // Search the previous siblings, then the previous siblings of the
    // ancestors.
    private static DefaultMutableTreeNode findBefore(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	// The root has nothing before it, so a search from it ends at once.
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();

	if (parent == null) {
	    return null;
	}
	
	DefaultMutableTreeNode sibling = node.getPreviousSibling();

	while (sibling != null) {
	    DefaultMutableTreeNode next = 
		findBackwards(sibling, search, searchLength);

	    if (next != null) {
		return next;
	    }

	    sibling = sibling.getPreviousSibling();
	}

	// Climbs one level per pass. When the current parent has a previous sibling, the search
	// continues backward from there, and findBackwardsFrom repeats the climb if that sibling's
	// subtree holds no match. The loop stops below the root.
	while (true) {
	    DefaultMutableTreeNode ancestor = (DefaultMutableTreeNode)
		parent.getParent();

	    if (ancestor == null) {
		break;
	    }

	    sibling = parent.getPreviousSibling();

	    if (sibling != null) {
		return findBackwardsFrom(sibling, search, searchLength);
	    }

	    parent = ancestor;
	}

	return null;
    }

    /**
     * Searches the node and its subtree, then everything findBefore reaches from it.
     */
    private static DefaultMutableTreeNode findBackwardsFrom(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	DefaultMutableTreeNode next = findBackwards(node, search, searchLength);

	if (next == null) {
	    next = findBefore(node, search, searchLength);
	}

	return next;
    }

    // Match this node first, then its subtree, last child first.
    private static DefaultMutableTreeNode findBackwards(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	if (match(node, search, searchLength)) {
	    return node;
	}

	int n = node.getChildCount();

	if (n > 0) {
	    DefaultMutableTreeNode next = null;
	
	    for (int i = n - 1; i >= 0; --i) {
		next = findBackwards(
		    (DefaultMutableTreeNode) node.getChildAt(i), 
		    search, searchLength);

		if (next != null) {
		    break;
		}
	    }

	    return next;
	}

	return null;
    }
    
    // Search the next siblings, then the next siblings of the ancestors.
    private static DefaultMutableTreeNode findAfter(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();

	if (parent == null) {
	    return null;
	}
	
	DefaultMutableTreeNode sibling = node.getNextSibling();

	while (sibling != null) {
	    DefaultMutableTreeNode next = find(sibling, search, searchLength);

	    if (next != null) {
		return next;
	    }

	    sibling = sibling.getNextSibling();
	}

	// Same climb as in findBefore, going forward. The first next sibling found above the node
	// takes over through findFrom, which keeps climbing when that sibling's subtree has no match.
	while (true) {
	    DefaultMutableTreeNode ancestor = (DefaultMutableTreeNode)
		parent.getParent();

	    if (ancestor == null) {
		break;
	    }
	    
	    sibling = parent.getNextSibling();

	    if (sibling != null) {		
		return findFrom(sibling, search, searchLength);
	    }

	    parent = ancestor;
	}

	return null;
    }

    /**
     * Searches the node's own subtree first, then findAfter's range. For example, with anchors A
     * and B under the root and C a child of B, a forward search from a selected A calls find(B),
     * which returns B if it matches, else C if that matches, else null.
     */
    private static DefaultMutableTreeNode findFrom(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	DefaultMutableTreeNode next = find(node, search, searchLength);

	if (next == null) {
	    next = findAfter(node, search, searchLength);
	}

	return next;
    }

    // Match this node first, then its subtree, first child first.
    private static DefaultMutableTreeNode find(
	DefaultMutableTreeNode node, String search, int searchLength)
    {
	if (match(node, search, searchLength)) {
	    return node;
	}

	int n = node.getChildCount();

	// Depth-first pre-order: the first matching node in child order, at any depth, wins.
	if (n > 0) {
	    DefaultMutableTreeNode next = null;
	
	    for (int i = 0; i < n; ++i) {
		next = find(
		    (DefaultMutableTreeNode) node.getChildAt(i), 
		    search, searchLength);

		if (next != null) {
		    break;
		}
	    }
	    
	    return next;
	}

	return null;
    }

    /**
     * Clearing non-empty text fires a removal event, which clears the tree selection. The buttons
     * are disabled here as well, so the bar ends blank even when the field was already empty.
     */
    public void reset()
    {
	findField.setText("");
	setNotFound(false);

	previousButton.setEnabled(false);	    
	nextButton.setEnabled(false);
    }

    /**
     * Focus goes to the text field rather than the panel, so typing starts a search at once.
     */
    public void requestFocus()
    {
	findField.requestFocus();
    }
}
