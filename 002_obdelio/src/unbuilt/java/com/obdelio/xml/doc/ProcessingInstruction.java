/*
 * Represents an XML processing instruction whose text is held by TextNode and whose target is
 * checked against a class-wide list of registered targets. When the node is attached to a Document
 * (other than as a copy), or its target changes while attached, it fires PITargetDetected if the
 * target matches an entry. An entry ending in an asterisk matches by prefix. The text can also be
 * read and written as pseudo-attributes: splitPseudoAttributes tokenizes it, parsePseudoAttributes
 * checks the tokens and builds name/value pairs, and formatPseudoAttributes writes pairs back.
 */
package com.obdelio.xml.doc;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * An XML processing instruction whose target matches a registered target
 * triggers a <i>PITargetDetected</i> event.
 *
 * <p>See {@link DocumentListener#PITargetDetected PITargetDetected}.
 */
public final class ProcessingInstruction extends TextNode {

    /**
     * This code never changes the array in place; it only reassigns it under the class lock, so
     * readers take the current reference and iterate it without locking.
     */
    private static String[] registeredTargets = StringUtil.EMPTY_LIST;

    /**
     * @param target the target of the processing instruction. This target
     * can terminate with an asterisk (*) which acts as a wildcard.
     */
    public static void registerTarget(String target) {
	synchronized (ProcessingInstruction.class) {
	    // A duplicate is ignored, so registering the same target twice leaves one entry.
	    if (!StringList.contains(registeredTargets, target)) {
		registeredTargets = StringList.append(registeredTargets,
						      target);
	    }
	}
    }

    public static void unregisterTarget(String target) {
	synchronized (ProcessingInstruction.class) {
	    registeredTargets = StringList.remove(registeredTargets,
						  target);
	}
    }

    public static String[] getRegisteredTargets() {
	String[] a;
	synchronized (ProcessingInstruction.class) {
	    a = registeredTargets;
	}

	// Returns the shared array reference itself, read under the lock.
	return a;
    }

    private String target;

    /**
     * Same as <i>new ProcessingInstruction(target, "")</i>.
     */
    public ProcessingInstruction(String target) {
	this(target, "");
    }

    public ProcessingInstruction(String target, String data) {
	super(data);
	this.target = target;
    }

    /**
     * @param chars a char array.
     * @param offset starting index in <i>chars</i>.
     * @param count number of chars.
     */
    public ProcessingInstruction(String target, char[] chars,
				 int offset, int count) {
	super(chars, offset, count);
	this.target = target;
    }

    public Node copy() {
	// Passing offset 0 and the full length makes the TextNode constructor copy the chars into a
	// fresh array for the new node.
	ProcessingInstruction copy = new ProcessingInstruction(target, chars,
							       0, chars.length);
	copyProperties(copy);
	return copy;
    }

    /**
     * PROCESSING_INSTRUCTION.
     */
    public Type getType() {
	return Type.PROCESSING_INSTRUCTION;
    }

    public String getTarget() {
	return target;
    }

    public void setTarget(String target) {
	// The target must be non-null; an equal target returns early, so no event fires.
	if (target.equals(this.target)) {
	    return;
	}

	String oldTarget = this.target;
	this.target = target;

	Document document = getDocument();
	if (document != null) {
	    // TARGET_CHANGED is fired before the registration check, so listeners see the change
	    // before any PITargetDetected.
	    document.fireProcessingInstructionChanged
		(this, DocumentEvent.Type.TARGET_CHANGED, oldTarget);

	    notifyIfRegisteredTarget(document);
	}
    }

    void setDocument(Document document, boolean copy, int deepness) {
	super.setDocument(document, copy, deepness);

	// Nodes attached as copies never trigger detection.
	if (document != null && !copy) {
	    notifyIfRegisteredTarget(document);
	}
    }

    private void notifyIfRegisteredTarget(Document document) {
	boolean registered = false;

	String[] registeredTargets = getRegisteredTargets();
	for (int i = 0; i < registeredTargets.length; ++i) {
	    String registeredTarget = registeredTargets[i];

	    // The prefix before the asterisk is compared: "xml-*" checks the first 4 chars, so it
	    // matches "xml-stylesheet"; a bare "*" compares 0 chars and matches any target.
	    if (registeredTarget.endsWith("*")) {
		if (registeredTarget.regionMatches
		    (0, target, 0, registeredTarget.length()-1)
		    ) {
		    registered = true;
		    break;
		}
	    } else {
		if (registeredTarget.equals(target)) {
		    registered = true;
		    break;
		}
	    }
	}

	if (registered) {
	    document.firePITargetDetected(this);
	}
    }

    public String[] getPseudoAttributes() {
	return parsePseudoAttributes(getText());
    }

    public static String[] parsePseudoAttributes(String s) {
	String[] tokens = splitPseudoAttributes(s);
	// Tokens must come in triples of name, "=" and quoted value; for example, href="a.css"
	// type='t' gives 6 tokens and a 4-element result. Any other shape returns null, while an empty
	// string gives an empty array.
	if (tokens.length%3 != 0) {
	    return null;
	}

	String[] pseudoAttributes = new String[2*(tokens.length/3)];
	int n = 0;
	for (int i = 0; i < tokens.length; i += 3) {
	    String attrName = tokens[i];

	    String equals = tokens[i+1];
	    if (!equals.equals("=")) {
		return null;
	    }

	    String quotedValue = tokens[i+2];
	    // A value needs at least two chars, opening and closing with the same kind of quote; the
	    // quotes are stripped.
	    if (quotedValue.length() < 2) {
		return null;
	    }
	    char ch0 = quotedValue.charAt(0);
	    if (ch0 != '\'' && ch0 != '"') {
		return null;
	    }
	    int j = quotedValue.length()-1;
	    if (quotedValue.charAt(j) != ch0) {
		return null;
	    }
	    String attrValue = quotedValue.substring(1, j);

	    pseudoAttributes[n++] = attrName;
	    pseudoAttributes[n++] = attrValue;
	}

	return pseudoAttributes;
    }

    private static String[] splitPseudoAttributes(String s) {
	ArrayList list = new ArrayList();
	StringBuilder buffer = new StringBuilder();

	int length = s.length();
	// Holds the open quote char, or 0 outside quotes; inside quotes, '=', whitespace and the other
	// quote kind are kept as literal chars.
	char quote = 0;
	for (int i = 0; i < length; ++i) {
	    char ch = s.charAt(i);

	    switch (ch) {
	    case '=':
		if (quote == 0) {
		    // Note: the equal sign is a separate token.

		    if (buffer.length() > 0) {
			list.add(buffer.toString());
			buffer = new StringBuilder();
		    }
		    // Because '=' is its own token even without spaces, a="b" splits into a, = and "b".
		    list.add("=");
		} else {
		    buffer.append(ch);
		}
		break;
	    case '\'':
	    case '"':
		if (quote == 0) {
		    buffer.append(ch);
		    quote = ch;
		} else if (quote == ch) {
		    buffer.append(ch);

		    list.add(buffer.toString());
		    buffer = new StringBuilder();

		    quote = 0;
		} else {
		    buffer.append(ch);
		}
		break;
	    case ' ':
	    case '\t':
	    case '\n':
	    case '\r':
		if (quote == 0) {
		    if (buffer.length() > 0) {
			list.add(buffer.toString());
			buffer = new StringBuilder();
		    }
		} else {
		    buffer.append(ch);
		}
		break;
	    default:
		buffer.append(ch);
		break;
	    }
	}

	// Whatever is left, including an unclosed quoted run, becomes the last token.
	if (buffer.length() > 0) {
	    list.add(buffer.toString());
	}

	String[] tokens = new String[list.size()];
	list.toArray(tokens);

	return tokens;
    }

    public void setPseudoAttributes(String[] pseudoAttributes) {
	// Going through setText fires TEXT_REPLACED when the node is attached.
	setText(formatPseudoAttributes(pseudoAttributes));
    }

    public static String formatPseudoAttributes(String[] pseudoAttributes) {
	StringBuilder buffer = new StringBuilder();

	// Entries are read as name/value pairs; a value containing a double quote is wrapped in single
	// quotes, for example a='say "hi"'.
	for (int i = 0; i < pseudoAttributes.length; i += 2) {
	    if (i > 0) {
		buffer.append(' ');
	    }

	    buffer.append(pseudoAttributes[i]);

	    int quote = '\"';
	    if (pseudoAttributes[i+1].indexOf(quote) >= 0) {
		quote = '\'';
	    }
	    buffer.append('=');
	    buffer.append((char) quote);
	    buffer.append(pseudoAttributes[i+1]);
	    buffer.append((char) quote);
	}

	return buffer.toString();
    }

    public Name name() {
	return Name.get(target);
    }
}
