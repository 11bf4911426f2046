/*
 * Document event with ID 400 that tells listeners whether automatic spell checking was just
 * switched on or off, and which control sent it.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.doc.DocumentEvent;

public class AutoSpellCheckerEvent extends DocumentEvent
{
    public static final int ID = 400;

    private boolean active;

    public AutoSpellCheckerEvent()
    {
	super();
    }

    public AutoSpellCheckerEvent(AutoSpellCheckerControl control, boolean active)
    {
	// Delegates to initialize, so the no-argument constructor plus initialize can also reuse a
	// single instance.
	initialize(control, active);
    }

    public void initialize(AutoSpellCheckerControl control, boolean active)
    {
	super.initialize(control, ID);
	this.active = active;
    }

    public AutoSpellCheckerControl getAutoSpellCheckerControl()
    {
	// Assumes the source was set by initialize; any other source makes this cast fail.
	return (AutoSpellCheckerControl) source;
    }

    public boolean isActive()
    {
	return active;
    }
}
