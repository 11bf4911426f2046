/*
 * Builds a deployment directory from the install directory: run() locates the install and add-on
 * directories, lets a subclass parse options, then wipes and recreates the deploy directory,
 * generates a test keystore and zips the add-on tree. It then copies each class path JAR and
 * dictionary reported by the add-on scan of Start into the deploy directory. Add-on resource
 * locations and plug-in class names are rewritten and handed to abstract hooks that fill a
 * Properties object, which is then stored inside xxe.jar. Each collected JAR is then optionally
 * indexed, signed (or repacked, signed and packed) and passed to the subclass.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.start.Start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Copies the editor's JARs and add-ons of the install directory to install/&lt;deployDirName&gt;/,
 * signs them and lets a subclass (DeployWebStart) describe them.
 */
public abstract class AbstractDeployTool
{
    /**
     * Printed before every verbose, warning and error message.
     */
    protected String toolName;
    /**
     * Name of the subdirectory of appDir that createDeployDir deletes and recreates on each run.
     */
    protected String deployDirName;

    /**
     * Path given to jarsigner; run resets it to null, and createDefaultKeystore then points it at
     * deployDir/testkeystore unless parseOptions has set another file.
     */
    protected String keystore;
    /**
     * When null, signJar leaves out the -storetype argument so jarsigner uses its default type.
     */
    protected String storetype;
    /**
     * Both passwords are passed quoted on command lines, which is the form hidePasswords masks in
     * messages.
     */
    protected String storepass;
    /**
     * Equal to storepass by default because the generated key is created with the same password.
     */
    protected String keypass;

    /**
     * defaultAlias names the key that createDefaultKeystore generates; alias is the one jarsigner
     * signs with, and options may set it apart from defaultAlias.
     */
    protected String defaultAlias;
    protected String alias;
    /**
     * Distinguished name of the generated test key; run sets it to "CN=" plus the default alias
     * before parsing options.
     */
    protected String genkeyDname;

    /**
     * Either starts with "xxe-gui:" and is passed on unchanged, or is a URL string under appDir
     * whose appDir prefix run cuts off.
     */
    protected String guiSpecLocation;

    // -attribute name/value pairs; an empty value removes the attribute.
    protected Map<String, String> manifestAttributes;

    /**
     * Chooses how add-on resources are deployed: unzipped and located through onlinePath, or kept
     * inside xxe_addon.jar and located as "addon:" paths.
     */
    protected boolean online;
    protected boolean quiet;
    /**
     * When set, run rewrites the manifests of all JARs and builds a JAR index in xxe.jar before
     * signing.
     */
    protected boolean indexJars;
    /**
     * When set, each JAR is repacked, signed and packed to a .pack.gz file instead of only being
     * signed.
     */
    protected boolean packJars;

    // Install directory.
    protected File appDir;
    // appDir/addon/
    protected File addonDir;

    // appDir/<deployDirName>/
    protected File deployDir;
    // deployDir/evaluationKey.jar | null
    protected File evalKeyJarFile;
    // deployDir/xxe_addon.jar
    protected File addonJarFile;

    /**
     * Empty arrays used only as the type argument of toArray, which then allocates an array of the
     * right size.
     */
    protected static final String[] NO_STRINGS = new String[0];
    protected static final File[] NO_FILES = new File[0];

    /**
     * Written as the header comment of the XXE.WebStart.properties file stored in xxe.jar.
     */
    protected static final String TITLE = Edition.getProductFullName();

    /**
     * Only the two names are kept here; every other field is given its default at the start of
     * run.
     */
    protected AbstractDeployTool(String toolName,
                         String deployDirName)
    {
        this.toolName = toolName;
        this.deployDirName = deployDirName;
    }

    ///////////////////////////////////////////////////////////////////////
    // Generic utility methods

    protected void verbose(String msg)
    {
        // Only progress messages can be silenced; errors and warnings are printed even when quiet
        // is set, all on standard output.
        if (! quiet) {
            System.out.print(toolName);
            System.out.print(": ");
            System.out.println(msg);
        }
    }

    protected void error(String msg)
    {
        System.out.print(toolName);
        System.out.print(": ***ERROR***: ");
        System.out.println(msg);
    }

    protected void warning(String msg)
    {
        System.out.print(toolName);
        System.out.print(": WARNING: ");
        System.out.println(msg);
    }

    /**
     * Never returns because System.exit ends the JVM, so callers go on after it as if the failing
     * value were valid, for example findAppDir using appDir right after checking it for null.
     */
    protected void fatalError(String msg)
    {
        error(msg);
        System.exit(2);
    }

    ///////////////////////////////////////////////////////////////////////
    // The real stuff

