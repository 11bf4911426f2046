/*
 * Shows the value of a CSS-like counter() or counters() for the element of its view as label text.
 * getLabel walks the tree, starting with the element itself, then its preceding element siblings
 * and their descendants, then up through each ancestor. It sums the increments found in
 * elementToCounterActions and formats a value at each reset. initElementToCounterActions must be
 * called before updateCounter, because getLabel reads that map without a null check.
 * customViewAdded computes the first label. detachingViewFromModel unregisters the counter from
 * the factory's CustomViewManager.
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

public final class CounterVP extends TextLabel 
    implements StyledElementViewPart, CustomViewManager.Counter
{
    private StyledElementView view;
    private StyledElementViewPart.Role role;
    private String counterName;
    private boolean multiple; // true if counters(), false if counter().
    private StyleValue.Keyword counterStyle; // decimal, lower-roman, etc.
    private String countersSeparator; // if multiple.
    /**
     * Counter actions per element. For each element, only the first action whose name matches
     * counterName is used.
     */
    private Map<Element,CounterAction[]> elementToCounterActions;

    public CounterVP(Style style, String counterName, boolean multiple, 
	StyleValue.Keyword counterStyle, String countersSeparator,
	StyledElementView view, StyledElementViewPart.Role role)
    {
	super(style);
	this.view = view;
	this.role = role;

	this.counterName = counterName;
	this.multiple = multiple;
	this.counterStyle = counterStyle;
	// A null separator defaults to ".".
	this.countersSeparator = (countersSeparator == null) ? 
	    "." : countersSeparator; 
    }

    public NodeView getView()
    { 
	return view; 
    }

    public ElementView getElementView()
    { 
	return view; 
    }

    public StyledElementView getStyledElementView()
    { 
	return view; 
    }

    public StyledElementViewPart.Role getRole()
    { 
	return role; 
    }

    public void detachingViewFromModel(Document document, int mode)
    {
	// Reaches the CustomViewManager through the document's view and its view factory, then removes
	// this counter for its element.
	DocumentView dv = (DocumentView)
	    document.getDocumentListener(mode, true);
	StyledViewFactory viewFactory = (StyledViewFactory)
	    dv.getViewFactory();

	viewFactory.getCustomViewManager().remove(this, view.getElement());
    }

    public void initElementToCounterActions(
	Map<Element,CounterAction[]> elementToCounterActions)
    {
	this.elementToCounterActions = elementToCounterActions;
    }

    public void customViewAdded()
    {
	updateCounter();
    }

    public void customViewRemoved()
    {
    }

    public void updateCounter()
    {
	String label = getLabel();
	// Text is only replaced, and the gadget refreshed, when the computed label differs from the
	// current text.
	if (!label.equals(getText())) {
	    setText(label);
	    refresh();
	}
    }

    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	sb.append(view.getElement());
	sb.append(" { ");
	sb.append(multiple ? "counters(" : "counter(");
	sb.append(counterName);
	if (multiple) {
	    sb.append(", '");
	    sb.append(countersSeparator);
	    sb.append('\'');
	}
	sb.append(", '");
	sb.append(counterStyle.toString());
	sb.append("') }");
	return sb.toString();
    }

    /**
     * Example for counter(c): E increments 1, its two preceding siblings each increment 1, and
     * parent P resets to 0. At E, value is 1. The siblings bring it to 3. At P, the reset formats
     * 3+0 = "3", and the walk stops.
     */
    private String getLabel()
    {
	StringBuilder sb = new StringBuilder();
	int value = 0;
	boolean reset = false;

	Element element = view.getElement();
	Element parentElement;

	loop: while (true) {
	    // Records whether the current element itself reset the counter. For counters(), a reset on
	    // a preceding sibling is then not formatted again, though it still ends the walk.
	    reset = false;
	    CounterAction[] actions = elementToCounterActions.get(element);
	    if (actions != null) {
		for (int i = 0; i < actions.length; ++i) {
		    CounterAction action = actions[i];
		    if (!action.counterName.equals(counterName)) {
			continue;
		    }

		    // The increment is added before the reset value, so an element with reset 0 and
		    // increment 1 contributes 1 to its own printed level.
		    if (action.incrementValue != CounterAction.NO_VALUE) {
			value += action.incrementValue;
		    }
		    reset = (action.resetValue != CounterAction.NO_VALUE);

		    if (reset) {
			formatValue(value + action.resetValue, sb);
			value = 0;

			// counter() shows only the innermost scope. counters() keeps climbing to add the outer
			// levels.
			if (!multiple) {
			    break loop;
			}
		    }

		    // Only the first action matching counterName is applied for this element.
		    break; // from for (int i = 0; ...
		}
		// If not found, ignore.
	    }

	    parentElement = element.getParentElement();
	    if (parentElement == null) {
		break; // while (true)
	    }

	    // Preceding siblings are visited nearest first. All of them come earlier in document
	    // order, so their increments count.
	    for (Node sibling = element.getPreviousSibling();
		sibling != null; sibling = sibling.getPreviousSibling()) {
		if (sibling.getType() != Node.Type.ELEMENT) {
		    continue; // for (Node sibling = ...
		}

		Element siblingElement = (Element) sibling;

		// Increments inside the sibling's subtree are added before the sibling's own action is
		// looked at.
		value = addIncrements(siblingElement, value);

		actions = elementToCounterActions.get(siblingElement);
		if (actions == null) {
		    continue; // for (Node sibling = ...
		}

		for (int i = 0; i < actions.length; ++i) {
		    CounterAction action = actions[i];
		    if (!action.counterName.equals(counterName)) {
			continue;
		    }

		    if (action.incrementValue != CounterAction.NO_VALUE) {
			value += action.incrementValue;
		    }
		    if (action.resetValue != CounterAction.NO_VALUE) {
			if (!multiple || !reset) {
			    formatValue(value + action.resetValue, sb);
			}
			value = 0;

			// A reset on a preceding sibling ends the whole walk, for both counter() and
			// counters().
			break loop;
		    }

		    break; // from for (int i = 0; ...
		}
	    }

	    // The parent's own action and its preceding siblings are handled in the next pass.
	    element = parentElement;
	}

	// A nonzero count that no reset closed off is printed as the outermost level.
	if (value != 0) {
	    formatValue(value, sb);
	}

	if (sb.length() == 0) { 
	    // Nothing has been formatted so far: show a zero.
	    formatValue(0, sb);
	}

	return sb.toString();
    }

    /**
     * Prepends, because getLabel goes from the inner scope to the outer one. With separator ".",
     * formatting 2 and then 1 gives "2" and then "1.2".
     */
    private void formatValue(int value, StringBuilder sb)
    {
	if (sb.length() > 0) {
	    sb.insert(0, countersSeparator);
	}

	// Any style not listed here is written in decimal.
	switch (counterStyle) {
	case LOWER_ALPHA:
	    sb.insert(0, StyledViewFactoryUtil.numberToAlpha(value, true));
	    break;
	case UPPER_ALPHA:
	    sb.insert(0, StyledViewFactoryUtil.numberToAlpha(value, false));
	    break;
	case LOWER_ROMAN:
	    sb.insert(0, StyledViewFactoryUtil.numberToRoman(value, true));
	    break;
	case UPPER_ROMAN:
	    sb.insert(0, StyledViewFactoryUtil.numberToRoman(value, false));
	    break;
	default:
	    sb.insert(0, Integer.toString(value));
	    break;
	}
    }

    // Adds the increments found in the descendants of e, skipping the
    // subtrees of the elements which reset the counter.
    private int addIncrements(Element e, int value)
    {
	for (Node child = e.getFirstChild(); child != null; 
	    child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element childElement = (Element) child;

		boolean reset = false;

		CounterAction[] actions = elementToCounterActions.get(childElement);
		if (actions != null) {
		    for (int i = 0; i < actions.length; ++i) {
			CounterAction action = actions[i];
			if (!action.counterName.equals(counterName)) {
			    continue;
			}

			// A resetting child's increment is not added, and its subtree is skipped.
			if (action.resetValue != CounterAction.NO_VALUE) {
			    reset = true;
			} else {
			    if (action.incrementValue != CounterAction.NO_VALUE) {
				value += action.incrementValue;
			    }
			}

			break; // from for (int i = 0; ...
		    }
		}

		if (!reset) {
		    value = addIncrements(childElement, value);
		} else {
		    break; // Later siblings lie in the scope of this reset.
		}
	    }
	}

	return value;
    }
}
