/*
 * Defines a Run command whose constructor always passes true to Run.
 */
package com.obdelio.xmledit.cmd.run;

public class Start extends Run
{
	public Start()
	{
		super(true);
	}
}
