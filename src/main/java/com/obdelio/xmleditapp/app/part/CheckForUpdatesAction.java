/*
 * Checks a remote XHTML page for a newer product version, either in the background at startup or
 * when the user asks, and shows the result in an HTML dialog. On its first call, applyPreferences
 * may start one CheckThread, if auto-checking is on and the stored date plus interval has passed.
 * That thread sleeps, fetches and parses the page through check(), records the date, and posts a
 * dialog to the Swing thread only for a newer version not announced before. doIt cancels that
 * thread and opens InfoBox with null info, which shows a waiting message and runs check() from a
 * timer. The infoBox field is non-null while a dialog is open, and both paths test it before
 * opening another.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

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

public final class CheckForUpdatesAction extends AppAction
{
    // The XXE_UPDATE_LOCATION system property, when set, replaces this location.
    private static final String HOME_URI = System.getProperty(
        "XXE_UPDATE_LOCATION", "https://www.updates.example/product/");

    // XHTML (do not remove _attribute_ "meta[name='Product-Version-Number']"
    // or the associated element).
    private static final String CHECKED_URI = HOME_URI +
        "checked_for_updates.xhtml";

    /**
     * Target of the more-info link on the update page built by doShowInfo.
     */
    private static final String CHANGES_URI = HOME_URI +
        "changes.html";

    /**
     * The download link goes here outside the evaluation edition.
     */
    private static final String UPGRADE_URI = HOME_URI +
        "upgrade.html";

    /**
     * The download link goes here in the evaluation edition.
     */
    private static final String DOWNLOAD_URI = HOME_URI +
        "download.shtml";

    /**
     * Set on the first applyPreferences call, so later calls never start another automatic check.
     */
    private boolean autoChecked;
    /**
     * The background check started by applyPreferences. doIt cancels it and drops the reference.
     */
    private CheckThread autoChecker;

    /**
     * Non-null while a dialog is open. showInfo sets it back to null once setVisible returns.
     */
    private InfoBox infoBox;

    // Created once the first time it's accessed.
    private URL homeURL;

    // ----------------------------------------------------------------------
    // Class Info
    // ----------------------------------------------------------------------

    private static final class Info
    {
        // Can be non-null, even of `error` is != null.
        public final VersionNumber version;

        // HTML description of the above version. Can be null.
        public final String description;

        // If != null, this notif is about an error.
        public final String error;

        public Info(VersionNumber version, String description,
            String error)
        {
            this.version = version;
            this.description = description;
            this.error = error;
        }
    }

    // ----------------------------------------------------------------------
    // Creation
    // ----------------------------------------------------------------------

    public CheckForUpdatesAction()
    {
    }

    // ----------------------------------------------------------------------
    // Overridden AppAction methods
    // ----------------------------------------------------------------------

    @Override
    public void applyPreferences()
    {
        if (!autoChecked) {
            // When this method is _first_ called.
            autoChecked = true;

            // Nothing is scheduled when autoCheckForUpdates is false. It defaults to true.
            Preferences prefs = app.getPreferences();
            if (prefs.getBoolean("autoCheckForUpdates", true)) {
                long lastDate = prefs.getLong("autoCheckForUpdates.date",
                    -1L);

                // Read in seconds and turned into milliseconds in the test below.
                int lastInterval = prefs.getInt("autoCheckForUpdates.interval",
                    /*minimum=*/0, /*maximum=*/Integer.MAX_VALUE,
                    /*defaultValue=*/86400 /*24 hours*/);

                // A missing or non-positive date means no check was recorded, so one is due.
                // Example: date 1,000,000 ms and interval 86400 s give a due time of 87,400,000
                // ms. The 1000L makes the product a long, so even the largest interval doesn't
                // overflow an int.
                if (lastDate <= 0L ||
                    lastDate + lastInterval * 1000L <= System.currentTimeMillis()) {

                    // Delay in seconds before the request, clamped to 10..14400, then passed to
                    // CheckThread as milliseconds.
                    int lastAfter = prefs.getInt("autoCheckForUpdates.after",
                        /*minimum=*/10, /*maximum=*/14400,
                        /*defaultValue=*/120 /*2 minutes*/);

                    autoChecker = new CheckThread(Edition.getProductLongName(),
                        Edition.getVersionNumber(), lastAfter * 1000, prefs);
                    autoChecker.start();
                }
            }
        }
    }

    @Override
    public void doIt()
    {
        // A manual check supersedes the automatic one. The interrupt cuts short its sleep, and
        // canceled stops it at its next test.
        if (autoChecker != null) {
            if (autoChecker.isAlive()) {
                // Wake CheckThread and request cancelation.
                autoChecker.canceled = true;
                autoChecker.interrupt();
            }
            autoChecker = null;
        }

        // Maybe autoChecker notified the user already or is currently
        // doing it.
        if (infoBox == null) {
            // showInfo blocks until the dialog closes and then clears infoBox, so a later doIt
            // opens a fresh dialog.
            infoBox = new InfoBox(app.getHostComponent(), getDialogTitle());
            // infoBox is created. Now display it.
            infoBox.showInfo(/*info=*/null);
        }
    }

    @Override
    public void updateEnabled()
    {
        // This action is always enabled.
    }

    // ----------------------------------------------------------------------
    // CheckThread
    // ----------------------------------------------------------------------

    private final class CheckThread extends Thread
    {
        public final String productName;
        public final VersionNumber productVersion;
        /**
         * Milliseconds slept before the request. An interrupt from doIt ends the sleep early.
         */
        public final long waitMillis;
        public final Preferences preferences;

        // `canceled` is set when a manual check is requested.
        public volatile boolean canceled;

        public CheckThread(String productName, VersionNumber productVersion,
            long waitMillis, Preferences preferences)
        {
            super("CheckForUpdatesAction.CheckThread");
            // As a daemon, a thread still waiting doesn't keep the JVM running.
            setDaemon(true);

            this.productName = productName;
            this.productVersion = productVersion;
            this.waitMillis = waitMillis;
            this.preferences = preferences;
        }

        public void run()
        {
            trace("CheckThread running...");

            // canceled is tested before the sleep, after it and before posting the dialog, because
            // doIt may set it at any of these points.
            if (canceled) {
                trace("CheckThread canceled.");
                return;
            }

            try {
                // The InterruptedException is ignored. The canceled test that follows decides
                // whether to go on.
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
            }

            if (canceled) {
                trace("CheckThread canceled.");
                return;
            }

            log(Log.Level.VERBOSE, Msg.msg("CFUA.checkingForUpdates"));

            // check() may block until its 30-second load timeout. Here that wait stays off the
            // Swing thread.
            final Info info = check();

            // Even when something went wrong. Most of the time, some error is
            // caused by a temporary network failure. Do not retry just
            // yet...
            preferences.putLong("autoCheckForUpdates.date",
                System.currentTimeMillis());

            if (info.error != null) {
                log(Log.Level.ERROR, Msg.msg("CFUA.cannotCheckForUpdates",
                        info.error));
            } else {
                assert info.version != null;

                // An equal or older remote version is only logged. Only a strictly newer one can
                // lead to the dialog.
                if (info.version.compareTo(productVersion) <= 0) {
                    log(Log.Level.VERBOSE, Msg.msg("CFUA.productIsUpToDate",
                            productName, productVersion));
                } else {
                    if (canceled) {
                        trace("CheckThread canceled.");
                        return;
                    }

                    // Preferences and infoBox are handled on the Swing event thread from here on.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                            {
                                // Does nothing if a dialog is already open, for example one opened
                                // by doIt.
                                if (CheckForUpdatesAction.this.infoBox == null) {
                                    VersionNumber lastVersion = (VersionNumber)null;

                                    String str = preferences.getString("autoCheckForUpdates.version",
                                        (String)null);
                                    if (str != null)
                                        lastVersion = VersionNumber.fromString(str);

                                    // The version is stored before the comparison, so each version
                                    // is announced once. Example: stored 8.1.0 and remote 8.2.0
                                    // open the dialog, and the next run finds 8.2.0 stored and
                                    // stays silent.
                                    preferences.putString("autoCheckForUpdates.version",
                                        info.version.toString());

                                    log(Log.Level.VERBOSE, Msg.msg("CFUA.updateAvailable",
                                            info.version));

                                    if (lastVersion == null ||
                                        info.version.compareTo(lastVersion) > 0) {
                                        CheckForUpdatesAction.this.infoBox =
                                            new InfoBox(app.getHostComponent(),
                                                getDialogTitle());
                                        // infoBox is created. Now display it.
                                        CheckForUpdatesAction.this.infoBox.showInfo(info);
                                    }
                                }
                            }
                        });
                }
            }
        }

        private void log(final Log.Level level, final String msg)
        {
            // Status log updates go through invokeLater, so the log is only touched on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        trace("CheckThread: " + level + ": " + msg);
                        app.getStatusLog().log(level, msg);
                    }
                });
        }

        private void trace(String s)
        {
        }
    }

    // Loading the update info times out after 30 seconds.
    private static Info check()
    {
        VersionNumber version = (VersionNumber)null;
        String description = (String)null;
        String error = (String)null;

        try {
            // A malformed URL, a load failure and a page lacking either part all end in the catch
            // below. The result then carries the error text with version and description null.
            URL url = URLUtil.createURL(CHECKED_URI);

            String html = URLUtil.loadString(url, /*charsetName=*/"UTF-8",
                /*timeout=30s=*/30*1000);

            version = parseVersion(html);
            description = parseDescription(html);

            if (version == null || description == null) {
                version = (VersionNumber)null;
                description = (String)null;

                // The message includes the URL and the raw page text.
                throw new RuntimeException(Msg.msg("CFUA.invalidUpdateInfo",
                        url, html));
            }
        } catch (Exception e) {
            error = ThrowableUtil.reason(e);
        }

        return new Info(version, description, error);
    }

    // `html` bears something that looks like:
    // <meta name="Product-Version-Number" content="8.2.0"/>
    private static VersionNumber parseVersion(String html)
    {
        VersionNumber version = (VersionNumber)null;

        // Finds the attribute, then searches for content=" from the start of its enclosing tag, so
        // attribute order inside the tag doesn't matter.
        int pos = html.indexOf("name=\"Product-Version-Number\"");
        if (pos > 0) {
            int tagEnd = html.indexOf('>', pos);
            // 9 is the length of content=". If it isn't found, indexOf gives -1 and pos becomes 8,
            // which the pos > 8 test rejects.
            pos = html.indexOf("content=\"", html.lastIndexOf('<', pos)) + 9;
            int endQuote = html.indexOf('"', pos);

            // The closing quote must come before the tag's '>', so a content attribute of a later
            // tag isn't taken.
            if (pos > 8 && endQuote > pos && endQuote < tagEnd) {
                String str = html.substring(pos, endQuote).trim();
                version = VersionNumber.fromString(str);
            }
        }

        return version;
    }

    // `html` bears something that looks like:
    // <body>Version 8.2.0 is now available...</body>
    private static String parseDescription(String html)
    {
        String description = (String)null;

        int pos = html.indexOf("<body>");
        if (pos >= 0) {
            // 6 is the length of <body>, so pos now points at the first character of the body
            // content.
            pos += 6;
            int end = html.indexOf("</body>", pos);

            // end > pos rules out a missing closing tag (-1) and an empty body. A body of
            // whitespace alone becomes null below.
            if (end > pos) {
                description = html.substring(pos, end).trim();

                if (description.length() == 0)
                    description = (String)null;
            }
        }

        return description;
    }

    // ----------------------------------------------------------------------
    // InfoBox
    // ----------------------------------------------------------------------

    public final class InfoBox
        extends DialogBase
        implements HyperlinkListener
    {
        private JEditorPane infoPane;
        private JCheckBox autoCheckToggle;

        public InfoBox(Component dialogAnchor, String dialogTitle)
        {
            super(dialogAnchor, dialogTitle, 43);
        }

        // DialogBase method

        protected Component createForm()
        {
            // Two-row grid: the icon and the scrolling HTML pane on the first row, the auto-check
            // box under the pane in column 1.
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets.top = 5;
            constraints.insets.left = 5;
            constraints.anchor = GridBagConstraints.NORTHWEST;

            IconResource imgr = new IconResource(CheckForUpdatesAction.class,
                "checkForUpdates.png");
            JLabel icon = new JLabel(imgr);
            constraints.gridx = 0;
            constraints.gridy = 0;
            form.add(icon, DialogUtil.px(constraints));

            infoPane = new JEditorPane();

            // The pane's HTML kit is installed so that read() in setHTML parses the text as HTML.
            HTMLEditorKit kit =
                (HTMLEditorKit)infoPane.getEditorKitForContentType("text/html");
            infoPane.setEditorKit(kit);

            infoPane.setEditable(false);
            // Link clicks arrive in hyperlinkUpdate.
            infoPane.addHyperlinkListener(this);

            JScrollPane scroller = new JScrollPane(infoPane);
            scroller.setPreferredSize(DialogUtil.pxDimension(500, 300));

            constraints.gridx++;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.insets.right = 5;
            form.add(scroller, DialogUtil.px(constraints));

            // The toggle.

            String key = Msg.msg("CFUA.autoCheckForUpdates");

            autoCheckToggle = new JCheckBox(DialogUtil.buttonLabel(key));
            DialogUtil.setMnemonic(autoCheckToggle, key);

            constraints.gridx = 1;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.insets.bottom = 5;
            form.add(autoCheckToggle, DialogUtil.px(constraints));

            return form;
        }

        public void close()
        {
            setVisible(false);
            dispose();
        }

        // ------------------------------------------------------------------

        public void showInfo(Info info)
        {
            // info comes from CheckThread, or is null from doIt, in which case the dialog runs the
            // check itself.
            Preferences prefs = app.getPreferences();

            boolean autoCheck = prefs.getBoolean("autoCheckForUpdates", true);
            autoCheckToggle.setSelected(autoCheck);

            if (info != null) {
                // Display info at once.
                doShowInfo(info);
            } else {
                // Do check and then display info.
                setHTML(toHTML(Msg.msg("CFUA.checkingForUpdates"), false));
            }

            getRootPane().setDefaultButton(dialogButtons[0]);

            pack();
            setLocationRelativeTo(dialogAnchor);

            if (info == null) {
                // Start the check after a little while.
                Timer timer = new Timer(250, new ActionListener() {
                        // Runs once on the Swing thread, 250 ms after start because repeats are
                        // off, and replaces the waiting message with the result.
                        public void actionPerformed(ActionEvent e)
                        {
                            Info theInfo = check();
                            doShowInfo(theInfo);
                        }
                    });
                timer.setRepeats(false);
                timer.start();
            }

            setVisible(true); // Blocks until dialog is closed.

            boolean newAutoCheck = autoCheckToggle.isSelected();
            // Changing the toggle removes the stored date and last announced version. The next
            // check is then due at once, and any newer version is announced again.
            if (newAutoCheck != autoCheck) {
                prefs.putBoolean("autoCheckForUpdates", newAutoCheck);
                prefs.remove("autoCheckForUpdates.date");
                prefs.remove("autoCheckForUpdates.version");
            }

            // Prepare for clean garbage collection.
            CheckForUpdatesAction.this.infoBox = (InfoBox)null;
        }

        private void doShowInfo(Info info)
        {
            String html;

            // Three outcomes: an error page, an update page with two links, or an up-to-date
            // message.
            if (info.error != null) {
                html = toHTML(Msg.msg("CFUA.cannotCheckForUpdates", info.error),
                        true);
            } else {
                VersionNumber productVersion = Edition.getVersionNumber();

                // Compared with the running product's version, so an equal or older remote version
                // gives the up-to-date text.
                if (info.version != null &&
                    info.version.compareTo(productVersion) > 0) {
                    StringBuilder buffer = new StringBuilder("<html><head></head><body>\n");
                    buffer.append("<h2 style=\"color: #394986;\">");
                    XMLText.escapeXML(Msg.msg("CFUA.updateAvailable", info.version),
                        buffer);
                    buffer.append("</h2>\n");

                    // Appended unescaped, as it is HTML taken from the body of the remote page.
                    buffer.append(info.description);

                    buffer.append("<p><a href=\"");
                    XMLText.escapeXML(CHANGES_URI, buffer);
                    buffer.append("\">");
                    XMLText.escapeXML(Msg.msg("CFUA.moreInfo"), buffer);
                    buffer.append("</a></p>\n");

                    buffer.append("<p><a href=\"");
                    XMLText.escapeXML(Edition.IS_EVALUATION_EDITION ?
                        DOWNLOAD_URI : UPGRADE_URI, buffer);
                    buffer.append("\">");
                    XMLText.escapeXML(Msg.msg("CFUA.downloadUpgrade"), buffer);
                    buffer.append("</a></p>\n");

                    buffer.append("</body></html>\n");
                    html = buffer.toString();
                } else {
                    html = toHTML(Msg.msg("CFUA.productIsUpToDate",
                            Edition.getProductLongName(), productVersion), false);
                }
            }

            setHTML(html);
        }

        private void setHTML(String html)
        {
            try {
                // Replaces the pane's whole content with the given HTML.
                infoPane.read(new StringReader(html), /*object=*/null);
            } catch (IOException e) {
            }

            // Scrolls back to the top-left after the content is replaced.
            infoPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        }

        public void hyperlinkUpdate(HyperlinkEvent event)
        {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = (URL)null;

                String str = event.getDescription();
                if (str != null) {
                    // Relative hrefs resolve against the home location, which is created on the
                    // first click and kept in homeURL.
                    if ((str = str.trim()).length() > 0) {
                        try {
                            if (homeURL == null)
                                homeURL = URLUtil.createURL(HOME_URI);

                            url = URLUtil.createURL(homeURL, str);
                        } catch (MalformedURLException e) {
                        }
                    }
                }

                // A missing, blank or malformed href opens nothing.
                if (url != null)
                    HelperApplications.invokeDefaultViewer(url, this);
            }
        }
    }

    /**
     * Escapes the message and turns each newline into <br>, and with error set, puts an error
     * heading first. For example, "a<b" followed by a newline and "c" becomes a&lt;b<br>c.
     */
    private static String toHTML(String msg, boolean error)
    {
        StringBuilder buffer = new StringBuilder("<html><head></head><body>\n");

        if (error) {
            buffer.append("<h2 style=\"color: #800000;\">");
            XMLText.escapeXML(Msg.msg("CFUA.error"), buffer);
            buffer.append("</h2>\n");
        }

        msg = XMLText.escapeXML(msg);
        msg = StringUtil.replaceAll(msg, "\n", "<br>");
        buffer.append(msg);

        buffer.append("</body></html>\n");

        return buffer.toString();
    }
}
