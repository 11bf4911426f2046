package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Set of profiles.
 */
public abstract class ProfileSet {
    // Content:
    public final AttributeDefinitions attributes;
    /**
     * Sorted in place by the constructor, so the order of profiles in the source document is not
     * kept; getProfile searches this array linearly.
     */
    public final Profile[] profiles;

    // Properties:
    public final String selectedProfileStyle; // nullable
    public final String unselectedProfileStyle; // nullable

    // From doc.
    public final PrefixEntry[] prefixEntries;

    // Computed:
    public final boolean hasStyles;

    /**
     * Null arguments for attributes, profiles and prefixEntries are replaced by empty values, so
     * those fields are never null. The profiles array is sorted in place, so the caller's array is
     * reordered too, and Arrays.sort needs Profile to be Comparable. fromDocument looks up this
     * exact five-parameter signature by reflection, so subclasses must declare a public
     * constructor with it.
     */
    protected ProfileSet(AttributeDefinitions attributes, Profile[] profiles,
                         String selectedProfileStyle, String unselectedProfileStyle,
                         PrefixEntry[] prefixEntries) {
        if (attributes == null)
            attributes = new AttributeDefinitions(AttributeDefinition.EMPTY_LIST, null);
        if (profiles == null)
            profiles = Profile.EMPTY_LIST;
        if (profiles.length > 1)
            Arrays.sort(profiles);

        if (prefixEntries == null)
            prefixEntries = PrefixEntry.EMPTY_LIST;

        this.attributes = attributes;
        this.profiles = profiles;
        this.selectedProfileStyle = selectedProfileStyle;
        this.unselectedProfileStyle = unselectedProfileStyle;
        this.prefixEntries = prefixEntries;

        // hasStyles is true when either set-level style is present. Failing that, it is true when
        // any value of any attribute definition carries a non-null style.
        boolean hasStyles = (selectedProfileStyle != null) ||
                            (unselectedProfileStyle != null);
        if (!hasStyles) {
            loop:
            for (AttributeDefinition definition : attributes.attributes) {
                for (String style : definition.styles) {
                    if (style != null) {
                        hasStyles = true;
                        // Leaves both loops at once, since one style is enough to decide.
                        break loop;
                    }
                }
            }
        }
        this.hasStyles = hasStyles;
    }

    public AttributeDefinition getAttributeDefinition(Name name) {
        return attributes.getAttributeDefinition(name);
    }

    /**
     * Compares ids with equals; returns null when no profile matches, including when id is null.
     */
    public Profile getProfile(String id) {
        for (Profile profile : profiles) {
            if (profile.id.equals(id))
                return profile;
        }
        return null;
    }

    public char getDefaultSeparator() {
        return ' ';
    }

    /**
     * Derives the directory holding implementation documents from the set's own URL and hands it
     * to the subclass. Example: file:/x/Foo.ditaval gives parent file:/x/ and base name
     * Foo.ditaval; with the extension removed and _files/ appended, the result is
     * file:/x/Foo_files/. A missing parent, a missing base name or a malformed result all end in
     * IllegalArgumentException carrying the URL.
     */
    public Document[] createImplementations(URL profileSetURL)
        throws IllegalArgumentException
    {
        URL parent = URLUtil.getParent(profileSetURL);
        String baseName = URLUtil.getRawBaseName(profileSetURL);

        URL implParent = null;
        if (parent != null && baseName != null) {
            // Foo_files directory next to Foo.ditaval.
            String implParentRelURL = URIComponent.setRawExtension(baseName, null);
            implParentRelURL += "_files/";

            // A MalformedURLException leaves implParent null, and the check below turns that into
            // the IllegalArgumentException.
            try {
                implParent = new URL(parent, implParentRelURL);
            } catch (MalformedURLException e) {
                // Reported below.
            }
        }

        if (implParent == null)
            throw new IllegalArgumentException(profileSetURL.toExternalForm()); // A bit vague...

        return doCreateImplementations(implParent);
    }

    /**
     * Called only from createImplementations, always with a non-null directory URL.
     */
    protected abstract Document[] doCreateImplementations(URL implParent);

    // --------------------------------------------------------------------
    // Loading interface.
    // --------------------------------------------------------------------

    // Namespaces:

    public static final Namespace PROFILING_NS =
        Namespace.get("http://www.obdelio.com/xmleditor/schema/profiling");

