package com.obdelio.xmleditapp.kit;

public interface QuitApplicationService
{
    public static final String PART_ID = "quitAction";

    /**
     * Close all windows and quit this application. All warnings related to
     * dirty documents are inhibited.
     * @param testOnly true if caller only wants to know if this application
     * can be quit as requested.
     * @return true if this application was successfully quit. Return false
     * if this application cannot be quit.
     */
    public boolean quitApplication(boolean testOnly);
}
