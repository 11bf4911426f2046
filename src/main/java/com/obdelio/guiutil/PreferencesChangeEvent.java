package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

import java.util.EventObject;

/**
   A type of event when preferences changes.
   PreferencesChangeEvent instances are sent to elements which
   listen for preferences changes. As compared to standard
   java.util.Preferences, PreferencesChangeEvent instances
   contain the detailed list of the Preferences instances changed
   when the event was generated.
*/
public class PreferencesChangeEvent extends EventObject {
    /**
       An object encapsulating a PreferencesSheet and the new values
       of the user preferences edited by this sheet.
    */
    public static final class Change {
	/**
	   The name of the PreferencesSheet which
	   was changed.

	   @see PreferencesSheet#getName
	 */
	public String sheetName;

	/**
	   The changed preferences.
	*/
	public Preferences changedPreferences;

	/**
	   Instantiates the change.
	*/
	public Change(String sheetName, Preferences changedPreferences) {
	    this.sheetName = sheetName;
	    this.changedPreferences = changedPreferences;
	}
    }

    private Preferences editedPreferences;
    /**
     * Never null: starts empty and is replaced by a one-longer copy on each addChange, so its
     * order is the order of the addChange calls.
     */
    private Change[] changes;

    /**
       Instantiates a preferences change event.

       @param source the originator of the event, a PreferencesEditor.
       @param editedPreferences the preferences that have been edited.
    */
    public PreferencesChangeEvent(
	PreferencesEditor source, Preferences editedPreferences)
    {
	super(source);
	this.editedPreferences = editedPreferences;
	this.changes = new Change[0];
    }

    /**
       Adds a change for the given sheet. Only called by PreferencesEditor.

       @param sheetName the name of a PreferencesSheet which has changed.
       @param changedPreferences the changed preferences for this sheet.
    */
    public void addChange(String sheetName, Preferences changedPreferences) {
	// Growing by exactly one keeps getChanges free of trailing nulls; commit adds at most one
	// entry per sheet.
	Change[] temp = new Change[changes.length + 1];
	System.arraycopy(changes, 0, temp, 0, changes.length);
	temp[changes.length] = new PreferencesChangeEvent.Change(
	    sheetName, changedPreferences);
	changes = temp;
    }

    /**
       Returns the preferences that have been edited.
    */
    public Preferences getEditedPreferences() {
	return editedPreferences;
    }

    /**
       Returns the array containing the <strong>new</strong> values
       of the user preferences which have been edited.
    */
    public Change[] getChanges() {
	// The internal array itself is returned, so callers share it with mergeChanges.
	return changes;
    }

    /**
       Applies changes to the original Preferences.
    */
    public void mergeChanges() {
	for (int i = 0; i < changes.length; ++i) {
	    // Changes are applied in the order they were added, which in commit is depth-first order,
	    // children before parents.
	    editedPreferences.properties.putAll(changes[i].changedPreferences.properties);
	}
    }
}