    // Elements of the profiling namespace:

    public static final Name PROFILES_ELEM =
        Name.get(PROFILING_NS, "profiles");

    public static final Name ATTRIBUTES_ELEM =
        Name.get(PROFILING_NS, "attributes");

    public static final Name PROFILE_ELEM =
        Name.get(PROFILING_NS, "profile");

    public static final Name DESCRIPTION_ELEM =
        Name.get(PROFILING_NS, "description");

    public static final Name ATTRIBUTE_ELEM =
        Name.get(PROFILING_NS, "attribute");

    public static final Name VALUE_ELEM =
        Name.get(PROFILING_NS, "value");

    // Attributes without namespace:

    public static final Name CLASS_ATTR =
        Name.get(Namespace.NONE, "class");

    /**
     * Both style attributes are optional on the root; parseStyle reads a blank value as absent.
     */
    public static final Name SELECTED_PROFILE_STYLE_ATTR =
        Name.get(Namespace.NONE, "selectedProfileStyle");

    public static final Name UNSELECTED_PROFILE_STYLE_ATTR =
        Name.get(Namespace.NONE, "unselectedProfileStyle");

    /**
     * Allowed on prf:attributes and prf:profile; relative values resolve against the profile set
     * URL.
     */
    public static final Name IMPLEMENTATION_ATTR =
        Name.get(Namespace.NONE, "implementation");

    public static final Name NAME_ATTR =
        Name.get(Namespace.NONE, "name");

    /**
     * Defaults to true when absent; false makes the definition store '\0' as its separator.
     */
    public static final Name ALLOW_MULTIPLE_VALUES_ATTR =
        Name.get(Namespace.NONE, "allowMultipleValues");

    public static final Name VALUE_SEPARATOR_ATTR =
        Name.get(Namespace.NONE, "valueSeparator");

    public static final Name STYLE_ATTR =
        Name.get(Namespace.NONE, "style");

    // ----------------------------------------------------------------

    public static final ProfileSet load(File file) throws Exception {
        // Converts the file to a URL so that relative implementation attributes resolve against
        // the file's location.
        return load(FileUtil.fileToURL(file));
    }

    public static final ProfileSet load(URL profileSetURL)
        throws Exception
    {
        Document doc = loadDocument(profileSetURL);
        return fromDocument(doc);
    }

