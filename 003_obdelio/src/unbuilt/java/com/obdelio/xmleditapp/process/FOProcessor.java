package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * FO (Formatting Objects) processor.
 *
 * @see FOProcessors FOProcessors
 */
public interface FOProcessor {
    /**
     * Returns the name of this processor. For example "Apache FOP".
     */
    String getName();

    /**
     * Returns a description of this processor. Usually returns a
     * text line describing the version of this processor.
     */
    String getDescription();

    /**
     * Process a FO (Formatting Objects) document and generate a print
     * document (usually a PDF file) from it.
     *
     * @param fo the FO (Formatting Objects) document to be formatted.
     * @param printDoc the print document
     * @param options the options to be used for formatting. May also
     * simply be <tt>null</tt>.
     * @param console the console that can be used for displaying messages
     * or requesting user input
     */
    void processFO(File fo, File printDoc, String[] options, Console console)
        throws Exception;

}
