package com.obdelio.xml.save;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// This class generates namespace declarations for an element E
// and it generates qName's for E and its attributes.
//
// E's namespace declarations are
//
//  * any namespace declarations and namespace prefix preferences
//    active for E.
//
//  * for each unique namespace URI identified by the QNames generated
//    for E such that there is no such namespace declaration or prefix
//    preference active for E, E must have a namespace declaration for
//    that namespace URI and a corresponding QName.

// The quality of the produced namespace declarations depend on
// how well or how poorly the prefix preferences have been
// initialized by calling setPrefixPreferences().
public final class QNameHelper {
    private boolean predeclarePrefixPrefs;
    private PrefixEntry[] prefixPreferences;
    private Namespace defaultNS;

    // map : Namespace to NamespaceEntry
    private HashMap<NamespaceEntry, NamespaceEntry> namespacePrefixes;

    // map : String to Namespace
    private HashMap<String, Namespace> prefixesInUse;

    // An entry of this stack denotes the namespace to which
    // default prefix "" has been mapped after pushFrame(). Needed
    // to detect which xmlns="..." declaration to emit in an element.
    private Namespace[] emptyPrefixNSStack;
    private int emptyPrefixNSStackSize;

    // An entry of this stack is a namespace declaration (namespace X
    // is mapped to prefix Y). Each frame starts with a null entry
    // pushed by pushFrame(); the declarations of the frame follow it.
    private NamespaceEntry[] inScopeStack;
    private int inScopeStackSize;

    private HashMap<NamespaceEntry, NamespaceEntry> inScopeSet;

    private NamespaceEntry probe;

    // Reused elements.
    private ArrayList<String> xmlnsDeclList;

    /**
     * Equality and hashing use only the namespace identity, so a probe entry with any prefix finds
     * the entry for that namespace in the maps.
     */
    private static final class NamespaceEntry {
        public Namespace namespace;
        public String prefix;

        public NamespaceEntry(Namespace namespace, String prefix) {
            this.namespace = namespace;
            this.prefix = prefix;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof NamespaceEntry) {
                return (namespace == ((NamespaceEntry) obj).namespace);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(namespace);
        }
    }

    public QNameHelper() {
        predeclarePrefixPrefs = true; // See setPredeclarePrefixPreferences().
        prefixPreferences = null;
        defaultNS = Namespace.NONE;

        namespacePrefixes = new HashMap<NamespaceEntry, NamespaceEntry>();
        prefixesInUse = new HashMap<String, Namespace>();

        emptyPrefixNSStack = new Namespace[10];
        emptyPrefixNSStackSize = 0;

        inScopeStack = new NamespaceEntry[10];
        inScopeStackSize = 0;

        inScopeSet = new HashMap<NamespaceEntry, NamespaceEntry>();

        // A single mutable probe is reused for lookups to avoid allocating; it is not safe to
        // share between threads.
        probe = new NamespaceEntry(null, null);

        // This prefix ownership is always set.
        NamespaceEntry entry = new NamespaceEntry(Namespace.XML, "xml");
        // The xml prefix is always in scope and is never popped, because it is not pushed on
        // inScopeStack.
        inScopeSet.put(entry, entry);

        xmlnsDeclList = new ArrayList<String>();
    }

    // When TRUE, all prefix preferences are declared in the root element.
    // When FALSE, declarations are generated on a per-need basis.
    //
    // Default is TRUE.
    public void setPredeclarePrefixPreferences(boolean predeclare) {
        predeclarePrefixPrefs = predeclare;
    }

    public boolean getPredeclarePrefixPreferences() {
        return predeclarePrefixPrefs;
    }

    // Entries whose namespace is NONE or XML are ignored, as are
    // entries whose prefix is not an NCName or starts with "xml"
    // whatever the case. An entry having an empty prefix specifies
    // the default namespace. Duplicates are removed and the remaining
    // entries are sorted.
    public void setPrefixPreferences(PrefixEntry[] prefixes) {
        defaultNS = null;

        if (prefixes != null) {
            HashMap<PrefixEntry, PrefixEntry> map =
                new HashMap<PrefixEntry, PrefixEntry>();

            // Filter out duplicates and illegal prefixes.
            for (int i = 0; i < prefixes.length; ++i) {
                PrefixEntry prefix = prefixes[i];
                int length;

                // Condition: namespace is not NONE or XML, and either the prefix is empty or it is
                // an NCName not starting with "xml" in any case.
                if (prefix.namespace != Namespace.NONE &&
                    prefix.namespace != Namespace.XML &&
                    ((length = prefix.prefix.length()) <= 0 ||
                     (XMLText.isNCName(prefix.prefix) &&
                      !prefix.prefix.regionMatches(true, 0, "xml", 0, 3)))) {

                    if (length == 0) {
                        // If several entries have an empty prefix, the last one wins as the
                        // default namespace.
                        defaultNS = prefix.namespace;
                    } else {
                        // The HashMap drops duplicates according to PrefixEntry equality; which
                        // duplicate is kept depends on that equality.
                        map.put(prefix, prefix);
                    }
                }
            }

            prefixes = new PrefixEntry[map.size()];

            map.values().toArray(prefixes);

            if (prefixes.length > 1) {
                Arrays.sort(prefixes);
            }
        }

        if (defaultNS == null) {
            defaultNS = Namespace.NONE;
        }
        prefixPreferences = prefixes;
    }

