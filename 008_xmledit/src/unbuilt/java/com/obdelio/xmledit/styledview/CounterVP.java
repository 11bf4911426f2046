/*
 * Shows an element's position as a label such as "2.3" or "B.iv". The number at each level is the
 * element's rank among same-named siblings at that ancestor level. The custom view manager drives
 * it through customViewAdded and counterChanged. Each call recomputes the counts into a scratch
 * array and compares them with the shown ones; only when they differ does it swap the arrays and
 * reset the text. The mask given to the constructor fixes how many levels there are and which ones
 * are shown, and counterStyle picks the digit system.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

final public class CounterVP extends TextLabel
    implements StyledElementViewPart, CustomViewManager.Counter
{
    /**
     * Owning element view; its element is the one being numbered and the key under which this
     * counter is removed on detach.
     */
    private StyledElementView view;
    /**
     * Stored as a byte, so role values outside -128..127 wrap; getRole widens it back to int.
     */
    private byte role;

    // These arrays have one entry per level (i.e. per number component).
    // NOTE: counterValues[0] should always be 1 but we don't assume it is.
    private int[] counterValues;
    /**
     * Scratch buffer filled by counterChanged and swapped with counterValues when it differs, so
     * no array is allocated per update.
     */
    private int[] nextCounterValues;
    private boolean[] counterMasks;  // true if number component is visible

    /**
     * Compared against the characters 'd', 'c', 'f' and 'e' in getLabel; any other value gives
     * decimal digits.
     */
    private int counterStyle;
    private String componentSeparator;

    public CounterVP(Style style, String mask, int counterStyle,
                     String componentSeparator,
                     StyledElementView view, int role)
    {
        super(style);

        this.view = view;
        this.role = (byte) role;

        // The mask length is the number of levels: index 0 is the outermost ancestor counted and
        // the last index is the element itself. An empty mask gives empty arrays and an empty
        // label.
        int depth = mask.length();

        counterValues = new int[depth];
        nextCounterValues = new int[depth];
        counterMasks = new boolean[depth];

        for (int i = depth-1; i >= 0; --i) {
            // Only '-' hides a level and any other character shows it, so "x-x" shows levels 0 and
            // 2.
            counterMasks[i] = (mask.charAt(i) != '-');
            // Starting at -1 makes the first counterChanged see a difference, since getCounters
            // only produces values of 1 or more, so the label is set on first use.
            counterValues[i] = -1;
            nextCounterValues[i] = 0;
        }

        this.counterStyle = counterStyle;

        if (componentSeparator == null) {
            componentSeparator = ".";
        }

        this.componentSeparator = componentSeparator;
    }

    // ------------------------------------------------------------------------
    // View and its parts
    // ------------------------------------------------------------------------

    public boolean isHierarchical() {
        return (counterValues.length > 1);
    }

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }

    public void detachingViewFromModel(Document doc, int classId) {
        // Finds the document view registered under classId, casts its view factory to
        // StyledViewFactory and removes this counter from that factory's custom view manager for
        // the element.
        StyledViewFactory
        factory = (StyledViewFactory)
                  ((DocumentView) doc.getDocumentListener(classId, true)).
                  getViewFactory();
        
        factory.getCustomViewManager().remove(this, view.getElement());
    }

    // ------------------------------------------------------------------------
    // Counter interface
    // ------------------------------------------------------------------------

    public void counterChanged() {
        // Recomputing into the scratch array first means an unchanged count costs no text update
        // or refresh.
        getCounters(view.getElement(), nextCounterValues);

        boolean equal = true;

        for (int i=counterValues.length-1; i >= 0; --i) {
            if (nextCounterValues[i] != counterValues[i]) {
                equal = false;
                break;
            }
        }

        if (equal) {
            return;
        }

        // Swap counterValues and nextCounterValues.

        int[] t = counterValues;
        // Swapping rather than copying turns the old values into the next scratch buffer.
        counterValues = nextCounterValues;
        nextCounterValues = t;

        // Updated displayed label.

        setText(getLabel());
        refresh();
    }

    /**
     * Fills the array from the last index upward, one ancestor level per step: slot i gets the
     * element's rank among its same-named siblings, then the walk moves up to the parent. Levels
     * above the root get 1. Example, depth 2, element is the third "sec" under the second "chap"
     * of the root: slot 1 = 3, slot 0 = 2, label "2.3".
     */
    private static final void getCounters(Element element, int[] counterValues)
    {
        int i = counterValues.length - 1;

        Element parent = element.getParentElement();

        for (; i >= 0; --i) {
            if (parent == null) {
                counterValues[i] = 1;
            } else {
                counterValues[i] = indexOfElement(element, parent);

                element = parent;
                parent = element.getParentElement();
            }
        }
    }

    /**
     * Returns the 1-based rank of element among the element children of container that have the
     * same Name, compared by reference. Non-element nodes are skipped. If element is not among the
     * children, the result is one more than the number of same-named children.
     */
    private static final int indexOfElement(Element element, Element container)
    {
        int order = 1;
        Name elementName = element.getName();

        for (Node p = container.getFirstChild();
             p != null; p = p.getNextSibling()) {

            if (p instanceof Element) {
                if (p == element) {
                    return order;
                } else if (((Element) p).getName() == elementName) {
                    ++order;
                }
            }
        }

        return order;
    }

    /**
     * Joins the visible components with componentSeparator; a component is left out when masked or
     * when its value is 0 or less, which also covers the initial -1.
     */
    private String getLabel() {
        StringBuffer buf = new StringBuffer();
        int n;

        for (int i = 0; i < counterValues.length; ++i) {
            if (counterMasks[i] && (n = counterValues[i]) > 0) {

                if (i > 0) {
                    buf.append(componentSeparator);
                }

                // Example with value 28: 'd' gives "AB", 'c' gives "ab", 'f' gives "XXVIII", 'e'
                // gives "xxviii", and anything else gives "28".
                switch (counterStyle) {
                case 'd':
                    toAlpha(n, true, buf);
                    break;

                case 'c':
                    toAlpha(n, false, buf);
                    break;

                case 'f':
                    toRoman(n, true, buf);
                    break;

                case 'e':
                    toRoman(n, false, buf);
                    break;

                default:
                    buf.append(Integer.toString(n));
                    break;
                }
            }
        }

        return buf.toString();
    }

    // ------------------------------------------------------------------------
    // CustomViewManager.CustomView
    // ------------------------------------------------------------------------

    public void customViewAdded() {
        // Computes and shows the label as soon as the counter is registered, without waiting for a
        // change.
        counterChanged();
    }

    public void customViewRemoved() {} // nothing to do

    // ------------------------------------------------------------------------
    // CounterVP several converters
    // ------------------------------------------------------------------------

    private static final void toAlpha(int arabic, boolean upperCase, 
                                      StringBuffer buf) 
    {
        // Bijective base 26 with no zero digit: decrementing before each digit makes 1 give A, 26
        // give Z and 27 give AA. Trace for 28: 27 % 26 = 1 gives B and 27 / 26 = 1; then 0 % 26 =
        // 0 gives A, so "AB".
        int start = buf.length();
        while (arabic > 0) {
            --arabic;

            char a = (char) ('A' + (arabic % 26));
            if (!upperCase) {
                a = Character.toLowerCase(a);
            }

            // Digits come out least significant first, so each one is inserted at the front of
            // this component.
            buf.insert(start, a);

            arabic /= 26; 
        }
    }

    /**
     * Values in descending order, paired by index with the letter tables below; the subtractive
     * pairs such as 900 and 4 let the greedy loop in toRoman produce forms like CM and IV.
     */
    private static final int ROMAN_SPECIAL_NUMBERS[] = {
        1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1
    };

    private static final String ROMAN_UPPER_CASE_LETTERS[] = {
        "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"
    };

    private static final String ROMAN_LOWER_CASE_LETTERS[] = {
        "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"
    };

    private static final void toRoman(int arabic, boolean upperCase, 
                                      StringBuffer buf) 
    {
        String[] letters = upperCase ? ROMAN_UPPER_CASE_LETTERS : 
                           ROMAN_LOWER_CASE_LETTERS;

        // Greedy: each value is appended as often as it fits before moving on, so 1994 gives M,
        // CM, XC, IV = "MCMXCIV". Values of 0 or less append nothing, and values of 4000 or more
        // repeat M.
        for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i) {
            while (arabic >= ROMAN_SPECIAL_NUMBERS[i]) {
                buf.append(letters[i]);
                arabic -= ROMAN_SPECIAL_NUMBERS[i];
            }
        }
    }
}
