/*
 * Lets the user edit the options that a configuration's preprocessing commands pass to
 * PreProcess.process, and saves the edits as customized properties. init collects the qualifying
 * process commands, builds their current options from the command arguments plus any system
 * properties, and shows them in a PreprocessingOptionsEditor. exec then writes the changed,
 * unlocked options under the configuration-prefixed property names, both into the configuration's
 * property element and into the System properties, and stores the configuration. exec relies on
 * activeConfig, customPrefix and entries, which a successful init sets; cleanUp clears them on
 * every exit path except success, which exec clears itself.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.part.CustomizeConfigAction;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class PreprocessingOptions
	extends CustomizeConfigAction implements Command
{
	public PreprocessingOptions()
	{
	}

	private CustomizableConfig activeConfig;
	/**
	 * The configuration name followed by a dot: for a configuration named X and an entry propName
	 * p, the customized options live in property X.p.
	 */
	private String customPrefix;
	private Entry[] entries;
	/**
	 * Not reset by cleanUp, so the dialog reopens on the tab the user last viewed, even after a
	 * cancel.
	 */
	private String lastSelectedLabel;

	/**
	 * Returns false when there is no customizable configuration, when no qualifying entry exists,
	 * or when the dialog returns null, which happens on Cancel and also on OK with nothing
	 * changed.
	 */
	protected boolean init()
	{
		activeConfig = getActiveCustomizableConfig(/*canCreate*/true);
		if (activeConfig == null) {
			return false;
		}
		assert activeConfig.isRealized();

		Configuration originalConfig = activeConfig.getOriginalConfig();

		String configName = originalConfig.getName();
		customPrefix = configName + '.';
		entries = loadEntries(originalConfig);

		if (entries == null) {
			Alert.showError(app.getHostComponent(),
				Msg.msg("PO.noPreprocessingOptions"));
			cleanUp();
			return false;
		}

		PreprocessingOptionsEditor dialog =
			new PreprocessingOptionsEditor(app.getHostComponent(),
				getDialogTitle());

		// The three parallel arrays keep the entry order, so index i in the dialog result maps
		// back to entries[i].
		int nbOptions = entries.length;
		PreProcessOptions[] optionsList = new PreProcessOptions[nbOptions];
		int[] lockMasks = new int[nbOptions];
		String[] labels = new String[nbOptions];

		for (int i = 0; i < nbOptions; ++i) {
			Entry entry = entries[i];
			optionsList[i] = entry.editedOptions;
			lockMasks[i] = entry.locks;
			labels[i] = entry.label;
		}

		optionsList = dialog.edit(optionsList, lockMasks, labels,
			lastSelectedLabel);

		// Read before the null test so the selection is remembered even when the user cancels.
		lastSelectedLabel = dialog.getSelectedLabel();

		if (optionsList == null) {
			cleanUp();
			return false;
		}

		for (int i = 0; i < nbOptions; ++i) {
			entries[i].editedOptions = optionsList[i];
		}

		return true;
	}

	private void cleanUp()
	{
		activeConfig = null;
		customPrefix = null;
		entries = null;
	}

	/**
	 * Returns null instead of an empty array when nothing qualifies, and init treats null as "no
	 * preprocessing options".
	 */
	private Entry[] loadEntries(Configuration config)
	{
		ArrayList entryList = new ArrayList();

		CommandInfo commandInfo = (CommandInfo)config.get("command");

		if (commandInfo != null) {
			CommandInfo.Entry[] commandEntries = commandInfo.getEntries();

			for (CommandInfo.Entry commandEntry : commandEntries) {
				ProcessCommand processCommand = commandEntry.processCommand;

				if (processCommand != null) {
					ProcessCommandItem[] items = processCommand.getItems();

					// One Entry per process command; a later PreProcess invoke or labelled
					// transform item in the same command overwrites what an earlier one set.
					Entry entry = new Entry();

					for (ProcessCommandItem item : items) {
						if (item instanceof InvokeItem) {
							initEntry((InvokeItem)item, entry);
						} else if (item instanceof TransformItem) {
							TransformItem.Info transformInfo =
								((TransformItem)item).getInfo();

							if (transformInfo != null) {
								entry.label = transformInfo.label;
							}
						}
					}

					// Commands that lack the -options property name, parsable arguments or a
					// transform label are skipped.
					if (entry.propName != null &&
					    entry.originalOptions != null &&
					    entry.label != null) {
						entryList.add(entry);
					}
				}
			}
		}

		// Fetch original, predefined and customized options.
		for (Iterator i = entryList.iterator(); i.hasNext(); ) {
			Entry entry = (Entry)i.next();

			// A copy, so originalOptions stays the baseline that exec compares against.
			entry.editedOptions = entry.originalOptions.copy();

			// By default, these options can be edited, but are not part of the
			// Configuration.
			entry.locks = 16;

			// Predefined options are read from the bare property name, and customized ones from
			// the prefixed name.
			String propValue = System.getProperty(entry.propName);
			if (propValue != null) {
				// addOptions returns false for a value that splits into no arguments, so a blank
				// predefined value does not lock the entry.
				if (addOptions(propValue, entry.editedOptions)) {
					// Predefined options lock this entry.

					entry.locks = -1;	// locked
				}
			}

			// Customized options are applied last.
			String customPropValue =
				System.getProperty(customPrefix + entry.propName);
			if (customPropValue != null) {
				addOptions(customPropValue, entry.editedOptions);
			}
		}

		int nbEntries = entryList.size();

		Entry[] array;

		if (nbEntries == 0) {
			array = null;
		} else {
			array = new Entry[nbEntries];
			entryList.toArray(array);

			if (nbEntries > 1) {
				// Sort entries by label.
				Arrays.sort(array);
			}
		}

		return array;
	}

	/**
	 * Ignores any invoke item whose method is not PreProcess.process. propName comes from the
	 * argument after the first -options, and originalOptions from parsing the whole argument list.
	 * With null arguments neither is set, so loadEntries drops the entry.
	 */
	private static final void initEntry(InvokeItem item, Entry entry)
	{
		if (!"com.obdelio.xmleditext.dita.PreProcess.process".equals(
		                                                item.getMethodName())) {
			return;
		}

		String[] args = item.getArguments();

		if (args != null) {
			for (int i = 0; i < args.length; ++i) {
				if ("-options".equals(args[i])) {
					if (i + 1 < args.length) {
						// The pre-increment consumes the value so the loop cannot read it as an
						// option.
						entry.propName = args[++i].trim();
						if (entry.propName.length() == 0) {
							// Impossible.
							entry.propName = null;
						}
					}
					// Stops at the first -options even when it has no value, leaving propName
					// null.
					break;
				}
			}

			entry.originalOptions = new PreProcessOptions();

			if (!entry.originalOptions.parse(args, /*request*/null)) {
				// Impossible.

				entry.originalOptions = null;
			}
		}
	}

	// Add options contained in argString to options.
	private static final boolean addOptions(String argString,
		PreProcessOptions options)
	{
		// Parsing applies the arguments onto options in place, so values parsed later override
		// those parsed earlier. The parse result is not checked.
		String[] args = StringUtil.splitArguments(argString);

		if (args.length == 0) {
			return false;
		}

		options.parse(args, /*request*/null);

		return true;
	}

	protected void exec()
	{
		// For each entry, this contains
		// 1) null if the options are unchanged or locked
		// 2) otherwise, the edited preprocessing options.
		String[] newOptions = new String[entries.length];

		for (int i = 0, n = entries.length; i < n; ++i) {
			Entry entry = entries[i];

			// Unchanged entries get null here, so later on any earlier customization is deleted.
			// Locked entries also get null.
			if (!entry.editedOptions.equals(entry.originalOptions) && // changed
			    entry.locks != -1) // not locked
			{
				String options = entry.editedOptions.toString();
				newOptions[i] = options;
			}
		}

		// Keyed by property name, so properties that these entries do not manage are kept
		// unchanged.
		HashMap configProps = new HashMap();
		PropertyInfo configPropertyInfo =
			(PropertyInfo)activeConfig.get("property");

		if (configPropertyInfo != null) {
			PropertyInfo.Entry[] configPropertyEntries =
				configPropertyInfo.getEntries();

			for (PropertyInfo.Entry configPropertyEntry :
			     configPropertyEntries) {
				configProps.put(configPropertyEntry.name, configPropertyEntry);
			}
		}

		Properties systemProperties = System.getProperties();

		for (int i = 0, n = entries.length; i < n; ++i) {
			Entry entry = entries[i];

			String name = customPrefix + entry.propName;
			String value = newOptions[i];

			// A null value removes the prefixed property from both places, so editing options back
			// to the original deletes the customization.
			if (value == null) {
				configProps.remove(name);
				systemProperties.remove(name);
			} else {
				PropertyInfo.Entry configPropEntry =
					new PropertyInfo.Entry(name, value);
				configProps.put(name, configPropEntry);

				systemProperties.setProperty(name, value);
			}
		}

		int nbConfigProps = configProps.size();

		// With no properties left, the whole property element is removed rather than stored empty.
		if (nbConfigProps == 0) {
			activeConfig.remove("property");
		} else {
			PropertyInfo.Entry[] configPropEntries =
				new PropertyInfo.Entry[nbConfigProps];
			configProps.values().toArray(configPropEntries);

			activeConfig.replace(new PropertyInfo(configPropEntries));
		}

		// Stored only after both the configuration and the System properties have been updated.
		app.storeCustomizedConfiguration(activeConfig);

		cleanUp();
	}

	public void updateEnabled()
	{
		setEnabled(getActiveCustomizableConfig(/*canCreate*/true) != null);
	}

	// ---------------------------------------------------------------------
	// Implementation of the xmledit.gadget.Command interface.
	// ---------------------------------------------------------------------

	public boolean prepareCommand(Gadget gadget, String name, int modifiers,
		int dataType)
	{
		return false;
	}

	public Object executeCommand(Gadget gadget, String name, int modifiers,
		int dataType)
	{
		return null;
	}

	// ---------------------------------------------------------------------
	// Entry
	// ---------------------------------------------------------------------

	private static final class Entry implements Comparable<Entry>
	{
		public String label;
		public String propName;
		public PreProcessOptions originalOptions;
		public PreProcessOptions editedOptions;	// editable
		public int locks;	// editable

		public Entry()
		{
		}

		/**
		 * Labels are never null here because loadEntries keeps only labelled entries. The ordering
		 * is case-sensitive String order.
		 */
		public int compareTo(Entry other)
		{
			return label.compareTo(other.label);
		}
	}
}
