package com.obdelio.xmledit.version;

/** 
 * Edition and build date of ObdeLio XML Editor.
 * <p>
 * <em>Don't modify anything in this module!</em>
 */
public final class Build
{
    /** 
     * Edition of XXE.
     */
    public static final String EDITION = "Standard";

    /** 
     * Build date and time. Returned as a long by
     * <ul>
     * <li><code>new java.util.Date().getTime()</code></li>
     * </ul>
     */
    public static final long DATE = 1112614365416L;
}
