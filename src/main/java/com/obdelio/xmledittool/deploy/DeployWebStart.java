/*
 * Builds a Java Web Start deployment directory: it copies three icons, can write an index.html,
 * and writes xxe.jnlp as either an application or an applet descriptor. parseOptions fills the
 * fields from the command line and settles the codebase. beginProcess copies the icons, writes
 * index.html, opens xxe.jnlp and leaves its first resources element open. processJarFiles writes
 * each ordinary jar into that element but holds native jars in nativeResources, and endProcess
 * closes the element, writes one resources element per OS and architecture group, then the
 * descriptor element, and closes the file. The jnlp writer and nativeResources are created in
 * beginProcess, so the other two steps need it to run first.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.start.Start;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Generates the contents of a "Java Web Start" ("WebStart" or "JNLP")
 * deployment: xxe.jnlp, its icons and optionally an index.html, either
 * for a Java Web Start application or for an applet.
 */
public class DeployWebStart extends AbstractDeployTool
{
    /**
     * Codebase used when none is specified on the command line.
     */
    protected String defaultCodebase;

    /**
     * The value of the codebase attribute of the jnlp element in xxe.jnlp.
     *
     * <p>Unless the application runs as an applet, or if option -online is
     * specified, this tool forces <tt>codebase != null</tt>.</p>
     */
    protected String codebase;
    
    /**
     * Specified on the command line with <tt>-index</tt>.
     */
    protected boolean index;

    /**
     * Specified on the command line with <tt>-jsapplet</tt>.
     */
    protected boolean isJSApplet;

    /**
     * Valid only when application runs as an applet.
     */
    protected String appletAppClass;

    /**
     * Valid only when application runs as an applet.
     */
    protected String appletWidth;

    /**
     * Valid only when application runs as an applet.
     */
    protected String appletHeight;

    /**
     * The file xxe.jnlp being created.
     */    
    protected File jnlpFile;

    /**
     * The PrintWriter used to write xxe.jnlp.
     */    
    protected PrintWriter jnlp;

    /**
     * Collects data during call to processJarFiles().
     */
    protected HashMap<String, String[]> nativeResources;
    
    /**
     * Page used by -index for a Web Start deployment. %TITLE% appears twice and %YEAR% once, and
     * the button sends the browser to %CODEBASE%/xxe.jnlp, so the codebase must be absolute for
     * the link to work. The logo it shows is the one that beginProcess copies into the deploy
     * directory.
     */
    protected static final String WEB_START_INDEX_TEMPLATE =
	"<html>\n" + 
	"  <head>\n" +
	"    <title>%TITLE%</title>\n" +
	"  </head>\n" +
	"  <body bgcolor='white'>\n" +
	"    <table border='0' width='100%' cellpadding='10'>\n" +
	"      <tr>\n" +
	"        <td valign='top'><img src='logo200x100.png' alt='ObdeLio'\n" +
	"        width='200' height='100'></td>\n" +
	"        <td><b><font color='#394986'\n" +
	"        size='+3'>%TITLE%</font></b><br>\n" +
	"        Copyright (c) 2000-%YEAR% Example Software Ltd, all\n" +
	"        rights reserved.<br>For more information, please visit <a\n" +
	"        href='http://www.vendor.example/xmleditor/'\n" +
	"        >http://www.vendor.example/xmleditor/</a>.</td>\n" +
	"      </tr>\n" +
	"      <tr>\n" +
	"        <td align='center' colspan='2'><form><input\n" +
	"        onclick='window.location.href=&quot;%CODEBASE%/xxe.jnlp&quot;'\n" +
	"        value='Launch ObdeLio XML Editor' type='button'></form></td>\n" +
	"      </tr>\n" +
	"      <tr>\n" +
	"        <td colspan='2'><b>Required Software:</b> Launching ObdeLio XML\n" +
	"        Editor requires having Java<sup><small>TM</small></sup> runtime\n" +
	"        version 1.6+ installed on your computer.<br>\n" +
	"        You can download and install all\n" +
	"        the required software from <a href='http://www.java.com/'\n" +
	"        >http://www.java.com/</a>.</td>\n" + 
	"      </tr>\n" +
	"    </table>\n" +
	"  </body>\n" +
	"</html>";

