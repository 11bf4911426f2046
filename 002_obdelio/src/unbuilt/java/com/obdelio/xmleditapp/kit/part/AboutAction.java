/*
 * Shows the About dialog with a short message and a scrollable HTML report built in one
 * StringBuilder by static helpers. The helpers escape headings, list items, table cells and
 * preformatted lines. Banner, year and logo are computed on first use and kept in fields. The
 * debug flag from the last click decides whether the extra property listings and a clipboard copy
 * are produced.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.edition.EvaluationKey;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 Displays the application's name, the build year and memory usage.
 <ul>
 <li>The evaluation key (if any), the configurations, catalogs
 and dictionaries loaded at startup are displayed as well.
 <li>
 Hold <b>Shift</b> while pressing this action's button to also display
 the values of all <code>System.getProperties()</code> and all
 <code>System.getenv()</code> environment variables.
 </ul>
 */
public class AboutAction extends LengthyAction
{
    public AboutAction() {
    }

    // AppTool interface.................................................

    @Override
    public void actionPerformed(ActionEvent ev) {
	// Stored in a field before doIt, since exec reads it rather than the event.
	debug = wasShiftClick(ev);
	doIt();
    }

    /**
     Unlike <code>LengthyAction</code>, never changes the enabled state of
     this action.
     */ 
    @Override
    public void updateEnabled() {
    }

    // LengthyAction interface...........................................

    @Override
    protected boolean init() {
	// No preconditions, so exec always runs.
	return true;
    }

    private boolean debug;

    private String banner;
    private String year;
    private ImageIcon logo;

    @Override
    protected void exec() {
	// A null banner marks the first run; all three cached values are filled together and reused
	// afterwards.
	if (banner == null) {
	    banner = Edition.getProductFullName();

	    Calendar cal = Calendar.getInstance();
	    // The year comes from a fixed timestamp, not the clock, so every run shows the same year.
	    cal.setTimeInMillis(1317206703975L);

	    year = Integer.toString(cal.get(Calendar.YEAR));

	    logo = new ImageIcon(AboutAction.class.getResource("about.png"));
	}

	Runtime rt = Runtime.getRuntime();

	{
	    // The second gc reclaims objects whose finalizers just ran, so usedMem counts less
	    // garbage.
	    rt.gc();
	    rt.runFinalization();
	    rt.gc();
	}

	long totalMem = rt.totalMemory();
	long usedMem = totalMem - rt.freeMemory();
	long maxMem = rt.maxMemory();
	String title = getDialogTitle();

	// Integer division truncates to whole MiB: 1,600,000,000 bytes / 1,048,576 gives 1525, not
	// 1526.
	String msg = Msg.msg("aboutXXE",
	    banner, year, 
	    new Long(usedMem/(1024*1024)), 
	    new Long(totalMem/(1024*1024)), 
	    new Long(maxMem/(1024*1024))); 

	StringBuilder buf = new StringBuilder();
	buf.append("<html><body>\n");

	EvaluationKey kee = Edition.getEvaluationKey();

	if (kee != null) {
	    appendHead(Msg.msg("about.evalKey"), buf);
	    appendEvaluationKey(kee, buf);
	}

	appendHead(Msg.msg("about.configurations"), buf);
	appendList(app.getConfigurationURLs(), buf);

	appendHead(Msg.msg("about.catalogs"), buf);
	appendList(app.getXMLCatalogURLs(), buf);

	appendHead(Msg.msg("about.dictionaries"), buf);
	appendList(app.getDictionaryURLs(), buf);

	appendHead(Msg.msg("about.java"), buf);

	ArrayList<String> strings = new ArrayList<String>();

	String value = System.getProperty("awt.toolkit");
	if (value != null) {
	    strings.add("awt.toolkit=" + value); 
	}

	// Each "-" closes a group whose values are joined by spaces into one list item, e.g. runtime
	// name and version on one line; the last "-" flushes the OS group, which would otherwise be
	// lost.
	String[] keys = 
	{
	    "java.runtime.name", "java.version", 
	    "-",
	    "java.vm.name", "java.vm.version", 
	    "-",
	    "os.name", "os.version", "os.arch",
	    "-"
	}; 

	StringBuilder buf2 = new StringBuilder();

	for (int i = 0; i < keys.length; ++i) {
	    String key = keys[i];

	    if ("-".equals(key)) {
		if (buf2.length() > 0) {
		    strings.add(buf2.toString());
		    buf2 = new StringBuilder();
		}
		
		continue;
	    }

	    value = System.getProperty(key);
	    if (value == null) {
		// A missing property is shown as its key plus "???" rather than dropped, so a group is
		// never empty.
		value = key + "???";
	    }

	    if (buf2.length() > 0) {
		buf2.append(' ');
	    }
	    buf2.append(value);
	}

	appendList(strings.toArray(new String[strings.size()]), buf);

	if (debug) {
	    appendSystemProperties(buf);
	    appendEnvironmentVariables(buf);
	}

	buf.append("</body></html>");
	String html = buf.toString();

	// Only in debug mode, so the whole report can be pasted elsewhere.
	if (debug) {
	    // Put the HTML source into the Clipboard.
	    Clipboard.put(app.getDialogParent(), html);
	}

	Object[] content = Alert.createHTMLContent(msg, html, 500, 300);

	JOptionPane.showMessageDialog(app.getDialogParent(),
	    content, title,
	    JOptionPane.PLAIN_MESSAGE, logo);
    }

