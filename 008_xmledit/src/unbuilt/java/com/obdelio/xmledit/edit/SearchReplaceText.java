package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.util.CharSequenceUtil;
import com.obdelio.xmledit.util.GroupCapture;
import com.obdelio.xmledit.util.StringUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Class SearchReplaceText can search/replace substrings of plain text in the
 * content of an Element or in a range of text. In addition, it can
 * search/replace strings with regular expressions (java.util.regex).
 */
public class SearchReplaceText
{
	/**
	 * Flags are bits to be OR-ed. Among the marking flags MARK_NONE wins over MARK_ALL, which wins
	 * over MARK_LAST; passing none of them behaves like MARK_LAST.
	 */
	public static final int MARK_NONE = 1;
	public static final int MARK_ALL = 2;
	public static final int MARK_LAST = 4;

	public static final int IGNORE_CASE = 8;
	public static final int WHOLE_WORD = 16;
	public static final int BACKWARDS = 32;
	public static final int REPLACE_CHARS = 64;

	public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";
	public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

	private Element searchedElement;
	// Range of content in which searching is restricted.
	private TextOffset searchBegin, searchEnd;
	private TextEditor textEditor;

	// String or RE.
	private String searched;
	private Matcher matcher;
	private String replacement;

	private boolean ignoreCase;
	private boolean wholeWord;
	private boolean backwards;
	private boolean replaceChars;
	private int markParagraphs;
	private String emptyTextContent;
	private String paragraphMark;

	// Content of searchedElement translated to one single chunk of plain text.
	private ElementCharSequence chars;
	/**
	 * Index in chars where the next search starts. It is -1 once the range is exhausted, and
	 * search() and skipElement() then keep returning null.
	 */
	private int searchFrom;

	/**
	 * Replacement for the current match, with match variables already substituted. It is null when
	 * there is nothing to replace, which makes canReplace() false.
	 */
	private String replacementText;

	private TextOffset foundBegin, foundEnd;
	private int replacementCount;

	// Instantiated as needed.
	private TextOffsetToPosition textOffsetToPos = null;
	private PositionToTextOffset posToTextOffset = null;

	private static final TextRange[] NO_TEXT_RANGES = new TextRange[0];

	// **********************************************************************
	// Constructors
	// **********************************************************************

