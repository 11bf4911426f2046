package com.obdelio.guiutil;

import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;

import javax.swing.UIManager;

/**
 * Applies the look and feel and the display scaling specified by the user preferences. Must be
 * called before any window is created.
 */
public final class InitLAF {
    private InitLAF() {}

    /**
     * Reads preferences "displayScaling" (a percentage in 100..400; -1 or missing means the
     * scaling of the system) and "lookAndFeelClassName" (a LookAndFeel class name; "-" or
     * missing means the look and feel of the system).
     *
     * @param logName name of the log which receives a warning when the look and feel cannot
     * be set. The default look and feel is then kept.
     */
    public static void init(Preferences prefs, String logName) {
        // Any value that is not -1 and falls outside 100..400 is not a valid scaling, according to
        // the contract above.
        AWTUtil.setDisplayScaling(prefs.getInt("displayScaling", 100, 400, -1));

        String className = prefs.getString("lookAndFeelClassName", "-");
        // The "-" value is replaced by the platform's class name before loading.
        if ("-".equals(className)) {
            className = UIManager.getSystemLookAndFeelClassName();
        }

        // Any failure here is only logged. An unknown class, a class that is not a LookAndFeel, or
        // a look and feel the platform does not support all leave the current one in place.
        try {
            UIManager.setLookAndFeel(className);
        } catch (Exception e) {
            Log.getLog(logName).warning(Msg.msg("ILAF.cannotSetLAF", className,
                                                ThrowableUtil.reason(e)));
        }
    }
}
