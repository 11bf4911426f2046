/*
 * Drives a SpellChecker engine over an XML subtree, or from a point in a text node, one node at a
 * time. initCheck must run first: it creates an XNodeIterator and loads the options stored on the
 * document. checkNext then gets each checkable text node or attribute through setNextInput, which
 * filters by the comment, processing-instruction and attribute rules, by skipped ancestors and by
 * language, and switches the engine's language only when the owning element changes. curXNode and
 * curOffset record where the engine's input starts in the node, so replaceBadWord and
 * selectLanguage can edit or re-feed the rest of the text and then set lastResult to nonzero to
 * resume there.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.spellcheck.engine.Suggestions;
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

import java.io.IOException;

final 
class SpellCheckHelper
{
    private SpellChecker spellChecker;
    
    private Name languageAttribute;
    private String defaultLanguage;
    private boolean checkComments;
    private LinearHashtable<String, String> checkedProcessingInstructions;
    private AttributeMatcher checkedAttributes;
    private ElementMatcher skippedElements;
    
    private TextNode initialTextNode;
    private int initialOffset;
    
    private XNodeIterator xNodeIter;
    
    private Element curElement;
    private String curLang;
    
    private XNode curXNode;
    /**
     * Offset in curXNode's text at which the engine's current input begins; the engine's position
     * is counted from here.
     */
    private int curOffset;
    
    /**
     * 0 means the current input is used up and checkNext must fetch the next node; any other value
     * makes checkNext keep checking the current input.
     */
    private int lastResult;
    
    // Reused to pass text node chars to the spell checker without copying
    // them into a new String.
    private SimpleCharSequence charSeq = new SimpleCharSequence();
    
    public SpellCheckHelper(SpellChecker spellChecker) 
    {
	this.spellChecker = spellChecker;
    }
    
    public void initCheck(Element elem) 
    {
	doInitCheck(elem, null, -1);
    }
    
    // If offset violates a word boundary, adjust it.
    
    public void initCheck(TextNode textNode, int offset) 
    {
	// Example: in "foo bar" with offset 5, chars[5] is 'a', so the offset steps back to 4, where
	// chars[3] is a space.
	offset = adjustOffset(textNode.getTextChars(), offset);
	doInitCheck(null, textNode, offset);
    }
    
    private int adjustOffset(char[] chars, int offset)
    {
	// An offset at the end of the array, or on whitespace, is returned unchanged.
	if (offset < chars.length && !XMLText.isXMLSpace(chars[offset])) {
	    // Move back to the beginning of the word.
	    while (offset > 0 && !XMLText.isXMLSpace(chars[offset-1])) {
		--offset;
	    }
	}
	
	return offset;
    }
    
    private void doInitCheck(Element elem, TextNode textNode, int offset) 
    {
	Document doc;
	
	if (elem != null) {
	    xNodeIter = new XNodeIterator(elem);
	    doc = elem.getDocument();
	} else {
	    initialTextNode = textNode;
	    initialOffset = offset;
	    
	    xNodeIter = new XNodeIterator(textNode);
	    doc = textNode.getDocument();
	}

	// When the document carries no options, attributes, comments and processing instructions are
	// never checked, and the language comes only from SpellCheckerFactory's last selected
	// language.
	SpellCheckOptions options = (SpellCheckOptions)
	    doc.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
	
	if (options == null) {
	    languageAttribute = null;
	    defaultLanguage = null;
	    checkComments = false;
	    checkedProcessingInstructions = null;
	    checkedAttributes = null;
	    skippedElements = null;
	} else {
	    languageAttribute = options.languageAttribute;
	    defaultLanguage = options.defaultLanguage;
	    checkComments = options.checkComments;
	    checkedProcessingInstructions = options.checkedProcessingInstructions;
	    checkedAttributes = options.checkedAttributes;
	    skippedElements = options.skippedElements;
	}
		
	// Clearing curElement and curLang makes the first node's element count as new, so its language
	// is selected before checking.
	curElement = null;
	curLang = null;
	curXNode = null;
	curOffset = 0;
	lastResult = 0;
    }
    
    public int checkNext() 
	throws IOException, SpellException
    {
	while (true) {
	    if (lastResult == 0) {
		if (!setNextInput(false)) {
		    return 0;
		}
	    }
	    
	    // A 0 result leaves lastResult at 0, so the loop moves on to the next node; it ends only
	    // on a nonzero result or when input runs out.
	    lastResult = spellChecker.checkNext();
	    if (lastResult != 0) {
		return lastResult;
	    } 
	}
    }

    public int checkAfterElement() 
	throws IOException, SpellException
    {
	if (!setNextInput(true)) {
	    return 0;
	}
	
	// Nonzero, so checkNext checks the input just set instead of advancing past it.
	lastResult = 2;
	return checkNext();
    }
    
    private boolean setNextInput(boolean afterLastElementChild) 
	throws IOException, SpellException
    {
	Element elem;
	XNode xNode;
	
	while (true) {
	    
	    if (afterLastElementChild) {
		afterLastElementChild = false;
		// Reached after an element was rejected (skipped ancestor, no language, or language
		// unavailable), so iteration resumes past that element.
		xNode = xNodeIter.skipElement();
	    } else {
		xNode = xNodeIter.next();
	    }
	    
	    if (xNode == null) {
		return false;
	    }
	    
	    if (xNode instanceof Attribute) {
		Attribute attr = (Attribute) xNode;
		if (checkedAttributes != null &&
		    checkedAttributes.match(attr.element, attr.name) &&
		    !XMLText.isXMLSpace(attr.value)) {
		    
		    elem = attr.element;
		} else {
		    continue;
		}
	    } else {
		// Comments pass only with checkComments, and processing instructions only when their
		// target is a key of checkedProcessingInstructions. Every passing non-attribute node is
		// cast to TextNode, and whitespace-only nodes are dropped.
		if ((xNode.type() != XNode.Type.COMMENT  || checkComments) &&
		    (xNode.type() != XNode.Type.PROCESSING_INSTRUCTION || 
		     (checkedProcessingInstructions != null &&
		      checkedProcessingInstructions.containsKey(
			  ((ProcessingInstruction) xNode).getTarget())))) {
		    
		    TextNode textNode = (TextNode) xNode;
		    if (!textNode.isXMLSpace()) {
			elem = textNode.getParentElement();
		    } else {
			continue;
		    }
		} else {
		    continue;
		}
	    }
	    
	    // Same owning element as the last input, so the already selected language still applies.
	    if (elem == curElement) {
		break;
	    }
	    
	    if (hasSkippedAncestor(elem)) {
		afterLastElementChild = true;
		continue;
	    }

	    String lang = lookupLang(elem);
	    if (lang == null) {
                lang = SpellCheckerFactory.getLastSelectedLanguage();
	    }
	    
	    if (lang == null) {
		afterLastElementChild = true;
		continue;
	    }
	    
	    // selectLanguage is called only when the language differs from curLang; if it fails, the
	    // whole element is skipped.
	    if (ObjectUtil.equals(lang, curLang) ||
		SpellCheckerFactory.selectLanguage(spellChecker, lang)) {
		// We have now a new current element and a new 'citizen'
		// language.
		
		curElement = elem;
		curLang = lang;
		break;
	    } else {
		afterLastElementChild = true;
	    }
	}
	
	if (xNode instanceof Attribute) {
	    // curXNode holds the copy, and replaceBadWord keeps the copy's value field in step with
	    // the element's attribute.
	    xNode = ((Attribute) xNode).copy();
	}
	
	curXNode = xNode;
	
	// Only the first node reached can start at initialOffset, and only if it is the initial node;
	// the initial node is cleared either way.
	if (initialTextNode != null) {
	    if (curXNode == initialTextNode) {
		curOffset = initialOffset;

		char[] chars = initialTextNode.getTextChars();
		// Example: a 10-char node with initialOffset 4 gives the engine a 6-char view of chars 4
		// to 9, with curOffset 4.
		charSeq.initialize(chars, initialOffset, chars.length-initialOffset);
		spellChecker.setInput(charSeq);

		initialTextNode = null;
		initialOffset = 0;
		
		return true;
	    } else {
		initialTextNode = null;
		initialOffset = 0;
	    }
	}

	curOffset = 0;
	
	if (curXNode instanceof Attribute) {
	    String value = ((Attribute) curXNode).value;	    
	    spellChecker.setInput(value);
	} else {
	    char[] chars = ((TextNode) curXNode).getTextChars();
	    charSeq.initialize(chars, 0, chars.length);
	    spellChecker.setInput(charSeq);
	}
	
	return true;
    }
    
    /**
     * Tests elem itself and then each ancestor up to the root.
     */
    private boolean hasSkippedAncestor(Element elem) 
    {
	if (skippedElements != null) {
	    while (elem != null) {
		if (skippedElements.match(elem)) {
		    return true;
		} else {
		    elem = elem.getParentElement();
		}
	    }
	}
	
	return false;
    }
    
    private String lookupLang(Element elem) 
    {
	String lang = null;
	
	if (languageAttribute != null) {
	    // Without a match, or without a configured attribute, defaultLanguage is used, which may
	    // itself be null.
	    lang = elem.lookupAttribute(languageAttribute);
	}
	
	if (lang == null) {
	    lang = defaultLanguage;
	}
	
	return lang;
    }
    
    public Element getCurrentElement() 
    {
	return curElement;
    }

    public String getCurrentLanguage() 
    {
	return curLang;
    }
    
    public XNode getCurrentXNode() 
    {
	return curXNode;
    }
    
    public int getCurrentOffset() 
    {
	// Example: input that started at curOffset 4, with the engine at position 3, gives offset 7 in
	// the node.
	return curOffset + spellChecker.getPosition();
    }
    
    public void replaceBadWord(String badWord, String replacement) 
    {
	int badWordLen = badWord.length();
	// Taken before setInput replaces the engine's input, because that position is relative to the
	// old input.
	curOffset = getCurrentOffset();
	
	if (curXNode instanceof Attribute) {
	    Attribute attr = (Attribute) curXNode;
	    StringBuilder buf = new StringBuilder(attr.value);
	    // Example: value "a teh b" with the bad word at 2 becomes "a the b"; curOffset moves to 5,
	    // and the engine then gets " b".
	    buf.delete(curOffset, curOffset + badWordLen);
	    buf.insert(curOffset, replacement);
	    
	    String newValue = buf.toString();
	    attr.element.putAttribute(attr.name, newValue);
	    attr.value = newValue;
	    
	    curOffset += replacement.length();
	    
	    String value2 = newValue.substring(curOffset);
	    spellChecker.setInput(value2);
	} else {
	    TextNode textNode = (TextNode) curXNode;
	    
	    // The node's chars are re-read after the edit, since the replacement can change their
	    // length.
	    textNode.replaceText(curOffset, badWordLen, replacement);

	    char[] chars = textNode.getTextChars();
	    curOffset += replacement.length();

	    charSeq.initialize(chars, curOffset, chars.length-curOffset);
	    spellChecker.setInput(charSeq);
	}
	
	lastResult = 2;
    }
    
    public boolean selectLanguage(String lang) 
	throws IOException, SpellException
    {
	if (!SpellCheckerFactory.selectLanguage(spellChecker, lang)) {
            return false;
        }
	
        SpellCheckerFactory.setLastSelectedLanguage(lang);
        
	if (curElement != null) {
	    // Conversely, a misspelled word is found _only_ if
	    // curElement != null.
	    
	    curLang = lang;
	
	    // The input restarts at the current word, so the word just reported is checked again under
	    // the new language.
	    curOffset = getCurrentOffset();
	    
	    if (curXNode instanceof Attribute) {
		String value = ((Attribute) curXNode).value;
		String value2 = value.substring(curOffset);
		spellChecker.setInput(value2);
	    } else {
		char[] chars = ((TextNode) curXNode).getTextChars();
		charSeq.initialize(chars, curOffset, chars.length-curOffset);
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
	throws SpellException
    {
	// The remaining methods hand straight to the engine; learned words and replacements take an
	// explicit language.
	return spellChecker.getReplacement(word);
    }
    
    public Suggestions getSuggestions() 
	throws SpellException
    {
	return spellChecker.getSuggestions();
    }
    
    public void learnWord(String word, String lang) 
	throws SpellException
    {
	spellChecker.learnWord(word, lang);
    }
    
    public void learnAutoReplacement(String badWord, String replacement, String lang) 
	throws SpellException
    {
	spellChecker.learnAutoReplacement(badWord, replacement, lang);
    }
    
    public void learnSuggestion(String badWord, String word, String lang) 
	throws SpellException
    {
	spellChecker.learnSuggestion(badWord, word, lang);
    }
    
    public void savePersonalDictionaries()
        throws IOException
    {
	spellChecker.savePersonalDictionaries();
    }
}
