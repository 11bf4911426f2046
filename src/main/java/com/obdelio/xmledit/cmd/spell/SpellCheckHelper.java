/*
 * Drives a SpellChecker over an element tree, or from a text position, giving it one checkable
 * text node or attribute value at a time. initCheck() sets the start and reads the options stored
 * on the document. checkNext() asks the checker for results, and when the current input runs out
 * it calls setNextInput(). That method moves the XNodeIterator past text that must not be checked
 * and selects each parent element's language. curXNode plus curOffset plus the checker's position
 * locate the current bad word. replaceBadWord() and selectLanguage() re-feed the rest of the
 * current node and set lastResult nonzero, so checking resumes in the same node. initCheck() must
 * run before checkNext().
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

final class SpellCheckHelper
{
    public final SpellChecker spellChecker;

    /*
     * Spell checking options (gathered from Document properties).
     */
    
    private Name[] languageAttributes;
    /**
     * Used when the language attributes give nothing.
     */
    private String defaultLanguage;

    private boolean checkComments;

    /**
     * Keyed by processing-instruction target; only the presence of a key is tested.
     */
    private LinearHashtable<String,String> checkedProcessingInstructions;

    private AttributeMatcher checkedAttributes;

    private ElementMatcher skippedElements;

    /*
     * Traversal of XNodes.
     */

    // If not null and this is the first XNode found, checking starts at
    // initialOffset in this text node.

    private TextNode initialTextNode;
    // Supposedly valid.
    private int initialOffset;

    /**
     * Created anew by each initCheck().
     */
    private XNodeIterator xNodeIter;

    /*
     * Pending checks.
     */

    private Element curElement;
    /**
     * Language already selected in the checker for curElement, compared so an unchanged language
     * is not selected again.
     */
    private String curLang;

    private XNode curXNode;
    /**
     * Offset in curXNode's text where the checker's current input begins.
     */
    private int curOffset;
    /**
     * Nonzero means the current input may hold more words; 0 means the next checkNext() loads the
     * next XNode first.
     */
    private int lastResult;
    
    /**
     * Reused as a window over the text node's char array for every text input.
     */
    private SimpleCharSequence charSeq = new SimpleCharSequence();

    public SpellCheckHelper(SpellChecker spellChecker)
    {
        this.spellChecker = spellChecker;
    }

    /*
     * Traversal of XNodes.
     */

    /**
     * @param element An element or tree.
     */
    public void initCheck(Element element)
    {
        doInitCheck(element, null, -1);
    }

    /**
     * @param offset Supposedly valid.
     */
    public void initCheck(TextNode textNode, int offset)
    {
        // For "hello world" an offset of 8 moves back to 6, the start of "world". An offset on a
        // space, or at the end, stays.
        offset = adjustOffset(textNode.getTextChars(), offset);

        doInitCheck(null, textNode, offset);
    }

    // Moves offset back to the start of the word containing it.
    private int adjustOffset(char[] chars, int offset)
    {
        if (offset < chars.length) {
            if (!XMLText.isXMLSpace(chars[offset])) {
                while (offset > 0) {
                    if (XMLText.isXMLSpace(chars[offset-1])) {
                        break;
                    }
                    
                    --offset;
                }
            }
        }
        
        return offset;
    }

    private void doInitCheck(Element element, TextNode initialTextNode, 
                             int initialOffset)
    {
        Document document;
        
        if (element != null) {
            this.xNodeIter = new XNodeIterator(element);
            document = element.getDocument();

        } else {
            this.initialTextNode = initialTextNode;
            this.initialOffset = initialOffset;

            this.xNodeIter = new XNodeIterator(initialTextNode);
            document = initialTextNode.getDocument();
        }

        // Without options, comments, processing instructions and attributes are all skipped, no
        // element is skipped, and only the last selected language applies.
        SpellCheckOptions options = (SpellCheckOptions) 
            document.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
        
        if (options == null) {
            this.languageAttributes = null;
            this.defaultLanguage = null;
            this.checkComments = false;
            this.checkedProcessingInstructions = null;
            this.checkedAttributes = null;
            this.skippedElements = null;
        } else {
            this.languageAttributes = options.languageAttributes;
            // An empty array counts as none, so lookupLang skips the attribute lookup.
            if (this.languageAttributes != null &&
                this.languageAttributes.length == 0) {
                this.languageAttributes = null;
            }
            this.defaultLanguage = options.defaultLanguage;
            this.checkComments = options.checkComments;
            this.checkedProcessingInstructions = options.checkedProcessingInstructions;
            this.checkedAttributes = options.checkedAttributes;
            this.skippedElements = options.skippedElements;
        }

        // A null curElement forces a language lookup for the first checkable node.
        this.curElement = null;
        this.curLang = null;
        
        this.curXNode = null;
        this.curOffset = 0;
        this.lastResult = 0;
    }
    
    /**
     * @return the nonzero result of the spell checker, or 0 when all the
     * text has been checked.
     */
    public int checkNext()
    {
        int result = 0;
        
        while (true) {
            // Keeps checking the current input while results are nonzero, loads new input after a
            // 0, and returns 0 once the iterator runs out.
            if (lastResult != 0 || setNextInput(false)) {
                lastResult = spellChecker.checkNext();

                if (lastResult != 0) {
                    result = lastResult;
                    break;
                }
            } else {
                result = 0;
                break;
            }
        }

        return result;
    }

    /**
     * Skips the rest of the current element and checks what follows it.
     */
    public int checkAfterElement()
    {
        // The next input is already loaded, so a nonzero lastResult stops checkNext() from
        // advancing past it.
        if (!setNextInput(true)) {
            return 0;
        }
        
        lastResult = 2;
        
        return checkNext();
    }
    
    private boolean setNextInput(boolean skipChildren)
    {
        Element parentElement;
        String parentLang;

        XNode xNode;

        while (true) {
            // Find next XNode text to check.
            // --------------------------

            if (skipChildren) {
                xNode = xNodeIter.skipElement();
                skipChildren = false;
            } else {
                xNode = xNodeIter.next();
            }
            
            if (xNode == null) {
                return false;
            }

            if (xNode instanceof Attribute) {
                Attribute attr = (Attribute) xNode;

                // An attribute is checked only if the matcher accepts it and its value holds
                // something other than XML space.
                if (checkedAttributes != null &&
                    checkedAttributes.match(attr.element, attr.name) &&
                    !XMLText.isXMLSpace(attr.value)) {
                    parentElement = attr.element;
                } else {
                    continue;
                }
            } else {
                // Comments and processing instructions that pass these tests are handled below as
                // TextNode.
                if (xNode.type() == XNode.Type.COMMENT && !checkComments) {
                    continue;
                } else if (xNode.type() == XNode.Type.PROCESSING_INSTRUCTION &&
                           (checkedProcessingInstructions == null ||
                            !checkedProcessingInstructions.
                            containsKey(((ProcessingInstruction) xNode).
                                        getTarget()))) {
                    continue;
                }

                TextNode text = (TextNode) xNode;
                
                // Skip whitespace-only text.
                if (text.isXMLSpace()) {
                    continue;
                }

                parentElement = text.getParentElement();
            }

            // XNode (Attribute or TextNode) is spell-checkable.
            // --------------------------

            // Same parent element as before: already known to be checked,
            // with the current language.
            if (parentElement == curElement) {
                // Same parent as the node before: its language is already selected.
                break;
            }

            // Parent element changed: check whether it is skipped.
            if (hasSkippedAncestor(parentElement)) {
                skipChildren = true;
                continue;
            }
            
            // Parent element changed: find its language.
            // --------------------------

            parentLang = lookupLang(parentElement);

            // The language comes from the language attributes, then the default language, then the
            // user's last choice.
            if (parentLang == null) {
                // Use the language last selected by the user.
                parentLang = SpellCheckEnv.getLastSelectedLanguage();
            }

            // An element with no language at all is skipped.
            if (parentLang == null) {
                skipChildren = true;
                continue;
            }
            
            // If the checker cannot take the language, the element is skipped and curElement keeps
            // its old value.
            if (ObjectUtil.equals(parentLang, curLang) || 
                SpellCheckEnv.selectLanguage(spellChecker, parentLang)) {
                curElement = parentElement;
                curLang = parentLang;
                break;
            } else {
                skipChildren = true;
                continue;
            }
        }

        // Spell-checkable curElement/curLang pending.
        // --------------------------

        if (xNode instanceof Attribute) {
            // The copy is the one updated by replaceBadWord().
            xNode = ((Attribute) xNode).copy();
        }

        // For attributes, curXNode is the copy, so its value tracks edits made by
        // replaceBadWord().
        curXNode = xNode;

        // The start position applies only if the first checkable node is the start text node
        // itself; otherwise it is dropped.
        if (initialTextNode != null) {
            if (curXNode != initialTextNode) {
                initialTextNode = null;
                initialOffset = 0;
            } else {
                // Start checking at initialOffset in initialTextNode.

                curOffset = initialOffset;

                char[] text = initialTextNode.getTextChars();
                // curOffset = initialOffset keeps getCurrentOffset() relative to the start of the
                // node.
                charSeq.initialize(text, initialOffset, text.length-initialOffset);
                spellChecker.setInput(charSeq);

                initialTextNode = null;
                initialOffset = 0;

                return true;
            }
        }

        curOffset = 0;
        
        if (curXNode instanceof Attribute) {
            String attrValue = ((Attribute) curXNode).value;
            spellChecker.setInput(attrValue); 
        } else {
            TextNode text = (TextNode) curXNode;
            char[] textChars = text.getTextChars();
            charSeq.initialize(textChars, 0, textChars.length);
            spellChecker.setInput(charSeq);
        }
        
        return true;
    }

    /**
     * Tests the element itself and every ancestor.
     */
    private boolean hasSkippedAncestor(Element element)
    {
        if (skippedElements != null) {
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
            lang = AttributeUtil.lookupAttribute(element, languageAttributes, null);
        }

        if (lang == null) {
            lang = defaultLanguage;
        }

        return lang;
    }
    
    /*
     * Current position.
     */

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
        // For example, input starting at 6 with the checker at position 3 gives offset 9 in the
        // node's text.
        return curOffset + spellChecker.getPosition();
    }
    
    /*
     * Interactions.
     */
    
    public void replaceBadWord(String badWord, String replacement)
    {
        // For the attribute value "a teh cat", "teh" at offset 2 replaced by "the": the value
        // becomes "a the cat", curOffset becomes 5 and the checker gets " cat". The element's
        // attribute and the copy's value are both updated, so later offsets match the stored text.
        int length = badWord.length();
        
        curOffset = getCurrentOffset();

        if (curXNode instanceof Attribute) {
            Attribute attr = (Attribute) curXNode;
            StringBuilder buf = new StringBuilder(attr.value);

            buf.delete(curOffset, curOffset+length);
            buf.insert(curOffset, replacement);
            
            String attrValue = buf.toString();
            
            attr.element.putAttribute(attr.name, attrValue);
            attr.value = attrValue;
            
            curOffset += replacement.length();
            
            String text = attr.value.substring(curOffset);
            spellChecker.setInput(text);
        } else {
            TextNode text = (TextNode) curXNode;
            
            // The node is edited in place, and its characters are read again after the edit.
            text.replaceText(curOffset, length, replacement);

            char[] textChars = text.getTextChars();

            curOffset += replacement.length();
            
            charSeq.initialize(textChars, curOffset, textChars.length-curOffset);
            spellChecker.setInput(charSeq);
        }
        
        // A nonzero result makes the next checkNext() continue in the same node.
        lastResult = 2;
    }
    
    /**
     * On failure nothing changes. On success the language is remembered as the last choice, and if
     * checking is under way the current node is re-fed from the last bad word so it is checked
     * against the new dictionary.
     */
    public boolean selectLanguage(String language)
    {
        if (!SpellCheckEnv.selectLanguage(spellChecker, language)) {
            return false;
        }

        SpellCheckEnv.setLastSelectedLanguage(language);

        if (curElement != null) {
            curLang = language;

            // Position was left at last bad word found using previous
            // dictionary.
            
            curOffset = getCurrentOffset();

            if (curXNode instanceof Attribute) {
                Attribute attribute = (Attribute) curXNode;
                String text = attribute.value.substring(curOffset);
                spellChecker.setInput(text);
            } else {
                TextNode text = (TextNode) curXNode;

                char[] textChars = text.getTextChars();
                charSeq.initialize(textChars, curOffset, 
                                   textChars.length-curOffset);
                spellChecker.setInput(charSeq);
            }
            
            lastResult = 2;
        }
        
        return true;
    }
    
    /**
     * This and the methods below pass straight through to the spell checker.
     */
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

    public boolean learnWord(String word, boolean learn)
    {
        return spellChecker.learnWord(word, learn);
    }
    
    public boolean learnAutoReplacement(String good, String bad)
    {
        return spellChecker.learnAutoReplacement(good, bad);
    }
    
    public boolean learnSuggestion(String good, String bad)
    {
        return spellChecker.learnSuggestion(good, bad);
    }
}
