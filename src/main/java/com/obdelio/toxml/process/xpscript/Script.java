package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.Constants;
import com.obdelio.util.Console;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
A Script is the (parsed) representation of a script. A script contains
namespace prefix declarations, macro definitions and actions.

@see com.obdelio.toxml.process.xpscript.ScriptLoader
@see com.obdelio.toxml.process.xpscript.ScriptCache
@see com.obdelio.toxml.process.xpscript.ScriptLoadException
@see com.obdelio.toxml.process.xpscript.ExecScript
*/
public final class Script implements NamespacePrefixMap
{
    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------

    private URL url;

    // Maps a prefix ("" for the default namespace) to its namespace.
    private final HashMap<String,Namespace> prefixToNS;

    // Inverse of prefixToNS. Lazily created by namespaceToPrefixes().
    private IdentityHashMap<Namespace,String[]> nsToPrefixes;

    // -----

    private final HashMap<String,MacroCmd> macroMap;

    /**
     * Keeps actions in the order they were defined. The actions array is a cached snapshot of this
     * list, and it is cleared whenever an action is added.
     */
    private final ArrayList<Action> actionList;
    private Action[] actions;

    //---------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------

    /**
    Constructs a Script.
    <p>
    The following namespace declarations are predefined:
    <ul>
    <li>the default namespace is XHTML;
    <li><code>&quot;html&quot;</code> is XHTML;
    <li><code>&quot;s&quot;</code> is
    <code>Constants.STYLE_NAMESPACE</code>;
    <li><code>&quot;g&quot;</code> is
    <code>Constants.GROUP_NAMESPACE</code>.
    </ul>
    */
    public Script()
    {
        prefixToNS = new HashMap<String,Namespace>();
        nsToPrefixes = null; // Only on first use by namespaceToPrefixes().

        // Predefined namespace declarations.
        declareNamespace("", Namespace.XHTML);
        // Prefixes starting with "xml" cannot be declared, because declareNamespace() ignores
        // them. prefixToNamespace() still answers "xml" itself.
        declareNamespace("html", Namespace.XHTML);
        declareNamespace("s", Constants.STYLE_NAMESPACE);
        declareNamespace("g", Constants.GROUP_NAMESPACE);

        macroMap = new HashMap<String,MacroCmd>();
        actionList = new ArrayList<Action>();
    }

    /**
    Sets the location of this script.
    */
    public void setURL(URL url)
    {
        this.url = url;
    }

    /**
    Returns the location of this script. May be <code>null</code>.
    */
    public URL getURL()
    {
        return url;
    }

    // -----------------------------------------------------------------

    /**
    Defines the namespace to which a prefix is bound.
    A <code>null</code> or empty prefix denotes the default namespace.

    @param prefix the prefix. May be <code>null</code> or empty.
    @param namespace the namespace URI.
    */
    public void declareNamespace(String prefix, String namespace)
    {
        declareNamespace(prefix, Namespace.get(namespace));
    }

    /**
    Defines the namespace to which a prefix is bound.
    A <code>null</code> or empty prefix denotes the default namespace.
    Prefixes starting with &quot;xml&quot; (in any case) are ignored.

    @param prefix the prefix. May be <code>null</code> or empty.
    @param namespace the namespace.
    */
    public void declareNamespace(String prefix, Namespace namespace)
    {
        // Every access to prefixToNS is made under its own lock, and that lock also guards the
        // nsToPrefixes cache.
        synchronized (prefixToNS) {
            if (prefix == null) {
                prefix = "";
            }
            // Do not allow redefinition of reserved "xml" prefixes.
            if (!prefix.regionMatches(true, 0, "xml", 0, 3)) {
                prefixToNS.put(prefix, namespace);
                // Any change to the bindings makes the inverse map stale.
                nsToPrefixes = null; // On first use, lazily recreated.
            }
        }
    }

    /**
    Returns the list of namespace prefixes.

    @return never <code>null</code>.
    */
    public PrefixEntry[] getNamespacePrefixes()
    {
        synchronized (prefixToNS) {
            // Entries come in HashMap order. toString() sorts them before output.
            PrefixEntry[] entries = new PrefixEntry[prefixToNS.size()];

            int i = 0;
            for (String prefix : prefixToNS.keySet()) {
                Namespace namespace = prefixToNS.get(prefix);
                entries[i++] = new PrefixEntry(prefix, namespace);
            }
            return entries;
        }
    }

    // -----------------------------------------------------------------

    /**
    Adds / replaces a macro.

    @param macro see {@link MacroCmd}.
    */
    public void addMacro(MacroCmd macro)
    {
        synchronized (macroMap) {
            macroMap.put(macro.name, macro);
        }
    }

    /**
    Returns the macro having the specified name.
    Returns <code>null</code> if no such macro exists.

    */
    public MacroCmd getMacro(String name)
    {
        synchronized (macroMap) {
            return macroMap.get(name);
        }
    }

    // -----------------------------------------------------------------

    /**
    Appends an action to this script.
    */
    public void addAction(Action action)
    {
        synchronized (actionList) {
            actionList.add(action);
            // Invalidate the cache.
            actions = null;
        }
    }

