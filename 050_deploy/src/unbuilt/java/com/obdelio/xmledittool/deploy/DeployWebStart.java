/*
 * Builds a Java Web Start deployment: it reads command-line options, copies icons, can write an
 * index.html page, and writes an xxe.jnlp descriptor. parseOptions fills the fields. beginProcess
 * opens the descriptor and writes everything up to an open resources element. The process*
 * overrides append jar and property entries into that element through the shared jnlp writer, so
 * they must run between beginProcess and endProcess. endProcess closes the element, adds an
 * application or applet description and closes the file. Whether appletAppClass is null decides
 * between a Web Start application and an applet deployment throughout.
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

public class DeployWebStart extends DeployTool
{
    /**
     * Entry point: builds a fresh instance and hands the raw command-line arguments to run.
     */
    public static void main(String[] args)
    {
        new DeployWebStart().run(args);
    }

    // ---------------------------------------------------------------------
    // Options and defaults
    // ---------------------------------------------------------------------

    // -codebase
    protected String defaultCodebase;
    /**
     * Base URL written into the jnlp codebase attribute, prefixed to paths by onlinePath and used
     * in the index page launch button; defaultCodebase keeps the computed default so usage can
     * still show it after -codebase overrides this one.
     */
    protected String codebase;

    // -index
    protected boolean index;

    // -applet|-jsapplet <app_class>
    protected boolean isJSApplet;
    /**
     * When non-null the deployment is an applet: it selects the applet index templates, suppresses
     * offline-allowed, raises the j2se version and emits applet-desc instead of application-desc.
     */
    protected String appletAppClass; // null if not specified

    // -width <integer_or_percentage>
    protected String appletWidth;

    // -height <integer_or_percentage>
    protected String appletHeight;

    // Used internally.
    protected File jnlpFile;
    /**
     * Opened in beginProcess and shared by every process* method and endProcess; it is null until
     * beginProcess runs.
     */
    protected PrintWriter jnlp;

    // ---------------------------------------------------------------------
    // Codes and constants
    // ---------------------------------------------------------------------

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
        "        <td><bold><font color='#394986'\n" +
        "        size='+3'>%TITLE%</font></bold><br>\n" +
        "        Copyright (c) 2000-%YEAR% Sample Software Ltd., all\n" +
        "        rights reserved.<br>For more information, please visit <a\n" +
        "        href='http://www.editor-vendor.example/xmleditor/'\n" +
        "        >http://www.editor-vendor.example/xmleditor/</a>.</td>\n" +
        "      </tr>\n" +
        "      <tr>\n" +
        "        <td align='center' colspan='2'><form><input\n" +
        "        onclick='window.location.href=&quot;%CODEBASE%/xxe.jnlp&quot;'\n" +
        "        value='Launch ObdeLio XML Editor' type='button'></form></td>\n" +
        "      </tr>\n" +
        "      <tr>\n" +
        "        <td colspan='2'><b>Required Software:</b> Launching ObdeLio XML\n" +
        "        Editor requires having Java<sup><small>TM</small></sup> runtime\n" +
        "        version 1.5+ and Java<sup><small>TM</small></sup> Web Start\n" +
        "        installed on your computer.  <br>You can download and install all\n" +
        "        the required software from <a\n" +
        "        href='http://java.sun.com/getjava/download.html'\n" +
        "        >http://java.sun.com/getjava/download.html</a>.</td>\n" +
        "      </tr>\n" +
        "    </table>\n" +
        "  </body>\n" +
        "</html>";

    /**
     * Width and height stay strings so either a pixel count or a percentage can be copied straight
     * into the applet tag.
     */
    protected static final String APPLET_DEFAULT_WIDTH = "100%";
    protected static final String APPLET_DEFAULT_HEIGHT = "600";

    /**
     * Static applet tag that loads its code through jnlp_href pointing at xxe.jnlp; %CLASS%,
     * %WIDTH%, %HEIGHT% and %TITLE% are filled by getAppletIndexContent.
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
        "      Sorry but ObdeLio XML Editor requires the Java<sup>TM</sup> "+
        "Plug-In\n" +
        "      version 1.6.0_10 and above in order to run.\n" +
        "    </applet>\n" +
        "  </body>\n" +
        "</html>";

    /**
     * Same parameters as the applet template, but the tag is produced in the browser by
     * deployJava.runApplet with a minimum runtime of 1.6.0_10; used when -jsapplet was given.
     */
    protected static final String JS_APPLET_INDEX_TEMPLATE =
        "<html>\n" +
        "  <head>\n" +
        "    <title>%TITLE%</title>\n" +
        "  </head>\n" +
        "  <body bgcolor='white'>\n" +
        "    <script type=\"text/javascript\"\n" +
        "            src=\"http://java.com/js/deployJava.js\"></script>\n"+
        "    <script type=\"text/javascript\">\n" +
        "//<![CDATA[\n\n" +
        "      var attributes = {name:'XXE', id:'XXE', mayscript:true,\n" +
        "                        code:'com.obdelio.xmleditapp.applet.Applet',\n" +
        "                        width:'%WIDTH%', height:'%HEIGHT%'};\n" +
        "      var parameters = {jnlp_href:'xxe.jnlp',\n" +
        "                        appClass:'%CLASS%',\n" +
        "                        separate_jvm:true, classloader_cache:false};\n"+
        "      deployJava.runApplet(attributes, parameters, '1.6.0_10');\n\n" +
        "//]]>\n" +
        "    </script>\n" +
        "  </body>\n" +
        "</html>";

    // ---------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------

    public DeployWebStart()
    {
        super("deploywebstart", "webstart");
    }

    @Override
    protected void parseOptions(String[] args)
    {
        String hostName;

        try {
            // Local host name builds the default codebase; if the lookup throws, the loopback
            // address is used so option parsing never fails here.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostName = "127.0.0.1";
        }

        this.codebase = this.defaultCodebase = "http://" + hostName + "/xxe";

        // Every option field is reset before the loop so a second call starts from the defaults.
        this.index = false;
        this.isJSApplet = false;
        this.appletAppClass = null;
        this.appletWidth = APPLET_DEFAULT_WIDTH;
        this.appletHeight = APPLET_DEFAULT_HEIGHT;

        // Options taking a value check that another argument exists and then consume it with ++i;
        // usage exits the process, so code after a failed check never runs with a missing value.
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if ("-codebase".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                codebase = args[++i];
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

                // xxe-gui: locations are kept as typed; anything else is resolved as a URL or file
                // path and must be a location inside addonDir.
                guiSpecLocation = args[++i];
                if (!guiSpecLocation.startsWith("xxe-gui:")) {
                    // A null result means the argument is neither a URL nor a file, which leads to
                    // usage and exit before url is dereferenced.
                    URL url = URLUtil.urlOrFile(guiSpecLocation);
                    if (url == null) {
                        usage();
                    }

                    guiSpecLocation = url.toExternalForm();

                    // Must be found in the addon directory.
                    String addonUrl =
                        FileUtil.fileToURL(addonDir).toExternalForm();

                    // Containment is a plain prefix test on external URL forms, so a location is
                    // accepted only when its URL text begins with the addon directory's URL.
                    if (!guiSpecLocation.startsWith(addonUrl)) {
                        usage();
                    }
                }
            } else if ("-index".equals(arg)) {
                this.index = true;
            } else if ("-online".equals(arg)) {
                this.online = true;
            } else if ("-selfsigner".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // The distinguished name is validated right away; an invalid one prints the dname
                // help text and exits with status 1.
                this.genkeyDname = args[++i];

                if (!checkDname(this.genkeyDname)) {
                    System.err.println(dnameHelpString());
                    System.exit(1);
                }
            } else if ("-quiet".equals(arg)) {
                this.quiet = true;
            } else if ("-indexjars".equals(arg)) {
                // Recommended with -applet.
                this.indexJars = true;
            } else if ("-packjars".equals(arg)) {
                // Recommended with -applet.
                this.packJars = true;
            } else if ("-applet".equals(arg) || "-jsapplet".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                // Both options set the same fields, so if both appear the last one decides the
                // class and whether the JavaScript template is used.
                this.isJSApplet = "-jsapplet".equals(arg);
                this.appletAppClass = args[++i];

                // Shorthands match case-insensitively; any other value is taken as a literal class
                // name, except one starting with "-", which is treated as a missing value and
                // reported with usage.
                if (this.appletAppClass.equalsIgnoreCase("xxe")) {
                    this.appletAppClass =
                        "com.obdelio.xmleditapp.app.Application";
                } else if (this.appletAppClass.equalsIgnoreCase("viewer")) {
                    this.appletAppClass =
                        "com.obdelio.xmleditapp.applet.ViewerApp";
                } else if (this.appletAppClass.equalsIgnoreCase("editor2")) {
                    this.appletAppClass =
                        "com.obdelio.xmleditapp.applet.Editor2App";
                } else if (this.appletAppClass.equalsIgnoreCase("editor1")) {
                    this.appletAppClass =
                        "com.obdelio.xmleditapp.applet.Editor1App";
                } else if (this.appletAppClass.startsWith("-")) {
                    usage();
                }
            } else if ("-width".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                this.appletWidth = args[++i];
            } else if ("-height".equals(arg)) {
                if (i + 1 >= args.length) {
                    usage();
                }

                this.appletHeight = args[++i];
            } else {
                // Any unknown argument prints usage and exits.
                usage();
            }
        }
    }

    /**
     * Prints the option summary to standard error and ends the process with status 1, so callers
     * may treat it as never returning; the codebase default shown is the one computed at the start
     * of parseOptions.
     */
    protected void usage()
    {
        System.err.println(
          "usage: deploywebstart ?options?\n" +
          "Options are:\n" +
          "  -codebase <url> (possibly virtual) path of directory\n" +
          "      containing xxe.jnlp.\n" +
          "      Default: " + this.defaultCodebase + "\n" +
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
          "      lazily download them. Recommended with option -applet.\n" +
          "  -packjars Compress all .jar files using Pack200\n" +
          "      compression. Recommended with option -applet.\n" +
          "\n" +
          "  -quiet Turns verbosity off.");

        System.exit(1);
    }

    @Override
    protected void beginProcess()
    {
        Calendar cal;
        {
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(1280413447455L);
            cal = tmp;
        }
        String year = Integer.toString(cal.get(Calendar.YEAR));
        String title = TITLE + ". Copyright (c) 2000-" + year + " " +
            "Sample Software Ltd., all rights reserved.";

        // All three icons are copied on every run; the logo is needed by the Web Start index page
        // and the two icons are referenced by the jnlp information section.
        copyIcon("icon32x32.png",
                 new File(this.deployDir, "icon32x32.png"));

        copyIcon("icon64x64.png",
                 new File(this.deployDir, "icon64x64.png"));

        copyIcon("logo200x100.png",
                 new File(this.deployDir, "logo200x100.png"));

        if (this.index) {
            verbose("creating \"index.html\"...");

            String indexContent;
            // With an applet class the page embeds the applet; otherwise it shows a button that
            // launches xxe.jnlp through Web Start.
            if (this.appletAppClass != null) {
                indexContent = getAppletIndexContent(year);
            } else {
                indexContent = getWebStartIndexContent(year);
            }

            File indexFile = new File(this.deployDir, "index.html");
            try {
                FileUtil.saveString(indexContent, indexFile);
            } catch (Exception e) {
                fatalError("cannot create \"" + indexFile + "\": " +
                           ThrowableUtil.reason(e));
            }
        }

        try {
            this.jnlpFile = new File(this.deployDir, "xxe.jnlp");

            // The writer encodes UTF-8 to match the XML declaration written below; it is a
            // PrintWriter and swallows IOExceptions, which is why endProcess checks checkError
            // instead of catching.
            this.jnlp =
                new PrintWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(this.jnlpFile), "UTF-8"),
                    true);
        } catch (Exception e) {
            fatalError("cannot create file " + this.jnlpFile + ": " +
                       ThrowableUtil.reason(e));
        }

        this.jnlp.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        // The codebase is escaped because it is user input placed inside an attribute value.
        this.jnlp.println(
            "<jnlp codebase=\"" +
            XMLText.escapeXML(this.codebase) +
            "\" href=\"xxe.jnlp\">");

        this.jnlp.println("  <information>");
        this.jnlp.println("    <title>ObdeLio XML Editor</title>");
        this.jnlp.println("    <vendor>Sample Software Ltd.</vendor>");
        this.jnlp.println("    <homepage href=\"http://www.editor-vendor.example/xmleditor/\"/>");
        this.jnlp.println("    <description>" + XMLText.escapeXML(TITLE) + "</description>");
        this.jnlp.println("    <description kind=\"short\">" + XMLText.escapeXML(title) + "</description>");

        this.jnlp.println("    <icon href=\"icon64x64.png\" width=\"64\" height=\"64\"/>");
        this.jnlp.println("    <icon href=\"icon32x32.png\" width=\"32\" height=\"32\"/>");

        // Offline use is declared only for a Web Start application without -online; applet
        // deployments never get it.
        if (!this.online && this.appletAppClass == null) {
            this.jnlp.println("    <offline-allowed/>");
        }

        this.jnlp.println("  </information>");

        this.jnlp.println("  <security>");
        this.jnlp.println("    <all-permissions/>");
        this.jnlp.println("  </security>");

        this.jnlp.println("  <resources>");
        // With -packjars the descriptor asks the client to fetch Pack200-compressed variants of
        // the jars.
        if (this.packJars) {
            this.jnlp.println("    <property name=\"jnlp.packEnabled\" value=\"true\"/>");
        }
        // Applet deployments need a 1.6 runtime, applications 1.5; the JVM stack and heap
        // arguments are the same for both. The resources element stays open for the process*
        // methods and is closed in endProcess.
        this.jnlp.println("    <j2se version=\"" +
                           (this.appletAppClass != null ? "1.6+" : "1.5+") +
                           "\" java-vm-args=\"-Xss4m -Xmx512m\"/>");
    }

    /**
     * Copies a classpath resource, looked up relative to this class's package, to newLocation byte
     * for byte; an IOException is reported through fatalError with the resource and target names.
     */
    protected void copyIcon(String resourceName, File newLocation)
    {
        try {
            BufferedInputStream input =
                new BufferedInputStream(
                    DeployWebStart.class.getResourceAsStream(resourceName));

            FileOutputStream output = new FileOutputStream(newLocation);

            byte[] bytes = new byte[65535];

            // read returns -1 at end of stream; a positive count r is written as is, so the last
            // partial buffer is not padded.
            for (int r; (r = input.read(bytes)) >= 0; ) {
                output.write(bytes, 0, r);
            }

            input.close();

            output.flush();
            output.close();
        } catch (IOException e) {
            fatalError("cannot copy icon " + resourceName + " to " +
                       newLocation + ": " + ThrowableUtil.reason(e));
        }
    }

    /**
     * TITLE and the codebase are XML-escaped before substitution; the year is digits only and goes
     * in unchanged.
     */
    protected String getWebStartIndexContent(String year)
    {
        String template = WEB_START_INDEX_TEMPLATE;
        template = StringUtil.replaceAll(template, "%TITLE%",
                                         XMLText.escapeXML(TITLE));
        template = StringUtil.replaceAll(template, "%YEAR%", year);
        template = StringUtil.replaceAll(template, "%CODEBASE%",
                                         XMLText.escapeXML(this.codebase));
        return template;
    }

    /**
     * The class name, width and height are substituted as given, so a width of "100%" reaches the
     * page as a percentage.
     */
    protected String getAppletIndexContent(String year)
    {
        String template =
            this.isJSApplet ? JS_APPLET_INDEX_TEMPLATE : APPLET_INDEX_TEMPLATE;

        template = StringUtil.replaceAll(template, "%TITLE%",
                                         XMLText.escapeXML(TITLE));
        template = StringUtil.replaceAll(template, "%CLASS%",
                                         this.appletAppClass);
        template = StringUtil.replaceAll(template, "%WIDTH%", this.appletWidth);
        template = StringUtil.replaceAll(template, "%HEIGHT%",
                                         this.appletHeight);
        return template;
    }

    @Override
    protected String onlinePath(String path)
    {
        return this.codebase + '/' + path;
    }

    /**
     * Writes one jar element per file into the open resources section and collects dictionary
     * names from the jars that carry them.
     */
    @Override
    protected void processJarFiles(File[] jarFiles)
    {
        String[] dictionaryNames = new String[jarFiles.length];
        int n = 0;

        for (int i = 0; i < jarFiles.length; ++i) {
            String jarFileName = jarFiles[i].getName();

            this.jnlp.print("    <jar");

            // xxe.jar is always the eager main jar and evaluationKey.jar is always eager; any
            // other jar is lazy only when -indexjars was given, eager otherwise.
            if ("xxe.jar".equals(jarFileName)) {
                this.jnlp.print(" main=\"true\" download=\"eager\"");
            } else if ("evaluationKey.jar".equals(jarFileName)) {
                this.jnlp.print(" download=\"eager\"");
            } else {
                if (this.indexJars) {
                    this.jnlp.print(" download=\"lazy\"");
                } else {
                    this.jnlp.print(" download=\"eager\"");
                }
            }

            this.jnlp.println(" href=\"" + XMLText.escapeXML(jarFileName) + "\"/>");

            // A name ending in "__dar.jar" loses its 9-character suffix, so "xmlAndHtml5__dar.jar"
            // yields "xmlAndHtml5"; the length check skips a bare "__dar.jar", which would give an
            // empty name.
            if (jarFileName.endsWith("__dar.jar") && jarFileName.length() > 9) {
                dictionaryNames[n++] =
                    jarFileName.substring(0, jarFileName.length() - 9);
            }
        }

        // The property is written only when at least one dictionary jar was found; the array is
        // first cut to its n filled slots so no nulls reach joinEscaped.
        if (n > 0) {
            dictionaryNames = (String[]) ArrayUtil.trimToSize(dictionaryNames, n);
            // Example:
            //   <property name="javaws.XXE.dictionaryNames" value="xmlAndHtml5" />
            this.jnlp.println(
              "    <property name=\"javaws.XXE.dictionaryNames\"\n" +
              "      value=\"" + joinEscaped(dictionaryNames) + "\"/>");
        }
    }

    /**
     * Emits one property listing every configuration location, joined by joinEscaped; it writes
     * into the resources element left open by beginProcess.
     */
    @Override
    protected void processConfigurationLocations(String[] configurationLocations)
    {
        // Example:
        //   <property name="javaws.XXE.configurations" value="configuration.txt" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.configurations\"\n" +
          "      value=\"" + joinEscaped(configurationLocations) + "\"/>");
    }

    /**
     * Same pattern as the configuration property, for XML catalog locations.
     */
    @Override
    protected void processXMLCatalogLocations(String[] catalogLocations)
    {
        // Example:
        //   <property name="javaws.XXE.catalogs" value="catalog.xml" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.catalogs\"\n" +
          "      value=\"" + joinEscaped(catalogLocations) + "\"/>");
    }

    /**
     * A single location, so it is escaped directly instead of joined.
     */
    @Override
    protected void processGUISpecLocation(String guiSpecLocation)
    {
        // Example:
        //  <property name="javaws.XXE.guiSpecification"
        //    value="xxe-gui:app/Professional.xxe_gui" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.guiSpecification\"\n" +
          "      value=\"" + XMLText.escapeXML(guiSpecLocation) + "\"/>");
    }

    /**
     * Lists the GUI customization locations in one property, in the shape shown above.
     */
    @Override
    protected void processGUICustomizationLocations(String[] customizationLocations)
    {
        // Example:
        //   <property name="javaws.XXE.guiCustomizations" value="customizeGUI.js" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.guiCustomizations\"\n" +
          "      value=\"" + joinEscaped(customizationLocations) + "\"/>");
    }

    /**
     * Plugin class names are joined into one property value, as the space-separated example shows.
     */
    @Override
    protected void processDrivePluginClassNames(String[] drivePluginClassNames)
    {
        // Example:
        //   <property name="javaws.XXE.drivePluginClassNames" value="com.foo.LocalDrivePlugin com.foo.RemoteDrivePlugin" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.drivePluginClassNames\"\n" +
          "      value=\"" + joinEscaped(drivePluginClassNames) + "\"/>");
    }

    /**
     * Same joined-property pattern for FO processor plugin classes.
     */
    @Override
    protected void processFOProcessorPluginClassNames(String[] foProcessorPluginClassNames)
    {
        // Example:
        //   <property name="javaws.XXE.foProcessorPluginClassNames" value="com.foo.FOUserAgentPlugin" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.foProcessorPluginClassNames\"\n" +
          "      value=\"" + joinEscaped(foProcessorPluginClassNames) + "\"/>");
    }

    /**
     * Same joined-property pattern for image toolkit plugin classes.
     */
    @Override
    protected void processImageToolkitPluginClassNames(String[] imageToolkitPluginClassNames)
    {
        // Example:
        //   <property name="javaws.XXE.imageToolkitPluginClassNames" value="com.foo.ImageToolkitPlugin" />
        this.jnlp.println(
          "    <property name=\"javaws.XXE.imageToolkitPluginClassNames\"\n" +
          "      value=\"" + joinEscaped(imageToolkitPluginClassNames) + "\"/>");
    }

    /**
     * Must be the last call on the writer: it closes the resources element opened in beginProcess
     * and finishes the document.
     */
    @Override
    protected void endProcess()
    {
        this.jnlp.println("  </resources>");
        // The applet description uses a fixed 800x600 size, separate from the -width and -height
        // values used only in index.html.
        if (this.appletAppClass != null) {
            this.jnlp.println("  <applet-desc name=\"XXE\" " +
                              "width=\"800\" height=\"600\" " +
                              "main-class=\"com.obdelio.xmleditapp.applet.Applet\"/>");
        } else {
            this.jnlp.println(
                "  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>");
        }
        this.jnlp.println("</jnlp>");

        this.jnlp.flush();
        this.jnlp.close();
        // Because PrintWriter never throws, checkError is the only way to learn that an earlier
        // write, the flush or the close failed; a failure is reported with the descriptor's path.
        if (this.jnlp.checkError()) {
            fatalError("cannot write " + this.jnlpFile);
        }
    }
}
