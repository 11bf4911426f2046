/*
 * Sets up JavaHelp: initialize looks for a help set for the default locale's language, falls back
 * to a language-neutral one, then builds the broker and registers a context-sensitive-help
 * manager. The first time that manager is asked for a help set, help sets bundled for the loaded
 * configurations are merged into the main one. All state is static and set by initialize, which
 * must run first; without a help set the broker stays null and setHelpId and addConfigHelp do
 * nothing.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.HelpInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.help.BackAction;
import javax.help.CSH;
import javax.help.ForwardAction;
import javax.help.HelpAction;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.PrintAction;
import javax.help.PrintSetupAction;
import javax.help.SeparatorAction;
import javax.swing.ImageIcon;

public final class HelpSupport
{
    private HelpSupport()
    {
    }
    
    private static App app; 
            
    private static String language;
    private static HelpBroker helpBroker;
    /**
     * Set on the first addConfigHelp call even when no broker exists, so configuration help is
     * merged at most once.
     */
    private static boolean helpSetsAdded;
    
    public static void initialize(App app)
    {
        HelpSupport.app = app;

        language = Locale.getDefault().getLanguage();
        // Example: a default language of fr gives /xxe_help_fr/jhelpset.hs.
        String resource = "/xxe_help_" + language + "/jhelpset.hs";

        URL hsUrl = HelpSupport.class.getResource(resource);

        if (hsUrl == null)
        {
            resource = "/xxe_help/jhelpset.hs"; 
            hsUrl = HelpSupport.class.getResource(resource);
        }

        if (hsUrl == null)
            return;

        try
        {
            // A help set that fails to parse leaves helpBroker null, which turns off help
            // everywhere else.
            HelpSet2 hs = new HelpSet2(hsUrl);

            // Create a HelpBroker object.
            helpBroker = hs.createHelpBroker();
            
            // Add a CSH.Manager.
            CSH.addManager(new CSHManagerImpl(hs));
        }
        catch (HelpSetException ignored)
        {
        }
    }
    
    // -- Private classes -------------------------------------------------

    private static final class CSHManagerImpl implements CSH.Manager
    {
        public final HelpSet mainHelpSet;

        public CSHManagerImpl(HelpSet mainHelpSet)
        {
            this.mainHelpSet = mainHelpSet;
        }
        
        public HelpSet getHelpSet(Object target, AWTEvent event)
        {
            // Merges configuration help lazily, on the first context-sensitive lookup; later calls
            // return at once.
            addConfigHelp();
            return mainHelpSet;
        }
        
        public String getHelpIDString(Object target, AWTEvent event)
        {
            // Supplies no ID itself, leaving IDs to those attached with setHelpId.
            return null;
        }
    }

    private static final class HelpSet2 extends HelpSet
    {
        public HelpSet2(URL hsUrl) throws HelpSetException
        {
            // Passes a null class loader; the presentation added next is made the default by its
            // true argument.
            super(null, hsUrl);

            // Install the custom presentation.
            this.addPresentation(new Presentation2(), true);
        }
    }

    private static final class Presentation2 extends HelpSet.Presentation
    {
        public Presentation2()
        {
            // Views shown without view images, 800 by 600 at the screen origin, titled from the
            // help message, no image, and a toolbar filled by getHelpActions.
            super("Presentation2", true, false,
                new Dimension(800, 600), new Point(0, 0),
                Msg.msg("help"), // title
                null,
                true,
                null);
        }

        /**
         * Builds a fresh toolbar list per call: back, forward, separator, print setup and print,
         * each with an icon read from a resource beside this class.
         */
        public Enumeration<HelpAction> getHelpActions(HelpSet hs, Object o)
        {
            Vector<HelpAction> helpActions = new Vector<HelpAction>();

            // Back Action.
            HelpAction helpAction = new BackAction(o);
            helpAction.putValue("icon",
                new ImageIcon(HelpSupport.class.getResource("BackAction.png")));
            helpActions.addElement(helpAction);

            // Forward Action.
            helpAction = new ForwardAction(o);
            helpAction.putValue("icon",
                new ImageIcon(HelpSupport.class.getResource(
                "ForwardAction.png")));
            helpActions.addElement(helpAction);

            // Add a separator.
            helpActions.addElement(new SeparatorAction(o));

            // Print Setup Action.
            helpAction = new PrintSetupAction(o);
            helpAction.putValue("icon",
                new ImageIcon(HelpSupport.class.getResource(
                "PrintSetupAction.png")));
            helpActions.addElement(helpAction);

            // Print Action.
            helpAction = new PrintAction(o);
            helpAction.putValue("icon",
                new ImageIcon(HelpSupport.class.getResource("PrintAction.png")));
            helpActions.addElement(helpAction);
            
            return helpActions.elements();
        }
    }

    public static HelpBroker getHelpBroker()
    {
        return helpBroker;
    }
            
    public static void setHelpId(Component comp, String id)
    {
        // Without a broker no ID is recorded, so components given IDs before initialize succeeds
        // keep none.
        if (helpBroker != null)
            CSH.setHelpIDString(comp, id);
    }

    public static void addConfigHelp()
    {
        if (helpSetsAdded)
            return;
        helpSetsAdded = true;

        if (helpBroker == null)
            return;

        // A set, so configurations sharing one help jar add it once.
        HashSet<String> basenames = new HashSet<String>();

        Configuration[] configs = app.getConfigurations();
        for (Configuration config : configs)
        {
            HelpInfo hi = (HelpInfo) config.get("help");
            if (hi == null)
                continue;

            String basename = URLUtil.getRawBaseName(hi.getLocation().url);

            int n;
            // Only names ending in .jar and longer than that suffix count: foo.jar becomes foo,
            // which is then looked up as /foo_fr/jhelpset.hs or /foo/jhelpset.hs.
            if (basename != null && (n = basename.length()) > 4 && 
                basename.endsWith(".jar"))
            {
                basenames.add(basename.substring(0, n-4));
            }
        }

        HelpSet main = helpBroker.getHelpSet();
        for (String basename : basenames)
            addConfigHelp(basename, main);
    }

    private static void addConfigHelp(String basename, HelpSet main)
    {
        String resource = "/" + basename + "_" + language + "/jhelpset.hs";
        URL hsUrl = HelpSupport.class.getResource(resource);

        if (hsUrl == null)
        {
            resource = "/" + basename + "/jhelpset.hs";
            hsUrl = HelpSupport.class.getResource(resource);
        }

        if (hsUrl == null)
            return;

        // Any failure to read or merge one set is ignored, so one broken help jar does not stop
        // the others.
        try
        {
            HelpSet hs = new HelpSet(/*classLoader*/null, hsUrl);
            main.add(hs);
        }
        catch (Exception ignored)
        {
        }
    }
}
