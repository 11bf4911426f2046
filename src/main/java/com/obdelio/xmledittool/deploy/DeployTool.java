/*
 * Packages the installed editor and its add-ons into a ready-to-deploy directory. run() locates
 * the install and preference directories, parses the command line into instance fields, prepares
 * an empty output directory and, for webstart, a test keystore. It then writes one self-contained
 * xxe.jar: a generated manifest, property files built from the options and from the ScanFiles
 * scan, the add-on directory trees, and the merged entries of most class-path JARs. Help,
 * OS/arch-specific and a few named JARs are copied beside it instead. The shared "zipped" set of
 * entry names keeps each path unique and puts parents before children. In webstart mode every
 * produced JAR is given extra manifest attributes and signed, then icons, an optional index.html
 * and xxe.jnlp are written.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.app.OsArchUtil;
import com.obdelio.xmleditapp.app.ScanFiles;
import com.obdelio.xmleditapp.app.Start;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppSpecKeys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
   Command-line utility which takes XXE &amp; all its add-ons and
   repackages them.<br>
   - webstart: a signed and self-contained xxe.jar, a few other signed
     JAR files, a JNLP file and optionally a simple index.html file.<br>
   - embed: a self-contained xxe.jar and a few other JAR files.
*/
public final class DeployTool implements AppSpecKeys
{
	/**
	 * Every run builds a fresh instance, because parseOptions resets all configuration held in the
	 * instance fields below.
	 */
	public static void main(String[] args)
	{
		new DeployTool().run(args);
	}
	
	/**
	 * The order of these steps matters. parseOptions checks -gui against the addon directories,
	 * and usage() prints them, so findInstallDir must come first. The keystore is written inside
	 * outDir, so initOutDir must come before it. Errors never propagate as exceptions: usage,
	 * fatalError and internalError end the process.
	 */
	private void run(String[] args)
	{
		// First step: find where XXE is installed

		findInstallDir();

		// Second step: determine what the user really wants

		parseOptions(args);

		// Third step: create output dir and testkeystore

		initOutDir();
		createDefaultKeystore();

		// Fourth step: create xxe.jar

		if (System.getProperty("XXE_ADDON_PATH") != null)
		{
			// A value in this property is reported and then cleared before the scan below, so no
			// later code in this process sees it.
			warning("ignoring system property \"XXE_ADDON_PATH\"");

			System.clearProperty("XXE_ADDON_PATH");
		}

		Map<String, Object> map = new HashMap<String, Object>();
		// With -sysaddonsonly, null is passed instead of the preferences directory. openMainJar
		// likewise skips the user addon tree then.
		File dir2 = systemAddonsOnly ? null : userPreferencesDir;
		// The scan fills the map under fixed keys: "startErrors" and "jarURLs" are read here, and
		// the catalog, plugin and URL lists are read by createSpecProps.
		new ScanFiles().scanFiles(installDir, dir2, false, map);

		String[] startErrors = (String[]) map.get("startErrors");
		// Any error reported by the scan stops the tool with status 3. This is distinct from 1 for
		// usage errors and 2 for fatal errors.
		if (startErrors != null && startErrors.length > 0)
		{
			for (String error : startErrors)
				error(error);

			System.exit(3);
		}

		File xxe = new File(outDir, "xxe.jar");
		// Names of the entries already added to xxe.jar.
		Set<String> zipped = new HashSet<String>();
		// Maps a service file name (the part after META-INF/services/) to the content merged from
		// every JAR. zipJarFile fills it, and zipServices writes it once all JARs have been read.
		Map<String, String> services = new HashMap<String, String>();
		// The manifest becomes the first entry, and the stream stays open while the class-path
		// JARs are merged into it.
		ZipOutputStream xxeZip = openMainJar(xxe, map, zipped);

		// JARs with these names are copied next to xxe.jar rather than merged into it.
		String[] JAR_TO_DELETE = new String[] { "xerces.jar", "saxon.jar",
			"saxon9.jar" };
		// JARs with these names are neither merged nor copied.
		String[] JAR_TO_COPY = new String[] { "xxe_tool.jar" };

		List<File> others = new ArrayList<File>();
		String[] osArch = new String[2];
		boolean xxeJarFound = false;

		URL[] jarURLs = (URL[]) map.get("jarURLs");
		if (jarURLs == null)
			jarURLs = URLUtil.EMPTY_LIST;
		// A null jarURLs result becomes an empty array, so Start.getClasspath always gets a
		// non-null list; every URL it returns is handled below.
		URL[] urls = Start.getClasspath(jarURLs);

		for (URL url : urls)
		{
			// Only URLs that urlToFile can turn into a File can be packaged; any other URL stops
			// the tool as an internal error.
			File jar = URLUtil.urlToFile(url);
			if (jar == null)
			{
				internalError("\"" + url + "\", unsupported URL");
			}
			// Class-path items that are not regular files, such as directories or missing paths,
			// are skipped without a message.
			if (jar.isFile())
			{
				String name = jar.getName();

				// There are three reasons to copy a JAR on its own: a name ending in "_help.jar",
				// a name that OsArchUtil.splitOsArch recognises (it also fills osArch, unused
				// here), or a listed name. For example, "xerces.jar" is copied, "xxe_tool.jar" is
				// skipped, and any other JAR is merged.
				boolean toBeCopied =
					name.endsWith("_help.jar") ||
						OsArchUtil.splitOsArch(name, osArch) ||
						StringList.contains(JAR_TO_DELETE, name);

				if (toBeCopied)
				{
					File copy = copyJar(jar);
					others.add(copy);
				}
				else if (!StringList.contains(JAR_TO_COPY, name))
				{
					// Merging keeps the first entry seen under each name, so the class-path order
					// decides which JAR wins a duplicate path.
					zipJarFile(jar, services, zipped, xxeZip);

					if (!xxeJarFound && "xxe.jar".equals(name))
						xxeJarFound = true;
				}
			}
		}

		// Services are written only after every JAR has contributed, and must go in before the
		// stream is closed.
		zipServices(services, zipped, xxeZip);
		closeMainJar(xxe, xxeZip);	

		// This check runs after closing, so a partially built xxe.jar is left on disk when it
		// fails.
		if (!xxeJarFound)
			fatalError("xxe.jar not found");

		// Sorting the copied JARs by path gives a stable order for signing and for the JNLP.
		// xxe.jar is then put first, so it is also the first jar listed in the JNLP.
		if (others.size() > 1)
			Collections.sort(others);
		others.add(0, xxe);
		// In embed mode signJar returns at once, so this loop has no effect.
		for (File jar : others)
			signJar(jar);

		createIndex();

		createJNLP(others);
	}

	/**
	 * Sets the four directory fields. Both addon subdirectories must exist as directories, even
	 * when -sysaddonsonly is given, or the tool exits with status 2.
	 */
	private void findInstallDir()
	{
		installDir = ScanFiles.installDir();
		if (installDir == null)
			fatalError("cannot find Example XML Editor install directory");

		systemAddonDir = new File(installDir, "addon");
		if (!systemAddonDir.isDirectory())
			fatalError("\"" + systemAddonDir + "\" is not a directory");

		userPreferencesDir = ScanFiles.userPreferencesDir();
		if (userPreferencesDir == null)
			fatalError("cannot find user preferences directory");

		userAddonDir = new File(userPreferencesDir, "addon");
		if (!userAddonDir.isDirectory())
			fatalError("\"" + userAddonDir + "\" is not a directory");
	}

