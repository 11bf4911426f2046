package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.view.ElementViewPart;

/**
 * The StyledElementView regions that can be focused.
 *
 *
 */
public interface StyledElementViewPart
	extends ElementViewPart, Styleable
{
    /**
     * The gadget displaying the element as a whole.
     *
     * @see #ROLE_CUSTOM_VIEW
     * @see #ROLE_START_LABEL
     * @see #ROLE_END_LABEL
     */
    public final int ROLE_STANDARD_VIEW = 1;

    /**
     * The gadget displaying the the element's start tag.
     * Returned by {@link #getRole getRole} for custom StyledElementViews
     * that highlight both their start and end tags.<p>
     *
     * The start tag is supposed to appear at the <i>top</i> of the
     * element presentation area.
     *
     * @see #ROLE_STANDARD_VIEW
     * @see #ROLE_CUSTOM_VIEW
     * @see #ROLE_END_LABEL
     */
    public final int ROLE_START_LABEL = 2;

    /**
     * The custom view of the element.
     *
     * @see #ROLE_STANDARD_VIEW
     * @see #ROLE_START_LABEL
     * @see #ROLE_END_LABEL
     */
    public final int ROLE_CUSTOM_VIEW = 3;

    /**
     * The gadget displaying the the element's end tag.
     * Returned by {@link #getRole getRole} for custom StyledElementViews
     * that highlight both their start and end tags.<p>
     *
     * The end tag is supposed to appear at the <i>bottom</i> of the
     * element presentation area.
     *
     * @see #ROLE_STANDARD_VIEW
     * @see #ROLE_CUSTOM_VIEW
     * @see #ROLE_START_LABEL
     */
    public final int ROLE_END_LABEL = 4;

    /**
     * Returns the StyledElementView that this part belongs to.
     *
     * @see #getRole
     */
    public StyledElementView getStyledElementView();

    /**
     * Returns the role played by this part in its
     * StyledElementView.
     *
     * @return one of
     * <ul>
     * <li>{@link #ROLE_STANDARD_VIEW}
     * <li>{@link #ROLE_CUSTOM_VIEW}
     * <li>{@link #ROLE_START_LABEL}
     * <li>{@link #ROLE_END_LABEL}
     * </ul>
     */
    public int getRole();

    /**
     * Called when the data structure which contains the StyledElementPart
     * is about to detach it from the data model.
     *
     * @param doc the data model.
     */
    public void detachingViewFromModel(Document doc, int op);
}
