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
 * Text search and replace based on editing primitives.
 */
public class SearchReplaceText
{
    /**
     * Do not insert paragraph marks in the searched text.
     */
    public static final int MARK_NONE = 1;

    /**
     * Insert a mark after each paragraph in the searched text.
     */
    public static final int MARK_ALL = 2;

    /**
     * Insert paragraph marks using the LAST marking mode.
     * This is the default.
     */
    public static final int MARK_LAST = 4;

    /**
     * Ignore case when searching (and replacing).
     *  
     * <br>Compatible with <code>MARK_XXX</code>.
     */
    public static final int IGNORE_CASE = 8;

    /**
     * Search (and replace) whole words only.
     *  
     * <br>Compatible with <code>MARK_XXX</code>.
     */
    public static final int WHOLE_WORD = 16;

    /**
     * Search backwards.
     * 
     * <br>Compatible with <code>MARK_XXX</code>.
     */
    public static final int BACKWARDS = 32;

    /**
     * Replace chars, not whole content.
     * 
     * <br>Compatible with <code>MARK_XXX</code>.
     */
    public static final int REPLACE_CHARS = 64;

    /**
     * String representing an empty text content.
     * 
     * <br>Default value is one single space, not a line terminator.
     */
    public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";

    /**
     * String used to separate paragraphs.
     * 
     * <br>Default value is two line terminators.
     */
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    private Element searchedElement;
    private TextOffset searchBegin, searchEnd;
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
    private int searchFrom;
    private String replacementText;
    private TextOffset foundBegin, foundEnd;
    private int replacementCount;