    private static final void appendHead(String head, StringBuilder buf) {
	buf.append("<h3>");
	XMLText.escapeXML(head, buf);
	buf.append("</h3>\n");
    }

    /**
     * A null or empty array still emits an empty paragraph under its heading; URLs are shown
     * through URLUtil.toLabel, other items through toString, and every item is escaped.
     */
    private static final void appendList(Object[] objs, StringBuilder buf) {
	if (objs == null || objs.length == 0) {
	    buf.append("<p></p>\n"); 
	} else {
	    buf.append("<ul>\n"); 

	    for (int i = 0; i < objs.length; ++i) {
		String strs;

		if (objs[i] instanceof URL) {
		    strs = URLUtil.toLabel((URL) objs[i]);
		} else {
		    strs = objs[i].toString();
		}

		buf.append("<li>");
		XMLText.escapeXML(strs, buf);
		buf.append("</li>\n"); 
	    }

	    buf.append("</ul>\n"); 
	}
    }

    private static final void appendEvaluationKey(EvaluationKey kee, 
	StringBuilder buf) 
    {
	buf.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">\n");

	appendEvaluationKeyRow(Msg.msg("about.evalKey.firstName"),
	    kee.firstName, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.lastName"),
	    kee.lastName, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.position"),
	    kee.position, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.company"),
	    kee.company, buf);
	
	appendEvaluationKeyRow(Msg.msg("about.evalKey.address"),
	    kee.address, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.country"),
	    kee.country, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.phone"),
	    kee.phone, buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.email"),
	    kee.email, buf);
		
	// Issue and expiry dates use the default locale's medium date and time styles.
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, 
	    DateFormat.MEDIUM);
	    
	appendEvaluationKeyRow(Msg.msg("about.evalKey.issued"), 
	    df.format(kee.issued), buf);
		
	appendEvaluationKeyRow(Msg.msg("about.evalKey.expires"), 
	    df.format(kee.expires), buf);

	buf.append("</table>\n");
    }

    /**
     * The prompt gets a trailing colon. The value is escaped first and only then has newlines
     * replaced by <br>, so the inserted tags survive and multi-line values such as an address keep
     * their breaks.
     */
    private static final void appendEvaluationKeyRow(String prompt, 
	String value, StringBuilder buf) 
    {
	buf.append("<tr valign=\"top\">\n");

	buf.append("<th align=\"right\">");
	XMLText.escapeXML(prompt, buf);
	buf.append(":</th>\n");

	buf.append("<td>");
	String html = XMLText.escapeXML(value);

	if (html.indexOf('\n') >= 0) {
	    html = StringUtil.replaceAll(html, "\n", "<br>");
	}

	buf.append(html);
	buf.append("</td>\n");

	buf.append("</tr>\n");
    }

    /**
     Appends all system properties, sorted by name.
     */
    private static final void appendSystemProperties(StringBuilder buf) {
	appendHead(Msg.msg("about.systemProperties"), buf);

	ArrayList<String> strings = new ArrayList<String>();

	Properties props = System.getProperties();
	// propertyNames also yields keys that exist only in default properties; each key is listed
	// with its resolved value.
	Enumeration penum = props.propertyNames();

	while (penum.hasMoreElements()) {
	    String key = (String) penum.nextElement();
	    strings.add(key + "=" + props.getProperty(key));
	}

	appendPre(strings, true, buf);
    }

    private static final void appendEnvironmentVariables(StringBuilder buf) {
	appendHead(Msg.msg("about.environmentVariables"), buf);

	ArrayList<String> strings = new ArrayList<String>();

	for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
	    strings.add(entry.getKey() + "=" + entry.getValue());
	}

	appendPre(strings, true, buf);
    }

    /**
     * Sorting is done in place on the caller's list in case-sensitive String order. Lines are
     * separated by newlines with none after the last, and each line is escaped inside a bordered
     * grey pre block.
     */
    private static final void appendPre(ArrayList<String> strings, boolean sort,
	StringBuilder buf)
    {
	buf.append("<pre style=\"");
	buf.append("background-color: #E0E0E0; padding: 2px;");
	buf.append(" border-width: 1px; border-style: solid;");
	buf.append(" border-color: #C0C0C0;");
	buf.append("\">\n");

	int count = strings.size();

	if (sort && count > 1) {
	    Collections.sort(strings);
	}

	for (int i = 0; i < count; ++i) {
	    if (i > 0) {
		buf.append('\n');
	    }
	    XMLText.escapeXML(strings.get(i), buf);
	}

	buf.append("</pre>\n");
    }
}
