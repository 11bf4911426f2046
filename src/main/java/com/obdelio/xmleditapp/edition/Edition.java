/*
 * Decides which edition the application runs as while the class initializes, and exposes the
 * resulting names, flags and evaluation key. editionName() starts from Personal and switches to
 * Evaluation when an unexpired key loads, either from a classpath resource or from the user
 * preferences directory. Key files in that directory that are bad or expired are renamed aside.
 * Static fields must keep their textual order, because static initializers run from top to bottom.
 * Product names and the version number without its level are built on first request and then
 * cached.
 */
package com.obdelio.xmleditapp.edition;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.xml.product.Product;

import java.io.File;
import java.net.URL;

/**
 * This class provides ObdeLio XML Editor edition-specific data.
 */
public final class Edition
    extends Product
{
    /**
     * Renames file to its path plus ext, replacing any existing target, and logs progress and
     * outcome on standard error. On Windows a failed rename is retried once after one second, but
     * only if the target still does not exist.
     */
    private static void renameFile(File file, String ext, String editionName) 
    {
        File toFile = new File(file.getPath() + ext);
        System.err.print("ObdeLio XML Editor " + editionName + " Edition:" +
                         " renaming '" + file + 
                         "' to '" + toFile + "'...");

        if (toFile.exists()) {
            toFile.delete();
        }
        boolean ok = file.renameTo(toFile);

        if (ok == false && 
            SystemUtil.IS_WINDOWS && ! toFile.exists()) {
            // On Windows, retry once after a short delay.
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
            }
            ok = file.renameTo(toFile);
        }

        System.err.println(ok ? " DONE." : " FAILED.");
    }

    public static final String PERSONAL_EDITION_NAME = "Personal";
    public static final String PROFESSIONAL_EDITION_NAME = "Professional";
    public static final String EVALUATION_EDITION_NAME = "Evaluation";

    /**
     * Must stay above EDITION_NAME: its null initializer runs first and editionName() sets it
     * afterwards. Placed below, it would wipe out the key loaded while EDITION_NAME initializes.
     */
    private static EvaluationKey evaluationKey = null;

    /**
     * Any name other than Personal is returned unchanged. If the classpath resource exists it is
     * the only source tried, and a bad one is only reported. Only the preferences-directory file
     * is renamed: .INVALID when it fails to load, .EXPIRED when it loads but has expired. Any
     * Throwable is printed and the name reached so far is returned.
     */
    private static String editionName(String editionName)
    {
        if (! PERSONAL_EDITION_NAME.equals(editionName)) {
            return editionName;
        }

        try {
            URL url = Edition.class.getResource("/evaluationKey.properties");
            if (url != null) {
                EvaluationKey key = null;
                try {
                    key = EvaluationKey.load(url, "xe");
                }
                catch (Exception e) {
                    System.err.println("ObdeLio XML Editor " + editionName + " Edition:" +
                                       " cannot load evaluation key from '" +
                                       url + "':\n" +
                                       ThrowableUtil.reason(e));
                }

                if (key != null && ! key.isExpired()) {
                    evaluationKey = key;
                    editionName = EVALUATION_EDITION_NAME;
                }
            }
            else {
                File dir = SystemUtil.userPreferencesDir();
                if (dir != null && dir.isDirectory()) {
                    File file = new File(dir, "evaluationKey.properties");
                    if (file.isFile()) {
                        EvaluationKey key = null;
                        try {
                            key = EvaluationKey.load(file, "xe");
                        }
                        catch (Exception e) {
                            System.err.println("ObdeLio XML Editor " + editionName + " Edition:" +
                                               " cannot load evaluation key from '" +
                                               file + "':\n" +
                                               ThrowableUtil.reason(e));
                        }

                        if (key == null) {
                            renameFile(file, ".INVALID", editionName);
                        }
                        else if (key.isExpired()) {
                            renameFile(file, ".EXPIRED", editionName);
                        }
                        else {
                            evaluationKey = key;
                            editionName = EVALUATION_EDITION_NAME;
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return editionName;
    }

    private Edition()
    {
    }

    /**
     * Computed once during class initialization; it becomes Evaluation only if an unexpired key
     * was loaded.
     */
    public static final String EDITION_NAME = editionName(PERSONAL_EDITION_NAME);

    /**
     * True when no usable evaluation key was found and the name stayed Personal.
     */
    public static final boolean IS_RESTRICTED_EDITION = PERSONAL_EDITION_NAME.equals(EDITION_NAME);

    public static final boolean IS_EVALUATION_EDITION = EVALUATION_EDITION_NAME.equals(EDITION_NAME);
    
    // --------------------------------------------------------------------
    // 
    // --------------------------------------------------------------------
    
    private static String productLongName = null;

    /**
     * Built on the first call from the base product name, a space, EDITION_NAME and " Edition",
     * then cached.
     */
    public static String getProductLongName()
    {
        if (productLongName == null) {
            StringBuilder buffer = new StringBuilder("ObdeLio XML Editor");
            buffer.append(' ');
            buffer.append(EDITION_NAME);
            buffer.append(" Edition");
            productLongName = buffer.toString();
        }
        
        return productLongName;
    }

    private static String productFullName = null;

    /**
     * The long name followed by a space and getVersionString(), cached after the first call.
     */
    public static String getProductFullName()
    {
        if (productFullName == null) {
            StringBuilder buffer = new StringBuilder(getProductLongName());
            buffer.append(' ');
            buffer.append(getVersionString());
            productFullName = buffer.toString();
        }

        return productFullName;
    }

    public static EvaluationKey getEvaluationKey()
    {
        return evaluationKey;
    }

    protected static VersionNumber versionNumberNoLevel;

    public static final VersionNumber getVersionNumberNoLevel()
    {
        if (versionNumberNoLevel == null) {
            versionNumberNoLevel = getVersionNumber().noLevel();
        }
        return versionNumberNoLevel;
    }
}
