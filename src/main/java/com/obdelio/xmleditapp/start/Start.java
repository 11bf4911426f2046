/*
 * Starts an application class inside a class loader built from add-ons. start finds the
 * installation directory from the JVM class path, applies any preferences-directory override,
 * configures proxies and fills an environment map. It then either reloads a serialized start-info
 * cache or walks the add-on directories and listings. The walk records JARs, dictionaries,
 * configurations, XML catalogs, GUI customizations and plugin provider class names in instance
 * lists, and records problems in errorList. initEnvMap copies those lists into the map, and an
 * error-free scan is serialized for later runs when caching is enabled. The collected JARs become
 * a URLClassLoader, and the application is built through a Map constructor and initialized by
 * reflection, on the event dispatch thread when it extends the GUI base class.
 */
package com.obdelio.xmleditapp.start;

import com.obdelio.netutil.ProxyUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.JarUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for initiating execution of an application
 * class, after having scanned the add-on directories and built the
 * corresponding classpath.
 */
public final class Start
{
    /**
     * URLs of every accepted JAR and dictionary file, in scan order. getClasspath appends them
     * after the JVM class path, and doSaveStartInfo stores them under jarURLs.
     */
    private ArrayList<URL> jarList;

    /**
     * One list per plugin kind, each holding the first provider class declared for that service in
     * matching JARs. A name already present is not added again, so two JARs naming the same
     * provider yield one entry.
     */
    private ArrayList<String> drivePluginClassNameList;
    private ArrayList<String> foProcessorPluginClassNameList;
    private ArrayList<String> imageToolkitPluginClassNameList;
    private ArrayList<String> spellCheckerPluginClassNameList;

    /**
     * Configuration URLs. Each scanned directory tree or listing contributes a batch sorted by
     * base name, and batches follow the order in which addonDirs returns locations.
     */
    private ArrayList<URL> configurationList;
    private ArrayList<URL> xmlCatalogList;
    private ArrayList<URL> guiCustomizationList;

    /**
     * Messages gathered while scanning. A non-empty list stops start from writing the cache, and
     * initEnvMap publishes the list as startErrors.
     */
    private ArrayList<String> errorList;

    /**
     * Name of the add-on subdirectory looked for both in the user preferences directory and in the
     * installation directory.
     */
    private static final String addonBaseName =
        "addon";
    /**
     * System property holding a semicolon-separated list of add-on directories, directory URLs or
     * @-prefixed listing URLs, optionally ending with ";+"; addonDirs parses it.
     */
    private static final String addonPathProperty =
        "XXE_ADDON_PATH";
    private static final String guiSpecProperty =
        "XXE_GUI";
    /**
     * System property naming a directory that replaces the default preferences directory, but only
     * when it can be canonicalized.
     */
    private static final String userPreferencesDirProperty =
        "XXE_PREFS_DIR";

    /**
     * File-name suffixes that decide which service to look up in a JAR. A JAR matching none of
     * them still goes on the class path but contributes no plugin class.
     */
    private static final String drivePluginSuffix =
        "_vdrive.jar";
    private static final String foProcessorPluginSuffix =
        "_foprocessor.jar";
    private static final String imageToolkitPluginSuffix =
        "_imagetoolkit.jar";
    private static final String spellCheckerPluginSuffix =
        "_spellchecker.jar";

    private static final String configurationSuffix =
        ".xxe";
    /**
     * Matched with endsWith, so catalog.xml, Catalog.xml and longer names such as mycatalog.xml
     * all count as XML catalogs.
     */
    private static final String xmlCatalogSuffix =
        "atalog.xml";
    /**
     * Files with this suffix are put into jarList and so end up on the application class path just
     * like JARs.
     */
    private static final String dictionarySuffix =
        ".dar";
    /**
     * Compared with equals against the whole file name, unlike the suffix constants above.
     */
    private static final String guiCustomizationBaseName =
        "customize.xxe_gui";

    /**
     * Service interface names looked up in each plugin JAR's provider declarations through
     * JarUtil.getServiceProviders.
     */
    private static final String drivePluginService =
        "com.obdelio.xmleditapp.vdrive.DriveFactory";
    private static final String foProcessorPluginService =
        "com.obdelio.foprocessor.FOProcessor";
    private static final String imageToolkitPluginService =
        "com.obdelio.xmledit.imagetoolkit.ImageToolkit";
    private static final String spellCheckerPluginService =
        "com.obdelio.xmledit.spellchecker.SpellCheckerFactory";

    /**
     * A single shared instance suffices because the comparator keeps no state.
     */
    private static final CompareURLByBaseName compareURLByBaseName =
        new CompareURLByBaseName();

    /**
     * Serves both as the default when a cached URL array is missing and as the typed template for
     * List.toArray, which makes the result a real URL[].
     */
    private static final URL[] NO_URLS = new URL[] {};

    /**
     * Constructs a Start object.
     */
    public Start()
    {
        // Every list starts empty. Scan methods only append to them, so a second scan with the
        // same instance adds its JARs and configurations again.
        jarList = new ArrayList<URL>();

        drivePluginClassNameList = new ArrayList<String>();
        foProcessorPluginClassNameList = new ArrayList<String>();
        imageToolkitPluginClassNameList = new ArrayList<String>();
        spellCheckerPluginClassNameList = new ArrayList<String>();

        configurationList = new ArrayList<URL>();
        xmlCatalogList = new ArrayList<URL>();
        guiCustomizationList = new ArrayList<URL>();

        errorList = new ArrayList<String>();
    }