	/**
	 * Constructor.
	 */
	public SearchReplaceText(Element searchedElement, String searched, String replacement, int flags)
	{
		this(searchedElement, null, null, searched, null, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(Element searchedElement, String searched, String replacement,
							 int flags, String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, null, null, searched, null, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	/**
	 * Constructor.
	 */
	public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
							 String searched, String replacement, int flags)
	{
		this(null, searchBegin, searchEnd, searched, null, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
							 String searched, String replacement, int flags,
							 String emptyTextContent, String paragraphMark)
	{
		this(null, searchBegin, searchEnd, searched, null, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	/**
	 * Constructor.
	 */
	public SearchReplaceText(Element searchedElement, TextOffset searchBegin,
							 TextOffset searchEnd, String searched,
							 String replacement, int flags)
	{
		this(searchedElement, searchBegin, searchEnd, searched, null, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(Element searchedElement,
							 TextOffset searchBegin, TextOffset searchEnd,
							 String searched, String replacement, int flags,
							 String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, searchBegin, searchEnd, searched, null, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	/**
	 * Constructor.
	 */
	public SearchReplaceText(Element searchedElement, Matcher matcher,
							 String replacement, int flags)
	{
		this(searchedElement, null, null, null, matcher, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(Element searchedElement, Matcher matcher,
							 String replacement, int flags,
							 String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, null, null, null, matcher, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	/**
	 * Constructor.
	 */
	public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
							 Matcher matcher, String replacement, int flags)
	{
		this(null, searchBegin, searchEnd, null, matcher, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
							 Matcher matcher, String replacement, int flags,
							 String emptyTextContent, String paragraphMark)
	{
		this(null, searchBegin, searchEnd, null, matcher, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	/**
	 * Constructor.
	 */
	public SearchReplaceText(Element searchedElement, TextOffset searchBegin,
							 TextOffset searchEnd, Matcher matcher,
							 String replacement, int flags)
	{
		this(searchedElement, searchBegin, searchEnd, null, matcher, replacement,
             flags, DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}
	
	/**
	 * Constructor.
	 *
	 * @param emptyTextContent string representing an empty Text in the
	 * search/replace String. Null or a zero-length string mean "unspecified"
	 * ; " " (a single space) is applied.
	 * @param paragraphMark by default, "\n\n" is used.
	 */
	public SearchReplaceText(Element searchedElement,
							 TextOffset searchBegin, TextOffset searchEnd,
							 Matcher matcher, String replacement, int flags,
							 String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, searchBegin, searchEnd, null, matcher, replacement,
			 flags, emptyTextContent, paragraphMark);
	}
	
	private SearchReplaceText(Element searchedElement, TextOffset searchBegin,
							  TextOffset searchEnd, String searched,
							  Matcher matcher, String replacement, int flags,
							  String emptyTextContent, String paragraphMark)
	{
		// At least one of searchedElement, searchBegin or searchEnd must be non-null. Given only
		// offsets, the root element of their document is searched.
		if (searchedElement == null) {
			if (searchBegin == null) {
				if (searchEnd != null) {
					searchedElement = searchEnd.text.getDocument().
						getRootElement();
				}
			} else {
				searchedElement = searchBegin.text.getDocument().
					getRootElement();
			}			
		}
		
		if (searchedElement == null) {
			throw new IllegalArgumentException("unspecified text range");
		}

		this.searchedElement = searchedElement;

		DocumentType docType = (DocumentType)searchedElement.getDocument().
			getProperty("DOCUMENT_TYPE");

		this.textEditor = new TextEditor(docType);

		this.searchBegin = searchBegin;
		this.searchEnd = searchEnd;		

		// A non-null matcher takes precedence, and searched is then ignored. Without a matcher,
		// searched must be non-empty.
		if (matcher == null) {
			if (searched == null || searched.length() == 0) {
				throw new IllegalArgumentException("nothing to search");
			}
		
			this.searched = searched;
		} else {
			this.matcher = matcher;
		}
		
		this.replacement = replacement; // Can be null...

		this.ignoreCase = (flags & IGNORE_CASE) != 0;
		this.wholeWord = (flags & WHOLE_WORD) != 0;
		this.backwards = (flags & BACKWARDS) != 0;
		this.replaceChars = (flags & REPLACE_CHARS) != 0;
		
		if (emptyTextContent == null || emptyTextContent.length() == 0) {
			emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
		}
		this.emptyTextContent = emptyTextContent;

		// Paragraph marking mode passed to ElementCharSequence.
		if ((flags & MARK_NONE) != 0) {
			markParagraphs = 0;
		} else if ((flags & MARK_ALL) != 0) {
			markParagraphs = 1;
		} else { // (flags & MARK_LAST)
			markParagraphs = 2;
		}

		if (paragraphMark == null || paragraphMark.length() == 0) {
			paragraphMark = DEFAULT_PARAGRAPH_MARK;
		}
		this.paragraphMark = paragraphMark;

		this.chars = new ElementCharSequence(searchedElement,
											 searchBegin, searchEnd,
											 emptyTextContent,
											 markParagraphs, paragraphMark);
		
		int charsLen = chars.length();
		// An empty sequence yields no offsets, so searchBegin and searchEnd keep the values passed
		// in, possibly null.
		if (charsLen > 0) {
			if (this.searchBegin == null) {
				this.searchBegin = chars.getTextOffset(0);
			}

			if (this.searchEnd == null) {
				this.searchEnd = chars.getTextOffset(charsLen);
			}
		}
		
		// Backward searching starts at the very end, so the first backward match is the last one
		// in the range.
		if (backwards) {
			searchFrom = charsLen;
		} else {
			searchFrom = 0;
		}
		
		foundEnd = null;
		foundBegin = null;
		replacementText = null;
		replacementCount = 0;		
	}

	/**
	 * Search next occurence of the searched text. The text where searching takes
	 * place is the content of searchedElement starting after the
	 * previously found text.
	 *
	 * @return either the TextOffsets delimiting a found piece of text or null in case
	 * of not found.
	 */
	public TextOffset[] search()
	{
		if (searchFrom < 0) {
			return null;
		} // Otherwise, searchFrom in [0..chars.length()].

		int found = -1; // Found position, if any.
		String match = null; // Exact match, if any.

		// The loop repeats only when WHOLE_WORD rejects a match; every other outcome breaks out.
		while (true) {
			// Let's try to find some match.

			if (searchFrom > chars.length()) {
				// Past the end of the sequence: nothing left to search.
				searchFrom = -1;
				match = null;
				replacementText = null;
				break;
			}

			if (matcher != null) {
				// Regular expression.

				GroupCapture[] groups;

				if (backwards) {
					groups = getMatchBackwards(matcher, chars, searchFrom);
				} else { // forwards
					groups = getMatch(matcher, chars, searchFrom);
				}

				if (groups == null) {
					found = -1;
					match = null;
					replacementText = null;
				} else {
					// Group 0 is the whole match, so its start is the found position.
					found = groups[0].getStartIndex();
					match = groups[0].getText();
					
					if (replacement == null) {
						replacementText = null;
					} else {
						// Substitute match variables.
						replacementText = substituteMatchVars(replacement, groups);
					}
				}
			} else {
				// Simple search.
				
				if (backwards) {
					found = CharSequenceUtil.lastIndexOf(chars, searched,
														 searchFrom, ignoreCase);
				} else { // forwards
					found = CharSequenceUtil.indexOf(chars, searched,
													 searchFrom, ignoreCase);
				}
				
				if (found < 0) {
					match = null;
					replacementText = null;
				} else {
					match = searched;
					replacementText = replacement; // May be null.
				}
			}
			
			if (match == null) {
				// Not found.

				searchFrom = -1;
				break;
			} // Otherwise, found >= 0.
			// A match at 5 of length 3 gives lastFound 8. The next forward search starts at 8 and
			// the next backward one at 4, so successive matches never overlap.
			int lastFound = found + match.length(); // Exclusive.

			// Update searchFrom so that the next search starts after
			// the current match.
			
			if (backwards) {
				searchFrom = found - 1;
			} else { // forwards
				searchFrom = (match.length() == 0) ? lastFound + 1 : lastFound;
			}

			if (! wholeWord) {
				// Match is ok.
				break;
			} else { // wholeWord
				// Only whitespace or an end of the sequence counts as a word boundary. Punctuation
				// belongs to the word, so "cat" in "cat, dog" is rejected.
				if ((found == 0 ||
					 Character.isWhitespace(chars.charAt(found - 1))) &&
					(lastFound == chars.length() ||
					 Character.isWhitespace(chars.charAt(lastFound)))) {
					// Match is a whole word.
					break;
				}
				
				// Not a whole word: search again.

				if (backwards) {
					--searchFrom;
				} else { // forwards
					++searchFrom;
				}
				continue;
			}
		}

		if (match == null) {
			foundBegin = null;
			foundEnd = null;
			return null;
		}

		foundBegin = chars.getTextOffset(found);
		foundEnd = chars.getTextOffset(found + match.length());

		// This is adjusted only when the match spans text nodes. An end at offset 0 of the begin
		// node itself is left alone.
		if (foundEnd.offset == 0 && foundBegin.text != foundEnd.text) {
			// As much as possible, foundEnd must never point at the offset 0 in a
			// text node.
			TextNode prevText = (TextNode)Traversal.
				traverseBefore(foundEnd.text, Traversal.textNodeFinder);
			if (prevText != null) {
				foundEnd.text = prevText;
				foundEnd.offset = prevText.getTextLength();
			}
		}
		
		return new TextOffset[] { foundBegin, foundEnd };
	}

	private static final GroupCapture[] getMatch(Matcher matcher, CharSequence seq,
												 int searchFrom)
	{
		// The matcher is rerun over the whole of seq. It yields the groups of the first match
		// starting at or after searchFrom, or null.
		matcher.reset(seq);
		if (! matcher.find(searchFrom)) {
			// Not found.
			return null;
		}			
	
		return GroupCapture.getAll(matcher);
	}

	// Returns the first match that starts exactly at a position at or before searchFrom,
	// trying positions from nearest to farthest.
	private static final GroupCapture[] getMatchBackwards(Matcher matcher, CharSequence seq,
														  int searchFrom)
	{
		// find(i) returns the first match at or after i. A hit starting after i was already
		// examined at a higher i, so only a start exactly at i is accepted. Each step reruns the
		// matcher.
		for (int i = searchFrom; i >= 0; --i) {
			GroupCapture[] groups = getMatch(matcher, seq, i);
			if (groups == null) {
				continue;
			}				

			int found = groups[0].getStartIndex();
			if (found == i) {
				return groups;
			}				
		}
		
		return null;
	}

	/** An auxiliary function.
	 */
	public static final String substituteMatchVars(String newStr, GroupCapture[] groups)
	{
		// "$$" yields a literal '$' and "$n" yields the text of group n. Groups go from the
		// highest index down, so "$12" is consumed before "$1" can take its prefix. With only
		// groups 0 and 1, "$12" becomes the group 1 text followed by "2".
		if (newStr.indexOf('$') < 0) {
			// No match variables to substitute.
			return newStr;
		}
		
		// "$$" is parked as NUL so the '$' it leaves cannot start a variable. NULs turn back into
		// '$' at the end.
		String resStr = StringUtil.replaceAll(newStr, "$$", "\0");
		
		for (int i = groups.length-1; i >= 0; --i) {
			resStr = StringUtil.replaceAll(resStr, "$"+i, groups[i].getText());
		}
			
		return resStr.replace('\0', '$');
	}

	/**
	 * Get the last found text.
	 *
	 * @return either the TextOffsets delimiting a found piece of text or null in case
	 * of not found.
	 */
	public TextOffset[] getFound()
	{
		if (foundBegin == null || foundEnd == null) {
			return null;
		}

		return new TextOffset[] { foundBegin, foundEnd };
	}

	/**
	 * Skips the rest of the element containing the current search position
	 * and searches again from there.
	 */
	public TextOffset[] skipElement()
	{
		if (searchFrom < 0) {
			return null;
		}
		
		TextOffset tmp = new TextOffset();
		int seqLen = chars.length();
		int pos;

		// pos ends up on the first character whose text node is not inside
		// the parent of the text node at the current position.
		if (backwards) {
			// After a backward match, searchFrom is one before the match start, so searchFrom + 1
			// is the match start. It is clamped to the last character.
			pos = searchFrom + 1;
			if (pos >= seqLen) {
				pos = seqLen - 1;
			}
			
			chars.getTextOffset(pos, tmp);
			TextNode prevText = tmp.text;
			Tree prevTextParent = prevText.getParent();
		
			for (--pos; pos >= 0; --pos) {
				chars.getTextOffset(pos, tmp);
				TextNode text = tmp.text;
			
				if (text == prevText) {
					continue;
				}

				if (! text.getParent().isDescendantOf(prevTextParent)) {
					break;
				} else {
					prevText = text;
				}
			}
		} else { // forwards
			// After a forward match, searchFrom is just past the match, so searchFrom - 1 is its
			// last character. It is clamped to 0.
			pos = searchFrom - 1;
			if (pos < 0) {
				pos = 0;
			}

			chars.getTextOffset(pos, tmp);
			TextNode prevText = tmp.text;
			// The parent is fixed from the starting text node. Later text nodes are tested against
			// it, while prevText only skips characters of the same node.
			Tree prevTextParent = prevText.getParent();
		
			for (++pos; pos < seqLen; ++pos) {
				chars.getTextOffset(pos, tmp);
				TextNode text = tmp.text;
			
				if (text == prevText) {
					continue;
				}

				if (text.getParent().isDescendantOf(prevTextParent)) {
					prevText = text;
				} else {
					break;
				}
			}
		}

		// If the walk runs off either end of chars, no other element is left, so searching is
		// over.
		if (pos >= 0 && pos < seqLen) {
			searchFrom = pos;
			return search();
		}

		// Not found.
		searchFrom = -1;
		foundBegin = null;
		foundEnd = null;
		replacementText = null;
		return null;
	}

	/**
	 */
	public boolean canReplace()
	{
		// This is true only after a successful search with a non-null replacement, and only when
		// the TextEditor accepts editing the found range.
		return replacementText != null && foundBegin != null && foundEnd != null &&
			textEditor.canEdit(foundBegin.text, foundBegin.offset, 
							   foundEnd.text, foundEnd.offset);
	}

	/**
	 * Replace a previously replaceable found text. 
	 *
	 * @return either the TextRange containig the inserted text or null in case of failure.
	 */
	public TextRange replace()
	{
		if (! canReplace()) {
			return null;
		}

		int replPos;

		// These positions are chosen so the edit cannot shift them. Going forward, text after
		// searchEnd is untouched, so its distance from the document end holds. Going backward,
		// text before searchBegin is untouched, so its distance from the start holds.
		if (backwards) {
			replPos = textOffsetToPosition().getFromBegin(searchBegin);
		} else {
			replPos = textOffsetToPosition().getFromEnd(searchEnd);
		}

		// Text before the match is unchanged by the edit, so this position still locates the
		// replacement afterwards.
		int foundPos = textOffsetToPosition().getFromBegin(foundBegin);
		boolean emptyFound = foundBegin.text == foundEnd.text &&
			foundBegin.offset == foundEnd.offset;
		
		// An empty replacement deletes the match. A null one never gets here because canReplace()
		// rejected it.
		if (replacementText.length() == 0) {
			// Delete matched text.

			if (replaceChars) {
				textEditor.deleteChars(foundBegin.text, foundBegin.offset,
									   foundEnd.text, foundEnd.offset);
			} else {
				textEditor.delete(foundBegin.text, foundBegin.offset, 
								  foundEnd.text, foundEnd.offset);
			}
		} else {
			// Replace matched text.

			boolean tryPasteChars = false;
			
			// REPLACE_CHARS always pastes plain characters. Otherwise, a replacement starting with
			// "<?xml ", or one canPaste refuses for this range, also goes through pasteChars; only
			// the rest uses paste().
			if (replaceChars) {
				tryPasteChars = true;
			} else if (replacementText.startsWith("<?xml ") ||
					   ! textEditor.canPaste(foundBegin.text, 
											 foundBegin.offset, 
											 foundEnd.text, 
											 foundEnd.offset,
											 replacementText)) {
				// Cannot paste the replacement text as is: paste it as plain
				// characters instead.
				tryPasteChars = true;
			} else {
				textEditor.paste(foundBegin.text, 
								 foundBegin.offset, 
								 foundEnd.text, 
								 foundEnd.offset,
								 replacementText);
			}

			if (tryPasteChars) {
				textEditor.pasteChars(foundBegin.text, 
									  foundBegin.offset, 
									  foundEnd.text, 
									  foundEnd.offset, 
									  replacementText);
			}
		}

		Document doc = searchedElement.getDocument();

		// Offsets held from before the edit are not reused. The start is recomputed from foundPos
		// in the edited document.
		foundBegin = positionToTextOffset().getFromBegin(doc, foundPos);

		++replacementCount;

		TextRange replTxt = new TextRange(foundBegin.text, 
										  foundBegin.offset,
										  replacementText.length());
		TextOffset chBegin, chEnd;

		if (backwards) {
			chBegin = positionToTextOffset().getFromBegin(doc, replPos);
			chEnd = foundBegin;
		} else {
			// A 3-character replacement at offset 4 moves the forward search start to offset 7,
			// just past the inserted text.
			foundBegin.offset += replTxt.count;
			chBegin = foundBegin;
			chEnd = positionToTextOffset().getFromEnd(doc, replPos);
			searchEnd = chEnd;
		}

		// The sequence is rebuilt over the remaining range only: from after the replacement to the
		// end going forward, or from the range start to the replacement going backward. Inserted
		// text is therefore never searched again.
		chars = new ElementCharSequence(searchedElement,
										chBegin, chEnd,
										emptyTextContent, 
										markParagraphs, paragraphMark);
		
		if (backwards) {
			searchFrom = chars.length()-1;
		} else {
			searchFrom = emptyFound ? 1 : 0;
		}
		
		// Clearing the found range forces another search() before the next replace().
		foundBegin = null;
		foundEnd = null;
		replacementText = null;
		
		return replTxt;
	}

	private TextOffsetToPosition textOffsetToPosition()
	{
		if (textOffsetToPos == null) {
			textOffsetToPos = new TextOffsetToPosition();
		}		

		return textOffsetToPos;
	}

	private PositionToTextOffset positionToTextOffset()
	{
		if (posToTextOffset == null) {
			posToTextOffset = new PositionToTextOffset();
		}		

		return posToTextOffset;
	}

	/**
	 * Replace the found text and all the following matches in a single
	 * batch edit.
	 *
	 * @return either the list of inserted text or null in case of failure.
	 */
	public TextRange[] replaceAll()
	{
		// This requires a prior successful search. A replacement that fails is skipped and
		// searching continues, so the result can hold fewer ranges than there were matches.
		if (replacementText == null || foundBegin == null || foundEnd == null) {
			return null;
		}

		ArrayList repls = new ArrayList();

		Document doc = searchedElement.getDocument();
		doc.beginBatchEditing();

		// The first pass replaces the match found before the call.
		do {
			TextRange repl = replace();
			
			if (repl != null) {
				repls.add(repl);
			}
		} while (search() != null);

		doc.endBatchEditing();

		return (TextRange[])repls.toArray(NO_TEXT_RANGES);
	}
	
	/**
	 */
	public int getReplacementCount()
	{
		return replacementCount;
	}	
}