    /**
     * Kept as strings because -width and -height accept a percentage as well as an integer, and
     * the value is pasted into the page unchanged.
     */
    protected static final String APPLET_DEFAULT_WIDTH = "100%";
    protected static final String APPLET_DEFAULT_HEIGHT = "600";

    /**
     * Page used by -index with -applet: the applet tag gets its jar list from xxe.jnlp in the same
     * directory through jnlp_href, and is told which class to run through the appClass parameter.
     * Its placeholders are %TITLE%, %CLASS%, %WIDTH% and %HEIGHT%, and it has no %CODEBASE%, which
     * is why an applet can be deployed without a codebase.
     */
    protected static final String APPLET_INDEX_TEMPLATE =
	"<html>\n" + 
	"  <head>\n" +
	"    <title>%TITLE%</title>\n" +
	"  </head>\n" +
	"  <body bgcolor='white'>\n" +
	"    <applet name=\"XXE\" id=\"XXE\" mayscript\n" +
	"      code=\"com.obdelio.xmleditapp.applet.Applet\"\n" +
	"      width=\"%WIDTH%\" height=\"%HEIGHT%\">\n" +
	"      <param name=\"jnlp_href\" value=\"xxe.jnlp\">\n" +
	"      <param name=\"appClass\" value=\"%CLASS%\">\n" +
	"      <param name=\"separate_jvm\" value=\"true\">\n" +
	"      <param name=\"classloader_cache\" value=\"false\">\n" +
	"      Sorry but ObdeLio XML Editor requires the Java<sup>TM</sup> Plug-In\n" +
	"      version 1.6.0_10 and above in order to run.\n" +
	"    </applet>\n" +
	"  </body>\n" +
	"</html>";

    /**
     * Page used by -index with -jsapplet. It takes the same attributes and parameters as the
     * applet template, but a deployment script builds the tag in the browser and is given the
     * minimum plug-in version to check. The CDATA markers sit inside JavaScript comments so the
     * script stays valid whether it is parsed as HTML or XML.
     */
    protected static final String JS_APPLET_INDEX_TEMPLATE =
	"<html>\n" +
	"  <head>\n" +
	"    <title>%TITLE%</title>\n" +
	"  </head>\n" +
	"  <body bgcolor='white'>\n" +
	"    <script type=\"text/javascript\"\n" +
	"            src=\"http://java.com/js/deployJava.js\"></script>\n" +
	"    <script type=\"text/javascript\">\n" +
        "//<![CDATA[\n" +
	"\n" +
	"      var attributes = {name:'XXE', id:'XXE', mayscript:true,\n" +
	"                        code:'com.obdelio.xmleditapp.applet.Applet',\n" +
	"                        width:'%WIDTH%', height:'%HEIGHT%'};\n" +
	"      var parameters = {jnlp_href:'xxe.jnlp',\n" +
	"                        appClass:'%CLASS%',\n" +
	"                        separate_jvm:true, classloader_cache:false};\n" +
	"      deployJava.runApplet(attributes, parameters, '1.6.0_10');\n" +
	"\n" +
        "//]]>\n" +
	"    </script>\n" +
	"  </body>\n" +
	"</html>";

    public static void main(String[] args)
    {
        // The whole flow runs through run, inherited from the base class, with the raw
        // command-line arguments.
        DeployWebStart dws = new DeployWebStart();
        dws.run(args);
    }

    public DeployWebStart()
    {
        // The first name passed up is the command name that usage() also prints.
        super("deploywebstart", "webstart");
    }

