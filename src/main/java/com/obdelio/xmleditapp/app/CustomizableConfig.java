/*
 * Holds a configuration that can be loaded lazily and customized per user. An instance is built
 * either from one entry of a detectors file, holding only its detect rule, or from an already
 * loaded Configuration. realize loads the full configuration from its URL if needed, keeps it as
 * originalConfig, works on copies of its Infos, and merges the user's customization file into this
 * instance. saveCustomization must come after realize: it compares each section with
 * originalConfig and writes only entries that are not the same object as an original one. The
 * static loadDetectors and saveDetectors read and write the detectors file that the first
 * constructor's arguments come from.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.Info;
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.TemplateInfo;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CachePreference;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.LazyConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class CustomizableConfig extends LazyConfig {
	/**
	 * Set at the very start of realize, before any loading, so a failed load is not retried and
	 * isRealized reports true even after a failure.
	 */
	private boolean realized;

	/**
	 * Baseline that saveCustomization compares against. It is null for a detector-built instance
	 * until realize loads it, and stays null if that load fails.
	 */
	private Configuration originalConfig;

	/**
	 * Used by doLoadDetectors for each entry of the detectors file; until realize runs, the detect
	 * Info is the only Info this configuration holds.
	 */
	public CustomizableConfig(String name, URL url, String MIMEType,
			Icon icon, Location iconLocation,
			String[] extensions, DetectInfo detect)
	{
		this.name = name;
		this.url = url;
		this.mimeType = MIMEType;
		this.icon = icon;
		this.iconLocation = iconLocation;
		this.extensions = extensions;

		typeToInfo.put(detect.getKey(), detect);
	}

	/**
	 * Wraps a configuration that is already loaded; because originalConfig is set here, realize
	 * skips loading and goes straight to the user customization.
	 */
	public CustomizableConfig(Configuration config) {
		originalConfig = config;
		deepCopy(originalConfig);
	}

	/**
	 * Scalar properties are taken as returned, while each Info is stored as the result of its
	 * copy(), so this instance's Infos and originalConfig's Infos are separate objects.
	 */
	private void deepCopy(Configuration config) {
		name = config.getName(); // can be null
		url = config.getURL();
		mimeType = config.getMIMEType();
		icon = config.getIcon();
		iconLocation = config.getIconLocation();
		extensions = config.getExtensions();
		
		// A deep copy of every Info stored in typeToInfo.

		Info[] infos = config.getAll();
		for (Info info : infos) {
			info = info.copy();
			// The copy is keyed by its own key, so it takes the place of any Info put earlier
			// under that key, such as the detect Info from the detector constructor.
			typeToInfo.put(info.getKey(), info);
		}
	}

	@Override
	public void realize(App app) {
		if (realized) {
			return;
		}
		realized = true;

		// Only a detector-built instance reaches the loading branch; the status message shown here
		// is cleared again once loading ends.
		if (originalConfig == null) {
			showStatus(app,
					Msg.msg("finishLoadingConfig", name, URLUtil.toLabel(url)),
					false);

			Loader loader = new Loader();
			InitErrors errors = new InitErrors(
					InitErrors.sectionTitle("configErrors"));

			try {
				originalConfig = loader.loadTranslated(url);
			} catch (Exception e) {
				errors.add(url, Msg.msg("cannotFinishLoadingConfig",
						name, URLUtil.toLabel(url), reason(e)));
			}

			showStatus(app, "", true);

			LoadError[] loadErrors = loader.getErrors();

			// Any loader error discards the result even when loadTranslated returned a
			// configuration, so a partially loaded configuration is never used.
			if (loadErrors.length > 0) {
				for (LoadError loadError : loadErrors) {
					errors.add(url, loadError.getMessageWithLocation());
				}
				originalConfig = null;
			}

			if (originalConfig == null) {
				showErrors(app, errors);

				if (app != null) {
					// Clear the quick start cache.
					CachePreference cachePrefs = app.
						getCachePreference("quickStartCache");

					if (cachePrefs != null) {
						cachePrefs.clear();
					}
				}
			} else {
				// Overwrites name, url, MIME type, icon and extensions with the loaded values, and
				// replaces the detector's detect Info with the loaded one.
				deepCopy(originalConfig);
			}
		}

		// Reached after a failed load; there is then no baseline, so no customization is loaded.
		if (originalConfig == null) {
			return;
		}

		// Load user Customization.

		File customizations = getCustomizationFile(app);

		// A missing file means the user has customized nothing. The customization is loaded into
		// this instance, not into originalConfig, so originalConfig stays the unmodified baseline.
		if (customizations != null && customizations.isFile()) {
			InitErrors errors = new InitErrors(
					InitErrors.sectionTitle("configErrors"));

			// Errors are shown only when loadCustomization returns false, that is when loading the
			// file threw.
			if (!loadCustomization(customizations, this, errors)) {
				showErrors(app, errors);
			}
		}
	}

	/**
	 * With no App the message goes to standard error, and clearAfter has no effect.
	 */
	private static void showStatus(App app, String msg, boolean clearAfter) {
		if (app != null) {
			app.showStatus(msg, clearAfter);
		} else {
			System.err.println(msg);
		}
	}

	/**
	 * SAX parse errors are formatted by DocumentLoader; every other exception falls back to
	 * ThrowableUtil.reason.
	 */
	private static String reason(Exception e) {
		if (e instanceof SAXParseException) {
			return DocumentLoader.format((SAXParseException) e);
		}
		return ThrowableUtil.reason(e);
	}

	/**
	 * An empty error list shows nothing; without an App the dialog gets no host component.
	 */
	private static void showErrors(App app, InitErrors errors) {
		if (errors.isEmpty()) {
			return;
		}

		InitErrors.showAll(app != null ? app.getHostComponent() : null, errors);
	}

	/**
	 * Only a StandAloneApp supplies a per-user file, located by the configuration name. Any other
	 * App, or null, gives null, which disables both loading and saving customizations. The file's
	 * parent directory is what doSaveCustomization deletes when nothing is customized.
	 */
	private File getCustomizationFile(App app) {
		File file = null;

		if (app != null && app instanceof StandAloneApp) {
			file = ((StandAloneApp) app).getUserPreferencesFile(
					"custom", name, "custom.incl");
		}

		return file;
	}

	/**
	 * Parses the file and loads it into config. It returns true only if parsing and loading did
	 * not throw. Both the exception and any collected LoadErrors are recorded against the file's
	 * URL.
	 */
	private static boolean loadCustomization(File file, Configuration config,
			InitErrors errors)
	{
		boolean ok = false;

		DocumentLoader loader = Loader.createDocumentLoader();

		LoadContext context = new LoadContext(config, null);
		ArrayList<LoadError> userErrors = new ArrayList<LoadError>();

		URL systemId = FileUtil.fileToURL(file);

		try {
			config.load(loader.load(file), context, userErrors);
			ok = true;
		} catch (Exception e) {
			errors.add(systemId, Msg.msg(
					"cannotLoadConfigCustomization",
					config.getName(), file, reason(e)));
		}

		for (LoadError userError : userErrors) {
			errors.add(systemId, userError.getMessageWithLocation());
		}

		return ok;
	}

	@Override
	public boolean isRealized() {
		return realized;
	}

	public Configuration getOriginalConfig() {
		return originalConfig;
	}

	/**
	 * Returns false without a dialog when there is no customization file. Otherwise it returns
	 * true on success, or shows an error dialog and returns false; saving before realize fails the
	 * same way, through the IllegalStateException below.
	 */
	public boolean saveCustomization(App app) {
		File file = getCustomizationFile(app);

		if (file == null) {
			return false;
		}

		showStatus(app,
				Msg.msg("savingConfigCustomization", name),
				false);
		
		boolean ok = true;
		String errorMsg = null;

		try {
			doSaveCustomization(app, file);
			
			showStatus(app, 
					Msg.msg("configCustomizationSaved", name),
					true);
		} catch (Exception e) {
			showStatus(app, "", true);
			errorMsg = ThrowableUtil.reason(e);
			ok = false;
		}

		if (errorMsg != null) {
			showError(app,
					Msg.msg("cannotSaveConfigCustomization", name, errorMsg));
		}
		
		return ok;
	}

	private static void showError(App app, String msg) {
		Alert.showError(app != null ? app.getHostComponent() : null, msg);
	}

	private void doSaveCustomization(App app, File file) throws IOException {
		if (!realized) {
			throw new IllegalStateException(
					"configuration '" + name + "' is not realized");
		}

		// Starts empty; each set call below adds a section only when it found something that
		// differs from originalConfig.
		Configuration custom = new Configuration();

		setPropertyInfo(originalConfig, this, custom);
		setInclusionSchemeInfo(originalConfig, this, custom);
		setWindowLayoutInfo(originalConfig, this, custom);
		setCssInfo(originalConfig, this, custom);
		setTemplateInfo(originalConfig, this, custom);
		setElementTemplateInfo(originalConfig, this, custom);
		setBindingInfo(originalConfig, this, custom);
		setCommandInfo(originalConfig, this, custom);
		setParameterGroupInfo(originalConfig, this, custom);

		File dir = file.getParentFile();

		// When nothing differs, the whole per-configuration directory is deleted, not just the
		// file, so a later realize finds no customization.
		if (custom.isEmpty()) {
			if (dir.exists()) {
				FileUtil.deleteFileOrDir(dir);
			}
		} else {
			if (!dir.isDirectory()) {
				FileUtil.checkedMkdir(dir);
			}

			// Prefix preferences are borrowed from the active document when there is one;
			// otherwise they stay null.
			PrefixEntry[] prefixPrefs = null;
			if (app != null) {
				Document document = app.getActiveDocument();
				if (document != null) {
					prefixPrefs = document.getPrefixPreferences(false);
				}
			}

			// The saved configuration's URL is set to the file it is written to.
			custom.setURL(FileUtil.fileToURL(file));
			custom.save(prefixPrefs, "UTF-8", file);
		}
	}

	/**
	 * A property is saved only if its entry object is not one of the original entries; it is saved
	 * by name and value. Properties removed from this configuration leave no trace. Example:
	 * original entries a and b, current entries a and a new object b2: only b2's name and value
	 * are written.
	 */
	private static void setPropertyInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		PropertyInfo originalInfo = (PropertyInfo)
			originalConfig.get("property");
		PropertyInfo info = (PropertyInfo)
			config.get("property");

		PropertyInfo customInfo = new PropertyInfo();

		PropertyInfo.Entry[] originalEntries = (originalInfo == null) ?
			PropertyInfo.NO_ENTRIES : originalInfo.getEntries();
		PropertyInfo.Entry[] entries = (info == null) ?
			PropertyInfo.NO_ENTRIES : info.getEntries();

		for (PropertyInfo.Entry entry : entries) {
			boolean custom_ = true;

			for (PropertyInfo.Entry originalEntry : originalEntries) {
				if (sameProperty(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customInfo.put(entry.name, entry.value);
			}	
		}

		if (customInfo.size() > 0) {
			custom.replace(customInfo);
		}
	}

	private static boolean sameProperty(PropertyInfo.Entry a,
			PropertyInfo.Entry b)
	{
		// Compares by identity, so an entry with an equal name and value that is a different
		// object still counts as customized.
		return a == b;
	}

	private static void setInclusionSchemeInfo(Configuration originalConfig, 
			Configuration config,
			Configuration custom)
	{
		InclusionSchemeInfo originalInfo = (InclusionSchemeInfo)
			originalConfig.get("inclusionScheme");
		InclusionSchemeInfo info = (InclusionSchemeInfo)
			config.get("inclusionScheme");

		InclusionSchemeInfo.Entry[] originalEntries = (originalInfo == null) ?
			InclusionSchemeInfo.NO_ENTRIES : originalInfo.getEntries();
		InclusionSchemeInfo.Entry[] entries = (info == null) ?
			InclusionSchemeInfo.NO_ENTRIES : info.getEntries();

		ArrayList<InclusionSchemeInfo.Entry> customEntries =
			new ArrayList<InclusionSchemeInfo.Entry>();

		for (InclusionSchemeInfo.Entry entry : entries) {
			// Entries without a name are skipped in both passes.
			if (entry.name == null) {
				continue;
			}

			boolean custom_ = true;

			for (InclusionSchemeInfo.Entry originalEntry : originalEntries) {
				if (sameInclusionScheme(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		// Second pass: each named original scheme that has no identical object in this
		// configuration is recorded as its name paired with null. Example: original A, B and
		// current A, C give C plus (B's name, null).
		for (InclusionSchemeInfo.Entry originalEntry : originalEntries) {
			if (originalEntry.name == null) {
				continue;
			}

			boolean custom_ = true;

			for (InclusionSchemeInfo.Entry entry : entries) {
				if (sameInclusionScheme(originalEntry, entry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(new InclusionSchemeInfo.Entry(
						originalEntry.name, null));
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new InclusionSchemeInfo(
					customEntries.toArray(InclusionSchemeInfo.NO_ENTRIES)));
		}
	}

	private static boolean sameInclusionScheme(
			InclusionSchemeInfo.Entry a,
			InclusionSchemeInfo.Entry b)
	{
		return a == b;
	}

	private static void setWindowLayoutInfo(Configuration originalConfig, 
			Configuration config,
			Configuration custom)
	{
		WindowLayoutInfo originalInfo = (WindowLayoutInfo)
			originalConfig.get("windowLayout");
		WindowLayoutInfo info = (WindowLayoutInfo)
			config.get("windowLayout");

		// A missing windowLayout falls back to the default layout, so a configuration still at the
		// default saves nothing here.
		WindowLayoutInfo.Pane[] originalPanes = (originalInfo == null) ? 
			defaultPanes(originalConfig) : originalInfo.getPanes();
		WindowLayoutInfo.Pane[] panes = (info == null) ?
			defaultPanes(config) : info.getPanes();

		// When the layouts differ, the complete current pane list is saved, not just the changed
		// panes.
		if (!samePanes(originalPanes, panes)) {
			// We simply replace original pane configuration
			// with new one.
			custom.replace(new WindowLayoutInfo(panes));
		}
	}

	/**
	 * Builds a single CENTER pane of size 1.0, named after the first style sheet's label when
	 * there is one. An empty style sheet array is treated like none.
	 */
	private static WindowLayoutInfo.Pane[] defaultPanes(Configuration config) {
		StyleSheetInfo[] ssInfo = null;

		CssInfo cssInfo = (CssInfo) config.get("css");
		if (cssInfo != null) {
			ssInfo = cssInfo.getStyleSheetInfo();
			if (ssInfo != null && ssInfo.length == 0) {
				ssInfo = null;
			}
		}

		WindowLayoutInfo.Pane[] result = new WindowLayoutInfo.Pane[1];

		if (ssInfo == null) {
			result[0] = new WindowLayoutInfo.Pane(
					WindowLayoutInfo.Position.CENTER, null, 1.0);
		} else {
			result[0] = new WindowLayoutInfo.Pane(WindowLayoutInfo.Position.CENTER,
					ssInfo[0].getLabel(), 1.0);
			result[0].setStyleSheetInfo(ssInfo[0]);
		}

		return result;
	}

	/**
	 * Lengths must match, and each pane of panes1 must match some pane of panes2 in any position.
	 * Example: [CENTER a, LEFT 0.30] and [LEFT 0.305, CENTER a] count as the same.
	 */
	private static final boolean samePanes(WindowLayoutInfo.Pane[] panes1,
			WindowLayoutInfo.Pane[] panes2)
	{
		int len = panes1.length;

		if (len != panes2.length) {
			return false;
		}

		for (int i = 0; i < len; ++i) {
			WindowLayoutInfo.Pane pane1 = panes1[i];
			boolean same = false;

			for (int j = 0; j < len; ++j) {
				if (samePane(pane1, panes2[j])) {
					same = true;
					break;
				}
			}

			if (!same) {
				return false;
			}
		}

		return true;
	}

	private static boolean samePane(WindowLayoutInfo.Pane pane1,
			WindowLayoutInfo.Pane pane2)
	{
		// Panes match if they are the same object, or if they have the same position, the same
		// size unless the position is CENTER, and equal cssName values.
		return pane1 == pane2 ||
			pane1.position == pane2.position &&
			// Pay attention to the fact that the size
			// variable is meaningless in the case of
			// Position.CENTER.
			(pane1.position == WindowLayoutInfo.Position.CENTER ||
			 samePaneSize(pane1.size, pane2.size)) &&
			ObjectUtil.equals(pane1.cssName, pane2.cssName);
	}

	private static final boolean samePaneSize(double size1, double size2) {
		// Tolerance of 0.01: 0.25 and 0.255 count as equal, while 0.25 and 0.27 do not.
		return (Math.abs(size1 - size2) <= 0.01);
	}

	/**
	 * A customized style sheet replaces the original's entry of the same name; the original's own
	 * entries are not saved.
	 */
	private static void setCssInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		CssInfo originalInfo = (CssInfo) originalConfig.get("css");
		CssInfo info = (CssInfo) config.get("css");
		// Without css info there is nothing to save; without original css info, every current
		// entry counts as customized.
		if (info == null) {
			return;
		}

		ArrayList<CssInfo.Entry> customEntries = new ArrayList<CssInfo.Entry>();

		for (CssInfo.Entry entry : info.getEntries()) {
			boolean custom_ = true;

			if (originalInfo != null) {
				for (CssInfo.Entry originalEntry : originalInfo.getEntries()) {
					if (entry == originalEntry) {
						custom_ = false;
						break;
					}
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new CssInfo(
					customEntries.toArray(new CssInfo.Entry[0])));
		}
	}

	private static void setTemplateInfo(Configuration originalConfig, 
			Configuration config,
			Configuration custom)
	{
		// Same identity comparison as for properties: new or replaced templates are saved, and
		// removed ones are not recorded.
		TemplateInfo originalInfo = (TemplateInfo)
			originalConfig.get("template");
		TemplateInfo info = (TemplateInfo)
			config.get("template");

		TemplateInfo.Entry[] originalEntries = (originalInfo == null) ?
			TemplateInfo.NO_ENTRIES : originalInfo.getEntries();
		TemplateInfo.Entry[] entries = (info == null) ?
			TemplateInfo.NO_ENTRIES : info.getEntries();

		ArrayList<TemplateInfo.Entry> customEntries =
			new ArrayList<TemplateInfo.Entry>();

		for (TemplateInfo.Entry entry : entries) {
			boolean custom_ = true;

			for (TemplateInfo.Entry originalEntry : originalEntries) {
				if (sameTemplate(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new TemplateInfo(
					customEntries.toArray(TemplateInfo.NO_ENTRIES)));
		}
	}

	public static boolean sameTemplate(TemplateInfo.Entry a,
			TemplateInfo.Entry b)
	{
		return a == b;
	}

	private static void setElementTemplateInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		ElementTemplateInfo originalInfo = (ElementTemplateInfo)
			originalConfig.get("elementTemplate");
		ElementTemplateInfo info = (ElementTemplateInfo)
			config.get("elementTemplate");

		// A missing section on either side is treated as an empty template list.
		ElementTemplate[] originalEntries = (originalInfo == null) ?
			ElementTemplate.EMPTY_LIST :
			originalInfo.getElementTemplates().getAll();
		ElementTemplate[] entries = (info == null) ?
			ElementTemplate.EMPTY_LIST : 
			info.getElementTemplates().getAll();

		ArrayList<ElementTemplate> customEntries =
			new ArrayList<ElementTemplate>();

		for (ElementTemplate entry : entries) {
			boolean custom_ = true;

			for (ElementTemplate originalEntry : originalEntries) {
				if (sameElementTemplate(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			// The customized templates are gathered into a fresh ElementTemplates, which becomes
			// the saved section.
			ElementTemplates templates = new ElementTemplates();

			for (ElementTemplate entry : customEntries) {
				templates.put(entry);
			}

			custom.replace(new ElementTemplateInfo(templates));
		}
	}

	public static boolean sameElementTemplate(ElementTemplate a,
			ElementTemplate b)
	{
		// Compares the element objects by identity rather than the templates, so a template counts
		// as unchanged when it holds the same element object as an original one, whatever else
		// differs.
		return a.getElement() == b.getElement();
	}

	private static void setBindingInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		// Bindings follow the same rule: only BindingSpecs that are not the same object as an
		// original one are saved.
		BindingInfo originalInfo = (BindingInfo)
			originalConfig.get("binding");
		BindingInfo info = (BindingInfo)
			config.get("binding");

		BindingSpec[] originalEntries = (originalInfo == null) ?
			BindingSpec.EMPTY_LIST : originalInfo.getBindingSpecs();
		BindingSpec[] entries = (info == null) ?
			BindingSpec.EMPTY_LIST : info.getBindingSpecs();

		ArrayList<BindingSpec> customEntries = new ArrayList<BindingSpec>();

		for (BindingSpec entry : entries) {
			boolean custom_ = true;

			for (BindingSpec originalEntry : originalEntries) {
				if (sameBinding(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new BindingInfo(
					customEntries.toArray(BindingSpec.EMPTY_LIST)));
		}
	}

	public static boolean sameBinding(BindingSpec a, BindingSpec b) {
		return a == b;
	}

	private static void setCommandInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		// Commands follow the same identity rule; commands removed from this configuration are not
		// recorded.
		CommandInfo originalInfo = (CommandInfo)
			originalConfig.get("command");
		CommandInfo info = (CommandInfo)
			config.get("command");

		CommandInfo.Entry[] originalEntries = (originalInfo == null) ? 
			CommandInfo.NO_ENTRIES : originalInfo.getEntries();
		CommandInfo.Entry[] entries = (info == null) ? 
			CommandInfo.NO_ENTRIES : info.getEntries();

		ArrayList<CommandInfo.Entry> customEntries =
			new ArrayList<CommandInfo.Entry>();

		for (CommandInfo.Entry entry : entries) {
			boolean custom_ = true;

			for (CommandInfo.Entry originalEntry : originalEntries) {
				if (sameCommand(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new CommandInfo(
					customEntries.toArray(CommandInfo.NO_ENTRIES)));
		}
	}

	private static boolean sameCommand(CommandInfo.Entry a,
			CommandInfo.Entry b)
	{
		return a == b;
	}

	private static void setParameterGroupInfo(Configuration originalConfig,
			Configuration config,
			Configuration custom)
	{
		// Parameter groups are compared by identity like the other sections; an empty result adds
		// nothing to custom.
		ParameterGroupInfo originalInfo = (ParameterGroupInfo)
			originalConfig.get("parameterGroup");
		ParameterGroupInfo info = (ParameterGroupInfo)
			config.get("parameterGroup");

		ParameterGroup[] originalEntries = (originalInfo == null) ?
			ParameterGroup.EMPTY_LIST : originalInfo.getGroups();
		ParameterGroup[] entries = (info == null) ?
			ParameterGroup.EMPTY_LIST : info.getGroups();

		ArrayList<ParameterGroup> customEntries =
			new ArrayList<ParameterGroup>(); 

		for (ParameterGroup entry : entries) {
			boolean custom_ = true;

			for (ParameterGroup originalEntry : originalEntries) {
				if (sameParameterGroup(entry, originalEntry)) {
					custom_ = false;
					break;
				}
			}

			if (custom_) {
				customEntries.add(entry);
			}
		}

		if (customEntries.size() > 0) {
			custom.replace(new ParameterGroupInfo(
					customEntries.toArray(ParameterGroup.EMPTY_LIST)));
		}
	}

	private static boolean sameParameterGroup(ParameterGroup a,
			ParameterGroup b)
	{
		return a == b;
	}

	/**
	 * The app is used without a null check, so it must be non-null. The method returns null when
	 * parsing threw or when any LoadError was collected; problems go only to the debug log, with
	 * no dialog.
	 */
	public static Configuration[] loadDetectors(App app, File detectors) {
		ArrayList<LoadError> loadErrors = new ArrayList<LoadError>();
		Configuration[] result = null;

		try {
			result = doLoadDetectors(app, detectors, loadErrors);
		} catch (Exception e) {
			app.getStatusLog().debug(Msg.msg(
					"cannotLoadFile", detectors, reason(e)));
		}

		// Clears the preloadedConfig status that doLoadDetectors shows for each entry.
		app.showStatus("", true);
	
		if (loadErrors.size() > 0) {
			for (LoadError loadError : loadErrors) {
				app.getStatusLog().debug(Msg.msg("cannotLoadFile",
						detectors, loadError.getMessageWithLocation()));
			}
			result = null;
		}
		
		return result;
	}

	private static Configuration[] doLoadDetectors(App app,
			File detectors,
			List<LoadError> loadErrors)
		throws IOException, SAXException
	{
		Document document = Loader.createDocumentLoader().
			load(detectors);
		LoadContext context = new LoadContext(null, null);

		Element ele = document.getRootElement();
		// Names are compared by reference, here and for the child elements below.
		if (ele.getName() != Name.get(Namespace.CONFIGURATION, "configurations")) {
			LoadError.add(loadErrors, ele, "invalidElement", 
					ele.getName());
			return null;
		}

		// buildDate must be exactly the constant that doSaveDetectors writes. A missing or
		// non-numeric value stays -1 and fails the check.
		long buildDate = -1;
		String value = ele.getAttribute(Name.get("buildDate"));
		if (value != null) {
			try {
				buildDate = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
		if (buildDate != 1445618786071L) {
			LoadError.add(loadErrors, ele, 
					"missingOrInvalidAttribute", "buildDate");
			return null;
		}

		Name detectName = Name.get(
				Namespace.CONFIGURATION, "detect");

		// One slot is reserved for each child element.
		Configuration[] result = new Configuration[ele.getChildElementCount()];
		int count = 0;

		for (Node node=ele.getFirstChild();
			 node!=null; node=node.getNextSibling())
		{
			// Text and other non-element nodes between entries are skipped.
			if (node.getType() != Node.Type.ELEMENT) {
				continue;
			}

			Element child = (Element) node;
			
			if (child.getName() != CONFIGURATION_ELEMENT) {
				// The first bad entry aborts the whole file with null, discarding entries already
				// built.
				LoadError.add(loadErrors, child, 
						"invalidElement", child.getName());
				return null;
			}

			String value2 = child.getAttribute(NAME_ATTRIBUTE);
			// The name is trimmed; a blank name is rejected.
			if (value2 == null || (value2=value2.trim()).length() == 0) {
				LoadError.add(loadErrors, child, 
						"missingOrInvalidAttribute", "name");
				return null;
			}
			String name = value2;

			URL url = null;
			// value is reused from the buildDate check. An empty or malformed URL leaves url null
			// and is reported as an error.
			value = child.getAttribute(PropertyInfo.URL_ATTRIBUTE);
			if (value != null && (value=value.trim()).length() > 0) {
				try {
				    url = URLUtil.createURL(value);
				} catch (MalformedURLException e) {
				}
			}
			if (url == null) {
				LoadError.add(loadErrors, child, 
						"missingOrInvalidAttribute", "url");
				return null;
			}

			String MIMEType = child.getAttribute(MIME_TYPE_ATTRIBUTE);
			// A blank MIME type becomes null.
			if (MIMEType != null && (MIMEType=MIMEType.trim()).length() == 0) {
				MIMEType = null;
			}

			Location iconLocation = null;
			IconResource icon = null;
			// The icon reference is resolved against the configuration URL. If it cannot be
			// resolved or its image does not load, the icon and its location are both dropped
			// without an error.
			value = child.getAnyURIAttribute(
					Configuration.ICON_ATTRIBUTE, null);
			if (value != null && value.length() > 0) {
				try {
					iconLocation = new Location(value, url);
				} catch (MalformedURLException e) {
				}
				if (iconLocation != null) {
				    icon = new IconResource(iconLocation.url);
				    if (icon.image == null) {
						icon = null;
						iconLocation = null;
					}
				}
			}

			String[] extensions = child.
				getListAttribute(EXTENSIONS_ATTRIBUTE, null);
			// An empty extension list is stored as null, matching doSaveDetectors, which omits
			// empty lists.
			if (extensions != null && extensions.length == 0) {
				extensions = null;
			}

			// The detect rule must be the first child element; any later children are ignored.
			Element ele2 = child.getChildElement(0);
			if (ele2 == null || ele2.getName() != detectName) {
				LoadError.add(loadErrors, child, 
						"missingChild", "detect");
				return null;
			}
			DetectInfo detect = new DetectInfo();
			// DetectInfo.load adds its own messages to loadErrors, so the caller sees them.
			if (!detect.load(ele2, context, loadErrors)) {
				return null;
			}

			CustomizableConfig config = new CustomizableConfig(
					name, url, MIMEType, icon, iconLocation,
					extensions, detect);
			result[count++] = config;

			app.showStatus(Msg.msg(
					"preloadedConfig", config.getName()), false);
		}

		return result;
	}
	
	/**
	 * Returns false and writes only a debug log entry when saving fails; the app must be non-null
	 * for that path.
	 */
	public static boolean saveDetectors(App app, Configuration[] configs,
			File detectors)
	{
		boolean result = false;

		try {
			doSaveDetectors(configs, detectors);
			result = true;
		} catch (Exception e) {
			app.getStatusLog().debug(Msg.msg("cannotSaveFile", 
					detectors, ThrowableUtil.reason(e)));
		}

		return result;
	}

	private static void doSaveDetectors(Configuration[] configs, File detectors)
		throws IOException
	{
		Document document = new Document();
		Element ele = new Element(
				Name.get(Namespace.CONFIGURATION, "configurations"));
		// Written so that doLoadDetectors accepts the file when reading it back.
		ele.putAttribute(Name.get("buildDate"), 
				Long.toString(1445618786071L));
		document.appendChild(ele);

		// cfg and xsi are the preferred prefixes for the two namespaces used in the file.
		PrefixEntry[] prefixPrefs = new PrefixEntry[] {
			new PrefixEntry("cfg", Namespace.CONFIGURATION),
			new PrefixEntry("xsi", Namespace.XSI)
		};

		Configuration.NamespaceToPrefixesImpl n2p = 
			new Configuration.NamespaceToPrefixesImpl(prefixPrefs);

		for (Configuration config : configs) {
			String name = config.getName(); // can be null
			URL url = config.getURL(); // can be null
			String MIMEType = config.getMIMEType(); // can be null
			Location iconLocation = config.getIconLocation(); // can be null
			String[] extensions = config.getExtensions(); // can be null
			Info info = config.get("detect");

			// Configurations without a name, URL or detect Info are silently left out of the file.
			if (name == null || url == null || info == null) {
				continue;
			}

			Element ele2 = new Element(CONFIGURATION_ELEMENT);

			ele2.putAttribute(NAME_ATTRIBUTE, name);
			ele2.putAttribute(PropertyInfo.URL_ATTRIBUTE, url.toExternalForm());
			if (MIMEType != null) {
				ele2.putAttribute(MIME_TYPE_ATTRIBUTE, MIMEType);
			}
			if (iconLocation != null) {
				// The icon's systemId is written as is and is resolved against the url attribute
				// when read back.
				ele2.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
			}
			if (extensions != null && extensions.length > 0) {
				// Joined with spaces so that getListAttribute splits them back into an array on
				// load.
				ele2.putAttribute(EXTENSIONS_ATTRIBUTE,
						StringUtil.join(' ', extensions));
			}

			ele.appendChild(ele2);

			// The entry is appended before its detect rule is saved into it.
			info.save(n2p, ele2);
		}

		// The stream is encoded as UTF-8, matching the encoding named in the XML declaration and
		// the writer settings.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					 new FileOutputStream(detectors), "UTF-8"));
		DocumentWriter docWriter = new DocumentWriter(writer);

		docWriter.setEncoding("UTF-8");
		docWriter.setPrefixPreferences(n2p.getPreferredPrefixes());

		try {
			// The declaration and a newline are written directly to the stream, ahead of the
			// document body.
			SaveDocument.writeXMLDeclaration(null, "UTF-8", null, writer);
			writer.write('\n');
			docWriter.write(document);
			docWriter.flush();
		} finally {
			// Closing in finally also closes the file when writing fails partway.
			writer.close();
		}
	}
}
