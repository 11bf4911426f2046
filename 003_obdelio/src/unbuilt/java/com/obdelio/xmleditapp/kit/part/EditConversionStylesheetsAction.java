/*
 * Lets the user choose, for each conversion command of the current XML editor configuration, which
 * XSLT (and, when present, CSS) stylesheet is used, and manage user-added stylesheets. init loads
 * the original and custom configurations and builds one ConversionStylesheets set per labeled
 * transform, merging the stock stylesheet, alternates listed in the configuration, and alternates
 * read from JVM system properties. It marks as selected the entry whose system ID matches a
 * selection property, then runs an editor dialog on a copy of the list. exec writes each changed
 * set back both as JVM system properties and as entries of the custom configuration's "property"
 * element, then stores that configuration. cleanUp clears the four instance fields on every exit
 * path of init and at the end of exec.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.cmd.process.CopyProcessResourcesItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.kit.part.ConversionStylesheet.Origin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the
 * EditConversionStylesheetsAction action.
 * This action lets the user
 * customize (alternate, custom, user - see
 * ConversionStylesheet) the list of XSLT and CSS
 * stylesheets used at conversion time.
 * We simply modify the special JVM system properties associated 
 * with Transform and Copy actions.
 */
public final class EditConversionStylesheetsAction
    extends CustomizeConfigAction
{
    /**
     * Loaded in init; stylesheet sets are read from it, and its name keys
     * configToLastSelectedStylesheets.
     */
    private Configuration originalConfig;
    /**
     * Receives every setProperty/unsetProperty change made by apply, and is what exec stores.
     */
    private Configuration customConfig;
    /**
     * Sets as built in init; exec pairs them by index with newStylesheetsList to find which sets
     * were changed.
     */
    private ConversionStylesheets oldStylesheetsList[];
    /**
     * The list handed to the editor dialog; exec reads the user's choices from it.
     */
    private ConversionStylesheets newStylesheetsList[];

    // --------------------------------------------------------------------
    // Stuff to make CustomizeConfigAction simpler.
    // --------------------------------------------------------------------

    @Override
    protected boolean init() {
        // On an I/O failure the reason is shown, the fields are cleared and false is returned, so
        // the action does not go on to apply anything.
        try {
            originalConfig = loadOriginalConfiguration();
            customConfig   = loadCustomConfiguration();
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), 
                            ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        // Null means no command of this configuration produced a labeled XSLT list, so there is
        // nothing to edit.
        oldStylesheetsList = loadStylesheetsList(originalConfig);
        
        if (oldStylesheetsList == null) {
            Alert.showInfo(app.getDialogParent(),
                           Msg.msg("ECSA.noStylesheets", 
                                   originalConfig.getName()));
            cleanUp();
            return false;
        }

        // Last selected stylesheets set for this specific XML editor
        // configuration.
        String configName = originalConfig.getName();
        // Null the first time this configuration is edited through this action instance; the
        // dialog then starts on set 0.
        Integer selectedStylesheetsIndex = 
            (Integer) configToLastSelectedStylesheets.get(configName);

        ConversionStylesheetsEditor editor =
            new ConversionStylesheetsEditor(app.getDialogParent(), 
                                            getDialogTitle());

        // The editor works on newStylesheetsList, while oldStylesheetsList stays the baseline for
        // the comparison below and in exec.
        newStylesheetsList = ConversionStylesheets.copy(oldStylesheetsList);
        
        // ok is the dialog's result; the selected-set index is recorded next whether or not the
        // user confirmed.
        boolean ok = editor.editStylesheets(newStylesheetsList, 
                                            (selectedStylesheetsIndex == null) ?
                                                    0 : 
                                                    selectedStylesheetsIndex.intValue());

        // Remember which stylesheets set is currently selected
        // *within* newStylesheetsList.
        configToLastSelectedStylesheets.put(configName, 
                                            new Integer(editor.getSelectedStylesheetsIndex()));

        // Arrays.equals compares element by element with equals, so a cancelled dialog or an
        // unchanged list returns false and nothing is saved.
        if (!ok || Arrays.equals(newStylesheetsList, oldStylesheetsList)) {
            cleanUp();
            return false;
        }
        
        return true;
    }

    /**
     * Extracts the list of XSL and CSS stylesheets available for
     * customization from a given XML editor configuration.
     *
     * @param configuration an XML editor configuration.
     * @return the list of stylesheets or null if none of the
     * convert command named within the XML editor configuration
     * have any stylesheet available for customization.
     */
    private static ConversionStylesheets[] loadStylesheetsList(Configuration configuration) {
        // Only the configuration's "command" entry is examined; without it no set is built.
        CommandInfo info = (CommandInfo) configuration.get("command");
        // To simplify, assume that "transform" and "copy" actions
        // appear in a command *element*.
        if (info == null) {
            return null;
        }

        // Keyed by transform label: if two commands use the same label, the one put later replaces
        // the earlier.
        HashMap map = new HashMap();
        String configName = configuration.getName();
        URL baseURL = configuration.getURL();

        for (CommandInfo.Entry entry : info.getEntries()) {
            // Entries with no process command have no transform or copy items.
            if (entry.processCommand == null) {
                continue;
            }
            String commandName = entry.commandName;
            ConversionStylesheets stylesheets = new ConversionStylesheets();

            // The null checks keep the first TransformItem that loadXSLT could fill and the first
            // "css" copy item that loadCSS could fill; items that leave the field null let later
            // items be tried.
            for (ProcessCommandItem item : entry.processCommand.getItems()) {
                if (item instanceof TransformItem && stylesheets.xslt == null) {
                    loadXSLT((TransformItem) item, configName, baseURL, 
                             commandName, stylesheets);
                } else if (item instanceof CopyProcessResourcesItem && stylesheets.css == null) {
                    loadCSS((CopyProcessResourcesItem) item, configName, baseURL, 
                            commandName, stylesheets);
                }
            }

            // A command is kept only when it has an XSLT list; a CSS list alone is not enough.
            if (stylesheets.xslt != null) {
                assert(stylesheets.label != null);
                map.put(stylesheets.label, stylesheets);
            }
        }

        // Returning null instead of an empty array lets init treat both cases as "no stylesheets".
        int n = map.size();
        if (n == 0) {
            return null;
        }

        // HashMap order is unspecified, so the sort below gives the dialog a stable order based on
        // ConversionStylesheets' natural ordering.
        ConversionStylesheets[] array = new ConversionStylesheets[n];
        map.values().toArray(array);
        if (array.length > 1) {
            Arrays.sort(array);
        }
        return array;
    }

    /**
     * Fills the XSLT fields of stylesheets from one transform item; returns without touching
     * stylesheets when the item has no info or label, or its stylesheet does not resolve.
     */
    private static void loadXSLT(TransformItem item, 
                                 String configName, URL baseURL, String commandName,
                                 ConversionStylesheets stylesheets)
    {
        TransformItem.Info info = item.getInfo();
        if (info == null || info.label == null) {
            return;
        }
        
        String systemId = toSystemId(item.getStyleSheet(), baseURL);
        if (systemId == null) {
            return;
        }

        // For command "convert", transform index 0 gives "convert.transform" and index 1 gives
        // "convert.transform.2".
        String propertyName = commandName + ".transform";
        if (item.getTransformIndex() > 0) {
            propertyName += "." + Integer.toString(item.getTransformIndex() + 1);
        }

        // Convert stock XSLTs into stylesheets which can be
        // customized.

        ConversionStylesheet stock =
            new ConversionStylesheet(Msg.msg("ECSA.defaultStylesheet"),
                                     systemId, 
                                     Origin.DEFAULT);

        // The version feeds every customization template, so a generated override declares the
        // same XSLT version as the stock stylesheet.
        String defaultXSLTVersion = getXSLTVersion(item);
        stock.setCustomizationTemplate(xsltTemplate(defaultXSLTVersion, systemId));
            
        // Keyed by label; the stock entry uses the localized default label, and addAll never
        // replaces a DEFAULT entry that has the same label.
        HashMap map = new HashMap();
        map.put(stock.label, stock);

        loadAlternateXSLT(info, configName, baseURL, map, stylesheets);

        int n = map.size();
        ConversionStylesheet[] array = new ConversionStylesheet[n];
        map.values().toArray(array);
        if (n > 1) {
            Arrays.sort(array);
        }
        // Only stock and configuration-listed alternates get a template that imports them; CUSTOM
        // and USER entries get none here.
        for (int i = 0; i < array.length; ++i) {
            ConversionStylesheet cs = array[i];
            if (cs.origin == Origin.ALTERNATE) {
                cs.setCustomizationTemplate(xsltTemplate(defaultXSLTVersion, cs.systemId));
            }
        }

        int selected = 0;

        // The selection property holds the system ID of the chosen stylesheet; if it is unset or
        // blank, the stock or first-sorted entry at index 0 stays selected.
        String selectedXSLTPath = System.getProperty(propertyName);
        if (selectedXSLTPath != null && 
            (selectedXSLTPath = selectedXSLTPath.trim()).length() > 0) {
            systemId = toSystemId(selectedXSLTPath, baseURL);

            if (systemId != null) {
                // -1 marks "not found yet"; the search covers only the n entries that came from
                // the map.
                selected = -1;
                for (int i = 0; i < n; ++i) {
                    if (systemId.equals(array[i].systemId)) {
                        selected = i;
                        break;
                    }
                }

                // A selection matching no known entry is appended as an UNKNOWN entry. With n = 3,
                // it lands at index 3 and selected becomes 3.
                if (selected == -1) {
                    // Selected stylesheet not in alternate list:
                    // user overrides specified it.
                    selected = n;
                    array = (ConversionStylesheet[]) ArrayUtil.append(array,
                        new ConversionStylesheet(Msg.msg("ECSA.unknownStylesheet"), 
                                                 systemId, Origin.UNKNOWN)); 
                }
            } 
        }

        stylesheets.label          = info.label;
        // Picks the first documentation string that mentions this placeholder, or null.
        stylesheets.paramsDoc      = findDoc(info.documentationList, "%{parameter.name");
        stylesheets.attrSetsDoc    = findDoc(info.documentationList, "%{attribute-set.name");
        stylesheets.docBase        = baseURL;
        stylesheets.xslt           = array;
        stylesheets.selectedXSLT   = selected;
        stylesheets.selectXSLTPropertyName = propertyName;
    }

    /**
     * Returns the first element containing var as a substring; null when array is null or nothing
     * matches.
     */
    private static String findDoc(String[] array, String var) {
        String s = null;

        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i].indexOf(var) >= 0) {
                    s = array[i];
                    break;
                }
            }
        }

        return s;
    }

    /**
     * Tries to resolve a stylesheet reference into a system ID.
     *
     * @param href stylesheet reference.
     * @param baseURL base URL used to resolve href.
     * @return system ID or null if href cannot be resolved for 
     * some reason.
     */
    private static String toSystemId(String href, URL baseURL) {
        // A MalformedURLException leaves systemId null, which every caller treats as "skip this
        // stylesheet".
        String systemId = null;

        try {
            systemId = XMLCatalogs.resolveURI(href, baseURL).
                toExternalForm();
        } catch (MalformedURLException e) {
        }

        if (systemId != null) {
            // Convert XXE config URLs to standard form.

            if (xxeConfigPrefix == null) {
                try {
                    xxeConfigPrefix = XMLCatalogs.resolveURI("xxe-config:__any__", null).
                        toExternalForm();

                    // Removes the "__any__" suffix, leaving the resolved URL prefix that the
                    // "xxe-config:" scheme maps to.
                    xxeConfigPrefix = xxeConfigPrefix.substring(0, xxeConfigPrefix.length() - 
                                                                "__any__".length());
                } catch (MalformedURLException e) {
                    // Falls back to a placeholder that is non-null, so resolution is not retried
                    // on later calls.
                    xxeConfigPrefix = "???";
                }
            }
            
            // Rewrites a resolved URL such as prefix + "dir/a.xsl" to "xxe-config:dir/a.xsl", so
            // the same stylesheet yields one system ID for the equals comparisons in loadXSLT and
            // loadCSS.
            if (systemId.startsWith(xxeConfigPrefix)) {
                systemId = "xxe-config:" + 
                    systemId.substring(xxeConfigPrefix.length());
            }
        }

        return systemId;
    }
    
    private static String xxeConfigPrefix;

    /**
     * Null gives "1.0"; "2.0;x" gives "2.0". Because k must be greater than 0, a leading ';'
     * leaves the string unchanged.
     */
    private static String getXSLTVersion(TransformItem item) {
        String version = item.getXSLTVersion();
        if (version == null) {
            version = "1.0";
        } else {
            int k = version.indexOf(';');
            if (k > 0) {
                version = version.substring(0, k);
            }
        }
        return version;
    }

    /**
     * Fills %{V} with the version and %{B} with the URL to import, giving a stylesheet that
     * imports the one being customized.
     */
    private static String xsltTemplate(String xsltVersion, String baseURL) {
        return StringUtil.substituteVars(XSLT_TEMPLATE,
                                         XSLT_TEMPLATE_VARS,
                                         new String[] {xsltVersion, baseURL});
    }

    private static final char[] XSLT_TEMPLATE_VARS =
        new char[] {'V', 'B'};
        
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
     * Adds, in this order, configuration-listed ALTERNATE entries, CUSTOM entries from the JVM
     * property, and USER entries from the configuration-specific property. Because addAll replaces
     * only CUSTOM or USER entries, a later USER entry overrides a CUSTOM one with the same label,
     * but never a DEFAULT or ALTERNATE one.
     */
    private static void loadAlternateXSLT(TransformItem.Info info, 
                                          String configName, URL baseURL, 
                                          Map map, ConversionStylesheets stylesheets)
    {
        String alternateStyleSheetsProperty;

        if (info.alternateStyleSheetList != null) {
            // Alternate XSLT stylesheets explicitly listed by the
            // configuration writers.
            addAll(info.alternateStyleSheetList, baseURL, Origin.ALTERNATE, map);
        }

        if (info.alternateStyleSheetsProperty != null) {
            // Alternate XSLT stylesheets referenced by JVM property.

            alternateStyleSheetsProperty = info.alternateStyleSheetsProperty;
            // CUSTOM entries resolve against the URL in "<property>.base", or against no base when
            // that is absent or malformed.
            URL alternateBaseURL = getPropertyBase(alternateStyleSheetsProperty);
            String alternateStyleSheets = System.getProperty(alternateStyleSheetsProperty);

            if (alternateStyleSheets != null) {
                addAll(alternateStyleSheets, alternateBaseURL, Origin.CUSTOM, map);
            }

            // For configuration "Doc" and property "p.alt", the user list lives in "Doc.p.alt"; it
            // is resolved with no base URL.
            String customAlternateStyleSheetsProperty = configName + "." + alternateStyleSheetsProperty;

            String customAlternateStyleSheets = System.getProperty(customAlternateStyleSheetsProperty);
            if (customAlternateStyleSheets != null) {
                addAll(customAlternateStyleSheets, null, Origin.USER, map);
            }

            // Set only when the configuration names an alternates property; apply stores no user
            // entries when this stays null.
            stylesheets.userXSLTPropertyName = customAlternateStyleSheetsProperty;
        }
    }

    /**
     * Reads "<property>.base"; returns null when the property is absent or cannot be turned into a
     * URL.
     */
    private static URL getPropertyBase(String property) {
        String base = System.getProperty(property + ".base");

        URL baseURL = null;
        if (base != null) {
            try {
                baseURL = URLUtil.createURL(base);
            } catch (MalformedURLException e) {
            }
        }

        return baseURL;
    }

    /**
     * Counterpart of loadXSLT for the copy item whose resource name is "css"; it leaves
     * stylesheets.css null in every other case.
     */
    private static void loadCSS(CopyProcessResourcesItem item, 
                                String configName, URL baseURL, 
                                String commandName,
                                ConversionStylesheets stylesheets)
    {
        CopyProcessResourcesItem.Info info = item.getInfo();
        if (info == null) {
            return;
        }

        String resourceName = item.getResourceName();
        if (!"css".equals(resourceName)) {
            return;
        }
        
        String propertyName = commandName + ".resource.css";
        // The stylesheet's own label is set only by loadXSLT.
        String systemId = toSystemId(item.getSourcePath(), baseURL);
        if (systemId == null) {
            return;
        }
        
        // Convert stock CSS into stylesheet which can be customized.

        ConversionStylesheet stock =
            new ConversionStylesheet(Msg.msg("ECSA.defaultStylesheet"),
                                     systemId, 
                                     Origin.DEFAULT);
        // Every customization of this CSS imports the stock file through the name "__stock_"
        // followed by the raw base name of the copy destination.
        String cssTemplate = cssTemplate(item.getDestinationPath());
        stock.setCustomizationTemplate(cssTemplate);
               
        HashMap map = new HashMap();
        map.put(stock.label, stock);

        loadAlternateCSS(info, configName, baseURL, map, stylesheets);

        int n = map.size();
        ConversionStylesheet[] array = new ConversionStylesheet[n];
        map.values().toArray(array);
        if (n > 1) {
            Arrays.sort(array);
        }
        // Configuration-listed alternates share the stock template, because the import target is
        // the same fixed name for all of them.
        for (int i = 0; i < array.length; ++i) {
            ConversionStylesheet cs = array[i];
            if (cs.origin == Origin.ALTERNATE) {
                cs.setCustomizationTemplate(cssTemplate);
            }
        }

        int selected = 0;

        // Same selection rule as for XSLT: a blank or unset property keeps index 0, and an
        // unmatched system ID becomes an UNKNOWN entry at index n.
        String selectedCSSPath = System.getProperty(propertyName);
        if (selectedCSSPath != null && 
            (selectedCSSPath = selectedCSSPath.trim()).length() > 0) {
            systemId = toSystemId(selectedCSSPath, baseURL);

            if (systemId != null) {
                selected = -1;
                for (int i = 0; i < n; ++i) {
                    if (systemId.equals(array[i].systemId)) {
                        selected = i;
                        break;
                    }
                }

                if (selected == -1) {
                    // Selected CSS not in alternate list: user
                    // overrides specified it.
                    selected = n;
                    array = (ConversionStylesheet[]) ArrayUtil.append(array,
                        new ConversionStylesheet(Msg.msg("ECSA.unknownStylesheet"), 
                                                 systemId, Origin.UNKNOWN)); 
                }
            }
        }

        stylesheets.css            = array;
        stylesheets.selectedCSS    = selected;
        stylesheets.selectCSSPropertyName = propertyName;
    }

    private static String cssTemplate(String destPath) {
        StringBuilder buf = new StringBuilder();
        buf.append("@charset \"UTF-8\";\n");
        buf.append("\n");
        buf.append("@import url(__stock_");
        buf.append(URIComponent.getRawBaseName(destPath));
        buf.append(");\n");
        buf.append("\n");
        buf.append("/* ADD YOUR STYLES HERE */\n");

        return buf.toString();
    }

    /**
     * Same three-step merge as loadAlternateXSLT, applied to the CSS alternates list and property.
     */
    private static void loadAlternateCSS(CopyProcessResourcesItem.Info info, 
                                         String configName, URL baseURL,
                                         Map map, ConversionStylesheets stylesheets)
    {
        String alternateResourcesProperty;

        if (info.alternateResourceList != null) {
            // Alternate CSS explicitly listed by the configuration
            // writers
            addAll(info.alternateResourceList, baseURL, Origin.ALTERNATE, map);
        }

        if (info.alternateResourcesProperty != null) {
            // Alternate CSS referenced by JVM property.

            alternateResourcesProperty = info.alternateResourcesProperty;
            URL alternateBaseURL = getPropertyBase(alternateResourcesProperty);
            String alternateResources = System.getProperty(alternateResourcesProperty);

            if (alternateResources != null) {
                addAll(alternateResources, alternateBaseURL, Origin.CUSTOM, map);
            }

            String customAlternateResourcesProperty = configName + "." + alternateResourcesProperty;

            String customAlternateResources = System.getProperty(customAlternateResourcesProperty);
            if (customAlternateResources != null) {
                addAll(customAlternateResources, null, Origin.USER, map);
            }
            
            stylesheets.userCSSPropertyName = customAlternateResourcesProperty;
        }
    }

    /**
     * Given a concatenation of <label, systemid> pairs, splits
     * it into lines and adds these pairs to a Map.
     */
    private static void addAll(String s, URL baseURL, Origin origin, Map map) {
        String lines[] = StringUtil.split(s, '\n');

        String pairs[] = new String[lines.length];
        int n = 0;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                pairs[n] = line;
                ++n;
            }
        }

        // Ignore an unpaired trailing line.
        n = 2 * (n / 2);
        if (n > 0) {
            // pairs was sized for all lines, so blank or dropped lines leave unused slots that
            // must be trimmed before pairing by index.
            if (n != pairs.length) {
                pairs = (String[]) ArrayUtil.trimToSize(pairs, n);
            }
    
            addAll(pairs, baseURL, origin, map);
        }
    }

    /**
     * Expects an even-length array of label, location pairs; pairs whose location cannot be
     * resolved are skipped.
     */
    private static void addAll(String pairs[], URL baseURL, Origin origin, Map map) {
        int n = pairs.length;

        for (int i = 0; i < n; i += 2) {
            String label = pairs[i];
            String systemId = toSystemId(pairs[i + 1], baseURL);
            if (systemId == null) {
                continue;
            }

            // A new entry replaces an existing one only if that one came from a JVM property
            // (CUSTOM or USER); DEFAULT, ALTERNATE and UNKNOWN entries keep their label.
            ConversionStylesheet existing = (ConversionStylesheet) map.get(label);
            if (existing == null ||
                existing.origin == Origin.CUSTOM || existing.origin == Origin.USER) {
                
                map.put(label, new ConversionStylesheet(label, systemId, origin));
            }
        }
    }

    /**
     * Dropping these references lets a later init start fresh; configToLastSelectedStylesheets is
     * deliberately kept.
     */
    private void cleanUp() {
        customConfig = null;
        originalConfig = null;
        newStylesheetsList = null;
        oldStylesheetsList = null;
    }

    @Override
    protected void exec() {
        // Apply changes.

        int n = newStylesheetsList.length;
        
        // Pairs the i-th edited set with the i-th original one, so it relies on the dialog keeping
        // the list's length and order.
        for (int i = 0; i < n; ++i) {
            ConversionStylesheets newStylesheets = newStylesheetsList[i];
            ConversionStylesheets oldStylesheets = oldStylesheetsList[i];

            // Unchanged sets are left alone, so their properties are neither rewritten nor
            // cleared.
            if (!newStylesheets.equals(oldStylesheets)) {
                apply(newStylesheets);
            }
        }

        app.showStatus(Msg.msg("ECSA.savingConversionStylesheets"));

        // Save configuration.
        try {
            // If saving fails, the status line is cleared and the error shown, but the JVM
            // properties set by apply stay in effect for this session; cleanUp runs either way.
            storeCustomConfiguration(customConfig);
            app.showStatus(Msg.msg("ECSA.conversionStylesheetsSaved"));
        } catch (IOException e) {
            app.showStatus("");
            Alert.showError(app.getDialogParent(), 
                            Msg.msg("ECSA.cannotSaveConversionStylesheets",
                                    ThrowableUtil.reason(e)));
        }
        
        cleanUp();
    }

    /**
     * Writes USER entries as alternating label and system ID lines, the format addAll parses. Two
     * entries give "A\nurlA\nB\nurlB", with no trailing newline.
     */
    private void apply(ConversionStylesheets stylesheets) {
        // XSLT

        StringBuilder buf = new StringBuilder();
    
        for (int i = 0; i < stylesheets.xslt.length; ++i) {
            ConversionStylesheet cs = stylesheets.xslt[i];
            if (cs.origin == Origin.USER) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                buf.append(cs.label);
                buf.append('\n');
                buf.append(cs.systemId);
            }
        }

        if (stylesheets.userXSLTPropertyName == null) {
            // No property in which user entries can be stored.
        } else if (buf.length() == 0) {
            // With no user entries left, the property is removed instead of being stored empty.
            unsetProperty(customConfig, stylesheets.userXSLTPropertyName);
        } else {
            setProperty(customConfig, stylesheets.userXSLTPropertyName, 
                        buf.toString());
        }

        // Choosing the stock stylesheet removes the selection property. Any other choice stores
        // its system ID, which loadXSLT matches back to an entry next time.
        ConversionStylesheet selected = stylesheets.xslt[stylesheets.selectedXSLT];
        if (selected.origin == Origin.DEFAULT) {
            unsetProperty(customConfig, stylesheets.selectXSLTPropertyName);
        } else {
            setProperty(customConfig, stylesheets.selectXSLTPropertyName, 
                        selected.systemId);
        }
        
        // CSS.

        if (stylesheets.css != null) {
            // The CSS part is handled independently and only when the command has a CSS list.
            buf = new StringBuilder();
            
            for (int i = 0; i < stylesheets.css.length; ++i) {
                ConversionStylesheet cs = stylesheets.css[i];
                if (cs.origin == Origin.USER) {
                    if (buf.length() > 0) {
                        buf.append('\n');
                    }
                    buf.append(cs.label);
                    buf.append('\n');
                    buf.append(cs.systemId);
                }
            }
            
            if (stylesheets.userCSSPropertyName == null) {
                // No property in which user entries can be stored.
            } else if (buf.length() == 0) {
                unsetProperty(customConfig, stylesheets.userCSSPropertyName);
            } else {
                setProperty(customConfig, stylesheets.userCSSPropertyName,
                            buf.toString());
            }

            selected = stylesheets.css[stylesheets.selectedCSS];
            if (selected.origin == Origin.DEFAULT) {
                unsetProperty(customConfig, stylesheets.selectCSSPropertyName);
            } else {
                setProperty(customConfig, stylesheets.selectCSSPropertyName, 
                            selected.systemId);
            }
        }
    }
    
    /**
     * Clears the JVM property and removes the entry from the configuration's "property" element,
     * then drops that element if the removal left it empty.
     */
    private void unsetProperty(Configuration configuration,
                               String variable) 
    {
        System.clearProperty(variable);

        PropertyInfo info = (PropertyInfo) configuration.get("property");
        if (info != null && info.remove(variable) != null &&
            info.size() == 0) {

            configuration.remove("property");
        }
    }

    /**
     * Sets the JVM property so it takes effect in this session, and records it in the
     * configuration's "property" element so it persists once the configuration is stored.
     */
    private void setProperty(Configuration configuration,
                             String variable, String value) 
    {
        System.setProperty(variable, value);
        
        PropertyInfo info = (PropertyInfo) configuration.add("property");
        info.put(variable, value);
    }

    // --------------------------------------------------------------------
    // Stuff to remember which stylesheets set is currently selected
    // for a given XML editor configuration.
    // --------------------------------------------------------------------

    /**
     * A Map which maps XML editor configuration (specifically,
     * the name of an xxe-config: configuration) to the
     * currently selected stylesheets set for this XML editor
     * configuration.
     */
    private HashMap<String, Integer> configToLastSelectedStylesheets = new HashMap<>(3);
}
