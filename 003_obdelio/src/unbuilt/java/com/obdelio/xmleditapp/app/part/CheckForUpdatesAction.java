/*
 * Runs an update check and shows its outcome in a dialog, either when the user asks or once in the
 * background after startup. applyPreferences starts a daemon CheckThread when the remembered check
 * date is older than the configured interval. doIt cancels that thread and opens an InfoBox. Both
 * paths use check(), which downloads a page and parses a version and an HTML description into an
 * Info. The outer fields autoChecker, infoBox and homeURL are shared by the action, the dialog and
 * the thread, and infoBox is touched only from code that runs on the event thread.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class CheckForUpdatesAction extends AppAction
{
	public CheckForUpdatesAction()
	{
	}

	/**
	 * The enabled state is fixed here and never recomputed: only an ApplicationBase that is not a
	 * web app enables the action, so updateEnabled stays empty.
	 */
	public void initApp(App app, String description)
	{
		super.initApp(app, description);

		boolean enabled = false;
		if (app instanceof ApplicationBase) {
			enabled = ! ((ApplicationBase) app).isWebApp();
		}

		setEnabled(enabled);
	}

	/**
	 * The autoChecked guard means at most one background check per action instance, even if
	 * preferences are applied again later.
	 */
	public void applyPreferences()
	{
		if (! autoChecked) {
			autoChecked = true;

			Preferences prefs = app.getPreferences();

			if (prefs.getBoolean("autoCheckForUpdates", true)) {
				long lastDate = prefs.getLong("autoCheckForUpdates.date", -1L);
				int interval = prefs.getInt(
					"autoCheckForUpdates.interval", 0, Integer.MAX_VALUE, 24*60*60);

				// A date of zero or less means no check was ever recorded. interval*1000L is
				// computed as a long, so large second counts do not overflow; with the default
				// 86400 seconds, a check recorded at T allows the next one from T + 86,400,000 ms.
				if (lastDate <= 0L || 
				    (lastDate + interval*1000L) <= System.currentTimeMillis()) {
					int seconds = prefs.getInt(
						"autoCheckForUpdates.after", 10, 240*60, 120);

					// seconds*1000 is the delay before the request; the default 120 gives a
					// 120,000 ms wait.
					autoChecker = new CheckThread(Edition.getProductLongName(), 
						Edition.getVersionNumber(), seconds*1000, prefs);
					autoChecker.start();
				}
			}
		}
	}

	public void doIt()
	{
		// Setting canceled and interrupting wakes the thread out of its sleep, and run() then
		// returns at its next canceled test. Dropping the reference lets a later doIt skip this
		// step.
		if (autoChecker != null) {
			if (autoChecker.isAlive()) {
				autoChecker.canceled = true;
				autoChecker.interrupt();
			}

			autoChecker = null;
		}

		// Only one box at a time: showInfo clears infoBox again at its end, and passing null makes
		// the box run the check itself.
		if (infoBox == null) {
			infoBox = new InfoBox(app.getDialogParent(), getDialogTitle());
			infoBox.showInfo(null);
		}
	}

	public void updateEnabled()
	{
		// See code in initApp().
	}

	private boolean autoChecked;
	private CheckThread autoChecker;
	private InfoBox infoBox;

	private URL homeURL;

	public final class InfoBox extends DialogBase
		implements HyperlinkListener
	{
		public InfoBox(Dialog dialog, String title)
		{
			super(dialog, title, 43);
		}

		public InfoBox(Component dialogParent, String title)
		{
			super(dialogParent, title, 43);
		}

		/**
		 * Two-column grid: the icon at (0,0), the growing scroll pane at (1,0), the checkbox at
		 * (1,1). Inset changes carry forward, so right padding starts at the scroller and bottom
		 * padding applies only to the checkbox row.
		 */
		protected Component createForm()
		{
			JPanel form = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets.top = 5;
			gbc.insets.left = 5;
			gbc.anchor = GridBagConstraints.NORTHWEST;

			JLabel icon = new JLabel(new ImageIcon(
					CheckForUpdatesAction.class.getResource("checkForUpdates.png")));
			gbc.gridx = 0;
			gbc.gridy = 0;
			form.add(icon, gbc);

			infoPane = new JEditorPane();
			HTMLEditorKit editorKit = (HTMLEditorKit) 
				infoPane.getEditorKitForContentType("text/html");
			
			StyleSheet styleSheet = editorKit.getStyleSheet();
			styleSheet.addRule("body { font-family: sans-serif; font-size: 12pt; }");

			infoPane.setEditorKit(editorKit);
			infoPane.setEditable(false);
			infoPane.addHyperlinkListener(this);

			JScrollPane scroller = new JScrollPane(infoPane);
			scroller.setPreferredSize(new Dimension(500, 300));

			gbc.gridx++;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.insets.right = 5;
			form.add(scroller, gbc);

			String autoCheckText = Msg.msg("CFUA.autoCheckForUpdates");
			autoCheckToggle = new JCheckBox(DialogUtil.buttonLabel(autoCheckText));
			DialogUtil.setMnemonic(autoCheckToggle, autoCheckText);
			
			gbc.gridx = 1;
			gbc.gridy++;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.insets.bottom = 5;
			form.add(autoCheckToggle, gbc);

			return form;
		}

		public void close()
		{
			setVisible(false);
			dispose();
		}

		/**
		 * With a non-null info, the result is shown at once. With null, a placeholder is shown and
		 * a timer fetches the result later. The toggle is compared before and after setVisible.
		 * When the user changed it, the preference is stored and the saved date and version are
		 * removed, so the next automatic run starts afresh.
		 */
		public void showInfo(Info info)
		{
			Preferences prefs = app.getPreferences();
			boolean autoCheck = prefs.getBoolean("autoCheckForUpdates", true);
			autoCheckToggle.setSelected(autoCheck);

			if (info != null) {
				doShowInfo(info);
			} else {
				// Will be replaced asynchronously by doShowInfo().
				setHTML(toHTML(Msg.msg("CFUA.checkingForUpdates"), false));
			}

			getRootPane().setDefaultButton(dialogButtons[0]);
			pack();
			setLocationRelativeTo(dialogAnchor);

			if (info == null) {
				// check() may take up to 30 seconds...
				Timer timer = new Timer(250, new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						Info x = check();
						doShowInfo(x);
					}
				});
				timer.setRepeats(false);
				timer.start();
			}

			setVisible(true);

			boolean autoCheck2 = autoCheckToggle.isSelected();
			if (autoCheck2 != autoCheck) {
				prefs.putBoolean("autoCheckForUpdates", autoCheck2);
				prefs.remove("autoCheckForUpdates.date");
				prefs.remove("autoCheckForUpdates.version");
			}

			infoBox = null;
		}

		private void doShowInfo(Info info)
		{
			String html = null;

			// Errors take precedence. Otherwise the update page appears only when the fetched
			// version is strictly greater than the running one; an equal or older version gives
			// the up-to-date message.
			if (info.error != null) {
				html = toHTML(Msg.msg("CFUA.cannotCheckForUpdates", info.error), true);
			} else {
				VersionNumber productVersion = Edition.getVersionNumber();
				if (info.version != null && info.version.compareTo(productVersion) > 0) {
					StringBuilder buffer = new StringBuilder();
					buffer.append("<html><head></head><body>\n");
					buffer.append("<h2 style=\"color: #394986;\">");
					XMLText.escapeXML(Msg.msg("CFUA.updateAvailable", info.version), buffer);
					buffer.append("</h2>\n");
					// The description is the body fragment of the fetched page and is copied in as
					// markup. The heading and link labels are escaped.
					buffer.append(info.description);

					buffer.append("<p><a href=\"");
					XMLText.escapeXML(CHANGES_URI, buffer);
					buffer.append("\">");
					XMLText.escapeXML(Msg.msg("CFUA.moreInfo"), buffer);
					buffer.append("</a></p>\n");

					buffer.append("<p><a href=\"");
					// Evaluation editions link to the download page, others to the upgrade page.
					XMLText.escapeXML((Edition.IS_EVALUATION_EDITION ? DOWNLOAD_URI : UPGRADE_URI), buffer);
					buffer.append("\">");
					XMLText.escapeXML(Msg.msg("CFUA.downloadUpgrade"), buffer);
					buffer.append("</a></p>\n");
					buffer.append("</body></html>\n");

					html = buffer.toString();
				} else {
					String message = Msg.msg("CFUA.productIsUpToDate", 
						Edition.getProductLongName(), productVersion);
					html = toHTML(message, false);
				}
			}

			setHTML(html);
		}

		private void setHTML(String html)
		{
			try {
				// read() replaces the whole document, so each call discards the previous text.
				// Scrolling to the top-left rectangle then shows the start of the new text.
				infoPane.read(new StringReader(html), null);
			} catch (IOException e) {
				// Should never happen.
			}

			infoPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
		}

		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				URL uri = null;

				String s = e.getDescription();
				if (s != null) {
					s = s.trim();
					if (s.length() > 0) {
						try {
							// Relative hrefs are resolved against the home URL, which is built on
							// first use and cached in the outer field. A malformed href leaves uri
							// null, so nothing opens.
							if (homeURL == null) {
								homeURL = URLUtil.createURL(HOME_URI);
							}

							uri = URLUtil.createURL(homeURL, s);
						} catch (MalformedURLException ignored) {
						}
					}
				}

				if (uri != null) {
					HelperApplications.invokeDefaultViewer(uri, this);
				}
			}
		}

		// Form's fields.
		private JEditorPane infoPane;
		private JCheckBox autoCheckToggle;
	}

	/**
	 * Escapes the message and turns each newline into a line break; for example "a\nb" becomes
	 * "a<br>b". When isError is set, an error heading comes first.
	 */
	private static String toHTML(String message, boolean isError)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("<html><head></head><body>\n");

		if (isError) {
			buffer.append("<h2 style=\"color: #800000;\">");
			XMLText.escapeXML(Msg.msg("CFUA.error"), buffer);
			buffer.append("</h2>\n");
		}

		message = XMLText.escapeXML(message);
		message = StringUtil.replaceAll(message, "\n", "<br>");
		buffer.append(message);

		buffer.append("</body></html>\n");

		return buffer.toString();
	}

	/**
	 * A daemon thread, so a pending sleep does not keep the application alive. canceled is
	 * volatile because doIt sets it from the event thread.
	 */
	private final class CheckThread extends Thread
	{
		public CheckThread(String productName, VersionNumber productVersion,
		                   long waitMillis, Preferences prefs)
		{
			super("CheckForUpdatesAction.CheckThread");
			setDaemon(true);

			this.productName = productName;
			this.productVersion = productVersion;
			this.waitMillis = waitMillis;
			this.preferences = prefs;
		}

		public void run()
		{
			trace("CheckThread running...");

			if (canceled) {
				trace("CheckThread canceled.");
				return;
			}

			try {
				// An interrupt just ends the sleep early; the canceled test below decides whether
				// to continue.
				Thread.sleep(waitMillis);
			} catch (InterruptedException ignored) {
			}

			if (canceled) {
				trace("CheckThread canceled.");
				return;
			}

			log(Log.Level.VERBOSE, Msg.msg("CFUA.checkingForUpdates"));

			final Info info = check();
			// The date is recorded even when the check fails, so a failing server is retried only
			// after the next interval.
			preferences.putLong("autoCheckForUpdates.date", System.currentTimeMillis());

			if (info.error != null) {
				log(Log.Level.ERROR, Msg.msg("CFUA.cannotCheckForUpdates", info.error));
				return;
			}

			assert info.version != null;

			if (info.version.compareTo(productVersion) > 0) {
				if (canceled) {
					trace("CheckThread canceled.");
					return;
				}

				// The dialog and the saved version are handled on the event thread. The box
				// appears only for a version newer than the one saved by an earlier run, so the
				// same update is announced once.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						// Nothing to do when an InfoBox is already shown.
						if (infoBox == null) {
							VersionNumber availableVersion = null;

							String availableVersionString = preferences.
								getString("autoCheckForUpdates.version", null);
							if (availableVersionString != null) {
								availableVersion = VersionNumber.
									fromString(availableVersionString);
							}

							preferences.putString("autoCheckForUpdates.version",
								info.version.toString());

							log(Log.Level.VERBOSE, Msg.msg("CFUA.updateAvailable", info.version));

							if (availableVersion == null || 
							    info.version.compareTo(availableVersion) > 0) {
								// Show the box only for a version newer than
								// the last one reported.
								infoBox = new InfoBox((Component) app.getDialogParent(),
									getDialogTitle());
								infoBox.showInfo(info);
							}
						}
					}
				});
			} else {
				log(Log.Level.VERBOSE, Msg.msg("CFUA.productIsUpToDate", 
						productName, productVersion));
			}
		}

		/**
		 * Status log writes are posted to the event thread because this method is called from the
		 * checker thread.
		 */
		private void log(final Log.Level level, final String message)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					trace("CheckThread: " + level + ": " + message);
					app.getStatusLog().log(level, message);
				}
			});
		}

		private void trace(String message)
		{
		}

		public volatile boolean canceled;

		public final String productName;
		public final VersionNumber productVersion;
		public final long waitMillis;
		public final Preferences preferences;
	}

	/**
	 * Downloads the page as UTF-8 with a 30,000 ms limit. The result needs both a version and a
	 * description; when either is missing, the thrown exception is caught by the same catch block.
	 * Any failure becomes the error text, and callers test error before the other fields.
	 */
	private static Info check()
	{
		VersionNumber version = null;
		String description = null;
		String error = null;

		URL uri = null;
		try {
			uri = URLUtil.createURL(CHECKED_URI);
			String xhtml = URLUtil.loadString(uri, "UTF-8", 30*1000);

			version = parseVersion(xhtml);
			description = parseDescription(xhtml);

			if (version == null || description == null) {
				version = null;
				description = null;
				throw new RuntimeException(Msg.msg("CFUA.invalidUpdateInfo", uri, xhtml));
			}
		} catch (Exception e) {
			error = ThrowableUtil.reason(e);
		}

		return new Info(version, description, error);
	}

	/**
	 * The content attribute must come before the name attribute. For meta content="2.1"
	 * name="Product-Version-Number", lastIndexOf finds content=", the +9 skips those nine
	 * characters to land on 2, and the text up to the next quote, "2.1", is parsed.
	 */
	private static VersionNumber parseVersion(String xhtml)
	{
		VersionNumber retval = null;

		int i = xhtml.indexOf("name=\"Product-Version-Number\"");
		if (i > 0) {
			i = xhtml.lastIndexOf("content=\"", i-1) + 9;
			int j = xhtml.indexOf('\"', i);
			if (j > i) {
				String s = xhtml.substring(i, j).trim();
				retval = VersionNumber.fromString(s);
			}
		}

		return retval;
	}

	/**
	 * Only an exact "<body>" tag matches; the +6 skips it. Text up to "</body>" is trimmed, and an
	 * empty result counts as missing.
	 */
	private static String parseDescription(String xhtml)
	{
		String retval = null;

		int i = xhtml.indexOf("<body>");
		if (i >= 0) {
			i = i + 6;
			int j = xhtml.indexOf("</body>", i);
			if (j > i) {
				retval = xhtml.substring(i, j).trim();
				if (retval.length() == 0) {
					retval = null;
				}
			}
		}

		return retval;
	}

	/**
	 * Holds the outcome of check(): either an error text, or a version with its description.
	 */
	private static final class Info
	{
		public Info(VersionNumber version, String description, String error)
		{
			this.version = version;
			this.description = description;
			this.error = error;
		}

		public final VersionNumber version;
		public final String description;
		public final String error;
	}

	/**
	 * The other addresses are built from this base, which also resolves relative links in the
	 * dialog.
	 */
	private final static String HOME_URI = "https://www.vendor.example/editor/";

	private final static String CHECKED_URI = HOME_URI + "checked_"  + "for_updates.xhtml";

	private final static String CHANGES_URI = HOME_URI + "changes.html";

	private final static String UPGRADE_URI = HOME_URI + "upgrade.html";

	private final static String DOWNLOAD_URI = HOME_URI + "download.shtml";
}
