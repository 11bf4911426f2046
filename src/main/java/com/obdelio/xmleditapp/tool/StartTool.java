/*
 * Launches the Tool application. It takes the application specs, adds the command-line arguments,
 * and builds a class loader from their jar URLs. It then creates and initializes the application
 * by class name through that loader.
 */
package com.obdelio.xmleditapp.tool;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.app.Start;

import java.net.URL;
import java.util.Map;

/**
   Starts the "com.obdelio.xmleditapp.tool.Tool" application.
*/
public final class StartTool extends Start {
    public static void main(String[] args) {
        new StartTool().start(args);
    }

    public void start(String[] commandLineArguments) {
        Map appSpecs = createAppSpecs();
        appSpecs.put("commandLineArguments", commandLineArguments);

        URL jarURLs[] = (URL[])appSpecs.get("jarURLs");
        ClassLoader loader = createClassLoader(jarURLs);

        try {
            initializeApp(createApp(
                loader, "com.obdelio.xmleditapp.tool.Tool", appSpecs)); 
        } catch (Throwable t) {
            // Any failure while creating or initializing the application prints the detailed
            // reason and ends the process with status 2.
            System.err.println(
                "internal error: cannot create application:\n" +
                ThrowableUtil.detailedReason(t));
            System.exit(2);
        }
    }
}
