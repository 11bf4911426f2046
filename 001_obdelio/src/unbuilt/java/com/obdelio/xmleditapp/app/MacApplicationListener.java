/*
 * Bridges macOS application events (About, open files, open URI, Preferences and quit) to the
 * focused App in the given list. The constructor looks up the com.apple.eawt classes by reflection
 * and builds one dynamic proxy that implements all five handler interfaces, with this object as
 * its invocation handler. It then registers that proxy for each event. invoke dispatches on the
 * called method's name to a private handler, which finds the focused app and either runs the
 * matching action or opens documents. Event accessor methods are resolved on first use and cached
 * in fields, and documents are opened later on the Swing event thread by a one-shot timer.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.QuitApplicationService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.swing.Timer;

class MacApplicationListener implements InvocationHandler
{
    // The com.apple.* classes are not imported: they are accessed by
    // reflection only, and the handlers are implemented by a dynamic
    // proxy. This allows this class to be compiled and loaded without
    // the com.apple.* classes.

    private final List<App> appList;

    // Optional.
    private Method getFilesMethod;
    private Method getURIMethod;
    private Method cancelQuitMethod;
    
    /**
     * A failure here is caught and logged, for example when the classes are absent on a non-macOS
     * runtime. All lookups happen before any registration, so a missing class or setter means no
     * handler at all is installed. A failure during registration keeps the handlers already set.
     */
    public MacApplicationListener(List<App> appList)
    {
        this.appList = appList;

        try
        {
            Class appClass = Class.forName("com.apple.eawt.Application");

            Method getMethod = appClass.getMethod("getApplication");
            Object application = getMethod.invoke(null);

            Class aboutHandlerClass = Class.forName(
                "com.apple.eawt.AboutHandler");
            Method setAboutHandlerMethod = 
                appClass.getMethod("setAboutHandler", aboutHandlerClass);

            Class openFilesHandlerClass = Class.forName(
                "com.apple.eawt.OpenFilesHandler");
            Method setOpenFileHandlerMethod =
                appClass.getMethod("setOpenFileHandler", 
                    openFilesHandlerClass);

            Class openURIHandlerClass = Class.forName(
                "com.apple.eawt.OpenURIHandler");
            Method setOpenURIHandlerMethod =
                appClass.getMethod("setOpenURIHandler", openURIHandlerClass);

            Class preferencesHandlerClass = Class.forName(
                "com.apple.eawt.PreferencesHandler");
            Method setPreferencesHandlerMethod = 
                appClass.getMethod("setPreferencesHandler",
                    preferencesHandlerClass);

            Class quitHandlerClass = Class.forName(
                "com.apple.eawt.QuitHandler");
            Method setQuitHandlerMethod = 
                appClass.getMethod("setQuitHandler", quitHandlerClass);

            // One proxy serves every handler interface, and all its calls arrive at invoke, which
            // tells them apart by method name.
            Object listener = Proxy.newProxyInstance(
                MacApplicationListener.class.getClassLoader(),
                new Class[] { 
                    aboutHandlerClass,
                    openFilesHandlerClass,
                    openURIHandlerClass,
                    preferencesHandlerClass,
                    quitHandlerClass,
                },
                this);

            setAboutHandlerMethod.invoke(application, listener);
            setOpenFileHandlerMethod.invoke(application, listener);
            setOpenURIHandlerMethod.invoke(application, listener);
            setPreferencesHandlerMethod.invoke(application, listener);
            setQuitHandlerMethod.invoke(application, listener);
        }
        catch (Throwable t)
        {
            error("MacApplicationListener initialization has failed:\n" + 
                ThrowableUtil.detailedReason(t));
        }
    }

    /**
     * Returns null for every call, including unknown method names. The argument counts are
     * checked, so a call with an unexpected signature is ignored.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();

        debug("invoke " + name);

        if ( "handleAbout".equals(name) )
        {
            if ( args != null && args.length == 1 )
                handleAbout(args[0]);
        }
        else if ( "openFiles".equals(name) ) 
        {
            if ( args != null && args.length == 1 )
                handleOpenFiles(args[0]);
        }
        else if ( "openURI".equals(name) ) 
        {
            if ( args != null && args.length == 1 )
                handleOpenURI(args[0]);
        }
        else if ( "handlePreferences".equals(name) )
        {
            if ( args != null && args.length == 1 )
                handlePreferences(args[0]);
        }
        else if ( "handleQuitRequestWith".equals(name) )
        {
            // Quit requests carry both the event and the response object; handleQuit needs the
            // response to cancel the platform's own quit.
            if ( args != null && args.length == 2 )
                handleQuit(args[0], args[1]);
        }

        return null;
    }

    // About
    // ---------------------------------------------------------------------

    private void handleAbout(Object e)
    {
        // With no focused app, or no part named aboutAction, the event is dropped silently.
        debug("handleAbout " + e);

        App app = AppList.getFocusedApp(appList);
        if ( app == null )
            return;

        AppAction aboutAction = (AppAction) app.getPart("aboutAction");
        if ( aboutAction == null )
            return;

        aboutAction.doIt();
    }

    // Open file(s)
    // ---------------------------------------------------------------------

    private void handleOpenFiles(Object e)
    {
        debug("handleOpenFiles " + e);

        App app = AppList.getFocusedApp(appList);
        if ( app == null )
            return;

        // A null list ends handling; this happens when the accessor is missing or returns
        // something other than a List. Each file is converted to a URL, and a file whose
        // conversion gives null is skipped.
        List<File> files = getFiles(e);
        if ( files == null )
            return;
        for ( File file : files )
        {
            URL url = FileUtil.fileToURL(file);
            if ( url != null )
                openDocument(app, url);
        }
    }

    private List<File> getFiles(Object e)
    {
        if ( getFilesMethod == null )
            getFilesMethod = getMethod("com.apple.eawt.AppEvent$OpenFilesEvent",
                "getFiles");

        List<File> files = null;

        if ( getFilesMethod != null )
        {
            Object o = invokeMethod(getFilesMethod, e);
            if ( o != null && o instanceof List )
            {
                List list = (List) o;
                files = (List<File>) list;
            }
        }

        return files;
    }

    /**
     * Opening is deferred. A javax.swing.Timer with a 100 ms delay and repeats turned off fires
     * once, so browseFilesOrOpenDocument runs on the event dispatch thread about 100 ms after the
     * event, not inside the platform callback. Each call creates its own timer, so three files
     * give three separate deferred opens.
     */
    private static void openDocument(final App app, final URL url)
    {
        // The document is opened a bit later, by a one-shot timer.

        Timer shortDelayTimer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                app.browseFilesOrOpenDocument(url, false);
            }
        });

        shortDelayTimer.setRepeats(false);
        shortDelayTimer.start();
    }

    // Open URI
    // ---------------------------------------------------------------------
    
    private void handleOpenURI(Object e)
    {
        debug("handleOpenURI " + e);

        App app = AppList.getFocusedApp(appList);
        if ( app == null )
            return;

        URI uri = getURI(e);
        if ( uri == null )
            return;

        URL url = null;
        try
        {
            // toASCIIString escapes any non-ASCII characters before the URL is built. A URI whose
            // scheme has no URL handler throws MalformedURLException, and the event is then
            // ignored.
            url = new URL(uri.toASCIIString());
        }
        catch (MalformedURLException ex)
        {
        }
        if ( url == null )
            return;

        openDocument(app, url);
    }

    private URI getURI(Object e)
    {
        if ( getURIMethod == null )
            getURIMethod = getMethod("com.apple.eawt.AppEvent$OpenURIEvent",
                "getURI");

        URI uri = null;

        if ( getURIMethod != null )
        {
            Object o = invokeMethod(getURIMethod, e);
            // Any result other than a URI, or a failed accessor, gives null and ends handling.
            if ( o != null && o instanceof URI )
                uri = (URI) o;
        }

        return uri;
    }

    // Preferences
    // ---------------------------------------------------------------------

    private void handlePreferences(Object e)
    {
        // Same pattern as About: with no focused app, or no part named editPreferencesAction, the
        // event is dropped.
        debug("handlePreferences " + e);

        App app = AppList.getFocusedApp(appList);
        if ( app == null )
            return;

        AppAction preferencesAction = 
            (AppAction) app.getPart("editPreferencesAction");
        if ( preferencesAction == null )
            return;

        preferencesAction.doIt();
    }

    // Quit
    // ---------------------------------------------------------------------

    private void handleQuit(Object e, Object r)
    {
        // First the focused app's quit service, if there is one, is asked to quit. Then the
        // platform's quit request is always answered with cancelQuit, so the system's own quit
        // does not go ahead and ending the process is left to the quit service. With no focused
        // app or no service, the quit is still cancelled.
        debug("handleQuit " + e + " " + r);
        
        App app = AppList.getFocusedApp(appList);
        if ( app != null )
        {
            QuitApplicationService qas = app.getQuitApplicationService();
            if ( qas != null )
            {
                qas.quitApplication(false);
            }
        }

        Method cancelQuitMethod = cancelQuitMethod();
        if ( cancelQuitMethod != null )
            invokeMethod(cancelQuitMethod, r);
    }

    private Method cancelQuitMethod()
    {
        if ( cancelQuitMethod == null )
            cancelQuitMethod = getMethod("com.apple.eawt.QuitResponse",
                "cancelQuit");

        return cancelQuitMethod;
    }

    // Helpers
    // ---------------------------------------------------------------------

    private static Method getMethod(String className, String methodName)
    {
        // Resolves a public method that takes no arguments. It stays null, after logging, when the
        // class or method cannot be found, and callers treat null as "not available".
        Method method = null;

        try
        {
            method = Class.forName(className).getMethod(methodName);
        }
        catch (Throwable t)
        {
            error("Cannot get method " + className + "." + methodName + ":\n" + 
                ThrowableUtil.detailedReason(t));
        }

        return method;
    }

    private static Object invokeMethod(Method method, Object param)
    {
        Object result = null;

        try
        {
            // Calls the method on param as its target, with no arguments. Any failure, including
            // an exception thrown by the target, is logged and gives null.
            result = method.invoke(param);
        }
        catch (Throwable t)
        {
            error("Cannot invoke method " + 
                method.getDeclaringClass().getName() + "." + method.getName() +
                    ":\n" + ThrowableUtil.detailedReason(t));
        }

        return result;
    }

    // ---------------------------------------------------------------------

    private static void debug(String message)
    {
    }

    /**
     * Errors go to the log named after this class.
     */
    private static void error(String message)
    {
        Log.getLog("MacApplicationListener").error(message);
    }
}
