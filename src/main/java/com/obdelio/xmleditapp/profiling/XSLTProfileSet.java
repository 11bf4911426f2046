/*
 * Builds one XSLT parameter document per profile and sets each profile's implementationURL to a
 * file named after the profile id under a parent URL. doCreateImplementations walks the profiles
 * and asks createDocument for each profile's document; a profile whose attribute uses yield no
 * parameters gets a URL but no document. addParameters turns attribute uses into string parameters
 * using formats supplied by subclasses. Attributes listed by getProfilingAttributeNames get one
 * named parameter each; all others get numbered name/value pairs. An attribute with several values
 * is joined with its definition's separator, or with the default separator.
 */
package com.obdelio.xmleditapp.profiling;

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

/**
   Abstract base class for all ProfileSet's which generate XSLT
   stylesheets.
*/
public abstract class XSLTProfileSet extends ProfileSet {
    protected XSLTProfileSet(
        AttributeDefinitions attributes,
        Profile[] profiles, 
        String name, String description, 
        PrefixEntry[] prefixes)
    {
        super(attributes, profiles, name, description, prefixes);
    }

    protected Document[] doCreateImplementations(URL implParent) {
        this.attributes.implementationURL = null;
        int n = profiles.length;

        // The array is sized for every profile but filled densely through count, so it is trimmed
        // afterwards when some profiles produce no document.
        Document[] implementations = new Document[n];
        int count = 0;

        for (int i = 0; i < n; ++i) {
            Profile profile = profiles[i];

            try {
                // The quoted profile id plus ".xslt" is resolved against implParent, so the
                // stylesheet lands in that directory: profile "print" under implParent dir/
                // becomes dir/print.xslt.
                profile.implementationURL = 
                    new URL(implParent, URIComponent.quotePath(profile.id) + ".xslt");

                // May be null.
                Document implementation = createDocument(profile.attributes);

                if (implementation != null) {
                    implementation.putProperty(
                        Constants.SOURCE_URL_PROPERTY, profile.implementationURL);
                
                    implementations[count] = implementation;
                    ++count;
                }
            } catch (MalformedURLException ignored) {
                // A profile id that cannot form a valid URL leaves that profile with no URL and no
                // document, and the loop goes on.
                profile.implementationURL = null;
            } 
        }

        // Null, not an empty array, means no profile produced a document. For example, three
        // profiles with two documents give an array of length 2.
        if (count == 0) {
            implementations = null;
        } else if (count != n) {
            implementations = 
                ArrayUtil.trimToSize(implementations, count);
        }

        return implementations;
    }

    protected Document createDocument(AttributeUse[] attributeUses) { 
        HashMap params = new HashMap();
        addParameters(attributeUses, params);

        // Null tells doCreateImplementations to skip this profile.
        if (params.size() == 0) {
            return null;
        }

        return ProfilingParameters.toDocument(params);
    }

    protected void addParameters(AttributeUse[] attributeUses, 
                                 Map<String, String> params) 
    {
        String[] profilingAttributes = getProfilingAttributeNames();
        if (profilingAttributes == null) {
            profilingAttributes = StringList.EMPTY_LIST;
        }

        String paramPat = getParameterFormat();
        if (paramPat == null) {
            // Should never happen.
            paramPat = "UNKNOWN_PARAMETER_FORMAT_%s";
        }

        String nameParamPat = getNameParameterFormat();
        if (nameParamPat == null) {
            // Should never happen.
            nameParamPat = "UNKNOWN_NAME_PARAMETER_FORMAT_%d";
        }

        String valueParamPat = getValueParameterFormat();
        if (valueParamPat == null) {
            // Should never happen.
            valueParamPat = "UNKNOWN_VALUE_PARAMETER_FORMAT_%d";
        }

        // k numbers only the attributes that are not profiling attributes, starting at 1. With
        // attributes a (other), b (profiling) and c (other), a fills pair 1 and c fills pair 2,
        // and b gets its own named parameter.
        int k = 1;
        for (AttributeUse attributeUse : attributeUses) {
            String attrName = attributeUse.name.localPart;
            String attrValue;
            if (attributeUse.values.length == 1) {
                attrValue = attributeUse.values[0];
            } else {
                // For example, values x and y with separator ';' become "x;y".
                char sep = separator(attributeUse.name);
                attrValue = StringUtil.join(sep, attributeUse.values);
            }

            if (StringList.contains(profilingAttributes, attrName)) {
                // If the same profiling attribute name occurs twice, the later put overwrites the
                // earlier value.
                params.put(formatParameter(paramPat, attrName), attrValue);
            } else {
                params.put(formatParameter(nameParamPat, k), attrName);
                params.put(formatParameter(valueParamPat, k), attrValue);
                ++k;
            }
        }
    }

    protected char separator(Name attributename) {
        char sep = '\0';
        AttributeDefinition def = attributes.getAttributeDefinition(attributename);
        if (def != null) {
            sep = def.separator;
        }
        // '\0' means the definition gives no separator, or there is no definition, so
        // getDefaultSeparator decides.
        if (sep == '\0') {
            sep = getDefaultSeparator();
        }
        return sep;
    }

    //---------------------------------------------------------------------

    protected static String formatParameter(String pat, String value) {
        // A fixed locale keeps parameter names the same whatever the default locale is, which
        // matters for %d digits.
        return String.format(Locale.US, pat, value);
    }

    protected static String formatParameter(String pat, int value) {
        return String.format(Locale.US, pat, new Integer(value));
    }

    protected abstract String[] getProfilingAttributeNames();
    protected abstract String getParameterFormat();
    protected abstract String getNameParameterFormat();
    protected abstract String getValueParameterFormat();
}
