package com.obdelio.xmleditext.profiling;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class XSLTProfileSet extends ProfileSet
{
    protected XSLTProfileSet(AttributeDefinitions attributes,
                             Profile[] profiles,
                             String language, String id, PrefixEntry[] prefixes)
    {
        super(attributes, profiles, language, id, prefixes);
    }

    /**
     * Clears the set-level implementation URL, then gives each profile its own URL. A profile
     * whose URL is malformed gets a null URL and no document. A profile whose attributes give no
     * parameters keeps its URL but gives no document. Returns null when no document was made, the
     * filled array when every profile produced one, and otherwise the first n slots trimmed to
     * size; e.g. 3 profiles, one without attributes, give an array of 2.
     */
    protected Document[] doCreateImplementations(URL baseURL)
    {
        attributes.implementationURL = null;

        final int nb_profiles = profiles.length;
        Document[] implementations = new Document[nb_profiles];
        int n = 0;

        for (int i = 0; i < nb_profiles; ++i) {
            Profile profile = profiles[i];

            try {
                URL url = new URL(baseURL,
                                  URIComponent.quotePath(profile.id) + ".xslt");
                profile.implementationURL = url;

                Document doc = createDocument(profile.attributes);
                if (doc != null) {
                    doc.putProperty(Constants.SOURCE_URL_PROPERTY, url);

                    implementations[n++] = doc;
                }
            } catch (MalformedURLException ignored) {
                profile.implementationURL = null;
            }
        }

        Document[] array = null;
        if (n > 0) {
            if (n == nb_profiles) {
                array = implementations;
            } else {
                array = (Document[])
                    ArrayUtil.trimToSize(implementations, n);
            }
        }

        return array;
    }

    /**
     * Returns null rather than an empty document when the profile has no attribute uses, since
     * addParameters puts at least one entry for each use.
     */
    protected Document createDocument(AttributeUse[] attributes)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        addParameters(attributes, map);

        Document doc = null;
        if (map.size() > 0) {
            doc = ProfilingParameters.toDocument(map);
        }

        return doc;
    }

    /**
     * The parameter named attributes hides the field of the same name; separator() still reads the
     * set's definitions from the field.
     */
    protected void addParameters(AttributeUse[] attributes,
                                 Map<String, String> map)
    {
        String[] profilingAttributeNames = getProfilingAttributeNames();
        if (profilingAttributeNames == null) {
            profilingAttributeNames = StringList.EMPTY_LIST;
        }

        String parameterFormat = getParameterFormat();
        if (parameterFormat == null) {
            parameterFormat = "UNKNOWN_PARAMETER_FORMAT_%s";
        }

        String nameParameterFormat = getNameParameterFormat();
        if (nameParameterFormat == null) {
            nameParameterFormat = "UNKNOWN_NAME_PARAMETER_FORMAT_%d";
        }

        String valueParameterFormat = getValueParameterFormat();
        if (valueParameterFormat == null) {
            valueParameterFormat = "UNKNOWN_VALUE_PARAMETER_FORMAT_%d";
        }

        // 1-based counter shared by the name and value formats, advanced only for attributes
        // outside the profiling list; e.g. two such attributes give name/value parameters numbered
        // 1 and then 2.
        int p = 1;
        for (AttributeUse attrUse : attributes) {
            String name = attrUse.name.localPart;
            String value;

            // A single value is used as is; several values are joined with the attribute's
            // separator, e.g. "a" and "b" with ';' become "a;b".
            if (attrUse.values.length == 1) {
                value = attrUse.values[0];
            } else {
                char separator = separator(attrUse.name);
                value = StringUtil.join(separator, attrUse.values);
            }

            if (StringList.contains(profilingAttributeNames, name)) {
                map.put(formatParameter(parameterFormat, name), value);
            } else {
                map.put(formatParameter(nameParameterFormat, p), name);
                map.put(formatParameter(valueParameterFormat, p), value);
                ++p;
            }
        }
    }

    /**
     * Takes the separator from the attribute's definition, or getDefaultSeparator() when the
     * attribute is not defined or its definition leaves the separator as '\0', which stands for
     * unset.
     */
    protected char separator(Name attrName)
    {
        char separator = '\0';

        AttributeDefinition attrDef = attributes.getAttributeDefinition(attrName);
        if (attrDef != null) {
            separator = attrDef.separator;
        }

        if (separator == '\0') {
            // Use the default separator.
            separator = getDefaultSeparator();
        }

        return separator;
    }

    // ---------------------------------------------------------------------

    protected static String formatParameter(String format, String s)
    {
        // Locale.US makes the result independent of the default locale.
        return String.format(Locale.US, format, s);
    }

    protected static String formatParameter(String format, int n)
    {
        // Locale.US makes the result independent of the default locale.
        return String.format(Locale.US, format, n);
    }

    // ---------------------------------------------------------------------

    protected abstract String[] getProfilingAttributeNames();

    /**
     * Format with one %s conversion filled with the attribute's local name; a null result falls
     * back to a placeholder format.
     */
    protected abstract String getParameterFormat();

    /**
     * Format with one %d conversion filled with the 1-based counter; the value format below
     * follows the same rule.
     */
    protected abstract String getNameParameterFormat();

    protected abstract String getValueParameterFormat();
}
