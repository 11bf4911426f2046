/*
 * Generates the files needed to deploy the editor through Java Web Start or as a browser applet.
 * Option parsing fills the codebase, signing, applet and flag fields before any output is written.
 * beginProcess then copies three icon resources, optionally writes index.html, opens xxe.jnlp and
 * writes its header and the start of its resources element. The overridden process methods append
 * jar and property entries to that open writer, and endProcess closes the resources element, adds
 * the application or applet descriptor and closes the file. Those calls must happen in that order,
 * because jnlp is only opened in beginProcess.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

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

/**
Java Web Start and applet deployment tool. Generates index.html and xxe.jnlp file, plus icons. */
public class DeployWebStart extends DeployTool {
    protected String defaultCodebase;
    /**
     * Codebase from -codebase. After parsing it is never null in Web Start mode, but it may stay
     * null or empty in applet mode.
     */
    protected String codebase;
    /**
     * Set by -index; controls whether beginProcess writes index.html.
     */
    protected boolean index;
    /**
     * True when -jsapplet was used rather than -applet; this picks the JavaScript index template
     * instead of the applet tag template.
     */
    protected boolean isJSApplet;
    /**
     * Non-null only when -applet or -jsapplet was given; this null test is what switches the whole
     * tool between applet and Web Start output.
     */
    protected String appletAppClass;
    /**
     * Width and height are copied as given into the applet index templates, so either an integer
     * or a percentage works; they do not affect the fixed size written into the JNLP applet-desc.
     */
    protected String appletWidth;
    protected String appletHeight;

    /**
     * Kept so that creation and write errors can name the file.
     */
    protected File jnlpFile;
    /**
     * Open from beginProcess until endProcess. Every process method writes through it, so none of
     * them can run before beginProcess.
     */
    protected PrintWriter jnlp;

    /**
     Java Web Start and applet deployment tool. Generates index.html and xxe.jnlp file, plus icons.

     @param args see usage message. */
    static public void main(String[] args) {
        // All of the work is done by run in the superclass, which calls the overridden hooks
        // below.
        DeployWebStart dwt = new DeployWebStart();
        dwt.run(args);
    }

    public DeployWebStart() {
        super("deploywebstart", "webstart");
    }

