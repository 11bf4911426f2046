package com.obdelio.xml.doc;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * Implements processing instruction nodes. The text of a processing
 * instruction node is everything which follows its target.
 */
final public class ProcessingInstruction extends TextNode {
    /**
     * Guards every read and replacement of registeredTargets so that each check-then-append or
     * remove is atomic with respect to other threads.
     */
    private static final Object registeredTargetsLock = new Object();

    // Never null.
    private static String[] registeredTargets = StringUtil.EMPTY_LIST;

    /**
     * Registers a processing instruction target. When a processing
     * instruction having a registered target is added to a document,
     * a PI target detected document event is fired.
     *
     * @param target the name of a processing instruction target or the
     * prefix of a family of processing instruction targets. In the latter
     * case, <code>target</code> should be followed by a '*' character, e.g.
     * <code>target</code>="myapp*". Such a registered target value matches
     * any processing instruction target having the same prefix.
     */
    static public void registerTarget(String target) {
        synchronized (registeredTargetsLock) {
            // Registering the same target twice is a no-op, so one unregisterTarget call is always
            // enough to undo it.
            if (
                !StringList.contains(registeredTargets, target)
            ) {
                // A new array is built and swapped in rather than modifying the old one, so arrays
                // already handed out by getRegisteredTargets keep their contents.
                registeredTargets = StringList.append(
                    registeredTargets, target);
            }
        }
    }

    /**
     * Unregisters a processing instruction target.
     *
     * @param target the same value as passed to the
     * {@link #registerTarget registerTarget} method.
     */
    static public void unregisterTarget(String target) {
        synchronized (registeredTargetsLock) {
            // Removing a target that was never registered leaves the list with the same contents.
            registeredTargets = StringList.remove(
                registeredTargets, target);
        }
    }

    /**
     * Returns processing instruction targets registered so far.
     */
    static public String[] getRegisteredTargets() {
         // The lock makes the latest published array visible to the calling thread; the array is
         // then read without holding the lock.
         synchronized (registeredTargetsLock) {
             return registeredTargets;
         }
    }