    protected void parseOptions(String[] args)
    {
	String host;

        try {
            // The host name only feeds defaultCodebase. Any failure in the lookup falls back to
            // the loopback address, so parsing never stops here.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "127.0.0.1";
        }

        defaultCodebase = "http://" + host + "/xxe";
	// Fields are reset on each parse, so an option that is absent always ends up with its default,
	// never a leftover value.
	codebase = null;
        index = false;
        isJSApplet = false;
	appletAppClass = null;
        appletWidth = APPLET_DEFAULT_WIDTH;
        appletHeight = APPLET_DEFAULT_HEIGHT;
	
	for (int i = 0; i < args.length; ++i) {
	    String arg = args[i];

	    if ("-codebase".equals(arg)) {
                // Every option that takes a value checks that one follows before the index moves
                // on. usage() ends the process, so args[++i] is never read past the end.
                if (i + 1 >= args.length) {
                    usage();
                }

                // The value is trimmed so that a blank one becomes empty and is then treated as
                // absent by the check after the loop.
                codebase = args[++i].trim();

	    } else if ("-storepass".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                storepass = args[++i];

	    } else if ("-storetype".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                storetype = args[++i];

	    } else if ("-keystore".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                keystore = args[++i];

	    } else if ("-keypass".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                keypass = args[++i];

	    } else if ("-alias".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                alias = args[++i];

	    } else if ("-gui".equals(arg)) {
		if (i + 1 >= args.length) {
		    usage();
		}

		guiSpecLocation = args[++i];

		// A location with the xxe-gui: scheme is kept as it is. Anything else must resolve to a
		// URL or file and, once turned into an external URL, must start with the URL of addonDir.
		// For example, a .xxe_gui file outside the addon directory is rejected with usage().
		if (!guiSpecLocation.startsWith("xxe-gui:")) {
		    URL url = URLUtil.urlOrFile(guiSpecLocation);

		    if (url == null) {
			usage();
		    }

		    // Reached only with a non-null url, because usage() does not return.
		    guiSpecLocation = url.toExternalForm();

		    String addonPrefix = 
			FileUtil.fileToURL(addonDir).toExternalForm();

		    if (!guiSpecLocation.startsWith(addonPrefix)) {
			usage();
		    }
		}

            } else if ("-index".equals(arg)) {
                index = true;

            } else if ("-online".equals(arg)) {
                online = true;

            } else if ("-selfsigner".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                genkeyDname = args[++i];

		// An invalid distinguished name prints the syntax help instead of the general usage text
		// and exits with status 1.
		if (!checkDname(genkeyDname)) {
		    System.err.println(dnameHelpString());
		    System.exit(1);
		}

	    } else if ("-quiet".equals(arg)) {
		quiet = true;

	    } else if ("-indexjars".equals(arg)) {
                indexJars = true;

	    } else if ("-packjars".equals(arg)) {
                packJars = true;

	    } else if ("-attribute".equals(arg)) {
                // Two values follow this option, hence i + 2. With three arguments and the option
                // at index 0, both values exist; with two arguments, 2 >= 2 sends the user to
                // usage().
                if (i + 2 >= args.length) {
                    usage();
                }

		String k = args[++i];
		String v = args[++i];

		setManifestAttribute(k, v);

            } else if (("-applet".equals(arg)) ||
                       ("-jsapplet".equals(arg))) {

                if (i + 1 >= args.length) {
                    usage();
                }

		// Both option spellings share the parsing, and this flag alone decides which index
		// template getAppletIndexContent picks. If both options are given, the last one wins.
		isJSApplet = ("-jsapplet".equals(arg));
                appletAppClass = args[++i];

		// The shorthands are matched ignoring case; any other value is taken as a fully qualified
		// class name.
		if (appletAppClass.equalsIgnoreCase("xxe")) {
		    appletAppClass = 
			"com.obdelio.xmleditapp.applet.AppletApp";

		} else if (appletAppClass.equalsIgnoreCase("viewer")) {
		    appletAppClass = 
			"com.obdelio.xmleditapp.applet.ViewerApp";

		} else if (appletAppClass.equalsIgnoreCase("editor2")) {
		    appletAppClass = 
			"com.obdelio.xmleditapp.applet.SingleDocAppletApp";

		} else if (appletAppClass.equalsIgnoreCase("editor1")) {
		    appletAppClass = 
			"com.obdelio.xmleditapp.applet.Editor1App";

		} else if (appletAppClass.startsWith("-")) {
		    usage();
		}

            } else if ("-width".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                appletWidth = args[++i];

            } else if ("-height".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                appletHeight = args[++i];

	    } else {
		usage();
	    }
	}

        // An empty -codebase counts as no codebase, so later code only has to test for null.
        if ((codebase != null) && (codebase.length() == 0)) {
            codebase = null;
        }

        // An application descriptor and any -online deployment both need an absolute codebase, so
        // a missing one is replaced by defaultCodebase; only the -online case warns. For example,
        // "-applet xxe" alone keeps a null codebase, "-applet xxe -online" gets the default with a
        // warning, and no options at all gets the default silently.
        if (((appletAppClass == null) || online) && (codebase == null)) {
            if (online) {
                warning("using default codebase \"" + defaultCodebase + 
                    "\" with option -online");
            }

            codebase = defaultCodebase;
        }
    }