    /**
     * Creates an object which searches some text in an element.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(element, null, null,
     *     searched, replacement, flags);
     * </pre>
     */
    public SearchReplaceText(Element element, String searched, 
	String replacement, int flags)
    {
	this(element, null, null, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in an element.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(element, null, null,
     *     searched, replacement, flags, emptyTextContent, paragraphMark);
     * </pre>
     */
    public SearchReplaceText(Element element, String searched, 
	String replacement, int flags, 
	String emptyTextContent, String paragraphMark)
    {
	this(element, null, null, searched, null, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    /**
     * Creates an object which searches some text in a document.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(null, startOffset, endOffset,
     *     searched, replacement, flags);
     * </pre>
     */
    public SearchReplaceText(
	TextOffset begin, TextOffset end, 
	String searched, String replacement, int flags)
    {
	this(null, begin, end, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in a document.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(null, startOffset, endOffset,
     *     searched, replacement, flags, emptyTextContent, paragraphMark);
     * </pre>
     */
    public SearchReplaceText(
	TextOffset begin, TextOffset end,
	String searched, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(null, begin, end, searched, null, replacement, flags, 
	    emptyTextContent, paragraphMark);
    }

    /**
     * Creates an object which searches some text in an element.
     */
    public SearchReplaceText(
	Element element,
	TextOffset begin, TextOffset end, 
	String searched, String replacement, int flags)
    {
	this(element, begin, end, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in an element.
     */
    public SearchReplaceText(
	Element element,
	TextOffset begin, TextOffset end, 
	String searched, String replacement, int flags, 
	String emptyTextContent, String paragraphMark)
    {
	this(element, begin, end, searched, null, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    /**
     * Creates an object which searches some text in an element.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(element, null, null,
     *     matcher, replacement, flags);
     * </pre>
     */
    public SearchReplaceText(Element element, Matcher matcher, 
	String replacement, int flags)
    {
	this(element, null, null, null, matcher, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in an element.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(element, null, null,
     *     matcher, replacement, flags, emptyTextContent, paragraphMark);
     * </pre>
     */
    public SearchReplaceText(Element element, Matcher matcher, 
	String replacement, int flags, 
	String emptyTextContent, String paragraphMark)
    {
	this(element, null, null, null, matcher, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    /**
     * Creates an object which searches some text in a document.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(null, startOffset, endOffset,
     *     matcher, replacement, flags);
     * </pre>
     */
    public SearchReplaceText(
	TextOffset begin, TextOffset end,
	Matcher matcher, String replacement, int flags)
    {
	this(null, begin, end, null, matcher, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in a document.
     * 
     * <p>
     * Equivalent to calling
     * <pre>
     *   SearchReplaceText objectName = new SearchReplaceText(null, startOffset, endOffset,
     *     matcher, replacement, flags, emptyTextContent, paragraphMark);
     * </pre>
     */
    public SearchReplaceText(
	TextOffset begin, TextOffset end,
	Matcher matcher, String replacement, int flags, 
	String emptyTextContent, String paragraphMark)
    {
	this(null, begin, end, null, matcher, replacement, flags, 
	    emptyTextContent, paragraphMark);
    }

    /**
     * Creates an object which searches some text in an element.
     */
    public SearchReplaceText(
	Element element,
	TextOffset begin, TextOffset end,
	Matcher matcher, String replacement, int flags)
    {
	this(element, begin, end, null, matcher, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates an object which searches some text in an element.
     */
    public SearchReplaceText(
	Element element,
	TextOffset begin, TextOffset end,
	Matcher matcher, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(element, begin, end, null, matcher, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    /**
     * Every public constructor funnels here; exactly one of searched and matcher is non-null. When
     * no element is given, the root element of the document owning searchBegin (or else searchEnd)
     * is searched, so at least one of the three must be non-null.
     */
    private SearchReplaceText(Element searchedElement,
	TextOffset searchBegin, TextOffset searchEnd,
	String searched, Matcher matcher, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	if( searchedElement == null ) {
	    if( searchBegin == null ) {
		if( searchEnd != null )
		    searchedElement = searchEnd.text.getDocument().getRootElement();
	    } else
		searchedElement = searchBegin.text.getDocument().getRootElement();
	}

	if( searchedElement == null )
	    throw new IllegalArgumentException("unspecified text range");

	this.searchedElement = searchedElement;
	DocumentType documentType = (DocumentType)
	    searchedElement.getDocument().getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
	textEditor = new TextEditor(documentType);

	this.searchBegin = searchBegin;
	this.searchEnd = searchEnd;

	if( matcher == null ) {
	    if( searched == null || searched.length() == 0 )
		throw new IllegalArgumentException("nothing to search");

	    this.searched = searched;
	} else
	    this.matcher = matcher;

	this.replacement = replacement;

	this.ignoreCase = ((flags & IGNORE_CASE) != 0);
	this.wholeWord = ((flags & WHOLE_WORD) != 0);
	this.backwards = ((flags & BACKWARDS) != 0);
	this.replaceChars = ((flags & REPLACE_CHARS) != 0);

	// Case-preserving replacement is used only for plain string search with IGNORE_CASE, and only
	// when both the searched string and the replacement are all lower case. For example searching
	// "color" with replacement "colour" turns a found "Color" into "Colour" and "COLOR" into
	// "COLOUR".
	this.replaceWithSameCase = (replacement != null) && ignoreCase &&
	    (matcher == null) && 
	    getWordCase(searched) == LOWER_CASE &&
	    getWordCase(replacement) == LOWER_CASE;

	if( emptyTextContent == null || emptyTextContent.length() == 0 )
	    emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
	this.emptyTextContent = emptyTextContent;

	// MARK_NONE is tested before MARK_ALL, so if both bits are set, NONE wins; with neither set,
	// LAST applies.
	if( (flags & MARK_NONE) != 0 )
	    markParagraphs = ElementCharSequence.Mark.NONE;
	else if( (flags & MARK_ALL) != 0 )
	    markParagraphs = ElementCharSequence.Mark.ALL;
	else // MARK_LAST is default
	    markParagraphs = ElementCharSequence.Mark.LAST;

	if( paragraphMark == null || paragraphMark.length() == 0 )
	    paragraphMark = DEFAULT_PARAGRAPH_MARK;
	this.paragraphMark = paragraphMark;

	// --------------------------------------------------------------------

	chars = new ElementCharSequence(searchedElement, 
	    searchBegin, searchEnd, emptyTextContent, markParagraphs, 
	    paragraphMark);
	int length = chars.length();

	// Open bounds are filled in from the character sequence, but only when it has text; with a
	// length of 0 they may stay null, and replace() then passes them to the position converters.
	if( length > 0 ) {
	    if( this.searchBegin == null )
		this.searchBegin = chars.getTextOffset(0);
		
	    if( this.searchEnd == null )
		this.searchEnd = chars.getTextOffset(length);
	}

	// A backward search starts at length because lastIndexOf and getMatchBackwards look before
	// searchFrom.
	if( backwards )
	    searchFrom = length;
	else
	    searchFrom = 0;

	foundEnd = foundBegin = null;
	replacementText = null;
	replacementCount = 0;
    }

    /**
     * Searches for some text.
     * 
     * @return a {@link TextOffset} array if some is found; 
     * otherwise <code>null</code>.
     */
    public TextOffset[] search()
    {
	// A negative searchFrom means the search is exhausted or was deactivated by skipElement() or
	// replace(); every later call returns null.
	if( searchFrom < 0 )
	    return null;

	int foundIndex;
	String foundText;

	while( true ) {
	    if( searchFrom > chars.length() ) {
		// Past the end of the sequence: nothing left to search.
		searchFrom = -1;
		foundIndex = -1;
		foundText = null;
		replacementText = null;
		break;
	    }

	    if( matcher != null ) {
		RegexMatch[] found;

		if( backwards )
		    found = getMatchBackwards(matcher, chars, searchFrom);
		else
		    found = getMatch(matcher, chars, searchFrom);

		if( found == null ) {
		    foundIndex = -1;
		    foundText = null;
		    replacementText = null;
		} else {
		    foundIndex = found[0].startIndex;
		    foundText = found[0].text;

		    if( replacement == null )
			replacementText = null;
		    else
			replacementText = substituteMatchVars(replacement, found);
		}
	    } else {
		if( backwards )
		    foundIndex = CharSequenceUtil.lastIndexOf(chars, searched, 
			searchFrom, ignoreCase);
		else
		    foundIndex = CharSequenceUtil.indexOf(chars, searched, 
			searchFrom, ignoreCase);

		if( foundIndex < 0 ) {
		    foundText = null;
		    replacementText = null;
		} else {
		    foundText = searched;

		    if( replaceWithSameCase ) {
			CharSequence sequence = chars.subSequence(foundIndex,
			    foundIndex + foundText.length());
			replacementText = toSameCase(replacement, sequence.toString());
		    } else
			replacementText = replacement;
		}		
	    }

	    if( foundText == null ) {
		searchFrom = -1;
		break;
	    }

	    // searchFrom is advanced past this hit before the whole-word test, so a rejected hit is
	    // never found again. Forward, "cat" at index 4 sets searchFrom to 7, and the extra
	    // increment below makes it 8. Backward, it becomes 3 and then 2.
	    int foundIndex2 = foundIndex + foundText.length();

	    if( backwards )
		searchFrom = foundIndex - 1;
	    else
		searchFrom = (foundIndex2 == foundIndex) ? foundIndex2 + 1 : foundIndex2;

	    // A whole word only needs whitespace or a sequence boundary on both sides; punctuation
	    // does not count as a boundary, so "cat," is rejected.
	    if( !wholeWord ||
		((foundIndex == 0 || 
		 Character.isWhitespace(chars.charAt(foundIndex - 1))) && 
		((foundIndex2 == chars.length() ||
		 Character.isWhitespace(chars.charAt(foundIndex2)))))) {
		break;
	    }

	    if( backwards )
		-- searchFrom;
	    else
		++ searchFrom;
	}

	if( foundText == null ) {
	    foundBegin = foundEnd = null;
	    return null;
	} else {
	    foundBegin = chars.getTextOffset(foundIndex);
	    foundEnd = chars.getTextOffset(foundIndex + foundText.length());

	    // This adjustment keeps both offsets in the same text node when the match ends exactly at
	    // a node boundary. Otherwise the range would reach into the next node, and canReplace()
	    // and replace() would act across the two nodes.
	    if( foundEnd.offset == 0 && foundBegin.text != foundEnd.text ) {
		// An end at the very start of another text node is moved
		// to the end of the preceding text node.

		TextNode textNode = (TextNode)Traversal.traverseBefore(
		    foundEnd.text, Traversal.textNodeFinder);

		if( textNode != null ) {
		    foundEnd.text = textNode;
		    foundEnd.offset = textNode.getTextLength();
		}
	    }

	    return new TextOffset[] { foundBegin, foundEnd };
	}
    }

    private static final RegexMatch[] getMatch(Matcher matcher, 
	CharSequence chars, int searchFrom)
    {
	// reset() rebinds the matcher to the current sequence, which replace() rebuilds, and clears
	// any state left by an earlier find.
	matcher.reset(chars); // A matcher is reusable so...

	if( matcher.find(searchFrom) )
	    return RegexMatch.getAll(matcher);
 	else
	    return null;
    }

    private static final RegexMatch[] getMatchBackwards(Matcher matcher, 
	CharSequence chars, int searchFrom)
    {
	// Each start index, going down from searchFrom, gets a forward find, and a hit counts only
	// if it begins exactly at that index. This finds the last match that starts at or before
	// searchFrom, at a cost of up to searchFrom+1 calls to find().
	for( int i = searchFrom; i >= 0; --i ) {
	    RegexMatch[] found = getMatch(matcher, chars, i);
	    if( found != null && found[0].startIndex == i )
		return found;
	}

	return null;
    }

    private static final String substituteMatchVars(String replacement, 
	RegexMatch[] found)
    {
	// Only $$ and $0 to $9 are substituted; any other text after a dollar sign is kept as is.
	if( replacement.indexOf('$') < 0 )
	    return replacement;
 
	// $$ is first hidden as a NUL character so that "$$1" gives a literal "$1" instead of a group
	// value. A NUL already in the replacement would come out as '$'.
	final char DOLLAR = '\0'; // totally unlikely
	String result = StringUtil.replaceAll(replacement, "$$", "" + DOLLAR);

	// Groups are replaced from the highest index down, so "$1" is not consumed inside "$10"; "$10"
	// therefore means group 10 when that group exists, and otherwise group 1 followed by "0".
	for( int i = found.length-1; i >= 0; --i ) {
	    RegexMatch match = found[i];
	    result = StringUtil.replaceAll(result, "$"+i, match.text);
	}

	result = result.replace(DOLLAR, '$');
	return result;
    }

    private static final String toSameCase(String replacement, String foundText)
    {
	int c1 = getWordCase(replacement);
	int c2 = getWordCase(foundText);

	// The case is changed only when both words have a definite case and the two differ; a
	// replacement of "x-ray" for a found "X-RAY" becomes "X-RAY".
	if( c1 != c2 && c1 != MIXED_CASE && c2 != MIXED_CASE ) {
	    switch( c2 ) {
	    case LOWER_CASE:
		replacement = replacement.toLowerCase();
		break;

	    case CAPITAL_CASE:
		replacement = StringUtil.capitalize(replacement);
		break;

	    case UPPER_CASE:
		replacement = replacement.toUpperCase();
		break;
	    }
	}

	return replacement;
    }

    private static final int MIXED_CASE = 0;
    private static final int LOWER_CASE = 1;
    private static final int CAPITAL_CASE = 2;
    private static final int UPPER_CASE = 3;

    /**
     * Returns MIXED_CASE for an empty word, a word with a non-letter other than a hyphen, or
     * inconsistent casing. For example "Abc" gives CAPITAL_CASE, "ABC" UPPER_CASE, "abc"
     * LOWER_CASE and "aBc" MIXED_CASE. A single upper-case letter counts as UPPER_CASE.
     */
    private static final int getWordCase(String word)
    {
	int wordLength = word.length();
	if( wordLength == 0 )
	    return MIXED_CASE;

	char firstChar = word.charAt(0);
	if( !Character.isLetter(firstChar) )
	    return MIXED_CASE;

	int firstCase; // of firstChar

	if( Character.isUpperCase(firstChar) )
	    firstCase = UPPER_CASE;
	else if( Character.isLowerCase(firstChar) )
	    firstCase = LOWER_CASE;
	else
	    return MIXED_CASE; // not possible

	int restCase = firstCase;
	boolean seen = false;

	for( int i = 1; i < wordLength; ++i ) {
	    char c = word.charAt(i);

	    // Hyphens do not affect the case of a word.
	    if( c == '-' )
 		continue;

	    if( !Character.isLetter(c) )
		return MIXED_CASE;

	    int itemCase;

	    if( Character.isUpperCase(c) )
		itemCase = UPPER_CASE;
	    else if( Character.isLowerCase(c) )
		itemCase = LOWER_CASE;
	    else
		return MIXED_CASE;

	    if( !seen ) {
		seen = true;
		restCase = itemCase;
	    } else if( itemCase != restCase )
		return MIXED_CASE;
	}

	if( firstCase == UPPER_CASE ) {
	    if( restCase == UPPER_CASE )
		return UPPER_CASE;
	    else
		return CAPITAL_CASE;
	} else {
	    if( restCase == UPPER_CASE )
		return MIXED_CASE;
	    else
		return LOWER_CASE;
	}
    }

    /**
     * Returns the current search target (a {@link TextOffset} array).
     */
    public TextOffset[] getFound()
    {
	if( foundBegin != null && foundEnd != null )
	    return new TextOffset[] { foundBegin, foundEnd };
	else
	    return null;
    }

    /**
     * Moves past the element containing the search target.
     * 
     * <p>
     * Returns a {@link TextOffset} array describing the newly found text
     * or <code>null</code> if no more text was found.
     */
    public TextOffset[] skipElement()
    {
	if( searchFrom < 0 )
	    return null;

	TextOffset textOffset = new TextOffset();
	int length = chars.length();
	int i;

	// This walks away from the current hit over text nodes whose parent lies under the hit's
	// parent element, then restarts search() at the first character outside that element.
	if( backwards ) {
	    // searchFrom has been first decremented in search()

	    i = searchFrom + 1;
	    if( i >= length )
		i = length-1;

	    chars.getTextOffset(i, textOffset);
	    TextNode previous = textOffset.text; 
	    Tree parent = previous.getParent();

	    for( i -= 1; i >= 0; --i ) {
		chars.getTextOffset(i, textOffset);
		TextNode current = textOffset.text;

		if( current != previous ) {
		    if( current.getParent().isDescendantOf(parent) ) {
			previous = current;
		    } else
			break;
		}
	    }
	} else {
	    // searchFrom has been first incremented in search()

	    i = searchFrom - 1;
	    if( i < 0 )
		i = 0;

	    chars.getTextOffset(i, textOffset);
	    TextNode previous = textOffset.text; 
	    Tree parent = previous.getParent();

	    for( i += 1; i < length; ++i ) {
		chars.getTextOffset(i, textOffset);
		TextNode current = textOffset.text;

		if( current != previous ) {
		    if( current.getParent().isDescendantOf(parent) ) {
			previous = current;
		    } else
			break;
		}
	    }
	}

	// When the walk runs off either end, the whole search stops instead of wrapping around.
	if( i < 0 || i >= length ) {
	    searchFrom = -1; // Desactivated
	    foundBegin = foundEnd = null;
	    replacementText = null;
	    return null;
	} else {
	    searchFrom = i;
	    return search();
	}
    }

    /**
     * Tells whether replace() can actually replace the current search target.
     * 
     * @see #replace
     */
    public boolean canReplace()
    {
	if( replacementText == null || foundBegin == null || foundEnd == null )
	    return false;

	// An empty replacement is handled as a deletion, so its check has to match the branch that
	// replace() takes.
	if( replacementText.length() == 0 ) {
	    if( replaceChars )
		return textEditor.canDeleteChars(
		    foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset);
	    else
		return textEditor.canDelete(
		    foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset);
	} else
	    return textEditor.canPasteChars(
		foundBegin.text, foundBegin.offset, 
		foundEnd.text, foundEnd.offset, "any");
    }

    /**
     * Replaces the search target.
     * 
     * @return a {@link TextRange} describing the replacement text 
     * or <code>null</code> if no text is replaced (because there's 
     * no text to replace or because canReplace() returned 
     * <code>false</code>).
     * 
     * <p>
     * Does nothing and returns <code>null</code> if {@link #canReplace} 
     * returns <code>false</code>.
     * 
     * @see #canReplace
     */
    public TextRange replace()
    {
	if( !canReplace() )
	    return null;

	// Remember the offsets as positions which survive the edit.

	int back_begin = -1, back_end = -1;
	// The far bound of the search is saved as a position counted from the document end (forward)
	// or from the document beginning (backward). That count stays valid after the edit, because
	// the edit only happens on the other side of the found text.
	if( backwards )
	    back_begin = textOffsetToPosition().getFromBegin(searchBegin); 
	else
	    back_end = textOffsetToPosition().getFromEnd(searchEnd); 
	int full = textOffsetToPosition().getFromBegin(foundBegin);
	boolean emptyFound = foundBegin.text == foundEnd.text &&
	    foundBegin.offset == foundEnd.offset;

	if( replacementText.length() == 0 ) {
	    if( replaceChars )
		textEditor.deleteChars(foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset);
	    else
		textEditor.delete(foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset);
	} else {
	    boolean pasteChars = false;

	    if( replaceChars )
		pasteChars = true;
	    else if( replacementText.startsWith("<?xml ") ||
		!textEditor.canPaste(
		    foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset, replacementText) ) {
		pasteChars = true;
	    } else {
		textEditor.paste(
		    foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset, replacementText);
	    }

	    if( pasteChars )
		textEditor.pasteChars(
		    foundBegin.text, foundBegin.offset,
		    foundEnd.text, foundEnd.offset, replacementText);
	}

	++replacementCount;

	// --------------------------------------------------------------

	Document document = searchedElement.getDocument();

	// If the start of the replacement can no longer be located, the search is deactivated because
	// the sequence can no longer be rebuilt.
	foundBegin = positionToTextOffset().getFromBegin(document, full);

	if( foundBegin != null ) {
	    TextRange replacement = new TextRange(foundBegin.text, 
		foundBegin.offset, replacementText.length());

	    TextOffset newBegin, newEnd;
	    if( backwards ) {
		newBegin = positionToTextOffset().getFromBegin(document, back_begin);
		newEnd = foundBegin;
	    } else {
		// A forward search continues just after the inserted text, so the replacement itself is
		// never searched again; its length is added to the offset.
		foundBegin.offset += replacement.count;
		newBegin = foundBegin;
		newEnd = positionToTextOffset().getFromEnd(document, back_end);
		searchEnd = newEnd;
	    }

	    chars = new ElementCharSequence(searchedElement,
		newBegin, newEnd, emptyTextContent, markParagraphs,
		paragraphMark);

	    // chars.length()-1 here, unlike length in the constructor, still lets a backward search
	    // find a match starting at the last character of the rebuilt sequence.
	    if( backwards )
		searchFrom = chars.length()-1;
	    else
		searchFrom = emptyFound ? 1 : 0;

	    foundEnd = null;
	    foundBegin = null;
	    replacementText = null;
	    return replacement;
	} else {
	    foundEnd = null;
	    foundBegin = null;
	    replacementText = null;
	    chars = null;
	    searchFrom = -1; // Desactivated
	    return null;
	}
    }

    private TextOffsetToPosition textOffsetToPos;

    // Created only when actually needed.
    private TextOffsetToPosition textOffsetToPosition()
    {
	if( textOffsetToPos == null )
	    textOffsetToPos = new TextOffsetToPosition();

	return textOffsetToPos;
    }

    private PositionToTextOffset posToTextOffset;

    // Created only when actually needed.
    private PositionToTextOffset positionToTextOffset()
    {
	if( posToTextOffset == null )
	    posToTextOffset = new PositionToTextOffset();

	return posToTextOffset;
    }

    private static final TextRange[] NO_TEXT_RANGES = new TextRange[0]; 

    /**
     * Replaces all occurrences of searched string or matcher starting 
     * with (or ending with if BACKWARDS was set) the current search target.
     * 
     * @return a {@link TextRange} array describing the replacement texts.
     * @see #getReplacementCount
     */
    public TextRange[] replaceAll()
    {
	// The caller must have a current target from search() first; otherwise nothing is replaced and
	// null is returned.
	if( replacementText == null || foundBegin == null || foundEnd == null )
	    return null;

	ArrayList<TextRange> replacements = new ArrayList<TextRange>();
	Document document = searchedElement.getDocument();
	// beginEdit() and endEdit() group all replacements so that the document treats them as one
	// edit. A target that cannot be replaced is skipped rather than ending the loop.
	document.beginEdit();

	do {
	    TextRange replacement = replace();
	    if( replacement != null )
		replacements.add(replacement);
	} while( search() != null );

	document.endEdit();
	return replacements.toArray(NO_TEXT_RANGES);
    }

    /**
     * Returns the number of replacements done so far.
     */
    public int getReplacementCount()
    {
	return replacementCount;
    }
}
