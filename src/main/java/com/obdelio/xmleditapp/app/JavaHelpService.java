/*
 * Provides context help through JavaHelp. The constructor loads one main help set. On the first
 * use of either help method, the focused app's configurations are scanned, and each help set they
 * declare is merged into the main one before a single HelpBroker is created. Help set resources
 * are looked up on the class path, with the language-specific folder tried first. Initialization
 * runs only once; if it fails, the broker stays null, help buttons are disabled and showHelpTopic
 * returns false.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.util.LocaleUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.HelpInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.LazyConfig;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractButton;

// Help service which adds HelpSet instances dynamically, as they are
// declared in each Configuration.

public final class JavaHelpService implements HelpSystem.Service
{
    private final List<App> appList;
    private final String language;
    private final HelpSet mainHelpSet;
    /**
     * Names already merged. It starts with the main set's name so that set is never added twice.
     */
    private final HashSet<String> helpSetNames;
    private boolean initialized;
    private HelpBroker helpBroker;

    public JavaHelpService(List<App> appList) throws Exception
    {
        this.appList = appList;

        language = LocaleUtil.getIndividualLanguageCode(Locale.getDefault());

        // The folder suffixed with the default locale's language code is tried first, then the
        // plain folder. If neither exists, the constructor throws.
        String path = "/xxe_help_" + language + "/jhelpset.hs";
        URL url = JavaHelpService.class.getResource(path);
        if ( url == null )
            url = JavaHelpService.class.getResource("/xxe_help/jhelpset.hs");
        if ( url == null )
            throw new RuntimeException("didn't find resource \"/xxe_help/jhelpset.hs\"");
        
        mainHelpSet = new HelpSet(null, url);

        helpSetNames = new HashSet<String>();
        helpSetNames.add("xxe_help");
    }

    @Override
    public void configureHelpButton(AbstractButton button, String helpId)
    {
        // The flag is set before initialize runs, so a failing initialization is not retried and
        // helpBroker stays null.
        if ( ! initialized )
        {
            initialized = true;

            try
            {
                initialize();
            }
            catch (Exception e)
            {
            }
        }

        if ( helpBroker != null && helpId != null )
        {
            helpBroker.enableHelpOnButton(button, helpId, null);
        }
        else
        {
            button.setEnabled(false);
        }
    }

    @Override
    public boolean showHelpTopic(String helpId)
    {
        if ( ! initialized )
        {
            initialized = true;

            try
            {
                initialize();
            }
            catch (Exception e)
            {
            }
        }

        // Any exception while showing the topic, such as an unknown id, gives false.
        if ( helpBroker != null && helpId != null )
        {
            try
            {
                helpBroker.setDisplayed(true);
                helpBroker.setCurrentID(helpId);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    private void initialize() throws Exception
    {
        // Dynamically add a help set for each Configuration declaring its
        // own.

        App app = AppList.getFocusedApp(appList);

        if ( app != null )
        {
            // Lazy Configurations are realized first, so that their names
            // and help sets are available.

            Configuration[] configs = app.getConfigurations();

            for ( Configuration config : configs )
            {
                // Lazy configurations are realized against the focused app before their name and
                // help info are read.
                if ( config instanceof LazyConfig )
                    ((LazyConfig) config).realize(app);

                String name = config.getName();

                if ( name != null )
                {
                    String[] helpNames = getHelpNames(config);

                    if ( helpNames != null )
                    {
                        for ( String helpSetName : helpNames )
                        {
                            try
                            {
                                addHelpSet(helpSetName);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                }
            }
        }

        // The broker is created only after all help sets are merged, from the main set that now
        // contains them.
        helpBroker = mainHelpSet.createHelpBroker();

        try
        {
            // Sizing is optional: a broker that does not support it throws
            // UnsupportedOperationException, which is ignored.
            helpBroker.setSize(DialogUtil.pxDimension(800, 600));
        }
        catch (UnsupportedOperationException e)
        {
        }
    }

    private static String[] getHelpNames(Configuration config)
    {
        HelpInfo helpInfo = (HelpInfo) config.get("help");
        return ( helpInfo == null ) ? null : helpInfo.getNames();
    }

    public boolean addHelpSet(String helpName) throws Exception
    {
        // Returns true at once for a name already merged. For example, name "guide" with language
        // "fr" tries /guide_fr/jhelpset.hs, then /guide/jhelpset.hs. The name is recorded only
        // after a successful merge, so a missing resource returns false and can be tried again
        // later.
        if ( helpSetNames.contains(helpName) )
            return true;

        // Localized help set first, then the default one.
        String helpURL = "/" + helpName + "_" + language + "/jhelpset.hs";
        URL url = JavaHelpService.class.getResource(helpURL);
        
        if ( url == null )
        {
            helpURL = "/" + helpName + "/jhelpset.hs";
            url = JavaHelpService.class.getResource(helpURL);
        }

        if ( url != null )
        {
            addHelpSet(url);
            helpSetNames.add(helpName);
            return true;
        }
        else
        {
            return false;
        }
    }

    public void addHelpSet(URL url) throws Exception
    {
        HelpSet helpSet = new HelpSet(null, url);
        mainHelpSet.add(helpSet);
    }
}
