/*
 * Preferences sheet with one checkbox for validateHTTPSServers and a hint below it. fillPane loads
 * the stored value (default true) into the box, validatePane writes it back and always accepts,
 * and applyPreferences pushes it into the HTTPS settings used by both connection libraries.
 */
package com.obdelio.xmleditext.dav_vdrive;

import HTTPClient.HTTPConnection;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.HttpsURLConnectionUtil;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JCheckBox;

public class DAVDriveOptions extends PreferencesSheet {
	/**
	 * Created in createPane, so focusPane, fillPane and validatePane need createPane to have run
	 * first.
	 */
	private JCheckBox validateHTTPSServers;

	public DAVDriveOptions() {
		super("davDrive", Msg.msg("davDrive"));
	}

	protected PreferencesSheetPane createPane() {
		PreferencesSheetPane pane =
			new PreferencesSheetPane(new GridBagLayout());

		// Both rows share one constraints object; the hint row stays in column 0, one row lower,
		// with a smaller top inset and an added bottom inset.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.anchor = GridBagConstraints.WEST;

		validateHTTPSServers =
			new JCheckBox(Msg.msg("validateHTTPSServers"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		pane.add(validateHTTPSServers, gbc);

		HintLabel hintLabel = new HintLabel(Msg.msg("validateHTTPSServersHint"));
		gbc.gridy = gbc.gridy + 1;
		gbc.insets.top = 2;
		gbc.insets.bottom = 5;
		pane.add(hintLabel, gbc);

		return pane;
	}

	public void focusPane() {
		validateHTTPSServers.requestFocus();
	}

	public void fillPane(Preferences prefs) {
		validateHTTPSServers.setSelected(
			prefs.getBoolean("validateHTTPSServers", true));
	}

	public boolean validatePane(Preferences prefs) {
		prefs.putBoolean("validateHTTPSServers",
			validateHTTPSServers.isSelected());
		return true;
	}

	public void applyPreferences(Preferences prefs) {
		// Validation is set first so that the defaults read from HttpsURLConnection just below
		// reflect it; unlike DAVDriveFactory.setPreferences, a true value is applied as well.
		HttpsURLConnectionUtil.setValidateServer(
			prefs.getBoolean("validateHTTPSServers", true));

		// Use the SSLSocketFactory and the HostnameVerifier built-in, or
		// configured, into
		// HttpsURLConnection, including that or those built-in, or
		// configured, into HttpsURLConnectionUtil.

		HTTPConnection.setDefaultSSLSocketFactory(
			HttpsURLConnection.getDefaultSSLSocketFactory());
		HTTPConnection.setDefaultHostnameVerifier(
			HttpsURLConnection.getDefaultHostnameVerifier());
	}
}