    /**
     * Returns the installation directory of XXE, inferred from the location
     * of <code>xxe.jar</code> (or of a <code>class</code> directory) found
     * in the Java classpath.
     *
     * @return a File, or null if the installation directory could not be
     * found.
     */
    public static final File installDir()
    {
        // Only the JVM class path is consulted. Null is returned when the property is absent or
        // when no entry qualifies.
        String property = System.getProperty("java.class.path");
        if (property == null)
        {
            return null;
        }

        File result = null;
        // Entries are split on the platform path separator, and blank ones are skipped below.
        String[] cp = StringUtil.split(property, File.pathSeparatorChar);
        for (String cp0 : cp)
        {
            cp0 = cp0.trim();
            if (cp0.length() == 0)
            {
                continue;
            }

            // searchingFile records whether the entry names xxe.jar (a file) or a directory called
            // class. classpathPartMatches requires the whole name after a separator, so an entry
            // like foo-xxe.jar is rejected.
            boolean searchingFile;
            if (cp0.endsWith("xxe.jar") && classpathPartMatches(cp0, "xxe.jar"))
            {
                searchingFile = true;
            }
            else if (cp0.endsWith("class") && classpathPartMatches(cp0, "class"))
            {
                searchingFile = false;
            }
            else
            {
                continue;
            }

            File f = new File(cp0);
            // An entry whose target does not exist with the expected kind is skipped, and the next
            // one is tried.
            if (searchingFile ? !f.isFile() : !f.isDirectory())
            {
                continue;
            }

            try
            {
                result = f.getCanonicalFile();
            }
            catch (IOException ex)
            {
                //
            }
            // result is still null here only when canonicalization threw. The search then ends
            // with null instead of trying later entries.
            if (result == null)
            {
                break;
            }

            if (searchingFile)
            {
                result = result.getParentFile(); // Directory containing xxe.jar.
                if (result == null)
                {
                    break;
                }

                // On macOS the JAR lives inside an application bundle, so the path before the
                // first "/xmleditor.app/" (case-insensitive) is used. For example,
                // /opt/tool/xmleditor.app/Contents/Java gives /opt/tool, and a bundle at index 0
                // gives the root.
                if (SystemUtil.IS_MAC_OS)
                {
                    // XXE_HOME/xmleditor.app/... Returns XXE_HOME.
                    String xxeHome = result.getPath();
                    int i = xxeHome.toLowerCase().indexOf("/xmleditor.app/");
                    if (i == 0)
                    {
                        result = new File("/");    
                    }
                    else if (i > 0)
                    {
                        result = new File(xxeHome.substring(0, i));
                    }
                    else
                    {
                        result = result.getParentFile();       
                    }
                }
                else
                {
                    // Elsewhere the JAR sits one level below the installation directory, so
                    // /opt/tool/bin/xxe.jar gives /opt/tool.
                    result = result.getParentFile();
                }
            }
            else
            {
                // A class directory is likewise taken to sit one level below the installation
                // directory.
                result = result.getParentFile();
            }

            // Only the first qualifying entry counts, even if later entries would also match.
            break;
        }

        return result;
    }

