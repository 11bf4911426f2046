/*
 * Lets the user choose, per conversion command of the active customizable configuration, which
 * XSLT stylesheet and which CSS resource that command uses, and records the choices as system
 * properties in the customized configuration. init builds a sorted list of ConversionStylesheets
 * from the original configuration's "command" element, lets a ConversionStylesheetsEditor edit a
 * copy of it, and returns true only when the user confirmed a change. exec reads activeConfig and
 * both lists, which init leaves set only when it returns true. It pairs edited and original
 * entries by index, rewrites the properties of each changed entry and stores the configuration.
 * cleanUp clears that shared state on every exit path.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.cmd.process.AlternateResource;
import com.obdelio.xmleditapp.cmd.process.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class EditConversionStylesheetsAction extends CustomizeConfigAction
{
    /**
     * Configuration being customized, set by init and read by exec.
     */
    private CustomizableConfig activeConfig;
    /**
     * Maps a configuration name to the index of the stylesheets last shown in the editor; cleanUp
     * leaves it alone, so the choice survives between invocations of the action.
     */
    private HashMap<String,Integer> configToLastSelectedStylesheets =
        new HashMap<String,Integer>(3);
    /**
     * Stylesheets as loaded, kept unchanged so that init and exec can tell which entries the user
     * edited.
     */
    private ConversionStylesheets[] oldStylesheetsList;
    /**
     * Edited copy of oldStylesheetsList; exec compares element i of one list with element i of the
     * other.
     */
    private ConversionStylesheets[] newStylesheetsList;

    public EditConversionStylesheetsAction()
    {}

    /**
     * Returns false, with state released by cleanUp, when there is no stylesheet to edit, when the
     * user cancels, or when the edited list equals the loaded one.
     */
    protected boolean init()
    {
        activeConfig = checkActiveCustomizableConfig();
        if (activeConfig == null)
            return false;

        assert(activeConfig.isRealized());

        Configuration config = activeConfig.getOriginalConfig();
        // A null result means the configuration has no "command" element or no command with a
        // usable transform.
        oldStylesheetsList = loadStylesheetsList(config);
        if (oldStylesheetsList == null)
        {
            Alert.showInfo(app.getHostComponent(),
                Msg.msg("ECSA.noStylesheets", config.getName()));
            cleanUp();
            return false;
        }

        /*
         * Show the last selected stylesheets.
         */
        String configName = config.getName();
        // Null when this configuration has not been edited before, in which case the editor starts
        // at index 0.
        Integer last = configToLastSelectedStylesheets.get(configName);

        ConversionStylesheetsEditor editor = new ConversionStylesheetsEditor(
            app.getHostComponent(), getDialogTitle());

        /*
         * Edit a copy of the stylesheets.
         */
        newStylesheetsList = ConversionStylesheets.copy(oldStylesheetsList);
        boolean ok = editor.editStylesheets(
            newStylesheetsList, last == null ? 0 : last.intValue());

        /*
         * Show the same stylesheets the next time.
         */
        configToLastSelectedStylesheets.put(
            configName, new Integer(editor.getSelectedStylesheetsIndex()));

        // Arrays.equals compares element by element with ConversionStylesheets.equals, so
        // confirming the dialog without changing anything still ends the action here.
        if (!ok || Arrays.equals(newStylesheetsList, oldStylesheetsList))
        {
            cleanUp();
            return false;
        }
        else
            return true;
    }

    /**
     * Builds one ConversionStylesheets per command entry that has a process command, keeping it
     * only if an XSLT was loaded. Entries are keyed by label, so two commands with the same label
     * leave only the one loaded last. Returns null when nothing qualifies.
     */
    private static ConversionStylesheets[] loadStylesheetsList(
        Configuration config)
    {
        CommandInfo ci = (CommandInfo) config.get("command");
        if (ci == null)
            return null;

        HashMap<String,ConversionStylesheets> stylesheets =
            new HashMap<String,ConversionStylesheets>();

        String configName = config.getName();

        for (CommandInfo.Entry entry : ci.getEntries())
        {
            final ProcessCommand cmd = entry.processCommand;
            if (cmd == null)
                continue;

            String cmdName = entry.commandName;
            ConversionStylesheets stylesheet = new ConversionStylesheets();

            for (final ProcessCommandItem item : cmd.getItems())
            {
                // loadXSLT can return without setting xslt, in which case a later TransformItem of
                // the same command is tried.
                if ((item instanceof TransformItem) &&
                    stylesheet.xslt == null)
                {
                    /*
                     * Only the first usable transform item is considered.
                     */
                    loadXSLT((TransformItem) item,
                        configName, cmdName, stylesheet);
                }
                else if ((item instanceof CopyProcessResourcesItem) &&
                    stylesheet.css == null)
                {
                    // CSS is taken from the first CopyProcessResourcesItem that loadCSS accepts;
                    // the others are ignored.
                    loadCSS((CopyProcessResourcesItem) item,
                        configName, cmdName, stylesheet);
                }
            }

            // A command whose transform could not be loaded is dropped even if its CSS was loaded.
            if (stylesheet.xslt != null)
            {
                // loadXSLT sets label and xslt together, so a non-null xslt implies a label.
                assert(stylesheet.label != null);
                stylesheets.put(stylesheet.label, stylesheet);
            }
        }

        int size = stylesheets.size();
        if (size == 0)
            return null;

        ConversionStylesheets[] result = new ConversionStylesheets[size];
        stylesheets.values().toArray(result);
        if (result.length > 1)
            Arrays.sort(result);
        
        return result;
    }

    private static void loadXSLT(
        TransformItem item, String configName, String cmdName,
        ConversionStylesheets stylesheets)
    {
        TransformItem.Info info = item.getInfo();
        if (info == null ||
            info.label == null)
        {
            return;
        }
        
        URL base = item.getConfigurationURL();

        String systemId = item.getStyleSheet(); // may be a relative path
        systemId = toSystemId(systemId, base);
        if (systemId == null)
            return;

        // Property name example: for command cmd, transform index 0 gives "cmd.transform" and
        // index 2 gives "cmd.transform.3".
        String selectPropName = cmdName + ".transform";
        if (item.getTransformIndex() > 0)
            selectPropName += "." + Integer.toString(item.getTransformIndex()+1);
       
        /*
         * Default XSLT.
         */
        ConversionStylesheet defaultXSLT = new ConversionStylesheet(
            Msg.msg("ECSA.defaultStylesheet"), systemId,
            ConversionStylesheet.Origin.DEFAULT);

        String xsltVersion = getXSLTVersion(item);
        // The default's template imports the default stylesheet itself, declaring the item's XSLT
        // version.
        defaultXSLT.setCustomizationTemplate(xsltTemplate(xsltVersion, systemId));

        /*
         * Array of all XSLT.
         */
        HashMap<String,ConversionStylesheet> map =
            new HashMap<String,ConversionStylesheet>();
        // Labels are map keys. addAll never replaces a DEFAULT or ALTERNATE entry, so an alternate
        // sharing the default's label is ignored, while a later CUSTOM or USER entry replaces an
        // earlier one.
        map.put(defaultXSLT.label, defaultXSLT);
        loadAlternateXSLT(info, configName, map, stylesheets);

        int size = map.size();
        ConversionStylesheet[] xslt = new ConversionStylesheet[size];
        map.values().toArray(xslt);
        if (size > 1)
            Arrays.sort(xslt);

        /*
         * Alternate stylesheets get a customization template importing
         * themselves.
         */
        for (int i = 0; i < xslt.length; ++i)
        {
            // Only ALTERNATE entries get a template here, importing their own systemId; CUSTOM,
            // USER and UNKNOWN entries get none.
            if (xslt[i].origin == ConversionStylesheet.Origin.ALTERNATE)
            {
                xslt[i].setCustomizationTemplate(
                    xsltTemplate(xsltVersion, xslt[i].systemId));
            }
        }

        /*
         * The selected XSLT is defined by a system property which takes 
         * precedence over the default XSLT defined by the XML file.
         */
        int selected = 0;

        String selected_systemId = System.getProperty(selectPropName);
        if (selected_systemId != null)
        {
            selected_systemId = selected_systemId.trim();
            if (selected_systemId.length() > 0)
            {
                // The property value is resolved against the item's configuration URL and passed
                // through the same normalization as the listed entries, so equal locations compare
                // equal as strings.
                selected_systemId = toSystemId(selected_systemId, base);
                if (selected_systemId != null)
                {
                    selected = -1;
                    for (int i = 0; i < xslt.length; ++i)
                    {
                        if (selected_systemId.equals(xslt[i].systemId))
                        {
                            selected = i;
                            break;
                        }
                    }

                    if (selected < 0)
                    {
                        /*
                         * Not found: append it as an unknown stylesheet.
                         */
                        selected = size;

                        ConversionStylesheet unknownXSLT = new ConversionStylesheet(
                            Msg.msg("ECSA.unknownStylesheet"), 
                            selected_systemId, ConversionStylesheet.Origin.UNKNOWN);

                        xslt = ArrayUtil.append(
                            xslt, unknownXSLT);
                    }
                }
            }
        }

        stylesheets.label = info.label;
        // Each doc string is the first documentation entry containing the given placeholder token,
        // or null.
        stylesheets.paramsDoc = findDoc(info.documentationList, 
            "%{parameter.name");
        stylesheets.attrSetsDoc = findDoc(info.documentationList, 
            "%{attribute-set.name");
        stylesheets.docBase = base;
        stylesheets.xslt = xslt;
        stylesheets.selectedXSLT = selected;
        stylesheets.selectXSLTPropertyName = selectPropName;
    }

    /**
     * Linear search returning the first entry that contains token; null when docList is null or
     * nothing matches.
     */
    private static String findDoc(String[] docList, String token)
    {
        String result = null;

        if (docList != null)
        {
            for (int i = 0; i < docList.length; ++i)
            {
                if (docList[i].indexOf(token) >= 0)
                {
                    result = docList[i];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Resolves uri through the XML catalogs relative to base; a malformed URL gives null, which
     * every caller treats as an entry to skip.
     */
    private static String toSystemId(String uri, URL base)
    {
        String systemId = null;

        try
        {
            URL u = XMLCatalogs.resolveURI(uri, base);
            systemId = toSystemId(u);
        }
        catch (MalformedURLException e)
        {}

        return systemId;
    }

    /**
     * Rewrites external forms that begin with the resolved location of the xxe-config: scheme back
     * into the short xxe-config: form. That prefix is resolved once and cached in xxeConfigPrefix.
     */
    private static String toSystemId(URL url)
    {
        String systemId = url.toExternalForm();
        if (xxeConfigPrefix == null)
        {
            try
            {
                xxeConfigPrefix = XMLCatalogs.resolveURI(
                    "xxe-config:__any__", null).toExternalForm();

                // What remains is the resolved form of the bare "xxe-config:" prefix.
                xxeConfigPrefix = xxeConfigPrefix.substring(0, 
                    xxeConfigPrefix.length()-7); /*7="__any__".length()*/
            }
            catch (MalformedURLException e)
            {
                // Any non-null value stops the resolution from being retried on later calls.
                xxeConfigPrefix = "???";
            }
        }

        if (systemId.startsWith(xxeConfigPrefix))
        {
            /*
             * Simplify a bit, cosmetics only.
             */
            systemId = "xxe-config:" + systemId.substring(xxeConfigPrefix.length());
        }

        return systemId;
    }

    private static String xxeConfigPrefix;

    /**
     * Returns "1.0" when the item declares no version; otherwise it cuts at the first ';' found
     * after position 0, so "2.0;x" becomes "2.0".
     */
    private static String getXSLTVersion(TransformItem item)
    {
        String version = item.getXSLTVersion();
        if (version == null)
        {
            version = "1.0";
        }
        else
        {
            int semi = version.indexOf(';');
            if (semi > 0)
                version = version.substring(0, semi);
        }

        return version;
    }

    /**
     * Placeholder letters for %{V} and %{B} in XSLT_TEMPLATE, in the same order as the values
     * passed by xsltTemplate.
     */
    private static final char[] XSLT_TEMPLATE_VARS = new char[] { 'V', 'B' };
    private static final String XSLT_TEMPLATE = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" +
        "                version=\"%{V}\">\n" +
        "\n" +
        "  <xsl:import href=\"%{B}\"/>\n" +
        "\n" +
        "  <!-- REDEFINE PARAMETERS AND ATTRIBUTE-SETS HERE -->\n" +
        "\n" +
        "</xsl:stylesheet>\n";

    /**
     * Example: version "2.0" and systemId "s.xsl" give a stylesheet with version="2.0" that
     * imports s.xsl.
     */
    private static String xsltTemplate(String xsltVersion, String systemId)
    {
        return StringUtil.substituteVars(XSLT_TEMPLATE, XSLT_TEMPLATE_VARS,
            new String[] { xsltVersion, systemId });
    }

    /**
     * Adds ALTERNATE entries from the info's list, then CUSTOM entries from the property it names
     * (resolved against that property's ".base" value), then USER entries from the
     * configuration-qualified property, resolved with no base.
     */
    private static void loadAlternateXSLT(
        TransformItem.Info info, String configName,
        Map<String,ConversionStylesheet> stylesheets, // = all stylesheets
        ConversionStylesheets conversionStylesheets)
    {
        if (info.alternateStyleSheetList != null)
        {
            addAll(info.alternateStyleSheetList, 
                ConversionStylesheet.Origin.ALTERNATE, stylesheets);
        }

        if (info.alternateStyleSheetsProperty != null)
        {
            String propName = info.alternateStyleSheetsProperty;

            URL base = getPropertyBase(propName);
            String propValue = System.getProperty(propName);
            if (propValue != null)
            {
                addAll(propValue, base, 
                    ConversionStylesheet.Origin.CUSTOM, stylesheets);
            }

            // Example: configuration "C" and property "P" give the user property "C.P".
            propName = configName + "." + propName;

            propValue = System.getProperty(propName);
            if (propValue != null)
            {
                addAll(propValue, null, 
                    ConversionStylesheet.Origin.USER, stylesheets);
            }
            // Recorded even when the user property is unset, so updateProperties can create it
            // later; it stays null when the info names no property.
            conversionStylesheets.userXSLTPropertyName = propName;
        }
    }

    /**
     * Reads "<propName>.base" as a URL; an absent or malformed value gives null.
     */
    private static URL getPropertyBase(String propName)
    {
        URL result = null;

        String base = System.getProperty(propName + ".base");
        if (base != null)
        {
            try
            {
                result = URLUtil.createURL(base);
            }
            catch (MalformedURLException e)
            {}
        }

        return result;
    }

    /**
     * Works like loadXSLT for a copy-resources item whose resource name is "css". The selection
     * property is "<cmd>.resource.css", and the default and ALTERNATE entries share one template.
     */
    private static void loadCSS(
        CopyProcessResourcesItem item, String configName, String cmdName, 
        ConversionStylesheets stylesheets)
    {
        CopyProcessResourcesItem.Info info = item.getInfo();
        if (info == null)
            return;

        if (!"css".equals(item.getResourceName())) 
            return;

        String selectPropName = cmdName + ".resource.css";

        URL base = item.getConfigurationURL();

        String systemId = item.getSourcePath(); // may be a relative path
        systemId = toSystemId(systemId, base);
        if (systemId == null)
            return;

        /*
         * Default CSS.
         */
        ConversionStylesheet defaultCSS = new ConversionStylesheet(
            Msg.msg("ECSA.defaultStylesheet"), systemId,
            ConversionStylesheet.Origin.DEFAULT);

        // The template imports the raw base name of the item's destination path, prefixed with
        // __stock_, instead of the source stylesheet.
        String template = cssTemplate(item.getDestinationPath());
        defaultCSS.setCustomizationTemplate(template);

        /*
         * Array of all CSS.
         */
        HashMap<String,ConversionStylesheet> map =
            new HashMap<String,ConversionStylesheet>();
        map.put(defaultCSS.label, defaultCSS);
        loadAlternateCSS(info, configName, map, stylesheets);

        int size = map.size();
        ConversionStylesheet[] css = new ConversionStylesheet[size];
        map.values().toArray(css);
        if (size > 1)
            Arrays.sort(css);

        for (int i = 0; i < css.length; ++i)
        {
            // Unlike XSLT alternates, CSS alternates reuse the default's template, since it
            // imports the copied file name rather than each alternate's own location.
            if (css[i].origin == ConversionStylesheet.Origin.ALTERNATE)
                css[i].setCustomizationTemplate(template);
        }
        
        /*
         * The selected CSS is defined by a system property which takes 
         * precedence over the default CSS defined by the XML file.
         */
        int selected = 0;

        String selected_systemId = System.getProperty(selectPropName);
        if (selected_systemId != null)
        {
            selected_systemId = selected_systemId.trim();
            if (selected_systemId.length() > 0)
            {
                selected_systemId = toSystemId(selected_systemId, base);
                if (selected_systemId != null)
                {
                    selected = -1;
                    for (int i = 0; i < css.length; ++i)
                    {
                        if (selected_systemId.equals(css[i].systemId))
                        {
                            selected = i;
                            break;
                        }
                    }

                    if (selected < 0)
                    {
                        // Same indexing as in loadXSLT: the unknown entry is appended at position
                        // size.
                        selected = size;

                        ConversionStylesheet u = new ConversionStylesheet(
                            Msg.msg("ECSA.unknownStylesheet"), 
                            selected_systemId, ConversionStylesheet.Origin.UNKNOWN);

                        css = ArrayUtil.append(css, u);
                    }
                }
            }
        }

        stylesheets.css = css;
        stylesheets.selectedCSS = selected;
        stylesheets.selectCSSPropertyName = selectPropName;
    }

    private static String cssTemplate(String cssDestinationPath)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("@charset \"UTF-8\";\n");
        sb.append("\n");
        sb.append("@import url(__stock_");
        sb.append(URIComponent.getRawBaseName(cssDestinationPath));
        sb.append(");\n");
        sb.append("\n");
        sb.append("/* ADD YOUR STYLES HERE */\n");

        return sb.toString();
    }

    /**
     * Same three-stage merge as loadAlternateXSLT, using the resource list and resource property
     * of the CSS item.
     */
    private static void loadAlternateCSS(
        CopyProcessResourcesItem.Info info, String configName,
        Map<String,ConversionStylesheet> stylesheets, // = all stylesheets
        ConversionStylesheets conversionStylesheets)
    {
        if (info.alternateResourceList != null)
        {
            addAll(info.alternateResourceList, 
                ConversionStylesheet.Origin.ALTERNATE, stylesheets);
        }

        if (info.alternateResourcesProperty != null)
        {
            String propName = info.alternateResourcesProperty;

            URL base = getPropertyBase(propName);
            String propValue = System.getProperty(propName);
            if (propValue != null)
            {
                addAll(propValue, base, 
                    ConversionStylesheet.Origin.CUSTOM, stylesheets);
            }

            propName = configName + "." + propName;

            propValue = System.getProperty(propName);
            if (propValue != null)
            {
                addAll(propValue, null, 
                    ConversionStylesheet.Origin.USER, stylesheets);
            }
            // Stays null when the item names no alternate resources property, so updateProperties
            // later skips unsetting it.
            conversionStylesheets.userCSSPropertyName = propName;
        }
    }

    /**
     * @param origin ALTERNATE.
     */
    private static void addAll(
        AlternateResource[] alternateResourceList, ConversionStylesheet.Origin origin,
        Map<String,ConversionStylesheet> stylesheets)
    {
        for (int i = 0; i < alternateResourceList.length; ++i)
        {
            AlternateResource alt = alternateResourceList[i];
            
            String systemId = toSystemId(alt.url);
            if (systemId == null)
                continue;

            ConversionStylesheet found = stylesheets.get(alt.label);
            // An existing DEFAULT or ALTERNATE entry with the same label wins; CUSTOM or USER
            // entries are overwritten.
            if (found == null ||
                found.origin == ConversionStylesheet.Origin.CUSTOM ||
                found.origin == ConversionStylesheet.Origin.USER)
            {
                stylesheets.put(alt.label, 
                    new ConversionStylesheet(alt.label, systemId, origin));
            }
        }
    }

    /**
     * @param origin CUSTOM, USER.
     */
    private static void addAll(
        String labelAndStylesheets, URL base, ConversionStylesheet.Origin origin,
        Map<String,ConversionStylesheet> stylesheets)
    {
        /*
         * Get rid of blank lines in labelAndStylesheets.
         */
        String[] lines = StringUtil.split(labelAndStylesheets, '\n');
        String[] compactLines = new String[lines.length];
        int size = 0;
        for (int i = 0; i < lines.length; ++i)
        {
            String line = lines[i].trim();
            if (line.length() > 0)
                compactLines[size++] = line;
        }
        // Drops a trailing unpaired line. Example: "A\n\n a.xsl\nB" compacts to three lines, size
        // becomes 2, and only A is added.
        size = 2 * (size / 2); /*just in case.*/

        if (size > 0)
        {
            for (int i = 0; i < size; i += 2)
            {
                String label = compactLines[i];

                // A location that cannot be resolved skips its pair without affecting the pairing
                // of the following lines.
                String systemId = toSystemId(compactLines[i+1], base);
                if (systemId == null)
                    continue;

                ConversionStylesheet found = stylesheets.get(label);
                if (found == null ||
                    found.origin == ConversionStylesheet.Origin.CUSTOM ||
                    found.origin == ConversionStylesheet.Origin.USER)
                {
                    stylesheets.put(label, new ConversionStylesheet(label, systemId, origin));
                }
            }
        }
    }

    /**
     * Does not clear configToLastSelectedStylesheets, which is meant to outlive a single run.
     */
    private void cleanUp()
    {
        activeConfig = null;
        oldStylesheetsList = newStylesheetsList = null;
    }

    /**
     * Entries are matched by index with oldStylesheetsList. Unchanged entries leave their
     * properties untouched.
     */
    protected void exec()
    {
        for (int i = 0, n = newStylesheetsList.length; i < n; ++i)
        {
            ConversionStylesheets newStylesheets = newStylesheetsList[i];
            ConversionStylesheets oldStylesheets = oldStylesheetsList[i];

            if (!newStylesheets.equals(oldStylesheets))
            {
                updateProperties(activeConfig, newStylesheets);
            }
        }

        /*
         * Save the customized configuration.
         */
        app.storeCustomizedConfiguration(activeConfig);

        cleanUp();
    }

    /**
     * Writes USER entries back in the line-pair format that addAll parses, and records the
     * selections. An empty result removes the property instead of storing an empty value.
     */
    private void updateProperties(
        Configuration config, ConversionStylesheets stylesheets)
    {
        /*
         * Property defining user-defined XSLT.
         */
        StringBuilder builder = new StringBuilder();
        for (ConversionStylesheet xslt : stylesheets.xslt)
        {
            if (xslt.origin == ConversionStylesheet.Origin.USER)
            {
                if (builder.length() > 0)
                    builder.append('\n');

                builder.append(xslt.label);
                builder.append('\n');
                builder.append(xslt.systemId);
            }
        }
        if (builder.length() == 0)
            unsetProperty(config, stylesheets.userXSLTPropertyName);
        else
        {
            setProperty(config, stylesheets.userXSLTPropertyName, 
                builder.toString());
        }

        /*
         * Property defining the selected XSLT.
         */
        ConversionStylesheet selected = stylesheets.xslt[stylesheets.selectedXSLT];
        // A DEFAULT selection removes the property, so loadXSLT falls back to index 0. Any other
        // selection stores its systemId, which loadXSLT matches on the next load.
        if (selected.origin == ConversionStylesheet.Origin.DEFAULT)
            unsetProperty(config, stylesheets.selectXSLTPropertyName);
        else
            setProperty(config, stylesheets.selectXSLTPropertyName, selected.systemId);

        /*
         * Property defining user-defined CSS.
         */
        if (stylesheets.css != null)
        {
            builder.setLength(0);
            for (ConversionStylesheet xslt : stylesheets.css)
            {
                if (xslt.origin == ConversionStylesheet.Origin.USER)
                {
                    if (builder.length() > 0)
                        builder.append('\n');

                    builder.append(xslt.label);
                    builder.append('\n');
                    builder.append(xslt.systemId);
                }
            }
            if (builder.length() == 0)
                unsetProperty(config, stylesheets.userCSSPropertyName);
            else
            {
                setProperty(config, stylesheets.userCSSPropertyName, 
                    builder.toString());
            }

            /*
             * Property defining the selected CSS.
             */
            selected = stylesheets.css[stylesheets.selectedCSS];
            if (selected.origin == ConversionStylesheet.Origin.DEFAULT)
                unsetProperty(config, stylesheets.selectCSSPropertyName);
            else
                setProperty(config, stylesheets.selectCSSPropertyName, selected.systemId);
        }
    }

    /**
     * Removes the property from the running JVM and from the configuration's "property" element,
     * dropping the element once it is empty.
     */
    private static void unsetProperty(Configuration config, String name)
    {
        // No user property to unset when the transform names no alternateStylesheets property.
        if (name == null)
            return;

        System.clearProperty(name);

        PropertyInfo pi = (PropertyInfo) config.get("property");
        if (pi != null && pi.remove(name) != null)
        {
            if (pi.size() == 0)
                config.remove("property");
        }
    }

    /**
     * Setting the system property makes the choice effective immediately, and the configuration
     * entry makes it persist when the configuration is stored.
     */
    private static void setProperty(Configuration config, String name, String value)
    {
        System.setProperty(name, value);
        ((PropertyInfo) config.add("property")).put(name, value);
    }
}
