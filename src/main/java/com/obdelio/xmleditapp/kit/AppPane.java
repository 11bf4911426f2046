package com.obdelio.xmleditapp.kit;

import javax.swing.Icon;

/**
 * A pane which is also an active part of a running instance of the
 * application.
 */
public interface AppPane extends AppPart {
    //////////////////////////////////////////////////////////////////////////
    // Label
    //////////////////////////////////////////////////////////////////////////

    /**
     * Set this pane's label.
     *
     * @param label a label.
     */
    void setLabel(String label);

    /**
     * Get this pane's label.
     *
     * @return this pane's label.
     */
    String getLabel();

    //////////////////////////////////////////////////////////////////////////
    // Icon
    //////////////////////////////////////////////////////////////////////////

    /**
     * Set this pane's icon.
     *
     * @param icon an icon.
     */
    void setIcon(Icon icon);

    /**
     * Get this pane's icon.
     *
     * @return this pane's icon.
     */
    Icon getIcon();

    //////////////////////////////////////////////////////////////////////////
    // Help ID
    //////////////////////////////////////////////////////////////////////////

    /**
     * Set this pane's help ID.
     *
     * @param id a help ID.
     */
    void setHelpId(String id);

    /**
     * Get this pane's help ID.
     *
     * @return  this pane's help ID.
     * @see #setHelpId
     */
    String getHelpId();

}
