package com.obdelio.xml.product;

import com.obdelio.util.VersionNumber;

/**
 * Constants describing the product.
 */
public class Product {
	/**
	 * Vendor.
	 */
	public static final String VENDOR = "Example Vendor";

	/**
	 * URL to vendor Web site.
	 */
	public static final String VENDOR_URL = "http://www.vendor.example/";

	/**
	 * Full product name.
	 */
	public static final String PRODUCT_NAME = "Example XML Editor";

	/**
	 * Product edition.
	 */
	public static final String PRODUCT_EDITION = "Evaluation";

	/**
	 * URL to product Web site.
	 */
	public static final String PRODUCT_URL =
		"http://www.vendor.example/editor/";

	/**
	 * Build date.
	 * @see #getVersionNumber
	 */
	public static final long BUILD_DATE = 1395823123040L;

	/**
	 * Version number, major component.
	 * @see #getVersionNumber
	 */
    public static final int VERSION_MAJOR = 5;

	/**
	 * Version number, minor component.
	 * @see #getVersionNumber
	 */
    public static final int VERSION_MINOR = 9;

	/**
	 * Version number, micro component.
	 * @see #getVersionNumber
	 */
    public static final int VERSION_MICRO = 0;

	/**
	 * Version number, level type.
	 * @see #getVersionNumber
	 */
	public static final VersionNumber.LevelType VERSION_LEVEL_TYPE =
		VersionNumber.LevelType.PATCH;

	/**
	 * Version number, level component.
	 * @see #getVersionNumber
	 */
	public static final int VERSION_LEVEL = 0;

	// --------------------------------------------------------------------

	// For internal use only.
	protected static final Object LOCK = new Object();

	// For internal use only.
	protected Product() {
	}

	/**
	 * Gets the product version number.
	 */
	public static final VersionNumber getVersionNumber() {
		// Both lazy caches share LOCK. getVersionString calls this method while already holding
		// LOCK, which works because Java monitors are reentrant.
		synchronized (LOCK) {
            if (versionNumber == null) {
                versionNumber =
                    new VersionNumber(VERSION_MAJOR, VERSION_MINOR,
                        VERSION_MICRO, VERSION_LEVEL_TYPE, VERSION_LEVEL);
            }

			return versionNumber;
		}
	}

	/**
	 * Gets the product version number printed as a string.
	 */
	public static final String getVersionString() {
		// The string is derived once from the cached version number, so later calls return the
		// same String instance.
		synchronized (LOCK) {
			if (versionString == null)
				versionString = getVersionNumber().toString();
			return versionString;
		}
	}

	/**
	 * These are built on first use and only ever written while holding LOCK. They are protected so
	 * that subclasses can reach them.
	 */
	protected static VersionNumber versionNumber;
	protected static String versionString;
}