    protected void usage()
    {
	// The defaults shown are computed when this runs, so the default codebase already reflects the
	// local host name.
	System.err.println(
	"usage: deploywebstart ?options?\n" + 
	"Options are:\n" + 
        "  -codebase <url> (possibly virtual) path of directory\n" +
        "      containing xxe.jnlp.\n" +
        "      Default: none for an applet;\n" +
        "               \"" + defaultCodebase + "\" for a Java Web Start Application\n" +
        "\n" + 
	"  -keystore <url> Keystore location.\n" +
	"      Default: <XXE_install_dir>/webstart/testkeystore\n" +
	"  -storetype <type> Type of the keystore.\n" +
        "      Default: " + KeyStore.getDefaultType() + "\n" +
	"  -storepass <password> Password for keystore.\n" +
        "      Default: teststorepass\n" +
	"  -keypass <password> Password for private key.\n" + 
        "      Default: teststorepass\n" +
	"  -alias <alias> Alias of keystore entry.\n" + 
        "      Default: " + defaultAlias + "\n" +
	"\n" + 
        "  -index Generate a simple index.html.\n" + 
        "\n" +
        "Applet options:\n" +
        "  -applet xxe|viewer|editor1|editor2|<app_class>\n" +
        "  -jsapplet xxe|viewer|editor1|editor2|<app_class>\n" +
        "      Deploy application having specified class name as\n" +
        "      an applet rather than using Java[tm] Web Start.\n" +
        "      \"xxe\" is a shorthand for\n" +
        "      \"com.obdelio.xmleditapp.applet.AppletApp\".\n" +
        "      \"viewer\" is a shorthand for\n" +
        "      \"com.obdelio.xmleditapp.applet.ViewerApp\".\n" +
        "      \"editor1\" is a shorthand for\n" +
        "      \"com.obdelio.xmleditapp.applet.Editor1App\".\n" +
        "      \"editor2\" is a shorthand for\n" +
        "      \"com.obdelio.xmleditapp.applet.SingleDocAppletApp\".\n" +
        "      -jsapplet is a variant of option -applet.\n" +
        "      Instead of generating an applet tag in index.html,\n" +
        "      it includes in index.html some JavaScript code which\n" +
        "      dynamically generates the proper object tag.\n" +
	"  -width <integer_or_percentage> Width of the applet.\n" +
        "      Default: " + APPLET_DEFAULT_WIDTH + "\n" +
	"  -height <integer_or_percentage> Height or the applet.\n" +
        "      Default: " + APPLET_DEFAULT_HEIGHT + "\n" +
        "\n" + 
        "Advanced options:\n" + 
        "  -selfsigner <dname> Specifies a distinguished name (dname)\n" +
        "      for *testkeystore*.\n" +
        "      Ignored unless testkeystore is used. That is, this\n" +
        "      option is ignored when a real certificate is used.\n" +
        "      Use '-selfsigner help' to print a description of\n" +
        "      the syntax of distinguished names.\n" +
        "      Default: CN=" + defaultAlias + "\n" +
        "\n" + 
        "  -online Do not allow user to work off-line by forcing XXE\n" +
        "      to download its configuration files from the server.\n" +
        "\n" +
        "  -gui <XXE_GUI_spec> Specifies which base GUI specification\n" +
        "      to use. Must be a 'xxe-gui:' location or a .xxe_gui\n" +
        "      file found in the <XXE_install_dir>/addon/ directory.\n" +
        "      Default: xxe-gui:app/Professional.xxe_gui\n" +
        "\n" +
        "  -indexjars Index all .jar files in order to\n" +
        "      lazily download them.\n" +
        "  -packjars Compress all .jar files using Pack200\n" +
        "      compression.\n" +
	"\n" + 
        "  -attribute <name> <value> Allows to add, remove or replace\n" +
        "      specified manifest attribute in all the .jar files\n" +
        "      signed by this tool.\n" +
        "      Specify an empty value to remove an attribute.\n" +
	"\n" + 
	"  -quiet Turns verbosity off.");
	// Every invalid command line ends here with status 1, which is why the callers in parseOptions
	// rely on it never returning.
	System.exit(1);
    }

