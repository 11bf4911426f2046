/*
 * Builds a preferences sheet for proxy setup and moves its values to and from a Preferences store.
 * Three radio buttons choose no proxy, system proxy or per-application proxy. Below them are
 * per-protocol host and port fields, an optional SOCKS user and password block and a list of hosts
 * that bypass the proxy. fillPane loads stored values into the widgets and validatePane writes
 * them back, and both rely on createPane having built every field first. toggleSettings and
 * toggleSocksAuth read the radio and checkbox state to enable only the fields that apply to the
 * current choice.
 */
package com.obdelio.netutil;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Proxies options pane.
 */
public class ProxiesOptions extends PreferencesSheet {
	private JRadioButton systemSettings;
	private JRadioButton noSettings;
	private JRadioButton applicationSettings;
	private ButtonGroup settingsGroup;

	private JTextField[] hostFields;
	private JTextField[] portFields;

	private JTextField nonProxyField;

	private JCheckBox socksAuthToggle;
	private JTextField socksUserField;
	private JPasswordField socksPasswordField;

	/**
	 * These indexes address the parallel arrays PROXY_PROTOCOLS, PROXY_DEFAULT_PORTS, hostFields
	 * and portFields, so PROXY_PROTOCOL_COUNT must match the length of each.
	 */
	private static final int HTTP_PROTOCOL = 0;
	private static final int HTTPS_PROTOCOL = 1;
	private static final int FTP_PROTOCOL = 2;
	private static final int SOCKS_PROTOCOL = 3;
	private static final int PROXY_PROTOCOL_COUNT = 4;
	private static final String[] PROXY_PROTOCOLS = new String[] {
		"HTTP", "HTTPS", "FTP", "SOCKS"
	};
	/**
	 * Each default port sits at the same index as its protocol in PROXY_PROTOCOLS. It fills in
	 * when a stored port is missing, when a host is left blank, and when a bad port is saved
	 * outside application mode.
	 */
	private static final int[] PROXY_DEFAULT_PORTS = new int[] {
		80, 443, 80, 1080
	};

	/**
	 * Used by fillPane when no nonProxyHosts entry is stored.
	 */
	private static final String[] NO_PROXY_HOSTS_DEFAULT = new String[] {
		"localhost", "127.0.0.1"
	};

	public ProxiesOptions()
	{
		super("proxies", Msg.msg("proxies.title"));
	}

	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(
			new GridBagLayout());

