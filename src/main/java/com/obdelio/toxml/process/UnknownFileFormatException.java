package com.obdelio.toxml.process;

import java.io.IOException;

/**
 * Thrown when the format of the document to convert could not be
 * recognized.
 *
 */
public class UnknownFileFormatException extends IOException
{
    /**
     * Name of the file format that was expected for the document to convert.
     *
     */
    public final String expectedFileFormat;

    /**
     * The message is built from the expected format, which also stays available to callers.
     */
    public UnknownFileFormatException(String expectedFileFormat)
    {
        super(Msg.msg("unknownFileFormat", expectedFileFormat));
        this.expectedFileFormat = expectedFileFormat;
    }
}
