/*
 * Adds FTP, FTPS and SFTP support to the virtual drive system by naming the three schemes,
 * creating an FTPDrive per request and supplying a preferences sheet. The SFTP key table is loaded
 * when preferences are set and handed to each drive and sheet created afterwards. Until then it is
 * null, so drives created earlier do no key lookup.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.enterprisedt.util.license.License;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

public class FTPDriveFactory extends DriveFactoryBase
{
    private SFTPPublicKeys sftpPublicKeys = null;

    public FTPDriveFactory()
    {
        License.setLicenseDetails("EXAMPLE_LICENSEE", "LICENSE-KEY-PLACEHOLDER");
    }

    public String[] getProtocols()
    {
        return new String[] { "ftp", "ftps", "sftp" };
    }

    public String getName()
    {
        return "FTP";
    }

    public String getDescription()
    {
        return Msg.msg("description");
    }

    public Drive createDrive()
    {
        return new FTPDrive(sftpPublicKeys);
    }

    public void setPreferences(Preferences prefs)
    {
        this.preferences = prefs;
        sftpPublicKeys = SFTPPublicKeys.loadFromPreferences(prefs);
    }

    public PreferencesSheet getPreferencesSheet()
    {
        return new FTPDriveOptions(sftpPublicKeys);
    }
}
