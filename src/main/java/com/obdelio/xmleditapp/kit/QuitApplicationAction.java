package com.obdelio.xmleditapp.kit;

/**
 Action used to quit the application.
 */
public interface QuitApplicationAction
{
    /**
     Identifies the QuitApplicationAction itself.
     */
    public static final String PART_ID = "quitAction";

    /**
       Quits the application.
       @return whether action was successful.
    */
    public boolean quitApplication(boolean force);
}