    /**
    Returns list of {@link Action}s defined in this script.

    @return never <code>null</code>.
    */
    public Action[] getActions()
    {
        synchronized (actionList) {
            if (actions == null) {
                actions = new Action[actionList.size()];
                actionList.toArray(actions);
            }
            // The same cached array is returned until the next addAction(), so callers must not
            // modify it.
            return actions;
        }
    }

    /**
    Performs the actions of this script, in order, on the document edited
    through <code>context</code>, which is also their XPath context node.

    @param context expression context holding the edited document and the
    global variables.
    @param console console.
    @throws ActionException if an action fails; its location in the script
    is given.
    */
    public void run(ScriptExprContext context, Console console)
        throws ActionException
    {
        ForEachAction.performActions(getActions(), context.editedDocument,
                                     context, this, console);
    }

    /**
    Same as {@link #run(ScriptExprContext,Console)} except that the XPath
    context node of the actions is <code>contextNode</code>, a node of the
    document edited through <code>context</code>.
    */
    public void run(XNode contextNode, ScriptExprContext context,
                    Console console)
        throws ActionException
    {
        ForEachAction.performActions(getActions(), contextNode,
                                     context, this, console);
    }

    //---------------------------------------------------------------------
    // Parsed XPScript
    //---------------------------------------------------------------------

    public void resolveCommands() throws ScriptLoadException
    {
        synchronized (macroMap) {
            for (MacroCmd macro : macroMap.values()) {
                macro.resolveCommands(this);
            }
        }

        synchronized (actionList) {
            // getActions() takes the actionList lock again, which is allowed because Java locks
            // are reentrant.
            Action[] _actions = getActions();
            for (Action action : _actions) {
                action.resolveCommands(this);
            }
        }
    }

    /**
    Converts this Script to XPScript.
    See {@link #toString(StringBuilder)}.
    */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    /**
    Converts this Script to XPScript.

    @param buf buffer in which XPScript output will be appended.
    */
    public void toString(StringBuilder buf)
    {
        // Output prefix bindings.

        PrefixEntry[] entries = getNamespacePrefixes();
        // Namespace bindings and macros are sorted so that the output is stable. Actions keep the
        // order in which they were defined.
        if (entries.length > 1) {
            Arrays.sort(entries);
        }

        for (PrefixEntry entry : entries) {
            buf.append("namespace ");
            if (entry.prefix.length() > 0) {
                buf.append(entry.prefix);
                buf.append(" = ");
            }
            buf.append('\"');
            buf.append(entry.namespace.uri);
            buf.append("\";\n");
        }

        // Output macros.

        MacroCmd[] macros = new MacroCmd[macroMap.size()];
        macroMap.values().toArray(macros);
        if (macros.length > 1) {
            Arrays.sort(macros);
        }

        for (MacroCmd macro : macros) {
            buf.append('\n');
            macro.toString(buf);
            buf.append('\n');
        }

        // Output actions in order in which they have been defined.

        for (Action action: actionList) {
            buf.append('\n');
            action.toString(0, buf);
            buf.append('\n');
        }
    }

    //---------------------------------------------------------------------
    // XPath NamespacePrefixMap
    //---------------------------------------------------------------------

    public Namespace prefixToNamespace(String prefix)
    {
        synchronized (prefixToNS) {
            Namespace namespace = prefixToNS.get(prefix);
            // A prefix "xml" with no declaration falls back to the built-in XML namespace.
            if (namespace == null && "xml".equals(prefix)) {
                namespace = Namespace.XML;
            }
            return namespace;
        }
    }

    public String[] namespaceToPrefixes(Namespace namespace)
    {
        synchronized (prefixToNS) {
            if (nsToPrefixes == null) {
                nsToPrefixes = createInverseMap(prefixToNS);
            }

            String[] prefixes = nsToPrefixes.get(namespace);
            // XML_PREFIXES is returned directly as the answer for the XML namespace.
            if (prefixes == null && namespace == Namespace.XML) {
                prefixes = XML_PREFIXES;
            }
            return prefixes;
        }
    }

    /**
     * Keys are Namespace objects compared by identity, which assumes Namespace.get returns shared
     * instances. A namespace bound to several prefixes collects all of them, for example XHTML
     * gives "" and "html".
     */
    private static final IdentityHashMap<Namespace,String[]> 
        createInverseMap(HashMap<String,Namespace> prefixToNS)
    {
        IdentityHashMap<Namespace,String[]> nsToPrefixes =
            new IdentityHashMap<Namespace,String[]>();

        for (String prefix : prefixToNS.keySet()) {
            Namespace namespace = prefixToNS.get(prefix);
            String[] prefixes = nsToPrefixes.get(namespace);

            if (prefixes == null) {
                prefixes = new String[1];
                prefixes[0] = prefix;
            } else {
                prefixes = StringList.append(prefixes, prefix);
            }

            nsToPrefixes.put(namespace, prefixes);
        }

        return nsToPrefixes;
    }
}
