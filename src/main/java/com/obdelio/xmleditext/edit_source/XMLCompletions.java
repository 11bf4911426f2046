/*
 * Computes autocompletion candidates for an XML source editor: child element names allowed under
 * the current element (or root element names when there is none), attribute names not yet written
 * on the element, and the fixed or enumerated values of one attribute. Each public request resets
 * shared buffers, resolves typed qualified names against a prefix map built by scanning xmlns
 * declarations in the editor text, asks the provider for the element types of the current element,
 * and keeps only candidates that match what the user has typed so far. If an unknown prefix forces
 * a rescan during a request, the rescanned map is carried in a one-slot array and becomes the
 * cached map when the request ends. The returned list is reused, so a caller must finish with it
 * before making the next request.
 */
package com.obdelio.xmleditext.edit_source;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.Completion;

final class XMLCompletions {
    public final XMLCompletionProvider provider;
    public final DocumentType documentType;

    /**
     * Cached prefix-to-namespace map for the edited text. It is built lazily by collectPrefixes on
     * first need and replaced whenever a request had to rescan the text.
     */
    private PrefixPreferences prefixPrefs;

    /**
     * One-slot holder for a prefix map rescanned during the current request. The private helpers
     * write it, and the public methods copy it into prefixPrefs once the request is over.
     */
    private PrefixPreferences[] latestPrefixMap;
    /**
     * Scratch buffer for splitQName holding the prefix and the local part. It is overwritten on
     * every parse, so parsed parts must be read before the next parse.
     */
    private String[] qNameParts;
    private List<Name> nameList;
    /**
     * Result list shared by all requests. It is cleared at the start of each public call and
     * returned without copying.
     */
    private List<Completion> completionList;

    // -----------------------------------------------------------------------

    public XMLCompletions(XMLCompletionProvider provider,
                          DocumentType documentType,
                          PrefixPreferences prefixPrefs) {
        this.provider = provider;
        this.documentType = documentType;
        this.prefixPrefs = prefixPrefs;

        latestPrefixMap = new PrefixPreferences[1];
        qNameParts = new String[2];
        nameList = new ArrayList<Name>();
        completionList = new ArrayList<Completion>();
    }

    // -----------------------------------------------------------------------

    // Returns the shared, reused completion list.
    public List<Completion> getElementNames(String currentQName,
                                            String typedPrefix,
                                            JTextComponent tc) {
        // The slot and the list must be reset first, because a non-null slot left from an earlier
        // call would be taken as a rescan made by this request and would stop parseQName from
        // rescanning.
        latestPrefixMap[0] = null; // initialize
        completionList.clear(); // initialize
        getElementNames(currentQName, typedPrefix, latestPrefixMap, tc);

        // If latestPrefixMap has been altered, reflect this in this.prefixPrefs.
        if (latestPrefixMap[0] != null) {
            // Adopting the rescanned map means later requests resolve the newly found prefixes
            // without scanning the text again.
            prefixPrefs = latestPrefixMap[0];
            latestPrefixMap[0] = null;
        }

        if (completionList.size() > 1) {
            Collections.sort(completionList);
        }

        return completionList;
    }

