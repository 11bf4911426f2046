/*
 * Prepares and launches the application: it finds the install directory from the JVM class path
 * and reads the user preferences. It then either reloads an earlier start result from a serialized
 * cache file or walks the add-on directories. The walk collects jars, plugin class names, and
 * configuration, catalog, dictionary and GUI customization files. The collected values go into an
 * environment map under fixed string keys. The jars are added to the JVM class path in a new class
 * loader whose parent is the bootstrap loader, and the application class is loaded there, built
 * with the map as its only constructor argument, and then has its initialize method called.
 * Scanning fills instance lists that the getters and initEnvMap read, so scanAddonDirs must run
 * before initEnvMap; problems are gathered as messages in errorList rather than thrown.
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

/**
 * Scans the add-on directories, builds the class loader and starts
 * the application.
 * <p>
 * This code makes no attempt to be thread-safe.
 * </p>
 */
public final class Start
{
    /**
     * One add-on entry given as a listing file: the paths read from it, which are later resolved
     * against the URL the listing was read from.
     */
    private static final class Listing
    {
	public final String[] paths;
	public final URL baseURL;

	public Listing(String[] paths, URL baseURL)
	{
	    this.paths = paths;
	    this.baseURL = baseURL;
	}
    }

    /**
     * Orders URLs by the base name URLUtil computes; a URL with a null base name sorts before any
     * named one, and two null names compare equal.
     */
    private static final class CompareURLByBaseName
	implements Comparator<URL>
    {
	@Override
	public int compare(URL url1, URL url2)
	{
	    String base1 = URLUtil.getBaseName(url1);
	    String base2 = URLUtil.getBaseName(url2);

	    if (base1 == null && base2 == null) {
		return 0;
	    } else if (base1 == null || base2 == null) {
		return (base1 == null) ? -1 : 1;
	    } else {
		return base1.compareTo(base2);
	    }
	}
    }

    public Start()
    {
    }

    /**
     * Return installation directory:
     * (install/lib/xxe.jar -> install) or
     * (install/class -> install).
     */
    public static final File appDir()
    {
	// Walks the class path in order and stops at the first entry that is an existing file ending
	// in xxe.jar or an existing directory ending in class; with neither, null is returned. A jar
	// at /opt/x/lib/xxe.jar climbs two parents to /opt/x, while /opt/x/class climbs one to /opt/x.
	String cp = System.getProperty("java.class.path");
	if (cp == null) {
	    return null;
	}

	File dir = null;
	String[] entries = StringUtil.split(cp, File.pathSeparatorChar);

	for (int i = 0; i < entries.length; ++i) {
	    String entry = entries[i].trim();
	    if (entry.length() == 0) {
		continue;
	    }

	    if (entry.endsWith("xxe.jar")) {
		File f = new File(entry);
		if (f.isFile()) {
		    try {
			dir = f.getCanonicalFile();
		    } catch (IOException e) {
			return null;
		    }

		    // install/lib/xxe.jar -> install/lib
		    dir = dir.getParentFile();
		    // A jar sitting directly at the file system root has no lib parent, so no install
		    // directory can be derived.
		    if (dir == null) {
			return null;
		    }

		    // install/lib -> install
		    dir = dir.getParentFile();
		    break;
		}
	    } else if (entry.endsWith("class")) {
		File f = new File(entry);
		if (f.isDirectory()) {
		    try {
			dir = f.getCanonicalFile();
		    } catch (IOException e) {
			// dir is still null here, so a failed canonical lookup for a class directory makes the
			// method return null.
			break;
		    }

		    // install/class -> install
		    dir = dir.getParentFile();
		    break;
		}
	    }
	}

	return dir;
    }

    /**
     * Configuration files found anywhere below dir are sorted by base name as one group and
     * appended after those of directories scanned earlier, so the scan order sets their order
     * across directories and their names set it within one.
     */
    public void scanAddonDir(File dir)
    {
	ArrayList<URL> sortedConfigList = new ArrayList<URL>();
	doScanAddonDir(dir, sortedConfigList);

	if (sortedConfigList.size() > 1) {
	    Collections.sort(sortedConfigList, compareURLByBaseName);
	}

	configurationList.addAll(sortedConfigList);
    }

