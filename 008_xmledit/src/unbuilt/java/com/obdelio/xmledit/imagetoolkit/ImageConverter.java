package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * The interface that image converters must implement to perform the
 * actual conversion between file formats. 
 * 
 */
public interface ImageConverter
{
    /** 
     * Converts an image from inFile to outFile. The format of inFile
     * must be one of the input formats supported by this ImageConverter.
     * The format of outFile must be one of the output formats supported
     * by this ImageConverter. 
     * 
     * @param inFile the file in which input image is stored. Must exist.
     * @param outFile the file in which output image must be saved. 
     * It is created if it does not exist.
     * @param options the options which control image conversion,
     * given as option name/option value pairs.
     * @param console for reporting messages from the underlying
     * converter to the user (optional).
     * @exception Exception if conversion fails.
     */    
    void convertImage(File inFile, File outFile,
        String[] options, Console console)
        throws Exception;
}