    /**
     * True when the entry is exactly name, or ends with a path separator followed by name. Where
     * the separator is not '/', a forward slash is also accepted, so C:/tool/bin/xxe.jar matches.
     */
    private static boolean classpathPartMatches(String cp_part, String name)
    {
        if (cp_part.equals(name))
        {
            // Unlikely but, hey, never know.
            return true;
        }
        if (cp_part.endsWith(File.separatorChar + name))
        {
            return true;
        }
        if (File.separatorChar != '/')
        {
            // Yes, this may happen on Windows. Dah!
            if (cp_part.endsWith('/' + name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursively scans the specified directory, searching for JAR files,
     * dictionaries, configurations (<code>*.xxe</code>), XML catalogs and
     * GUI customizations.
     *
     * @param dir the directory to be scanned.
     * @param scanWithOsNameArch whether to apply additional filtering on
     * JAR files using their OS name/arch.
     */
    public void scanAddonDir(File dir, boolean scanWithOsNameArch)
    {
        // Configurations go into a local list so that only this tree's are sorted by base name
        // before being appended after earlier batches; JARs and catalogs go straight into the
        // shared lists.
        ArrayList<URL> confList = new ArrayList<URL>();

        doScanAddonDir(dir, scanWithOsNameArch, confList);

        if (confList.size() > 1)
        {
            Collections.sort(confList, compareURLByBaseName);
        }
        configurationList.addAll(confList);
    }

    /**
     * Walks the tree depth-first in listFiles order, which java.io.File does not guarantee. That
     * order therefore sets the order of JARs on the class path.
     */
    private void doScanAddonDir(File dir, boolean testOsNameArch,
        ArrayList<URL> confList)
    {
        // listFiles returns null when dir is not a directory or cannot be read. That is recorded
        // as an error, and only this subtree is skipped.
        File[] files = dir.listFiles();
        if (files == null)
        {
            errorList.add(Msg.msg("cannotListDir", dir));
            return;
        }

        for (File file : files)
        {
            // A subdirectory is recursed into unless it holds the removal marker, in which case
            // its contents are never scanned.
            if (file.isDirectory())
            {
                if (isMarkedAsRemoved(file))
                {
                    // A directory marked as removed is not scanned and is
                    // deleted if possible.
                    removeMarked(file);
                }
                else
                {
                    doScanAddonDir(file, testOsNameArch, confList);
                }
                continue;
            }

            String name = file.getName();
            // A JAR is added to jarList before its plugin service is checked. A plugin JAR whose
            // service lookup fails therefore stays on the class path and only adds an error.
            if (name.endsWith(".jar"))
            {
                // When filtering is on, a JAR tagged for another OS or architecture is skipped
                // entirely, neither added to the class path nor inspected.
                if (testOsNameArch && !matchesOsArch(name))
                {
                    continue;
                }

                URL url = FileUtil.fileToURL(file);
                jarList.add(url);

                // Only the first matching suffix is tested, and the provider found is added only
                // if the list does not already hold it.
                if (name.endsWith(drivePluginSuffix))
                {
                    String cls = serviceImpl(url, drivePluginService);
                    if (cls != null && !drivePluginClassNameList.contains(cls))
                    {
                        drivePluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(foProcessorPluginSuffix))
                {
                    String cls = serviceImpl(url, foProcessorPluginService);
                    if (cls != null &&
                        !foProcessorPluginClassNameList.contains(cls))
                    {
                        foProcessorPluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(imageToolkitPluginSuffix))
                {
                    String cls = serviceImpl(url, imageToolkitPluginService);
                    if (cls != null &&
                        !imageToolkitPluginClassNameList.contains(cls))
                    {
                        imageToolkitPluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(spellCheckerPluginSuffix))
                {
                    String cls = serviceImpl(url, spellCheckerPluginService);
                    if (cls != null &&
                        !spellCheckerPluginClassNameList.contains(cls))
                    {
                        spellCheckerPluginClassNameList.add(cls);
                    }
                }
            }
            else if (name.endsWith(dictionarySuffix))
            {
                jarList.add(FileUtil.fileToURL(file));
            }
            else if (name.endsWith(configurationSuffix))
            {
                // Configurations collected here are sorted and published by scanAddonDir once the
                // whole tree has been walked.
                confList.add(FileUtil.fileToURL(file));
            }
            else if (name.endsWith(xmlCatalogSuffix))
            {
                xmlCatalogList.add(FileUtil.fileToURL(file));
            }
            else if (guiCustomizationBaseName.equals(name))
            {
                guiCustomizationList.add(FileUtil.fileToURL(file));
            }
        }
    }

    /**
     * A directory counts as removed when it contains a file named markerName.
     */
    private static final boolean isMarkedAsRemoved(File dir)
    {
        return new File(dir, markerName).exists();
    }

    // Name of the file used to mark the dir as removed.
    private static final String markerName = "__REMOVED_XXE_ADDON__";

    /**
     * Deletes the marked directory only when it has a parent directory that is writable; otherwise
     * it returns false. The caller ignores the result, so an undeleted directory is simply skipped
     * again on the next scan.
     */
    private static final boolean removeMarked(File dir)
    {
        File parent = dir.getParentFile();
        if (parent == null || !parent.canWrite())
        {
            return false;
        }

        return FileUtil.doDeleteFileOrDir(dir);
    }

    /**
     * Returns the first provider class declared for serviceName in the JAR. It returns null and
     * records an error when the JAR cannot be read or declares no provider for that service, with
     * a different message for each case.
     */
    private String serviceImpl(URL jarURL, String serviceName)
    {
        String[] array = null;

        try
        {
            // The returned map is keyed by service name, so a service the JAR does not declare
            // yields null here.
            array = JarUtil.getServiceProviders(jarURL).get(serviceName);
        }
        catch (IOException ex)
        {
            errorList.add(Msg.msg("cannotLoadPluginJar", jarURL,
                    ThrowableUtil.reason(ex)));
            return null;
        }

        String result = null;
        if (array != null && array.length > 0)
        {
            // The first provider declared for the service is used.
            result = array[0];
        }

        if (result == null)
        {
            errorList.add(Msg.msg("notAPluginJar", jarURL, serviceName));
        }

        return result;
    }

    /**
     * Returns a list of fully qualified class names of the VDrive drivers
     * found while scanning the add-on directories.
     *
     * @return a non-null array of class names (but possibly zero-length).
     */
    public String[] getDrivePluginClassNames()
    {
        // Each getter copies its list into a new array, so callers get a snapshot that later scans
        // do not change.
        String[] cls =  new String[drivePluginClassNameList.size()];
        drivePluginClassNameList.toArray(cls);
        return cls;
    }

    /**
     * Returns a list of fully qualified class names of {@code FOProcessor}
     * plugin implementations.
     *
     * @return a non-null array of class names (but possibly zero-length).
     */
    public String[] getFOProcessorPluginClassNames()
    {
        String[] cls = new String[foProcessorPluginClassNameList.size()];
        foProcessorPluginClassNameList.toArray(cls);
        return cls;
    }

    /**
     * Returns a list of fully qualified class names of {@code ImageToolkit}
     * plugin implementations.
     *
     * @return a non-null array of class names (but possibly zero-length).
     */
    public String[] getImageToolkitPluginClassNames()
    {
        String[] cls = new String[imageToolkitPluginClassNameList.size()];
        imageToolkitPluginClassNameList.toArray(cls);
        return cls;
    }

    /**
     * Returns a list of fully qualified class names of {@code SpellCheckerFactory}
     * plugin implementations.
     *
     * @return a non-null array of class names (but possibly zero-length).
     */
    public String[] getSpellCheckerPluginClassNames()
    {
        String[] cls = new String[spellCheckerPluginClassNameList.size()];
        spellCheckerPluginClassNameList.toArray(cls);
        return cls;
    }

    /**
     * Returns a list of XXE configurations (.xxe files) found in
     * the add-on directories.
     *
     * @return an array of non-null URLs, but possibly zero-length.
     */
    public URL[] getConfigurations()
    {
        URL[] urls = new URL[configurationList.size()];
        configurationList.toArray(urls);
        return urls;
    }

    /**
     * Returns a list of XML catalogs found in
     * the add-on directories.
     *
     * @return an array of non-null URLs, but possibly zero-length.
     */
    public URL[] getXMLCatalogs()
    {
        URL[] urls = new URL[xmlCatalogList.size()];
        xmlCatalogList.toArray(urls);
        return urls;
    }

    /**
     * Returns a list of GUI customizations (customize.xxe_gui files) found in
     * the add-on directories.
     *
     * @return an array of non-null URLs, but possibly zero-length.
     */
    public URL[] getGUICustomizations()
    {
        URL[] urls = new URL[guiCustomizationList.size()];
        guiCustomizationList.toArray(urls);
        return urls;
    }

    /**
     * Returns the location of the GUI specification as suggested by the
     * <code>XXE_GUI</code> system property.
     *
     * @return the trimmed content of <code>XXE_GUI</code>, without testing
     * whether it actually refers to an existing resource. Null if the
     * property is not set or is blank.
     */
    public String getGUISpecLocation()
    {
        // Reads guiSpecProperty through getNonEmptyProperty, so a value of only spaces gives null.
        return getNonEmptyProperty(guiSpecProperty);
    }

    /**
     * Returns the trimmed property value, or null when the property is unset or blank. For
     * example, " a.xml " gives "a.xml".
     */
    private static final String getNonEmptyProperty(String name)
    {
        String result = System.getProperty(name);
        if (result != null)
        {
            result = result.trim();
            if (result.length() == 0)
            {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns a list of errors encountered while locating XXE configurations,
     * XXE XML catalogs, XXE GUI customizations and XXE plugins.
     *
     * @return an array of String messages, but possibly zero-length.
     */
    public String[] getErrors()
    {
        // initEnvMap passes this snapshot to the application under startErrors once scanning is
        // over.
        String[] array = new String[errorList.size()];
        errorList.toArray(array);
        return array;
    }

    /**
     * Returns the set of JAR files that were added to XXE's Java classpath.
     *
     * @return an array of non-null URLs, but possibly zero-length.
     */
    public URL[] getJars()
    {
        URL[] array = new URL[jarList.size()];
        jarList.toArray(array);
        return array;
    }

    /**
     * Returns the content of XXE's Java classpath, i.e. the classpath set
     * by the JVM, followed by the JAR files found while scanning the
     * add-on directories.
     *
     * @return an array of non-null URLs.
     */
    public URL[] getClassPath()
    {
        // Adds the add-on JARs and dictionaries gathered so far after the JVM class path.
        return getClasspath(jarList);
    }

    /**
     * Builds JVM class path entries first, then additional_jars. The array is sized for the worst
     * case and trimmed when blank or unconvertible entries are skipped. For example,
     * "a.jar::b.jar" (three parts, one blank) with two JARs allocates five slots, fills four, and
     * trims to four.
     */
    private static final URL[]
    getClasspath(List<URL> additional_jars)
    {
        URL[] result = null;
        String s = System.getProperty("java.class.path");

        if (s == null)
        {
            result = new URL[additional_jars.size()];
            additional_jars.toArray(result);
        }
        else
        {
            String[] parts = StringUtil.split(s, File.pathSeparatorChar);
            result = new URL[parts.length + additional_jars.size()];

            int i = 0;
            for (String part : parts)
            {
                part = part.trim();
                if (part.length() == 0)
                {
                    continue;
                }

                // An entry that URLUtil.urlOrFile cannot turn into a URL yields null and is left
                // out.
                URL url = URLUtil.urlOrFile(part, false, true);
                if (url != null)
                {
                    result[i++] = url;
                }
            }

            for (URL url : additional_jars)
            {
                result[i++] = url;
            }

            // Trimming is needed because unused trailing slots would otherwise be null entries in
            // the class loader's URL array.
            if (i != result.length)
            {
                result = ArrayUtil.trimToSize(result, i);
            }
        }

        return result;
    }

    /**
     * Splits the OS name and the architecture, if any, out of the name of
     * a JAR file.
     *
     * @param name name of a JAR file, ending with <code>.jar</code>.
     * @param os_mm_parts where to store the returned values. This array must
     * contain at least two entries.
     *
     * @return true if the name contained an OS name and possibly an
     * architecture (<var>os_mm_parts[0]</var> is then the OS name and
     * <var>os_mm_parts[1]</var> the architecture or null); false otherwise
     * (both entries of <var>os_mm_parts</var> are then set to null).
     */
    public static boolean splitOsArch(String name, String[] os_mm_parts)
    {
        assert name.endsWith(".jar");

        String osName, arch;

        // Only the first double hyphen counts. It may not start the name, and at least one
        // character must lie between it and ".jar". For example, lib--linux-x86.jar has it at 3,
        // giving osName "linux" (5..10) and arch "x86" (11..14).
        int separatorAt = name.indexOf("--");
        int nlen = name.length();

        // name is of the form:
        // <name>(--<os_name>(-<mm>)?)?.jar
        if (separatorAt > 0 && separatorAt + 2 < nlen - 4)
        {
            // <os_name> is present
            int MMAt = name.indexOf('-', separatorAt + 2);
            // When a hyphen directly follows the double hyphen, or there is none, no arch is split
            // off. In the first case the whole remainder, leading hyphen included, becomes osName,
            // as with lib---x.jar giving "-x".
            if (MMAt > separatorAt + 2)
            {
                // <os_name> followed by <mm>.
                osName = name.substring(separatorAt + 2, MMAt);
                arch = name.substring(MMAt + 1, nlen - 4);
                // A hyphen just before ".jar", as in lib--linux-.jar, leaves an empty arch, which
                // is stored as null.
                if (arch.length() == 0)
                {
                    // Unlikely.
                    arch = null;
                }
            }
            else
            {
                // <os_name> but no <mm>.
                osName = name.substring(separatorAt + 2, nlen - 4);
                arch = null;
            }
        }
        else
        {
            // Both entries are cleared so that values from an earlier call on the same array do
            // not linger.
            os_mm_parts[1] = null;
            os_mm_parts[0] = null;
            return false;
        }

        os_mm_parts[0] = osName;
        os_mm_parts[1] = arch;

        return true;
    }

    public static final String OS_NAME;
    public static final String OS_ARCH;
    public static final String OS_NAME_ARCH;
    /**
     * Missing os.name or os.arch properties become "???". OS_NAME_ARCH joins the two with a
     * newline, such as "Linux\namd64", and tags the cache so that a cache written on another
     * platform is rejected.
     */
    static
    {
        String name = System.getProperty("os.name");
        OS_NAME = (name == null) ? "???" : name;

        String arch = System.getProperty("os.arch");
        OS_ARCH = (arch == null) ? "???" : arch;

        StringBuilder buf = new StringBuilder();
        buf.append(OS_NAME);
        buf.append('\n');
        buf.append(OS_ARCH);
        OS_NAME_ARCH = buf.toString();
    }

    /**
     * Scratch array reused by every matchesOsArch call instead of allocating a new one each time.
     */
    private static String[] osNameArch = new String[2];

    /**
     * Returns true if <var>name</var> does not represent, by its
     * name, a platform-specific file or if <var>name</var> matches
     * the OS name and the architecture of the underlying platform.
     *
     * <p>True is also returned if splitOsArch fails, since there is not much 
     * that we can do about it.</p>
     *
     * @param name name of a JAR file.
     */
    public static boolean matchesOsArch(String name)
    {
        // A name without an OS part matches every platform.
        if (!splitOsArch(name, osNameArch))
        {
            return true;
        }

        String osName = osNameArch[0];
        String arch = osNameArch[1];

        // The OS part must be a case-insensitive prefix of os.name, so "win" matches "Windows 10".
        // The arch, when present, must equal os.arch ignoring case, so lib--linux-amd64.jar
        // matches Linux on amd64 but not on aarch64.
        return
            (OS_NAME.regionMatches(true, 0, osName, 0, osName.length())) &&
            (arch == null || arch.equalsIgnoreCase(OS_ARCH));
    }

    /**
     * Steps run in order: find the installation directory (fatal if absent), apply the preferences
     * override, configure proxies, build env, take add-on data from the cache or a fresh scan,
     * then create and initialize the application. Failures surface as RuntimeException with a
     * message from Msg.msg.
     */
    public void start(String appClassName, String[] cmdlineArgs)
        throws RuntimeException
    {
        File installDir = installDir();
        if (installDir == null)
        {
            throw new RuntimeException(Msg.msg("installDirNotFound"));
        }

        // Runs before the preferences directory is read on the next line, so that an override from
        // userPreferencesDirProperty is applied first.
        initUserPreferencesDir(userPreferencesDirProperty);
        File userPrefsDir = SystemUtil.userPreferencesDir();

        File startInfoFile = null;
        if (userPrefsDir != null)
        {
            // The cache lives at cache/start/start.ser under the preferences directory. Without
            // that directory the file stays null, so nothing is loaded or saved.
            startInfoFile = new File(userPrefsDir,
                "cache" + File.separator + "start" + File.separator + "start.ser");
        }
        // The Properties returned here are reused as prefs. When they are null, the cache is
        // neither read nor written and the add-on locations are always scanned.
        Properties prefs = configureProxies(userPrefsDir);

        boolean doScanAddonDirs = true;
        boolean writeStartInfo = false;
        ArrayList<URL> jars = null;
        Map<String,Object> env = createEnvMap(installDir, userPrefsDir,
            prefs, cmdlineArgs);

        if (prefs != null)
        {
            String enabled = prefs.getProperty("quickStartCache");
            // The cache is used unless quickStartCache is present with a value other than exactly
            // "true"; for example, "TRUE" or "false" both disable it.
            writeStartInfo = (enabled == null || "true".equals(enabled));
            if (writeStartInfo)
            {
                // Read Quick Start info instead of scanning $XXE_HOME/addon
                // and $XXE_ADDON_PATH.
                jars = new ArrayList<URL>();
                // loadStartInfo may already have put entries into jars and env before rejecting
                // the cache. On failure env is rebuilt here, and jars is replaced by jarList
                // below.
                if (!loadStartInfo(startInfoFile, jars, env))
                {
                    // Rebuild env from scratch: may have been messed up by
                    // loadStartInfo.
                    env = createEnvMap(installDir, userPrefsDir, prefs, cmdlineArgs);
                }
                else
                {
                    doScanAddonDirs = false;
                }
            }
        }

        if (doScanAddonDirs)
        {
            if (startInfoFile != null && startInfoFile.exists())
            {
                // Discard any stale Quick Start info.
                FileUtil.doDeleteFileOrDir(startInfoFile);
            }

            // OS and architecture filtering of JAR names is always on when starting.
            scanAddonDirs(installDir, userPrefsDir, true);
            // jars now refers to the instance list itself, not a copy.
            jars = jarList;
            // Replaces the empty startErrors set by createEnvMap with the errors found while
            // scanning.
            initEnvMap(env);

            // Only an error-free scan is cached, so a scan that reported problems is redone on the
            // next start.
            if (writeStartInfo && errorList.size() == 0)
            {
                System.err.println("Saving Quick Start info to \"" +
                    startInfoFile + "\"...");
                saveStartInfo(jars, env, startInfoFile);
            }
        }

        // Created on the calling thread, before any work moves to the event dispatch thread.
        final ClassLoader appClassLoader = createClassLoader(jars);
        final Map<String,Object> appEnv = env;
        // This one-element array lets the Runnable hand back an exception. invokeAndWait returns
        // only after run has finished, so error[0] is set before it is read below.
        final Exception[] error = new Exception[1];
        try
        {
            // An application laid out from a GUI specification is created, hosted in a frame and
            // initialized on the event dispatch thread, which then has the application's class
            // loader as its context class loader; any other one (e.g. the batch converter) on
            // this thread.
            final boolean inFrame = Class.forName("com.obdelio.xmleditapp.xkit.AppBase", false,
                appClassLoader).isAssignableFrom(appClassLoader.loadClass(appClassName));
            Runnable createAndInitialize = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        initializeApp(createApp(appClassLoader, appClassName, appEnv), inFrame);
                    }
                    catch (Exception ex)
                    {
                        error[0] = ex;
                    }
                }
            };
            if (inFrame)
            {
                // run catches its own exceptions, so creation and initialization failures land in
                // error[0]. Exceptions thrown by invokeAndWait itself go to the catch below.
                SwingUtilities.invokeAndWait(createAndInitialize);
            }
            else
            {
                createAndInitialize.run();
            }
        }
        catch (Exception ex)
        {
            error[0] = ex;
        }
        // Class lookup failures from the inFrame test, such as ClassNotFoundException, also end up
        // here through the outer catch.
        if (error[0] != null)
        {
            throw new RuntimeException(Msg.msg("cannotCreateApp",
                  ThrowableUtil.detailedReason(error[0])));
        }
    }

    /**
     * The override is applied only when the property is non-blank and its path canonicalizes;
     * otherwise the default stays. start ignores the returned value.
     */
    private static final File initUserPreferencesDir(String property)
    {
        File result = null;

        String path = getNonEmptyProperty(property);
        if (path != null)
        {
            try
            {
                result = new File(path).getCanonicalFile();
            }
            catch (IOException ignored)
            {
            }
        }

        if (result != null)
        {
            SystemUtil.setUserPreferencesDir(result);
        }

        return result;
    }

    /**
     * Passes preferences.properties from the preferences directory when it is a regular file,
     * otherwise null. The Properties that ProxyUtil.configureProxies returns become start's prefs.
     */
    private static final Properties configureProxies(File userPrefsDir)
    {
        File propFile = null;
        if (userPrefsDir != null)
        {
            propFile = new File(userPrefsDir, "preferences.properties");
        }

        if (propFile != null && !propFile.isFile())
        {
            propFile = null;
        }

        return ProxyUtil.configureProxies(propFile);
    }

    /**
     * Holds only the entries that do not depend on add-on scanning. installDirectory,
     * commandLineArguments, guiSpecLocation and startErrors are always present.
     * userPreferencesDirectory and preferenceProperties are present only when non-null.
     */
    private Map<String,Object>
    createEnvMap(File installDir, File userPrefsDir, Properties prefs,
        String[] cmdlineArgs)
    {
        Map<String,Object> env = new HashMap<String,Object>();
        env.put("installDirectory", installDir);

        if (userPrefsDir != null)
        {
            env.put("userPreferencesDirectory", userPrefsDir);
        }

        if (prefs != null)
        {
            // Preferences loaded while configuring proxies.
            env.put("preferenceProperties", prefs);
        }

        env.put("commandLineArguments", cmdlineArgs);

        // May be null when guiSpecProperty is unset or blank.
        env.put("guiSpecLocation", getGUISpecLocation());
        env.put("startErrors", StringUtil.EMPTY_LIST);

        return env;
    }

    /**
     * Succeeds only when the file exists, reads without exception, and carries the same validity
     * marker and OS name/arch as this run. On false, jarList and env may already hold partly
     * loaded entries.
     */
    private boolean
    loadStartInfo(File file, List<URL> jarList, Map<String,Object> env)
    {
        if (file == null || !file.isFile())
        {
            return false;
        }

        Map<String,Object> info = null;
        try
        {
            info = doLoadStartInfo(file, jarList, env);
        }
        catch (Exception ignored)
        {
            return false;
        }

        // The marker must equal the constant written by doSaveStartInfo, so changing both copies
        // invalidates every existing cache. Long.equals also returns false when the entry is
        // missing.
        return
            new Long(1395823123040L).equals(info.get("validityDate")) &&
            OS_NAME_ARCH.equals(info.get("osNameArch"));
    }

    /**
     * Reads one serialized map, copies jarURLs into jarList, and puts each plugin and URL array
     * into env under the keys initEnvMap uses. A missing entry becomes an empty array. An entry of
     * the wrong type throws ClassCastException, which loadStartInfo treats as a failed load.
     */
    private Map<String,Object>
    doLoadStartInfo(File file, List<URL> jarList, Map<String, Object> env)
        throws Exception
    {
        ObjectInputStream in =
            new ObjectInputStream(
            new BufferedInputStream(new FileInputStream(file), 8192)
            );
        Map<String,Object> info = null;
        try
        {
            info = (Map<String,Object>) in.readObject();
        }
        finally
        {
            // Closed in finally so the file is released even when readObject throws.
            in.close();
        }

        URL[] urls = (URL[]) info.get("jarURLs");
        if (urls != null)
        {
            for (URL url : urls)
            {
                jarList.add(url);
            }
        }

        String[] classNames = (String[]) info.get("drivePluginClassNames");
        if (classNames == null)
        {
            classNames = StringUtil.EMPTY_LIST;
        }
        env.put("drivePluginClassNames", classNames);

        classNames = (String[]) info.get("foProcessorPluginClassNames");
        if (classNames == null)
        {
            classNames = StringUtil.EMPTY_LIST;
        }
        env.put("foProcessorPluginClassNames", classNames);

        classNames = (String[]) info.get("imageToolkitPluginClassNames");
        if (classNames == null)
        {
            classNames = StringUtil.EMPTY_LIST;
        }
        env.put("imageToolkitPluginClassNames", classNames);

        classNames = (String[]) info.get("spellCheckerPluginClassNames");
        if (classNames == null)
        {
            classNames = StringUtil.EMPTY_LIST;
        }
        env.put("spellCheckerPluginClassNames", classNames);

        urls = (URL[]) info.get("configurationURLs");
        if (urls == null)
        {
            urls = NO_URLS;
        }
        env.put("configurationURLs", urls);

        urls = (URL[]) info.get("xmlCatalogURLs");
        if (urls == null)
        {
            urls = NO_URLS;
        }
        env.put("xmlCatalogURLs", urls);

        urls = (URL[]) info.get("guiCustomizationURLs");
        if (urls == null)
        {
            urls = NO_URLS;
        }
        env.put("guiCustomizationURLs", urls);

        return info;
    }

    /**
     * Uses the same keys that doLoadStartInfo fills and doSaveStartInfo reads, and all three must
     * stay in step for a cache round trip to give the application the same map.
     */
    private void initEnvMap(Map<String,Object> env)
    {
        env.put("drivePluginClassNames", getDrivePluginClassNames());
        env.put("foProcessorPluginClassNames", getFOProcessorPluginClassNames());
        env.put("imageToolkitPluginClassNames", getImageToolkitPluginClassNames());
        env.put("spellCheckerPluginClassNames", getSpellCheckerPluginClassNames());
        env.put("configurationURLs", getConfigurations());
        env.put("xmlCatalogURLs", getXMLCatalogs());
        env.put("guiCustomizationURLs", getGUICustomizations());
        env.put("startErrors", getErrors());
    }

    /**
     * Saving is best effort: a null file or any exception is ignored, and start continues either
     * way.
     */
    private void
    saveStartInfo(List<URL> jarList, Map<String,Object> env, File file)
    {
        if (file != null)
        {
            try
            {
                doSaveStartInfo(jarList, env, file);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    private void
    doSaveStartInfo(List<URL> jarList, Map<String,Object> env, File file)
        throws Exception
    {
        // Creates cache/start when needed. The result of mkdirs is not checked, and a missing
        // directory then makes FileOutputStream throw, which saveStartInfo ignores.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory())
        {
            parent.mkdirs();
        }
        ObjectOutputStream out =
            new ObjectOutputStream(
            new BufferedOutputStream(new FileOutputStream(file), 8192)
            );
        // startErrors is not stored: only an error-free scan reaches this point, and a cached
        // start keeps the empty list set by createEnvMap.
        Map<String,Object> info = new HashMap<String,Object>();
        info.put("osNameArch", OS_NAME_ARCH);
        info.put("validityDate", new Long(1395823123040L));
        // toArray with NO_URLS yields a real URL[], which the cast in doLoadStartInfo requires.
        info.put("jarURLs", jarList.toArray(NO_URLS));
        info.put("drivePluginClassNames", env.get("drivePluginClassNames"));
        info.put("foProcessorPluginClassNames", env.get("foProcessorPluginClassNames"));
        info.put("imageToolkitPluginClassNames", env.get("imageToolkitPluginClassNames"));
        info.put("spellCheckerPluginClassNames", env.get("spellCheckerPluginClassNames"));
        info.put("configurationURLs", env.get("configurationURLs"));
        info.put("xmlCatalogURLs", env.get("xmlCatalogURLs"));
        info.put("guiCustomizationURLs", env.get("guiCustomizationURLs"));
        try
        {
            out.writeObject(info);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Scans all the add-on directories and add-on listings.
     */
    private void scanAddonDirs(File xxeHome, File userPrefsDir,
        boolean scanWithOsNameArch) 
    {
        // The order of locations returned by addonDirs sets the order of JARs on the class path
        // and of configuration batches.
        Object[] addonDirs = addonDirs(xxeHome, userPrefsDir);
        for (Object addonDir : addonDirs)
        {
            if (addonDir instanceof Listing)
            {
                Listing listing = (Listing) addonDir;
                scanAddonListing(listing.paths, listing.baseURL, scanWithOsNameArch);
            }
            else
            {
                scanAddonDir((File) addonDir, scanWithOsNameArch);
            }
        }
    }

    /**
     * Pairs the paths read from a listing with the URL they are resolved against in
     * scanAddonListing.
     */
    private static final class Listing
    {
        // The paths read from the listing.
        public final String[] paths;

        // URL of the listing.
        public final URL baseURL;

        public Listing(String[] paths, URL baseURL)
        {
            this.paths = paths;
            this.baseURL = baseURL;
        }
    }

    /**
     * Builds the list in this order: the user's add-on directory, then each entry of
     * addonPathProperty, then the installation add-on directory. The last is dropped when the
     * property is set, unless the value ends with ";+". For example, "/opt/a;/opt/b" yields the
     * user directory, /opt/a and /opt/b, and appending ";+" adds the installation one.
     */
    private Object[] addonDirs(File xxeHome, File userPrefsDir)
    {
        ArrayList<Object> list = new ArrayList<Object>();

        if (userPrefsDir != null && userPrefsDir.isDirectory())
        {
            File dir0 = new File(userPrefsDir, addonBaseName);
            if (dir0.isDirectory())
            {
                list.add(dir0);
            }
        }

        boolean addonDirToBeScanned = true;
        String xxeAddonPathProp = getNonEmptyProperty(addonPathProperty);

        if (xxeAddonPathProp != null)
        {
            if (xxeAddonPathProp.endsWith(";+"))
            {
                xxeAddonPathProp = xxeAddonPathProp.substring(0,
                    xxeAddonPathProp.length() - 2);
            }
            else
            {
                addonDirToBeScanned = false;
            }

            // Entries are split on ';' whatever the platform, not on File.pathSeparatorChar.
            String[] parts = StringUtil.split(xxeAddonPathProp, ';');
            for (String part : parts)
            {
                part = part.trim();
                if (part.length() == 0)
                {
                    continue;
                }

                if (part.startsWith("@"))
                {
                    // The component after "@" is the URL of a listing of
                    // add-on paths.
                    String listingURLString = part.substring(1);

                    URL listingURL;
                    try
                    {
                        listingURL = new URL(listingURLString);
                    }
                    catch (MalformedURLException ex)
                    {
                        errorList.add(Msg.msg("badSystemProperty1",
                                addonPathProperty, listingURLString));
                        continue;
                    }
                    String listing;
                    try
                    {
                        // A listing that cannot be fetched is reported with its I/O message and
                        // skipped; other entries are still processed.
                        listing = URLUtil.loadString(listingURL);
                    }
                    catch (IOException ex)
                    {
                        errorList.add(Msg.msg("badSystemProperty2",
                                addonPathProperty, listingURLString,
                                ex.getMessage()));
                        continue;
                    }

                    String[] paths = StringUtil.split(listing);
                    // A listing that splits into no paths is reported and contributes nothing.
                    if (paths.length == 0)
                    {
                        errorList.add(Msg.msg("badSystemProperty3",
                                addonPathProperty, listingURLString));
                    }
                    else
                    {
                        list.add(new Listing(paths, listingURL));
                    }
                    continue;
                }

                // Each remaining entry is first tried as a URL and turned into a file. An entry
                // that is not a URL, or whose URL gives no file, is used as a plain path.
                File xxeAddonDir = null;
                try
                {
                    URL url = new URL(part);
                    xxeAddonDir = URLUtil.urlToFile(url);
                }
                catch (MalformedURLException ex)
                {
                    //
                }
                if (xxeAddonDir == null)
                {
                    xxeAddonDir = new File(part);
                }

                try
                {
                    xxeAddonDir = xxeAddonDir.getCanonicalFile();
                }
                catch (IOException ex)
                {
                    xxeAddonDir = null;
                }

                // Only entries that canonicalize to an existing directory are kept; others are
                // reported with the original text.
                if (xxeAddonDir == null || !xxeAddonDir.isDirectory())
                {
                    errorList.add(Msg.msg("badSystemProperty4",
                            addonPathProperty, part));
                    continue;
                }
                list.add(xxeAddonDir);
            }
        }

        if (addonDirToBeScanned)
        {
            File dir0 = new File(xxeHome, addonBaseName);
            if (dir0.isDirectory())
            {
                list.add(dir0);
            }
        }

        Object[] result = new Object[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Classifies listed paths the same way doScanAddonDir classifies files, but resolves each
     * against baseURL. It does not recurse or check for removal markers, and it skips paths with
     * no base name.
     */
    private void
    scanAddonListing(String[] paths, URL baseURL, boolean testOsNameArch)
    {
        ArrayList<URL> confList = new ArrayList<URL>();

        for (String path : paths)
        {
            String name = URIComponent.getBaseName(path);
            if (name == null)
            {
                continue;
            }

            if (name.endsWith(".jar"))
            {
                // Filtering uses only the base name, so a listed JAR for another platform is
                // dropped before any URL is built.
                if (testOsNameArch && !matchesOsArch(name))
                {
                    continue;
                }

                URL url = createURL(baseURL, path);
                if (url == null)
                {
                    continue;
                }

                jarList.add(url);

                if (name.endsWith(drivePluginSuffix))
                {
                    String cls = serviceImpl(url, drivePluginService);
                    if (cls != null && !drivePluginClassNameList.contains(cls))
                    {
                        drivePluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(foProcessorPluginSuffix))
                {
                    String cls = serviceImpl(url, foProcessorPluginService);
                    if (cls != null &&
                        !foProcessorPluginClassNameList.contains(cls))
                    {
                        foProcessorPluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(imageToolkitPluginSuffix))
                {
                    String cls = serviceImpl(url, imageToolkitPluginService);
                    if (cls != null &&
                        !imageToolkitPluginClassNameList.contains(cls))
                    {
                        imageToolkitPluginClassNameList.add(cls);
                    }
                }
                else if (name.endsWith(spellCheckerPluginSuffix))
                {
                    String cls = serviceImpl(url, spellCheckerPluginService);
                    if (cls != null &&
                        !spellCheckerPluginClassNameList.contains(cls))
                    {
                        spellCheckerPluginClassNameList.add(cls);
                    }
                }
            }
            else if (name.endsWith(dictionarySuffix))
            {
                URL url = createURL(baseURL, path);
                if (url != null)
                {
                    jarList.add(url);
                }
            }
            else if (name.endsWith(configurationSuffix))
            {
                URL url = createURL(baseURL, path);
                if (url != null)
                {
                    confList.add(url);
                }
            }
            else if (name.endsWith(xmlCatalogSuffix))
            {
                URL url = createURL(baseURL, path);
                if (url != null)
                {
                    xmlCatalogList.add(url);
                }
            }
            else if (guiCustomizationBaseName.equals(name))
            {
                URL url = createURL(baseURL, path);
                if (url != null)
                {
                    guiCustomizationList.add(url);
                }
            }
        }

        if (confList.size() > 1)
        {
            Collections.sort(confList, compareURLByBaseName);
        }
        configurationList.addAll(confList);
    }

    /**
     * Resolves path against baseURL, so an absolute URL in a listing is used as is and a relative
     * one like lib/a.jar resolves beside the listing. A malformed result is reported and null is
     * returned.
     */
    private URL createURL(URL baseURL, String path)
    {
        URL result = null;
        try
        {
            result = new URL(baseURL, path);
        }
        catch (MalformedURLException ex)
        {
            //
        }

        if (result == null)
        {
            errorList.add(Msg.msg("badSystemProperty5",
                    addonPathProperty, path, baseURL));
        }

        return result;
    }

    /**
     * With add-ons, builds a URLClassLoader over the JVM class path plus the JARs, with a null
     * parent, so classes other than bootstrap ones come from these URLs rather than from Start's
     * loader. Without add-ons, Start's own loader is reused.
     */
    private static ClassLoader createClassLoader(List<URL> jars)
    {
        ClassLoader loader;

        if (jars.size() > 0)
        {
            URL[] classpath = getClasspath(jars);

            loader = new URLClassLoader(classpath, null);
        }
        else
        {
            loader = Start.class.getClassLoader();
        }

        return loader;
    }

    /**
     * The application class must have a public constructor taking one Map, which receives env;
     * otherwise getConstructor throws NoSuchMethodException.
     */
    private Object createApp(ClassLoader appClassLoader,
        String appClassName, Map<String,Object> env)
        throws Exception
    {
        Class<?> cls = appClassLoader.loadClass(appClassName);
        Class<?>[] argTypes = new Class[] { Map.class };
        Constructor<?> ctor = cls.getConstructor(argTypes);
        Object[] args = new Object[] { env };
        return ctor.newInstance(args);
    }

    /**
     * Calls public methods by reflection: setHostComponent(Container) and getTitle() when inFrame,
     * and initialize() in every case. A missing method throws NoSuchMethodException to the caller.
     */
    private void initializeApp(Object appInstance, boolean inFrame)
        throws Exception
    {
        // An application laid out from a GUI specification lays it out in a frame. A stand-alone
        // application shows the frame itself; the frame of any other one (e.g. an applet's) is
        // shown here.
        JFrame frame = null;
        if (inFrame)
        {
            frame = new JFrame();
            appInstance.getClass().getMethod("setHostComponent", Container.class)
                .invoke(appInstance, frame);
        }

        Method m = appInstance.getClass().getMethod("initialize");
        m.invoke(appInstance, new Object[] {} );

        // The frame is shown here only if initialize left it hidden, and then closing it exits the
        // JVM.
        if (frame != null && !frame.isVisible())
        {
            frame.setTitle((String) appInstance.getClass().getMethod("getTitle")
                .invoke(appInstance));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);
            frame.setVisible(true);
        }
    }

    /**
     * Removes "-app <name>" from the front so the application gets only the remaining arguments.
     * Any exception prints its reason and exits with status 2.
     */
    public static void main(String[] args)
    {
        String appClassName = appClassName(args);
        if (args.length >= 2 && "-app".equals(args[0]))
        {
            String[] args2 = new String[args.length-2];
            System.arraycopy(args, 2, args2, 0, args2.length);
            args = args2;
        }

        try
        {
            new Start().start(appClassName, args);
        }
        catch (Exception ex)
        {
            System.err.println(ThrowableUtil.reason(ex));
            System.exit(2);
        }
    }

    /**
     * Defaults to DesktopApp. "-app" followed by viewer, editor2 or editor1 (any case) picks the
     * matching built-in class, and any other value is taken as a class name. For example, "-app
     * Viewer x.xml" selects ViewerApp.
     */
    static String appClassName(String[] args)
    {
        String appClassName = "com.obdelio.xmleditapp.app.DesktopApp";
        if (args.length >= 2 && "-app".equals(args[0]))
        {
            appClassName = args[1];

            if (appClassName.equalsIgnoreCase("viewer"))
            {
                appClassName = "com.obdelio.xmleditapp.applet.ViewerApp";
            }
            else if (appClassName.equalsIgnoreCase("editor2"))
            {
                appClassName = "com.obdelio.xmleditapp.applet.SingleDocAppletApp";
            }
            else if (appClassName.equalsIgnoreCase("editor1"))
            {
                appClassName = "com.obdelio.xmleditapp.applet.Editor1App";
            }
        }
        return appClassName;
    }

    /**
     * Compares two URLs not by comparing the contents their string
     * representations but by comparing the base names / file names
     * extracted from their string representations.
     */
    private static final class CompareURLByBaseName
        implements Comparator<URL>
    {
        /**
         * Null base names sort first, and two nulls compare equal. Non-null names use
         * case-sensitive String order, so "B.xxe" comes before "a.xxe".
         */
        @Override
        public int compare(URL url1, URL url2)
        {
            String baseName1 = URLUtil.getBaseName(url1);
            String baseName2 = URLUtil.getBaseName(url2);

            if (baseName1 == null && baseName2 == null)
            {
                return 0;
            }
            if (baseName1 != null && baseName2 != null)
            {
                return baseName1.compareTo(baseName2);
            }
            return (baseName1 == null ? -1 : 1);
        }
    }
}
