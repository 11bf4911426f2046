/*
 * A text label shows the value of a CSS-like counter for its element, computed from the counter
 * actions given to initCounter. getLabel walks from the element up to the root, summing the
 * increments of the element, its preceding siblings and their descendants until a reset closes a
 * level. In counters() mode it keeps walking and joins each level's value with the separator.
 * updateCounter recomputes the label and repaints only when the text changes, and detaching the
 * view removes this counter from the custom view manager.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.util.Map;

/**
 * @exclude
 */
public final class CounterVP extends TextLabel
    implements StyledElementViewPart, CustomViewManager.Counter
{
    private StyledElementView view;
    private Role viewPartRole;
    
    private String counterName; 
    private boolean multiple;
    private StyleValue.Keyword counterStyle;
    private String countersSeparator;
    /**
     * Set by initCounter and read by getLabel, so initCounter has to be called before
     * customViewAdded or updateCounter.
     */
    private Map<Element, CounterAction[]> elementToActions;
    private StyleValue.Keyword[] counterNameToStyle;
    
    public CounterVP(
	Style style, String counterName, boolean multiple, 
	StyleValue.Keyword counterStyle, String countersSeparator,
	StyledElementView view, Role viewPartRole)
    {
	super(style);

	this.view = view;
	this.viewPartRole = viewPartRole;

	this.counterName = counterName; 
	this.multiple = multiple;
	this.counterStyle = counterStyle;

	// Without a separator, counters() levels are joined with a dot.
	this.countersSeparator = countersSeparator == null ? 
	    "." : countersSeparator;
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
    
    public Role getRole() {
	return viewPartRole;
    }

    public void detachingViewFromModel(Document modifiedDoc,
				   int listenerIndex)
    {
	// The listener at listenerIndex is a document view; this counter, keyed by its element, is
	// removed from the custom view manager of that view's factory.
	DocumentView modifiedView = (DocumentView) modifiedDoc.
	    getDocumentListener(listenerIndex, true);
	CustomViewManager cvm = ((StyledViewFactory) modifiedView.
				 getViewFactory()).getCustomViewManager();
	
	cvm.remove(this, view.getElement());
    }

    public boolean isMultipleCounter() {
	return multiple;
    }

    public StyleValue.Keyword getCounterStyle() {
	return counterStyle;
    }

    public void initCounter(
	Map<Element, CounterAction[]> elementToActions,
	StyleValue.Keyword[] counterNameToStyle)
    {
	this.elementToActions = elementToActions;
	this.counterNameToStyle = counterNameToStyle;
    }
    
    public void customViewAdded() {
	updateCounter();
    }
    
    public void customViewRemoved() {
    }

    public void updateCounter()
    {
	String t = getLabel();

	// Setting the text and refreshing are skipped when the label is unchanged.
	if (!t.equals(getText())) {
	    setText(t);
	    refresh();
	}
    }

    public String toString()
    {
	StringBuilder buf = new StringBuilder();
	buf.append(view.getElement());
	buf.append(" { ");
	buf.append(multiple ? "counters(" : "counter(");
	buf.append(counterName);
	if (multiple) {
	    buf.append(", '");
	    buf.append(countersSeparator);
	    buf.append('\'');
	}
	buf.append(", '");
	buf.append(counterStyle.toString());
	buf.append("') }");

	return buf.toString();
    }
    
    private String getLabel()
    {
	StringBuilder label = new StringBuilder();
	
	Element element = view.getElement();
	// Current counter value. Computed as we progress towards root.
	int value = 0;
	// True when the current level's own element carries a reset. In counters() mode it stops a
	// preceding sibling's reset from adding a second value for the same level.
	boolean resetIsSet = false;
	
	// Index of the next counter style to use, from last to first.
	int[] idx = {counterNameToStyle.length - 1};
	
	// Example for counter(): an element with increment 1 and two earlier siblings with increment
	// 1, under a parent with reset 0, sums 3 before reaching the parent, whose reset formats "3".
	while (true) {
	    resetIsSet = false;
	    // At element scope?

	    CounterAction[] actions = elementToActions.get(element);
	    if (actions != null) {
		for (CounterAction action : actions) {
		    if (action.counterName.equals(counterName)) {
			// Only the first action naming this counter is used at each element, and its increment
			// is added before its reset value.
			if (action.incrementValue != Integer.MIN_VALUE) {
			    // increment(<counterName>, <incrementValue>)
			    value += action.incrementValue;
			}

			resetIsSet = action.resetValue != 
			    Integer.MIN_VALUE;
			if (resetIsSet) {
			    // reset(<counterName>, <resetValue>)
			    value += action.resetValue;
			    // Example for counters(): an item with increment 1 sits in a list with reset 0,
			    // inside an item with increment 1 that follows one sibling item with increment 1,
			    // in an outer list with reset 0. The inner list yields "1", the outer level sums
			    // 2, and the label becomes "2.1".
			    formatValue(
				value, counterStyle(idx), label);
			    value = 0;
			    
			    if (!multiple) {
				return label.toString();
			    }
			}

			break;
		    }
		}

	    }
	    
	    // At ancestor-or-self scope?

	    Element parent = element.getParentElement();
	    if (parent == null) {
		break;
	    }

	    // Preceding siblings are scanned nearest first. For each one, the increments inside it are
	    // summed before its own action is checked.
	    Node sibling = element.getPreviousSibling();
	    while (sibling != null) {
		if (sibling.getType() == Node.Type.ELEMENT) {
		    Element sib = (Element) sibling;

		    // Scan increment() declarations of proper descendants
		    // of 'sib'.
		    value = addIncrements(sib, value);

		    actions = elementToActions.get(sib);
		    if (actions != null) {
			for (CounterAction action : actions) {
			    if (action.counterName.equals(counterName)) {
				if (action.incrementValue != 
				    Integer.MIN_VALUE) {
				    value += action.incrementValue;
				}

				if (action.resetValue != 
				    Integer.MIN_VALUE) {
				    // reset(<counterName>, <resetValue>)

				    if (!multiple || !resetIsSet) {
					value += action.resetValue;
					formatValue(
					    value, counterStyle(idx), label);
				    }

				    value = 0;
				    // A reset on a preceding sibling ends the whole walk, in counters() mode too,
				    // so no outer levels are added.
				    return label.toString();
				}

				break;
			    }
			}
		    }
		}

		sibling = sibling.getPreviousSibling();
	    }
	    
	    element = parent;
	}

	// Reaching the root without a reset still shows any summed increments, and an empty label is
	// given the value 0.
	if (value != 0) {
	    formatValue(value, counterStyle(idx), label);
	}

	if (label.length() == 0) {
	    formatValue(0, counterStyle(idx), label);
	}
	
	return label.toString();
    }

    /**
     * Styles are taken from the last array entry backwards, one per formatted level, with DECIMAL
     * once the array is exhausted.
     */
    private StyleValue.Keyword counterStyle(int[] idx)
    {
	if (idx[0] < 0) {
	    return StyleValue.Keyword.DECIMAL;
	} else {
	    return counterNameToStyle[idx[0]--];
	}
    }

    private void formatValue(
	int value, StyleValue.Keyword style, StringBuilder label)
    {
	// Levels are formatted innermost first, so each value is prepended, with the separator placed
	// before the text already built.
	if (label.length() > 0) {
	    label.insert(0, countersSeparator);
	}

	switch (style) {
	case LOWER_ALPHA:
	    label.insert(0, 
			 StyledViewFactoryUtil.numberToAlpha(value, true));
	    break;

	case UPPER_ALPHA:
	    label.insert(0, 
			 StyledViewFactoryUtil.numberToAlpha(value, false));
	    break;

	case LOWER_ROMAN:
	    label.insert(0, 
			 StyledViewFactoryUtil.numberToRoman(value, true));
	    break;

	case UPPER_ROMAN:
	    label.insert(0, 
			 StyledViewFactoryUtil.numberToRoman(value, false));
	    break;

	default:
	    // Keyword.DECIMAL and any other style.
	    label.insert(0, Integer.toString(value));
	    break;
	}
    }

    /**
     * Adds the increments of this counter found below element, depth first in document order. A
     * child with a reset contributes nothing, not even its own increment, and stops the scan of
     * element's remaining children.
     */
    private int addIncrements(Element element, int value)
    {
	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element childElement = (Element) child;
		boolean reset = false;

		CounterAction[] actions = elementToActions.get(childElement);
		if (actions != null) {
		    for (CounterAction action : actions) {
			if (action.counterName.equals(counterName)) {
			    if (action.resetValue != Integer.MIN_VALUE) {
				reset = true;
				break;
			    }

			    if (action.incrementValue != Integer.MIN_VALUE) {
				value += action.incrementValue;
			    }
			    break;
			}
		    }
		}

		// A reset() hides the increments of the descendants and of the later siblings, which lie
		// in its scope.
		if (!reset) {
		    value = addIncrements(childElement, value);
		} else {
		    break;
		}
	    }
	}

	return value;
    }
}