	private void parseOptions(String[] args)
	{
		// Every option field is reset to its default first. Those defaults are what usage()
		// prints, and usage() can run before mode or outDir has been set.
		quiet = false;

		systemProperties = new Properties();
		userPreferences = new Properties();
		guiSpecLocation = null;
		manifestAttributes = new Properties();
		// These are default manifest attributes. -attribute can override any of them, or remove
		// one by giving an empty value.
		String[] manifest = new String[]
		{
			"Application-Name",		"Example XML Editor",
			"Permissions",			"all-permissions",
			"Trusted-Only",			"true",
			"Trusted-Library",		"true",
		};
		for (int i = 0; i < manifest.length; i += 2)
		{
			manifestAttributes.setProperty(manifest[i], manifest[i+1]);
		}

		// null means no -keystore was given; createDefaultKeystore then generates testkeystore in
		// outDir.
		keystore = null;	// An URL.
		storetype = "pkcs12";
		storepass = "teststorepass";
		keypass = "teststorepass";
		// The alias defaults to the user name, or to "test" when none is known. The default
		// self-signer name follows it: "CN=" + alias.
		defaultAlias = System.getProperty("user.name");
		if (defaultAlias == null)
			defaultAlias = alias = "test";
		else
			alias = defaultAlias;
		genkeyDname = "CN=" + defaultAlias;

		index = false;
		try {
			// The local host name goes into the default codebase and into the Codebase manifest
			// attributes. If the lookup fails, the loopback address is used instead.
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			localHost = "127.0.0.1";
		}
		defaultCodebase = "http://" + localHost + "/xxe";
		codebase = null;

		systemAddonsOnly = false;

		final int LENGTH = args.length;

		// Fewer than two arguments means mode and output directory are missing; usage exits with
		// status 1.
		if (LENGTH < 2)
			usage(null);

		mode = Mode.fromString(args[0]);
		if (mode == null)
			usage(null);

		outDir = new File(args[1]);

		for (int i = 2; i < LENGTH; ++i)
		{
			String option = args[i];			

			if ("-quiet".equals(option))
			{
				quiet = true;				
			}
			else if ("-property".equals(option) ||
				"-preference".equals(option) || "-attribute".equals(option))
			{
				// A name is always required, and a value is required too unless the name starts
				// with "@". For example, a trailing "-property foo" fails, while a trailing
				// "-property @f.properties" is accepted.
				if (i + 1 >= LENGTH || (!args[i+1].startsWith("@") && i + 2 >= LENGTH))
					usage(null);

				Properties props;
				if ("-property".equals(option))
					props = systemProperties;
				else if ("-preference".equals(option))
					props = userPreferences;
				else
					props = manifestAttributes;

				String name = args[++i];

				if (name.startsWith("@"))
				{
					// "@file" loads a properties file, given as a path or URL, into the same
					// target. It can add or override entries but never remove them.
					loadProperties(name.substring(1), props);
				}
				else
				{
					String value = args[++i];

					// An empty value removes the entry. For example, "-attribute Trusted-Only ''"
					// drops a default attribute.
					if (value.length() == 0)
						props.remove(name);
					else
						props.setProperty(name, value);
				}
			}
			else if ("-gui".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				guiSpecLocation = args[++i];

				// "xxe-gui:" locations are kept as they are. Any other value is normalised to a
				// URL, which must start with one of the two addon directory URLs, because
				// createSpecProps rewrites it as a resource path under deployxxe/addon1 or addon2.
				if (!guiSpecLocation.startsWith("xxe-gui:"))
				{
					guiSpecLocation = urlOrFile(guiSpecLocation).toExternalForm();

					String dir2URL = FileUtil.fileToURL(systemAddonDir).toExternalForm();
					String dir3URL = FileUtil.fileToURL(userAddonDir).toExternalForm();

					if (!guiSpecLocation.startsWith(dir2URL) &&
						!guiSpecLocation.startsWith(dir3URL))
					{
						usage("\"" + guiSpecLocation + "\" not inside any of the " +
							"2 addon/ directories");						
					}
				}
			}
			else if ("-keystore".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				keystore = args[++i];

				// The keystore is kept in URL form, and that string is what jarsigner receives.
				keystore = urlOrFile(keystore).toExternalForm();
			}
			else if ("-storetype".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				storetype = args[++i];
				// A blank store type falls back to pkcs12.
				storetype = storetype.trim();
				if (storetype.length() == 0)
					storetype = "pkcs12";
			}
			else if ("-storepass".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				storepass = args[++i];
			}
			else if ("-keypass".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				keypass = args[++i];
			}
			else if ("-alias".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				alias = args[++i];
			}
			else if ("-selfsigner".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);
	
				genkeyDname = args[++i];
				// An invalid dname prints the syntax help and exits with status 1. "-selfsigner
				// help" lands here too: "help" has no '=', so checkDname returns false.
				if (!checkDname(genkeyDname))
				{
					System.err.println(dnameHelpString());
					System.exit(1);
				}
			}
			else if ("-index".equals(option))
			{
				index = true;
			}
			else if ("-codebase".equals(option))
			{
				if (i + 1 >= LENGTH)
					usage(null);

				// A blank codebase counts as if the option were absent.
				codebase = args[++i].trim();
				if (codebase.length() == 0)
					codebase = null;
			}
			else if ("-sysaddonsonly".equals(option))
			{
				systemAddonsOnly = true;
			}
			else
			{
				usage(null);
			}
		}

		if (mode == Mode.WEB_START && codebase == null)
		{
			warning("using default codebase \"" + defaultCodebase + "\"");
			codebase = defaultCodebase;
		}