    protected void beginProcess()
    {
        nativeResources = new HashMap<String, String[]>();
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1395823123040L);
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        String copyright = TITLE + ". Copyright (c) 2002-" + year +
            " Example Software Ltd, all rights reserved.";
            
        // The two icons are referenced by xxe.jnlp; the logo is used by
        // the web start index.html.
        copyIcon("icon32x32.png", new File(deployDir, "icon32x32.png"));
        // The icons are taken from classpath resources beside this class, so they must be packaged
        // with it.
        copyIcon("icon64x64.png", new File(deployDir, "icon64x64.png"));
        copyIcon("logo200x100.png", new File(deployDir, "logo200x100.png"));

        if (index) {
            verbose("creating \"index.html\"...");

            String indexContent;

            // Applet mode is chosen by a non-null appletAppClass, the same test used later for
            // offline-allowed and the descriptor element.
            if (appletAppClass != null) {
                indexContent = getAppletIndexContent(year);
            } else {
                indexContent = getWebStartIndexContent(year);
            }

            File indexFile = new File(deployDir, "index.html");
            
            try {
                FileUtil.saveString(indexContent, indexFile);
            } catch (Exception e) {
                fatalError("cannot create \"" + indexFile + "\": " + 
                    ThrowableUtil.reason(e));
            }
        }
        
