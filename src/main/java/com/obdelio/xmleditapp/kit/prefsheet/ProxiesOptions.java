/*
 * Builds the proxy page of a preferences sheet, where the user picks no proxy, system settings or
 * application settings and fills in a host and port per protocol, optional SOCKS credentials and a
 * list of hosts that bypass the proxy. createPane must run first, since fillPane, validatePane and
 * the toggles all use the widgets it creates. fillPane copies stored preferences into the widgets
 * and then calls toggleSettings so that which fields are enabled matches the selected choice.
 * validatePane checks the widgets and writes them back. When application settings are chosen, the
 * first bad field is passed to badField and false is returned; otherwise bad hosts and ports fall
 * back to defaults or are dropped.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.PasswordUtil;
import com.obdelio.netutil.ProxyUtil;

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

public class ProxiesOptions extends PreferencesSheet
{
    private JRadioButton systemSettings;
    private JRadioButton noSettings;
    private JRadioButton applicationSettings;
    /**
     * Putting the three radio buttons in one group lets only one of them be selected at a time.
     */
    private ButtonGroup settingsGroup;

    /**
     * Both arrays are indexed like PROXY_PROTOCOLS, so index 3 is always the SOCKS row.
     */
    private JTextField[] hostFields;
    private JTextField[] portFields;
    private JTextField nonProxyField;

    private JCheckBox socksAuthToggle;
    private JTextField socksUserField;
    private JPasswordField socksPasswordField;
    
    public ProxiesOptions()
    {
	super("proxies", Msg.msg("proxies.title"));
    }
    
    protected PreferencesSheetPane createPane()
    {
	PreferencesSheetPane pane =
	    new PreferencesSheetPane(new GridBagLayout());

	// One listener serves the three radio buttons and the SOCKS checkbox, and it tells them apart
	// by the action command each one is given.
	ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
		    String cmd = event.getActionCommand();

		    if ("toggleSettings".equals(cmd)) {
			toggleSettings();
		    } else if ("toggleSocksAuth".equals(cmd)) {
			toggleSocksAuth();
		    }
		}
	    };

	GridBagConstraints cons = new GridBagConstraints();
	cons.insets.top = 5;
	cons.insets.left = 5;
	cons.insets.right = 5;

	HintLabel label = new HintLabel(Msg.msg("needAppRestart"));
	cons.gridx = 0; cons.gridy = 0;
	cons.anchor = GridBagConstraints.CENTER;
	pane.add(label, cons);

	noSettings = new JRadioButton(Msg.msg("proxies.noSettings"));
	noSettings.setActionCommand("toggleSettings");
	noSettings.addActionListener(listener);
	cons.insets.top = 10;
	cons.gridy++; cons.anchor = GridBagConstraints.WEST;
	pane.add(noSettings, cons);

	systemSettings = new JRadioButton(Msg.msg("proxies.systemSettings"));
	systemSettings.setActionCommand("toggleSettings");
	systemSettings.addActionListener(listener);
	cons.insets.top = 5;
	cons.gridy++;
	pane.add(systemSettings, cons);

	applicationSettings =
	    new JRadioButton(Msg.msg("proxies.applicationSettings"));
	applicationSettings.setActionCommand("toggleSettings");
	applicationSettings.addActionListener(listener);
	cons.gridy++;
	pane.add(applicationSettings, cons);

	settingsGroup = new ButtonGroup();
	settingsGroup.add(systemSettings);
	settingsGroup.add(noSettings);
	settingsGroup.add(applicationSettings);

	JPanel subpane = new JPanel(new GridBagLayout());
	// The 20-pixel left inset indents the protocol fields under the radio buttons.
	cons.gridy++; cons.insets.left = 20; cons.insets.bottom = 5;
	pane.add(subpane, cons);

	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 10; gc.insets.left = 5;

	// Starting at -1 makes the first gridy++ in the loop place the HTTP row at row 0.
	gc.gridy = -1;
	hostFields = new JTextField[PROXY_PROTOCOL_COUNT];
	portFields = new JTextField[PROXY_PROTOCOL_COUNT];
	
	// Each protocol row uses four columns: host label, host field, port label and port field. Only
	// the host field stretches horizontally.
	for (int i = 0; i < PROXY_PROTOCOL_COUNT; i++) {
	    String proto = PROXY_PROTOCOLS[i];

	    JLabel hostLabel = new JLabel(Msg.msg("proxies.host", proto));
	    
	    gc.gridx = 0; gc.gridy++;
	    gc.anchor = GridBagConstraints.EAST;
	    gc.insets.right = 0;
	    subpane.add(hostLabel, gc);

	    hostFields[i] = new JTextField(20);
	    
	    gc.gridx++;
	    gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
	    gc.anchor = GridBagConstraints.WEST; 
	    subpane.add(hostFields[i], gc);
	    
	    JLabel portLabel = new JLabel(Msg.msg("proxies.port"));

	    gc.gridx++;
	    gc.fill = GridBagConstraints.NONE; gc.weightx = 0.0;
	    subpane.add(portLabel, gc);
	    
	    portFields[i] = new JTextField(5);
	    gc.gridx++;
	    gc.insets.right = 5;
	    subpane.add(portFields[i], gc);
	}

	JPanel socksPanel = new JPanel(new GridBagLayout());
	socksPanel.setBorder(BorderFactory.createEtchedBorder());
	// The SOCKS panel goes in the row after the last protocol row, which is SOCKS, and spans
	// columns 1 to 3, so it sits under the SOCKS host and port.
	gc.gridx = 1; gc.gridy++;
	gc.gridwidth = 3;
	gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
	gc.insets.top = 5;
	subpane.add(socksPanel, gc);

	JLabel nonProxyLabel = new JLabel(Msg.msg("proxies.nonProxyHosts"));
	gc.gridx = 0; gc.gridy++; gc.gridwidth = 1;
	gc.fill = GridBagConstraints.NONE; gc.weightx = 0.0;
	gc.anchor = GridBagConstraints.EAST;
	gc.insets.top = 10;
	subpane.add(nonProxyLabel, gc);
	
	nonProxyField = new JTextField(30);
	gc.gridx++; gc.gridwidth = 3;
	gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1.0;
	gc.anchor = GridBagConstraints.WEST; 
	subpane.add(nonProxyField, gc);

	HintLabel nonProxyHelp =
	    new HintLabel(Msg.msg("proxies.nonProxyHostsHelp"));
	gc.gridx = 1; gc.gridy++;
	gc.insets.top = 1; gc.insets.bottom = 10;
	subpane.add(nonProxyHelp, gc);
	
	// Inside the SOCKS panel, the checkbox fills row 0 across both columns, the user is on row 1
	// and the password is on row 2.
	GridBagConstraints socksCons = new GridBagConstraints();
	socksCons.insets.top = 5;
	socksCons.insets.left = 5;
	socksCons.insets.right = 5;

	socksAuthToggle =
	    new JCheckBox(Msg.msg("proxies.authenticateSocksUser"));
	socksAuthToggle.setActionCommand("toggleSocksAuth");
	socksAuthToggle.addActionListener(listener);
	socksCons.gridx = 0; socksCons.gridy = 0;
	socksCons.gridwidth = 2;
	socksCons.anchor = GridBagConstraints.WEST;
	socksPanel.add(socksAuthToggle, socksCons);

	JLabel socksUserLabel = new JLabel(Msg.msg("proxies.socksUser"));
	socksCons.gridx = 0; socksCons.gridy++;
	socksCons.gridwidth = 1;
	socksCons.anchor = GridBagConstraints.EAST;
	socksCons.insets.right = 0;
	socksPanel.add(socksUserLabel, socksCons);
	
	socksUserField = new JTextField(15);
	socksCons.gridx++;
	socksCons.fill = GridBagConstraints.HORIZONTAL;
	socksCons.weightx = 1.0;
	socksCons.anchor = GridBagConstraints.WEST; 
	socksCons.insets.right = 5;
	socksPanel.add(socksUserField, socksCons);

	JLabel socksPasswordLabel =
	    new JLabel(Msg.msg("proxies.socksPassword"));
	socksCons.gridx = 0; socksCons.gridy++;
	socksCons.fill = GridBagConstraints.NONE;
	socksCons.weightx = 0.0;
	socksCons.anchor = GridBagConstraints.EAST;
	socksCons.insets.right = 0;
	socksCons.insets.bottom = 5;
	socksPanel.add(socksPasswordLabel, socksCons);
	
	socksPasswordField = new JPasswordField(15);
	socksCons.gridx++;
	socksCons.fill = GridBagConstraints.HORIZONTAL;
	socksCons.weightx = 1.0;
	socksCons.anchor = GridBagConstraints.WEST; 
	socksCons.insets.right = 5;
	socksPanel.add(socksPasswordField, socksCons);
	
	return pane;
    }

    /**
     * Host, port and non-proxy fields are editable only under application settings. The SOCKS
     * checkbox is enabled under system or application settings, but its ticked state is left
     * unchanged.
     */
    private void toggleSettings()
    {
	boolean enabled = applicationSettings.isSelected();

	for (int i = 0; i < hostFields.length; i++) {
	    hostFields[i].setEnabled(enabled);
	}

	for (int i = 0; i < portFields.length; i++) {
	    portFields[i].setEnabled(enabled);
	}

	nonProxyField.setEnabled(enabled);

	socksAuthToggle.setEnabled(! noSettings.isSelected());
	// Called last so that the user and password fields follow the enable state just set.
	toggleSocksAuth();
    }
    
    private void toggleSocksAuth()
    {
	// For example, with system settings selected and the box ticked, both fields are enabled. With
	// no settings selected they stay disabled even if the box is ticked.
	boolean enabled = ! noSettings.isSelected() &&
	    socksAuthToggle.isSelected();

	socksUserField.setEnabled(enabled);
	socksPasswordField.setEnabled(enabled);
    }
    
    //--

    public void focusPane()
    {
	// Focus goes to the system radio button unless it is disabled, in which case it goes to the
	// no-settings button.
	if (systemSettings.isEnabled()) {
	    systemSettings.requestFocus();
	} else {
	    noSettings.requestFocus();
	}
    }
    
    //--
    
    public void fillPane(Preferences preferences)
    {
	// If the stored value matches none of the three strings, no radio button ends up selected.
	String settings = ProxyUtil.getProxySettings(preferences);

	systemSettings.setSelected("system".equals(settings));
	noSettings.setSelected("none".equals(settings));
	applicationSettings.setSelected("application".equals(settings));

	//--
	
	for (int i = 0; i < PROXY_PROTOCOL_COUNT; i++) {
	    String proto = PROXY_PROTOCOLS[i].toLowerCase();

	    // Keys are the lowercase protocol name plus "ProxyHost" or "ProxyPort", for example
	    // "socksProxyPort".
	    String hostKey = new StringBuffer()
		.append(proto).append("Proxy").append("Host")
		.toString();
	    String host = preferences.getString(hostKey, "");
	    hostFields[i].setText(host);
	    
	    String portKey = new StringBuffer()
		.append(proto).append("Proxy").append("Port")
		.toString();
	    // The call passes the range 1 to 65535 and the protocol's default port, so FTP, at index
	    // 2, falls back to 80.
	    int port = preferences.getInt(portKey, 1, 65535,
					  PROXY_DEFAULT_PORTS[i]);
	    portFields[i].setText(Integer.toString(port));
	}
	
	boolean auth = preferences.getBoolean("socksProxyAuthentication",
					      false);
	socksAuthToggle.setSelected(auth);

	// The OS login name is the default SOCKS user when none is stored.
	String defaultUser = System.getProperty("user.name");
	if (defaultUser == null) {
	    defaultUser = "";
	}
	String user = preferences.getString("socksUser", defaultUser);
	socksUserField.setText(user);

	String password = preferences.getString("socksPassword", "");
	// Only a non-empty stored password is unescaped. If unescaping gives null, the field is shown
	// empty.
	if (password.length() > 0) {
	    password = PasswordUtil.unescapePassword(password);
	    if (password == null) {
		password = "";
	    }
	}
	socksPasswordField.setText(password);

	String[] array = preferences.getStrings("nonProxyHosts",
						NO_PROXY_HOSTS_DEFAULT);
	nonProxyField.setText(StringUtil.join(' ', array));

	//--
	
	toggleSettings();
    }
    
    public boolean validatePane(Preferences preferences)
    {
	boolean application;
	String settings;

	// If no button is selected, the else branch treats the page as application settings.
	if (systemSettings.isSelected()) {
	    application = false;
	    settings = "system";
	} else if (noSettings.isSelected()) {
	    application = false;
	    settings = "none";
	} else {
	    application = true;
	    settings = "application";
	}
	preferences.putString("proxySettings", settings);

	int n = 0;
	
	for (int i = 0; i < PROXY_PROTOCOL_COUNT; i++) {
	    String proto = PROXY_PROTOCOLS[i].toLowerCase();

	    String hostKey = new StringBuffer()
		.append(proto).append("Proxy").append("Host")
		.toString();
	    String host = hostFields[i].getText().trim();
	    // An empty host is stored as "" and its port is reset to the default. The row does not
	    // count toward n.
	    if (host.length() == 0) {
		preferences.putString(hostKey, "");

		String portKey = new StringBuffer()
		    .append(proto).append("Proxy").append("Port")
		    .toString();
		int port = PROXY_DEFAULT_PORTS[i];
		preferences.putInt(portKey, port);

		continue;
	    }

	    // Under system or no settings, an unparsable host is stored as "" rather than rejected.
	    String h = checkHost(host, false);
	    if (h == null) {
		if (!application) {
		    h = "";
		} else {
		    badField(hostFields[i]);
		    return false;
		}
	    }
	    preferences.putString(hostKey, h);

	    String portKey = new StringBuffer()
		.append(proto).append("Proxy").append("Port")
		.toString();
	    // checkPort returns -1 for anything that is not 1 to 65535, so "0", "70000" and "abc" all
	    // hit this branch.
	    int port = checkPort(portFields[i].getText().trim());
	    if (port <= 0) {
		if (!application) {
		    port = PROXY_DEFAULT_PORTS[i];
		} else {
		    badField(portFields[i]);
		    return false;
		}
	    }
	    preferences.putInt(portKey, port);

	    ++n;
	}

	// Application settings need at least one non-empty host, and the error is shown on the HTTP
	// host field.
	if (application && n == 0) { // All hosts are empty.
	    badField(hostFields[0]);
	    return false;
	}

	//--
	
	boolean socksAuth = socksAuthToggle.isSelected();
	preferences.putBoolean("socksProxyAuthentication", socksAuth);

	// The checkbox is read whether or not it is enabled, so a ticked box still requires a user
	// under no settings.
	if (socksAuth) {
	    String user = socksUserField.getText().trim();
	    if (user.length() == 0) {
		badField(socksUserField);
		return false;
	    }
	    preferences.putString("socksUser", user);

	    // An empty password is stored as is; only a non-empty one is escaped.
	    String password = new String(socksPasswordField.getPassword());
	    if (password.length() > 0) {
		password = PasswordUtil.escapePassword(password);
	    }
	    preferences.putString("socksPassword", password);
	} else {
	    preferences.putString("socksUser", "");
	    preferences.putString("socksPassword", "");
	}

	//--
	
	String nonProxy = nonProxyField.getText().trim();
	String[] nonProxyHosts;
	
	if (nonProxy.length() != 0) {
	    // Tokens are copied into checked and compacted into an array of exact size n. For example,
	    // "localhost *.lan" yields two entries, with "*.lan" stored as ".lan".
	    String[] tokens = StringUtil.split(nonProxy);
	    String[] checked = new String[tokens.length];

	    n = 0;
	    for (int i = 0; i < tokens.length; i++) {
		String h = checkHost(tokens[i], true);
		if (h == null) {
		    // Outside application settings, invalid tokens are silently dropped.
		    if (!application) {
			continue;
		    }

		    badField(nonProxyField);
		    return false;
		}

		checked[n++] = h;
	    }

	    nonProxyHosts = new String[n];
	    System.arraycopy(checked, 0, nonProxyHosts, 0, n);
	} else {
	    // Empty text stores an empty list, not NO_PROXY_HOSTS_DEFAULT.
	    nonProxyHosts = new String[0];
	}
	preferences.putStrings("nonProxyHosts", nonProxyHosts);
	
	return true;
    }

    private static final String checkHost(String host, boolean nonProxy)
    {
	String s;
	
	if (nonProxy) {
	    if (host.startsWith("*.")) {
		// Remove "*". Keep ".".
		host = host.substring(1);
	    }

	    if (host.startsWith(".")) {
		s = new StringBuffer().append("www").append(host).toString();
	    } else {
		s = host;
	    }
	} else {
	    s = host;
	}

	String legal = null;

	try {
	    new URI(new StringBuffer().append("http://")
		    .append(s).append("/").toString());
	    legal = host;
	} catch (URISyntaxException x) {
	    /*ignored*/
	}

	return legal;
    }

    /**
     * Returns the parsed port when it lies in 1 to 65535 and -1 otherwise, so "8080" gives 8080
     * and "" gives -1.
     */
    private static final int checkPort(String port)
    {
	int n = -1;

	try {
	    n = Integer.parseInt(port);
	} catch (NumberFormatException x) {
	    /*ignored*/
	}
	
	if (n <= 0 || n > 65535) {
	    n = -1;
	}

	return n;
    }

    //--
    
    private static final int HTTP_PROTOCOL = 0;
    private static final int HTTPS_PROTOCOL = 1;
    private static final int FTP_PROTOCOL = 2;
    private static final int SOCKS_PROTOCOL = 3;
    /**
     * The loops index PROXY_PROTOCOLS, PROXY_DEFAULT_PORTS, hostFields and portFields with the
     * same i, so both arrays must hold exactly this many entries in the same order.
     */
    private static final int PROXY_PROTOCOL_COUNT = 4;
    private static final String[] PROXY_PROTOCOLS =
    {
	"HTTP",
	"HTTPS",
	"FTP",
	"SOCKS"
    };
    /**
     * The defaults used when a port is missing, invalid or reset by an empty host are 80, 443, 80
     * and 1080, in protocol order.
     */
    private static final int[] PROXY_DEFAULT_PORTS =
    {
	80,
	443,
	80,
	1080
    };

    /**
     * fillPane shows this list only when no nonProxyHosts preference is stored.
     */
    private static final String[] NO_PROXY_HOSTS_DEFAULT =
    {
	"localhost",
	"127.0.0.1"
    };
}
