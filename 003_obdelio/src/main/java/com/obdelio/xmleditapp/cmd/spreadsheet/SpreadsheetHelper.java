package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Component;

public final class SpreadsheetHelper implements SpreadsheetConstants
{
    /**
     * Defaults copied into each new Spreadsheet; changing them later does not affect spreadsheets
     * already created.
     */
    private static boolean autoRecalc = true;
    private static int maxIterations = 20;
    private static boolean cacheDocuments = true;

    public static void setAutoRecalc(boolean newValue)
    {
        autoRecalc = newValue;
    }

    public static boolean isAutoRecalc()
    {
        return autoRecalc;
    }

    public static void setCachingDocuments(boolean newValue)
    {
        cacheDocuments = newValue;
    }

    public static boolean isCachingDocuments()
    {
        return cacheDocuments;
    }

    public static void setMaxIterations(int newValue)
    {
        maxIterations = newValue;
    }

    public static int getMaxIterations()
    {
        return maxIterations;
    }

    /**
     * Creates a Spreadsheet that reports its messages in the status bar, then attaches it to the
     * document.
     */
    public static void setSpreadsheet(Document document, Component windowOrPanel)
    {
        // Configuration documents never get a spreadsheet.
        if (document.getRootElement().getNamespace() == Namespace.CONFIGURATION) {
            return;
        }

        Spreadsheet spreadsheet = new Spreadsheet(new Console() {
            public void showMessage(String message, int severityType) {
                message = XMLUtil.collapseWhiteSpace(message);

                String id = "spreadsheetError";

                switch (severityType) {
                // Severity 0 maps to info and 1 to warning; any other value is shown as an error.
                case 0: // Info
                    id = "spreadsheetInfo";
                    break;
                case 1: // Warning
                    id = "spreadsheetWarning";
                    break;
                }
                
                ShowStatus.showStatus(Msg.msg(id, message));
            }
        });
        spreadsheet.setCachingDocuments(cacheDocuments);
        spreadsheet.setMaxIterations(maxIterations);
        spreadsheet.setAutoRecalc(autoRecalc);

        // The property is set before setDocument, so code that runs during attachment can already
        // find the spreadsheet through the document.
        document.putProperty(SPREADSHEET_PROPERTY, spreadsheet);
        spreadsheet.setDocument(document);

        ShowStatus.showStatus(Msg.msg("spreadsheetActivated"));
    }
}
