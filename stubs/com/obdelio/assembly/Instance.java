/*
 * A small replacement for Instance of the assembly library com.obdelio.assembly, written from this
 * project's callers: one resource taking part in a DocBook assembly relationship.
 */
package com.obdelio.assembly;

public final class Instance {
    /** null when not specified. */
    public final Linking linking;
    /** The xml:id of the resource, structure or module. */
    public final String resourceId;

    public Instance(Linking linking, String resourceId) {
        this.linking = linking;
        this.resourceId = resourceId;
    }
}
