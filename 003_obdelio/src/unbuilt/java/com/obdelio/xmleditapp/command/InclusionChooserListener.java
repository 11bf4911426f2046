package com.obdelio.xmleditapp.command;

import java.util.EventListener;

/**
 * Interface for receiving <a
 * href="InclusionChooserEvent.html">InclusionChooserEvent</a> events.
 *
 * @see InclusionChooser
 * @see InclusionChooserEvent
 */
public interface InclusionChooserListener extends EventListener
{
	/**
	 * InclusionChooserDialog closes itself and returns ev.choice when this is called.
	 */
	public void inclusionSelected(InclusionChooserEvent ev);
}