    /**
     * Depth-first walk. A subdirectory holding the removal marker is deleted when its parent is
     * writable and is never descended into, whether or not the delete succeeds. Every .jar goes
     * onto jarList, and jars with a plugin suffix are also searched for a service provider. The
     * file tests are exclusive and checked in order.
     */
    private void doScanAddonDir(File dir, ArrayList<URL> sortedConfigList)
    {
	File[] files = dir.listFiles();
	// listFiles returns null when dir cannot be listed; this is recorded as an error and only this
	// branch of the walk ends.
	if (files == null) {
	    errorList.add(Msg.msg("cannotListDir", dir));
	    return;
	}

	for (File file : files) {
	    if (file.isDirectory()) {
		if (isMarkedAsRemoved(file)) {
		    removeMarked(file);
		} else {
		    doScanAddonDir(file, sortedConfigList);
		}
	    } else {
		String baseName = file.getName();

		if (baseName.endsWith(".jar")) {
		    URL url = FileUtil.fileToURL(file);
		    jarList.add(url);

		    // The three plugin suffixes are tested in turn, and a provider class name is added
		    // only once, even when several jars declare it.
		    if (baseName.endsWith(drivePluginSuffix)) {
			String className = serviceImpl(url, drivePluginService);
			if (className != null &&
			    !drivePluginClassNameList.contains(className)) {

			    drivePluginClassNameList.add(className);
			}
		    } else if (baseName.endsWith(foProcessorPluginSuffix)) {
			String className = 
			    serviceImpl(url, foProcessorPluginService);
			if (className != null &&
			    !foProcessorPluginClassNameList.contains(className)) {

			    foProcessorPluginClassNameList.add(className);
			}
		    } else if(baseName.endsWith(imageToolkitPluginSuffix)) {
			String className = 
			    serviceImpl(url, imageToolkitPluginService);
			if (className != null &&
			    !imageToolkitPluginClassNameList.contains(className)) {

			    imageToolkitPluginClassNameList.add(className);
			}
		    }
		} else if (baseName.endsWith(configurationSuffix)) {
		    // Configuration files are held in the local list so they can be sorted before they
		    // join configurationList.
		    sortedConfigList.add(FileUtil.fileToURL(file));
		} else if (baseName.endsWith(xmlCatalogSuffix)) {
		    // The catalog suffix leaves out the first letter, so both catalog.xml and names ending
		    // in Catalog.xml match.
		    xmlCatalogList.add(FileUtil.fileToURL(file));
		} else if (baseName.endsWith(dictionarySuffix)) {
		    dictionaryList.add(FileUtil.fileToURL(file));
		} else if (guiCustomizationBaseName.equals(baseName)) {
		    // Matched by the exact name customize.xxe_gui, which does not end with .xxe and so is
		    // not taken by the configuration test above.
		    guiCustomizationList.add(FileUtil.fileToURL(file));
		}
	    }
	}
    }

    /**
     * A directory counts as removed when it contains an entry named __REMOVED_XXE_ADDON__.
     */
    private static final boolean isMarkedAsRemoved(File dir)
    {
	File file = new File(dir, "__REMOVED_XXE_ADDON__");
	return file.exists();
    }

    /**
     * Deletes the marked directory only when its parent exists and is writable; otherwise returns
     * false, else whatever the delete reports.
     */
    private static final boolean removeMarked(File dir)
    {
	File parent = dir.getParentFile();
	if (parent == null || parent.canWrite() == false) {
	    return false;
	}

	return FileUtil.doDeleteFileOrDir(dir);
    }

    /**
     * Finds the provider class a jar declares for the given service. The array from JarUtil is
     * read in groups of three, with the service name first and the class name second in each
     * group, and the first match wins. A jar that cannot be read, or that declares no provider for
     * the service, adds an error and yields null.
     */
    private String serviceImpl(URL url, String service)
    {
	String[] services;
	try {
	    services = JarUtil.getServiceProviders(url);
	} catch (IOException e) {
	    errorList.add(Msg.msg("cannotLoadPluginJar",
				  url, ThrowableUtil.reason(e)));
	    return null;
	}

	String className = null;
	if (services != null && services.length > 0) {
	    for (int k = 0; k < services.length; k += 3) {
		if (service.equals(services[k])) {
		    className = services[k + 1];
		    break;
		}
	    }
	}

	if (className == null) {
	    errorList.add(Msg.msg("notAPluginJar", url, service));
	}

	return className;
    }

