package com.obdelio.xmleditapp.kit;

/**
 * A tool which is also an active part of a running instance of the
 * application.
 */
public interface AppTool extends AppPart {
    //////////////////////////////////////////////////////////////////////////
    // Help ID
    //////////////////////////////////////////////////////////////////////////

    /**
     * Set this tool's help ID.
     *
     * @param id a help ID.
     */
    void setHelpId(String id);

    /**
     * Get this tool's help ID.
     *
     * @return  this tool's help ID.
     * @see #setHelpId
     */
    String getHelpId();

}