    /**
     * Returns true if the specified processing instruction target is
     * registered.
     */
    static public boolean isRegisteredTarget(String target) {
        // The array is read once, so a concurrent register or unregister cannot change it during
        // the loop.
        for (String s: getRegisteredTargets()) {
            if (s.endsWith("*")) {
                // A trailing '*' is a prefix wildcard: "myapp*" compares only its first 5
                // characters, so it matches "myapp" and "myapp-style" but not "mya".
                if (s.regionMatches(0, target, 0, s.length() - 1)) {
                    return true;
                }
            } else {
                // Without a trailing '*', the match is exact and case-sensitive.
                if (s.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Object. /////////////////////////////////////////////////////////////

    private String target;

    public ProcessingInstruction(String target) {
        this(target, "");
    }

    public ProcessingInstruction(String target, String text) {
        super(text);
        this.target = target;
    }

    public ProcessingInstruction(String target, char[] chars, int offset,
                                 int length) {
        super(chars, offset, length);
        this.target = target;
    }

    // Node. ///////////////////////////////////////////////////////////////

    public Node copy() {
        // The copy receives the full text buffer together with this node's properties.
        ProcessingInstruction copy = new ProcessingInstruction(
            target, chars, 0, chars.length);
        copyProperties(copy);
        return copy;
    }

    public Type getType() {
        return Type.PROCESSING_INSTRUCTION;
    }

    // ProcessingInstruction. //////////////////////////////////////////////

    /**
     * Returns the target of this processing instruction.
     */
    public String getTarget() {
        return target;
    }

    /**
     * Sets the target of this processing instruction.
     *
     * <p>If this processing instruction belongs to a document, a
     * {@link DocumentEvent.Type#TARGET_CHANGED TARGET_CHANGED} document
     * event is generated; moreover, if <code>newTarget</code> is a
     * {@link #isRegisteredTarget registered} processing instruction target,
     * a PI target detected document event is generated.
     *
     * @param newTarget the new processing instruction target.
     */
    public void setTarget(String newTarget) {
        // Setting the same target does nothing and fires no events; a null newTarget throws
        // NullPointerException here.
        if (newTarget.equals(target)) {
            return;
        }

        String oldTarget = target;
        // The field is updated before the events fire, so listeners already see the new target and
        // receive the old one as an argument.
        target = newTarget;

        Document document = getDocument();
        if (document != null) {
            document.fireProcessingInstructionChanged(
                this, DocumentEvent.Type.TARGET_CHANGED, oldTarget);

            // The detection event fires after TARGET_CHANGED, and only when the new target is
            // registered.
            if (isRegisteredTarget(newTarget)) {
                document.firePITargetDetected(this);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////

    // Fires a piTargetDetected document event.
    void setDocument(Document document, boolean disabled,
                     int count) {
        super.setDocument(document, disabled, count);

        // While notification is disabled no detection event fires here; it fires only when the
        // node is inserted later into a document.
        if (document != null && !disabled) {
            if (isRegisteredTarget(target)) {
                document.firePITargetDetected(this);
            }
        }
    }

    /**
     * Returns the pseudo-attributes parsed from the processing instruction
     * text.
     *
     * @return an array of pseudo-attributes encoded as a sequence of
     * [pseudoAttrName, pseudoAttrValue] pairs; for instance, for:
     * <pre>
     * &lt;?xml-stylesheet href="&#47;css&#47;style.css" type="text&#47;css"?></pre>
     * this method returns the following string array:
     * <pre>
     * new String[] {
     *     "href", "&#47;css&#47;style.css",
     *     "type", "text&#47;css"
     * }</pre>
     * An empty text gives an empty array.
     * If the content of a processing instruction does not look like a
     * sequence of pseudo-attributes,
     * <code>null</code> is returned.
     */
    public String[] getPseudoAttributes() {
        return parsePseudoAttributes(getText());
    }

    /**
     * Returns the pseudo-attributes parsed from the specified processing
     * instruction text.
     *
     * @param piText processing instruction text
     *
     * @return same as the {@link #getPseudoAttributes getPseudoAttributes}
     * method.
     */
    static public String[] parsePseudoAttributes(String piText) {
        // Valid text tokenizes as name, "=", quoted value repeated, so the token count must be a
        // multiple of 3; for example, 'a="1" b' gives 4 tokens and null.
        String[] tokens = splitPseudoAttributes(piText);
        if (tokens.length % 3 != 0) {
            return null;
        }

        // Each 3-token triple becomes 2 slots: 6 tokens give 4 entries. Empty text gives 0 tokens
        // and an empty array.
        String[] pseudoAttributes = new String[ 2 * (tokens.length / 3) ];

        for (int i = 0, j = 0; i < tokens.length; i += 3) {
            String name  = tokens[i + 0];
            String equal = tokens[i + 1];
            String value = tokens[i + 2];

            if (!equal.equals("=")) {
                return null;
            }
            // A value must be at least two characters long to have both an opening and a closing
            // quote; "" (two quotes) gives an empty value.
            if (value.length() < 2) {
                return null;
            }

            char quoting = value.charAt(0);
            if (quoting != '\'' && quoting != '"') {
                return null;
            }
            int last = value.length() - 1;
            // An unterminated quote such as 'a="1' reaches here as the token "1 with no closing
            // quote and is rejected.
            if (value.charAt(last) != quoting) {
                return null;
            }

            value = value.substring(1, last);

            pseudoAttributes[j++] = name;
            pseudoAttributes[j++] = value;
        }

        return pseudoAttributes;
    }

    // Splits the text into names, "=" and quoted values (quotes included).
    private static String[] splitPseudoAttributes(String piText) {
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder sbuf = new StringBuilder();
        // Holds 0 outside quotes, otherwise the quote character that opened the current value;
        // only that same character closes the value.
        char quoting = 0;
        for (int i = 0, n = piText.length(); i < n; ++i) {
            char c = piText.charAt(i);
            switch (c) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                // Whitespace inside quotes belongs to the value; outside, it ends the current
                // token, and runs of whitespace produce no empty tokens.
                if (quoting != 0) {
                    sbuf.append(c);
                } else if (sbuf.length() > 0) {
                    tokens.add(sbuf.toString());
                    sbuf = new StringBuilder();
                }
                break;

            case '=':
                if (quoting != 0) {
                    sbuf.append(c);
                } else {
                    // '=' ends a pending name and becomes a token of its own, so both 'a = "1"'
                    // and 'a="1"' produce the same three tokens.
                    if (sbuf.length() > 0) {
                        tokens.add(sbuf.toString());
                        sbuf = new StringBuilder();
                    }

                    tokens.add("=");
                }
                break;

            case '\'':
            case '"':
                if (quoting == 0) {
                    sbuf.append(c);
                    quoting = c;
                } else if (quoting == c) {
                    sbuf.append(c);
                    tokens.add(sbuf.toString());
                    sbuf = new StringBuilder();
                    quoting = 0;
                } else {
                    // The other quote character inside a value is kept as data, as in "it's".
                    sbuf.append(c);
                }
                break;

            default:
                sbuf.append(c);
                break;
            }
        }
        // Text after the last separator, including an unclosed quoted value, is kept as a final
        // token.
        if (sbuf.length() > 0) {
            tokens.add(sbuf.toString());
        }

        String[] strings = new String[tokens.size()];
        tokens.toArray(strings);
        return strings;
    }

    /**
     * Sets the pseudo-attributes of this processing instruction.
     *
     * @param pseudoAttributes a sequence of pseudo-attributes that looks
     * like: [pseudoAttrName, pseudoAttrValue]...
     */
    public void setPseudoAttributes(String[] pseudoAttributes) {
        setText(formatPseudoAttributes(pseudoAttributes));
    }

    /**
     * Formats a sequence of processing pseudo-attributes as a text that can
     * be set as the value of a processing instruction.
     *
     * @param pseudoAttributes a sequence of pseudo-attributes that looks
     * like: [pseudoAttrName, pseudoAttrValue]...
     */
    static public String formatPseudoAttributes(String[] pseudoAttributes) {
        StringBuilder sbuf = new StringBuilder();

        // Entries are read in pairs; an odd-length array throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < pseudoAttributes.length; i += 2) {
            if (i > 0) {
                sbuf.append(' ');
            }

            sbuf.append(pseudoAttributes[i]);
            sbuf.append('=');

            // Double quotes are used unless the value contains one, in which case single quotes
            // are used. A value containing both kinds would not parse back the same way.
            int quoting = (pseudoAttributes[i + 1].indexOf('"') < 0) ?
                '"' : '\'';

            sbuf.append((char) quoting);
            sbuf.append(pseudoAttributes[i + 1]);
            sbuf.append((char) quoting);
        }

        return sbuf.toString();
    }

    // Name. ///////////////////////////////////////////////////////////////

    public Name name() {
        return Name.get(target);
    }
}