    @Override
    protected void parseOptions(String[] args) {
        // Any failure to resolve the local host, not only an UnknownHostException, falls back to
        // the loopback address literal.
        String localhost = null;

        try {
            InetAddress addr = InetAddress.getLocalHost();
            localhost = addr.getHostName();
        } catch(Exception e) {
            localhost = "127.0.0.1";
        }
        defaultCodebase = "http://" + localhost + "/xxe";

        // Every field is reset before the scan, so the results depend only on this args array.
        codebase = null;
        index = false;
        isJSApplet = false;
        appletAppClass = null;
        appletWidth = APPLET_DEFAULT_WIDTH;
        appletHeight = APPLET_DEFAULT_HEIGHT;

        int i;
        for(i = 0; i < args.length; i++) {
            String arg = args[i];

            if("-codebase".equals(arg)) {
                // usage() exits the JVM, so the ++i below is reached only when a value really
                // follows the option. The same pattern guards every option that takes a value.
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                codebase = args[i];
            } else if("-storepass".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                storepass = args[i];
            } else if("-storetype".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                storetype = args[i];
            } else if("-keystore".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                keystore = args[i];
            } else if("-keypass".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                keypass = args[i];
            } else if("-alias".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                alias = args[i];
            } else if("-gui".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                guiSpecLocation = args[i];

                // Locations using the xxe-gui: scheme are accepted without checks. Anything else
                // must parse as a URL or file, and its external form must start with the URL of
                // the addon directory, or usage() ends the run. The stored value is the normalized
                // external form.
                if(!guiSpecLocation.startsWith("xxe-gui:")) {
                    URL url = URLUtil.urlOrFile(guiSpecLocation);
                    if(url == null) {
                        usage();
                    }
                    guiSpecLocation = url.toExternalForm();

                    // Must be found in the addon directory.
                    String addonDirURL =
                        FileUtil.fileToURL(addonDir).toExternalForm();
                    if(!guiSpecLocation.startsWith(addonDirURL)) {
                        usage();
                    }
                }
            } else if("-index".equals(arg)) {
                index = true;
            } else if("-online".equals(arg)) {
                online = true;
            } else if("-selfsigner".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                genkeyDname = args[i];

                // A malformed distinguished name prints the dname syntax help and exits with
                // status 1, instead of printing the general usage text.
                if(!checkDname(genkeyDname)) {
                    System.err.println(dnameHelpString());
                    System.exit(1);
                }
            } else if("-quiet".equals(arg)) {
                quiet = true;
            } else if("-indexjars".equals(arg)) {
                indexJars = true;
            } else if("-packjars".equals(arg)) {
                packJars = true;
            } else if("-applet".equals(arg) || "-jsapplet".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                // -applet and -jsapplet share this branch, and the flag records which one matched.
                // If both appear, the last one sets the class and the flag.
                isJSApplet = "-jsapplet".equals(arg);
                ++i;
                appletAppClass = args[i];

                // The four shorthands are matched case-insensitively. Any other value is taken as
                // a full class name, unless it starts with "-", which means the option value was
                // missing.
                if(appletAppClass.equalsIgnoreCase("xxe")) {
                    appletAppClass =
                        "com.obdelio.xmleditapp.app.Application";
                } else if(appletAppClass.equalsIgnoreCase("viewer")) {
                    appletAppClass =
                        "com.obdelio.xmleditapp.applet.ViewerApp";
                } else if(appletAppClass.equalsIgnoreCase("editor2")) {
                    appletAppClass =
                        "com.obdelio.xmleditapp.applet.Editor2App";
                } else if(appletAppClass.equalsIgnoreCase("editor1")) {
                    appletAppClass =
                        "com.obdelio.xmleditapp.applet.Editor1App";
                } else if(appletAppClass.startsWith("-")) {
                    // Unknown option.
                    usage();
                }
            } else if("-width".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                appletWidth = args[i];
            } else if("-height".equals(arg)) {
                if(i + 1 >= args.length) {
                    usage();
                }
                ++i;
                appletHeight = args[i];
            } else {
                // Any unrecognized argument ends the run through usage().
                usage();
            }
        }

        // Only Web Start mode gets the default codebase, because an applet's JNLP can be resolved
        // relative to the page. For example, "-codebase" with an empty string and no -applet still
        // ends up as defaultCodebase.
        if(appletAppClass == null) {
            if(codebase == null || codebase.length() == 0) {
                codebase = defaultCodebase;
            }
        }
    }

    /**
     * Prints the help text, whose defaults come from the current fields and constants, then exits
     * with status 1. It never returns to the caller.
     */
    protected void usage() {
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
"      Default: testkeypass\n" +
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
"      \"com.obdelio.xmleditapp.app.Application\".\n" +
"      \"viewer\" is a shorthand for\n" +
"      \"com.obdelio.xmleditapp.applet.ViewerApp\".\n" +
"      \"editor1\" is a shorthand for\n" +
"      \"com.obdelio.xmleditapp.applet.Editor1App\".\n" +
"      \"editor2\" is a shorthand for\n" +
"      \"com.obdelio.xmleditapp.applet.Editor2App\".\n" +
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
"  -quiet Turns verbosity off.");