    private void getElementNames(String currentQName,
                                  String typedPrefix,
                                  PrefixPreferences[] latestPrefixMap,
                                  JTextComponent tc) {
        // An empty name means the caret is outside any element, so only root element names are
        // offered.
        if (currentQName.length() == 0) {
            // Return ElementType of root element.

            PrefixPreferences prefs = latestPrefixMap(latestPrefixMap, tc);

            for (Name rootElementName : provider.getRootElementNames()) {
                String completion = nameCompletion(typedPrefix, rootElementName,
                                                   false, prefs);
                if (completion != null) {
                    completionList.add(new XMLCompletion(provider, completion));
                }
            }

            return;
        }

        // ElementType of currentQName needed.

        Name currentName = parseQName(currentQName, false, latestPrefixMap, tc);
        if (currentName == null) {
            return;
        }

        ElementType[] elementTypes = provider.getElementTypes(currentName);
        if (elementTypes == null) {
            return;
        }

        // This lookup comes after parseQName so that any map rescanned while parsing is the one
        // used to format the candidates.
        PrefixPreferences prefs = latestPrefixMap(latestPrefixMap, tc);

        for (ElementType elementType : elementTypes) {
            // Several element types can allow the same child, so the contains check below keeps
            // each completion only once.
            for (Field field : elementType.getChildElementFields()) {
                // Beware: the same element name may appear multiple times
                // inside the same field, like in (xyz | xyz)*.

                Name elementName = field.getFieldName();
                if (elementName != null) {
                    String completion = nameCompletion(typedPrefix, elementName,
                                                       false, prefs);
                    if (completion != null) {
                        XMLCompletion xc = new XMLCompletion(provider, completion);
                        if (completionList.contains(xc) == false) {
                            completionList.add(xc);
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    // Returns the shared, reused completion list.
    public List<Completion> getAttributeNames(String currentQName,
                                              List<String> selfOrIgnoredQNames,
                                              String typedPrefix,
                                              JTextComponent tc) {
        latestPrefixMap[0] = null; // initialize
        completionList.clear(); // initialize
        getAttributeNames(currentQName, selfOrIgnoredQNames, typedPrefix,
                          latestPrefixMap, tc);

        // If latestPrefixMap has been altered, reflect this in this.prefixPrefs.
        if (latestPrefixMap[0] != null) {
            prefixPrefs = latestPrefixMap[0];
            latestPrefixMap[0] = null;
        }

        if (completionList.size() > 1) {
            Collections.sort(completionList);
        }

        return completionList;
    }

    private void getAttributeNames(String currentQName,
                                   List<String> selfOrIgnoredQNames,
                                   String typedPrefix,
                                   PrefixPreferences[] latestPrefixMap,
                                   JTextComponent tc) {
        // An unparsable element name yields an empty list rather than an error.
        Name currentName = parseQName(currentQName, false, latestPrefixMap, tc);
        if (currentName == null) {
            return;
        }
        
        // nameList holds the attributes already present on the element. If any of them fails to
        // parse, the method returns with no completions at all, not with a partial list.
        nameList.clear(); // initialize
        for (String qName : selfOrIgnoredQNames) {
            Name name = parseQName(qName, true, latestPrefixMap, tc);
            if (name == null) {
                return;
            }
            nameList.add(name);
        }

        ElementType[] elementTypes = provider.getElementTypes(currentName);
        if (elementTypes == null) {
            return;
        }

        PrefixPreferences prefs = latestPrefixMap(latestPrefixMap, tc);

        for (ElementType elementType : elementTypes) {
            for (Field field : elementType.getAttributeFields()) {
                Name attributeName = field.getFieldName();
                // Attribute fields without a name are skipped, as they give nothing to complete.
                if (attributeName == null) continue;

                // Beware: Do not return already declared attributes. This 
                // also applies to attributes that are in the process of being 
                // declared but have already been declared earlier, as in
                // <br clear="|"/>.

                if (containsName(nameList, attributeName)) {
                    continue;
                }

                String completion = nameCompletion(typedPrefix, attributeName,
                                                   true, prefs);

                if (completion != null) {
                    XMLCompletion xc = new XMLCompletion(provider, completion);
                    if (completionList.contains(xc) == false) {
                        completionList.add(xc);
                    }
                }
            }
        }
    }

    /**
     * Compares by reference, so a name counts as present only when it is the same Name instance as
     * a parsed one.
     */
    private static boolean containsName(List<Name> nameList, Name name) {
        for (Name aName : nameList) {
            if (aName == name) {
                return true;
            }
        }

        return false;
    }

    // -----------------------------------------------------------------------

    // Returns the shared, reused completion list.
    public List<Completion> getAttributeValues(String currentQName,
                                               String attributeQName,
                                               String typedPrefix,
                                               JTextComponent tc) {
        latestPrefixMap[0] = null; // initialize
        completionList.clear(); // initialize
        getAttributeValues(currentQName, attributeQName, typedPrefix,
                           latestPrefixMap, tc);

        // If latestPrefixMap has been altered, reflect this in this.prefixPrefs.
        if (latestPrefixMap[0] != null) {
            prefixPrefs = latestPrefixMap[0];
            latestPrefixMap[0] = null;
        }

        if (completionList.size() > 1) {
            Collections.sort(completionList);
        }

        return completionList;
    }

    private void getAttributeValues(String currentQName,
                                    String attributeQName,
                                    String typedPrefix,
                                    PrefixPreferences[] latestPrefixMap,
                                    JTextComponent tc) {
        // Both the element name and the attribute name must resolve, and the attribute is parsed
        // with isAttributeName true so that an unprefixed attribute is placed in no namespace.
        Name currentName = parseQName(currentQName, false, latestPrefixMap, tc);
        if (currentName == null) {
            return;
        }

        Name attributeName = parseQName(attributeQName, true, latestPrefixMap, tc);
        if (attributeName == null) {
            return;
        }

        ElementType[] elementTypes = provider.getElementTypes(currentName);
        if (elementTypes == null) {
            return;
        }

        PrefixPreferences prefs = latestPrefixMap(latestPrefixMap, tc);

        for (ElementType elementType : elementTypes) {
            for (Field field : elementType.getAttributeFields()) {
                // Compared by reference with the parsed attribute name, so only the field for this
                // exact Name instance is used.
                if (field.getFieldName() != attributeName) {
                    continue;
                }

                AttributeType attributeType =
                    elementType.getAttributeType(field, attributeName);
                if (attributeType == null) {
                    continue;
                }

                String[] enumValues = null;

                // A fixed value wins over the data type's enumeration, so an attribute with a
                // fixed value offers exactly that one value. If there is neither, enumValues stays
                // null and nothing is added for this field.
                Data fixedValue = attributeType.getAttributeFixedValue();
                if (fixedValue != null) {
                    enumValues = new String[]{
                        fixedValue.formatData(prefs)};
                } else {
                    Data[] values =
                        attributeType.getAttributeDataType().getEnumeratedValues();
                    if (values != null) {
                        int n = values.length;
                        enumValues = new String[n];
                        for (int i = 0; i < n; i++) {
                            enumValues[i] = values[i].formatData(prefs);
                        }
                    }
                }

                if (enumValues != null) {
                    // The quote the user opened is kept and stripped from the prefix before
                    // matching. For example, with typedPrefix "'ab" the quote becomes a single
                    // quote, the prefix becomes "ab", and a value "abc" is offered as 'abc'. With
                    // no opening quote, or with nothing typed, double quotes are used.
                    char quote;
                    if (typedPrefix.length() == 0) {
                        quote = '"';
                    } else if (typedPrefix.startsWith("\"")) {
                        typedPrefix = typedPrefix.substring(1);
                        quote = '"';
                    } else if (typedPrefix.startsWith("'")) {
                        typedPrefix = typedPrefix.substring(1);
                        quote = '\'';
                    } else {
                        quote = '"';
                    }

                    // An empty prefix, which also results from typing only a quote character,
                    // offers every value. Otherwise only values starting with the prefix are kept,
                    // and the match is case-sensitive.
                    boolean allValues = (typedPrefix.length() == 0);

                    for (String value : enumValues) {
                        if (allValues) {
                            // Beware: Do NOT escape `value'.
                            String completion = quote + value + quote;

                            XMLCompletion xc = new XMLCompletion(provider, completion);
                            if (completionList.contains(xc) == false) {
                                completionList.add(xc);
                            }
                        } else if (value.startsWith(typedPrefix)) {
                            // Beware: Do NOT escape `value'.
                            String completion = quote + value + quote;

                            XMLCompletion xc = new XMLCompletion(provider, completion);
                            if (completionList.contains(xc) == false) {
                                completionList.add(xc);
                            }
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    // Return a new completion or null. When null, typedPrefix is not a prefix
    // of name.
    // name is an XML name (element name, attribute name, etc.).
    // typedPrefix is the prefix of name that was previously typed by the user.
    private static String nameCompletion(String typedPrefix, Name name,
                                         boolean isAttributeName,
                                         PrefixPreferences prefs) {
        // Nothing typed means every name matches, written in its preferred form for this document.
        if (typedPrefix.length() == 0) {
            return name.format(isAttributeName, prefs);
        }

        // typedPrefix.length() > 0

        int colon = typedPrefix.indexOf(':');

        // A colon at index 0 is not taken as a prefix separator; such input falls to the else
        // branch and is compared with the formatted name.
        if (colon > 0) {
            String prefix = typedPrefix.substring(0, colon);
            String localPart = typedPrefix.substring(colon + 1);

            // With a typed prefix, the name matches when the prefix maps to the name's namespace
            // and the local part starts with what was typed after the colon. For example, "h:ti"
            // with h bound to the name's namespace and local part "title" gives "h:title", keeping
            // the user's prefix even if the preferred one differs.
            boolean match = (prefs.prefixToNamespace(prefix) == name.namespace &&
                             (localPart.length() == 0 ||
                              name.localPart.startsWith(localPart)));
            if (match) {
                return prefix + ":" + name.localPart;
            } else {
                return null;
            }
        } else {
            // prefix of format(name)?

            String formattedName = name.format(isAttributeName, prefs);

            // Without a colon, the typed text must be a leading substring of the name as it would
            // be written. For example, "ti" matches a formatted "title" but not "h:title".
            if (formattedName.startsWith(typedPrefix)) {
                return formattedName;
            } else {
                return null;
            }
        }
    }

    /**
     * Chooses the map for this request: a map rescanned during the request comes first, then the
     * cached map, which is built from the editor text the first time it is needed.
     */
    private PrefixPreferences latestPrefixMap(PrefixPreferences[] latestPrefixMap,
                                              JTextComponent tc) {
        PrefixPreferences result;

        if (latestPrefixMap[0] != null) {
            result = latestPrefixMap[0];
        } else {
            if (this.prefixPrefs == null) {
                this.prefixPrefs = collectPrefixes(tc);
            }
            result = this.prefixPrefs;
        }

        return result;
    }

    /**
     * Resolves a typed QName into a Name by the document's prefix bindings. It returns null when
     * the text is not a valid QName or the prefix cannot be bound even after one rescan.
     */
    private Name parseQName(String qName, boolean isAttributeName,
                            PrefixPreferences[] latestPrefixMap,
                            JTextComponent tc) {
        if (!splitQName(qName, this.qNameParts)) {
            return null;
        }

        String prefix = this.qNameParts[0];
        String localPart = this.qNameParts[1];

        PrefixPreferences prefs = latestPrefixMap(latestPrefixMap, tc);
        Namespace namespace;

        // Following XML namespace rules, an unprefixed attribute is in no namespace, while an
        // unprefixed element takes the default namespace, or no namespace if none is declared.
        if (prefix.length() == 0) {
            if (isAttributeName) {
                namespace = Namespace.NONE;
            } else {
                namespace = prefs.prefixToNamespace("");
                if (namespace == null) {
                    namespace = Namespace.NONE;
                }
            }
        } else {
            // The xml prefix is bound to the XML namespace without any lookup, so it resolves even
            // though it is never declared.
            if ("xml".equals(prefix)) {
                namespace = Namespace.XML;
            } else {
                namespace = prefs.prefixToNamespace(prefix);
                // An unknown prefix may have been declared after the cached map was built, so the
                // text is scanned again. The null check on the slot limits this to one rescan per
                // request, even when several names are parsed.
                if (namespace == null && latestPrefixMap[0] == null) {
                    PrefixPreferences fxPrefs = collectPrefixes(tc);
                    if (fxPrefs != null) {
                        latestPrefixMap[0] = fxPrefs;
                        namespace = fxPrefs.prefixToNamespace(prefix);
                    }
                }

                if (namespace == null) {
                    return null;
                }
            }
        }

        return Name.get(namespace, localPart);
    }

    // -----------------------------------------------------------------------

    // Stores "" instead of null for a missing prefix. Returns false if
    // `qName' is not a valid QName.
    private static boolean splitQName(String qName, String[] results) {
        // Both slots are cleared first so that a failed split leaves no parts from an earlier
        // call.
        results[1] = null;
        results[0] = null;

        String prefix;
        String localPart;

        int colon = qName.indexOf(':');
        if (colon < 0) {
            prefix = "";
            localPart = qName;
            if (XMLText.isNCName(localPart) == false) {
                return false;
            }
        } else {
            // A leading or trailing colon, as in ":a" or "a:", is rejected before splitting. A
            // second colon is caught by the NCName check on the local part.
            if (colon == 0 || colon == qName.length() - 1) {
                return false;
            }

            prefix = qName.substring(0, colon);
            localPart = qName.substring(colon + 1);
            if (XMLText.isNCName(prefix) == false ||
                XMLText.isNCName(localPart) == false) {
                return false;
            }
        }

        results[0] = prefix;
        results[1] = localPart;
        return true;
    }

    /**
     * Builds a prefix map from every xmlns declaration found anywhere in the editor text. The text
     * is scanned as plain text, so declarations inside comments or CDATA are picked up too.
     */
    private static PrefixPreferences collectPrefixes(JTextComponent tc) {
        PrefixPreferences prefs = new PrefixPreferences();
        Namespace defaultNS = null;

        // Group 1 captures an optional colon plus prefix, and group 2 captures the quoted
        // namespace value with its quotes, which must hold at least one character.
        String regex = "xmlns(:[^\\s=]+)?\\s*=\\s*(('[^']+')|(\"[^\"]+\"))";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

        Matcher matcher = pattern.matcher(tc.getText());
        int startOffset = 0;
        // Each search resumes at the end of the previous match, so matches never overlap.
        while (matcher.find(startOffset)) {
            startOffset = matcher.end();

            String prefix = matcher.group(1); // includes `:'
            if (prefix == null) {
                prefix = "";
            } else {
                prefix = prefix.substring(1); // remove `:'
                // A declaration whose prefix is not an NCName is ignored.
                if (!XMLText.isNCName(prefix)) {
                    continue;
                }
            }

            String uri = matcher.group(2); // includes quotation marks
            if (uri != null) {
                uri = uri.substring(1, uri.length() - 1); // remove quotes

                URI parsed = null;
                if (uri.length() > 0) {
                    try {
                        parsed = new URI(uri);
                    } catch (URISyntaxException e) {}
                }
                // A value that fails URI parsing is skipped, so a malformed declaration does not
                // bind its prefix.
                if (parsed == null) {
                    continue;
                }
            }

            Namespace namespace = Namespace.get(uri);
            // Only the first default namespace declaration is kept as the default, and it is
            // registered at the end. Any later ones are added under "ns", so names in them can
            // still be formatted with a prefix.
            if (prefix.length() == 0) {
                if (defaultNS == null) {
                    defaultNS = namespace;
                } else {
                    // Another default namespace? Add with a non-default 
                    // prefix.

                    prefs.add(namespace, "ns");
                }
            } else {
                prefs.add(namespace, prefix);
            }
        }

        if (defaultNS != null) {
            // Make the first default namespace the default one when add()
            // reports success.
            String any = prefs.add(defaultNS, "ns");
            if (any != null) {
                prefs.setDefaultNamespace(defaultNS);
            }
        }

        return prefs;
    }

}
