package com.obdelio.xmleditapp.vdrive.jar;

import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

/**
 * DriveFactory for creating JarDrive's, built into DriveFactories: the read-only contents of a
 * zip or jar archive, designated by a URI such as <tt>jar:file:/x/a.zip!/dir/f.xml</tt>.
 */
public class JarDriveFactory extends DriveFactoryBase {
    public String[] getProtocols() {
        return new String[] { "jar" };
    }

    /**
     * A jar URI wraps the URL of its archive, so "jar://" (the template made of the protocol) is
     * not one.
     */
    public String[] getURITemplates() {
        // The template only covers archives on the local file system.
        return new String[] { "jar:file:/" };
    }

    public String getName() {
        return "Jar";
    }

    public String getDescription() {
        return Msg.msg("description");
    }

    public Drive createDrive() {
        // Each call creates a new drive; its root URI is set only when it connects.
        return new JarDrive();
    }
}
