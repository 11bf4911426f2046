/*
 * A small replacement for the DITA converter's preprocess API (TOCType), written from this
 * project's callers.
 */
package com.obdelio.ditac.preprocess;

/**
 * Where a topic appears in the table of contents: not at all (toc="no"), in the front matter or
 * back matter of a bookmap, or in the body (the only numbered part).
 */
public enum TOCType {
    NONE,
    FRONTMATTER,
    BODY,
    BACKMATTER
}
