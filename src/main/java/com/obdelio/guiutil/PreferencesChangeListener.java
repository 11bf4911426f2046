package com.obdelio.guiutil;

import java.util.EventListener;

/**
   A type of event listener which is notified when the user confirms
   that the preferences of some sheets have been changed.
*/
public interface PreferencesChangeListener extends EventListener {
    /**
       Designates a method to be invoked when the user confirms
       that the preferences of some sheets have been changed.

       @param e the preferences which have been changed.
    */
    public void preferencesChange(PreferencesChangeEvent e);
}
