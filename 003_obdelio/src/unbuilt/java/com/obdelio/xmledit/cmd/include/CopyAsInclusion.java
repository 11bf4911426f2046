/*
 * Copies the selected sibling range, or the element around a collapsed caret, to the XML clipboard
 * as read-only copies tagged with an inclusion that points back to the source document. prepare
 * checks the selection and finds the first inclusion scheme that accepts the range, then stores
 * the nodes and the scheme in instance fields. doExecute must follow prepare: it formats and
 * copies those nodes, then clears the fields. formatInclusion builds the inclusion, may ask the
 * user to confirm an advanced XInclude, and serializes copies of the source nodes. Two static
 * flags control that confirmation, and the dialog itself rewrites them.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.xinclude.XInclude;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class CopyAsInclusion extends RecordableCommand {
	/**
	 * Default false. It is read by prepare and formatInclusion and overwritten by the confirm
	 * dialog, so every instance of the command shares it.
	 */
	private static boolean allowAdvancedXInclude = false;

	public static void setAllowAdvancedXInclude(boolean allow) {
		allowAdvancedXInclude = allow;
	}

	public static boolean getAllowAdvancedXInclude() {
		return allowAdvancedXInclude;
	}

	/**
	 * Default false. The confirm dialog is shown only when this flag and allowAdvancedXInclude are
	 * both true.
	 */
	private static boolean warnAboutAdvancedXInclude = false;

	/**
	 * If allowAdvancedXInclude is true, and this method is invoked with 
	 *  argument true, this command displays a confirm dialog when the user
	 *  decides to create an advanced XInclude. Otherwise (1) the 
	 *  confirm dialog isn't displayed and (2) if allowAdvancedXInclude
	 *  is false, advanced XInclude isn't allowed (an attempt to create
	 *  an advanced XInclude simply fails; CopyAsInclusion command isn't
	 *  executed in this case).
	 */
	public static void setWarnAboutAdvancedXInclude(boolean warn) {
		warnAboutAdvancedXInclude = warn;
	}

	public static boolean getWarnAboutAdvancedXInclude() {
		return warnAboutAdvancedXInclude;
	}

	public CopyAsInclusion() {
	}

	/**
	 * Returns true only when all of these hold: the document has a source URL and inclusion
	 * schemes, the selection gives a sibling range, no node in the range already belongs to an
	 * inclusion, and some scheme accepts the range. The fields are reset first so that a failed
	 * check never leaves an earlier range behind.
	 */
	public boolean prepare(DocumentView docView, String menuItemSpec, 
	int firstListIndex, int lastListIndex) {
		startNode = null;
		endNode = null;
		inclusionScheme = null;

		Document doc = docView.getDocument();
		if (doc == null || !doc.hasProperty(Constants.SOURCE_URL_PROPERTY)) {
			return false;
		}

		XInclusionScheme[] schemes = (XInclusionScheme[])
			doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

		if (schemes == null) {
			return false;
		}

		MarkManager markMgr = docView.getMarkManager();

		if (markMgr == null) {
			return false;
		}

		NodeMark mark = markMgr.getSelected();

		if (mark != null) {
			// With a single node selected, the range is that node alone.
			NodeMark mark2 = markMgr.getSelected2();
			if (mark2 == null) {
				mark2 = mark;
			}

			startNode = mark.getNode();
			endNode = mark2.getNode();
		} else {
			// No node selection: only an implicit element may be copied.

			TextLocation dot = markMgr.getDot();
			if (dot == null) {
				return false;
			}

			TextLocation mark2 = markMgr.getMark();

			// Accepted only when there is no mark, or when mark and dot sit at the same offset of
			// the same text node, which is a collapsed caret; a real text range is refused.
			if (mark2 == null || (mark2.getTextNode() == dot.getTextNode() && 
					mark2.getOffset() == dot.getOffset())) {
				if (!isImplicitElement(menuItemSpec)) {
					return false;
				}

				// The element enclosing the caret becomes a one-node range.
				Node selNode = dot.getTextNode().getParentElement();
				startNode = selNode;
				endNode = selNode;
			} else {
				return false;
			}
		}

		if (startNode != endNode) {
			// Make sure that startNode appears before endNode among siblings.

			boolean swap = true; 
			// Walks forward from startNode. If endNode is never reached, the two were picked in
			// reverse order: selecting C then A among siblings A, B, C gives start C and end A,
			// which is swapped to A and C.
			for (Node n = startNode; n != null; n = n.getNextSibling()) {
				if (n == endNode) {
					swap = false;
					break;
				}
			}

			if (swap) {
				Node tmp = startNode;
				startNode = endNode;
				endNode = tmp;
			}
		}

		// Refuse nodes which already belong to an existing inclusion.
		Node n = startNode;
		// Stops after endNode. If endNode is not a following sibling, the walk runs on to the last
		// sibling.
		while (n != null) {
			if (n.lookupInclusion() != null) {
				return false;
			}

			if (n == endNode) {
				break;
			}

			n = n.getNextSibling();
		}

		// Schemes are tried in their stored order, and the first SimpleInclusionScheme whose
		// createSimpleInclusion returns true is kept; other scheme types are skipped.
		for (int i = 0; i < schemes.length; ++i) {
			if (schemes[i] instanceof SimpleInclusionScheme) {
				SimpleInclusionScheme scheme = 
					(SimpleInclusionScheme) schemes[i];

				// Stays null for non-XInclude schemes. For an XInclude scheme it is FALSE when
				// advanced XIncludes are allowed and TRUE otherwise.
				Boolean advancedXInclude = null;
				if (scheme instanceof XIncludeScheme) {
					advancedXInclude =
						(allowAdvancedXInclude) ? Boolean.FALSE : Boolean.TRUE;
				}

				if (scheme.createSimpleInclusion(startNode, endNode, false, null,
						advancedXInclude, null)) {
					// Remember scheme here so that we don't have to try all of
					// them later on, in doExecute().
					inclusionScheme = scheme;
					return true;
				}
			}
		}

		return false;
	}

	private static final boolean isImplicitElement(String menuItemSpec) {
		return (menuItemSpec != null &&
			menuItemSpec.startsWith("[implicitElement]"));
	}

	/**
	 * Relies on the fields set by a successful prepare. Returns null on success and
	 * EXECUTION_FAILED when formatting yields no text, for example when the user declines the
	 * confirm dialog.
	 */
	protected Object doExecute(DocumentView docView, String menuItemSpec,
	int firstListIndex, int lastListIndex) {
		String text = formatInclusion(startNode, endNode, inclusionScheme, 
			false, null, true, docView.getPanel());

		// The fields are cleared before the result is checked, so both outcomes drop the
		// references to the document's nodes.
		startNode = null;
		endNode = null;
		inclusionScheme = null;

		if (text == null) {
			return EXECUTION_FAILED;
		}

		XMLClipboard.getInstance().set(text);
		// Listeners are told that the context changed only after the clipboard content has been
		// replaced.
		docView.getMarkManager().notifyContextChangeListeners();

		return null;
	}

	private Node startNode;
	private Node endNode;
	private SimpleInclusionScheme inclusionScheme;

	/**
	 * Returns the clipboard text for the range, or null when the document or its source URL is
	 * missing, or when the user declines an advanced XInclude. The dialog can only appear when
	 * interactive is true.
	 */
	static String formatInclusion(Node startNode, Node endNode,
	SimpleInclusionScheme inclusionScheme, boolean replicaInclusion, 
	String type, boolean interactive, Component dialogAnchor)
	{
		Document doc = startNode.getDocument();
		if (doc == null) {
			return null;
		}

		URL sourceURL = (URL) doc.getProperty(Constants.SOURCE_URL_PROPERTY);
		if (sourceURL == null) {
			return null;
		}

		SimpleInclusion[] results = new SimpleInclusion[1];
		// The one-slot array receives the created inclusion, and the slot is cleared right after
		// it is read.
		inclusionScheme.createSimpleInclusion(startNode, endNode,
			replicaInclusion, type, null, results);

		SimpleInclusion inclusion = results[0];
		results[0] = null;

		// Confirmation is asked only for an XInclude whose XPointer is not simple, and only when
		// both static flags are set.
		if (interactive && allowAdvancedXInclude && warnAboutAdvancedXInclude &&
			inclusion instanceof XInclude) {
			if (!((XInclude) inclusion).hasSimpleXPointer()) {
				if (!confirmAdvancedXInclude((XInclude) inclusion, doc, 
						dialogAnchor)) {
					return null;
				}
			}
		}

		Node[] nodes = copySourceNodes(inclusion, startNode, endNode);

		// Mark the copies as read-only content coming from the inclusion.
		for (Node node: nodes) {
			// Each copy is tagged with the source URL, the inclusion object and a read-only flag
			// before it is serialized.
			node.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
			node.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
			node.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
		}

		// The document's prefix preferences are passed to the clipboard formatter along with the
		// copies.
		PrefixEntry[] prefixEntries = doc.getPrefixPreferences(false);
		String text = ClipboardFormat.format(nodes, nodes.length,
				prefixEntries, true);

		return text;
	}

	/**
	 * Uses the inclusion's own copies when it provides them. When it returns null, each node from
	 * startNode through endNode is copied with Node.copy. The first pass counts the range so the
	 * array has its exact size; siblings A, B, C give 3.
	 */
	private static final Node[] copySourceNodes(SimpleInclusion inclusion,
			Node startNode, Node endNode)
	{
		Node[] nodes = inclusion.copySourceNodes(startNode, endNode);
		if (nodes == null) {
			int count = 0;
			Node n = startNode;
			while (n != null) {
				++count;

				if (n == endNode) {
					break;
				}

				n = n.getNextSibling();
			}

			nodes = new Node[count];

			int i = 0;
			n = startNode;
			while (n != null) {
				Node clone = n.copy();
				nodes[i++] = clone;

				if (n == endNode) {
					break;
				}

				n = n.getNextSibling();
			}
		}
		return nodes;
	}

	// The choices made in this dialog update the static settings.

	private static final boolean confirmAdvancedXInclude(XInclude inclusion,
			Document doc, Component dialogAnchor) {
		String msg = Msg.msg("CAXI.confirmAdvancedXInclude", inclusion.xpointer,
			URLUtil.toShortLabel(doc.getSourceURL(), 40));

		// Builds a panel with two checkboxes preset from the static flags. The warn box is
		// indented and is kept disabled and unchecked while the allow box is unchecked.
		JPanel panel = new JPanel(new GridBagLayout());
		final JCheckBox allowAdvancedXInclude1;
		final JCheckBox warnAboutAdvancedXInclude1;

		{
			panel.setBorder(BorderFactory.createTitledBorder((Border) null));
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets.top = 5;
			c.insets.left = 5;
			c.insets.right = 5;

			allowAdvancedXInclude1 = new JCheckBox(
				Msg.msg("allowAdvancedXInclude"));
			allowAdvancedXInclude1.setSelected(allowAdvancedXInclude);
			panel.add(allowAdvancedXInclude1, c);

			warnAboutAdvancedXInclude1 = new JCheckBox(
				Msg.msg("warnAboutAdvancedXInclude"));
			warnAboutAdvancedXInclude1.setSelected(warnAboutAdvancedXInclude);

			c.gridy++;
			c.insets.left = 20;
			c.insets.bottom = 5;
			panel.add(warnAboutAdvancedXInclude1, c);

			toggleAllowAdvancedXInclude(allowAdvancedXInclude1, 
				warnAboutAdvancedXInclude1);

			allowAdvancedXInclude1.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						toggleAllowAdvancedXInclude(allowAdvancedXInclude1, 
							warnAboutAdvancedXInclude1);
					}
				});
		}

		// The non-breaking space string adds a visible blank line between the message and the
		// panel.
		Object[] message = new Object[] {
			msg,
			"\u00a0", // non breaking space
			panel
		};

		int answer = JOptionPane.showConfirmDialog(
			AWTUtil.getDialogAnchor(dialogAnchor), message,
			Msg.msg("confirm"), JOptionPane.YES_NO_OPTION);

		// The flags take the checkbox states whatever the answer, even when the user answers No or
		// closes the dialog.
		allowAdvancedXInclude = allowAdvancedXInclude1.isSelected();
		warnAboutAdvancedXInclude = warnAboutAdvancedXInclude1.isSelected();

		// YES_OPTION and OK_OPTION share the same value, so this is true only for Yes. No, or
		// closing the dialog, returns false.
		return (answer == JOptionPane.OK_OPTION);
	}

	private static final void toggleAllowAdvancedXInclude(
			JCheckBox allowAdvancedXInclude, JCheckBox warnAboutAdvancedXInclude) {
		// Unchecking allow also clears warn, so the dialog can never store warn as true while
		// allow is false.
		if (allowAdvancedXInclude.isSelected()) {
			warnAboutAdvancedXInclude.setEnabled(true);
		} else {
			warnAboutAdvancedXInclude.setSelected(false);
			warnAboutAdvancedXInclude.setEnabled(false);
		}
	}
}