		// One listener serves the three radio buttons and the SOCKS checkbox, and picks its action
		// from the command string each widget was given.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String command = e.getActionCommand();
				if ("toggleSettings".equals(command)) {
					toggleSettings();
				} else if ("toggleSocksAuth".equals(command)) {
					toggleSocksAuth();
				}
			}
		};

		GridBagConstraints gridBag = new GridBagConstraints();
		gridBag.insets.top = 5;
		gridBag.insets.left = 5;
		gridBag.insets.right = 5;

		HintLabel mainHint = new HintLabel(Msg.msg("needAppRestart"));
		gridBag.gridx = 0;
		gridBag.gridy = 0;
		gridBag.anchor = GridBagConstraints.CENTER;
		pane.add(mainHint, gridBag);

		noSettings = new JRadioButton(Msg.msg("proxies.noSettings"));
		noSettings.setActionCommand("toggleSettings");
		noSettings.addActionListener(l);
		gridBag.insets.top = 10;
		++gridBag.gridy;
		gridBag.anchor = GridBagConstraints.WEST;
		pane.add(noSettings, gridBag);

		systemSettings = new JRadioButton(
			Msg.msg("proxies.systemSettings"));
		systemSettings.setActionCommand("toggleSettings");
		systemSettings.addActionListener(l);
		gridBag.insets.top = 5;
		++gridBag.gridy;
		pane.add(systemSettings, gridBag);

		applicationSettings = new JRadioButton(
			Msg.msg("proxies.applicationSettings"));
		applicationSettings.setActionCommand("toggleSettings");
		applicationSettings.addActionListener(l);
		++gridBag.gridy;
		pane.add(applicationSettings, gridBag);

		settingsGroup = new ButtonGroup();
		settingsGroup.add(systemSettings);
		settingsGroup.add(noSettings);
		settingsGroup.add(applicationSettings);

		JPanel proxiesPane = new JPanel(new GridBagLayout());
		++gridBag.gridy;
		gridBag.insets.left = 20;
		gridBag.insets.bottom = 5;
		pane.add(proxiesPane, gridBag);

		// g lays out the inner proxiesPane. gridy starts at -1 so that the first increment in the
		// loop puts the HTTP row at 0.
		GridBagConstraints g = new GridBagConstraints();
		g.insets.top = 10;
		g.insets.left = 5;
		g.gridy = -1;

		hostFields = new JTextField[PROXY_PROTOCOL_COUNT];
		portFields = new JTextField[PROXY_PROTOCOL_COUNT];

		// Each protocol row fills columns 0 to 3 with a label, a host field, a port label and a
		// port field. fill and weightx are reset after the host field so that only the host field
		// stretches.
		for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
			String protocol = PROXY_PROTOCOLS[i];

			JLabel label1 = new JLabel(Msg.msg("proxies.host", protocol));
			g.gridx = 0;
			++g.gridy;
			g.anchor = GridBagConstraints.EAST;
			g.insets.right = 0;
			proxiesPane.add(label1, g);

			hostFields[i] = new JTextField(20);
			++g.gridx;
			g.fill = GridBagConstraints.HORIZONTAL;
			g.weightx = 1;
			g.anchor = GridBagConstraints.WEST;
			proxiesPane.add(hostFields[i], g);

			JLabel label2 = new JLabel(Msg.msg("proxies.port"));
			++g.gridx;
			g.fill = 0;
			g.weightx = 0;
			proxiesPane.add(label2, g);

			portFields[i] = new JTextField(5);
			++g.gridx;
			g.insets.right = 5;
			proxiesPane.add(portFields[i], g);
		}

		// The SOCKS authentication block goes on the row after the SOCKS row and spans columns 1
		// to 3, so it lines up under the host and port fields.
		JPanel socksAuthPane = new JPanel(new GridBagLayout());
		socksAuthPane.setBorder(BorderFactory.createTitledBorder(
							(Border)null));
		g.gridx = 1;
		++g.gridy;
		g.gridwidth = 3;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.weightx = 1;
		g.insets.top = 5;
		proxiesPane.add(socksAuthPane, g);

		JLabel label1 = new JLabel(Msg.msg("proxies.nonProxyHosts"));
		g.gridx = 0;
		++g.gridy;
		g.gridwidth = 1;
		g.fill = 0;
		g.weightx = 0;
		g.anchor = GridBagConstraints.EAST;
		g.insets.top = 10;
		proxiesPane.add(label1, g);

		nonProxyField = new JTextField(30);
		++g.gridx;
		g.gridwidth = 3;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.weightx = 1;
		g.anchor = GridBagConstraints.WEST;
		proxiesPane.add(nonProxyField, g);

		// The hint reuses the non-proxy field's columns, and its small top inset keeps it close to
		// that field.
		HintLabel hint = new HintLabel(Msg.msg("proxies.nonProxyHostsHelp"));
		g.gridx = 1;
		++g.gridy;
		g.insets.top = 1;
		g.insets.bottom = 10;
		proxiesPane.add(hint, g);

		// gg lays out socksAuthPane on its own grid: the checkbox spans both columns on row 0,
		// then come the user row and the password row.
		GridBagConstraints gg = new GridBagConstraints();
		gg.insets.top = 5;
		gg.insets.left = 5;
		gg.insets.right = 5;

		socksAuthToggle = new JCheckBox(Msg.msg(
			"proxies.authenticateSocksUser"));
		socksAuthToggle.setActionCommand("toggleSocksAuth");
		socksAuthToggle.addActionListener(l);
		gg.gridx = 0;
		gg.gridy = 0;
		gg.gridwidth = 2;
		gg.anchor = GridBagConstraints.WEST;
		socksAuthPane.add(socksAuthToggle, gg);

		JLabel label2 = new JLabel(Msg.msg("proxies.socksUser"));
		gg.gridx = 0;
		++gg.gridy;
		gg.gridwidth = 1;
		gg.anchor = GridBagConstraints.EAST;
		gg.insets.right = 0;
		socksAuthPane.add(label2, gg);

		socksUserField = new JTextField(15);
		++gg.gridx;
		gg.fill = GridBagConstraints.HORIZONTAL;
		gg.weightx = 1;
		gg.anchor = GridBagConstraints.WEST;
		gg.insets.right = 5;
		socksAuthPane.add(socksUserField, gg);

		JLabel label3 = new JLabel(Msg.msg("proxies.socksPassword"));
		gg.gridx = 0;
		++gg.gridy;
		gg.fill = 0;
		gg.weightx = 0;
		gg.anchor = GridBagConstraints.EAST;
		gg.insets.right = 0;
		gg.insets.bottom = 5;
		socksAuthPane.add(label3, gg);

		socksPasswordField = new JPasswordField(15);
		++gg.gridx;
		gg.fill = GridBagConstraints.HORIZONTAL;
		gg.weightx = 1;
		gg.anchor = GridBagConstraints.WEST;
		gg.insets.right = 5;
		socksAuthPane.add(socksPasswordField, gg);

		return pane;
	}

	/**
	 * Host, port and non-proxy fields are editable only for application settings. The SOCKS
	 * checkbox is disabled only by "none", so it stays usable for system settings too. The final
	 * call keeps the user and password fields in step with the new radio state.
	 */
	private void toggleSettings()
	{
		boolean b = applicationSettings.isSelected();

		for (int i = 0; i < hostFields.length; ++i) {
			hostFields[i].setEnabled(b);
		}

		for (int i = 0; i < portFields.length; ++i) {
			portFields[i].setEnabled(b);
		}

		nonProxyField.setEnabled(b);

		boolean c = !noSettings.isSelected();
		socksAuthToggle.setEnabled(c);

		toggleSocksAuth();
	}

	private void toggleSocksAuth()
	{
		// The user and password fields are enabled only when the choice is not "none" and the
		// checkbox is ticked.
		boolean b = !noSettings.isSelected() && socksAuthToggle.isSelected();
		socksUserField.setEnabled(b);
		socksPasswordField.setEnabled(b);
	}

	public void focusPane()
	{
		if (systemSettings.isEnabled()) {
			systemSettings.requestFocus();
		} else {
			noSettings.requestFocus();
		}
	}

	public void fillPane(Preferences prefs)
	{
		// The returned value is compared with the three strings validatePane stores under
		// proxySettings.
		String s = ProxyUtil.getProxySettings(prefs);
		systemSettings.setSelected("system".equals(s));
		noSettings.setSelected("none".equals(s));
		applicationSettings.setSelected("application".equals(s));

		for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
			String protocol = PROXY_PROTOCOLS[i].toLowerCase();
			String key = protocol + "Proxy";

			String host = prefs.getString(key + "Host", "");
			hostFields[i].setText(host);

			// The 1 and 65535 arguments bound the port that is read, and the protocol default
			// applies otherwise. For example, an absent httpsProxyPort shows 443.
			int port = prefs.getInt(key + "Port", 1, 65535,
						PROXY_DEFAULT_PORTS[i]);
			portFields[i].setText(Integer.toString(port));
		}

		boolean b = prefs.getBoolean("socksProxyAuthentication", false);
		socksAuthToggle.setSelected(b);

		// When no socksUser is stored, the login name from the system property is shown, or an
		// empty string if that property is absent.
		String user = System.getProperty("user.name");
		if (user == null) {
			user = "";
		}
		user = prefs.getString("socksUser", user);
		socksUserField.setText(user);

		// The stored password is in the escaped form validatePane writes. If unescaping yields
		// null, the field is shown empty.
		String password = prefs.getString("socksPassword", "");
		if (password.length() > 0) {
			password = PasswordUtil.unescapePassword(password);
			if (password == null) {
				password = "";
			}
		}
		socksPasswordField.setText(password);

		String[] STRINGS = prefs.getStrings("nonProxyHosts",
						NO_PROXY_HOSTS_DEFAULT);
		s = StringUtil.join(' ', STRINGS);
		nonProxyField.setText(s);

		// This runs last so that enabled states reflect the selections just loaded.
		toggleSettings();
	}

	/**
	 * Values are written to prefs as each field is checked. When the method returns false at a bad
	 * field, every entry written before that field has already been stored.
	 */
	public boolean validatePane(Preferences prefs)
	{
		boolean strict = true;

		String s;
		if (systemSettings.isSelected()) {
			s = "system";
		} else if (noSettings.isSelected()) {
			s = "none";
		} else {
			s = "application";
		}
		prefs.putString("proxySettings", s);

		// Strict checking applies only to application settings. For system or none, a bad host is
		// stored as empty, a bad port is replaced by the protocol default, and bad non-proxy
		// entries are dropped.
		strict = ("application".equals(s));

		int n = 0;
		for (int i = 0; i < PROXY_PROTOCOL_COUNT; ++i) {
			String protocol = PROXY_PROTOCOLS[i].toLowerCase();
			String key = protocol + "Proxy";

			String host = hostFields[i].getText().trim();
			// A blank host clears the entry, resets its port to the default and does not count
			// toward n.
			if (host.length() == 0) {
				prefs.putString(key + "Host", "");
				prefs.putInt(key + "Port", PROXY_DEFAULT_PORTS[i]);
			} else {
				String host2 = checkHost(host, false);
				if (host2 == null) {
					if (strict) {
						badField(hostFields[i]);
						return false;
					} else {
						// Ignore it.
						host2 = "";
					}
				}
				prefs.putString(key + "Host", host2);

				s = portFields[i].getText().trim();
				int port = checkPort(s);
				if (port <= 0) {
					if (strict) {
						badField(portFields[i]);
						return false;
					} else {
						// Ignore it.
						port = PROXY_DEFAULT_PORTS[i];
					}
				}
				prefs.putInt(key + "Port", port);

				// n counts every protocol whose host field was non-blank, including hosts that
				// were emptied in lenient mode.
				++n;
			}
		}

		// In application mode at least one host is required, and a failure marks the HTTP host
		// field.
		if (strict) {
			// At least one proxy specified.
			if (n == 0) {
				badField(hostFields[HTTP_PROTOCOL]);
				return false;
			}
		}

		boolean b = socksAuthToggle.isSelected();
		prefs.putBoolean("socksProxyAuthentication", b);
		// This check is not gated by strict: with the box ticked, an empty user rejects the sheet
		// in every mode.
		if (b) {
			String user = socksUserField.getText().trim();
			if (user.length() == 0) {
				badField(socksUserField);
				return false;
			}
			prefs.putString("socksUser", user);

			s = new String(socksPasswordField.getPassword());
			if (s.length() > 0) {
				// Non-empty passwords are stored escaped, and fillPane reverses the escaping.
				s = PasswordUtil.escapePassword(s);
			}
			prefs.putString("socksPassword", s);
		} else {
			// Unticking the box erases any stored credentials.
			prefs.putString("socksUser", "");
			prefs.putString("socksPassword", "");
		}

		s = nonProxyField.getText().trim();
		String[] STRINGS;
		if (s.length() == 0) {
			STRINGS = new String[0];
		} else {
			// Valid entries are packed into STRINGS2 with n reused as their count. For example,
			// three entries with one invalid one store two entries in lenient mode.
			STRINGS = StringUtil.split(s);
			String[] STRINGS2 = new String[STRINGS.length];

			n = 0;
			for (int i = 0; i < STRINGS.length; ++i) {
				String h = checkHost(STRINGS[i], true);
				if (h == null) {
					if (strict) {
						badField(nonProxyField);
						return false;
					} else {
						// Ignore it.
					}
				} else {
					STRINGS2[n] = h;
					++n;
				}
			}

			STRINGS = new String[n];
			System.arraycopy(STRINGS2, 0, STRINGS, 0, n);
		}
		prefs.putStrings("nonProxyHosts", STRINGS);

		return true;
	}

	private static final String checkHost(String s, boolean canHaveGlob)
	{
		String host;
		if (canHaveGlob) {
			if (s.startsWith("*.")) {
				s = s.substring(1);
			}
			if (s.startsWith(".")) {
				host = "www" + s;
			} else {
				host = s;
			}
		} else {
			host = s;
		}

		try {
			new URI("http://" + host + "/");
			return s;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Returns -1 for non-numeric text and for anything outside 1 to 65535. For example, "0" and
	 * "70000" both give -1.
	 */
	private static final int checkPort(String s)
	{
		int port = -1;
		try {
			port = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		if (port <= 0 || port > 65535) {
			port = -1;
		}
		return port;
	}
}
