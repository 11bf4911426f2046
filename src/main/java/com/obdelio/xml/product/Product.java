/*
 * Holds fixed product description strings and version components, and builds a VersionNumber and
 * its text form lazily on first request. Both getters synchronize on the shared LOCK.
 * getVersionString calls getVersionNumber while already holding LOCK, which works because Java
 * monitors are reentrant.
 */
package com.obdelio.xml.product;

import com.obdelio.util.VersionNumber;

public class Product
{
    protected Product()
    {}

    /**
     * Vendor of the product.
     */
    public static final String VENDOR = "Examplesoft";

    /**
     * Vendor's URL.
     */
    public static final String VENDOR_URL = "http://www.examplesoft.example/";

    /**
     * Product's Name.
     */
    public static final String PRODUCT_NAME = "Examplesoft Document Editor";

    /**
     * Product's Edition.
     */
    public static final String PRODUCT_EDITION = "Evaluation";

    /**
     * Product's URL.
     */
    public static final String PRODUCT_URL = "http://www.examplesoft.example/editor/";

    /**
      * Build's date.
      */
    public static final long BUILD_DATE = 1445618786071L;

    // See com.obdelio.util.VersionNumber
    public static final int VERSION_MAJOR = 6;
    public static final int VERSION_MINOR = 5;
    public static final int VERSION_MICRO = 0;
    public static final VersionNumber.LevelType VERSION_LEVEL_TYPE =
        VersionNumber.LevelType.PATCH;
    public static final int VERSION_LEVEL = 0;

    /**
     * Both cached values stay null until first requested; each getter fills its value under LOCK
     * and then keeps returning the same object.
     */
    protected static VersionNumber versionNumber = null;
    protected static String versionString = null;

    protected static final Object LOCK = new Object();

    public static final VersionNumber getVersionNumber()
    {
        synchronized (LOCK)
        {
            if (versionNumber == null)
            {
                versionNumber =
                    new VersionNumber(VERSION_MAJOR, VERSION_MINOR,
                                      VERSION_MICRO, VERSION_LEVEL_TYPE,
                                      VERSION_LEVEL);
            }

            return versionNumber;
        }
    }

    public static final String getVersionString()
    {
        synchronized (LOCK)
        {
            // The string is derived once from the cached VersionNumber, building that first if
            // needed, so both values describe the same version.
            if (versionString == null)
                versionString = getVersionNumber().toString();

            return versionString;
        }
    }

}