    // Returns the prefix preferences kept by setPrefixPreferences(),
    // or null if none were set.
    public PrefixEntry[] getPrefixPreferences() {
        return prefixPreferences;
    }

    /**
     * Prefix preferences and defaultNS are kept; predeclaration reverts to true whatever the
     * document type.
     */
    public void reset() {
        predeclarePrefixPrefs = true; // See setPredeclarePrefixPreferences().

        namespacePrefixes.clear();
        prefixesInUse.clear();

        emptyPrefixNSStackSize = 0;

        inScopeStackSize = 0;
        inScopeSet.clear();

        // This prefix ownership is always set.
        NamespaceEntry entry = new NamespaceEntry(Namespace.XML, "xml");
        inScopeSet.put(entry, entry);

        xmlnsDeclList.clear();
    }

    // Push the namespace-to-prefix frame for a new XML
    // element on stack.
    public void pushFrame() {
        dupEmptyPrefixNS();
        // The null entry marks the start of this frame; listFrame() and popFrame() scan down to
        // it.
        pushNamespace(null); // To be able to safely pop later in popFrame().

        // A stack size of 1 means only this frame's marker is present, so this is the root
        // element.
        if (inScopeStackSize == 1) {
            // This is the root element.

            if (prefixPreferences != null) {
                if (predeclarePrefixPrefs) {
                    // Predeclare in root element.
                    usePrefixPreferences(true);
                    // When predeclaring, the preferred default namespace is declared on the root
                    // even if the root itself is in another namespace; toQName() may override it
                    // for this element.
                    setEmptyPrefixNS(defaultNS);
                } else {
                    // Without predeclaration the preferences only reserve prefixes; declarations
                    // are then emitted only where a name needs them.
                    usePrefixPreferences(false);
                }
            }
        }
    }

    // Generate the QName for an expanded name which occurs as
    // element type name or attribute name.
    public String toQName(Name name, boolean isAttribute) {
        Namespace namespace = name.namespace;
        String qName, localPart = name.localPart;

        if (isAttribute) {
            // Unprefixed attributes are in no namespace, so an attribute in a namespace always
            // gets a prefix, even the default one.
            if (namespace == Namespace.NONE) {
                qName = localPart;
            }
            else {
                // Perhaps we already have a prefix for namespace.
                probe.namespace = namespace;
                NamespaceEntry entry = inScopeSet.get(probe);
                
                if (entry == null) {
                    entry = declarePrefix(namespace);
                    // The new declaration goes into the current frame, so it is emitted on this
                    // element and stays in scope for its descendants.
                    pushNamespace(entry);
                }

                qName = qName(entry.prefix, localPart);
            }
        }
        else {
            if (namespace == Namespace.NONE) {
                setEmptyPrefixNS(Namespace.NONE);
                
                qName = localPart;
            }
            else if (namespace == defaultNS) {
                // default namespace
                setEmptyPrefixNS(defaultNS);
                qName = localPart;
            }
            else {
                // Perhaps we already have a prefix for namespace.
                probe.namespace = namespace;
                NamespaceEntry entry = inScopeSet.get(probe);

                if (entry == null) {
                    entry = declarePrefix(namespace);
                    pushNamespace(entry);
                }

                qName = qName(entry.prefix, localPart);
            }
        }

        return qName;
    }

    public List<String> listFrame() {
        // Reuse.
        xmlnsDeclList.clear();

        // What xmlns="..." declaration to emit in *this* element ?
        Namespace prevDefaultNS;
        // For the root there is no parent frame, so the inherited default is NONE and an xmlns
        // declaration is written only if the root changes it.
        if (emptyPrefixNSStackSize >= 2) {
            prevDefaultNS = emptyPrefixNSStack[emptyPrefixNSStackSize - 2];
        } else {
            prevDefaultNS = Namespace.NONE;
        }

        Namespace defaultNS = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];