		// This runs last so that both the final codebase and every -attribute value are known.
		adjustManifestAttributes(codebase);
	}

	private void loadProperties(String file, Properties props)
	{
		// If the file cannot be loaded, usage reports the reason and exits with status 1; the
		// stream is closed afterwards when it was opened.
		URL url = urlOrFile(file);

		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(
				URLUtil.openStreamNoCache(url), 65536);

			props.load(input);
		} catch (IOException e) {
			usage("cannot load \"" + url + "\": " + ThrowableUtil.reason(e));
		}

		if (input != null)
		{
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}

	private URL urlOrFile(String name)
	{
		// A name that URLUtil can read neither as a URL nor as a file ends in usage, which exits,
		// so callers get a usable URL.
		URL url = URLUtil.urlOrFile(name);
		if (url == null)
			usage("\"" + name + "\", not a file or an URL");

		return url;
	}

	/**
	   @param dname a distinguished name.
	   @return true if dname is valid.
	*/
	private static boolean checkDname(String dname)
	{
		/* hide escaped commas "\," so that they are not taken */
		/* for component separators */
		String dname2 = dname;

		if(dname.indexOf("\\,") >= 0)
		{
			// Escaped commas are hidden behind a private-use character, so the split below does
			// not cut a value such as 'ABCSystems\, Inc.' in two.
			dname2 = StringUtil.replaceAll(dname, "\\,", "\ue000");
		}
		
		// A DN is divided into components separated by comma.
		String[] dnCompsStr = StringUtil.split(dname2, ',');
		
		// rank holds the position of the last type seen, from CN=1 to C=6, and each component must
		// rank strictly higher. For example, "CN=a,O=b" passes with 1 then 3, "O=b,CN=a" fails
		// with 3 then 1, and "CN=a,CN=b" fails as a duplicate.
		int rank = 0;

		for(int i = 0; i < dnCompsStr.length; i++)
		{
			String comp = dnCompsStr[i].trim();
			
			int eq = comp.indexOf('=');
			// eq <= 0 rejects a missing '=' or an empty type. '=' in the last position rejects an
			// empty value.
			if(eq <= 0 || eq >= comp.length()-1)
			{
				return false;
			}
			
			// Types are matched case-insensitively, so "cn=x" is accepted.
			String type = comp.substring(0, eq).trim().toUpperCase();
			String value = comp.substring(eq+1).trim();
			
			if(value.length() == 0)
			{
				return false;
			}
			
			if("CN".equals(type))
			{
				if (rank >= 1)
					return false;
				rank = 1;
			}
			else if("OU".equals(type))
			{
				if (rank >= 2)
					return false;
				rank = 2;
			}
			else if("O".equals(type))
			{
				if (rank >= 3)
					return false;
				rank = 3;
			}
			else if("L".equals(type))
			{
				if (rank >= 4)
					return false;
				rank = 4;
			}
			else if("S".equals(type))
			{
				if (rank >= 5)
					return false;
				rank = 5;
			}
			else if("C".equals(type))
			{
				if (rank >= 6)
					return false;
				rank = 6;
			}
			else
			{
				return false;
			}
		}
		
		// At least one recognised component must have been seen; input with no components gives
		// false.
		return rank > 0;
	}
		
	private static String dnameHelpString()
	{
		return 
			"The syntax for distinguished names (dname) is:"+"\n"+
			"CN=cName,OU=orgUnit,O=org,L=city,S=state,C=countryCode"+"\n"+
			""+"\n"+
			"where:"+"\n"+
			"  cName - common name of a person, e.g., 'Susan Jones'"+"\n"+
			"  orgUnit - department or division name, e.g., 'Purchasing'"+"\n"+
			"  org - large organization name, e.g., 'ABCSystems\\, Inc.'"+"\n"+
			"        (notice the '\\' used to protect the ',')"+"\n"+
			"  city - city name, e.g., 'Palo Alto'"+"\n"+
			"  state - state or province name, e.g., 'California'"+"\n"+
			"  countryCode - two-letter country code, e.g., 'CH'"+"\n"+
			""+"\n"+
			"Each field must appear in the above order but"+"\n"+
			"it is not necessary to specify all fields.";
	}

	/**
	   Codebase := <host>[:<port>] [<local_host>] [127.0.0.1].<br>
	   Only attributes not already specified by the user are set.
	*/
	private void adjustManifestAttributes(String codebase)
	{
		// In embed mode the attributes are never used, because signJar also returns before
		// updating any manifest.
		if (mode == Mode.EMBED)
		{
			// Embed: JAR files are not signed.
			return;
		}

		boolean codebaseAdded = false;
		// The two flags remember which attributes were added here as "*". Only those are refined
		// below, so a user-supplied value is never replaced.
		if (!manifestAttributes.containsKey("Codebase"))
		{
			manifestAttributes.put("Codebase", "*");
			codebaseAdded = true;
		}

		boolean callerAllowableCodebaseAdded = false;
		if (!manifestAttributes.containsKey("Caller-Allowable-Codebase"))
		{
			manifestAttributes.put("Caller-Allowable-Codebase", "*");
			callerAllowableCodebaseAdded = true;
		}

		// Without a usable http or https codebase host, both attributes stay "*".
		if (codebase == null)
		{
			return;
		}

		URL url;
		try {
			url = new URL(codebase);
		} catch (MalformedURLException e) {
			return;
		}

		String protocol = url.getProtocol();
		if (!"http".equals(protocol) && !"https".equals(protocol))
			return;		

		String host = url.getHost();
		if (host == null)
			return;

		// URL.getPort returns -1 when the URL has no port, hence the check for a value above zero
		// below.
		int port = url.getPort();

		StringBuilder buf = new StringBuilder(3 * 32 + 1);
		buf.append(host);
		if (port > 0)
		{
			buf.append(':');
			buf.append(Integer.toString(port));
		}

		if (!localHost.equals(host))
		{
			buf.append(' ');
			buf.append(localHost);
		}

		if (!"127.0.0.1".equals(host) && !"127.0.0.1".equals(localHost))
			buf.append(" 127.0.0.1");

		String codebases = buf.toString();

		if (codebaseAdded)
			manifestAttributes.put("Codebase", codebases);

		if (callerAllowableCodebaseAdded)
		{
			manifestAttributes.put("Caller-Allowable-Codebase",
				codebases);
		}
	}

	private void usage(String message)
	{
		// Prints the optional message as an error, then the full help to stderr, and exits with
		// status 1. The help text reads fields, so it shows the defaults set at the top of
		// parseOptions.
		if (message != null)
		{
			error(message);
		}

		String s =
"usage: deployxxe webstart|embed output_dir [ option ]*\n" +
"\n" +
"--------------\n" +
"Common options\n" +
"--------------\n" +
"-quiet Turns verbosity off.\n" +
"\n" +
"-gui <XXE_GUI_spec> Specifies which base GUI specification\n" +
"    to use. Must be a 'xxe-gui:' location or a .xxe_gui file\n" +
"    found in the \"" + systemAddonDir +
"/addon/\" directory\n" +
"    or in the \"" + userAddonDir +
"/addon/\" directory.\n" +
"\n" +
"-sysaddonsonly Only consider the add-ons found in the\n" +
"    \"" + systemAddonDir +
"/addon/\" directory; ignore\n" +
"    those found in the \"" + userAddonDir +
"/addon/\"\n" +
"    directory.\n" +
"\n" +
"-property <name> <value>\n" +
"-property @<property_file>\n" +
"    Automatically define system property <name> to <value>\n" +
"    at an early stage of the application startup.\n" +
"    The @<property_file> variant allows to specify several\n" +
"    system properties in a Java .properties file.\n" +
"\n" +
"-preference <name> <value>\n" +
"-preference @<property_file>\n" +
"    Automatically force user preference <name> to <value>\n" +
"    at an early stage of the application startup.\n" +
"    The @<property_file> variant allows to specify several\n" +
"    user preferences in a Java .properties file.\n" +
"\n" +
"-attribute <name> <value>\n" +
"-attribute @<property_file>\n" +
"    Set manifest attribute <name> to <value> in the\n" +
"    META-INF/MANIFEST.MF found in the self-contained xxe.jar\n" +
"    created by deployxxe.\n" +
"    The @<property_file> variant allows to specify several\n" +
"    manifest attributes in a Java .properties file.\n" +
"\n" +
"----------------\n" +
"webstart options\n" +
"----------------\n" +
"-index Generate a simple index.html.\n" +
"\n" +
"-codebase <url> (possibly virtual) path of directory\n" +
"    containing xxe.jnlp.\n" +
"    Default: \"" + defaultCodebase + "\"\n" +
"\n" +
"-keystore <file_or_URL> Keystore location.\n" +
"    Default: \"" + ((outDir == null)? "<output_dir>" : (Object)outDir) +
File.separator + "testkeystore\"\n" +
"-storetype <type> Type of the keystore.\n" +
"    Default: pkcs12\n" +
"-storepass <password> Password for keystore.\n" +
"    Default: teststorepass\n" +
"-keypass <password> Password for private key.\n" +
"    Default: teststorepass\n" +
"-alias <alias> Alias of keystore entry.\n" +
"    Default: " + defaultAlias + "\n" +
"\n" +
"-selfsigner <dname> Specifies a distinguished name (dname)\n" +
"    for *testkeystore*.\n" +
"    Ignored unless testkeystore is used. That is, this\n" +
"    option is ignored when a real certificate is used.\n" +
"    Use '-selfsigner help' to print a description of\n" +
"    the syntax of distinguished names.\n" +
"    Default: CN=" + defaultAlias;
		
		System.err.println(s);
		System.exit(1);
	}

	private void initOutDir()
	{
		// An existing directory must be empty, so the only name clashes copyJar meets come from
		// this run. A missing directory is created together with its parents.
		if (outDir.exists())
		{
			if (!FileUtil.isEmptyDir(outDir))
			{
				fatalError("output directory \"" + outDir +
					"\" must be empty");
			}
		}
		else
		{
			if (!outDir.mkdirs())
			{
				fatalError("cannot create output directory \"" + outDir +
					"\"");
			}
		}
	}

	private void createDefaultKeystore()
	{
		// Embed: keystore is ignored.
		if (keystore == null && mode != Mode.EMBED)
		{
			File file = new File(outDir, "testkeystore");
			keystore = FileUtil.fileToURL(file).toExternalForm();

			// Paths and names are wrapped in double quotes, so values containing spaces stay
			// single arguments for the shell.
			StringBuilder buf = new StringBuilder();
			buf.append("keytool -genkey -keyalg rsa -storepass teststorepass");
			buf.append(" -storetype pkcs12 -keystore ");
			appendQuoted(buf, file.getPath());
			buf.append(" -validity 365 -keypass teststorepass -alias ");
			appendQuoted(buf, defaultAlias);
			buf.append(" -dname ");
			appendQuoted(buf, genkeyDname);

			shellExec(buf.toString());
		}
	}

	/**
	 * Entries are written in this order: manifest, the property files, the system addon tree, then
	 * the user addon tree. The manifest must come first because JarInputStream, used by
	 * doUpdateJarManifest, only finds a manifest at the start of the archive.
	 */
	private ZipOutputStream openMainJar(File mainJar, Map<String, Object> map,
		Set<String> zipped)
	{
		verbose("creating \"" + mainJar + "\"");

		StringBuilder buf = new StringBuilder();
		buf.append("Manifest-Version: 1.0").append('\n');
		buf.append("Created-By: deployxxe").append('\n');
		buf.append("Implementation-Title: ").append(
			Edition.getProductLongName()).append('\n');
		buf.append("Implementation-Version: ").append(
			Edition.getVersionString()).append('\n');
		buf.append("Implementation-Vendor: Example").append('\n');
		buf.append("Implementation-Vendor-Id: com.example").append('\n');

		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(mainJar));

			zipText("META-INF/MANIFEST.MF", buf.toString(), zipped, zip);

			// Each property file is written only when it has entries.
			if (systemProperties.size() > 0)
			{
				zipProperties("deployxxe/system.properties",
					systemProperties, zipped, zip);
			}

			if (userPreferences.size() > 0)
			{
				zipProperties("deployxxe/preferences.properties",
					userPreferences, zipped, zip);
			}

			Properties props = createSpecProps(map);
			if (props.size() > 0)
			{
				zipProperties("deployxxe/specification.properties",
					props, zipped, zip);
			}

			// zipDir writes only its own directory entry, so the shared "deployxxe/" parent has to
			// be added here first. addon2 then finds it already in zipped.
			zipEnsureHasParents("deployxxe/addon1", zipped, zip);
			zipDir(systemAddonDir, "deployxxe/addon1", zipped, zip);

			if (!systemAddonsOnly)
			{
				zipDir(userAddonDir, "deployxxe/addon2", zipped, zip);
			}
		} catch (IOException e) {
			fatalError("cannot create \"" + mainJar + "\": " +
				ThrowableUtil.reason(e));
		}

		// The stream is returned only on success; any IOException ends the process first.
		return zip;
	}

	private void zipText(String pathName, String text, Set<String> zipped,
		ZipOutputStream zip) throws IOException
	{
		// ZipOutputStream throws on a duplicate entry name, so callers rely on zipped to avoid
		// writing one. This method records the name but does not check it.
		zipEnsureHasParents(pathName, zipped, zip);
			
		zipped.add(pathName);
		zip.putNextEntry(new ZipEntry(pathName));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private void zipEnsureHasParents(String pathName, Set<String> zipped, 
		ZipOutputStream zip) throws IOException
	{
		// The parent is expected to end with '/', which the substring below drops. For example,
		// "deployxxe/addon1/a.xml" gives "deployxxe/addon1/", which adds "deployxxe/" and then
		// "deployxxe/addon1/" if they are missing.
		String parent = URIComponent.getRawParentPath(pathName, true);
			
		// null means parent directory = '/' => already there.
		if (parent != null && !zipped.contains(parent))
		{
			String[] names = StringUtil.split(
				parent.substring(0, parent.length()-1), '/');	

			StringBuilder buf = new StringBuilder();
			for (String name : names)
			{
				buf.append(name).append('/');
				String name2 = buf.toString();

				// All the parent dirs will be added.
				if (!zipped.contains(name2))
				{
					zipped.add(name2);
					zip.putNextEntry(new ZipEntry(name2));
					zip.closeEntry();
				}
			}
		}
	}

	private void zipProperties(String pathName, Properties props,
		Set<String> zipped, ZipOutputStream zip) throws IOException
	{
		zipEnsureHasParents(pathName, zipped, zip);

		zipped.add(pathName);
		zip.putNextEntry(new ZipEntry(pathName));
		// Properties.store writes the TITLE comment and a timestamp line, and leaves the stream
		// open, so the zip can take further entries.
		props.store(zip, TITLE);
		zip.closeEntry();
	}

	private Properties createSpecProps(Map<String, Object> map)
	{
		Properties props = new Properties();

		// A trailing slash is forced on both directory URLs, so a sibling such as "addon2" does
		// not match the prefix, and the stripped remainder is a relative path.
		String dir2URL = FileUtil.fileToURL(systemAddonDir).toExternalForm();
		if (!dir2URL.endsWith("/"))
			dir2URL += "/";

		String dir3URL = FileUtil.fileToURL(userAddonDir).toExternalForm();
		if (!dir3URL.endsWith("/"))
			dir3URL += "/";

		URL[] urls = (URL[]) map.get("xmlCatalogURLs");
		// Only scan results that are present become properties. Multi-valued lists are joined with
		// newlines.
		if (urls != null)
		{
			props.setProperty("xmlCatalogURLs", toResources(urls,
					dir2URL, dir3URL));
		}

		String[] classNames = (String[]) map.get("spellCheckerPluginClassNames");
		if (classNames != null)
		{
			props.setProperty("spellCheckerPluginClassNames",
				StringUtil.join('\n', classNames));
		}

		classNames = (String[]) map.get("foProcessorPluginClassNames");
		if (classNames != null)
		{
			props.setProperty("foProcessorPluginClassNames",
				StringUtil.join('\n', classNames));
		}

		classNames = (String[]) map.get("imageToolkitPluginClassNames");
		if (classNames != null)
		{
			props.setProperty("imageToolkitPluginClassNames",
				StringUtil.join('\n', classNames));
		}

		classNames = (String[]) map.get("drivePluginClassNames");
		if (classNames != null)
		{
			props.setProperty("drivePluginClassNames",
				StringUtil.join('\n', classNames));
		}

		classNames = (String[]) map.get("documentFormatPluginClassNames");
		if (classNames != null)
		{
			props.setProperty("documentFormatPluginClassNames",
				StringUtil.join('\n', classNames));
		}

		urls = (URL[]) map.get("configurationURLs");
		if (urls != null)
		{
			props.setProperty("configurationURLs", toResources(urls, 
					dir2URL, dir3URL));
		}

		if (guiSpecLocation != null)
		{
			String resource;

			if (guiSpecLocation.startsWith("xxe-gui:"))
			{
				// For example, "xxe-gui:foo" becomes the resource "/gui/foo".
				resource = "/gui/" + guiSpecLocation.substring("xxe-gui:".length());
			}
			else
			{
				resource = toResources(new URL[] { urlOrFile(guiSpecLocation) },
					dir2URL, dir3URL);
			}

			props.setProperty("guiSpecLocation", resource);
		}

		urls = (URL[]) map.get("guiCustomizationURLs");
		if (urls != null)
		{
			props.setProperty("guiCustomizationURLs", toResources(urls, 
					dir2URL, dir3URL));
		}

		return props;
	}

	/**
	 * Maps each URL below the system addon directory to /deployxxe/addon1/, and each URL below the
	 * user one to /deployxxe/addon2/, joined by newlines. For example, with dir2URL
	 * "file:/opt/x/addon/", "file:/opt/x/addon/my%20cfg/a.xml" becomes "/deployxxe/addon1/my
	 * cfg/a.xml". The system directory is tested first.
	 */
	private String toResources(URL[] urls, String dir2URL, String dir3URL)
	{
		int dir2URLLength = dir2URL.length();
		int dir3URLLength = dir3URL.length();

		StringBuilder out = new StringBuilder();

		for (int i = 0; i < urls.length; ++i)
		{
			if (i > 0)
				out.append('\n');

			String resPath = null;
			String urlPath = null;

			String url = urls[i].toExternalForm();

			if (url.startsWith(dir2URL))
			{
				resPath = "/deployxxe/addon1/";
				urlPath = url.substring(dir2URLLength);
			}
			else if (url.startsWith(dir3URL))
			{
				resPath = "/deployxxe/addon2/";
				urlPath = url.substring(dir3URLLength);
			}

			// E.g. may be in install/ but neither in dir2 nor in dir3.
			if (urlPath == null || urlPath.length() == 0)
				internalError("cannot convert \"" + url + "\" to a resource");

			out.append(resPath);
			// The relative part is URI-decoded because the resource names are plain entry names,
			// as zipDir writes them from File names.
			out.append(URIComponent.decode(urlPath));
		}

		return out.toString();
	}

	/**
	 * Writes the "pathName/" directory entry, then recurses into subdirectories and copies files.
	 * Entry order follows dir.list(), which guarantees no particular order. Subdirectory names are
	 * recorded without the slash, and the recursive call records them with it.
	 */
	private void zipDir(File dir, String pathName, Set<String> zipped,
		ZipOutputStream zip) throws IOException
	{
		String name2 = pathName + '/';
		zipped.add(name2);
		zip.putNextEntry(new ZipEntry(name2));
		zip.closeEntry();

		String[] nodes = dir.list();
		for (int i = 0; i < nodes.length; ++i)
		{
			String n = nodes[i];
			// JAR and DAR files are skipped at every depth of the tree.
			if (n.endsWith(".jar") || n.endsWith(".dar"))
			{
				// JAR and DAR files are not zipped.
				continue;
			}

			StringBuilder buf = new StringBuilder();
			buf.append(pathName).append('/').append(n);
			String pathName2 = buf.toString();
			zipped.add(pathName2);

			File file = new File(dir, n);
			if (file.isDirectory())
			{
				zipDir(file, pathName2, zipped, zip);
			}
			else
			{
				zip.putNextEntry(new ZipEntry(pathName2));
				InputStream inputStream = new FileInputStream(file);
				FileUtil.copyFile(inputStream, zip);
				inputStream.close();
				zip.closeEntry();
			}
		}
	}	

	/**
	 * Everything under META-INF/ is dropped, including each JAR's manifest and any signature
	 * files, so the merged JAR carries only the generated manifest. Service files are trimmed,
	 * blank ones are ignored, and same-named files are joined with a newline. For example,
	 * "x.Impl1" from one JAR and "x.Impl2" from another give "x.Impl1\nx.Impl2".
	 */
	private void zipJarFile(File jar, Map<String, String> services,
		Set<String> zipped, ZipOutputStream zip)
	{
		try {
			JarFile jarFile = new JarFile(jar);

			for (Enumeration e = jarFile.entries(); e.hasMoreElements(); )
			{
				JarEntry entry = (JarEntry) e.nextElement();
				boolean isDir = entry.isDirectory();
				String name = entry.getName();

				// META-INF/ entries are not copied. Service files are
				// collected in order to be merged.
				if (name.startsWith("META-INF/"))
				{
					if (name.startsWith("META-INF/services/"))
					{
						if (!isDir)
						{
							// There can be files with the same name in
							// different JARs: merge them.
							InputStream input = jarFile.getInputStream(entry);
							String str = FileUtil.loadString(input, "UTF-8");
							input.close();
							str = str.trim();
							if (str.length() > 0)
							{
								name = name.substring("META-INF/services/".length());
								String old = services.get(name);
								if (old == null)
									services.put(name, str);
								else
									services.put(name, old + "\n" + str);
							}
						}
					}

					continue;
				}

				// A name already present, whether from the addon trees or an earlier JAR, is
				// skipped silently. Missing parent directories are added first for JARs that lack
				// directory entries.
				if (!zipped.contains(name))
				{
					zipEnsureHasParents(name, zipped, zip);
					
					zipped.add(name);
					zip.putNextEntry(new ZipEntry(name));

					if (!isDir)
					{
						InputStream inputStream = jarFile.getInputStream(entry);
						FileUtil.copyFile(inputStream, zip);
						inputStream.close();
					}

					zip.closeEntry();
				}
			}

			jarFile.close();
		} catch (IOException e) {
			fatalError("cannot copy the contents of \"" + jar + 
				"\" to xxe.jar: " + ThrowableUtil.reason(e));
		}
	}

	private void zipServices(Map<String, String> services, Set<String> zipped,
		ZipOutputStream xxeZip)
	{
		if (services.size() > 0)
		{
			try {
				for (Map.Entry<String, String> entry : services.entrySet())
				{
					String name = entry.getKey();
					String str = "META-INF/services/" + name;
					// zipText adds "META-INF/services/" the first time. "META-INF/" already exists
					// because of the manifest.
					zipText(str, entry.getValue(), zipped, xxeZip);
				}
			} catch (IOException e) {
				fatalError("cannot add META-INF/services/ entries to " +
					"xxe.jar: " + ThrowableUtil.reason(e));
			}
		}
	}

	private void closeMainJar(File mainJar, ZipOutputStream zip)
	{
		try {
			// Closing writes the zip central directory; until then xxe.jar cannot be read as an
			// archive.
			zip.close();
		} catch (IOException e) {
			fatalError("cannot create \"" + mainJar + "\": " +
				ThrowableUtil.reason(e));
		}
	}

	private File copyJar(File jar)
	{
		String name = jar.getName();		
		if (name.endsWith(".dar"))
		{
			// xmlcalabash-1.0.32.dar
			//-> xmlcalabash-1.0.32__dar.jar

			name = name.substring(0, name.length() - ".dar".length()) +
				"__dar.jar";
		}

		File copy = new File(outDir, name);
		// JARs from different directories can share a file name. A clash then gets a numeric
		// suffix before the extension, so "a.jar" becomes "a2.jar", then "a3.jar", and so on.
		if (copy.exists())
		{
			// Do not overwrite a previous copy having the same name.

			int dot = name.lastIndexOf('.');
			String stem, ext;
			if (dot < 0)
			{
				stem = name;
				ext = "";
			}
			else
			{
				stem = name.substring(0, dot);
				ext = name.substring(dot);
			}

			for (int i = 2; i < 100; ++i)
			{
				name = stem + Integer.toString(i) + ext;
				copy = new File(outDir, name);
				if (!copy.exists())
					break;
			}
		}

		verbose("copying \"" + jar.getPath() + "\" to \"" + copy.getPath() + "\"");
		
		try {
			FileUtil.copyFile(jar, copy);
		} catch (IOException e) {
			fatalError("cannot copy " + jar + " to " + copy + ": " + 
				ThrowableUtil.reason(e));
		}
		
		return copy;
	}

	private void signJar(File jar)
	{
		if (mode == Mode.EMBED)
		{
			// Embed: JAR files are not signed.
			return;
		}

		// Attributes are added before signing because the manifest must be final when jarsigner
		// computes its digests.
		if (manifestAttributes.size() > 0)
			updateJarManifest(jar);

		verbose("signing \"" + jar.getName() + "\"");

		// Options come first, then the JAR path, then the alias, in the order jarsigner expects
		// its two operands. Every value is quoted for the shell.
		StringBuilder buf = new StringBuilder();
		buf.append("jarsigner -storetype ");	appendQuoted(buf, storetype);
		buf.append(" -keystore ");				appendQuoted(buf, keystore);
		buf.append(" -storepass ");				appendQuoted(buf, storepass);
		buf.append(" -keypass ");				appendQuoted(buf, keypass);
		buf.append(' ');						appendQuoted(buf, jar.getPath());
		buf.append(' ');						appendQuoted(buf, alias);

		shellExec(buf.toString());
	}

	protected void updateJarManifest(File jarFile)
	{
		// The sorted pairs are built once, on the first JAR, and reused for every later JAR.
		// manifestAttributes no longer changes by then.
		if (sortedManifestAttributes == null)
			sortedManifestAttributes = toSortedPairs(manifestAttributes);

		verbose("updating the manifest of \"" + jarFile.getName() + "\"");

		try {
			doUpdateJarManifest(jarFile);
		} catch (IOException e) {
			fatalError("cannot update the manifest of \"" + 
				jarFile.getName() + "\": " + ThrowableUtil.reason(e));
		}
	}

	/**
	 * Flattens the properties into key/value pairs sorted by key, so attributes are applied in a
	 * fixed order. For example, {Permissions=all-permissions, Codebase=*} gives ["Codebase", "*",
	 * "Permissions", "all-permissions"].
	 */
	private String[] toSortedPairs(Properties props)
	{
		int len = props.size();
		Map.Entry<Object, Object>[] entries = new Map.Entry[len];
		props.entrySet().toArray(entries);

		if (len > 1)
		{
			Arrays.sort(entries, new Comparator<Map.Entry<Object, Object>>() {
				@Override
				public int compare(Map.Entry<Object, Object> e1,
					Map.Entry<Object, Object> e2)
				{
					return ((String) e1.getKey()).compareTo((String) e2.getKey());
				}
			});
		}

		String[] pairs = new String[len*2];
		int index = 0;
		for (Map.Entry entry : entries)
		{
			pairs[index++] = (String) entry.getKey();
			pairs[index++] = (String) entry.getValue();
		}

		return pairs;
	}

	protected void doUpdateJarManifest(File jarFile) throws IOException
	{
		// All the entries are copied to a temporary JAR file having the
		// updated manifest, which then replaces the original JAR file.
		
		Manifest mf;
		File temp;

		FileInputStream fileInput = new FileInputStream(jarFile);
		try {
			JarInputStream jarInput = new JarInputStream(fileInput);
			try {
				mf = jarInput.getManifest();
				boolean isNew = false;
				// A JAR without a manifest gets a new one with Manifest-Version and Created-By.
				// Given attributes overwrite same-named existing ones.
				if (mf == null)
				{
					mf = new Manifest();
					isNew = true;
				}

				Attributes pairs = mf.getMainAttributes();

				if (isNew)
				{
					pairs.putValue("Manifest-Version", "1.0");
					pairs.putValue("Created-By", TITLE);				
				}

				for (int i = 0; i < sortedManifestAttributes.length; i += 2)
				{
					pairs.putValue(
						sortedManifestAttributes[i],
						sortedManifestAttributes[i + 1]);
				}

				temp = new File(jarFile.getPath() + ".TEMP");

				FileOutputStream fileOutput = new FileOutputStream(temp);
				try {
					// JarOutputStream writes mf as its own first entry, so any input entry whose
					// name ends in MANIFEST.MF is skipped to avoid a second manifest.
					JarOutputStream jarOutput = new JarOutputStream(fileOutput, mf);
					try {
						JarEntry entry;

						while ((entry = jarInput.getNextJarEntry()) != null)
						{
							String name = entry.getName();
							if (!name.endsWith("MANIFEST.MF"))
							{
								// Entries are recreated from their names alone, so the copies get
								// fresh entry metadata rather than the original entry's.
								jarOutput.putNextEntry(new JarEntry(name));

								if (!entry.isDirectory())
									FileUtil.copyFile(jarInput, jarOutput);

								jarOutput.closeEntry();
							}
							
							jarInput.closeEntry();
						}
		
						jarOutput.finish();
					} finally {
						jarOutput.close();
					}
				} finally {
					fileOutput.close();
				}
			} finally {
				jarInput.close();
			}
		} finally {
			fileInput.close();
		}

		boolean status = false;
		// The original is deleted before the rename. If either step fails, an IOException is
		// thrown, which updateJarManifest turns into a fatal error.
		if (jarFile.delete())
			status = temp.renameTo(jarFile);

		if (!status)
		{
			throw new IOException(
				"cannot rename \"" + temp + "\" to \"" + jarFile + "\"");
		}
	}

	private void createIndex()
	{
		// index.html is written only when -index is given and the mode is webstart.
		if (index && mode != Mode.EMBED)
		{
			verbose("creating \"index.html\"...");

			String year = getCopyrightYear();
			String content = getWebStartIndexContent(year);

			File file = new File(outDir, "index.html");
			try {
				FileUtil.saveString(content, file, "UTF-8");
			} catch (IOException e) {
				fatalError("cannot create \"" + file + "\": " + 
					ThrowableUtil.reason(e));
			}
		}
	}

	private static String getCopyrightYear()
	{
		// Year of a fixed timestamp.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(1512746669000L);
		return Integer.toString(cal.get(Calendar.YEAR));
	}
		
	private String getWebStartIndexContent(String year)
	{
		// TITLE and codebase are XML-escaped because they are inserted into HTML text and
		// attributes. codebase is always set in webstart mode.
		return StringUtil.replaceAll(
			StringUtil.replaceAll(
				StringUtil.replaceAll(WEB_START_INDEX_TEMPLATE,
					"%TITLE%", XMLText.escapeXML(TITLE)),
				"%YEAR%", year),
			"%CODEBASE%", XMLText.escapeXML(codebase));
	}
	
	private void createJNLP(List<File> jars)
	{
		if (mode == Mode.EMBED)
		{
			// Embed: no JNLP file.
			return;
		}

		String year = getCopyrightYear();
		String shortDescription = TITLE + ". Copyright (c) 2017-"+ year +
			" Example Vendor, all rights reserved.";

		// The icons and logo are read as resources relative to DeployTool's package. The logo is
		// used only by index.html.
		copyIcon("icon32x32.png", new File(outDir, "icon32x32.png"));
		copyIcon("icon64x64.png", new File(outDir, "icon64x64.png"));
		copyIcon("icon128x128.png", new File(outDir, "icon128x128.png"));

		copyIcon("logo300x150.png", new File(outDir, "logo300x150.png"));
		
		StringBuilder buf = new StringBuilder();
		
		buf.append(
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
			"<jnlp");
		if (mode == Mode.WEB_START)
		{
			// Embed mode has already returned, so the mode is always webstart here and codebase
			// was filled in by parseOptions.
			assert codebase != null;
			buf.append(" codebase=\"" + XMLText.escapeXML(codebase) + "\"");			
		}				
		buf.append(" href=\"xxe.jnlp\">\n" +
			"  <information>\n" +
			"    <title>Example XML Editor</title>\n" +
			"    <vendor>Example Vendor</vendor>\n" +
			"    <homepage href=\"http://www.vendor.example/xmleditor/\"/>\n" +
			"    <description>" + XMLText.escapeXML(TITLE) +
			"</description>\n" +
			"    <description kind=\"short\">" +
			XMLText.escapeXML(shortDescription) +
			"</description>\n" +
			"    <icon href=\"icon128x128.png\" width=\"128\" height=\"128\"/>\n" +
			"    <icon href=\"icon64x64.png\" width=\"64\" height=\"64\"/>\n" +
			"    <icon href=\"icon32x32.png\" width=\"32\" height=\"32\"/>\n");

		if (mode == Mode.WEB_START)
		{
			buf.append(
			"    <offline-allowed/>\n");
		}

		buf.append(
			"  </information>\n" +

			"  <security>\n" + 
			"    <all-permissions/>\n" +
			"  </security>\n" +

			"  <resources>\n" + 
			"    <j2se version=\"1.6+\" java-vm-args=\"-Xss4m\" initial-heap-size=\"64m\" max-heap-size=\"512m\"/>\n");

		// OS/arch-specific jars are grouped by a key: the OS name, or the OS and arch joined by a
		// newline. The key is split again below to build each resources element.
		Map<String, String[]> osArch2Jars = new HashMap<String, String[]>();
		String[] osArch = new String[2];

		for (File jar : jars)
		{
			String name = jar.getName();

			// OS/arch-specific JARs go to their own <resources> elements.
			StringBuffer jnlpJar = new StringBuffer();
			boolean hasOsArch;

			if (OsArchUtil.splitOsArch(name, osArch))
			{
				hasOsArch = true;
				jnlpJar.append("    <jar");
			}
			else
			{
				hasOsArch = false;
				jnlpJar.append("    <jar");
			}

			// Only xxe.jar is marked as the main jar; every jar is downloaded eagerly.
			if ("xxe.jar".equals(name))
				jnlpJar.append(" main=\"true\" download=\"eager\"");
			else
				jnlpJar.append(" download=\"eager\"");

			// The file name is first quoted as a URI path, then XML-escaped for the attribute
			// value.
			jnlpJar.append(" href=\"" + 
				XMLText.escapeXML(URIComponent.quotePath(name)) + "\"/>");

			if (hasOsArch)
			{
				String key = osArch[0];
				if (osArch[1] != null)
					key = key + "\n" + osArch[1];

				String[] jarList = osArch2Jars.get(key);
				if (jarList == null)
					jarList = new String[] { jnlpJar.toString() };
				else
					jarList = StringList.append(jarList, jnlpJar.toString());

				osArch2Jars.put(key, jarList);				
			}
			else
			{
				buf.append(jnlpJar.toString()).append('\n');
			}
		}

		buf.append(
			"  </resources>\n");
		
		if (osArch2Jars.size() > 0)
		{
			// HashMap iteration decides the order of the OS-specific resources elements, so that
			// order is not fixed.
			for (Map.Entry entry : osArch2Jars.entrySet())
			{
				String key = (String) entry.getKey();
				String[] jarList = (String[]) entry.getValue();

				String[] osArchName = StringUtil.split(key, '\n');
				String osName, archName;
				if (osArchName.length == 2)
				{
					osName = osArchName[0];
					archName = osArchName[1];
				}
				else
				{
					osName = key;
					archName = null;
				}

    			buf.append("  <resources os=\"");
				buf.append(XMLText.escapeXML(osName));
				if (archName != null)
				{
					buf.append("\" arch=\"");
					buf.append(XMLText.escapeXML(archName));
				}
				buf.append("\">\n");

				for (String jnlpJar : jarList)
					buf.append(jnlpJar).append('\n');

				buf.append(
		    	"  </resources>\n");
			}
		}
		
		// The main class named here is the one the JNLP launches.
		buf.append(		
			"  <application-desc main-class=\"com.obdelio.xmleditapp.app.WebStart\"/>\n" +
			"</jnlp>\n");

		File jnlp = new File(outDir, "xxe.jnlp");
		try {
			FileUtil.saveString(buf.toString(), jnlp, "UTF-8");
		} catch (IOException e) {
			fatalError("cannot create \"" + jnlp + "\": " + 
				ThrowableUtil.reason(e));
		}
	}
	
	private void copyIcon(String resource, File file)
	{
		try {
			BufferedInputStream in = new BufferedInputStream(
				DeployTool.class.getResourceAsStream(resource));
			FileOutputStream out = new FileOutputStream(file);

			// Bytes are copied until read returns -1; the input and output streams are both closed
			// afterwards.
			byte[] buffer = new byte[65535];
			int nread;
			while ((nread = in.read(buffer)) >= 0)
				out.write(buffer, 0, nread);
			
			in.close();
			
			out.flush();
			out.close();
		} catch (IOException e) {
			fatalError("cannot copy icon " + resource + " to " + file + ": " +
				ThrowableUtil.reason(e));
		}
	}
	
	private void verbose(String str)
	{
		// Only these progress messages are silenced by -quiet. Warnings and errors always print,
		// and all of them go to stdout.
		if (!quiet)
		{
			System.out.print("deployxxe: ");
			System.out.println(str);
		}
	}

	private static void warning(String str)
	{
		System.out.print("deployxxe: WARNING: ");
		System.out.println(str);
	}

	private static void error(String str)
	{
		System.out.print("deployxxe: ERROR: ");
		System.out.println(str);
	}

	private static void fatalError(String str)
	{
		error(str);
		// System.exit ends the JVM, so code after a fatalError call never runs. Callers depend on
		// this instead of returning.
		System.exit(2);
	}

	private static void internalError(String str)
	{
		System.out.print("deployxxe: INTERNAL ERROR: ");
		System.out.println(str);
		System.exit(2);
	}

	private static void appendQuoted(StringBuilder buf, String str)
	{
		// Wrapping the value in double quotes keeps a value with spaces as one shell argument.
		buf.append('"').append(str).append('"');
	}

	private void shellExec(String command)
	{
		shellExec(command, null);
	}

	private void shellExec(String command, File currentDir)
	{
		// Captured stdout and stderr are echoed to the matching console streams. A launch
		// exception or a non-zero exit status both end the tool with status 2.
		String[] outAndErr = new String[2];
		int status = 0;
		try {
			status = SystemUtil.shellExec(command,
				null /* environment */, currentDir,
				outAndErr);
		} catch (Exception e) {
			fatalError("cannot execute command \"" + command + "\": " +
				ThrowableUtil.reason(e));
		}

		if (outAndErr[0] != null && outAndErr[0].length() > 0)
			System.out.println(outAndErr[0]);

		if (outAndErr[1] != null && outAndErr[1].length() > 0)
			System.err.println(outAndErr[1]);

		if (status != 0)
		{
			fatalError("command \"" + command + "\" exited abnormally" +
				" (status = " + status + ")");
		}
	}
	
	/////////////////////////////////////////////////////////////////

	private enum Mode
	{
		WEB_START,
		EMBED;

		public static Mode fromString(String str)
		{
			// Matching ignores case, so "WebStart" gives WEB_START. Any other string gives null,
			// which parseOptions turns into a usage error.
			if ("webstart".equalsIgnoreCase(str))
				return WEB_START;

			if ("embed".equalsIgnoreCase(str))
				return EMBED;

			// Unknown mode
			return null;
		}
	}

	/////////////////////////////////////////////////////////////////

	private File installDir;
	private File systemAddonDir;
	private File userPreferencesDir;
	private File userAddonDir;

	private Mode mode;

	private File outDir;

	private boolean quiet;

	private Properties systemProperties;

	private Properties userPreferences;

	private String guiSpecLocation;

	private Properties manifestAttributes;
	/**
	 * A lazily built cache of manifestAttributes as sorted pairs; it stays null until the first
	 * manifest update.
	 */
	private String[] sortedManifestAttributes;

	// webstart

	private String keystore;
	private String storetype;
	private String storepass;
	private String keypass;
	private String defaultAlias;
	/**
	 * This is the alias passed to jarsigner, set from -alias or defaulting to defaultAlias.
	 */
	private String alias;
	/**
	 * This is the dname for the generated test key, checked by checkDname when given with
	 * -selfsigner.
	 */
	private String genkeyDname;

	private boolean index;

	// webstart -- codebase & related

	private String localHost;

	private String defaultCodebase;

	/**
	 * In webstart mode this is never null after parseOptions; in embed mode it stays null unless
	 * -codebase was given.
	 */
	private String codebase;

	private boolean systemAddonsOnly;

	/////////////////////////////////////////////////////////////////

	private static final String TITLE = Edition.getProductFullName();

	/**
	 * getWebStartIndexContent replaces %TITLE% and %CODEBASE% in this template. The button loads
	 * the JNLP from the codebase, and the image refers to the logo that createJNLP copies.
	 */
	private static final String WEB_START_INDEX_TEMPLATE =
"<!DOCTYPE html>\n" +
"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
"  <head>\n" +
"    <meta charset=\"UTF-8\" />\n" +
"    <title>%TITLE%</title>\n" +
"  </head>\n" +
"  <body bgcolor='white'>\n" +
"    <table border='0' width='80%' cellpadding='10'>\n" +
"      <tr>\n" +
"        <td valign='top' width='300'><img src='logo300x150.png'\n" +
"        alt='Example' width='300' height='150' /></td>\n" +
"        <td><p style='color: #394986; font-size: 130%; font-weight: bold;'>%TITLE%</p>\n" +
"        <p>Copyright (c) 2017 Example Vendor, all\n" +
"        rights reserved.<br />For more information, please visit <a\n" +
"        href='http://www.vendor.example/xmleditor/'\n" +
"        >http://www.vendor.example/xmleditor/</a>.</p></td>\n" +
"      </tr>\n" +
"      <tr>\n" +
"        <td align='center' colspan='2'><form><input\n" +
"        onclick='window.location.href=&quot;%CODEBASE%/xxe.jnlp&quot;'\n" +
"        value='Launch Example XML Editor' type='button' /></form></td>\n" +
"      </tr>\n" +
"      <tr>\n" +
"        <td colspan='2'><b>Required Software:</b> Launching Example XML\n" +
"        Editor requires having Java &#8482; runtime\n" +
"        version 1.6.0_10+ installed on your computer.<br />\n" +
"        You can download and install all\n" +
"        the required software from <a href='http://www.java.com/'\n" +
"        >http://www.java.com/</a>.</td>\n" +
"      </tr>\n" +
"    </table>\n" +
"  </body>\n" +
"</html>";
}
