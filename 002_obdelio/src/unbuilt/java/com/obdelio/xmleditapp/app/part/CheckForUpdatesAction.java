/*
 * Checks a remote page for a newer product version and shows the result in a dialog with links and
 * an auto-check toggle. The check runs in two ways. applyPreferences may start a delayed daemon
 * CheckThread at startup, which only logs unless it finds a version not announced before. doIt
 * cancels that thread and opens an InfoBox, whose timer runs check() on the event thread. Both
 * paths share infoBox, so at most one dialog is open at a time. They also share the
 * "autoCheckForUpdates" preference keys, which hold the toggle, the date of the last check and the
 * last version announced.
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

public class CheckForUpdatesAction extends AppAction {
    private static final String HOME_URI = "https://www.vendor.example/editor/";
    private static final String CHECKED_URI = "https://www.vendor.example/editor/checked_for_updates.xhtml";
    private static final String CHANGES_URI = "https://www.vendor.example/editor/changes.html";
    private static final String UPGRADE_URI = "https://www.vendor.example/editor/upgrade.html";
    private static final String DOWNLOAD_URI = "https://www.vendor.example/editor/download.shtml";

    /**
     * Set on the first applyPreferences call, so later preference changes never start a second
     * background check.
     */
    private boolean autoChecked;
    /**
     * Kept so that doIt can stop a pending background check before the user checks by hand.
     */
    private CheckThread autoChecker;

    /**
     * Non-null while a dialog is open; doIt and the background result both skip opening another,
     * and showInfo sets it back to null when setVisible returns.
     */
    private InfoBox infoBox;
    private URL homeURL; // For resolving CHANGES_URI & UPGRADE_URI

    public CheckForUpdatesAction() {
        super();
    }

    public void initApp(App app, String name) {
	super.initApp(app, name);

        // This action does not apply to the web application.

        boolean enabled = false;
        if (app instanceof ApplicationBase) {
            enabled = !((ApplicationBase) app).isWebApp();
        }
	// updateEnabled is empty, so the state chosen here is not recomputed later.
	setEnabled(enabled);
    }

    public void applyPreferences() {
        if (!autoChecked) {
            autoChecked = true;

            Preferences prefs = app.getPreferences();

            boolean autoCheck = 
                prefs.getBoolean("autoCheckForUpdates", true);

            if (autoCheck) {
                long last = 
                    prefs.getLong("autoCheckForUpdates.date", -1L);

                // The interval is in seconds, at least 0 and 86400 (one day) by default.
                int interval = 
                    (int) prefs.getInt("autoCheckForUpdates.interval",
                                       0, Integer.MAX_VALUE, 
                                       Integer.valueOf(24*3600));

                // A missing date (-1) makes the check due at once; otherwise, with the default
                // interval, it is due when last + 86,400,000 ms is not after now.
                if (last <= 0L ||
                    (last + interval*1000L) <= System.currentTimeMillis()) {
                    // The startup delay is in seconds, kept between 10 and 14400 and 120 by
                    // default, and is passed on as milliseconds (120 gives 120000).
                    int after = 
                        (int) prefs.getInt("autoCheckForUpdates.after",
                                           10, 4*3600, Integer.valueOf(120));

                    autoChecker = 
                        new CheckThread(Edition.getProductLongName(),
                                        Edition.getVersionNumber(),
                                        after*1000, prefs);
                    autoChecker.start();
                }
            }
        }
    }

    public void doIt() {
        if (autoChecker != null) {
            if (autoChecker.isAlive()) {
                // The flag is set before the interrupt, so a thread woken early from its sleep
                // sees it and returns before any network access.
                autoChecker.canceled = true;
                autoChecker.interrupt();
            }

            autoChecker = null;
        }

        if (infoBox == null) {
            infoBox = new InfoBox(app.getDialogParent(), getDialogTitle());
            // A null Info shows a "checking" message first; showInfo then schedules the real
            // check.
            infoBox.showInfo(null);
        }
    }

    public void updateEnabled() {
        // EMPTY 
    }

    /**
     * Background check: it waits, fetches the update info, records the check date and, for a newer
     * version, hands off to the event thread. The canceled flag is volatile because doIt sets it
     * from another thread.
     */
    private final class CheckThread extends Thread {
        public final String productName;
        public final VersionNumber productVersion;
        public final long waitMillis;
        public final Preferences preferences;

        public volatile boolean canceled;

        public CheckThread(String productName, 
                           VersionNumber productVersion, 
                           long waitMillis, Preferences preferences) {
            super("CheckForUpdatesThread");
            // As a daemon thread it does not keep the JVM running if the application exits during
            // the wait or the download.
            setDaemon(true);

            this.productName = productName;
            this.productVersion = productVersion;
            this.waitMillis = waitMillis;
            this.preferences = preferences;
        }

        public void run() {
            trace("CheckThread running...");
            if (canceled) {
                trace("CheckThread canceled.");
                return;
            }

            // Ugly but let's wait a bit to avoid interfering with program
            // startup.

            try {
                // An interrupt ends the sleep early; the canceled test just after it decides
                // whether to go on.
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                // ignored
            }
            if (canceled) {
                trace("CheckThread canceled.");
                return;
            }

            log(Log.Level.VERBOSE, Msg.msg("CFUA.checkingForUpdates"));
            Info info = check();

            // Avoid repeatedly checking in case of error.
            preferences.putLong("autoCheckForUpdates.date",
                                System.currentTimeMillis());

            if (info.error != null) {
                log(Log.Level.ERROR, 
                    Msg.msg("CFUA.cannotCheckForUpdates", info.error));
                return;
            }

            // check() leaves version null only when it also sets error, so here version is
            // present.
            assert(info.version != null);
            if (info.version.compareTo(productVersion) <= 0) {
                log(Log.Level.VERBOSE, 
                    Msg.msg("CFUA.productIsUpToDate", productName, 
                                                      productVersion));
                return;
            }
            if (canceled) {
                trace("CheckThread canceled.");
                return;
            }

            // The dialog and the announced-version preference are handled on the event thread,
            // where infoBox is also read and written, so a dialog the user opened meanwhile
            // suppresses this one.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (infoBox == null) {
                            VersionNumber last = null;
                            String s = 
                                preferences.getString("autoCheckForUpdates.version",
                                                      null);
                            if (s != null) {
                                last = VersionNumber.fromString(s);
                            }

                            // The new version is stored before the comparison below, so each
                            // version is announced at most once: with last at 1.2.3, finding 1.2.3
                            // returns silently, while finding 1.2.4 opens the dialog.
                            preferences.putString("autoCheckForUpdates.version",
                                                  info.version.toString());

                            log(Log.Level.VERBOSE, 
                                Msg.msg("CFUA.updateAvailable", info.version));

                            // Warn only if the new update never warned.
                            if (last != null && info.version.compareTo(last) <= 0) {
                                return;
                            }

                            infoBox = new InfoBox(
                                (Component) app.getDialogParent(),
                                getDialogTitle());
                            infoBox.showInfo(info);
                        }
                    }
                });
        }

        /**
         * Messages go through invokeLater so that the application's status log is only touched on
         * the event thread.
         */
        private void log(final Log.Level level, final String msg) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        trace("CheckThread: " + level + ": " + msg);
                        app.getStatusLog().log(level, msg);
                    }
                });
        }

        /**
         * Has an empty body, so trace calls produce no output.
         */
        private void trace(String message) {
        }
    }

    private static final class Info {
        /**
         * Non-null exactly when error is null, because check() clears it whenever it fails.
         */
        public final VersionNumber version;

        // Always defined, possibly null.
        public final String description;

        // Always defined, possibly null.
        public final String error;

        public Info(VersionNumber version, String description, String error) {
            this.version = version;
            this.description = description;
            this.error = error;
        }
    }

    /**
     * Checks whether a new version/update of this product is available.
     * Downloads something like
     * <pre>
     * <![CDATA[
     *     <meta content="1.2.3" name="Product-Version-Number">
     *          ...
     *     <body>
     *       <p>Version 1.2.3 is available:</p>
     *       <ul>
     *         <li>New feature 1.</li>
     *         <li>New feature 2.</li>
     *       </ul>
     *     </body>
     * ]]>
     * </pre>
     */

    private static Info check() {
        // Fetches the page and parses it, turning every failure into an Info carrying a reason
        // instead of an exception.
        VersionNumber version = null;
        String description = null;
        String error = null;

        try {
            final URL url = URLUtil.createURL(CHECKED_URI);

            // The page is read as UTF-8 with a 30000 ms timeout.
            String content = 
                URLUtil.loadString(url, "UTF-8", 30000);

            version = parseVersion(content);
            description = parseDescription(content);

            // Paranoid yet paranoid!

            if (version == null || description == null) {
                version = null;
                description = null;

                // Thrown only to reuse the catch below, so an unparsable page yields an error
                // message that includes the URL and the content.
                throw new RuntimeException( 
                    Msg.msg("CFUA.invalidUpdateInfo", url, content));
            }
        } catch (Exception e) {
            error = ThrowableUtil.reason(e);
        }

        return new Info(version, description, error);
    }

    private static VersionNumber parseVersion(String content) {
        // Finds the name attribute, then scans backwards for the content attribute before it. For
        // the sample above, start ends just past content=", the next quote closes the value, and
        // "1.2.3" is parsed.
        int start = content.indexOf("name=\"Product-Version-Number\"");
        if (start > 0) {
            start = content.lastIndexOf("content=\"", start-1);
            start += "content=\"".length();

            int end = content.indexOf('\"', start);
            if (end > start) {
                String version = content.substring(start, end).trim();
                return VersionNumber.fromString(version);
            }
        }

        return null;
    }

    private static String parseDescription(String content) {
        // Returns the raw markup between the first body tags, trimmed; an empty body gives null,
        // which check() treats as invalid.
        int start = content.indexOf("<body>");
        if (start >= 0) {
            start += "<body>".length();

            int end = content.indexOf("</body>", start);
            if (end > start) {
                String description = content.substring(start, end).trim();
                if (description.length() == 0) {
                    description = null;
                }
                return description;
            }
        }

        return null;
    }

    /**
     * Dialog that shows the check result as HTML and lets the user turn the automatic check on or
     * off; opened links are resolved against homeURL.
     */
    public final class InfoBox extends DialogBase 
                               implements HyperlinkListener {
        private JEditorPane infoPane;
        private JCheckBox autoCheckToggle;

        public InfoBox(Dialog parent, String title) {
            super(parent, title, 43);
        }

        public InfoBox(Component parent, String title) {
            super(parent, title, 43);
        }

        protected Component createForm() {
            // Two-column grid: the icon at column 0, row 0; the scrolling pane at column 1, row 0
            // taking all extra space; the checkbox under it at column 1, row 1.
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints gc = new GridBagConstraints();
            gc.insets.top = 5;
            gc.insets.left = 5;
            gc.anchor = GridBagConstraints.NORTHWEST;

            // west: icon

            final URL url =
                CheckForUpdatesAction.class.getResource("checkForUpdates.png");

            JLabel iconLabel = new JLabel(new ImageIcon(url));
            gc.gridx = 0;
            gc.gridy = 0;
            form.add(iconLabel, gc);

            // center: infoPane

            infoPane = new JEditorPane();

            HTMLEditorKit editorKit =
                (HTMLEditorKit) infoPane.getEditorKitForContentType("text/html");
            editorKit.getStyleSheet().addRule(
                "body { font-family: sans-serif; font-size: 12pt; }");
            infoPane.setEditorKit(editorKit);

            infoPane.setEditable(false);
            infoPane.addHyperlinkListener(this);

            JScrollPane scroll = new JScrollPane(infoPane);
            scroll.setPreferredSize(new Dimension(500, 300));

            gc.gridx++;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1.0d;
            gc.weighty = 1.0d;
            gc.insets.right = 5;
            form.add(scroll, gc);

            // south: a check button

            String title = Msg.msg("CFUA.autoCheckForUpdates");

            autoCheckToggle = new JCheckBox(DialogUtil.buttonLabel(title));
            DialogUtil.setMnemonic(autoCheckToggle, title);

            gc.gridx = 1;
            ++gc.gridy;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0d;
            gc.weighty = 0.0d;
            gc.insets.bottom = 5;
            form.add(autoCheckToggle, gc);

            return form;
        }

        public void close() {
            setVisible(false);
            dispose();
        }

        public void showInfo(final Info info) {
            // The toggle starts from the saved preference so a later change can be detected by
            // comparing against autoCheck.
            Preferences prefs = app.getPreferences();
            boolean autoCheck = 
                prefs.getBoolean("autoCheckForUpdates", true);
            autoCheckToggle.setSelected(autoCheck);

            if (info != null) {
                doShowInfo(info);
            } else {
                setHTML(toHTML(Msg.msg("CFUA.checkingForUpdates"), false));
            }

            getRootPane().setDefaultButton(dialogButtons[0]);
            pack();
            setLocationRelativeTo(dialogAnchor);

            // One-shot 250 ms timer, so the dialog can appear with its placeholder before check()
            // runs; check() then blocks the event thread until it returns.
            if (info == null) {
                Timer timer = 
                    new Timer(250, 
                              new ActionListener() {
                                  public void actionPerformed(ActionEvent e) {
                                      Info newInfo = check();
                                      doShowInfo(newInfo);
                                  }
                              });
                timer.setRepeats(false);
                timer.start();
            }

            setVisible(true);

            // Runs once setVisible returns; only a changed toggle touches the preferences.
            boolean newAutoCheck = autoCheckToggle.isSelected();
            if (newAutoCheck != autoCheck) {
                prefs.putBoolean("autoCheckForUpdates", newAutoCheck);
                // Removing the date makes the next startup check due at once (last becomes -1),
                // and removing the version lets the next update found be announced again.
                prefs.remove("autoCheckForUpdates.date");
                prefs.remove("autoCheckForUpdates.version");
            }

            // Cleared so that doIt or a later background result may open a new dialog.
            infoBox = null;
        }

        private void doShowInfo(final Info info) {
            String html;

            if (info.error != null) {
                html = toHTML(Msg.msg("CFUA.cannotCheckForUpdates", info.error),
                              true);
            } else {
                VersionNumber version = Edition.getVersionNumber();
                // The dialog shows an update only when the fetched version is strictly newer than
                // the running one; otherwise it reports the product as up to date.
                if (info.version != null &&
                    info.version.compareTo(version) > 0) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("<html><head></head><body>\n");

                    buffer.append("<h2 style=\"color: #394986;\">");
                    XMLText.escapeXML(Msg.msg("CFUA.updateAvailable", 
                                              info.version), buffer);
                    buffer.append("</h2>\n");

                    // Inserted unescaped so that the markup from the page body renders as HTML,
                    // unlike the escaped heading and link texts.
                    buffer.append(info.description);

                    // These URLs should point to the vendor's host.
                    buffer.append("<p><a href=\"");
                    XMLText.escapeXML(CHANGES_URI, buffer);
                    buffer.append("\">");
                    XMLText.escapeXML(Msg.msg("CFUA.moreInfo"), buffer);
                    buffer.append("</a></p>\n");

                    buffer.append("<p><a href=\"");
                    // The download link is used for the restricted edition, the upgrade link
                    // otherwise.
                    XMLText.escapeXML(Edition.IS_RESTRICTED_EDITION ?
                                      DOWNLOAD_URI : UPGRADE_URI, buffer);
                    buffer.append("\">");

                    XMLText.escapeXML(Msg.msg("CFUA.downloadUpgrade"), buffer);
                    buffer.append("</a></p>\n");

                    buffer.append("</body></html>\n");
                    html = buffer.toString();
                } else {
                    html = 
                        toHTML(Msg.msg("CFUA.productIsUpToDate", 
                                       Edition.getProductLongName(),
                                       version), false);
                }
            }

            setHTML(html);
        }

        private void setHTML(String html) {
            // unlikely to throw a exception.
            
            try {
                // read replaces the whole document of the pane with the new HTML.
                infoPane.read(new StringReader(html), null);
            } catch (IOException e) {
                // ignored
            }

            // to make sure initial position is fine.
            infoPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        }

        /**
         * Acts only on clicks (ACTIVATED), not on hover events, and uses the raw href text from
         * getDescription.
         */
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = null;

                String s = e.getDescription();
                if (s != null) {
                    s = s.trim();

                    if (s.length() > 0) {
                        try {
                            // These URLs should point to the vendor's host.

                            if (homeURL == null) {
                                homeURL = URLUtil.createURL(HOME_URI);
                            }

                            // A relative href is resolved against the home URL; an absolute one
                            // stays as it is.
                            url = URLUtil.createURL(homeURL, s);
                        } catch (MalformedURLException exc) {
                            // impossible if file is not broken.
                        }
                    }
                }

                if (url != null) {
                    // The URL is handed to the default viewer with this dialog as the parent
                    // component.
                    HelperApplications.invokeDefaultViewer(url, this);
                    // ignore return value
                }
            }
        }
    }

    /**
     * Wraps a plain message in a minimal HTML page; the message is escaped first, so its markup
     * shows as text, and each newline then becomes a line break.
     */
    private static String toHTML(String message, boolean isError) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<html><head></head><body>\n");

        if (isError) {
            buffer.append(
                "<h2 style=\"color: #800000;\">");
            XMLText.escapeXML(Msg.msg("CFUA.error"), buffer);
            buffer.append("</h2>\n");
        }

        message = XMLText.escapeXML(message);
        message = StringUtil.replaceAll(message, "\n", "<br>");
        buffer.append(message);

        buffer.append("</body></html>\n");
        return buffer.toString();
    }
}
