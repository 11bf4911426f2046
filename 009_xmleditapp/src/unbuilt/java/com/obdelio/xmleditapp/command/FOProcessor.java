package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * Processes an XSL-FO document.
 */
public interface FOProcessor
{
	/**
	 * Returns the name of this FO processor.
	 */
	String getName();

	/**
	 * Returns a short description for this FO processor.
	 */
	String getDescription();

	/**
	 * Processes specified <code>foFile</code> generating output in
	 * <code>outputDir</code>.
	 *
	 * @param foFile the source XSL-FO document;
	 * @param outputDir the output directory;
	 * @param cmdScriptArgs arguments passed to the <em>command script</em> 
	 *	responsible for starting this processor.
	 * @param console where status and error messages will be displayed.
	 * @exception Exception in case something goes wrong.
	 */
	void processFO(File foFile, File outputDir, String[] cmdScriptArgs, 
		Console console)
		throws Exception;
}
