/*
 * Exposes fixed edition flags and builds product name strings on first call, caching them in
 * static fields; the version parts come from methods inherited from Product.
 */
package com.obdelio.xmleditapp.edition;

import com.obdelio.util.VersionNumber;
import com.obdelio.xml.product.Product;

/**
 * Information about the current edition.
 */
public final class Edition extends Product
{
    public static final String PROFESSIONAL_EDITION_NAME = "Professional";
    public static final String PERSONAL_EDITION_NAME = "Personal";
    
    /**
     * Compares two equal literals, so it is true; IS_SPECIAL_EDITION below is false, which makes
     * IS_RESTRICTED_EDITION true.
     */
    public static final boolean IS_PERSONAL_EDITION = 
        "Personal".equals("Personal");
    
    public static final boolean IS_SPECIAL_EDITION = 
        !"ObdeLio XML Editor".equals("ObdeLio XML Editor");

    public static final boolean IS_RESTRICTED_EDITION = 
        IS_PERSONAL_EDITION || IS_SPECIAL_EDITION;
    
    private static String productLongName;
    private static String productFullName;
    private static VersionNumber versionNumberNoLevel;
    
    private Edition()
    {
    }

    public static String getProductLongName()
    {
        if (productLongName == null) {
            // Example result: "ObdeLio XML Editor Personal Edition".
            StringBuilder sb = new StringBuilder("ObdeLio XML Editor");
            
            sb.append(' ');
            sb.append("Personal");
            sb.append(" Edition");
                        
            productLongName = sb.toString();
        }
        
        return productLongName;
    }

    /**
     * Joins the long name and getVersionString() with a space, e.g. "ObdeLio XML Editor Personal
     * Edition " followed by the version text.
     */
    public static String getProductFullName()
    {
        if (productFullName == null) {
            StringBuilder sb = new StringBuilder(getProductLongName());
            sb.append(' ');
            sb.append(getVersionString());
            
            productFullName = sb.toString();
        }
        
        return productFullName;
    }
    
    public static final VersionNumber getVersionNumberNoLevel()
    {
        // Computed from getVersionNumber() on first call and reused afterwards.
        if (versionNumberNoLevel == null) {
            versionNumberNoLevel = getVersionNumber().noLevel();
        }
        
        return versionNumberNoLevel;
    }
}