    protected void run(String[] args)
    {
        // Must come first because createDeployDir, createAddonJar and the URL prefix computed
        // later all resolve against appDir and addonDir.
        findAppDir();

        // Defaults are set before parseOptions so that any option can override them.
        keystore = null; // keystore in deployDir
        storetype = null;
        // Same literal as in the keytool command of createDefaultKeystore, so the generated
        // keystore opens with the default passwords.
        storepass = "teststorepass";
        // keytool makes a PKCS12 keystore (the JDK default), whose key has the store password.
        keypass = "teststorepass";

        // The default key alias like the user.
        alias = defaultAlias = System.getProperty("user.name");
        // Falls back to "test" when user.name is unset; for a user "builder" the alias is
        // "builder" and the dname "CN=builder".
        if (alias == null) {
            alias = defaultAlias = "test";
        }
        genkeyDname = "CN=" + defaultAlias;

        guiSpecLocation = null;
        manifestAttributes = new LinkedHashMap<String, String>();

        online = false;
        quiet = false;
        indexJars = false;
        packJars = false;

        // Options are parsed before init, so values such as keystore, defaultAlias and genkeyDname
        // are final when createDefaultKeystore reads them.
        parseOptions(args);
        init();

        // The subclass hook runs once the deploy directory, the test keystore and xxe_addon.jar
        // exist.
        beginProcess();

        // Scan xxe/addon/.
        Start start = new Start();
        // Every OS/arch-specific JAR is deployed; the JNLP file tells which one goes where.
        start.scanAddonDir(addonDir, false);
        // All scan errors are reported before exiting with status 3, which sets them apart from
        // the status 2 of fatalError.
        String[] errors = start.getErrors();
        if (errors.length > 0) {
            for (int i = 0; i < errors.length; ++i) {
                error(errors[i]);
            }
            System.exit(3);
        }

        ///////////////////////////////////////////////////////////////
        // Traverse "classPath"
        ///////////////////////////////////////////////////////////////

        ArrayList jarFiles = new ArrayList();

        // Listed first so the evaluation key JAR is signed and handed to processJarFiles like the
        // copied JARs.
        if (evalKeyJarFile != null) {
            jarFiles.add(evalKeyJarFile);
        }

        // Names are compared with the bare file name of each class path entry, so an exclusion
        // applies in any directory.
        String[] excludedJarNames = getExcludedJarNames();

        // Each kept entry is copied with copyJar, which turns "x.dar" into "x__dar.jar" and
        // renames clashes, so jarFiles holds the names in the deploy directory.
        URL[] classPath = start.getClassPath();
        for (int i = 0; i < classPath.length; ++i) {
            URL url = classPath[i];
            File file = URLUtil.urlToFile(url);

            String jarName = file.getName();
            // Class path entries that are not .jar files (or .dar dictionaries, found by the scan
            // beside the JARs), or whose name is excluded, are neither copied nor signed.
            if ((jarName.endsWith(".jar") || jarName.endsWith(".dar")) &&
                ! StringList.contains(excludedJarNames, jarName)) {

                File jarFile = copyJar(file);
                jarFiles.add(jarFile);
            }
        }

        // Online, the zipped add-on tree is unpacked into deployDir so it keeps its addon/...
        // layout; a failing delete is only reported because the unzipped files are already in
        // place.
        if (online) {
            // Deploy the add-on files unzipped, keeping the same
            // directory structure.

            verbose("unzipping \"" + addonJarFile +
                     "\" in \"" + deployDir + "\" and then deleting it");
            try {
                unzip(addonJarFile, deployDir);
            } catch (IOException e) {
                fatalError("cannot unzip \"" + addonJarFile +
                            "\" in \"" + deployDir + "\": " +
                            ThrowableUtil.reason(e));
            }
            if (! addonJarFile.delete()) {
                error("cannot delete \"" + addonJarFile + "\"");
            }
        } else {
            // Offline, the add-on files stay in xxe_addon.jar, which is then signed like any other
            // JAR.
            jarFiles.add(addonJarFile);
        }

        // Process configurations, xmlCatalogs, guiSpec, etc. The subclass stores them in info,
        // which becomes the XXE.WebStart.properties resource of xxe.jar.

        Properties info = new Properties();

        // "file:/tmp/xmledit/xxe.app/"
        String appURL = FileUtil.fileToURL(appDir).toExternalForm();

        // Each resource URL below must start with appURL; cutting its length leaves a path
        // relative to appDir, e.g. "file:/tmp/x/addon/a/config/p.zip" with appURL "file:/tmp/x/"
        // gives "addon/a/config/p.zip".
        int appURLLength = appURL.length();
        String url;
        String path;

        // Reused for each kind of resource, which is why it is cleared before every loop.
        ArrayList list = new ArrayList();

        URL[] configurations = start.getConfigurations();
        if (configurations.length > 0) {
            // path = "addon/blabla/config/phase1.zip"
            for (int i = 0; i < configurations.length; ++i) {
                url = configurations[i].toExternalForm();
                // Offline, substring(6) drops the six characters of "addon/", so this rule assumes
                // each configuration lies under appDir/addon/.
                path = url.substring(appURLLength);
                if (online) {
                    path = onlinePath(path);
                } else {
                    // "addon/blabla/config/phase1.zip"
                    //   -> "addon:blabla/config/phase1.zip"
                    path = "addon:" + path.substring(6);
                }
                list.add(path);
            }
            String[] paths = (String[]) list.toArray(NO_STRINGS);
            // Each process hook is called only when its list is non-empty, so a subclass never
            // receives an empty array.
            processConfigurationLocations(info, paths);
        }

        list.clear();
        URL[] xmlCatalogs = start.getXMLCatalogs();
        if (xmlCatalogs.length > 0) {
            for (int i = 0; i < xmlCatalogs.length; ++i) {
                url = xmlCatalogs[i].toExternalForm();
                path = url.substring(appURLLength);
                if (online) {
                    path = onlinePath(path);
                } else {
                    path = "addon:" + path.substring(6);
                }
                list.add(path);
            }
            String[] paths = (String[]) list.toArray(NO_STRINGS);
            processXMLCatalogLocations(info, paths);
        }

        // The location is a string, not a URL, so it is cut with the same prefix length as the
        // URLs above.
        if (guiSpecLocation != null) {
            // A location starting with "xxe-gui:" skips the rewriting and reaches
            // processGUISpecLocation unchanged.
            if (! guiSpecLocation.startsWith("xxe-gui:")) {
                path = guiSpecLocation.substring(appURLLength);
                // path is something like:
                //   "addon/blabla/gui/test-gui-spec.xml"
                if (online) {
                    path = onlinePath(path);
                    guiSpecLocation = path;
                } else {
                    guiSpecLocation = "addon:" + path.substring(6);
                }
            }
            processGUISpecLocation(info, guiSpecLocation);
        }

        list.clear();
        URL[] guiCustomizations = start.getGUICustomizations();
        if (guiCustomizations.length > 0) {
            for (int i = 0; i < guiCustomizations.length; ++i) {
                url = guiCustomizations[i].toExternalForm();
                path = url.substring(appURLLength);
                if (online) {
                    path = onlinePath(path);
                } else {
                    path = "addon:" + path.substring(6);
                }
                list.add(path);
            }
            String[] paths = (String[]) list.toArray(NO_STRINGS);
            processGUICustomizationLocations(info, paths);
        }

        ///////////////////////////////////////////////////////////////
        // Process Java classes
        ///////////////////////////////////////////////////////////////

        String[] classNames = start.getDrivePluginClassNames();
        // The four plug-in kinds go to four separate hooks, each skipped when the scan found no
        // class of that kind.
        if (classNames.length > 0) {
            processDrivePluginClassNames(info, classNames);
        }

        classNames = start.getFOProcessorPluginClassNames();
        if (classNames.length > 0) {
            processFOProcessorPluginClassNames(info, classNames);
        }

        classNames = start.getImageToolkitPluginClassNames();
        if (classNames.length > 0) {
            processImageToolkitPluginClassNames(info, classNames);
        }

        classNames = start.getSpellCheckerPluginClassNames();
        if (classNames.length > 0) {
            processSpellCheckerPluginClassNames(info, classNames);
        }

        // jarFiles now holds a list (File objects) of .jar to index,
        // normalize, pack and sign.

        File[] files = (File[]) jarFiles.toArray(NO_FILES);

        // Added before indexing and signing, which both rewrite xxe.jar.
        addInfo(info, files);

        // Indexing rewrites every manifest and adds an index to xxe.jar, so it has to run before
        // signing, which would otherwise be invalidated.
        if (indexJars) {
            indexJars(files);
        }

        // Both paths sign every file in the same order; the pack path also leaves only a .pack.gz
        // file in place of each JAR.
        if (packJars) {
            // normalizeSignAll
            for (int i = 0; i < files.length; ++i) {
                packSignJar(files[i]);
            }
        } else {
            for (int i = 0; i < files.length; ++i) {
                signJar(files[i]);
            }
        }

        // Receives the same File objects as were signed, in the order they were collected.
        processJarFiles(files);

        endProcess();
    }

