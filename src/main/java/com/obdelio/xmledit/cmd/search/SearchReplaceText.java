package com.obdelio.xmledit.cmd.search;

import com.obdelio.util.CharSequenceUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.edit.TextRange;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Search/Replace implementation to rule them all.
 */
public class SearchReplaceText
{
	/**
	 * Flags which may be passed to the constructors.
	 */
	public static final int MARK_NONE = 1;
	public static final int MARK_ALL = 2;
	public static final int MARK_LAST = 4;
	public static final int IGNORE_CASE = 8;
	public static final int WHOLE_WORD = 16;
	public static final int BACKWARDS = 32;
	public static final int REPLACE_CHARS = 64;

	/**
	 * Default values for the empty text content and the paragraph mark.
	 */
	public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";
	public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

	private Element searchedElement;
	private TextOffset searchBegin;
	private TextOffset searchEnd;
	private TextEditor textEditor;

	private String searched;
	private Matcher matcher;
	private String replacement;
	private boolean ignoreCase;
	private boolean wholeWord;
	private boolean backwards;
	private boolean replaceChars;
	private boolean replaceWithSameCase;
	private ElementCharSequence.Mark markParagraphs;
	private String emptyTextContent;
	private String paragraphMark;

	private ElementCharSequence chars;
	// Index in chars where the next search starts; -1 when done.
	private int searchFrom;
	private String replacementText;
	private TextOffset foundBegin;
	private TextOffset foundEnd;
	private int replacementCount;