        System.exit(1);
    }

    @Override
    protected void beginProcess() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1317206703975L);
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        String description = 
          TITLE + ". Copyright (c) 2000-" + year +
          " Example Vendor Inc., all rights reserved.";

        // The icons are copied in both modes, because the JNLP icon elements and the Web Start
        // index page refer to them by these names.
        copyIcon("icon32x32.png", new File(deployDir, "icon32x32.png"));
        copyIcon("icon64x64.png", new File(deployDir, "icon64x64.png"));
        copyIcon("logo200x100.png", new File(deployDir, "logo200x100.png"));

        if(index) {
            verbose("creating \"index.html\"...");

            String data;
            // The index template is chosen by mode, and the applet variants do not use the year.
            if(appletAppClass != null) {
                data = getAppletIndexContent(year);
            } else {
                data = getWebStartIndexContent(year);
            }

            File file = new File(deployDir, "index.html");
            try {
                FileUtil.saveString(data, file);
            } catch(Exception e) {
                fatalError("cannot create \"" + file + "\": " + 
                           ThrowableUtil.reason(e));
            }
        }

        // -----------------------------------------------------------------

        try {
            // The writer encodes as UTF-8 to match the XML declaration written first, and it
            // autoflushes on each println.
            jnlpFile = new File(deployDir, "xxe.jnlp");
            jnlp = new PrintWriter(
              new OutputStreamWriter(
                new FileOutputStream(jnlpFile), "UTF-8"),
                true); // autoFlush
        } catch(Exception e) {
            fatalError("cannot create file " + jnlpFile + ": " + 
                       ThrowableUtil.reason(e));
        }

        jnlp.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        jnlp.print("<jnlp");
        // The assert depends on parseOptions having defaulted codebase in Web Start mode. In
        // applet mode the attribute is written only when a non-empty codebase was given.
        if(appletAppClass == null) {
            assert codebase != null;
            jnlp.print(" codebase=\"" + XMLText.escapeXML(codebase) + "\"");
        } else {
            if(codebase != null && codebase.length() > 0) {
                jnlp.print(" codebase=\"" + XMLText.escapeXML(codebase) + "\"");
            }
        }
        jnlp.println(" href=\"xxe.jnlp\">");

        jnlp.println("  <information>");
        jnlp.println("    <title>" + "ObdeLio XML Editor" + "</title>");
        jnlp.println("    <vendor>Example Vendor Inc.</vendor>");
        jnlp.println("    <homepage href=\"" +
                     "http://www.vendor.example/product/" + "\"/>");
        jnlp.println("    <description>" + XMLText.escapeXML(TITLE) +
                     "</description>");
        jnlp.println("    <description kind=\"short\">" +
                     XMLText.escapeXML(description) +
                     "</description>");
        jnlp.println("    <icon href=\"icon64x64.png\" width=\"64\" height=\"64\"/>");
        jnlp.println("    <icon href=\"icon32x32.png\" width=\"32\" height=\"32\"/>");
        // offline-allowed is written only for a Web Start application that was not run with
        // -online.
        if(!online && appletAppClass == null) {
            /* Not applicable to an applet. */
            jnlp.println("    <offline-allowed/>");
        }
        jnlp.println("  </information>");

        jnlp.println("  <security>");
        jnlp.println("    <all-permissions/>");
        jnlp.println("  </security>");

        jnlp.println("  <resources>");

        // This property tells the Web Start client it may fetch Pack200-compressed jars, and it
        // only makes sense together with -packjars.
        if(packJars) {
            jnlp.println("    <property name=\"jnlp.packEnabled\" value=\"true\"/>");
        }
        // The resources element stays open after this. The process methods add their jar and
        // property entries, and endProcess closes it.
        jnlp.println("    <j2se version=\"1.6+\" java-vm-args=\"-Xss4m -Xmx512m\"/>");
    }

    /**
     * Streams the named class-path resource next to this class into the target file in 64 KB
     * chunks. Read or write failures end the run through fatalError.
     */
    protected void copyIcon(String resourceName, File file) {
        try {
            BufferedInputStream input = new BufferedInputStream(
              DeployWebStart.class.getResourceAsStream(resourceName));

            FileOutputStream output = new FileOutputStream(file);

            byte[] buf = new byte[65535];
            int n;
            while( (n = input.read(buf)) >= 0 ) {
                output.write(buf, 0, n);
            }
            input.close();
            output.flush();
            output.close();
        } catch(IOException e) {
            fatalError("cannot copy icon " + resourceName + " to " + file +
                       ": " + ThrowableUtil.reason(e));
        }
    }

    /**
     * Fills the Web Start page template. Title and codebase are XML-escaped, because codebase
     * lands inside an onclick attribute that builds codebase + "/xxe.jnlp".
     */
    protected String getWebStartIndexContent(String year) {
        String data = WEB_START_INDEX_TEMPLATE;
        data = StringUtil.replaceAll(data, "%TITLE%", XMLText.escapeXML(TITLE));
        data = StringUtil.replaceAll(data, "%YEAR%", year);
        data = StringUtil.replaceAll(data, "%CODEBASE%", XMLText.escapeXML(codebase));

        return data;
    }

    /**
     * The applet templates use the class, width and height exactly as given on the command line;
     * only the title is escaped.
     */
    protected String getAppletIndexContent(String year) {
        String data;
        if(isJSApplet) {
            data = JS_APPLET_INDEX_TEMPLATE;
        } else {
            data = APPLET_INDEX_TEMPLATE;
        }

        data = StringUtil.replaceAll(data, "%TITLE%", XMLText.escapeXML(TITLE));
        data = StringUtil.replaceAll(data, "%CLASS%", appletAppClass);
        data = StringUtil.replaceAll(data, "%WIDTH%", appletWidth);
        data = StringUtil.replaceAll(data, "%HEIGHT%", appletHeight);

        return data;
    }

    @Override
    protected String onlinePath(String filename) {
        if(codebase == null || codebase.length() == 0) {
            return defaultCodebase + '/' + filename;
        }
        return codebase + '/' + filename;
    }

    /**
     * Writes one jar element per file and collects dictionary names along the way. The names array
     * is sized for the worst case, where every jar is a dictionary, and is trimmed afterwards.
     */
    @Override
    protected void processJarFiles(File[] jars) {
        String[] names = new String[jars.length];
        int n = 0;
        int i;
        for(i = 0; i < jars.length; i++) {
            String name = jars[i].getName();
            jnlp.print("    <jar");
            // xxe.jar is always the eager main jar and evaluationKey.jar is always eager. Other
            // jars become lazy only with -indexjars.
            if("xxe.jar".equals(name)) {
                jnlp.print(" main=\"true\" download=\"eager\"");
            } else if("evaluationKey.jar".equals(name)) {
                jnlp.print(" download=\"eager\"");
            } else if(indexJars) {
                jnlp.print(" download=\"lazy\"");
            } else {
                jnlp.print(" download=\"eager\"");
            }
            jnlp.println(" href=\"" + XMLText.escapeXML(name) + "\"/>");

            // The suffix "__dar.jar" is 9 characters long, so "en__dar.jar" (11 characters) gives
            // "en". The length test skips a file named only "__dar.jar", which would otherwise
            // give an empty name.
            if(name.endsWith("__dar.jar") && name.length() > 9) {
                // Name of a dictionary contained in a "abcd__dar.jar" file.

                names[n++] = name.substring(0, name.length()-9);
            }
        }

        // The property is left out entirely when no dictionary jar is present.
        if(n > 0) {
            names = (String[]) ArrayUtil.trimToSize(names, n);
            jnlp.println("    <property name=\"javaws.XXE.dictionaryNames\"\n" +
                         "      value=\"" + joinEscaped(names) + "\"/>");
        }
    }

    /**
     * Each list-valued hook writes one javaws.XXE property, with its values combined by
     * joinEscaped in the order received.
     */
    @Override
    protected void processConfigurationLocations(String[] names) {
        jnlp.println("    <property name=\"javaws.XXE.configurations\"\n" +
                     "      value=\"" + joinEscaped(names) + "\"/>");
    }

    @Override
    protected void processXMLCatalogLocations(String[] locations) {
        jnlp.println("    <property name=\"javaws.XXE.catalogs\"\n" +
                     "      value=\"" + joinEscaped(locations) + "\"/>");
    }

    /**
     * The single GUI specification location is escaped directly, since there is no list to join.
     */
    @Override
    protected void processGUISpecLocation(String location) {
        jnlp.println("    <property name=\"javaws.XXE.guiSpecification\"\n" +
                     "      value=\"" + XMLText.escapeXML(location) + "\"/>");
    }

    @Override
    protected void processGUICustomizationLocations(String[] locations) {
        jnlp.println("    <property name=\"javaws.XXE.guiCustomizations\"\n" +
                     "      value=\"" + joinEscaped(locations) + "\"/>");
    }

    @Override
    protected void processDrivePluginClassNames(String[] classNames) {
        jnlp.println("    <property name=\"javaws.XXE.drivePluginClassNames\"\n" +
                     "      value=\"" + joinEscaped(classNames) + "\"/>");
    }

    @Override
    protected void processFOProcessorPluginClassNames(String[] classNames) {
        jnlp.println("    <property name=\"javaws.XXE.foProcessorPluginClassNames\"\n" +
                     "      value=\"" + joinEscaped(classNames) + "\"/>");
    }

    @Override
    protected void processImageToolkitPluginClassNames(String[] classNames) {
        jnlp.println("    <property name=\"javaws.XXE.imageToolkitPluginClassNames\"\n" +
                     "      value=\"" + joinEscaped(classNames) + "\"/>");
    }

    /**
     * Closes the resources element left open by beginProcess and adds the descriptor for the
     * current mode. It must be the last call that writes to jnlp.
     */
    @Override
    protected void endProcess() {
        jnlp.println("  </resources>");

        // The JNLP applet-desc always uses 800x600 and the generic applet class. The real size and
        // application class come from the index page parameters.
        if(appletAppClass != null) {
            jnlp.println("  <applet-desc name=\"XXE\"" +
                         " width=\"800\" height=\"600\"" +
                         " main-class=\"com.obdelio.xmleditapp.applet.Applet\"/>");
        } else {
            jnlp.println("  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>");
        }

        jnlp.println("</jnlp>");
        jnlp.flush();
        jnlp.close();

        // PrintWriter does not throw on write errors, so checkError is the only way a failed write
        // is detected, and it is checked after close.
        if(jnlp.checkError()) {
            fatalError("cannot write " + jnlpFile);
        }
    }

    // Constants ---------------------------------------------------------

    static protected final String WEB_START_INDEX_TEMPLATE =
