/*
 * A small replacement for Relationship of the assembly library com.obdelio.assembly, written from
 * this project's callers: a DocBook assembly <relationship> between resource instances.
 */
package com.obdelio.assembly;

public final class Relationship {
    /** The type attribute; null when not specified. */
    public String type;
    /** The text of the <association> child. */
    public String association;
    /** In document order. */
    public Instance[] instances;
}