	/**
	 * Constructor for a search in the whole element.
	 */
	public SearchReplaceText(Element searchedElement, String searched,
		String replacement, int flags)
	{
		this(searchedElement, null, null, searched, null, replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a search in the whole element.
	 */
	public SearchReplaceText(Element searchedElement, String searched,
		String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, null, null, searched, null, replacement, flags,
			emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor for a search in a text range.
	 */
	public SearchReplaceText(
		TextOffset searchBegin, TextOffset searchEnd,
		String searched, String replacement, int flags)
	{
		this(null, searchBegin, searchEnd, searched, null, replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a search in a text range.
	 */
	public SearchReplaceText(
		TextOffset searchBegin, TextOffset searchEnd,
		String searched, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(null, searchBegin, searchEnd, searched, null, replacement, flags,
			emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor for a search in a text range of an element.
	 */
	public SearchReplaceText(Element searchedElement,
		TextOffset searchBegin, TextOffset searchEnd,
		String searched, String replacement, int flags)
	{
		this(searchedElement, searchBegin, searchEnd, searched, null,
			replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a search in a text range of an element.
	 */
	public SearchReplaceText(Element searchedElement,
		TextOffset searchBegin, TextOffset searchEnd,
		String searched, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, searchBegin, searchEnd, searched, null,
			replacement, flags, emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor for a regex search in the whole element.
	 */
	public SearchReplaceText(Element searchedElement,
		Matcher matcher, String replacement, int flags)
	{
		this(searchedElement, null, null, null, matcher, replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a regex search in the whole element.
	 */
	public SearchReplaceText(Element searchedElement,
		Matcher matcher, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, null, null, null, matcher, replacement, flags,
			emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor for a regex search in a text range.
	 */
	public SearchReplaceText(
		TextOffset searchBegin, TextOffset searchEnd,
		Matcher matcher, String replacement, int flags)
	{
		this(null, searchBegin, searchEnd, null, matcher, replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a regex search in a text range.
	 */
	public SearchReplaceText(
		TextOffset searchBegin, TextOffset searchEnd,
		Matcher matcher, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(null, searchBegin, searchEnd, null, matcher, replacement, flags,
			emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor for a regex search in a text range of an element.
	 */
	public SearchReplaceText(Element searchedElement,
		TextOffset searchBegin, TextOffset searchEnd,
		Matcher matcher, String replacement, int flags)
	{
		this(searchedElement, searchBegin, searchEnd, null, matcher,
			replacement, flags,
			DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
	}

	/**
	 * Constructor for a regex search in a text range of an element.
	 */
	public SearchReplaceText(Element searchedElement,
		TextOffset searchBegin, TextOffset searchEnd,
		Matcher matcher, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		this(searchedElement, searchBegin, searchEnd, null, matcher,
			replacement, flags, emptyTextContent, paragraphMark);
	}

	/**
	 * Constructor used by all the public constructors.
	 */
	private SearchReplaceText(Element searchedElement,
		TextOffset searchBegin, TextOffset searchEnd,
		String searched, 
		Matcher matcher, String replacement, int flags,
		String emptyTextContent, String paragraphMark)
	{
		// For a range search without an element, the document root of searchBegin is searched, or
		// else that of searchEnd.
		if (searchedElement == null) 
		{
			if (searchBegin == null) 
			{
				if (searchEnd != null) 
				{
					searchedElement =
						searchEnd.text.getDocument().getRootElement();
				}
			}
			else
			{
				searchedElement =
					searchBegin.text.getDocument().getRootElement();
			}
		}
		
		if (searchedElement == null)
		{
			throw new IllegalArgumentException("unspecified text range");
		}

		this.searchedElement = searchedElement;
		{
			DocumentType docType = (DocumentType)
				searchedElement.getDocument().getProperty(
					Constants.DOCUMENT_TYPE_PROPERTY);
			this.textEditor = new TextEditor(docType);
		}

		this.searchBegin = searchBegin;
		this.searchEnd = searchEnd;

		if (matcher == null)
		{
			// A literal search rejects null or empty text. A regex search ignores searched.
			if (searched == null || searched.length() == 0)
			{
				throw new IllegalArgumentException("nothing to search");
			}

			this.searched = searched;
		}
		else
		{
			this.matcher = matcher;
		}

		this.replacement = replacement;
		this.ignoreCase = ((flags & IGNORE_CASE) != 0);
		this.wholeWord = ((flags & WHOLE_WORD) != 0);
		this.backwards = ((flags & BACKWARDS) != 0);
		this.replaceChars = ((flags & REPLACE_CHARS) != 0);

		// Case following applies only to a literal, case-insensitive search where both the
		// searched text and the replacement are lower-case words. Example: searched "foo",
		// replacement "bar", found "FOO" gives "BAR".
		this.replaceWithSameCase = (replacement != null && ignoreCase &&
			matcher == null && 
			getWordCase(searched) == LOWER_CASE && 
			getWordCase(replacement) == LOWER_CASE);

		// Null or empty values fall back to the defaults.
		if (emptyTextContent == null || emptyTextContent.length() == 0)
		{
			emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
		}

		this.emptyTextContent = emptyTextContent;

		// MARK_NONE wins over MARK_ALL, and with neither flag Mark.LAST is used.
		if ((flags & MARK_NONE) != 0)
		{
			markParagraphs = ElementCharSequence.Mark.NONE;
		}
		else if ((flags & MARK_ALL) != 0)
		{
			markParagraphs = ElementCharSequence.Mark.ALL;
		}
		else
		{
			markParagraphs = ElementCharSequence.Mark.LAST;
		}

		if (paragraphMark == null || paragraphMark.length() == 0)
		{
			paragraphMark = DEFAULT_PARAGRAPH_MARK;
		}

		this.paragraphMark = paragraphMark;

		chars = new ElementCharSequence(searchedElement, 
			searchBegin, searchEnd, this.emptyTextContent, markParagraphs,
			this.paragraphMark);

		// We work with a precise search range. 
		int length = chars.length();

		// When chars is empty, searchBegin and searchEnd stay as passed, possibly null.
		if (length > 0)
		{
			if (this.searchBegin == null)
			{
				this.searchBegin = chars.getTextOffset(0);
			}

			if (this.searchEnd == null)
			{
				this.searchEnd = chars.getTextOffset(length);
			}
		}

		// A backward search starts past the last character.
		searchFrom = (backwards) ? length : 0;

		foundEnd = null;
		foundBegin = null;
		replacementText = null;
		replacementCount = 0;
	}

	////////////////////////////////////////////////////////////////

	/**
	 * Search for the next occurrence of the searched string or regex in 
	 * the specified document.
	 *
	 * @return an array containing 2 TextOffsets (start and end of found text)
	 * or null if not found.
	 */
	public TextOffset[] search()
	{
		// -1 means the search is exhausted. Only replace() sets a new starting point.
		if (searchFrom < 0)
		{
			return null;
		}

		int start = -1;
		String found = null;

		for ( ; ; )
		{
			if (searchFrom > chars.length())
			{
				// Past the end of the sequence: nothing left to search.
				searchFrom = -1;
				found = null;
				replacementText = null;
				break;
			}

			if (matcher != null)
			{
				RegexMatch[] matches;

				if (backwards)
					matches = getMatchBackwards(matcher, chars, searchFrom);
				else
					matches = getMatch(matcher, chars, searchFrom);

				if (matches == null)
				{
					start = -1;
					found = null;
					replacementText = null;
				}
				else
				{
					start = matches[0].startIndex;
					found = matches[0].text;

					if (replacement == null)
					{
						replacementText = null;
					}
					else
					{
						replacementText = substituteMatchVars(
							replacement, matches);
					}
				}
			}
			else
			{
				if (backwards)
					start = CharSequenceUtil.lastIndexOf(
						chars, searched, searchFrom, ignoreCase);
				else
					start = CharSequenceUtil.indexOf(
						chars, searched, searchFrom, ignoreCase);

				if (start < 0)
				{
					found = null;
					replacementText = null;
				}
				else
				{
					found = searched;

					// Ex.: searched="NetBeansIDE"; replacement="NetBeans 5.5";
					// selected="NETBEANSIDE"; typed="JDeveloper".
					// Question: should the new text be "JDEVELOPER"?

					// BTW, the same question applies to regular expressions.
					// Ex.: What should be the replacement for a((b)c(d))e if
					// $0="ABCDE" and the new text is "fgh"?

					// Answer (see above): toUpperCase($0).
					// Answer (see below): don't mess with case.

					if (replaceWithSameCase)
					{
						// The sample case comes from the document text as found, not from
						// searched.
						CharSequence toBeReplaced = 
							chars.subSequence(start, start + found.length());
						replacementText = toSameCase(
							replacement, toBeReplaced.toString());
					}
					else
					{
						replacementText = replacement;
					}
				}
			}

			if (found == null)
			{
				searchFrom = -1;
				break;
			}

			int end = start + found.length();

			if (backwards)
				searchFrom = start - 1; 
			else
				searchFrom = (end == start) ? end + 1 : end; 

			if (! wholeWord)
			{
				break;
			}

			// Check that found is not a substring.

			if ((start == 0 ||
			     Character.isWhitespace(chars.charAt(start-1))) &&
			    (end == chars.length() ||
			     Character.isWhitespace(chars.charAt(end))))
			{
				break;
			}

			// No, it's not a whole word => resume search.

			if (backwards)
				searchFrom--;
			else
				searchFrom++;
		}

		if (found == null)
		{
			foundBegin = null;
			foundEnd = null;

			return null;
		}
		else
		{
			foundBegin = chars.getTextOffset(start);
			foundEnd = chars.getTextOffset(start + found.length());

			// A match ending exactly at a text node boundary maps to offset 0 of the following
			// node. The end is moved to the end of the preceding text node so the range does not
			// reach into the next node.
			if (foundEnd.offset == 0 && foundBegin.text != foundEnd.text)
			{
				// Ensure textOffset points into the previous text node.
				TextNode prev = (TextNode)
					Traversal.traverseBefore(foundEnd.text, 
						Traversal.textNodeFinder);

				if (prev != null)
				{
					foundEnd.text = prev;
					foundEnd.offset = prev.getTextLength();
				}
			}

			return new TextOffset [] {foundBegin, foundEnd};
		}
	}

	private static final RegexMatch[] getMatch(Matcher matcher, 
		CharSequence chars, int from)
	{
		// The matcher is rebound on every call because replace() rebuilds chars.
		matcher.reset(chars);
		if (! matcher.find(from)) 
			return null;
		else 
			return RegexMatch.getAll(matcher);
	}

	private static final RegexMatch[] getMatchBackwards(Matcher matcher,
		CharSequence chars, int until)
	{
		RegexMatch[] result = null;

		// Regex has no backward find. Matches are scanned forward from 0, each scan resuming at
		// the previous match end (one further after an empty match), and the last match starting
		// at or before until and ending at or before until + 1 wins.
		for (int from = 0; from <= until; ) 
		{
			RegexMatch[] matches = getMatch(matcher, chars, from);
			if (matches == null || matches[0].startIndex > until ||
			    matches[0].endIndex > until + 1) 
			{
				break;
			}
			else 
			{
				result = matches;
				from = (matches[0].endIndex > from) ? matches[0].endIndex : from + 1;
			}
		}

		return result;
	}

	private static final String substituteMatchVars(String replacement, 
		RegexMatch[] matches)
	{
		if (replacement.indexOf('$') < 0) 
		{
			return replacement;
		}

		final String DOLLAR = "$";

		String r = replacement;
		
		// "$$" is parked as a NUL character so it is not read as a group reference, and it becomes
		// a single "$" at the end. Example: "$$1" with $1="x" gives "$1", not "$x".
		r = StringUtil.replaceAll(r, DOLLAR + DOLLAR, "\0");

		// Groups are substituted from the highest index down so that "$1" does not eat the prefix
		// of "$12". With 13 groups, "$12" is handled before "$1".
		for (int i = matches.length-1; i >= 0; --i)
		{
			r = StringUtil.replaceAll(r, DOLLAR + i, matches[i].text);
		}

		return r.replace('\0', '$');
	}

	private static final int MIXED_CASE   = 0;
	private static final int LOWER_CASE   = 1;
	private static final int CAPITAL_CASE = 2;
	private static final int UPPER_CASE   = 3;

	private static final String toSameCase(String word, String sample)
	{
		int wordCase = getWordCase(word);
		int sampleCase = getWordCase(sample);

		// The word is kept as typed when both cases already agree or either word has no single
		// case.
		if (wordCase == sampleCase || 
		    wordCase == MIXED_CASE || sampleCase == MIXED_CASE)
		{
			return word;
		}

		String result;

		switch (sampleCase)
		{
		case LOWER_CASE:
			result = word.toLowerCase();
			break;
		case CAPITAL_CASE:
			result = StringUtil.capitalize(word);
			break;
		case UPPER_CASE:
			result = word.toUpperCase();
			break;
		default:
			result = word;
		}

		return result;
	}

	/**
	 * Classifies a word. Hyphens are skipped, and any other non-letter, or a letter without case,
	 * gives MIXED_CASE. "HELLO" is UPPER_CASE, "Hello" CAPITAL_CASE, "hello" and "well-known"
	 * LOWER_CASE, "hELLO" and "HeLLo" MIXED_CASE. A single letter takes its own case. An empty
	 * word is MIXED_CASE.
	 */
	private static final int getWordCase(String word)
	{
		int n = word.length();

		if (n == 0)
		{
			return MIXED_CASE;
		}

		char s = word.charAt(0);

		if (! Character.isLetter(s))
		{
			return MIXED_CASE;
		}

		int firstChar;
		if (Character.isUpperCase(s))
		{
			firstChar = UPPER_CASE;
		}
		else if (Character.isLowerCase(s))
		{
			firstChar = LOWER_CASE;
		}
		else
		{
			return MIXED_CASE;
		}

		int mostChars = firstChar;
		boolean once = false;
		
		for (int i = 1; i < n; ++i)
		{
			char c = word.charAt(i);

			if (c == '-')
			{
				continue;
			}

			if (! Character.isLetter(c))
			{
				return MIXED_CASE;
			}

			int cCase;
			if (Character.isUpperCase(c))
				cCase = UPPER_CASE;
			else if (Character.isLowerCase(c))
				cCase = LOWER_CASE;
			else
				return MIXED_CASE;

			if (! once)
			{
				once = true;
				// The second letter fixes the case that every later letter must share.
				mostChars = cCase;
			}
			else if (cCase != mostChars)
			{
				return MIXED_CASE;	
			}
		}

		if (firstChar == UPPER_CASE)
		{
			if (mostChars == UPPER_CASE)
			{
				return UPPER_CASE;
			}
			else
			{
				return CAPITAL_CASE;
			}
		}
		else
		{
			if (mostChars == UPPER_CASE)
			{
				return MIXED_CASE;
			}
			else
			{
				return LOWER_CASE;
			}
		}
	}

	/**
	 * Gets found range.
	 *
	 * @return an array of 2 TextOffsets or null.
	 */
	public TextOffset[] getFound()
	{
		if (foundBegin == null || foundEnd == null)
		{
			return null;
		}

		return new TextOffset []{foundBegin, foundEnd};
	}

	////////////////////////////////////////////////////////////////
	// Navigation within the current element.

	public TextOffset[] skipElement()
	{
		if (searchFrom < 0)
		{
			return null;
		}

		TextOffset textOffset = new TextOffset();
		int i;
		int length = chars.length();
			
		if (backwards)
		{
			// searchFrom is one before the last match start, so +1 returns to that start, clamped
			// to the last character.
			i = searchFrom + 1;
			if (i >= length)
			{
				i = length - 1;
			}

			chars.getTextOffset(i, textOffset);

			TextNode text = textOffset.text;
			Tree parent = text.getParent();

			i--;
			for ( ; i >= 0; --i)
			{
				chars.getTextOffset(i, textOffset);
				TextNode previous = textOffset.text;
				if (previous != text)
				{
					if (! previous.getParent().isDescendantOf(parent))
					{
						break;
					}

					text = previous;
				}
			}
		}
		else
		{
			// searchFrom is the end of the last match, so -1 is its last character, clamped to 0.
			i = searchFrom - 1;
			if (i < 0)
			{
				i = 0;
			}

			chars.getTextOffset(i, textOffset);

			TextNode text = textOffset.text;
			Tree parent = text.getParent();

			i++;
			for ( ; i < length; ++i)
			{
				chars.getTextOffset(i, textOffset);
				TextNode next = textOffset.text;
				if (next != text)
				{
					if (! next.getParent().isDescendantOf(parent))
					{
						break;
					}

					text = next;
				}
			}
		}

		if (i < 0 || i >= length)
		{
			searchFrom = -1;
			foundBegin = null;
			foundEnd = null;
			replacementText = null;

			return null;
		}

		searchFrom = i;

		return search();
	}

	////////////////////////////////////////////////////////////////
	// Replacement.

	/**
	 * Indicates whether the text located by previous search() can be 
	 * replaced with the specified replacement string.
	 */
	public boolean canReplace()
	{
		if (replacementText == null || foundBegin == null || foundEnd == null)
		{
			return false;
		}

		// An empty replacement is a deletion, and REPLACE_CHARS selects the character-level
		// delete.
		if (replacementText.length() == 0)
		{
			if (replaceChars)
				return textEditor.canDeleteChars(
					foundBegin.text, foundBegin.offset,
					foundEnd.text, foundEnd.offset);
			else
				return textEditor.canDelete(
					foundBegin.text, foundBegin.offset,
					foundEnd.text, foundEnd.offset);
		}
		else
		{
			// The check is for pasting characters and uses a fixed non-empty string rather than
			// the replacement, even though replace() may try paste() first.
			return textEditor.canPasteChars(
				foundBegin.text, foundBegin.offset,
				foundEnd.text, foundEnd.offset,
				"any");
		}
	}

	/**
	 * Replaces the text located by previous search().
	 *
	 * @return either the range of replaced text, null if the text can't be 
	 * replaced.
	 * <br>
	 * After replacement, the text nodes of the searched element may have
	 * changed, so the searched character sequence is rebuilt from the
	 * remaining part of the search range.
	 */
	public TextRange replace()
	{
		if (! canReplace())
		{
			return null;
		}

		// Positions are taken before the edit because the edit may split, merge or replace text
		// nodes, which leaves the TextOffsets stale. Going forward, the range end is measured from
		// the document end, so it stays valid whatever the replacement's length. Going backward,
		// the range start lies before the edit and is measured from the beginning.
		long adjustedStartPos = -1;
		long adjustedEndPos = -1;
		if (backwards)
			adjustedStartPos = textOffsetToPosition().getFromBegin(searchBegin); 
		else
			adjustedEndPos = textOffsetToPosition().getFromEnd(searchEnd); 

		long startPos = textOffsetToPosition().getFromBegin(foundBegin); 
		boolean emptyFound = foundBegin.text == foundEnd.text &&
			foundBegin.offset == foundEnd.offset;

		if (replacementText.length() == 0)
		{
			if (replaceChars)
				textEditor.deleteChars(foundBegin.text, foundBegin.offset,
					foundEnd.text, foundEnd.offset);
			else
				textEditor.delete(foundBegin.text, foundBegin.offset,
					foundEnd.text, foundEnd.offset);
		}
		else
		{
			boolean pasteChars = false;

			// If replaceChars is true always call pasteChars().

			// Else, try to paste. Call pasteChars() only if paste() does not
			// work or if the replacement text starts with an XML declaration.

			if (replaceChars)
			{
				pasteChars = true;
			}
			else
			{
				if (! replacementText.startsWith("<?xml "))
				{
					if (textEditor.canPaste(foundBegin.text, foundBegin.offset,
								foundEnd.text, foundEnd.offset, replacementText))
					{
						textEditor.paste(foundBegin.text, foundBegin.offset,
							foundEnd.text, foundEnd.offset, replacementText);
					}
					else
					{
						pasteChars = true;
					}
				}
				else
				{
					pasteChars = true;
				}
			}

			if (pasteChars)
			{
				textEditor.pasteChars(foundBegin.text, foundBegin.offset,
					foundEnd.text, foundEnd.offset, replacementText);
			}
		}

		replacementCount++;

		// Rebuild the searched character sequence after the edit.

		Document doc = searchedElement.getDocument();

		// startPos is still valid after the edit because the edit begins at that position.
		foundBegin = positionToTextOffset().getFromBegin(doc, startPos);

		TextRange insertedRange;
		if (foundBegin != null)
		{
			insertedRange = new TextRange(foundBegin.text, foundBegin.offset, 
				replacementText.length());

			TextOffset adjustedStartTextOffset;
			TextOffset adjustedEndTextOffset;
			if (backwards)
			{
				adjustedStartTextOffset = positionToTextOffset().getFromBegin(
					doc, adjustedStartPos);
				adjustedEndTextOffset = foundBegin;
			}
			else
			{
				// The next forward search starts right after the inserted text. A replacement that
				// contains the searched text, such as "a" replaced by "aa", is therefore not
				// matched again.
				foundBegin.offset += insertedRange.count;
				adjustedStartTextOffset = foundBegin;
				adjustedEndTextOffset = positionToTextOffset().getFromEnd(
					doc, adjustedEndPos);
				searchEnd = adjustedEndTextOffset;
			}

			chars = new ElementCharSequence(searchedElement, 
				adjustedStartTextOffset, adjustedEndTextOffset, 
				emptyTextContent, markParagraphs, paragraphMark);

			if (backwards)
			{
				searchFrom = chars.length() - 1;
			}
			else
			{
				searchFrom = emptyFound ? 1 : 0;
			}
		}
		else
		{
			insertedRange = null;
			chars = null;
			searchFrom = -1;
		}

		foundEnd = null;
		foundBegin = null;
		replacementText = null;

		return insertedRange;
	}

	/**
	 * These converters are created once, on first use.
	 */
	private TextOffsetToPosition textOffsetToPos = null;
	private PositionToTextOffset posToTextOffset = null;

	private TextOffsetToPosition textOffsetToPosition()
	{
		if (textOffsetToPos == null)
			textOffsetToPos = new TextOffsetToPosition();

		return textOffsetToPos;
	}

	private PositionToTextOffset positionToTextOffset()
	{
		if (posToTextOffset == null)
			posToTextOffset = new PositionToTextOffset();

		return posToTextOffset;
	}

	private static final TextRange NO_TEXT_RANGES[] = {};

	/**
	 * Replaces all occurrences of the search string or regular expression in 
	 * the specified document with the replacement string.
	 * 
	 * @return an array of range of replaced text (may be empty)
	 * or null if nothing was found by the previous search().
	 */
	public TextRange[] replaceAll()
	{
		// Requires a prior successful search(). All replacements form one edit between beginEdit
		// and endEdit. A match that cannot be replaced adds no range, and the loop moves on to the
		// next match.
		if (replacementText == null || foundBegin == null || foundEnd == null)
		{
			return null;
		}

		ArrayList residue = new ArrayList();

		Document doc = searchedElement.getDocument();

		doc.beginEdit();

		for ( ; ; )
		{
			TextRange range = replace();
			if (range != null) 
			{
				residue.add(range);
			}

			/*
			 * No searchFrom adjustment necessary as chars is recomputed after
			 * each replacement.
			 */
			if (search() == null)
			{
				break;
			}
		}

		doc.endEdit();

		// The result is a typed array, empty when no replacement succeeded.
		return (TextRange[]) residue.toArray(NO_TEXT_RANGES);
	}

	public int getReplacementCount()
	{
		return replacementCount;
	}
}
