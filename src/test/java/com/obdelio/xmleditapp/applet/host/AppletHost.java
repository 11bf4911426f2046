package com.obdelio.xmleditapp.applet.host;

import com.obdelio.xmleditapp.applet.Applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Plays the part of the host which no browser plays any more: creates the applet with the
 * parameters given as <tt>name=value</tt> arguments (<tt>appClass</tt>,
 * <tt>argument0</tt>...), then calls its init and start methods in a frame. Its package is not the
 * applet's, whose classes a deployment signs.
 */
public final class AppletHost {
    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            // Split at the first '=', so a value may hold more; an argument without '=' makes
            // substring(0, -1) throw.
            int eq = arg.indexOf('=');
            // For a repeated name the last argument wins.
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        // Document and code base are both the current folder, as a directory URL.
        final URL base = new File(".").getCanonicalFile().toURI().toURL();

        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // An absent parameter gives null, as for an applet without that parameter.
            public String getParameter(String name) { return params.get(name); }
            // No applet context is offered.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });

        JFrame frame = new JFrame("Applet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(900, 650);

        // The stub is set before init so that init can read the parameters; init and start run
        // before the frame is shown.
        applet.init();
        applet.start();
        frame.setVisible(true);
    }
}
