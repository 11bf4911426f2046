/*
 * Supplies static descriptive values for the running product: a long name built from the
 * application name and edition, a full name that appends the inherited version string, and the
 * version number without its level. Each value is computed on its first call and cached in a
 * static field, so later calls return that same object.
 */
package com.obdelio.xmleditapp.edition;

import com.obdelio.util.VersionNumber;
import com.obdelio.xml.product.Product;

/**
 * Information about the running edition of the application.
 *
 */
public final class Edition extends Product
{
    public static final String PROFESSIONAL_EDITION_NAME = 
        "Professional"; // Not I18N.

    public static final String EVALUATION_EDITION_NAME = 
        "Evaluation"; // Not I18N.

    /**
     * Compares the constant with an identical literal, so it evaluates to true.
     */
    public static final boolean IS_EVALUATION_EDITION =
        EVALUATION_EDITION_NAME.equals("Evaluation");

    private static String productLongName;
    private static String productFullName;
    private static VersionNumber versionNumberNoLevel;

    // Noop.
    private Edition()
    {
    }

    /**
     * Returns the application name followed by ' ', the edition name
     * and " Edition".
     */
    public static String getProductLongName()
    {
        // Built only once. For example, the cached result is "Sample Markup Studio Evaluation
        // Edition".
        if (productLongName == null) {            
            StringBuilder builder = new StringBuilder("Sample Markup Studio");
            builder.append(' ');
            builder.append("Evaluation");
            builder.append(" Edition");
            productLongName = builder.toString();
        }

        return productLongName;
    }

    /**
     * Returns result of getProductLongName() + ' ' + Product.getVersionString().
     */
    public static String getProductFullName()
    {
        // Reuses the cached long name, so the full name is that text, then a space, then the
        // version string.
        if (productFullName == null) {
            StringBuilder builder = new StringBuilder(getProductLongName());
            builder.append(' ');
            builder.append(getVersionString());
            productFullName = builder.toString();
        }

        return productFullName;
    }

    /**
     * Returns getVersionNumber().noLevel().
     */
    public static final VersionNumber getVersionNumberNoLevel()
    {
        if (versionNumberNoLevel == null) {
            versionNumberNoLevel = getVersionNumber().noLevel();
        } 

        return versionNumberNoLevel;
    }
}
