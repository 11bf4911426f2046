package com.obdelio.xmleditapp.vdrive.file;

import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

/**
 * DriveFactory for creating FileDrive's, built into DriveFactories. Its preferences are those of
 * the application (lockOwner, lockMode, lockTimeout), which Drive reads for every drive.
 */
public class FileDriveFactory extends DriveFactoryBase {
    /**
     * This factory handles only URIs with the "file" scheme.
     */
    public String[] getProtocols() {
        return new String[] { "file" };
    }

    public String getName() {
        return "File";
    }

    public String getDescription() {
        return Msg.msg("description");
    }

    /**
     * Each call returns a new drive that is not yet connected.
     */
    public Drive createDrive() {
        return new FileDrive();
    }
}