        try {
            // The writer uses UTF-8 to match the encoding declared on the first line, and it
            // autoflushes on println. PrintWriter does not throw on write errors, so endProcess
            // checks for them once through checkError.
            jnlpFile = new File(deployDir, "xxe.jnlp");

            jnlp = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(jnlpFile), "UTF-8"), true);
                
        } catch (Exception e) {
            fatalError("cannot create file " + jnlpFile + ": " +
                ThrowableUtil.reason(e));
        }
            
        jnlp.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        jnlp.print("<jnlp");

        // parseOptions guarantees a codebase for an application, which the assert documents. For
        // an applet the attribute is written only when a codebase was given; otherwise the
        // descriptor is resolved relative to the page that loads it.
        if (appletAppClass == null) {
            assert codebase != null;
            jnlp.print(" codebase=\"" + XMLText.escapeXML(codebase) + "\"");
        } else {
            if ((codebase != null) && (codebase.length() > 0)) {
                jnlp.print(" codebase=\"" + XMLText.escapeXML(codebase) + "\"");
            }
        }

        jnlp.println(" href=\"xxe.jnlp\">");
        
        jnlp.println("  <information>");
        jnlp.println("    <title>ObdeLio XML Editor</title>");
        jnlp.println("    <vendor>Example Software Ltd</vendor>");
        jnlp.println("    <homepage href=\"http://www.vendor.example/xmleditor/\"/>");
        jnlp.println("    <description>" + XMLText.escapeXML(TITLE) + "</description>");
        jnlp.println("    <description kind=\"short\">" + XMLText.escapeXML(copyright) + "</description>");
        jnlp.println("    <icon href=\"icon64x64.png\" width=\"64\" height=\"64\"/>");
        jnlp.println("    <icon href=\"icon32x32.png\" width=\"32\" height=\"32\"/>");

        // Offline use is allowed only for an application deployed without -online.
        if (!online && (appletAppClass == null)) {
            jnlp.println("    <offline-allowed/>");
        }
            
        jnlp.println("  </information>");
        
        jnlp.println("  <security>");
        jnlp.println("    <all-permissions/>");
        jnlp.println("  </security>");

        // This resources element stays open when the method returns, so processJarFiles can write
        // jar elements into it and endProcess can close it.
        jnlp.println("  <resources>");
        
        // This property asks the client to fetch Pack200-compressed jars, and only matches
        // -packjars, which compresses them.
        if (packJars) {
            jnlp.println("    <property name=\"jnlp.packEnabled\" value=\"true\"/>");
        }
        
	jnlp.println("    <j2se version=\"1.6+\" java-vm-args=\"-Xss4m\" initial-heap-size=\"64m\" max-heap-size=\"512m\"/>");
    }
    
    protected void copyIcon(String iconResource, File iconFile)
    {
        try {
            BufferedInputStream in = new BufferedInputStream(
                DeployWebStart.class.getResourceAsStream(iconResource));

            FileOutputStream out = new FileOutputStream(iconFile);                

            byte[] buffer = new byte[65535];
            int size;

            // Copies in blocks until read returns -1. A short read is written with its actual
            // size, so the output has exactly the bytes of the resource.
            while ((size = in.read(buffer)) >= 0) {
                out.write(buffer, 0, size); 
            }
        
            in.close();
            out.flush();
            out.close();

        } catch (IOException e) {
            fatalError("cannot copy icon " + iconResource + " to " + iconFile + ": " + 
                ThrowableUtil.reason(e));
        }
    }
    
    protected String getWebStartIndexContent(String year)
    {
        // Only reached without -applet, where parseOptions has set codebase, so %CODEBASE% is
        // never replaced by null. Title and codebase are XML-escaped because they land in HTML
        // text and an attribute.
        String indexContent = WEB_START_INDEX_TEMPLATE; 

        indexContent = StringUtil.replaceAll(indexContent, 
            "%TITLE%", XMLText.escapeXML(TITLE));
        indexContent = StringUtil.replaceAll(indexContent, 
            "%YEAR%", year);
        indexContent = StringUtil.replaceAll(indexContent, 
            "%CODEBASE%", XMLText.escapeXML(codebase));
            
        return indexContent;
    }

    protected String getAppletIndexContent(String year)
    {
        // -jsapplet picks the script template and -applet the applet-tag one. The class, width and
        // height are inserted as given on the command line.
        String indexContent = (isJSApplet) ? 
            JS_APPLET_INDEX_TEMPLATE : APPLET_INDEX_TEMPLATE;

        indexContent = StringUtil.replaceAll(indexContent, 
            "%TITLE%", XMLText.escapeXML(TITLE));

        indexContent = StringUtil.replaceAll(indexContent, 
            "%CLASS%", appletAppClass);

        indexContent = StringUtil.replaceAll(indexContent, 
            "%WIDTH%", appletWidth);

        indexContent = StringUtil.replaceAll(indexContent, 
            "%HEIGHT%", appletHeight);

        return indexContent;
    }

    protected String onlinePath(String path)
    {
        // The codebase is used as given, with one slash added before path.
        return codebase + "/" + path;
    }

    protected void processConfigurationLocations(Properties info,
        String[] publicConfigurationLocations)
    {
        // Each list is stored as one property with its items joined by semicolons, for example two
        // locations a and b become "a;b". The other process methods follow the same pattern under
        // their own keys.
        info.setProperty("configurations",
            StringUtil.join(';', publicConfigurationLocations));
    }

    protected void processXMLCatalogLocations(Properties info,
        String[] publicXMLCatalogLocations)
    {
        info.setProperty("catalogs",
            StringUtil.join(';', publicXMLCatalogLocations));
    }

    protected void processGUISpecLocation(Properties info,
        String guiSpecLocation)
    {
        // The GUI specification is a single location, so it is stored without joining.
        info.setProperty("guiSpecification", guiSpecLocation);
    }

    protected void processGUICustomizationLocations(Properties info,
        String[] guiCustomizationLocations)
    {
        info.setProperty("guiCustomizations",
            StringUtil.join(';', guiCustomizationLocations));
    }

    protected void processDrivePluginClassNames(Properties info,
        String[] drivePluginClassNames)
    {
        info.setProperty("drivePluginClassNames", 
            StringUtil.join(';', drivePluginClassNames));
    }

    protected void processFOProcessorPluginClassNames(Properties info,
        String[] foProcessorPluginClassNames)
    {
        info.setProperty("foProcessorPluginClassNames",
            StringUtil.join(';', foProcessorPluginClassNames));
    }

    protected void processImageToolkitPluginClassNames(Properties info,
        String[] imageToolkitPluginClassNames)
    {
        info.setProperty("imageToolkitPluginClassNames",
            StringUtil.join(';', imageToolkitPluginClassNames));
    }
    
    protected void processSpellCheckerPluginClassNames(Properties info,
        String[] spellCheckerPluginClassNames)
    {
        info.setProperty("spellCheckerPluginClassNames",
            StringUtil.join(';', spellCheckerPluginClassNames));           
    }

    protected void processJarFiles(File[] jarFiles)
    {
        // One two-slot array is reused across all jars. Start.splitOsArch fills it, and the code
        // reads slot 0 as the OS and slot 1, when not null, as the architecture.
        String[] temp = new String[2];
        
        for (File jarFile : jarFiles) {
            String jarFileName = jarFile.getName();
            boolean nativeJarFile;
            
            StringBuffer jnlpJar = new StringBuffer();
            
            if (Start.splitOsArch(jarFileName, temp)) {
                nativeJarFile = true;
                jnlpJar.append("    <jar");
            } else {
                nativeJarFile = false;
                jnlpJar.append("    <jar");
            }

            // xxe.jar is always the main jar and always eager. With -indexjars every other jar is
            // downloaded lazily, and without it every jar is eager.
            if ("xxe.jar".equals(jarFileName)) {
                jnlpJar.append(" main=\"true\" download=\"eager\"");
            } else if (indexJars) {
                jnlpJar.append(" download=\"lazy\"");
            } else {
                jnlpJar.append(" download=\"eager\"");
            }

            // The file name is first quoted as a URI path, then XML-escaped, because it becomes an
            // href attribute value.
            String urlFileName = URIComponent.quotePath(jarFileName);
                
            jnlpJar.append(" href=\"" + 
                XMLText.escapeXML(urlFileName) + "\"/>");
                
            if (nativeJarFile) {
                // Native jars are grouped by OS and architecture.
                String osAndArch = temp[0];
                
                // The OS and architecture are packed into one map key with a newline between them,
                // which endProcess splits again. For example, OS "Windows" with architecture "x86"
                // gives the key "Windows\nx86", while an OS alone is its own key.
                if (temp[1] != null) {
                    osAndArch += "\n" + temp[1];
                }
                
                String[] lines = nativeResources.get(osAndArch);
                
                if (lines == null) {
                    lines = new String[] {jnlpJar.toString()};
                } else {
                    // Jars with the same OS and architecture accumulate in one array, in the order
                    // they were processed, so each group becomes a single resources element.
                    lines = StringList.append(lines, jnlpJar.toString());
                }
                
                nativeResources.put(osAndArch, lines);
            } else {
                // An ordinary jar goes straight into the resources element that beginProcess left
                // open.
                jnlp.println(jnlpJar.toString());
            }
        }
    }

    protected void endProcess()
    {
        // The common resources element is closed before the native groups, since each native group
        // needs its own resources element carrying os and arch attributes.
        jnlp.println("  </resources>");
        
        if (nativeResources.size() > 0) {
            Set<Map.Entry<String, String[]>> entries = nativeResources.entrySet();
            
            // The groups come out in HashMap order, which need not match the order the jars were
            // processed in; the jars inside a group keep their order.
            for (Map.Entry<String, String[]> entry : entries) {
                String osAndArch = entry.getKey();
                String[] lines = entry.getValue();
                
                String os;
                String arch;
                
                String[] temp = StringUtil.split(osAndArch, '\n');
                // A key with no newline has no architecture, so only the os attribute is written.
                if (temp.length == 2) {
                    os = temp[0];
                    arch = temp[1];
                } else {
                    os = osAndArch;
                    arch = null;
                }

                jnlp.print("  <resources os=\"");
                jnlp.print(XMLText.escapeXML(os));
                
                if (arch != null) {
                    jnlp.print("\" arch=\"");
                    jnlp.print(XMLText.escapeXML(arch));
                }
                
                jnlp.println("\">");
                
                for (String jarElement : lines) {
                    jnlp.println(jarElement);
                }
                
                jnlp.println("  </resources>");
            }
        }
        
        // The descriptor element follows the same applet/application choice as index.html. The
        // applet size here is fixed, while the size seen in the page comes from -width and
        // -height.
        if (appletAppClass != null) {
            jnlp.println("  <applet-desc name=\"XXE\" width=\"800\" height=\"600\" main-class=\"com.obdelio.xmleditapp.applet.Applet\"/>");
        } else {
            jnlp.println("  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>");
        }
                
        jnlp.println("</jnlp>");

        jnlp.flush();
        jnlp.close();

        // Write errors on the jnlp writer are only recorded, so this final check is what reports a
        // failed write of xxe.jnlp.
        if (jnlp.checkError()) {
            fatalError("cannot write " + jnlpFile);
        }
    }
}
