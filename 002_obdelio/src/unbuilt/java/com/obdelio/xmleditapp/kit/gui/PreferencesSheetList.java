/*
 * Lets a finished sheet reference append itself to its parent loader.
 */
package com.obdelio.xmleditapp.kit.gui;

/**
 * "alloyUI/preferencesSheets" or
 * "alloyUI/preferencesSheets/preferencesSheet".
 */
interface PreferencesSheetList
{
    void addPreferencesSheet(PreferencesSheetRef preferencesSheet);
}
