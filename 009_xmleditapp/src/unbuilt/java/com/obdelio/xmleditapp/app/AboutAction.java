/*
 * Shows the about box with heap usage and the locations and platform details the application runs
 * with. It forces garbage collection, then measures used, total and maximum heap in megabytes and
 * formats them into a localized message. It builds an HTML body listing configuration, catalog and
 * dictionary locations, followed by Java runtime, VM and OS system properties. The year and logo
 * are computed on the first call and kept in fields. Both texts go through
 * CommonDialog.createHTMLContent into a plain JOptionPane dialog.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * A {@code LengthyAction} which displays the about box: version, memory
 * usage, configuration, catalog and dictionary locations and platform
 * information.
 */
public class AboutAction extends LengthyAction
{
	public AboutAction(App app)
	{
		super(app);
	}

	protected boolean init()
	{
		return true;
	}

	protected void exec()
	{
		Runtime runtime = Runtime.getRuntime();

		// Explicitly invoke the garbage collector before measuring memory.
		runtime.gc();
		// Running finalization between two collections lets objects released by finalizers be
		// reclaimed by the second collection, so the measured figure is lower and steadier.
		runtime.runFinalization();
		runtime.gc();

		long bytes = runtime.totalMemory();
		// Used memory is allocated heap minus its free part; for example, 64 MB total with 20 MB
		// free gives 44 MB.
		long usedMemory = bytes - runtime.freeMemory();
		long maxMemory = runtime.maxMemory();

		String okLabel = Msg.msg("about");

		// Remove terminal "..."
		okLabel = DialogUtil.buttonLabel(okLabel);
		if (okLabel.endsWith("..."))
			okLabel = okLabel.substring(0, okLabel.length()-3);

		// The year and the logo are filled in together, so a null year also means the logo has not
		// been loaded.
		if (year == null) {
			// Year of the fixed release timestamp.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(1112614365416L);
			year = Integer.toString(cal.get(Calendar.YEAR));

			logo = new ImageIcon(ImageResource.get(App.class, "logo.gif"));
		}

		// Integer division truncates, so 1.9 MB is shown as 1.
		String message = Msg.msg("aboutXXE",
			"ObdeLio XML Editor Standard Edition V2.9p1", year,
			new Long(usedMemory / MEGABYTE),
			new Long(bytes / MEGABYTE),
			new Long(maxMemory / MEGABYTE));

		StringBuffer buffer = new StringBuffer();
		buffer.append("<html><body>\n");

		appendHead(Msg.msg("about.configurations"), buffer);
		appendList(app.getConfigurationLocations(), buffer);

		appendHead(Msg.msg("about.catalogs"), buffer);
		appendList(app.getCatalogLocations(), buffer);

		appendHead(Msg.msg("about.dictionaries"), buffer);
		appendList(app.getDictionaryLocations(), buffer);

		appendHead(Msg.msg("about.java"), buffer);

		ArrayList list = new ArrayList();
		StringBuffer buf = new StringBuffer();
		// "-" ends a line of property values.
		String[] sysProps = {
			"java.runtime.name",
			"java.version",
			"-",
			"java.vm.name",
			"java.vm.version",
			"-",
			"os.name",
			"os.version",
			"os.arch",
			"-"
		};

		// Values are joined by spaces until a "-" flushes them as one list line; for example,
		// "java.runtime.name java.version" becomes a single item. A "-" with an empty buffer adds
		// nothing, and a missing property shows as its name followed by "???".
		for (int i = 0; i < sysProps.length; ++i) {
			String pname = sysProps[i];
			if ("-".equals(pname)) {
				if (buf.length() > 0) {
					list.add(buf.toString());
					buf = new StringBuffer();
				}
			} else {
				String value = System.getProperty(pname);
				if (value == null) {
					value = pname + "???";
				}
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(value);
			}
		}

		appendList(list.toArray(new String[0]), buffer);

		buffer.append("</body></html>");
		String text = buffer.toString();

		Object[] content = CommonDialog.createHTMLContent(
			message, text, 500, 300);

		JOptionPane.showMessageDialog(app.getFrame(),
			content, okLabel, JOptionPane.PLAIN_MESSAGE, logo);
	}

	private final static void appendHead(String head, StringBuffer buffer)
	{
		buffer.append("<h3>");
		buffer.append(XMLUtil.escapeXML(head));
		buffer.append("</h3>\n");
	}

	/**
	 * An absent or empty array still yields an empty paragraph, so every heading is followed by a
	 * block. URLs are rendered with URLUtil.toLabel and other items with toString, and every item
	 * is XML-escaped.
	 */
	private final static void appendList(Object[] items, StringBuffer buffer)
	{
		if (items == null || items.length == 0) {
			buffer.append("<p></p>\n");
			return;
		}

		buffer.append("<ul>\n");

		for (int i = 0; i < items.length; ++i) {
			Object obj = items[i];

			String item;

			if (items[i] instanceof URL) {
				URL url = (URL) obj;
				item = URLUtil.toLabel(url);
			} else {
				item = obj.toString();
			}

			buffer.append("<li>");
			buffer.append(XMLUtil.escapeXML(item));
			buffer.append("</li>\n");
		}

		buffer.append("</ul>\n");
	}

	/**
	 * The enabled state of this action is never changed here.
	 */
	public void updateEnabled() {}

	// ------------------------------------------------------------------

	private String year;
	private ImageIcon logo;

	/**
	 * Divisor that turns byte counts into whole megabytes.
	 */
	private static final long MEGABYTE = 1024 * 1024;
}
