/*
 * Immutable reference to a named hidden item of one kind, usable as a merge item, a hash key and a
 * sortable entry.
 */
package com.obdelio.xmleditapp.xkit.gui;

final class HiddenRef implements MergeItem, Comparable<HiddenRef> {
    public enum Type {
        /**
         * Declaration order is also the sort and creation order, so moving a constant changes
         * which items Hidden creates first.
         */
        COMMAND, PROPERTY, OPENED_DOCUMENT_HOOK, PART, ACTION, ACCELERATOR;

        @Override
        public String toString() {
            // Returns the element names used in the XML, which also appear in listings.
            switch (this) {
            case COMMAND:
                return "command";

            case PROPERTY:
                return "property";

            case OPENED_DOCUMENT_HOOK:
                return "openedDocumentHook";

            case PART:
                return "part";

            case ACTION:
                return "action";

            case ACCELERATOR:
                return "accelerator";

            default:
                return "???";
            }
        }
    }

    public final Type type;
    public final String name;

    public HiddenRef(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    // MergeItem.
    // --------------------------------------------------------------------

    @Override
    public String getMergeItemName() {
        // Only the name is exposed for merging, not the type.
        return name;
    }

    // Equality.
    // --------------------------------------------------------------------

    @Override
    public int hashCode() {
        return type.hashCode() ^ name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof HiddenRef) {
            HiddenRef o = (HiddenRef) other;
            return (type == o.type && name.equals(o.name));
        }

        return false;
    }

    // Comparable
    // --------------------------------------------------------------------

    @Override
    public int compareTo(HiddenRef other) {
        if (type == other.type)
            return name.compareTo(other.name);
        // Different kinds sort by ordinal; e.g. PART (3) against ACTION (4) gives -1, so every
        // part precedes every action whatever their names.
        return type.ordinal() - other.type.ordinal();
    }
}
