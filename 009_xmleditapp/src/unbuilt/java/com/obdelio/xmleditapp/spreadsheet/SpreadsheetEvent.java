/*
 * Document event that tags spreadsheet changes with ids 105 to 108; both constructors with
 * arguments go through initialize, which hands source and id to DocumentEvent's own initialize.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.DocumentEvent;

public class SpreadsheetEvent extends DocumentEvent
{
    public SpreadsheetEvent()
    {
    }

    public SpreadsheetEvent(Object source, int id)
    {
	initialize(source, id);
    }

	public void initialize(Object source, int id)
	{
		super.initialize(source, id);
	}

    ////////////////////////////////////////////////////////////////////////
    // Event ids
    ////////////////////////////////////////////////////////////////////////

    public static final int SPREADSHEET_ADDED = 105;
    public static final int SPREADSHEET_REMOVED = 106;
    /**
     * Turning auto-recalculation on and off uses two separate ids rather than one id plus a flag.
     */
    public static final int SPREADSHEET_AUTO_RECALC_ON = 107;
    public static final int SPREADSHEET_AUTO_RECALC_OFF = 108;
	
}