"<html>\n" +
"  <head>\n" +
"    <title>%TITLE%</title>\n" +
"  </head>\n" +
"  <body bgcolor='white'>\n" +
"    <table border='0' width='100%' cellpadding='10'>\n" +
"      <tr>\n" +
"        <td valign='top'><img src='logo200x100.png' alt='ObdeLio'\n" +
"        width='200' height='100'></td>\n" +
"        <td><bold><font color='#394986'\n" +
"        size='+3'>%TITLE%</font></bold><br>\n" +
"        Copyright (c) 2000-%YEAR% Example Vendor Inc., all\n" +
"        rights reserved.<br>For more information, please visit <a\n" +
"        href='http://www.vendor.example/product/'\n" +
"        >http://www.vendor.example/product/</a>.</td>\n" +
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
     * These are strings, not numbers, so a percentage such as the default width can be passed
     * through unchanged.
     */
    static protected final String APPLET_DEFAULT_WIDTH = "100%";
    static protected final String APPLET_DEFAULT_HEIGHT = "600";

    /**
     * Static applet tag that takes the JNLP through jnlp_href and asks for a separate JVM. The
     * %...% placeholders are filled by getAppletIndexContent.
     */
    static protected final String APPLET_INDEX_TEMPLATE =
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
     * Same parameters as the applet template, but the tag is produced at page load by the
     * deployJava script, which is given the minimum plug-in version.
     */
    static protected final String JS_APPLET_INDEX_TEMPLATE =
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
}