    /**
     * Only parses the XML; no profiling validation happens until fromDocument.
     */
    public static final Document loadDocument(URL profileSetURL)
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(2);
        return loader.load(profileSetURL);
    }

    /**
     * Validates a parsed document and builds a set from it. On the first problem it throws an
     * Exception whose message starts with the label:line:column prefix from locationPrefix. The
     * layout must be one prf:attributes followed by one or more prf:profile; text and other
     * non-element nodes between them are skipped.
     */
    public static final ProfileSet fromDocument(Document doc)
        throws Exception
    {
        Element root = doc.getRootElement();
        expectElement(root, PROFILES_ELEM);

        // className is mandatory.
        String className = root.getAttribute(CLASS_ATTR);
        // The value is trimmed in place, so a class attribute made only of spaces is rejected the
        // same way as a missing one.
        if (className == null ||
            (className = className.trim()).length() == 0)
            parseError(root, "missingOrInvalidAttribute", CLASS_ATTR.localPart);

        String selectedProfileStyle = parseStyle(root, SELECTED_PROFILE_STYLE_ATTR);
        String unselectedProfileStyle = parseStyle(root, UNSELECTED_PROFILE_STYLE_ATTR);

        AttributeDefinitions attributes = null;
        ArrayList<Profile> profiles = new ArrayList<Profile>();

        URL profileSetURL = doc.getSourceURL();
        // Acts as a two-state machine: it starts at ATTRIBUTES_ELEM and switches for good to
        // PROFILE_ELEM after the first element. A leading prf:profile or a second prf:attributes
        // therefore fails in expectElement.
        Name expectedName = ATTRIBUTES_ELEM;

        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element element = (Element) node;

            // <attributes> and <profile> are mandatory. In this order.
            expectElement(element, expectedName);

            if (expectedName == ATTRIBUTES_ELEM) {
                expectedName = PROFILE_ELEM;
                attributes = parseDefinitions(element, profileSetURL);
            } else
                profiles.add(parseProfile(element, profileSetURL));
        }

        // These checks run after the loop because a root with no element children never reaches
        // expectElement.
        if (attributes == null)
            parseError(root, "missingElement", qName(ATTRIBUTES_ELEM));

        if (profiles.size() == 0)
            parseError(root, "missingElement", qName(PROFILE_ELEM));

        // Profiles are checked before construction, so duplicate ids and undeclared attributes or
        // values are rejected before any subclass code runs.
        Profile[] profilesArray = profiles.toArray(Profile.EMPTY_LIST);
        check(root, attributes.attributes, profilesArray);

        PrefixEntry[] prefixEntries = doc.getPrefixPreferences(true);  // Personal copy.

        // Explicitly calls the 5-argument constructor.
        ProfileSet set = (ProfileSet)
            Class.forName(className).getConstructor(
                    AttributeDefinitions.class, Profile[].class,
                    String.class, String.class, PrefixEntry[].class).
            newInstance(attributes, profilesArray, selectedProfileStyle,
                        unselectedProfileStyle, prefixEntries);

        // Separators left undefined while parsing get the default one.
        char defaultSeparator = set.getDefaultSeparator();
        for (AttributeDefinition definition : attributes.attributes) {
            if (definition.separator == '\ue123')
                definition.separator = defaultSeparator;
        }
        return set;
    }

    // --------------------------------------------------------------------
    // Loader's internals.
    // --------------------------------------------------------------------

    private static final void expectElement(Element element, Name expectedName)
        throws Exception
    {
        // Names are compared with ==, which needs Name.get to return one shared instance per name.
        // An element with the right local name in another namespace fails.
        if (element.getName() != expectedName)
            parseError(element, "unexpectedElement", qName(expectedName), qName(element));
    }

    private static final void parseError(Element element, String msgKey,
                                         Object... args)
        throws Exception
    {
        // Always throws, so code after a parseError call runs only when the checked condition did
        // not fail. The message is the location prefix followed by the text Msg.msg builds from
        // msgKey and args.
        throw new Exception(locationPrefix(element) + Msg.msg(msgKey, args));
    }

    private static final String locationPrefix(Element element) {
        StringBuilder buffer = new StringBuilder();

        URL documentURL = element.getSourceURL();
        if (documentURL != null)
            buffer.append(URLUtil.toLabel(documentURL));

        int[] lineColumn =
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        buffer.append(':');

        if (lineColumn != null && lineColumn[0] >= 1)
            buffer.append(lineColumn[0]);
        buffer.append(':');

        if (lineColumn != null && lineColumn[1] >= 1)
            buffer.append(lineColumn[1]);
        buffer.append(": ");

        return buffer.toString();
    }

    /**
     * Formats names for error messages: no prefix for unqualified names, xml: and prf: for the two
     * known namespaces, and Name.toString for anything else.
     */
    private static final String qName(Name name) {
        Namespace namespace = name.namespace;
        if (namespace == Namespace.NONE)
            return name.localPart;
        else if (namespace == Namespace.XML)
            return "xml:" + name.localPart;
        else if (namespace == PROFILING_NS)
            return "prf:" + name.localPart;
        else
            return name.toString();
    }

    /**
     * Formats the name against the element itself, unlike the Name overload, which uses fixed
     * prefixes.
     */
    private static final String qName(Element element) {
        return element.getName().format(false, element);
    }

    /**
     * Returns the trimmed value, or null when the attribute is absent or blank.
     */
    private static final String parseStyle(Element element, Name attrName) {
        String style = element.getAttribute(attrName);
        if (style != null)
            if ((style = style.trim()).length() == 0)
                style = null;

        return style;
    }

    /**
     * Every element child must be prf:attribute, and at least one is required. The optional
     * implementation URL is resolved first, so a malformed one is reported before any child.
     */
    private static final AttributeDefinitions parseDefinitions(
                                                  Element element,
                                                  URL profileSetURL)
        throws Exception
    {
        URL implementation = getImplementationURL(element, profileSetURL);

        // <attribute> is mandatory and repeatable.
        ArrayList<AttributeDefinition> attributes =
            new ArrayList<AttributeDefinition>();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            expectElement(child, ATTRIBUTE_ELEM);
            attributes.add(parseDefinition(child, '\ue123'));
        }

        if (attributes.size() == 0)
            parseError(element, "missingElement", qName(ATTRIBUTE_ELEM));

        return new AttributeDefinitions(attributes.toArray(AttributeDefinition.EMPTY_LIST),
                                        implementation);
    }

    /**
     * Returns null when the attribute is absent or blank. Otherwise the value is resolved relative
     * to profileSetURL, and a MalformedURLException becomes an invalidAttribute parse error.
     */
    private static final URL getImplementationURL(Element element,
                                                  URL profileSetURL)
        throws Exception
    {
        URL implementation = null;

        String value = element.getAttribute(IMPLEMENTATION_ATTR);
        if (value != null && (value = value.trim()).length() > 0) {
            try {
                implementation = URLUtil.createURL(profileSetURL, value);
            } catch (MalformedURLException e) {
                parseError(element, "invalidAttribute", value, IMPLEMENTATION_ATTR.localPart);
            }
        }

        return implementation;
    }

    /**
     * separator becomes defaultSeparator when multiple values are allowed and valueSeparator is
     * absent. It becomes the given character when valueSeparator is present, and '\0' when
     * allowMultipleValues is false; in that last case valueSeparator is ignored. Example:
     * valueSeparator="," gives ','; "ab" or an empty value is an error.
     */
    private static final AttributeDefinition parseDefinition(Element element,
                                                             char defaultSeparator)
        throws Exception
    {
        Name name = parseAttributeName(element);
        String[][] values = parseValues(element);

        char separator = defaultSeparator;
        if (element.getBooleanAttribute(ALLOW_MULTIPLE_VALUES_ATTR, true)) {
            String str = element.getAttribute(VALUE_SEPARATOR_ATTR);
            if (str != null) {
                if (str.length() != 1)
                    parseError(element, "invalidAttribute", str, VALUE_SEPARATOR_ATTR.localPart);
                separator = str.charAt(0);
            }
        } else
            separator = '\0';

        // values[0] and values[1] are parallel arrays of values and their styles, with the same
        // length.
        return new AttributeDefinition(name, values[0], values[1], separator);
    }

    /**
     * A missing name attribute and a null result from Name.parse are reported with the same
     * missingOrInvalidAttribute message.
     */
    private static final Name parseAttributeName(Element element)
        throws Exception
    {
        Name name = null;

        // name is mandatory.
        String str = element.getAttribute(NAME_ATTR);
        if (str != null)
            name = Name.parse(str.trim(), true, element);

        if (name == null)
            parseError(element, "missingOrInvalidAttribute", NAME_ATTR.localPart);

        return name;
    }

    /**
     * Collects each prf:value child's trimmed text and its optional style into two parallel
     * arrays, index for index. A value without a style leaves null at its index. Blank values and
     * element children other than prf:value are errors, and at least one value is required.
     */
    private static final String[][] parseValues(Element element)
        throws Exception
    {
        // <value> is mandatory and repeatable.

        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> styles = new ArrayList<String>();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            expectElement(child, VALUE_ELEM);

            // Whitespaces around value are ignored.
            // Empty value is disallowed.
            String value = child.getText();
            if (value == null ||
                (value = value.trim()).length() == 0) // Trimmed.
                parseError(child, "invalidElement", qName(child));

            values.add(value);

            String style = parseStyle(child, STYLE_ATTR);
            styles.add(style);
        }

        // At least one value is required.
        if (values.size() == 0)
            parseError(element, "missingElement", qName(VALUE_ELEM));

        return new String[][] {
            values.toArray(StringList.EMPTY_LIST),
            styles.toArray(StringList.EMPTY_LIST)
        };
    }

    /**
     * xml:id must be present, non-blank after trimming and a valid NCName. Children may be at most
     * one prf:description, in any position, and any number of prf:attribute; a profile with no
     * attributes is accepted.
     */
    private static final Profile parseProfile(Element element,
                                              URL profileSetURL)
        throws Exception
    {
        // id is mandatory.
        String id = element.getAttribute(Name.XML_ID);
        if (id == null || // Id is mandatory.
            (id = id.trim()).length() == 0 || // Trimmed.
            !XMLText.isNCName(id))
            parseError(element, "missingOrInvalidAttribute", "xml:id");

        URL implementation = getImplementationURL(element, profileSetURL);

        // <description> is optional; its text may be empty.
        // <attribute> is optional and repeatable.

        String description = null;

        ArrayList<AttributeUse> attributes =
            new ArrayList<AttributeUse>();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT)
                continue;

            Element child = (Element) node;
            // A second description fails through expectElement because its name is not
            // ATTRIBUTE_ELEM, so it is reported as an unexpected element. This works even if the
            // first description was empty, because description then holds "" and not null.
            if (child.getName() == DESCRIPTION_ELEM) {
                // At most one <description>.
                if (description != null)
                    expectElement(child, ATTRIBUTE_ELEM);

                String value = child.getText();
                // Empty text allowed.
                if (value == null)
                    parseError(child, "invalidElement", qName(child));

                // Whitespace must be ignored.
                description = value.trim();

                continue;
            }

            expectElement(child, ATTRIBUTE_ELEM);
            attributes.add(parseAttributeUse(child));
        }

        // Empty string = null.
        if (description != null && description.length() == 0)
            description = null;

        AttributeUse[] attr = attributes.toArray(AttributeUse.EMPTY_LIST);
        return new Profile(id, description, attr, implementation);
    }

    /**
     * Same syntax as an attribute definition, but the styles on the values are discarded and no
     * separator is read.
     */
    private static final AttributeUse parseAttributeUse(Element element)
        throws Exception
    {
        Name name = parseAttributeName(element);
        String[][] values = parseValues(element);
        return new AttributeUse(name, values[0]);
    }

    /**
     * Checks that profile ids are unique and that each profile uses only declared attributes and
     * declared values. Each pair of profiles is compared once, since q starts after p, so n
     * profiles cost n(n-1)/2 id comparisons. All errors are reported at the element passed in,
     * which is the root.
     */
    private static final void check(Element element,
                                    AttributeDefinition[] attributes,
                                    Profile[] profiles)
        throws Exception
    {
        int nprofiles = profiles.length;
        for (int p = 0; p < nprofiles; ++p) {
            Profile profile = profiles[p];
            for (int q = p + 1; q < nprofiles; ++q) {
                if (profile.id.equals(profiles[q].id))
                    parseError(element, "duplicateProfileId", profile.id);
            }

            for (AttributeUse use : profile.attributes) {
                Name attName = use.name;
                AttributeDefinition definition = null;
                for (AttributeDefinition def2 : attributes) {
                    // Identity comparison on Name, as in expectElement.
                    if (def2.name == attName) {
                        definition = def2;
                        break;
                    }
                }

                // parseError always throws, so definition is non-null from here on.
                if (definition == null) {
                    parseError(element, "notAProfilingAttribute", profile.id,
                               qName(attName));
                }

                String[] profilingValues = definition.values;
                for (String value : use.values) {
                    // A use value that is not among the definition's declared values is rejected;
                    // both sides were trimmed when parsed.
                    if (StringList.indexOf(profilingValues, value) < 0) {
                        parseError(element, "notAProfilingAttributeValue",
                                   profile.id, value, qName(attName));
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Saving interface.
    // --------------------------------------------------------------------

    public Document toDocument(URL profileSetURL) {
        // Builds the document that fromDocument reads. The root records this object's runtime
        // class name so that loading recreates the same subclass. Implementation URLs are written
        // relative to profileSetURL, and separators are encoded as the inverse of parseDefinition.
        Document doc = new Document();

        // Starts from the prefixes captured at load time and adds prf for the profiling namespace.
        // attributeElement may add more to these same preferences while attributes are written.
        PrefixPreferences prefixPreferences =
            new PrefixPreferences(prefixEntries, true);

        prefixPreferences.add(PROFILING_NS, "prf");
        doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY,
                        prefixPreferences);

        Element root = new Element(PROFILES_ELEM);
        doc.appendChild(root);

        root.putAttribute(CLASS_ATTR, getClass().getName());
        if (selectedProfileStyle != null)
            root.putAttribute(SELECTED_PROFILE_STYLE_ATTR, selectedProfileStyle);
        if (unselectedProfileStyle != null)
            root.putAttribute(UNSELECTED_PROFILE_STYLE_ATTR, unselectedProfileStyle);

        Element attrList = new Element(ATTRIBUTES_ELEM);
        root.appendChild(attrList);
        implementationAttribute(attrList, attributes.implementationURL, profileSetURL);

        for (AttributeDefinition def : attributes.attributes) {
            Element attr = attributeElement(def.name, def.values, def.styles,
                                            prefixPreferences);
            attrList.appendChild(attr);

            // '\0' becomes allowMultipleValues="false". The default separator is left implicit so
            // that reloading fills it back in. Any other character is written as valueSeparator.
            if (def.separator == '\0')
                attr.putAttribute(ALLOW_MULTIPLE_VALUES_ATTR, "false");
            else if (def.separator != getDefaultSeparator())
                attr.putAttribute(VALUE_SEPARATOR_ATTR, Character.toString(def.separator));
        }

        for (Profile profile : profiles) {
            Element profileElem = new Element(PROFILE_ELEM);
            root.appendChild(profileElem);

            // fromDocument rejects a profile without xml:id.
            if (profile.id != null)
                profileElem.putAttribute(Name.XML_ID, profile.id);

            implementationAttribute(profileElem, profile.implementationURL, profileSetURL);

            // Empty descriptions are omitted, which matches the parser turning empty text into
            // null.
            if (profile.description != null && profile.description.length() > 0) {
                Element descElem = new Element(DESCRIPTION_ELEM);
                profileElem.appendChild(descElem);

                descElem.putAttribute(Name.XML_SPACE, "preserve");
                descElem.appendChild(new Text(profile.description));
            }

            for (AttributeUse use : profile.attributes) {
                // Null styles, because attribute uses in a profile carry values only.
                Element attr = attributeElement(use.name, use.values, null,
                                                prefixPreferences);
                profileElem.appendChild(attr);
            }
        }

        return doc;
    }

    /**
     * Writes the URL relative to profileSetURL; no attribute is written when implementation is
     * null.
     */
    private static final void implementationAttribute(Element element,
                                                      URL implementation,
                                                      URL profileSetURL)
    {
        if (implementation != null) {
            String str = URLUtil.getRawRelativePath(implementation,
                                                    profileSetURL);
            element.putAttribute(IMPLEMENTATION_ATTR, str);
        }
    }

    /**
     * Writes one prf:attribute with a qualified name and one prf:value per value. For a name in a
     * namespace other than none or xml, ns is added as a preferred prefix before formatting. When
     * styles is given it must be at least as long as values.
     */
    private static final Element attributeElement(Name name,
                                                   String[] values,
                                                   String[] styles,
                                                   PrefixPreferences prefixPreferences)
    {
        Element attr = new Element(ATTRIBUTE_ELEM);

        Namespace namespace = name.namespace;
        if (namespace != Namespace.NONE && namespace != Namespace.XML)
            prefixPreferences.add(namespace, "ns");
        attr.putAttribute(NAME_ATTR, name.format(true, prefixPreferences));

        int nvalues = values.length;
        for (int v = 0; v < nvalues; ++v) {
            String value = values[v];
            String style = (styles == null) ? null : styles[v];

            Element valueElem = new Element(VALUE_ELEM);
            attr.appendChild(valueElem);

            valueElem.appendChild(new Text(value));
            if (style != null)
                valueElem.putAttribute(STYLE_ATTR, style);
        }

        return attr;
    }

    public void save(File file)
        throws IOException
    {
        // URL used to compute relative URL of impl.
        Document doc = toDocument(FileUtil.fileToURL(file));
        // Always writes indented output.
        saveDocument(doc, true, file);
    }

    /**
     * Writes UTF-8 with an XML declaration and a newline before the document. The writer is closed
     * in finally even when writing fails, and closing the BufferedWriter also closes the file
     * stream.
     */
    public static final void saveDocument(Document doc, boolean indent,
                                          File file)
        throws IOException
    {
        // Read before writing so the writer uses the prefixes the document carries.
        PrefixEntry[] prefixPreferences = doc.getPrefixPreferences(true);

        BufferedWriter w = new BufferedWriter(
                       new OutputStreamWriter(
                           new FileOutputStream(file), "UTF-8"));
        try {
            DocumentWriter dw = indent
                                ? new DocumentIndenter(w)
                                : new DocumentWriter(w);
            dw.setEncoding("UTF-8");
            dw.setPrefixPreferences(prefixPreferences);

            SaveDocument.writeXMLDeclaration(null, "UTF-8", null, w);
            w.write('\n');
            dw.write(doc);
            dw.flush();
        } finally {
            w.close();
        }
    }
}
