/*
 * Feeds a spell checker the text of a document, one node at a time, starting from a section
 * element or from a word inside a text node. An initCheck overload must run first: it builds the
 * node iterator and copies the document's spell-check options into fields. checkNext then pulls
 * text nodes, comments, processing instructions and attributes from the iterator, picks and
 * selects a language for each node's element, and hands the node's text to the checker.
 * replaceBadWord and selectLanguage rebuild the checker's input from the current absolute offset,
 * so checking resumes just after the edit or language change.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.spellchecker.SpellChecker;

/**
 * Walks the nodes of a document and feeds their text to a spell checker.
*/
final class SpellCheckHelper {

	/**
	 * Shared with callers; every language switch, input change and word lookup goes through this
	 * instance.
	 */
	public final SpellChecker spellChecker;
	
	//--------------------------------------------------------------------
	// Construct/initialize.
	//--------------------------------------------------------------------

	public SpellCheckHelper(SpellChecker spellChecker)
	{
		this.spellChecker = spellChecker;
	}

	public void initCheck(Element section)
	{
		doInitCheck(section, null, -1);
	}

	public void initCheck(TextNode textNode, int offset)
	{
		// The caller's offset is moved back to the start of the word it falls in, so checking
		// never begins halfway through a word.
		doInitCheck(null, textNode, adjustOffset(textNode.getTextChars(), 
		                                         offset));
	}

	private int adjustOffset(char[] text, int offset)
	{
		// Example: in "hello world", offset 8 points at 'r' and is moved back to 6, the 'w'. An
		// offset on a space, or equal to the text length, is returned unchanged.
		if (offset < text.length && !XMLText.isXMLSpace(text[offset])) {
			while (offset > 0 && !XMLText.isXMLSpace(text[offset - 1])) {
				--offset;
			}
		}

		return offset;
	}

	private void doInitCheck(Element startSection, TextNode 
	                         initialTextNode, int initialOffset)
	{
		Document doc = null;

		if (startSection != null) {
			xNodeIter = new XNodeIterator(startSection);
			doc = startSection.getDocument();
		} else {
			// Remembered so that setNextInput can start this node at initialOffset, but only when
			// it is the first node to be checked.
			this.initialTextNode = initialTextNode;
			this.initialOffset = initialOffset;
			xNodeIter = new XNodeIterator(initialTextNode);
			doc = initialTextNode.getDocument();
		}

		// Without options stored on the document, the language comes from xml:lang.
		SpellCheckOptions scOptions = (SpellCheckOptions)
			doc.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
		if (scOptions == null) {
			scOptions = SpellCheckOptions.USE_XML_LANG;
		}

		languageAttributes = scOptions.languageAttributes;
		// An empty array is turned into null so that lookupLang skips the attribute lookup and
		// goes straight to defaultLanguage.
		if (languageAttributes != null && languageAttributes.length == 0) {
			languageAttributes = null;
		}
		defaultLanguage = scOptions.defaultLanguage;
		checkComments = scOptions.checkComments;
		checkedProcessingInstructions = scOptions.checkedProcessingInstructions;
		checkedAttributes = scOptions.checkedAttributes;
		skippedElements = scOptions.skippedElements;

		// Reset state.
		
		curElement = null;
		// Clearing curLang forces a language selection on the first node, and lastResult 0 makes
		// the first checkNext fetch an input.
		curLang = null;
		curXNode = null;
		curOffset = 0;
		lastResult = 0;
	}

	//--------------------------------------------------------------------
	// Spell check
	//--------------------------------------------------------------------

	public int checkNext()
	{
		// A result of 0 means that the current input has been exhausted
		// and that the next input must be set on the spell checker.

		do {
			// When the checker returns 0 for the current node, the loop moves on to the next node.
			// It returns 0 only once the iterator has no nodes left.
			if (lastResult == 0 && !setNextInput(false)) {
				return 0;
			}

			lastResult = spellChecker.checkNext();
		} while (lastResult == 0);

		return lastResult;
	}

	public int checkAfterElement()
	{
		// Skips the rest of the current element's subtree before looking for the next input.
		if (!setNextInput(true)) {
			return 0;
		}

		// Any nonzero value makes checkNext check the input just set instead of advancing past it.
		lastResult = 2;
		return checkNext();
	}