    public String[] getDrivePluginClassNames()
    {
	String[] classNames = new String[drivePluginClassNameList.size()];
	drivePluginClassNameList.toArray(classNames);
	return classNames;
    }

    public String[] getFOProcessorPluginClassNames()
    {
	String[] classNames = new String[foProcessorPluginClassNameList.size()];
	foProcessorPluginClassNameList.toArray(classNames);
	return classNames;
    }

    public String[] getImageToolkitPluginClassNames()
    {
	String[] classNames = 
	    new String[imageToolkitPluginClassNameList.size()];
	imageToolkitPluginClassNameList.toArray(classNames);
	return classNames;
    }

    public URL[] getConfigurations()
    {
	URL[] urls = new URL[configurationList.size()];
	configurationList.toArray(urls);
	return urls;
    }

    public URL[] getXMLCatalogs()
    {
	URL[] urls = new URL[xmlCatalogList.size()];
	xmlCatalogList.toArray(urls);
	return urls;
    }

    public URL[] getDictionaries()
    {
	URL[] urls = new URL[dictionaryList.size()];
	dictionaryList.toArray(urls);
	return urls;
    }

    public URL[] getGUICustomizations()
    {
	URL[] urls = new URL[guiCustomizationList.size()];
	guiCustomizationList.toArray(urls);
	return urls;
    }

    /**
     * Returns the XXE_GUI system property trimmed, or null when it is unset or blank.
     */
    public String getGUISpecLocation()
    {
	String location = System.getProperty(guiSpecProperty);
	if (location != null) {
	    location = location.trim();
	    if (location.length() == 0) {
		location = null;
	    }
	}
	return location;
    }

    public String[] getErrors()
    {
	String[] errors = new String[errorList.size()];
	errorList.toArray(errors);
	return errors;
    }

    /**
     * Return the URLs of add-on jars.
     */
    public URL[] getJars()
    {
	URL[] urls = new URL[jarList.size()];
	jarList.toArray(urls);
	return urls;
    }

    /**
     * Return the JVM's default classpath plus the URLs of add-on jars.
     */
    public URL[] getClassPath()
    {
	return getClasspath(jarList);
    }

    /**
     * Lists the java.class.path entries converted by URLUtil.urlOrFile, followed by the extra
     * jars. Blank entries and entries that yield no URL leave unused slots, so the array is cut to
     * the filled count: three entries with one blank plus two jars give an array of five, trimmed
     * to four. Without a java.class.path property only the extra jars are returned.
     */
    private static final URL[] getClasspath(List<URL> extraJars)
    {
	URL[] urls = new URL[extraJars.size()];
	int k = 0;

	String cp = System.getProperty("java.class.path");
	if (cp == null) {
	    urls = new URL[extraJars.size()];
	    extraJars.toArray(urls);
	} else {
	    String[] entries = StringUtil.split(cp, File.pathSeparatorChar);
	    urls = new URL[entries.length + extraJars.size()];

	    for (int i = 0; i < entries.length; ++i) {
		String entry = entries[i].trim();
		if (entry.length() == 0) {
		    continue;
		}

		URL url = URLUtil.urlOrFile(entry, false, true);
		if (url != null) {
		    urls[k++] = url;
		}
	    }

	    for (URL url : extraJars) {
		urls[k++] = url;
	    }

	    if (k != urls.length) {
		urls = ArrayUtil.trimToSize(urls, k);
	    }
	}

	return urls;
    }

