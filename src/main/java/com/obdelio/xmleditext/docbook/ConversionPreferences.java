/*
 * Lets the user choose whether the DocBook conversions use profiling stylesheets and whether HTML
 * output is XHTML, then stores the choice as per-conversion transform properties in the
 * customizable configuration. init finds the command prefix from the original configuration, seeds
 * the dialog from the current HTML transform property and fills the instance fields. exec builds
 * one stylesheet location per Transform, adds or removes the matching properties in the
 * configuration and in the JVM system properties, then saves the customization. exec depends on
 * fields that only a successful init sets, and both paths end by clearing them.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.part.CustomizeConfigAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

// Action permettant de paramètrer la conversion DB vers {HTML, HTML
// monobloc, HTMLHelp, JavaHelp, EclipseHelp, RTF, PS} : utilisation ou non
// des feuilles de style de profilage et bascule entre les feuilles de style
// HTML et XHTML.
public class ConversionPreferences
	extends CustomizeConfigAction
	implements Command
{
	/**
	 * Each constant's toString is the command-name suffix used to build its property name, prefix
	 * + suffix + ".transform". exec relies on declaration order, so new constants must also get a
	 * slot in exec.
	 */
	public enum Transform
	{
		HTML,
		HTML1,
		HTML_HELP,
		JAVA_HELP,
		ECLIPSE_HELP,
		RTF,
		PS;

		public String toString()
		{
			switch (this) {
			case HTML:
				return "toHTML";
			case HTML1:
				return "toHTML1";
			case HTML_HELP:
				return "toHTMLHelp";
			case JAVA_HELP:
				// Unlike the others, this suffix names a first step, so the property is
				// "<prefix>toJavaHelpStep1.transform".
				return "toJavaHelpStep1";
			case ECLIPSE_HELP:
				return "toEclipseHelp";
			case RTF:
				return "toRTF";
			case PS:
				return "toPS";
			default:
				return "???";
			}
		}
	}

	/**
	 * Returns true only when the configuration can be customized and the user confirmed the
	 * dialog. On every false path the fields are cleared. The active configuration,
	 * customizations included, is edited in place; saving it writes what differs from its
	 * original configuration.
	 */
	protected boolean init()
	{
		customConfig = checkActiveCustomizableConfig();
		if (customConfig == null) {
			return false;
		}
		originalConfig = customConfig.getOriginalConfig();

		isDocBook5 = false;
		customPrefix = null;

		options = new ConversionPreferencesDialog.Options();
		boolean firstTime = true;

		String commandPrefix = findCommandPrefix(originalConfig);
		if (commandPrefix != null &&
		    !containsTransformProps(originalConfig, commandPrefix)) {
			String name = originalConfig.getName();
			// Any '5' in the configuration name switches every path to the "docbook5" directory; a
			// name such as "DocBook v5" does.
			isDocBook5 = name.indexOf('5') >= 0;
			// For example, command "db.toHTML" gives "db.", hence property "db.toHTML.transform",
			// the one its transform reads.
			customPrefix = commandPrefix;

			// Read options from customConfig, not from
			// originalConfig.
			initOptions(customConfig, customPrefix, options);
			firstTime = false;
		}

		options = new ConversionPreferencesDialog(
			app.getDialogParent(), getDialogTitle())
			.getOptions(options, firstTime);

		// firstTime is still true when there was no usable prefix or the original configuration
		// already defines transform properties; the dialog is shown anyway, but init then fails.
		if (firstTime || options == null) {
			// Not customizable or cancelled by the user.
			cleanUp();
			return false;
		}

		return true;
	}

	private void cleanUp()
	{
		customConfig = null;
		originalConfig = null;
		customPrefix = null;
		options = null;
	}

	private static final
		String findCommandPrefix(Configuration configuration)
	{
		// Stays null when there is no command info, no entry has a processCommand, or that entry's
		// name has no usable dot.
		String prefix = null;

		CommandInfo info = 
			(CommandInfo) configuration.get("command");
		if (info != null) {
			CommandInfo.Entry[] entries = info.getEntries();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].processCommand != null) {
					String commandName = entries[i].commandName;
					int indexOf = commandName.indexOf('.');
					// The dot must be neither the first nor the last character: "db.toHTML" gives
					// "db.", while ".toHTML" and "db." give no prefix.
					if (indexOf > 0 && indexOf < commandName.length()-1) {
						prefix = commandName.substring(0, indexOf+1);
					}
					// Only the first entry with a processCommand is examined, even when its name
					// yields no prefix.
					break;
				}
			}
		}

		return prefix;
	}

	private static final
		boolean containsTransformProps(Configuration configuration,
					       String prefix)
	{
		PropertyInfo info = 
			(PropertyInfo) configuration.get("property");
		if (info != null) {
			PropertyInfo.Entry[] entries = info.getEntries();
			Transform[] values = Transform.values();
			// True as soon as any one of the seven prefixed transform property names is present.
			for (Transform transform : values) {
				String transformProp = prefix + transform +
					".transform";
				for (int i = 0; i < entries.length; ++i) {
					if (entries[i].name.equals(transformProp)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private static final
		void initOptions(Configuration configuration, String prefix,
				 ConversionPreferencesDialog.Options options)
	{
		PropertyInfo info = 
			(PropertyInfo) configuration.get("property");
		if (info != null) {
			String transformProp = prefix + Transform.HTML +
				".transform";
			PropertyInfo.Entry[] entries = info.getEntries();
			for (int i = 0; i < entries.length; ++i) {
				if (entries[i].name.equals(transformProp)) {
					String value = entries[i].value.toString();
					// indexOf > 0 ignores a match at position 0; for example,
					// "/xsl/xhtml/profile-chunk.xsl" sets both flags.
					options.generateXHTML = 
						value.indexOf("/xhtml/") > 0;
					options.useProfiling = 
						value.indexOf("/profile-") > 0;
					break;
				}
			}
		}
	}

	protected void exec()
	{
		// Indexed by ordinal. A slot left null means that property is removed, so the default
		// stylesheet applies; with neither profiling nor XHTML, all seven slots stay null.
		String[] transforms = new String[Transform.values().length];

		String docbookVersion = (isDocBook5) ? "5" : "";

		if (options.useProfiling) {
			if (options.generateXHTML) {
				transforms[Transform.HTML.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/xhtml/profile-chunk.xsl";
				transforms[Transform.HTML1.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/xhtml/profile-docbook.xsl";
			} else {
				transforms[Transform.HTML.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/html/profile-chunk.xsl";
				transforms[Transform.HTML1.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/html/profile-docbook.xsl";
			}

			transforms[Transform.HTML_HELP.ordinal()] =
				"xxe-config:docbook" + docbookVersion +
				"/xsl/htmlhelp/profile-htmlhelp.xsl";

			transforms[Transform.JAVA_HELP.ordinal()] =
				"xxe-config:docbook" + docbookVersion +
				"/xsl/javahelp/profile-javahelp.xsl";

			transforms[Transform.ECLIPSE_HELP.ordinal()] =
				"xxe-config:docbook" + docbookVersion +
				"/xsl/eclipse/profile-eclipse.xsl";

			// RTF and PS share the profiling FO stylesheet.
			transforms[Transform.RTF.ordinal()] =
				"xxe-config:docbook" + docbookVersion +
				"/xsl/fo/profile-docbook.xsl";

			transforms[Transform.PS.ordinal()] =
				"xxe-config:docbook" + docbookVersion +
				"/xsl/fo/profile-docbook.xsl";
		} else {
			if (options.generateXHTML) {
				transforms[Transform.HTML.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/xhtml/chunk.xsl";
				transforms[Transform.HTML1.ordinal()] =
					"xxe-config:docbook" + docbookVersion +
					"/xsl/xhtml/docbook.xsl";
			}
		}

		URL customConfigURL = customConfig.getURL();

		// Keyed by property name, so putting a transform property replaces any existing entry of
		// that name.
		HashMap entriesByName = new HashMap();
		PropertyInfo info = (PropertyInfo)
			customConfig.get("property");
		if (info != null) {
			PropertyInfo.Entry[] entries = info.getEntries();
			for (int i = 0; i < entries.length; ++i) {
				PropertyInfo.Entry entry = entries[i];
				entriesByName.put(entry.name, entry);
			}
		}

		Properties systemProperties = System.getProperties();

		int i = 0;
		Transform[] values = Transform.values();
		for (Transform transform : values) {
			String transformProp = customPrefix + transform +
				".transform";
			// i advances in step with values(), which returns constants in ordinal order, so it
			// matches the ordinal indexing above.
			String transformValue = transforms[i++];

			if (transformValue == null) {
				entriesByName.remove(transformProp);
				systemProperties.remove(transformProp);
			} else {
				Location location = null;
				// The location is resolved relative to the customized configuration's URL; if the
				// URL is malformed, this property is left exactly as it was.
				try {
					location = new Location(transformValue,
								 customConfigURL);
				} catch (MalformedURLException e) {
				}

				if (location != null) {
					PropertyInfo.Entry entry = 
						new PropertyInfo.Entry(transformProp, location);
					entriesByName.put(transformProp, entry);
		
					// Also published as a system property holding the resolved URL, so the system
					// properties match the configuration.
					systemProperties.setProperty(transformProp,
						location.url.toExternalForm());
				}
			}
		}

		int size = entriesByName.size();
		// When no properties remain, the property section is dropped rather than replaced by an
		// empty one.
		if (size == 0) {
			customConfig.remove("property");
		} else {
			PropertyInfo.Entry[] entries = 
				new PropertyInfo.Entry[size];
			entriesByName.values().toArray(entries);

			customConfig.replace(new PropertyInfo(entries));
		}

		// Saved before cleanUp, since saving needs customConfig.
		customConfig.saveCustomization(app);

		cleanUp();
	}

	//--------------------------------------------------------------------
	// Command.
	//--------------------------------------------------------------------

	public boolean prepareCommand(Gadget gadget, String parameter,
		int x, int y)
	{
		// Always returns false, and executeCommand always returns null.
		return false;
	}

	public Object executeCommand(Gadget gadget, String parameter, int x,
		int y)
	{
		return null;
	}

	//--------------------------------------------------------------------
	// Fields.
	//--------------------------------------------------------------------

	private Configuration originalConfig;
	private CustomizableConfig customConfig;
	private boolean isDocBook5;
	/**
	 * Prefix like "db." that exec concatenates into every property name; it is only non-null after
	 * a successful init.
	 */
	private String customPrefix;
	/**
	 * Dialog result; it is null when the user cancels.
	 */
	private ConversionPreferencesDialog.Options options;
}
