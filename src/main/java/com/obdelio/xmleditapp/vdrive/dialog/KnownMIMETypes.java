package com.obdelio.xmleditapp.vdrive.dialog;

/**
 * The MIME types known to the application, consulted when a file is
 * transferred to a drive and its source does not report a content type.
 */
public interface KnownMIMETypes
{
    /**
     * Returns the MIME type associated with the extension of the specified
     * file name or path, or null if this extension is unknown.
     */
    String getMIMETypeForExtension(String path);
}