    /**
     * Start an application.
     *
     * @param appClassName Name of the application's entry point, e.g.
     * <tt>com.obdelio.xmleditapp.app.Application</tt>.
     *
     * @param args    The command-line arguments passed to the application.
     */
    public void start(String appClassName, String[] args)
    {
	// Exit status 2 means no install directory could be derived from the class path; the install
	// add-on directory and the environment map depend on it.
	File appDir = appDir();
	if (appDir == null) {
	    System.err.println(Msg.msg("appDirNotFound"));
	    System.exit(2);
	}

	File userDir = SystemUtil.userPreferencesDir();
	File cacheFile = null;

	// The cache lives at cache/start/start.ser under the user preferences directory; without that
	// directory there is no cache, so add-ons are always scanned.
	if (userDir != null) {
	    cacheFile = new File(userDir,
				 "cache" + File.separator + "start" +
				 File.separator + "start.ser");
	}

	// The preferences returned here also decide below whether the quick start cache is used.
	Properties prefProps = configureProxies(userDir);

	boolean scanAddons = true;
	boolean quickStart = false;

	ArrayList<URL> startJarList = null;
	Map<String, Object> envMap = createEnvMap(appDir, userDir, prefProps,
						  args);

	if (prefProps != null) {
	    String flag = prefProps.getProperty("quickStartCache");
	    // The cache is on by default: only a quickStartCache value other than true turns it off,
	    // and it is never used when no preferences were returned.
	    quickStart = (flag == null || "true".equals(flag));

	    if (quickStart) {
		startJarList = new ArrayList<URL>();
		if (loadStartInfo(cacheFile, startJarList, envMap)) {
		    scanAddons = false;
		} else {
		    // A failed load may already have put some keys into envMap, so a fresh map replaces it
		    // before scanning.
		    envMap = createEnvMap(appDir, userDir, prefProps, args);
		}
	    }
	}

	if (scanAddons) {
	    // An invalid or unreadable cache is removed before rescanning, so the next start does not
	    // try it again.
	    if (cacheFile != null && cacheFile.exists()) {
		FileUtil.doDeleteFileOrDir(cacheFile);
	    }

	    scanAddonDirs(appDir, userDir);
	    // The scanned jars are used directly; the jar list read from the cache is only kept when
	    // the cache was valid.
	    startJarList = jarList;
	    initEnvMap(envMap);

	    // The cache is written only after a scan with no errors, so a start that reported add-on
	    // problems scans again next time.
	    if (quickStart && errorList.size() == 0) {
		saveStartInfo(startJarList, envMap, cacheFile);
	    }
	}

	// The application class and everything it loads come from this loader, whether the jar list
	// came from the cache or from the scan.
	ClassLoader classLoader = createClassLoader(startJarList);

	try {
	    // The constructor runs before initialize; any failure in loading, constructing or
	    // initializing ends the process with status 3.
	    Object app = createApp(classLoader, appClassName, envMap);
	    initializeApp(app);
	} catch (Exception e) {
	    System.err.println(Msg.msg("cannotCreateApp",
				       ThrowableUtil.detailedReason(e)));
	    System.exit(3);
	}
    }

    /**
     * Picks the preferences file: the XXE_USER_PREFERENCES system property when it is non-empty,
     * else preferences.properties in the user directory. A path that is not an existing regular
     * file becomes null before ProxyUtil is called.
     */
    private static final Properties configureProxies(File userDir)
    {
	File prefFile = null;
	String path = System.getProperty("XXE_USER_PREFERENCES");

	if (path != null && path.length() > 0) {
	    prefFile = new File(path);
	} else if (userDir != null) {
	    prefFile = new File(userDir, "preferences.properties");
	}

	if (prefFile != null) {
	    if (!prefFile.isFile()) {
		prefFile = null;
	    }
	}

	return ProxyUtil.configureProxies(prefFile);
    }

    /**
     * Holds the entries that do not depend on scanning: install directory, optional user directory
     * and preferences, arguments and GUI spec location. The scan-result keys are added later by
     * either doLoadStartInfo or initEnvMap.
     */
    private Map<String, Object> createEnvMap(File appDir, File userDir,
					     Properties prefProps,
					     String[] args)
    {
	Map<String, Object> envMap = new HashMap<String, Object>();

	envMap.put("installDirectory", appDir);

	if (userDir != null) {
	    envMap.put("userPreferencesDirectory", userDir);
	}

	if (prefProps != null) {
	    envMap.put("preferenceProperties", prefProps);
	}

	envMap.put("commandLineArguments", args);
	envMap.put("guiSpecLocation", getGUISpecLocation());

	// Not stored in the quick start cache.
	envMap.put("startErrors", StringUtil.EMPTY_LIST);

	return envMap;
    }

    /**
     * Succeeds only when the cache file exists, deserializes without any exception, and carries
     * the same validity value that doSaveStartInfo writes. Any other value, including -1 for a
     * missing one, forces a rescan.
     */
    private boolean loadStartInfo(File cacheFile, List<URL> startJarList,
				  Map<String, Object> envMap)
    {
	if (cacheFile == null || !cacheFile.isFile()) {
	    return false;
	}

	long validityDate;
	try {
	    validityDate =
		doLoadStartInfo(cacheFile, startJarList, envMap);
	} catch (Exception e) {
	    return false;
	}

	return (validityDate == 1317206703975L);
    }