    /**
     * Subclasses may override this to skip more class path entries; names must match file names
     * exactly, including ".jar".
     */
    protected String[] getExcludedJarNames()
    {
        return new String[] { "xxe_tool.jar" };
    }

    protected void findAppDir()
    {
        // A null result ends the tool here, before addonDir is derived from it.
        appDir = Start.installDir();
        if (appDir == null) {
            fatalError("cannot find ObdeLio XML Editor install directory");
        }

        addonDir = new File(appDir, "addon");
        if (! addonDir.isDirectory()) {
            fatalError("\"" + addonDir + "\" is not a directory");
        }
    }

    /**
     * The deploy directory must exist first because the keystore and both JARs are created inside
     * it.
     */
    protected void init()
    {
        createDeployDir();
        createDefaultKeystore();
        createEvalKeyJar();
        createAddonJar();
    }

    protected void createDeployDir()
    {
        deployDir = new File(appDir, deployDirName);
        if (deployDir.exists()) {
            // Be careful: this deletes appDir/<deployDirName>/.
            FileUtil.doDeleteFileOrDir(deployDir);
        }

        // mkdir rather than mkdirs is enough because appDir was already found to exist.
        if (! deployDir.mkdir()) {
            fatalError("cannot create directory " + deployDir);
        }
    }

