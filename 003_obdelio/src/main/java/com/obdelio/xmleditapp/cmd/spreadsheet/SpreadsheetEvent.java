package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.DocumentEvent;

/**
A non-standard, spreadsheet-specific DocumentEvent type.
*/
public class SpreadsheetEvent extends DocumentEvent
{
    /**
     * These values sit well above the standard event types so they cannot clash with them.
     */
    public static final int SPREADSHEET_ADDED = 500;

    public static final int SPREADSHEET_REMOVED = 501;

    public static final int SPREADSHEET_AUTO_RECALC_ON = 502;

    public static final int SPREADSHEET_AUTO_RECALC_OFF = 503;
    
    public SpreadsheetEvent()
    {
        super();
    }

    public SpreadsheetEvent(Object source, int type)
    {
        initialize(source, type);
    }

    public void initialize(Object source, int type)
    {
        super.initialize(source, type);
    }
}
