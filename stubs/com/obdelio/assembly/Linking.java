/*
 * A small replacement for Linking of the assembly library com.obdelio.assembly, written from this
 * project's callers: the linking of a resource instance in a DocBook assembly relationship (the
 * values of the linking attribute of <instance>).
 */
package com.obdelio.assembly;

public enum Linking {
    /** "targetonly": links may point to the resource, not out of it. */
    TARGET_ONLY,
    /** "sourceonly": links may point out of the resource, not to it. */
    SOURCE_ONLY,
    /** "normal": both. */
    NORMAL,
    /** "none": neither. */
    NONE
}
