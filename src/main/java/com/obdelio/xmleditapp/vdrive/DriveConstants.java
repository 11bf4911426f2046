/*
 * Declares four shared String constants, each holding text identical to its name.
 */
package com.obdelio.xmleditapp.vdrive;

public interface DriveConstants
{
    String IS_DIRECTORY = "IS_DIRECTORY";

    String LENGTH = "LENGTH";

    String LAST_MODIFIED = "LAST_MODIFIED";

    String LOCK_REQUEST = "LOCK_REQUEST";
}