    protected void createDefaultKeystore()
    {
        // The test key is generated at this path on every run; only a null keystore is redirected
        // to it, so an option naming another keystore leaves this file unused.
        String path = new File(deployDir, "testkeystore").getPath();
        if (keystore == null) {
            keystore = path;
        }

        // Generates an RSA key valid for 365 days with the default alias and dname; a non-zero
        // keytool exit ends the tool through shellExec.
        StringBuilder sb = new StringBuilder();
        sb.append("keytool -genkey -keyalg rsa -storepass teststorepass");
        sb.append(" -keystore ");
        appendQuoted(sb, path);
        sb.append(" -validity 365 -keypass teststorepass -alias ");
        appendQuoted(sb, defaultAlias);
        sb.append(" -dname ");
        appendQuoted(sb, genkeyDname);
        shellExec(sb.toString());
    }

    /**
     * Wraps text in double quotes so paths with spaces stay one argument; the text itself is
     * appended unchanged.
     */
    protected static final void appendQuoted(StringBuilder sb, String text)
    {
        sb.append('"');
        sb.append(text);
        sb.append('"');
    }

    protected void shellExec(String cmd)
    {
        shellExec(cmd, null);
    }

    protected void shellExec(String cmd,
                             File workingDir)
    {
        // output receives the command's standard output in slot 0 and its error output in slot 1,
        // echoed to the matching streams.
        String[] output = new String[2];
        int status = 0;
        try {
            status = SystemUtil.shellExec(cmd, null, workingDir, output);
        } catch (Exception e) {
            fatalError("cannot execute command \"" + hidePasswords(cmd) +
                        "\": " + ThrowableUtil.reason(e));
        }

        if (output[0] != null && output[0].length() > 0) {
            System.out.println(output[0]);
        }
        if (output[1] != null && output[1].length() > 0) {
            System.err.println(output[1]);
        }
        // Any non-zero exit status is fatal, so each external command either succeeds or stops the
        // whole deployment.
        if (status != 0) {
            fatalError("command \"" + hidePasswords(cmd) +
                       "\" exited abnormally (status = " + status + ")");
        }
    }

    // Keeps the keystore and key passwords out of the messages.
    private String hidePasswords(String cmd)
    {
        // Only quoted occurrences, as written by appendQuoted, are replaced: -storepass "secret"
        // becomes -storepass "****".
        if (storepass != null && storepass.length() > 0) {
            cmd = StringUtil.replaceAll(cmd, "\"" + storepass + "\"",
                                        "\"****\"");
        }
        if (keypass != null && keypass.length() > 0) {
            cmd = StringUtil.replaceAll(cmd, "\"" + keypass + "\"",
                                        "\"****\"");
        }
        return cmd;
    }

    protected void createEvalKeyJar()
    {
        // Stays null unless this is the evaluation edition and the user preferences directory
        // holds evaluationKey.properties, in which case run signs the JAR like the others.
        evalKeyJarFile = null;
        if ("Evaluation".equals(Edition.EDITION_NAME)) {
            File dir = SystemUtil.userPreferencesDir();
            if (dir != null && dir.isDirectory()) {
                File file = new File(dir, "evaluationKey.properties");
                if (file.isFile()) {
                    evalKeyJarFile =
                        new File(deployDir, "evaluationKey.jar");
                    verbose("creating \"" + evalKeyJarFile +
                             "\" containing \"" + file + "\"");
                    try {
                        ZipOutputStream jarOut = new ZipOutputStream
                            (new FileOutputStream(evalKeyJarFile));

                        String name = "evaluationKey.properties";
                        // The properties file is stored at the JAR root under its own name.
                        jarOut.putNextEntry(new ZipEntry(name));

                        InputStream in = new FileInputStream(file);
                        copyBytes(in, jarOut);
                        in.close();
                        jarOut.closeEntry();

                        jarOut.finish();
                        jarOut.close();
                    } catch (IOException e) {
                        fatalError("cannot create the .jar file " +
                                    "containing  \"" +file + "\": " +
                                    ThrowableUtil.reason(e));
                    }
                }
            }
        }
    }