        if (defaultNS != prevDefaultNS) {
            // Declare current default namespace.
            xmlnsDeclList.add("xmlns");
            // For NONE this writes xmlns="" to undeclare an inherited default namespace.
            xmlnsDeclList.add(defaultNS.uri);
        }

        // What xmlns:<prefix>="..." declarations to emit in *this* element ?
        NamespaceEntry entry;
        // Entries are listed from the top of the stack down to this frame's null marker, so they
        // come out in reverse order of declaration.
        for (int i = inScopeStackSize - 1;
             (entry = inScopeStack[i]) != null; --i) {

            xmlnsDeclList.add("xmlns:" + entry.prefix);
            xmlnsDeclList.add(entry.namespace.uri);
        }

        return xmlnsDeclList;
    }

    public void popFrame() {
        --emptyPrefixNSStackSize;

        int i = inScopeStackSize;
        NamespaceEntry entry;
        // Removes this frame's entries from inScopeSet and also drops the null marker, since i
        // stops on it.
        for (i = inScopeStackSize - 1; (entry = inScopeStack[i]) != null; --i) {
            inScopeSet.remove(entry);
        }
        inScopeStackSize = i;
    }

    ///////////////////////////////////////////////////////////////////////

    private void dupEmptyPrefixNS() {
        if (emptyPrefixNSStackSize >= emptyPrefixNSStack.length) {
            // Grows to twice the size, at least 10.
            Namespace[] namespaces = new Namespace[Math.max(10, 2*emptyPrefixNSStack.length)];
            System.arraycopy(emptyPrefixNSStack, 0, namespaces, 0, emptyPrefixNSStack.length);
            emptyPrefixNSStack = namespaces;
        }

        Namespace namespace;
        if (emptyPrefixNSStackSize > 0) {
            namespace = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
        } else {
            namespace = Namespace.NONE;
        }

        // The new frame inherits the parent's default namespace until toQName() changes it.
        emptyPrefixNSStack[emptyPrefixNSStackSize++] = namespace;
    }

    private void pushNamespace(NamespaceEntry entry) {
        if (inScopeStackSize >= inScopeStack.length) {
            NamespaceEntry[] entries =
                new NamespaceEntry[Math.max(10, 2*inScopeStack.length)];
            System.arraycopy(inScopeStack, 0, entries, 0, inScopeStack.length);
            inScopeStack = entries;
        }

        // entry may be null.
        inScopeStack[inScopeStackSize++] = entry;
        if (entry != null) {
            inScopeSet.put(entry, entry);
        }
    }

    private void usePrefixPreferences(boolean emit) {
        for (int i = 0; i < prefixPreferences.length; ++i) {
            PrefixEntry prefix = prefixPreferences[i];

            // Prefixes from preferences are reserved so generated prefixes never clash with them.
            prefixesInUse.put(prefix.prefix, prefix.namespace);

            NamespaceEntry entry =
                new NamespaceEntry(prefix.namespace, prefix.prefix);
            namespacePrefixes.put(entry, entry);

            if (emit) {
                pushNamespace(entry);
            }
        }
    }

    private void setEmptyPrefixNS(Namespace namespace) {
        emptyPrefixNSStack[emptyPrefixNSStackSize - 1] = namespace;
    }

    // namespace is neither NONE nor XML.
    private NamespaceEntry declarePrefix(Namespace namespace) {
        NamespaceEntry entry;
        probe.namespace = namespace;

        // A namespace keeps the same prefix for the whole document once assigned, even after it
        // leaves scope.
        if ((entry = namespacePrefixes.get(probe)) == null) {
            // No prefix assigned yet to this namespace:
            // generate one which is not already in use.
            
            String prefix = (namespace == Namespace.XI) ? "xi" : "ns";
            if (prefixesInUse.containsKey(prefix)) {
                int n = 2;
                do {
                    prefix = "ns" + n;
                    ++n;
                }
                while (prefixesInUse.containsKey(prefix));
            }
            prefixesInUse.put(prefix, namespace);
            
            entry = new NamespaceEntry(namespace, prefix);
            namespacePrefixes.put(entry, entry);
        }

        return entry;
    }

    private static final String qName(String prefix, String localName) {
        StringBuilder buffer = new StringBuilder(prefix);
        buffer.append(':');
        buffer.append(localName);
        return buffer.toString();
    }
}
