/*
 * Starts the application from bundled resources instead of a file scan, and stores any arguments
 * in the specs. On the Swing event thread it creates a WebStartedApp directly, hosts it in a new
 * JFrame and initializes it, showing any failure in an error dialog. Unlike Start, it uses no
 * separate class loader and no reflection.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.kit.AppSpecKeys;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * @exclude
 */
public final class WebStart 
    implements AppSpecKeys
{
    private WebStart()
    {
    }

    public static void main(String[] args)
    {
        final Map<String, Object> appSpecs = 
            StandAloneAppSpecs.createFromResources();

        if (args.length > 0) {
            appSpecs.put("commandLineArguments", args);
        }

        final JFrame frame = new JFrame();

        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    try {
                        WebStartedApp app = new WebStartedApp(appSpecs);
                        app.setHostComponent(frame);
                        app.initialize(false);
                    } catch (Throwable e) {
                        Alert.showError(null, // any parent would be ok
                            Msg.msg("cannotCreateApp", 
                                ThrowableUtil.detailedReason(e)));
                    }
                }
            });
    }
}
