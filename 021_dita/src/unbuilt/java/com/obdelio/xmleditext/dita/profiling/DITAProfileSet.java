package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmleditapp.profiling.AttributeDefinitions;
import com.obdelio.xmleditapp.profiling.AttributeUse;
import com.obdelio.xmleditapp.profiling.Profile;
import com.obdelio.xmleditapp.profiling.ProfileSet;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A subclass of {@link ProfileSet} for DITA (*.ditaval).
 *
 */
public final class DITAProfileSet extends ProfileSet {
    public DITAProfileSet(AttributeDefinitions attributes,
                          Profile[] profiles,
                          String version,
                          String executable,
                          PrefixEntry[] prefixes)
    {
        super(attributes, profiles, version, executable, prefixes);
    }

    protected Document[] doCreateImplementations(URL baseURL) {
        // The shared attribute definitions get no implementation of their own here; only
        // per-profile ditaval files are produced.
        this.attributes.implementationURL = null;

        int n = this.profiles.length;
        Document[] documents = new Document[n];
        int count = 0;

        for (int i = 0; i < n; ++i) {
            Profile profile = this.profiles[i];

            try {
                // The id is path-quoted and resolved against the base, so a base of .../out/ and
                // the id print give .../out/print.ditaval.
                URL ditavalURL =
                    new URL(baseURL,
                            URIComponent.quotePath(profile.id) + ".ditaval");
                profile.implementationURL = ditavalURL;

                // Doesn't return null.
                Document document = toDocument(profile.attributes);

                if (document != null) {
                    document.putProperty(
                        Constants.SOURCE_URL_PROPERTY, ditavalURL
                    );
                    documents[count++] = document;
                }
            } catch (MalformedURLException ignored) {
                profile.implementationURL = null;
            }
        }

        // Documents are packed at the front, so with 3 profiles of which one failed, count is 2
        // and the array is trimmed to 2; if none succeed the result is null rather than an empty
        // array.
        if (count == 0) {
            documents = null;
        } else if (count != n) {
            documents = (Document[]) ArrayUtil.trimToSize(documents, count);
        }

        return documents;
    }

    /**
     * Builds a val root holding, for each attribute, one prop that excludes the attribute
     * outright, followed by one include prop per listed value. For audience with values admin and
     * user this gives exclude audience, include audience=admin and include audience=user.
     */
    private static final Document toDocument(AttributeUse[] attributes) {
        Document document = new Document();
        PrefixPreferences prefixes = new PrefixPreferences();
        document.putProperty(
            Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefixes
        );

        Element valElem = new Element(VAL_ELEM);
        document.appendChild(valElem);

        for (AttributeUse attribute : attributes) {
            Element propElem = new Element(PROP_ELEM);
            valElem.appendChild(propElem);

            Namespace ns = attribute.name.namespace;
            // An attribute in a real namespace gets the prefix ns in the document's prefix map, so
            // format can write it with a prefix; no-namespace and xml names are not added.
            if (ns != Namespace.NONE &&
                ns != Namespace.XML) {
                prefixes.add(ns, "ns");
            }
            String name = attribute.name.format(true, prefixes);

            propElem.putAttribute(ACTION_ATTR, "exclude");
            propElem.putAttribute(ATT_ATTR, name);

            // An attribute with no values produces only its exclude prop.
            for (String value : attribute.values) {
                propElem = new Element(PROP_ELEM);
                valElem.appendChild(propElem);

                propElem.putAttribute(ACTION_ATTR, "include");
                propElem.putAttribute(ATT_ATTR, name);
                propElem.putAttribute(VAL_ATTR, value);
            }
        }

        return document;
    }

    // ------------------------------------------------------------------------

    private static final Name VAL_ELEM = Name.get(Namespace.NONE, "val");
    private static final Name PROP_ELEM = Name.get(Namespace.NONE, "prop");
    private static final Name ACTION_ATTR =
        Name.get(Namespace.NONE, "action");
    private static final Name ATT_ATTR = Name.get(Namespace.NONE, "att");
    /**
     * The val attribute of prop has the same local name and namespace as the val root element, so
     * the same Name is reused.
     */
    private static final Name VAL_ATTR = VAL_ELEM;
}
