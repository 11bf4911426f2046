/*
 * Changes the letter case of a text range to lower, upper or capitalized words. `prepare` maps the
 * parameter to a case and fixes the range: either the whole text of one selected node, or the span
 * between dot and mark. An empty caret is extended to the next whitespace. `doExecute` rewrites
 * that range, either inside one text node or across the ranges gathered by `TextCollector` within
 * a single document edit. It then clears the marks, puts the dot at the end of the range and
 * forgets the stored range.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The <samp>edit.convertCase</samp> command.
 *
 * Converts a string of text to lowercase, uppercase or capitalized words.
 *
 * <h4>Command parameter</h4>
 *
 * One of the three symbolic names below:
 *
 * <table cellpadding="3" border="1" summary="Command parameters for edit.convertCase">
 *     <tr bgcolor="#F0F5FF">
 *         <th>Parameter</th>
 *         <th>Explanation</th>
 *     </tr>
 *     <tr>
 *         <td>lower</td>
 *         <td>convert string to lowercase</td>
 *      </tr>
 *      <tr>
 *          <td>upper</td>
 *          <td>convert string to uppercase</td>
 *      </tr>
 *      <tr>
 *          <td>capital</td>
 *          <td>capitalize every word</td>
 *      </tr>
 * </table>
 */
public class ConvertCase extends RecordableCommand 
{
	/**
	 * Set by `prepare` from the parameter and read by `convertCase`; it stays null when the
	 * parameter is not recognised.
	 */
	private CharCase charCase;

	// Set by prepare().

	private TextNode beginText;

	private int beginOffset;

	private TextNode endText;

	private int endOffset;

	private enum CharCase { LOWER, UPPER, CAPITAL }

	public ConvertCase() 
	{
	}

	public boolean prepare(DocumentView view, String parameter, int x, int y)
	{
		this.charCase = null;
		this.beginText = this.endText = null;
		// Offsets of -1 mark the range as not prepared until the steps below succeed.
		this.beginOffset = this.endOffset = -1;

		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return false;
		}

		if ("lower".equals(parameter)) {
			charCase = CharCase.LOWER;
		} else if ("upper".equals(parameter)) {
			charCase = CharCase.UPPER;
		} else if ("capital".equals(parameter)) {
			charCase = CharCase.CAPITAL;
		} else {
			return false;
		}

		NodeMark selected = markManager.getSelected();
		if (selected != null) {
			Node node = selected.getNode();
                        
                        NodeMark selected2 = markManager.getSelected2();
                        // A selection spanning two different nodes is refused; only a single
                        // selected node is handled.
                        if (selected2 != null && selected2.getNode() != node) {
			    return false;
                        }

			// The range runs from offset 0 of the first text node inside the node to the end of
			// its last one; a node with no text fails here.
			beginText = (TextNode) Traversal.traverse(node, Traversal.textNodeFinder);
			if (beginText == null) {
				return false;
			}
			beginOffset = 0;
			endText = (TextNode) Traversal.traverseBackwards(node, Traversal.textNodeFinder);
			endOffset = endText.getTextLength();
			if (beginText == endText && beginOffset == endOffset) {
				return false;
			}
		} else {
			TextLocation dot = markManager.getDot();
			if (dot == null) {
				return false;
			}

			beginText = dot.getTextNode(); 
			beginOffset = dot.getOffset();

			TextLocation mark = markManager.getMark();
			// With no mark, the range starts out empty at the caret.
			if (mark != null) {
				endText = mark.getTextNode();
				endOffset = mark.getOffset();
			} else {
				endText = beginText;
				endOffset = beginOffset;
			}

			if (beginText == endText) {
				if (beginOffset == endOffset) {
					// Empty selection: extend it up to the
					// next whitespace.

					int length = beginText.getTextLength();
					// For example, with "hello world" and the caret at offset 0, `endOffset` stops
					// at 5, which covers "hello"; with the caret on a space it does not move, and
					// `prepare` fails.
					while (endOffset < length &&
					       !XMLText.isXMLSpace(beginText.getTextChar(endOffset))) {
						++endOffset;
					}

					if (endOffset == beginOffset) {
						return false;
					}
				} else if (beginOffset > endOffset) {
					int offset = beginOffset;
					beginOffset = endOffset;
					endOffset = offset;
				}
			}
		}

		// Only the two ends are checked; inner text nodes are skipped individually in
		// `convertCase` if they are not editable.
		if (beginText == endText) {
			return beginText.isEditable();
		} else {
			return beginText.isEditable() && endText.isEditable();
		}
	}

	protected Object doExecute(DocumentView view, String parameter, int x, int y)
	{
		MarkManager markManager = view.getMarkManager();
		markManager.beginMark();
		
		boolean swapped = false;
		
		if (beginText == endText) {
			convertCase(beginText, beginOffset, endOffset - beginOffset);
		} else {
			Document doc = view.getDocument();
			// `beginEdit` and `endEdit` group the replacements in the several text nodes into one
			// document edit.
			doc.beginEdit();

			TextRangeList list = new TextRangeList();
			// The swap status shows whether begin and end were reversed, which decides where the
			// dot lands below.
			swapped = (new TextCollector().collect(beginText, beginOffset,
							       endText, endOffset, 
							       list)
				   == TextCollector.Status.COLLECTED_AFTER_SWAP);

			TextRange [] range = list.list;
			int rangeCount = list.size;

			for (int i = 0; i < rangeCount; ++i) {
				TextRange r = range[i];
				convertCase(r.text, r.offset, r.count);
			}

			doc.endEdit();
		}
		
		view.describeUndo(Msg.msg("CC.convertCase"));
		
		markManager.remove("SELECTED");
		markManager.remove("SELECTED2");
		markManager.remove("MARK");
		
		// The dot ends at the later end of the range in document order.
		if (swapped) {
			markManager.getDot().moveTo(beginText, beginOffset);
		} else {
			markManager.getDot().moveTo(endText, endOffset);
		}
		markManager.endMark();
		
		// The stored range is cleared so a later execution cannot reuse it without a new
		// `prepare`.
		beginText = null;
		beginOffset = -1;
		endText = null;
		endOffset = -1;

		return null;
	}

	private void convertCase(TextNode text, int offset, int count)
	{
		if (!text.isEditable()) {
			return;
		}

		// The returned array is indexed by the same offsets that `replaceText` uses.
		char [] chars = text.getTextChars();

		switch (charCase) {
		case LOWER:
			text.replaceText(offset, count, 
					 new String(chars, offset, count).toLowerCase());
			break;
		case UPPER:
			text.replaceText(offset, count, 
					 new String(chars, offset, count).toUpperCase());
			break;
		default:
			// Uppercase the first letter of each word, lowercase the rest.
			char [] oneWord = new char[count];
			System.arraycopy(chars, offset, oneWord, 0, count);

			// Starting with `seenSpace` true capitalizes the first character of the range even
			// mid-word; for example "hELLO wORLD" becomes "Hello World", and a range starting at
			// "xaMPLE" becomes "Xample".
			boolean seenSpace = true;

			for (int i = 0; i < count; ++i) {
				char ch = oneWord[i];
				if (XMLText.isXMLSpace(ch)) {
					seenSpace = true;
				} else if (seenSpace) {
					seenSpace = false;
					oneWord[i] = Character.toUpperCase(ch);
				} else {
					oneWord[i] = Character.toLowerCase(ch);
				}
			}

			text.replaceText(offset, count, new String(oneWord));
			break;
		}
	}
}
