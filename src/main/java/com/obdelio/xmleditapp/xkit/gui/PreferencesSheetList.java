/*
 * A MergeList that can also take preferences sheet references as they are read.
 */
package com.obdelio.xmleditapp.xkit.gui;

interface PreferencesSheetList extends MergeList
{
	public void addPreferencesSheet(PreferencesSheetRef sheetRef);
}