	private boolean setNextInput(boolean skipElementFirst)
	{
		XNode xNode;

		// Each pass takes one node. It either breaks with a node whose language is selected, skips
		// only that node, or asks the iterator to skip the node's whole element.
		while (true) {
			if (skipElementFirst) {
				skipElementFirst = false;
				xNode = xNodeIter.skipElement();
			} else {
				xNode = xNodeIter.next();
			}
			if (xNode == null) {
				return false;
			}

			Element element;

			if (xNode instanceof Attribute) {
				Attribute attr = (Attribute) xNode;

				// Attributes are checked only when a matcher is set, the matcher accepts the
				// attribute, and the value is not all XML whitespace.
				if (checkedAttributes == null ||
				    !checkedAttributes.match(attr.element, attr.name) ||
				    XMLText.isXMLSpace(attr.value)) {
					continue;
				}

				element = attr.element;

			} else if ((xNode.type() == XNode.Type.COMMENT && !checkComments) || 
			           (xNode.type() == XNode.Type.PROCESSING_INSTRUCTION && 
			            (checkedProcessingInstructions == null || 
			             !checkedProcessingInstructions.containsKey(
			                 ((ProcessingInstruction) xNode).getTarget())))) {

				continue;
			} else {
				// Comments and processing instructions that pass the tests above are handled here
				// as text nodes too.
				TextNode textNode = (TextNode) xNode;
				if (textNode.isXMLSpace()) {
					continue;
				}

				element = textNode.getParentElement();
			}

			// A node of the element already being checked keeps the language chosen for that
			// element, so neither lookup nor selection is repeated.
			if (element == curElement) {
				break;
			} else if (hasSkippedAncestor(element)) {
				skipElementFirst = true;
				continue;
			}

			String lang = lookupLang(element);
			if (lang == null) {
				// When neither the language attributes nor defaultLanguage give a language, the
				// language the user last chose is used. If there is still none, the element is
				// skipped.
				lang = SpellCheckEnv.getLastSelectedLanguage();
			}
			if (lang == null) {
				skipElementFirst = true;
				continue;
			}
			if (ObjectUtil.equals(lang, curLang)) {
				curElement = element;
				curLang = lang;
				break;
			}

			if (!SpellCheckEnv.selectLanguage(spellChecker, lang)) {
				skipElementFirst = true;
				continue;
			}

			// A language has been switched.

			curElement = element;
			curLang = lang;
			break;
		}

		if (xNode instanceof Attribute) {
			// The checker works on a copy, so replaceBadWord can change its value while also
			// writing the new value back to the element.
			xNode = ((Attribute) xNode).copy();
		}
		curXNode = xNode;

		if (initialTextNode != null) {
			// The first node reached is started at the adjusted offset. If the first node reached
			// is some other node, the pending start is dropped and never applies later.
			if (curXNode == initialTextNode) {
				// The initial input which starts at initialOffset must now
				// be set on the spell checker.

				curOffset = initialOffset;

				char[] text = initialTextNode.getTextChars();
				charSeq.initialize(text, initialOffset, text.length - initialOffset);
				spellChecker.setInput(charSeq);

				// This initial input is processed only once.

				initialTextNode = null;
				initialOffset = 0;
				return true;
			} else {
				// This initial input has somehow not been used.

				initialTextNode = null;
				initialOffset = 0;
			}
		}

		// Whole-node inputs start at 0, so getCurrentOffset equals the checker's position.
		curOffset = 0;

		if (curXNode instanceof Attribute) {
			String text = ((Attribute) curXNode).value;
			spellChecker.setInput(text);
		} else {
			TextNode textNode = (TextNode) curXNode;
			char[] text = textNode.getTextChars();
			charSeq.initialize(text, 0, text.length);
			spellChecker.setInput(charSeq);
		}

		return true;
	}

	private boolean hasSkippedAncestor(Element element)
	{
		if (skippedElements != null) {
			// The test starts at the element itself and climbs through its parents, so an element
			// under a skipped one is skipped as well.
			while (element != null) {
				if (skippedElements.match(element)) {
					return true;
				}

				element = element.getParentElement();
			}
		}

		return false;
	}

	private String lookupLang(Element element)
	{
		String lang = null;
		if (languageAttributes != null) {
			lang = AttributeUtil.lookupAttribute(element, languageAttributes,
			                                     null); // default value
		}
		if (lang == null) {
			lang = defaultLanguage; 
		}

		return lang;
	}

	//--------------------------------------------------------------------
	// Current state
	//--------------------------------------------------------------------

	/**
	 * Returns the element currently being spell-checked.
	*/
	public Element getCurrentElement()
	{
		return curElement;
	}

	/**
	 * Returns the language of {@link #getCurrentElement}.
	*/
	public String getCurrentLanguage()
	{
		return curLang;
	}