    /**
     * Reads one serialized map and copies its values into startJarList and envMap. A missing key
     * becomes an empty array, while a value of the wrong type throws ClassCastException, which
     * loadStartInfo treats as an invalid cache.
     */
    private long doLoadStartInfo(File cacheFile, List<URL> startJarList,
				 Map<String, Object> envMap)
	throws Exception
    {
	long validityDate;

	Map map;

	// The finally block closes the stream even when readObject fails.
	ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile), 8192));
	try {
	    map = (Map) in.readObject();
	} finally {
	    in.close();
	}

	Long date = (Long) map.get("validityDate");
	validityDate = (date == null) ? -1L : date.longValue();

	URL[] jarURLs = (URL[]) map.get("jarURLs");
	if (jarURLs != null) {
	    for (URL url : jarURLs) {
		startJarList.add(url);
	    }
	}

	String[] nameArray = (String[]) map.get("drivePluginClassNames");
	if (nameArray == null) {
	    nameArray = StringUtil.EMPTY_LIST;
	}
	envMap.put("drivePluginClassNames", nameArray);

	nameArray = (String[]) map.get("foProcessorPluginClassNames");
	if (nameArray == null) {
	    nameArray = StringUtil.EMPTY_LIST;
	}
	envMap.put("foProcessorPluginClassNames", nameArray);

	nameArray = (String[]) map.get("imageToolkitPluginClassNames");
	if (nameArray == null) {
	    nameArray = StringUtil.EMPTY_LIST;
	}
	envMap.put("imageToolkitPluginClassNames", nameArray);

	URL[] configURLs = (URL[]) map.get("configurationURLs");
	if (configURLs == null) {
	    configURLs = NO_URLS;
	}
	envMap.put("configurationURLs", configURLs);

	URL[] catalogURLs = (URL[]) map.get("xmlCatalogURLs");
	if (catalogURLs == null) {
	    catalogURLs = NO_URLS;
	}
	envMap.put("xmlCatalogURLs", catalogURLs);

	URL[] dictionaryURLs = (URL[]) map.get("dictionaryURLs");
	if (dictionaryURLs == null) {
	    dictionaryURLs = NO_URLS;
	}
	envMap.put("dictionaryURLs", dictionaryURLs);

	URL[] guiCustURLs = (URL[]) map.get("guiCustomizationURLs");
	if (guiCustURLs == null) {
	    guiCustURLs = NO_URLS;
	}
	envMap.put("guiCustomizationURLs", guiCustURLs);

	return validityDate;
    }

    /**
     * Copies the scan results into envMap as new arrays, including the collected error messages,
     * which replace the empty startErrors list set by createEnvMap.
     */
    private void initEnvMap(Map<String, Object> envMap)
    {
	envMap.put("drivePluginClassNames", getDrivePluginClassNames());
	envMap.put("foProcessorPluginClassNames",
		   getFOProcessorPluginClassNames());
	envMap.put("imageToolkitPluginClassNames",
		   getImageToolkitPluginClassNames());
	envMap.put("configurationURLs", getConfigurations());
	envMap.put("xmlCatalogURLs", getXMLCatalogs());
	envMap.put("dictionaryURLs", getDictionaries());
	envMap.put("guiCustomizationURLs", getGUICustomizations());
	envMap.put("startErrors", getErrors());
    }

    /**
     * Writing the cache is best effort: any failure is ignored, and start goes on with the values
     * already in envMap.
     */
    private void saveStartInfo(List<URL> startJarList, Map<String, Object> envMap,
			       File cacheFile)
    {
	if (cacheFile == null) {
	    return;
	}

	try {
	    doSaveStartInfo(startJarList, envMap, cacheFile);
	} catch (Exception e) {
	}
    }

    /**
     * Creates the cache directory tree if needed and serializes a plain map holding the validity
     * value, the jar URLs and six scan results taken from envMap. Its keys and value types must
     * match the casts in doLoadStartInfo.
     */
    private void doSaveStartInfo(List<URL> startJarList, Map<String, Object> envMap,
			       File cacheFile)
	throws Exception
    {
	cacheFile.getParentFile().mkdirs();
	ObjectOutputStream out =
	    new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile), 8192));

	Map map = new HashMap();

	// Do not store "startErrors".

	map.put("validityDate", new Long(1317206703975L));
	// toArray given an empty URL array allocates a URL array of the list's size, which the cast on
	// loading expects.
	map.put("jarURLs", startJarList.toArray(NO_URLS));
	map.put("drivePluginClassNames", envMap.get("drivePluginClassNames"));
	map.put("foProcessorPluginClassNames",
		envMap.get("foProcessorPluginClassNames"));
	map.put("imageToolkitPluginClassNames",
		envMap.get("imageToolkitPluginClassNames"));
	map.put("configurationURLs", envMap.get("configurationURLs"));
	map.put("xmlCatalogURLs", envMap.get("xmlCatalogURLs"));
	map.put("dictionaryURLs", envMap.get("dictionaryURLs"));
	map.put("guiCustomizationURLs", envMap.get("guiCustomizationURLs"));

	try {
	    out.writeObject(map);
	    out.flush();
	} finally {
	    out.close();
	}
    }

    /**
     * Scans the entries from addonDirs in the order given: Listing entries resolve their paths
     * against the listing URL, and every other entry is a directory walked recursively.
     */
    private void scanAddonDirs(File appDir, File userDir)
    {
	Object[] delayed = addonDirs(appDir, userDir);

	for (int i = 0; i < delayed.length; ++i) {
	    Object item = delayed[i];

	    if (item instanceof Listing) {
		Listing listing = (Listing) item;
		scanAddonListing(listing.paths, listing.baseURL);
	    } else {
		scanAddonDir((File) item);
	    }
	}
    }

    /**
     * Returns directories and Listing objects in scan order: the addon directory under the user
     * preferences directory, then each XXE_ADDON_PATH entry, then the install addon directory.
     * With /opt/a;+ the order is user addon, /opt/a, install addon, while /opt/a alone leaves out
     * the install one. Bad entries add an error and are skipped.
     */
    private Object[] addonDirs(File appDir, File userDir)
    {
	ArrayList<Object> addonDirList = new ArrayList<Object>();

	if (userDir != null && userDir.isDirectory()) {
	    File dir = new File(userDir, addonBaseName);
	    if (dir.isDirectory()) {
		addonDirList.add(dir);
	    }
	}

	// Entries are separated by ';'. A trailing ";+" keeps the
	// install add-on directory, which is then scanned last.
	boolean appDirLast = true;
	String property = System.getProperty(addonProperty);

	if (property != null) {
	    property = property.trim();
	    if (property.length() == 0) {
		property = null;
	    }
	}

	if (property != null) {
	    if (property.endsWith(";+")) {
		property = property.substring(0, property.length() - 2);
	    } else {
		appDirLast = false;
	    }

	    String[] entries = StringUtil.split(property, ';');

	    for (int i = 0; i < entries.length; ++i) {
		String entry = entries[i].trim();
		if (entry.length() == 0) {
		    continue;
		}

		// An entry starting with @ names a URL whose text is split into paths; an empty result is
		// an error, and the URL becomes the base for relative paths.
		if (entry.startsWith("@")) {
		    String name = entry.substring(1);
		    URL url = null;
		    String[] contents = null;

		    try {
			url = new URL(name);
		    } catch (MalformedURLException e) {
			errorList.add(Msg.msg("badSystemProperty1",
					      addonProperty, name));
			continue;
		    }

		    try {
			String string = URLUtil.loadString(url);
			contents = StringUtil.split(string);
		    } catch (IOException e) {
			errorList.add(Msg.msg("badSystemProperty2",
					      addonProperty, name,
					      e.getMessage()));
			continue;
		    }

		    if (contents.length == 0) {
			errorList.add(Msg.msg("badSystemProperty3",
					      addonProperty, name));
		    } else {
			addonDirList.add(new Listing(contents, url));
		    }
		} else {
		    // A plain entry is first tried as a URL turned into a file, and otherwise taken as a
		    // file path; either way it must resolve canonically to an existing directory.
		    File dir = null;

		    try {
			dir = URLUtil.urlToFile(new URL(entry));
		    } catch (MalformedURLException e) {}

		    if (dir == null) {
			dir = new File(entry);
		    }

		    try {
			dir = dir.getCanonicalFile();
		    } catch (IOException e) {
			dir = null;
		    }

		    if (dir != null && dir.isDirectory()) {
			addonDirList.add(dir);
		    } else {
			errorList.add(Msg.msg("badSystemProperty4",
					      addonProperty, entry));

		    }
		}
	    }
	}

	if (appDirLast) {
	    File dir = new File(appDir, addonBaseName);
	    if (dir.isDirectory()) {
		addonDirList.add(dir);
	    }
	}

	Object[] delayed = new Object[addonDirList.size()];
	addonDirList.toArray(delayed);
	return delayed;
    }

    /**
     * Sorts the paths read from a listing with the same tests as doScanAddonDir. Each path is
     * resolved against baseURL, and paths without a base name or that fail to resolve are skipped.
     * Nothing checks that the resolved URLs exist.
     */
    private void scanAddonListing(String[] paths, URL baseURL)
    {
	ArrayList<URL> sortedConfigList = new ArrayList<URL>();
	String baseName;

	for (int i = 0; i < paths.length; ++i) {
	    String path = paths[i];

	    baseName = URIComponent.getBaseName(path);
	    if (baseName == null) {
		continue;
	    }

	    if (baseName.endsWith(".jar")) {
		URL url = createURL(baseURL, path);

		if (url != null) {
		    jarList.add(url);

		    if (baseName.endsWith(drivePluginSuffix)) {
			String className = serviceImpl(url, drivePluginService);
			if (className != null &&
			    !drivePluginClassNameList.contains(className)) {

			    drivePluginClassNameList.add(className);
			}
		    } else if (baseName.endsWith(foProcessorPluginSuffix)) {
			String className = 
			    serviceImpl(url, foProcessorPluginService);
			if (className != null &&
			    !foProcessorPluginClassNameList.contains(className)) {

			    foProcessorPluginClassNameList.add(className);
			}
		    } else if(baseName.endsWith(imageToolkitPluginSuffix)) {
			String className = 
			    serviceImpl(url, imageToolkitPluginService);
			if (className != null &&
			    !imageToolkitPluginClassNameList.contains(className)) {

			    imageToolkitPluginClassNameList.add(className);
			}
		    }
		}
	    } else if (baseName.endsWith(configurationSuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    sortedConfigList.add(url);
		}
	    } else if (baseName.endsWith(xmlCatalogSuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    xmlCatalogList.add(url);
		}
	    } else if (baseName.endsWith(dictionarySuffix)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    dictionaryList.add(url);
		}
	    } else if (guiCustomizationBaseName.equals(baseName)) {
		URL url = createURL(baseURL, path);
		if (url != null) {
		    guiCustomizationList.add(url);
		}
	    }
	}

	// The configuration files of one listing are sorted as one group, like those of one directory
	// tree.
	if (sortedConfigList.size() > 1) {
	    Collections.sort(sortedConfigList, compareURLByBaseName);
	}
	configurationList.addAll(sortedConfigList);
    }

    /**
     * Resolves path against baseURL, so a relative path names a file beside the listing; a
     * malformed result adds an error and yields null.
     */
    private URL createURL(URL baseURL, String path)
    {
	URL url = null;

	try {
	    url = new URL(baseURL, path);
	} catch (MalformedURLException e) {
	}

	if (url == null) {
	    errorList.add(Msg.msg("badSystemProperty5",
				  addonProperty, path, baseURL));
	}

	return url;
    }

    /**
     * With add-on jars, a new loader gets the whole JVM class path plus the jars, with the
     * bootstrap loader as parent, so classes are not delegated to the loader that started this
     * class. With no jars, the loader that loaded Start is reused.
     */
    private static ClassLoader createClassLoader(List<URL> startJarList)
    {
	ClassLoader classLoader = null;

	if (startJarList.size() > 0) {
	    URL[] cp = getClasspath(startJarList);
	    classLoader = new URLClassLoader(cp, null); // bootstrap parent
	} else {
	    classLoader = Start.class.getClassLoader(); // shared
	}

	return classLoader;
    }

    /**
     * The application class must have a public constructor taking one Map, and the environment map
     * is passed as that argument.
     */
    private Object createApp(ClassLoader classLoader, String appClassName,
			Map<String, Object> envMap)
	throws Exception
    {
	Class<?> appClass = classLoader.loadClass(appClassName);
	Object app;

	Constructor ctor =
	    appClass.getConstructor(new Class[]{Map.class});
	app = ctor.newInstance(new Object[]{envMap});

	return app;
    }

    /**
     * Calls the public no-argument initialize method found on the application's runtime class.
     */
    private void initializeApp(Object app)
	throws Exception
    {
	Method method =
	    app.getClass().getMethod("initialize", new Class[0]);
	method.invoke(app, new Object[0]);
    }

    /**
     * Start a Java application.
     *
     * @param args    If the first argument is "-app", the second
     * argument is a value for the <tt>appClassName</tt>
     * parameter of {@link #start(String,String[]) start} (e.g.,
     * "<tt>com.obdelio.xmleditapp.applet.Editor2App</tt>"). When the
     * second argument is a shortcut for an applet ("viewer",
     * "editor2" or "editor1") then the corresponding applet main class
     * name is used as entry point class name. All remaining arguments
     * are used as <tt>args</tt> parameter of {@link
     * #start(String,String[]) start}.
     */
    public static void main(String[] args)
    {
	String mainClassName = "com.obdelio.xmleditapp.app.Application";

	// The -app option counts only as the first argument and only with a value after it; both are
	// removed before the remaining arguments are passed on.
	if (args.length >= 2 && "-app".equals(args[0])) {
	    mainClassName = args[1];

	    if (mainClassName.equalsIgnoreCase("viewer")) {
		mainClassName = "com.obdelio.xmleditapp.applet.ViewerApp";
	    } else if (mainClassName.equalsIgnoreCase("editor2")) {
		mainClassName = "com.obdelio.xmleditapp.applet.Editor2App";
	    } else if (mainClassName.equalsIgnoreCase("editor1")) {
		mainClassName = "com.obdelio.xmleditapp.applet.Editor1App";
	    }

	    String[] rest = new String[args.length - 2];
	    System.arraycopy(args, 2, rest, 0, rest.length);
	    args = rest;
	}

	Start start = new Start();
	start.start(mainClassName, args);
    }

    //----------------------------------------------------------------
    // Private
    //----------------------------------------------------------------

    private ArrayList<URL> jarList = new ArrayList<URL>();
    /**
     * Plugin provider class names of each kind, in the order found, with no duplicates.
     */
    private ArrayList<String> drivePluginClassNameList = new ArrayList<String>();
    private ArrayList<String> foProcessorPluginClassNameList = new ArrayList<String>();
    private ArrayList<String> imageToolkitPluginClassNameList = new ArrayList<String>();
    /**
     * Configuration URLs, appended as one sorted group per scanned directory tree or listing.
     */
    private ArrayList<URL> configurationList = new ArrayList<URL>();
    private ArrayList<URL> xmlCatalogList = new ArrayList<URL>();
    private ArrayList<URL> dictionaryList = new ArrayList<URL>();
    private ArrayList<URL> guiCustomizationList = new ArrayList<URL>();
    /**
     * Messages for each non-fatal problem met while scanning; a non-empty list blocks writing the
     * cache and is handed to the application as startErrors.
     */
    private ArrayList<String> errorList = new ArrayList<String>();

    private static final String addonBaseName = "addon";
    private static final String guiSpecProperty = "XXE_GUI";
    private static final String addonProperty = "XXE_ADDON_PATH";
    private static final String drivePluginSuffix = "_vdrive.jar";
    private static final String foProcessorPluginSuffix = "_foprocessor.jar";
    private static final String imageToolkitPluginSuffix = "_imagetoolkit.jar";
    private static final String configurationSuffix = ".xxe";
    private static final String xmlCatalogSuffix = "atalog.xml";
    private static final String dictionarySuffix = ".dar";
    /**
     * Evaluates to customize.xxe_gui.
     */
    private static final String guiCustomizationBaseName = "customize" +
	configurationSuffix + "_gui";

    private static final String drivePluginService = 
	"com.obdelio.xmleditapp.vdrive.DriveFactory";
    private static final String foProcessorPluginService = 
	"com.obdelio.foprocessor.FOProcessor";
    private static final String imageToolkitPluginService = 
	"com.obdelio.xmledit.imagetoolkit.ImageToolkit";

    private static final CompareURLByBaseName compareURLByBaseName =
	new CompareURLByBaseName();
    /**
     * Shared empty array, used for missing cache values and as the type argument to toArray.
     */
    private static final URL[] NO_URLS = new URL[0];
}