    /**
     * Neither stream is closed here; callers close them. Reading a JarInputStream stops at the end
     * of the current entry, which lets updateManifest copy entry by entry.
     */
    protected static final void copyBytes(InputStream in,
                                          OutputStream out)
        throws IOException
    {
        final int BUFSIZE = 65535;

        byte[] buf = new byte[BUFSIZE];
        int count;

        while (true) {
            count = in.read(buf); //-1 if EOF
            if (count == -1) {
                break;
            }
            out.write(buf, 0, count);
        }
    }

    /**
     * Entries are rooted at "addon/", so unzipping in deployDir recreates deployDir/addon/ and the
     * paths in run that start with "addon/" stay valid.
     */
    protected void createAddonJar()
    {
        // Zip file content of "xxe/addon/" (excluding all .jar and
        // .dar) to "deploy.*/xxe_addon.jar".

        addonJarFile = new File(deployDir, "xxe_addon.jar");
        verbose("creating \"" + addonJarFile +
                 "\" by zipping the content of \"" + addonDir + "\"");

        try {
            ZipOutputStream jarOut = new ZipOutputStream
                (new FileOutputStream(addonJarFile));

            jarAll(addonDir, "addon", jarOut);

            jarOut.finish();
            jarOut.close();

        } catch (IOException e) {
            fatalError("cannot create .jar file by zipping " +
                        "the content of \"" + addonDir + "\": " +
                        ThrowableUtil.reason(e));
        }
    }

    protected void jarAll(File dir,
                          String entryPrefix,
                          ZipOutputStream jarOut)
        throws IOException
    {
        // Create .jar or .zip entry. 'dir' must be a directory.
        // 'entryPrefix' is the entry name of 'dir', like "addon/img_lib"
        // (no trailing '/').
        jarOut.putNextEntry(new ZipEntry(entryPrefix + '/'));
        jarOut.closeEntry();

        // Entries follow the order File.list returns, which depends on the file system.
        String[] fileNames = dir.list();
        for (int i = 0; i < fileNames.length; ++i) {
            String fileName = fileNames[i];

            // Skipped because run copies class path JARs and dictionaries one by one with copyJar.
            if (fileName.endsWith(".jar") || fileName.endsWith(".dar")) {
                // Discarded.
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(entryPrefix);
                sb.append('/');
                sb.append(fileName);

                String entryName = sb.toString();

                File file = new File(dir, fileName);
                if (file.isDirectory()) {
                    // Recursion writes a directory entry for each subdirectory before its content.
                    jarAll(file, entryName, jarOut);
                } else {
                    jarOut.putNextEntry(new ZipEntry(entryName));
                    InputStream in = new FileInputStream(file);
                    copyBytes(in, jarOut);
                    in.close();
                    jarOut.closeEntry();
                }
            }
        }
    }

    protected File copyJar(File src)
    {
        // Make sure the name of the copy ends with ".jar".

        String fileName = src.getName();
        // A dictionary "en.dar" is copied as "en__dar.jar".
        if (fileName.endsWith(".dar")) {
            fileName = fileName.substring(0, fileName.length()-4) +
                "__dar.jar";
        }

        File dest = new File(deployDir, fileName);
        // A clash adds a number before the extension: if "foo.jar" exists, "foo2.jar" is tried,
        // then "foo3.jar", up to "foo99.jar".
        if (dest.exists()) {
            // Use <jarFileName>N.jar (N number > 1).
            int i = fileName.lastIndexOf('.');

            String fileNameBase, fileNameExtension;
            // Names reaching copyJar from run end in ".jar" or ".dar", so a dot is found in
            // practice.
            if (i < 0) {
                fileNameBase = fileName;
                fileNameExtension = "";
            } else {
                fileNameBase = fileName.substring(0, i);
                fileNameExtension = fileName.substring(i);
            }

            for (i = 2; i < 100; ++i) {
                fileName = fileNameBase + Integer.toString(i) +
                    fileNameExtension;
                dest = new File(deployDir, fileName);
                if (! dest.exists()) {
                    break;
                }
            }
        }

        verbose("copying \"" + src.getPath() + "\" to \"" +
            dest.getPath() + "\"");

        try {
            FileUtil.copyFile(src, dest);
        } catch (IOException e) {
            fatalError("cannot copy " + src + " to " + dest + ": " +
                ThrowableUtil.reason(e));
        }

        return dest;
    }

