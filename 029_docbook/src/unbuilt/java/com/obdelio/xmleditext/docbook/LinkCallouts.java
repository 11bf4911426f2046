/*
 * Links co or area elements to callout elements, and callouts back to them, inside the node range
 * selected in the editor view, filling in missing IDs and linkends or arearefs values. prepare()
 * stores the selected sibling range in selNode1 and selNode2, and doExecute() relies on that
 * range. doExecute() wraps each co, area and callout element in a Callout record, then asks for an
 * ID prefix through PrefixDialog. It computes new IDs and links on those records only, and writes
 * the flagged attributes within one beginEdit/endEdit pair.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class LinkCallouts extends RecordableCommand
{
	// Implementation ------------------------------------------------------

	private static final Name ID_ATTR = Name.get("id");
	/**
	 * Used for co and area elements, while AREAREFS_ATTR is used for callout elements.
	 */
	private static final Name LINKENDS_ATTR = Name.get("linkends");
	private static final Name AREAREFS_ATTR = Name.get("arearefs");

	/**
	 * CO and AREA entries go into the formal-areas list, and CALLOUT entries go into the callouts
	 * list.
	 */
	private static enum CalloutType
	{
		CO,
		AREA,
		CALLOUT
	}

	/**
	 * Working copy of one element's ID and link tokens. It is edited in memory and written back by
	 * applyChanges only where the modified bits say so.
	 */
	private static final class Callout
	{
		public final Element element;
		public final CalloutType type;

		public String id;
		/**
		 * Valid name tokens read from linkends (co, area) or arearefs (callout); never null, and
		 * an empty array means there are no links.
		 */
		public String[] links;

		/**
		 * Position within its own list; addIds numbers IDs from it (index 0 gives "1") and
		 * addLinks uses it to pick the next target.
		 */
		public int index;
		/**
		 * Bit set of MODIFIED_ID and MODIFIED_LINKS, telling applyChanges which attributes to
		 * write.
		 */
		public byte modified;

		public Callout(Element e)
		{
			element = e;

			String name = e.getLocalName();

			Name attr = null;
			if ("co".equals(name))
			{
				type = CalloutType.CO;
				attr = LINKENDS_ATTR;
			}
			else if ("area".equals(name))
			{
				type = CalloutType.AREA;
				attr = LINKENDS_ATTR;
			}
			else // callout
			{
				type = CalloutType.CALLOUT;
				attr = AREAREFS_ATTR;
			}

			// Elements in no namespace use a plain id attribute, others use xml:id. A value that
			// is not an XML name counts as missing, so addIds will replace it.
			Name idAttr = (e.getNamespace() == Namespace.NONE) ? ID_ATTR : Name.XML_ID;
			id = e.getAttribute(idAttr);
			if (id != null && !XMLText.isName(id))
				id = null;

			String value = e.getAttribute(attr);
			if (value != null)
			{
				// Example: "a1 2x b2" gives three tokens; "2x" is not a name and is dropped, so
				// links becomes {a1, b2} after trimming to 2.
				String[] tokens = XMLText.splitList(value);
				int n = tokens.length, j = 0;

				links = new String[n];
				for (int i = 0; i < n; ++i)
				{
					String token = tokens[i];
					if (XMLText.isName(token))
						links[j++] = token;
				}

				if (j == 0)
					links = StringUtil.EMPTY_LIST;
				else
					links = ArrayUtil.trimToSize(links, j);
			}
			else
				links = StringUtil.EMPTY_LIST;
		}
	}

	private static final byte MODIFIED_ID = 1;
	private static final byte MODIFIED_LINKS = 2;

	private Node selNode1;
	private Node selNode2;


	public LinkCallouts()
	{
	}

	/**
	 * Returns true only if there is a selected mark and, when there are two marks,
	 * EditUtil.checkRange reports OK or REVERSED for them. The range must also contain at least
	 * one element node.
	 */
	public boolean prepare(DocumentView docView, String opt, int x, int y)
	{
		// Prepare for doExecute() --------------------------------------

		this.selNode2 = null;
		// Cleared first so that a false return leaves no stale range for doExecute.
		this.selNode1 = null;

		MarkManager markMan = docView.getMarkManager();
		if (markMan == null)
			return false;

		NodeMark mark = markMan.getSelected();
		if (mark == null)
			return false;

		selNode1 = mark.getNode();
		// With only one mark, the range is that single node.
		selNode2 = selNode1;

		mark = markMan.getSelected2();
		if (mark != null)
			selNode2 = mark.getNode();

		if (selNode1 != selNode2)
		{
			switch (EditUtil.checkRange(selNode1.getParent(),
						    selNode1, selNode2))
			{
				case OK:
					break;

				// Swapped so that walking getNextSibling from selNode1 reaches selNode2.
				case REVERSED:
				{
					Node tmp = selNode1;
					selNode1 = selNode2;
					selNode2 = tmp;
				}
				break;

				default:
					return false;
			}
		}

		// At least one element node in node selection.

		Node n = selNode1;
		// Walks the siblings from selNode1 up to selNode2; the return after the loop tests
		// selNode2 itself.
		while (n != selNode2)
		{
			if (n.getType() == Node.Type.ELEMENT)
				return true;

			n = n.getNextSibling();;
		}

		return n.getType() == Node.Type.ELEMENT;
	}

	/**
	 * Returns EXECUTION_FAILED for an unusable selection, a cancelled dialog or a link that cannot
	 * be assigned. Otherwise it returns null, whether or not anything was changed.
	 */
	protected Object doExecute(DocumentView docView, String opt, int x, int y)
	{
		// LinkCallouts command. Link areas (or COs) to callouts, and
		// callouts to areas (or COs).

		ArrayList<Callout> formalAreas = new ArrayList<Callout>();
		ArrayList<Callout> callouts = new ArrayList<Callout>();

		try
		{
			collectCallouts(formalAreas, callouts);
		}
		catch (IllegalStateException e)
		{
			Alert.showError(docView.getPanel(),
					Msg.msg("LC.unusableNodeSelection"));

			return EXECUTION_FAILED;
		}

		// (1) Get document-wide ID prefix and (re-)generate IDs.

		boolean discardIds = false;
		boolean discardIdsLocked = false;

		// If neither list holds any ID, or opt is "reset", discarding is forced and the checkbox
		// is locked on.
		boolean hasIds = hasIds(formalAreas);
		if (!hasIds)
			hasIds = hasIds(callouts);

		if ("reset".equals(opt) || !hasIds)
		{
			discardIds = true;
			discardIdsLocked = true;
		}

		// Try finding 'doc-1-co'.
		String prefix = findPrefix(formalAreas);

		PrefixDialog prefixDialog = new PrefixDialog(docView.getPanel());
		Object[] prefixAndDiscard = prefixDialog.getPrefix(prefix, discardIds, discardIdsLocked);
		if (prefixAndDiscard == null)
			return EXECUTION_FAILED;

		prefix = (String) prefixAndDiscard[0];
		// Identity comparison works because PrefixDialog.ok() stores only the Boolean.TRUE or
		// Boolean.FALSE constants.
		discardIds = (prefixAndDiscard[1] == Boolean.TRUE);

		// A prefix "doc" becomes "doc-", so generated IDs read doc-1-co for areas and doc-1 for
		// callouts.
		if (!prefix.endsWith("-"))
			prefix = prefix + '-';

		if (discardIds)
		{
			// Discard existing IDs and links.

			discardXRefs(formalAreas);
			discardXRefs(callouts);
		}

		// (2) Add missing IDs.

		// Collect existing IDs.
		HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();

		Document doc = docView.getDocument();
		DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
		if (docType != null)
			docType.collectIds(doc.getRootElement(), /*out*/ids);

		// Areas get the suffix "-co" and callouts get none, so area N and callout N share the
		// number N.
		addIds(formalAreas, prefix, "-co", /*modifies*/ids);
		addIds(callouts, prefix, null, /*modifies*/ids);

		// (3) Add missing linkends|arearefs attribute values.

		try
		{
			// Runs after addIds because addLinks finds targets by their id. Any failure is thrown
			// before anything has been written to the document.
			addLinks(formalAreas, LINKENDS_ATTR, callouts);
			addLinks(callouts, AREAREFS_ATTR, formalAreas);
		}
		catch (IllegalStateException e)
		{
			Alert.showError(docView.getPanel(), e.getMessage());

			return EXECUTION_FAILED;
		}

		if (!hasChanges(formalAreas) && !hasChanges(callouts))
		{
			ShowStatus.showStatus(Msg.msg("LC.noCalloutsToBeLinked"));
			return null; // nothing to undo
		}

		// (4) Apply changes.

		doc.beginEdit();

		// modified[0] counts ID attributes written and modified[1] counts link attributes written;
		// both appear in the status message.
		int[] modified = new int[2];

		applyChanges(formalAreas, /*modifies*/modified);
		applyChanges(callouts, /*modifies*/modified);

		doc.endEdit();

		// ---

		docView.describeUndo(Msg.msg("LC.linkCallouts"));
		docView.getMarkManager().notifyContextChangeListeners();

		ShowStatus.showStatus(Msg.msg("LC.calloutsLinked",
						Integer.valueOf(modified[0]),
						Integer.valueOf(modified[1])));

		return null; // recordable
	}

	/**
	 * Walks the selected siblings inclusively and searches each element. It clears the stored
	 * range and throws if either list ends up empty, so doExecute reports an unusable selection.
	 */
	private void collectCallouts(List<Callout> formalAreas, List<Callout> callouts)
		throws IllegalStateException
	{
		Node n = selNode1;
		while (n != selNode2)
		{
			if (n.getType() == Node.Type.ELEMENT)
				collectCallouts((Element) n, formalAreas, callouts);

			n = n.getNextSibling();;
		}

		if (n.getType() == Node.Type.ELEMENT)
			collectCallouts((Element) n, formalAreas, callouts);

		selNode1 = null;
		selNode2 = null;

		if (formalAreas.size() == 0 || callouts.size() == 0)
			throw new IllegalStateException();
	}

	/**
	 * A co, area or callout element becomes one Callout and its children are not searched; for any
	 * other element, child elements are searched in document order.
	 */
	private void collectCallouts(Element e, List<Callout> formalAreas, List<Callout> callouts)
		throws IllegalStateException
	{
		String name = e.getLocalName();

		if ("co".equals(name) || "area".equals(name) || "callout".equals(name))
		{
			Callout callout = new Callout(e);

			if (callout.type == CalloutType.CALLOUT)
			{
				callouts.add(callout);
				callout.index = callouts.size() - 1;
			}
			else // CO|AREA
			{
				// A co or area found after any callout makes the selection unusable.
				if (callouts.size() > 0)
				{
					// Consider document invalid.
					throw new IllegalStateException();
				}

				int n = formalAreas.size();
				// Example: co, co, area throws at the area, because one list must be all COs or
				// all AREAs.
				if (n > 0 && callout.type != formalAreas.get(n - 1).type)
				{
					// We expect runs of COs or AREAs.
					throw new IllegalStateException();
				}

				formalAreas.add(callout);
				callout.index = n;
			}
		}
		else
		{
			for (Node child = e.getFirstChild(); child != null;
				child = child.getNextSibling())
			{
				if (child.getType() == Node.Type.ELEMENT)
					collectCallouts((Element) child, formalAreas, callouts);
			}
		}
	}

	/**
	 * Returns the part before the first hyphen of the first ID in the list shaped like "doc-12-co"
	 * or "doc-3.b-co", or null if none is. The optional ".x" part matches the retry IDs made by
	 * addIds. A prefix that itself contains a hyphen is never found.
	 */
	private static String findPrefix(List<Callout> callouts)
	{
		// Try finding 'doc-1-co'.

		Matcher matcher = Pattern.compile("([^-]+)-\\d+(\\.\\w+)?-co").matcher("");

		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();
			if (callout.id != null)
			{
				matcher.reset(callout.id);
				if (matcher.matches())
				{
					RegexMatch[] m = RegexMatch.getAll(matcher);
					if (m.length >= 2)
						return m[1].text;
				}
			}
		}

		return null;
	}

	private static boolean hasIds(List<Callout> callouts)
	{
		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();
			if (callout.id != null)
				return true;
		}

		return false;
	}

	/**
	 * Only the in-memory values are cleared. Because every id becomes null and every links array
	 * empty, addIds and addLinks then regenerate and flag all of them.
	 */
	private static void discardXRefs(List<Callout> callouts)
	{
		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();
			callout.id = null;
			callout.links = StringUtil.EMPTY_LIST;
		}
	}

	/**
	 * Builds prefix + (index+1) [+ "." + (retry+1) in base 36] + suffix until the ID is unused.
	 * Example: "doc-", index 0, "-co" gives doc-1-co, then doc-1.2-co, doc-1.3-co; retry 9 gives
	 * doc-1.a-co.
	 */
	private static void addIds(List<Callout> callouts, String prefix,
				String suffix, Map<String, IdEntry> ids)
	{
		StringBuilder buf = new StringBuilder();

		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();
			if (callout.id == null)
			{
				int retry = 0;

				for (;;)
				{
					buf.setLength(0);
					buf.append(prefix);
					// One-based IDs.
					buf.append(Integer.toString(1 + callout.index));

					if (retry > 0)
					{
						buf.append('.');
						buf.append(Integer.toString(1 + retry, Character.MAX_RADIX));
					}

					if (suffix != null)
						buf.append(suffix);

					String id = buf.toString();
					++retry;

					if (!ids.containsKey(id))
					{
						callout.id = id;
						callout.modified |= MODIFIED_ID;

						ids.put(id, new IdEntry(id, callout.element));
						break;
					}
				}
			}
		}
	}

	/**
	 * Gives each entry with no links exactly one target: the first entry gets target 0, and a
	 * later one gets the target after the highest-index known target of the previous entry.
	 * Example: if the previous entry links to targets 1 and 3, this one gets 4.
	 */
	private static void addLinks(List<Callout> callouts, Name attr, List<Callout> targets)
		throws IllegalStateException
	{
		// Maps each target ID to its record; after addIds every target has an ID.
		HashMap<String, Callout> ids = new HashMap<String, Callout>();
		for (Iterator<Callout> iter = targets.iterator(); iter.hasNext(); )
		{
			Callout target = iter.next();
			ids.put(target.id, target);
		}

		int nTargets = targets.size();

		Callout last = null;

		for (Iterator<Callout> iter1 = callouts.iterator(); iter1.hasNext(); )
		{
			Callout callout = iter1.next();
			if (callout.links.length == 0)
			{
				int next = -1;

				if (last == null)
				{
					next = 0;
				}
				else // callout follows last
				{
					for (int i = 0; i < last.links.length; ++i)
					{
						Callout target = ids.get(last.links[i]);
						if (target != null && target.index > next)
							next = target.index;
					}

					// If none of the previous entry's links name a known target, next stays -1 and
					// the check below throws.
					if (next >= 0)
						next += 1;
				}

				// Example: three callouts without links but only two areas; the third gets next =
				// 2, which is not below nTargets, so the command fails.
				if (next < 0 || next >= nTargets)
				{
					throw new IllegalStateException(Msg.msg("LC.cannotAddLinksAttr",
									   attr.format(true, callout.element),
									   callout.element.getXPath()));
				}

				callout.links = new String[] {
						targets.get(next).id
					};
				callout.modified |= MODIFIED_LINKS;
			}

			// Entries that already had links are kept as they are, but they still set the starting
			// point for the entry that follows.
			last = callout;
		}
	}

	private static boolean hasChanges(List<Callout> callouts)
	{
		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();
			if (callout.modified != 0)
				return true;
		}

		return false;
	}

	/**
	 * Writes the flagged attributes and counts them into modified. The attribute names come from
	 * the first entry and are reused for the whole list: xml:id or id by its namespace, and
	 * arearefs for callouts or linkends otherwise.
	 */
	private static void applyChanges(List<Callout> callouts, /*modifies*/int[] modified)
	{
		Name idAttr = null;
		Name linksAttr = null;

		for (Iterator<Callout> iter = callouts.iterator(); iter.hasNext(); )
		{
			Callout callout = iter.next();

			if (idAttr == null)
			{
				idAttr = (callout.element.getNamespace() == Namespace.NONE) ?
						ID_ATTR : Name.XML_ID;

				linksAttr = (callout.type == CalloutType.CALLOUT) ?
						AREAREFS_ATTR : LINKENDS_ATTR;
			}

			if ((callout.modified & MODIFIED_ID) != 0)
			{
				callout.element.putAttribute(idAttr, callout.id);
				++modified[0];
			}

			if ((callout.modified & MODIFIED_LINKS) != 0)
			{
				// Links are written as one space-separated list.
				callout.element.putAttribute(linksAttr,
					StringUtil.join(' ', callout.links));
				++modified[1];
			}
		}
	}

	// PrefixDialog -----------------------------------------------------

	public static final class PrefixDialog extends DialogBase
	{
		private JTextField prefixField;
		private JCheckBox discardXRefsToggle;

		/**
		 * Set by ok() to {prefix String, Boolean discard} and by cancel() to null; getPrefix
		 * returns it.
		 */
		private Object[]	result;
		
		public PrefixDialog(Component parent)
		{
			super(parent, Msg.msg("LC.linkCallouts"), 27);
		}

		/**
		 * Lays out a two-column grid: the prefix label and field, a hint spanning both columns,
		 * then the discard checkbox.
		 */
		protected Component createForm()
		{
			JPanel form = new JPanel(new GridBagLayout());
			GridBagConstraints gbc;

			gbc = new GridBagConstraints();

			gbc.insets.top = 5;
			gbc.insets.left = 5;
			gbc.anchor = GridBagConstraints.NORTHWEST;

			// Document-wide prefix - - - - - - - - - - - - - - - - -

			String prefixLabel = Msg.msg("LC.idPrefix");
			JLabel l1 = new JLabel(DialogUtil.buttonLabel(prefixLabel));
			DialogUtil.setDisplayedMnemonic(l1, prefixLabel);

			gbc.gridx = 0;
			gbc.gridy = 0;
			form.add(l1, gbc);

			prefixField = new JTextField(20);

			++gbc.gridx;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.insets.right = 5;
			form.add(prefixField, gbc);
			l1.setLabelFor(prefixField);

			String hintText = Msg.msg("LC.idPrefixHint");
			HintLabel hint = new HintLabel(hintText);

			gbc.gridx = 0;
			++gbc.gridy;
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.insets.top = 1;
			form.add(hint, gbc);

			// Discard existing IDs and links

			String label = Msg.msg("LC.discardXRefs");
			discardXRefsToggle = new JCheckBox(DialogUtil.buttonLabel(label));
			DialogUtil.setMnemonic(discardXRefsToggle, label);

			++gbc.gridy;
			gbc.insets.top = 20;
			gbc.insets.bottom = 5;
			form.add(discardXRefsToggle, gbc);

			return form;
		}

		public void ok()
		{
			// Validate and retrieve form data.

			String prefix = prefixField.getText().trim();
			// The trimmed prefix must be an NCName; otherwise the field is flagged and the dialog
			// stays open.
			if (!XMLText.isNCName(prefix))
			{
				DialogUtil.badField(prefixField);
				return;
			}

			Boolean discardIds = (discardXRefsToggle.isSelected()) ? Boolean.TRUE : Boolean.FALSE;

			// ---

			result = new Object[] {prefix, discardIds };

			setVisible(false);
			dispose();
		}

		public void cancel()
		{
			// User cancels dialog.

			result = null;

			setVisible(false);
			dispose();
		}

		/**
		 * Fills the form and shows the dialog. It returns {prefix, discard} or null on cancel, and
		 * a locked discard value disables the checkbox so it cannot be changed.
		 */
		public Object[] getPrefix(String initialPrefix, boolean discardIds, boolean discardIdsLocked)
		{
			prefixField.setText((initialPrefix == null) ? "" : initialPrefix);

			discardXRefsToggle.setSelected(discardIds);
			discardXRefsToggle.setEnabled(!discardIdsLocked);

			getRootPane().setDefaultButton(dialogButtons[0]);

			pack();
			setLocationRelativeTo(dialogAnchor);

			prefixField.requestFocus();
			prefixField.selectAll();

			// Enter modal loop.

			result = null;

			setVisible(true);

			return result;
		}
	}
}
