package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

import java.util.EventObject;

/**
 * An event which indicates a {@link PreferredPrefix} was edited.
 * <p>
 * A PreferredPrefixEditorEvent indicates what prefix was edited by a
 * PreferredPrefixEditor and how it was edited:</p>
 *
 * <ul>
 *
 * <li>id == {@link #CANCELED} -- The edition was canceled. All other
 * PreferredPrefixEditorEvent fields are meaningless.</li>
 *
 * <li>id == {@link #NAMESPACE_ADDED} -- Namespace `namespace' was added
 * to the preferred prefix.</li>
 *
 * <li>id == {@link #NAMESPACE_REMOVED} -- Namespace `namespace' (which is
 * mapped to `oldPrefix') was removed from the preferred prefix.</li>
 *
 * <li>id == {@link #PREFIX_CHANGED} -- The prefix bound to namespace
 * `namespace' was changed from `oldPrefix' to prefix.</li>
 *
 * </ul>
 *
 * <p>`wasDefault' (`isDefault') says that `namespace' used to be
 * (was set to be) the default namespace.</p>
 */
public class PreferredPrefixEditorEvent
        extends EventObject {
    /**
     * Event ids are 0 to 3. Only CANCELED carries a null namespace, null prefixes and false flags.
     */
    public final static int CANCELED = 0;
    public final static int NAMESPACE_ADDED = 1;
    public final static int NAMESPACE_REMOVED = 2;
    public final static int PREFIX_CHANGED = 3;

    private int id;
    private Namespace ns;
    private String prefix;
    private boolean isDefaultNS;
    /**
     * oldPrefix is null for NAMESPACE_ADDED. For NAMESPACE_REMOVED the field prefix is null.
     */
    private String oldPrefix;
    private boolean wasDefaultNS;

    /**
     * Constructs a PreferredPrefixEditorEvent.
     */
    public PreferredPrefixEditorEvent(PreferredPrefixEditor source, int id,
                                      Namespace ns,
                                      String prefix, boolean isDefaultNS,
                                      String oldPrefix, boolean wasDefaultNS) {
        super(source);

        this.id = id;
        this.ns = ns;
        this.prefix = prefix;
        this.isDefaultNS = isDefaultNS;
        this.oldPrefix = oldPrefix;
        this.wasDefaultNS = wasDefaultNS;
    }

    /**
     * Returns the PreferredPrefixEditor.
     */
    public PreferredPrefixEditor getPreferredPrefixEditor() {
        // The source is always the editor passed to the constructor, so this cast cannot fail.
        return (PreferredPrefixEditor) source;
    }

    /**
     * Returns the edited PreferredPrefix.
     *
     * Just a short-cut for:
     *
     * <code>getPreferredPrefixEditor().getPreferredPrefix()</code>
     */
    public PreferredPrefix getPreferredPrefix() {
        // Reads the editor's current map at call time, not a copy taken when the event was made.
        return getPreferredPrefixEditor().getPreferredPrefix();
    }

    /**
     * Returns the id of the preferred prefix edition.
     *
     * @see #CANCELED
     * @see #NAMESPACE_ADDED
     * @see #NAMESPACE_REMOVED
     * @see #PREFIX_CHANGED
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the edited namespace.
     */
    public Namespace getNamespace() {
        return ns;
    }

    /**
     * Returns the prefix <strong>now</strong> bound to the edited namespace.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns the prefix <strong>previously</strong> bound to the edited
     * namespace.
     */
    public String getOldPrefix() {
        return oldPrefix;
    }

    /**
     * Returns true if the edited namespace <strong>now</strong> is the default
     * namespace of the edited preferred prefix.
     */
    public boolean isDefaultNamespace() {
        return isDefaultNS;
    }

    /**
     * Returns true if the edited namespace <strong>previously</strong> was the
     * default namespace of the edited preferred prefix.
     */
    public boolean wasDefaultNamespace() {
        return wasDefaultNS;
    }
}
