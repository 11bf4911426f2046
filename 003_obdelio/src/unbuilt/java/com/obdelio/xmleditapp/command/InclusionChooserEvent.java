package com.obdelio.xmleditapp.command;

import java.util.EventObject;

/**
 * Event broadcasted when an inclusion is selected.
 *
 * @see InclusionChooserListener
 */
public class InclusionChooserEvent extends EventObject
{
	/**
	 * The selected inclusion.
	 */
	public final InclusionChoice choice;

	/**
	 * ic becomes the event source; choice is the inclusion to report.
	 */
	public InclusionChooserEvent(InclusionChooser ic, InclusionChoice choice)
	{
		super(ic);

		this.choice = choice;
	}

	/**
	 * Returns the InclusionChooser that broadcasted this event.
	 *
	 * @return Cannot be null.
	 */
	public InclusionChooser getInclusionChooser()
	{
		// The cast holds because the constructor only accepts an InclusionChooser source.
		return (InclusionChooser)source;
	}
}
