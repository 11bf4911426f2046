package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.xml.name.Namespace;

import java.util.EventObject;

/**
 * Describes one edit made in a PrefixPreferencesEditor (or its cancellation); the source is that
 * editor.
 */
public class PrefixPreferencesEditorEvent extends EventObject {
    /**
     * The namespace, prefixes and default flags are null or false for a {@link Type#CANCELED}
     * event. For an edit, <code>prefix</code> is the prefix after the edit (null when the namespace
     * was removed), <code>oldPrefix</code> and <code>oldDefaultNamespace</code> describe the
     * namespace before the edit.
     */
    public PrefixPreferencesEditorEvent(PrefixPreferencesEditor editor,
					Type type,
					Namespace namespace, String prefix,
					boolean defaultNamespaceChanged,
					String oldPrefix,
					boolean oldDefaultNamespace) {
	// The source is always the editor that made the edit.
	super(editor);

	this.type = type;
	this.namespace = namespace;
	this.prefix = prefix;
	this.defaultNamespaceChanged = defaultNamespaceChanged;
	this.oldPrefix = oldPrefix;
	this.oldDefaultNamespace = oldDefaultNamespace;
    }

    // --------------------------------------------------------------------
    // Variables and types
    // --------------------------------------------------------------------

    public static enum Type {
        /**
         * Sent for the cancel button and for a remove of a namespace that is not in the map.
         */
        CANCELED,
        NAMESPACE_ADDED,
        NAMESPACE_REMOVED,
        PREFIX_CHANGED
    }

    public final Type type;
    public final Namespace namespace;
    public final String prefix;
    /**
     * The editor sets this only on an apply with the default toggle checked, never on a removal.
     */
    public final boolean defaultNamespaceChanged;
    public final String oldPrefix;
    /**
     * Captured before the edit, because a removal may clear the default namespace.
     */
    public final boolean oldDefaultNamespace;
}