	/**
	 * Returns the node (possibly a copy of an attribute) currently
	 * being spell-checked.
	*/
	public XNode getCurrentXNode()
	{
		return curXNode;
	}

	/**
	 * Returns the current absolute offset into {@link #getCurrentXNode}'s text.
	*/
	public int getCurrentOffset()
	{
		// Inputs that start part way into a node begin at curOffset. Example: an input set from
		// offset 6 with the checker at position 3 gives offset 9 in the node's text.
		return curOffset + spellChecker.getPosition();
	}

	public void replaceBadWord(String badWord, String replWord)
	{
		int badWordLength = badWord.length();

		// Example: in attribute value "a teh cat" with curOffset 2, replacing "teh" with "the"
		// gives "a the cat". curOffset becomes 5, and the new input is " cat".
		curOffset = getCurrentOffset();
		if (curXNode instanceof Attribute) {
			Attribute attr = (Attribute) curXNode;
			StringBuilder buf = new StringBuilder(attr.value);
			buf.delete(curOffset, curOffset + badWordLength);
			buf.insert(curOffset, replWord);

			String value = buf.toString();
			attr.element.putAttribute(attr.name, value);
			attr.value = value;

			curOffset += replWord.length();

			// Build new input:

			value = value.substring(curOffset);
			spellChecker.setInput(value);
		} else {
			TextNode textNode = (TextNode) curXNode;
			// The node's text is edited in place and read again, because the old char array no
			// longer reflects the replacement.
			textNode.replaceText(curOffset, badWordLength, replWord);

			// Build new input:

			char[] text = textNode.getTextChars();
			curOffset += replWord.length();
			charSeq.initialize(text, curOffset, text.length - curOffset);
			spellChecker.setInput(charSeq);
		}

		// Nonzero, so the next checkNext checks the rebuilt input instead of moving to the next
		// node.
		lastResult = 2;
	}

	public boolean selectLanguage(String lang)
	{
		if (!SpellCheckEnv.selectLanguage(spellChecker, lang)) {
			return false;
		}
		// Remembered so that setNextInput can fall back to it for elements that have no language
		// of their own.
		SpellCheckEnv.setLastSelectedLanguage(lang);

		// Before any node has been reached there is no input to restart, and only the checker's
		// language changes.
		if (curElement != null) {
			// The language of the current element has been switched.

			curLang = lang;

			// Restart the input at the current offset.

			curOffset = getCurrentOffset();
			if (curXNode instanceof Attribute) {
				String text = ((Attribute) curXNode).value;
				text = text.substring(curOffset);
				spellChecker.setInput(text);
			} else {
				TextNode textNode = (TextNode) curXNode;
				char[] text = textNode.getTextChars();
				charSeq.initialize(text, curOffset, text.length - curOffset);
				spellChecker.setInput(charSeq);
			}

			lastResult = 2;
		}

		return true;
	}

	public String getWord()
	{
		return spellChecker.getWord();
	}

	public String getReplacement(String word)
	{
		return spellChecker.getReplacement(word);
	}

	public String[] getSuggestions()
	{
		return spellChecker.getSuggestions();
	}

	public boolean learnWord(String word, boolean ignore)
	{
	  return spellChecker.learnWord(word, ignore);
	}
	
	public boolean learnAutoReplacement(String word, String replacement)
	{
	  return spellChecker.learnAutoReplacement(word, replacement);
	}
	
	public boolean learnSuggestion(String word, String suggestion)
	{
	  return spellChecker.learnSuggestion(word, suggestion);
	}

	//--------------------------------------------------------------------
	// Private stuff
	//--------------------------------------------------------------------

	private Name[] languageAttributes;
	private String defaultLanguage;
	private boolean checkComments;
	private LinearHashtable<String, String> checkedProcessingInstructions;
	private AttributeMatcher checkedAttributes;
	private ElementMatcher skippedElements;

	private TextNode initialTextNode;
	private int initialOffset;

	/**
	 * Iterates over the nodes to be spell-checked.
	*/
	private XNodeIterator xNodeIter;

	private Element curElement;
	private String curLang;
	private XNode curXNode;
	private int curOffset;

	/**
	 * Last value from spellChecker.checkNext. A value of 0 means the current input is used up and
	 * the next node must be fetched.
	 */
	private int lastResult;

	/**
	 * Reused for every char-array input, so each setInput call replaces the view the checker had
	 * before.
	 */
	private SimpleCharSequence charSeq = new SimpleCharSequence();
}
