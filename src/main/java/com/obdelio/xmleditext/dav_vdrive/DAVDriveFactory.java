/*
 * Supplies the WebDAV drive type for http and https, creating a fresh DAVDrive per call and a
 * DAVDriveOptions sheet for its single setting.
 */
package com.obdelio.xmleditext.dav_vdrive;

import HTTPClient.HTTPConnection;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.netutil.HttpsURLConnectionUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactoryBase;

import javax.net.ssl.HttpsURLConnection;

/**
 * DriveFactory for creating DAVDrive's.
 */
public class DAVDriveFactory extends DriveFactoryBase {
	public DAVDriveFactory() {
	}

	public String[] getProtocols() {
		 return new String[] { "http", "https" };
	}

	public String getName() {
		return "WebDAV";
	}

	public String getDescription() {
		return Msg.msg("description");
	}

	public Drive createDrive() {
		return new DAVDrive();
	}

	/**
	 * Acts only when validateHTTPSServers is false (default true). Server validation is then
	 * turned off, and HTTPConnection takes HttpsURLConnection's current socket factory and
	 * hostname verifier. A true value leaves the current settings untouched.
	 */
	public void setPreferences(Preferences prefs) {
		this.preferences = prefs;

		if (!preferences.getBoolean("validateHTTPSServers", true)) {
			HttpsURLConnectionUtil.setValidateServer(false);

			HTTPConnection.setDefaultSSLSocketFactory(
				HttpsURLConnection.getDefaultSSLSocketFactory());
			HTTPConnection.setDefaultHostnameVerifier(
				HttpsURLConnection.getDefaultHostnameVerifier());
		}
	}

	public PreferencesSheet getPreferencesSheet() {
		return new DAVDriveOptions();
	}
}
