package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.doc.DocumentEvent;

/**
A non-standard, spreadsheet-specific DocumentEvent type.
*/
public class SpreadsheetEvent extends DocumentEvent
{
    /**
     * The spreadsheet-specific change; the event itself has the DOCUMENT_EVENT type, which tells
     * other listeners to tell it apart by its class.
     */
    public enum Change
    {
        SPREADSHEET_ADDED,

        SPREADSHEET_REMOVED,

        AUTO_RECALC_ON,

        AUTO_RECALC_OFF
    }
    
    public SpreadsheetEvent()
    {
        super();
    }

    public SpreadsheetEvent(Object source, Change change)
    {
        initialize(source, change);
    }

    public void initialize(Object source, Change change)
    {
        super.initialize(source, Type.DOCUMENT_EVENT);
        this.change = change;
    }

    public Change getChange()
    {
        return change;
    }

    private Change change;
}
