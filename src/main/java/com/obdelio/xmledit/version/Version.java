package com.obdelio.xmledit.version;

/** 
 * Version of XXE.
 * <p>
 * <em>Don't modify anything in this module!</em>
 */
public final class Version
{
    /**
     * <strong>Major</strong> version number of XXE,
     * as a single number.
     * <p>
     * For example, for XXE V2.9r1 this is 2.
     */
    public static final int MAJOR = 2;

    /**
     * <strong>Minor</strong> version number of XXE,
     * as a single number.
     * <p>
     * For example, for XXE V2.9r1 this is 9.
     */
    public static final int MINOR = 9;

    /** 
     * <strong>Patch</strong> version number of XXE.
     * <p>
     * For example, for XXE V2.9r1 this is 1.
     */
    public static final int PATCH = 1;

    /**
     * <strong>Beta</strong> number of XXE.
     * A non-zero value means that this is a <strong>beta</strong> 
     * release of XXE.
     * <p>
     * For example, for XXE V2.9b2 this is 2.
     */
    public static final int BETA = 0;

    /**
     * <strong>Alpha</strong> number of XXE.
     * A non-zero value means that this is an <strong>alpha</strong> 
     * release of XXE.
     * <p>
     * For example, for XXE V2.9a2 this is 2.
     */
    public static final int ALPHA = 0;

    /**
     * Version number of XXE.
     * <p>
     * Example: "V2.9r1".
     */
    public static final String STRING = "V2.9p1";
}
