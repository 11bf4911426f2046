package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.SaveOptions;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Frame;

/**
 * This class provides static methods for attaching a {@link Spreadsheet} to a {@link Document}.
 */
public final class	SpreadsheetHelper
	implements Constants
{
	/**
	 * Defaults copied into each Spreadsheet by setSpreadsheet; changing them later leaves
	 * spreadsheets already attached unchanged.
	 */
	private static boolean autoRecalc = true;
	private static int maxIterations = 20;
	private static boolean cacheDocuments = true;
	
        /**
         * Sets whether formula cells are recalculated automatically.
		 * This affects all spreadsheets created later, using setSpreadsheet(). To change the setting for a specific spreadsheet, use {@link Spreadsheet#setAutoRecalc(boolean)}.
         * @param value true to recalculate automatically, false to recalculate manually
         */
    public static void setAutoRecalc(boolean value)
	{
		autoRecalc = value;
	}
	
	/**
	 * Retrieves whether formula cells are recalculated automatically
	 * in spreadsheets created using setSpreadsheet().
	 * @return the automatic recalculation setting
	 */
	public static boolean isAutoRecalc()
	{
		return autoRecalc;
	}

    /**
     * Sets whether the documents referenced by formulas are cached.
	 * This affects all spreadsheets created later, using setSpreadsheet(). To change this for a specific spreadsheet, use {@link Spreadsheet#setCachingDocuments(boolean)}.
     * @param value true to cache referenced documents, false otherwise
     */
	public static void setCachingDocuments(boolean value)
	{
		cacheDocuments = value;
	}

        /**
         * Retrieves the caching option.
         * @see #setCachingDocuments
         */
	public static boolean isCachingDocuments()
	{
		return cacheDocuments;
	}
	
	/**
	 * Sets the maximum number of iterations for cyclic cell references.
	 * This affects all spreadsheets created later, using setSpreadsheet(). To change this for a specific spreadsheet, use {@link Spreadsheet#setMaxIterations(int)}.
	 * The default iterations number is 20.
	 * @param value The new number of iterations.
	 */
	public static void setMaxIterations(int value)
	{
		// No range check is done; the value is passed as is to spreadsheets created afterwards.
		maxIterations = value;
	}
	/**
	 * Retrieves the maximum number of iterations for cyclic cell references.
	 * @see #setMaxIterations */
	public static int getMaxIterations() {return maxIterations;}
	
	/**
	 * Attach a spreadsheet to the specified document.
	 * If the document is a configuration, nothing happens.
	 */
	public static void setSpreadsheet(Document doc, Frame frame)
	{
		// Do not add a spreadsheet to configuration documents. These
		// documents cannot contain formulas anyway.
		if (doc.getRootElement().getNamespace() == Namespace.CONFIGURATION)
			return;
		// Console messages are collapsed to one line and shown in the status bar rather than in a
		// dialog.
		Spreadsheet ss = new Spreadsheet(new Console() {
			public void showMessage(String msg, int type)
			{
				// Ensure the message is on 1 line only.
				msg = XMLUtil.collapseWhiteSpace(msg);
				// Type 0 maps to info, 1 to warning, and any other value to error.
				String key = (type == 0) ? "spreadsheetInfo" :
					(type == 1 ? "spreadsheetWarning" : "spreadsheetError");
				CommonDialog.showStatus(Msg.msg(key, msg));
			}
		});
		// Options are applied before setDocument so they are already in place when the document is
		// attached.
		ss.setCachingDocuments(cacheDocuments);
		ss.setMaxIterations(maxIterations);
		ss.setAutoRecalc(autoRecalc);
		ss.setDocument(doc);
		// Lookups of a document's spreadsheet must use this same property key.
		doc.putProperty("com.obdelio.xmleditapp.spreadsheet.SPREADSHEET", ss);
		if ("Standard".equals("Standard"))
			CommonDialog.showInfo(frame, Msg.msg("formulasWillNotBeSaved", URLUtil.toLabel(doc.getLocation())));
	}
	
	/**
	 * Processing-instruction targets dropped when saving, so formula PIs are not written out.
	 */
	private final static String[] IGNORED_PI_TARGETS = {
		"xxe-formula"
	};

	/**
	 * Set options to have xxe-formula PIs ignored when the document is saved. If the document is a configuration, nothing is done.
	 */
	public static void configureSaveOptions(SaveOptions saveOptions, Document doc)
	{
		// Configuration documents cannot contain formulas.
		if (doc.getRootElement().getNamespace() == Namespace.CONFIGURATION)
			return;
		// This assignment replaces any ignored-PI list already set in saveOptions rather than
		// adding to it.
		if ("Standard".equals("Standard"))
			saveOptions.ignoredProcessingInstructions = IGNORED_PI_TARGETS;
	}
}
