package com.obdelio.netutil;

import java.io.File;

/**
 * The content of a file sent as a parameter of a {@link PostRequest}.
 */
public final class FileContentImpl
{
    /**
     * Its bytes are sent as is, and its name becomes the filename of the part.
     */
    public final File file;

    /**
     * The media type of the file, e.g. "text/xml", or <code>null</code>
     * if not known.
     */
    public final String contentType;

    public FileContentImpl(File file, String contentType)
    {
        this.file = file;
        this.contentType = contentType;
    }
}