    /**
     * Stores info as resource XXE.WebStart.properties of xxe.jar, where
     * com.obdelio.xmleditapp.start.WebStart reads it.
     */
    protected void addInfo(Properties info, File[] jarFiles)
    {
        // Only the first JAR named xxe.jar is used; without one the tool ends.
        File xxeJar = null;
        for (int i = 0; i < jarFiles.length; ++i) {
            if ("xxe.jar".equals(jarFiles[i].getName())) {
                xxeJar = jarFiles[i];
                break;
            }
        }
        if (xxeJar == null) {
            fatalError("don't find \"xxe.jar\"");
        }

        File infoFile = new File(deployDir, "XXE.WebStart.properties");
        verbose("adding \"" + infoFile.getName() + "\" to \"xxe.jar\"");
        try {
            OutputStream out = new FileOutputStream(infoFile);
            try {
                // Properties.store writes TITLE and a timestamp as comment lines, then the
                // entries, and the stream is closed even on failure.
                info.store(out, TITLE);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            fatalError("cannot create '" + infoFile + "': " +
                ThrowableUtil.reason(e));
        }

        StringBuilder sb = new StringBuilder();
        // Runs in deployDir with bare file names, which works because the copy of xxe.jar and the
        // properties file both sit there; the file is deleted once added.
        sb.append("jar uf ");
        appendQuoted(sb, xxeJar.getName());
        sb.append(' ');
        appendQuoted(sb, infoFile.getName());
        shellExec(sb.toString(), deployDir);
        infoFile.delete();
    }

    protected void indexJars(File[] jarFiles)
    {
        int i;

        verbose("indexing \"xxe.jar\"");

        // Same search as in addInfo; the Class-Path and index are built around this JAR.
        File xxeJar = null;
        for (i = 0; i < jarFiles.length; ++i) {
            File jarFile = jarFiles[i];
            String name = jarFile.getName();

            if ("xxe.jar".equals(name)) {
                xxeJar = jarFile;
                break;
            }
        }
        if (xxeJar == null) {
            fatalError("don't find \"xxe.jar\"");
        }

        File manifestFile;

        // Create an empty manifest.
        // Replace any manifest of every .jar file with the above empty
        // manifest.
        manifestFile = createManifestFile("");

        // Each command runs in deployDir with bare names, so every file in jarFiles must lie in
        // deployDir, as all copies and generated JARs do.
        for (i = 0; i < jarFiles.length; ++i) {
            File jarFile = jarFiles[i];

            StringBuilder sb = new StringBuilder();
            sb.append("jar uMmf ");
            appendQuoted(sb, manifestFile.getName());
            sb.append(' ');
            appendQuoted(sb, jarFile.getName());
            shellExec(sb.toString(), deployDir);
        }
        manifestFile.delete();

        // Add a Class-Path to the manifest of xxe.jar. The value lists
        // the names of all the other .jar files, which must therefore be
        // located in the same directory as xxe.jar.
        StringBuilder sb = new StringBuilder("Class-Path: xxe.jar");
        for (i = 0; i < jarFiles.length; ++i) {
            File jarFile = jarFiles[i];
            if (jarFile != xxeJar) {
                sb.append("\n  ");
                sb.append(jarFile.getName());
            }
        }
        sb.append('\n');
        manifestFile = createManifestFile(sb.toString());

        sb.setLength(0);
        // The manifest file is merged into the now empty manifest of xxe.jar.
        sb.append("jar umf ");
        appendQuoted(sb, manifestFile.getName());
        sb.append(' ');
        appendQuoted(sb, xxeJar.getName());
        shellExec(sb.toString(), deployDir);
        manifestFile.delete();

        // Index entries in xxe.jar and all Class-Path jar files.
        sb.setLength(0);
        // Builds the index inside xxe.jar from the JARs its Class-Path names, which is why the
        // Class-Path is written first.
        sb.append("jar i ");
        appendQuoted(sb, xxeJar.getName());
        shellExec(sb.toString(), deployDir);
    }

    protected File createManifestFile(String content)
    {
        // Every call writes the same file name, so each caller deletes it before the next call.
        File manifestFile = new File(deployDir, "manifest");
        try {
            FileUtil.saveString(content, manifestFile, "UTF-8");
        } catch (IOException e) {
            fatalError("cannot create '" + manifestFile + "': " +
                ThrowableUtil.reason(e));
        }

        return manifestFile;
    }

    protected void packSignJar(File jarFile)
    {
        // Repacking first normalizes the JAR so that packing it after signing keeps the signature
        // valid.
        verbose("normalizing \"" + jarFile.getName() + "\"");

        StringBuilder sb = new StringBuilder();
        sb.append("pack200 --repack -J-Xmx512m --segment-limit=-1 ");
        String path = jarFile.getPath();
        appendQuoted(sb, path);
        shellExec(sb.toString());

        signJar(jarFile);

        // Packs the signed JAR to path.pack.gz next to it, then deletes the JAR itself.
        verbose("packing \"" + jarFile.getName() + "\"");

        sb.setLength(0);
        sb.append("pack200 -J-Xmx512m --segment-limit=-1 ");
        appendQuoted(sb, path + ".pack.gz");
        sb.append(' ');
        appendQuoted(sb, path);
        shellExec(sb.toString());

        jarFile.delete();
    }

    protected void signJar(File jarFile)
    {
        // The manifest is changed before signing, which would otherwise be invalidated.
        if (! manifestAttributes.isEmpty()) {
            updateManifest(jarFile);
        }

        verbose("signing \"" + jarFile.getName() + "\"");

        StringBuilder sb = new StringBuilder();
        sb.append("jarsigner -keystore ");
        appendQuoted(sb, keystore);
        // storetype stays optional while keystore, both passwords, the JAR path and alias are
        // always given, the alias last as jarsigner expects.
        if (storetype != null) {
            sb.append(" -storetype ");
            appendQuoted(sb, storetype);
        }
        sb.append(" -storepass ");
        appendQuoted(sb, storepass);
        sb.append(" -keypass ");
        appendQuoted(sb, keypass);
        sb.append(' ');
        appendQuoted(sb, jarFile.getPath());
        sb.append(' ');
        appendQuoted(sb, alias);
        shellExec(sb.toString());
    }

    /**
     * Setting a name again replaces its value; the map keeps the order names were first set, which
     * is the order updateManifest applies them.
     */
    protected void setManifestAttribute(String name, String value)
    {
        manifestAttributes.put(name, value);
    }

    /**
     * Rewrites jarFile with its main manifest attributes changed by manifestAttributes: an empty
     * value removes the attribute, any other value adds or replaces it.
     */
    protected void updateManifest(File jarFile)
    {
        verbose("updating the manifest of \"" + jarFile.getName() + "\"");

        // The new JAR is written to a sibling ".tmp" file and then renamed over the original.
        File temp = new File(jarFile.getPath() + ".tmp");
        try {
            JarInputStream in = new JarInputStream(new FileInputStream(jarFile));
            try {
                Manifest manifest = in.getManifest();
                if (manifest == null) {
                    manifest = new Manifest();
                }
                Attributes attributes = manifest.getMainAttributes();
                // A manifest read without a Manifest-Version, or newly created, gets "1.0".
                if (attributes.getValue(Attributes.Name.MANIFEST_VERSION) == null) {
                    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                }
                for (Map.Entry<String, String> e : manifestAttributes.entrySet()) {
                    Attributes.Name name = new Attributes.Name(e.getKey());
                    // With {"Permissions": "all-permissions", "Trusted-Library": ""}, Permissions
                    // is added or replaced and Trusted-Library removed.
                    if (e.getValue().length() == 0) {
                        attributes.remove(name);
                    } else {
                        attributes.put(name, e.getValue());
                    }
                }

                // JarOutputStream writes the changed manifest as the first entry, which is why any
                // manifest among the entries is dropped.
                JarOutputStream out =
                    new JarOutputStream(new FileOutputStream(temp), manifest);
                try {
                    JarEntry entry;
                    while ((entry = in.getNextJarEntry()) != null) {
                        // A manifest not stored first is not seen by getManifest: drop it too.
                        if ("META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())) {
                            continue;
                        }
                        // Only the entry name is kept; the content is copied until JarInputStream
                        // reports the end of this entry.
                        out.putNextEntry(new JarEntry(entry.getName()));
                        copyBytes(in, out);
                        out.closeEntry();
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            fatalError("cannot update the manifest of \"" + jarFile + "\": " +
                ThrowableUtil.reason(e));
        }

        // The original is deleted first because renameTo may fail when the target exists.
        if (! jarFile.delete() || ! temp.renameTo(jarFile)) {
            fatalError("cannot rename \"" + temp + "\" to \"" + jarFile + "\"");
        }
    }

    protected static final void unzip(File zipFile,
                                      File destDir)
        throws IOException
    {
        // The canonical form makes every built path absolute and free of "." or ".." in the
        // destination part.
        File canonicalDestDir = destDir.getCanonicalFile();

        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration zen = zip.entries();

            while (zen.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zen.nextElement();
                String entryName = zipEntry.getName();
                File file = new File(fromEntryName(canonicalDestDir,
                                                   entryName));

                // Directory entries only create directories; an existing one is kept.
                if (zipEntry.isDirectory()) {
                    if (! file.isDirectory()) {
                        if (! file.mkdirs()) {
                            throw new IOException("cannot create directory '" +
                                file.getPath() + "'");
                        }
                    }
                    continue;
                }

                // Parents are created for files even when no directory entry preceded them in the
                // archive.
                File parentDir = file.getParentFile();
                if (! parentDir.isDirectory()) {
                    if (! parentDir.mkdirs()) {
                        throw new IOException("cannot create directory '" +
                            parentDir.getPath() + "'");
                    }
                }

                InputStream in = zip.getInputStream(zipEntry);

                try {
                    OutputStream out = new FileOutputStream(file);
                    copyBytes(in, out);
                    out.flush();
                    out.close();
                } finally {
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Turns an entry name into a file path under destDir: a trailing '/' is cut (unless the name
     * is just "/") and '/' becomes the platform separator, e.g. "addon/a/" under "C:\d" gives
     * "C:\d\addon\a" on Windows.
     */
    private static String fromEntryName(File destDir, String entryPath)
    {
        int n = entryPath.length();
        if (n > 1 && entryPath.endsWith("/")) {
            entryPath = entryPath.substring(0, n-1);
        }

        if (File.separatorChar != '/') {
            entryPath = entryPath.replace('/', File.separatorChar);
        }

        return destDir.getPath() + File.separatorChar + entryPath;
    }

    ///////////////////////////////////////////////////////////////////////

    protected abstract void parseOptions(String[] args);

    protected abstract void beginProcess();

    protected abstract String onlinePath(String path);

    protected abstract void processJarFiles(File[] jarFiles);

    protected abstract void processConfigurationLocations(Properties info,
        String[] paths);

    protected abstract void processXMLCatalogLocations(Properties info,
        String[] paths);

    protected abstract void processGUISpecLocation(Properties info,
        String location);

    protected abstract void processGUICustomizationLocations(Properties info,
        String[] paths);

    protected abstract void processDrivePluginClassNames(Properties info,
        String[] classNames);

    protected abstract void processFOProcessorPluginClassNames(
        Properties info, String[] classNames);

    protected abstract void processImageToolkitPluginClassNames(
        Properties info, String[] classNames);

    protected abstract void processSpellCheckerPluginClassNames(
        Properties info, String[] classNames);

    protected abstract void endProcess();

    ///////////////////////////////////////////////////////////////////////
    // Utility methods used by subclasses

    protected static final boolean checkDname(String dname)
    {
        String dname2 = dname;

        // Escaped commas are swapped for a private use character so splitting on ',' does not cut
        // a value like "ABCSystems\, Inc.".
        if (dname.indexOf("\\,") >= 0) {
            // Replace '\,' by a presumably unused character (private
            // use area).
            final String TO_ESCAPE = "\\,";
            final String ESCAPE_TEXT = "\uE000";

            dname2 = StringUtil.replaceAll(dname, TO_ESCAPE, ESCAPE_TEXT);
        }

        String[] fields = StringUtil.split(dname2, ',');

        // The ranks give the required order; each field must rank above the last, so each name
        // appears at most once and in the order CN, OU, O, L, S, C.
        final int NONE = 0;
        final int CN = 1;
        final int OU = 2;
        final int O = 3;
        final int L = 4;
        final int S = 5;
        final int C = 6;

        int last = NONE;

        for (int i = 0; i < fields.length; ++i) {
            String f = fields[i].trim();

            int k = f.indexOf('=');
            // Requires a non-empty name before '=' and at least one character after it; a value
            // that is blank after trimming is rejected next.
            if (k > 0 && k < f.length()-1) {
                // Names are matched ignoring case, so "cn=a" is accepted; "CN=a, O=b" passes while
                // "O=b, CN=a" fails at CN because last is already 3.
                String name = f.substring(0, k).trim().toUpperCase();

                if (f.substring(k+1).trim().length() == 0) {
                    return false;
                }

                if ("CN".equals(name)) {
                    if (last >= CN) return false;
                    last = CN;
                } else if ("OU".equals(name)) {
                    if (last >= OU) return false;
                    last = OU;
                } else if ("O".equals(name)) {
                    if (last >= O) return false;
                    last = O;
                } else if ("L".equals(name)) {
                    if (last >= L) return false;
                    last = L;
                } else if ("S".equals(name)) {
                    if (last >= S) return false;
                    last = S;
                } else if ("C".equals(name)) {
                    if (last >= C) return false;
                    last = C;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // A dname that yields no field leaves last at NONE and is rejected.
        return (last > NONE);
    }

    /**
     * Help text matching the fields and order that checkDname accepts.
     */
    protected static final String dnameHelpString()
    {
        return
            "The syntax for distinguished names (dname) is:\n" +
            "CN=cName,OU=orgUnit,O=org,L=city,S=state,C=countryCode\n\n" +
            "where:\n" +
            "  cName - common name of a person, e.g., 'Susan Jones'\n" +
            "  orgUnit - department or division name, e.g., 'Purchasing'\n" +
            "  org - large organization name, e.g., 'ABCSystems\\, Inc.'\n" +
            "        (notice the '\\' used to protect the ',')\n" +
            "  city - city name, e.g., 'Palo Alto'\n" +
            "  state - state or province name, e.g., 'California'\n" +
            "  countryCode - two-letter country code, e.g., 'CH'\n\n" +
            "Each field must appear in the above order but\n" +
            "it is not necessary to specify all fields.";
    }

    protected static final String joinEscaped(String[] values)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            // The separator goes before each value but the first; an empty array gives an empty
            // string.
            if (i > 0) {
                sb.append(';');
            }

            // Each value is XML-escaped and values are joined with ';'. For example, {"a&b","c"}
            // gives "a&amp;b;c".
            String value = XMLText.escapeXML(values[i]);
            sb.append(value);
        }

        return sb.toString();
    }
}
