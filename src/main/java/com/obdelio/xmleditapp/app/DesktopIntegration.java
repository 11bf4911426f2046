/*
 * Connects the application to the desktop's About, Open Files, Open URI, Preferences and Quit
 * events. On Java 9 or later it uses java.awt.Desktop, and on older Java on macOS it uses Apple's
 * Application object. The constructor finds the handler interfaces and their setters by name,
 * builds one dynamic proxy with this object as its invocation handler, and registers that proxy
 * through each setter. Calls on the proxy reach invoke, which dispatches by method name to
 * handlers that act on the app returned by AppList.getFocusedApp. Event accessors are resolved on
 * first use and cached, and reflective failures are logged instead of thrown.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.QuitApplicationService;

import java.awt.Desktop;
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

/**
   Instantiates in a reflective manner the object implementing all
   com.apple.eawt.XXXHandler or java.awt.desktop.XXXHandler classes used for
   desktop integration. The events are forwarded to the focused application
   instance.
 */
class DesktopIntegration
    implements InvocationHandler
{
    /**
     * The focused app in this list receives each event; the constructor keeps the list it is given
     * rather than a copy.
     */
    private final List<App> appList;
    /**
     * Holds "java.awt.desktop." or "com.apple.eawt." and is used to build handler and event class
     * names; it stays null when no desktop object is found.
     */
    private String envClassNamePrefix;
    /**
     * Cached reflective accessor, looked up on first use; if the lookup failed it stays null and
     * is tried again on the next event.
     */
    private Method getFilesMethod;
    private Method getURIMethod;
    private Method cancelQuitMethod;

    /**
     * Shared by all instances and set by the first constructor call; null means the flag has not
     * been computed yet.
     */
    private static Boolean debug;

    public DesktopIntegration(List<App> appList)
    {
        this.appList = appList;

        if (debug == null) {
            // Debug output is enabled by the XXE_DEBUG_DESKTOP environment
            // variable or system property.
            debug = Boolean.FALSE;
            // Reading the environment or properties can throw a SecurityException, which leaves
            // debug off.
            try {
                if (System.getenv("XXE_DEBUG_DESKTOP") != null ||
                    System.getProperty("XXE_DEBUG_DESKTOP") != null) {

                    debug = Boolean.TRUE;
                }
            } catch (Exception ignored) {
            }
        }

        envClassNamePrefix = null;
        Class<?> envClass = null;
        Object envObject = null;

        try {
            // From Java 9 the standard API is used on any platform where Desktop is supported;
            // before that, only macOS's Apple class is tried.
            if (SystemUtil.javaVersionNumber().
                compareTo(SystemUtil.JAVA_9_0_0) >= 0) {

                if (Desktop.isDesktopSupported()) {
                    this.envClassNamePrefix = "java.awt.desktop.";
                    envClass = Desktop.class;
                    envObject = Desktop.getDesktop();
                }
            } else {
                if (SystemUtil.IS_MAC_OS) {
                    envClassNamePrefix = "com.apple.eawt.";
                    envClass = Class.forName("com.apple.eawt.Application");
                    Method getApplicationMethod = envClass.getMethod(
                        "getApplication");
                    // getApplication is static, so it is invoked with a null receiver.
                    envObject = getApplicationMethod.invoke((Object) null);
                }
            }

            debug("envClass=" + envClass);
        } catch (Throwable e) {
            error("No desktop integration object:\n" +
                  ThrowableUtil.detailedReason(e));
        }

        // Without an environment object there is nothing to register with, so the instance does
        // nothing.
        if (envObject == null) {
            return;
        }

        // Slots in fixed order: about, open files, open URI, preferences, quit.
        Method[] envMethods = new Method[5];
        Object envProxy = null;

        try {
            // Each interface name is the prefix plus a simple name, e.g. "java.awt.desktop." +
            // "AboutHandler" gives java.awt.desktop.AboutHandler; the setter is then looked up
            // with exactly that parameter type.
            Class<?> aboutHandlerClass = Class.forName(
                this.envClassNamePrefix + "AboutHandler");
            envMethods[0] = envClass.getMethod(
                "setAboutHandler",
                new Class<?>[] { aboutHandlerClass });

            Class<?> openFilesHandlerClass = Class.forName(
                this.envClassNamePrefix + "OpenFilesHandler");
            // The setter name is singular (setOpenFileHandler) while the interface name is plural
            // (OpenFilesHandler).
            envMethods[1] = envClass.getMethod(
                "setOpenFileHandler",
                new Class<?>[] { openFilesHandlerClass });

            Class<?> openURIHandlerClass = Class.forName(
                this.envClassNamePrefix + "OpenURIHandler");
            envMethods[2] = envClass.getMethod(
                "setOpenURIHandler",
                new Class<?>[] { openURIHandlerClass });

            Class<?> preferencesHandlerClass = Class.forName(
                this.envClassNamePrefix + "PreferencesHandler");
            envMethods[3] = envClass.getMethod(
                "setPreferencesHandler",
                new Class<?>[] { preferencesHandlerClass });

            Class<?> quitHandlerClass = Class.forName(
                this.envClassNamePrefix + "QuitHandler");
            envMethods[4] = envClass.getMethod(
                "setQuitHandler",
                new Class<?>[] { quitHandlerClass });

            // A single proxy implements all five interfaces, so every callback of every handler
            // arrives at invoke on this object.
            envProxy = Proxy.newProxyInstance(
                DesktopIntegration.class.getClassLoader(),
                new Class<?>[] {
                    aboutHandlerClass, openFilesHandlerClass,
                    openURIHandlerClass, preferencesHandlerClass,
                    quitHandlerClass,
                },
                this);
        } catch (Throwable e) {
            error("incompatible desktop integration object:\n" +
                  ThrowableUtil.detailedReason(e));
        }

        // Each setter is invoked in its own try, so one failing setter does not stop the others
        // from registering.
        for (Method method : envMethods) {
            try {
                method.invoke(envObject, new Object[] { envProxy });
            } catch (Throwable e) {
                error("failed to invoke method '" + method.getName() + "':\n" +
                      ThrowableUtil.detailedReason(e));
            }
        }
    }

    /**
     * Dispatches by method name only; an unknown name or a wrong argument count is ignored. Null
     * is returned for every call.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        debug("invoke " + name);

        if ("handleAbout".equals(name)) {
            if (args == null || args.length != 1) {
                ; // ignore
            } else {
                Object envAboutEvent = args[0];
                handleAbout(envAboutEvent);
            }
        } else if ("openFiles".equals(name)) {
            if (args == null || args.length != 1) {
                ; // ignore
            } else {
                Object envOpenFilesEvent = args[0];
                handleOpenFiles(envOpenFilesEvent);
            }
        } else if ("openURI".equals(name)) {
            if (args == null || args.length != 1) {
                ; // ignore
            } else {
                Object envOpenURIEvent = args[0];
                handleOpenURI(envOpenURIEvent);
            }
        } else if ("handlePreferences".equals(name)) {
            if (args == null || args.length != 1) {
                ; // ignore
            } else {
                Object envPreferencesEvent = args[0];
                handlePreferences(envPreferencesEvent);
            }
        } else if ("handleQuitRequestWith".equals(name)) {
            // handleQuitRequestWith receives the quit event and a QuitResponse, hence two
            // arguments.
            if (args == null || args.length != 2) {
                ; // ignore
            } else {
                Object envQuitEvent = args[0];
                Object envQuitResponse = args[1];
                this.handleQuit(envQuitEvent, envQuitResponse);
            }
        }

        return null;
    }

    /**
     * Runs the focused app's "aboutAction" part; nothing happens when no app has focus or the part
     * is absent.
     */
    private void handleAbout(Object aboutEvent)
    {
        debug("handleAbout " + aboutEvent);

        App app = AppList.getFocusedApp(this.appList);
        if (app == null) {
            return;
        }

        AppAction aboutAction = (AppAction) app.getPart("aboutAction");
        if (aboutAction == null) {
            return;
        }

        aboutAction.doIt();
    }

    private void handleOpenFiles(Object openFilesEvent)
    {
        debug("handleOpenFiles " + openFilesEvent);

        App app = AppList.getFocusedApp(this.appList);
        if (app == null) {
            return;
        }

        // Null when the accessor cannot be found or its result is not a List.
        List<File> files = getFiles(openFilesEvent);
        if (files == null) {
            return;
        }

        // Files that FileUtil cannot turn into a URL are skipped.
        for (File file : files) {
            URL url = FileUtil.fileToURL(file);

            if (url != null) {
                openDocument(app, url);
            }
        }
    }

    private List<File> getFiles(Object openFilesEvent)
    {
        // Apple nests its event classes in AppEvent, so the name becomes
        // com.apple.eawt.AppEvent$OpenFilesEvent; with the other prefix it is
        // java.awt.desktop.OpenFilesEvent.
        if (this.getFilesMethod == null) {
            this.getFilesMethod = getMethod(
                this.envClassNamePrefix +
                ("com.apple.eawt.".equals(this.envClassNamePrefix)? "AppEvent$" : "") +
                "OpenFilesEvent",
                "getFiles");
        }

        List<File> ret = null;
        if (this.getFilesMethod != null) {
            Object files = invokeMethod(this.getFilesMethod, openFilesEvent);
            if (files != null && files instanceof java.util.List) {
                // Unchecked cast: the list's elements are used as File without checking them.
                ret = (java.util.List<File>) files;
            }
        }

        return ret;
    }

    /**
     * Opens the document through a one-shot Swing timer after 100 ms, so the work runs later on
     * the event dispatch thread instead of inside the desktop callback.
     */
    private static void openDocument(App app, final URL url)
    {
        Timer timer = new Timer(100, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    app.browseFilesOrOpenDocument(url, false);
                }
            });
        // Without this the timer would open the same URL again every 100 ms.
        timer.setRepeats(false);
        timer.start();
    }

    private void handleOpenURI(Object openURIEvent)
    {
        debug("handleOpenURI " + openURIEvent);

        App app = AppList.getFocusedApp(this.appList);
        if (app == null) {
            return;
        }

        URI uri = getURI(openURIEvent);
        if (uri == null) {
            return;
        }

        URL url = null;
        try {
            // If no URL handler exists for the URI's scheme, the constructor throws and the event
            // is dropped.
            url = new URL(uri.toASCIIString());
        } catch (MalformedURLException ignored) {
        }
        if (url == null) {
            return;
        }

        openDocument(app, url);
    }

    /**
     * Builds the class name the same way as getFiles, e.g. com.apple.eawt.AppEvent$OpenURIEvent;
     * returns null unless the accessor yields a URI.
     */
    private URI getURI(Object openURIEvent)
    {
        if (this.getURIMethod == null) {
            this.getURIMethod = getMethod(
                this.envClassNamePrefix +
                ("com.apple.eawt.".equals(this.envClassNamePrefix)? "AppEvent$" : "") +
                "OpenURIEvent", "getURI");
        }

        URI ret = null;
        if (this.getURIMethod != null) {
            Object uri = invokeMethod(this.getURIMethod, openURIEvent);
            if (uri != null && uri instanceof URI) {
                ret = (URI) uri;
            }
        }

        return ret;
    }

    /**
     * Follows the same steps as handleAbout, using the "editPreferencesAction" part.
     */
    private void handlePreferences(Object preferencesEvent)
    {
        debug("handlePreferences " + preferencesEvent);

        App app = AppList.getFocusedApp(this.appList);
        if (app == null) {
            return;
        }

        AppAction preferencesAction =
            (AppAction) app.getPart("editPreferencesAction");
        if (preferencesAction == null) {
            return;
        }

        preferencesAction.doIt();
    }

    /**
     * The quit response is cancelled even when no app has focus or the app has no quit service.
     */
    private void handleQuit(Object quitEvent, Object quitResponse)
    {
        debug("handleQuit " + quitEvent + " " + quitResponse);

        App app = AppList.getFocusedApp(this.appList);
        if (app != null) {
            QuitApplicationService qas = app.getQuitApplicationService();

            if (qas != null) {
                // Not forced.
                qas.quitApplication(false);
            }
        }

        // The system quit request is always cancelled; quitting, if any,
        // is done by the application itself.
        Method cancelQuitMethod = cancelQuitMethod();
        if (cancelQuitMethod != null) {
            invokeMethod(cancelQuitMethod, quitResponse);
        }
    }

    /**
     * Looks up QuitResponse.cancelQuit once; for both prefixes QuitResponse is a top-level class,
     * so no AppEvent$ part is added.
     */
    private Method cancelQuitMethod()
    {
        if (this.cancelQuitMethod == null) {
            this.cancelQuitMethod = getMethod(
                this.envClassNamePrefix + "QuitResponse", "cancelQuit");
        }

        return this.cancelQuitMethod;
    }

    /**
     * Returns a public no-argument method, or null after logging if the class or method cannot be
     * found.
     */
    private static Method getMethod(String className, String methodName)
    {
        Method ret = null;

        try {
            Class<?> cls = Class.forName(className);
            ret = cls.getMethod(methodName);
        } catch (Throwable e) {
            error("Cannot get method " + className + "." + methodName +
                  ":\n" +
                  ThrowableUtil.detailedReason(e));
        }

        return ret;
    }

    /**
     * Calls a no-argument method; returns null both for a null result and after a logged failure,
     * so callers cannot tell the two apart.
     */
    private static Object invokeMethod(Method method, Object object)
    {
        Object ret = null;

        try {
            ret = method.invoke(object);
        } catch (Throwable e) {
            error("Cannot invoke method " +
                  method.getDeclaringClass().getName() +
                  "." + method.getName() +
                  ":\n" +
                  ThrowableUtil.detailedReason(e));
        }

        return ret;
    }

    /**
     * Logs only when debug is TRUE; the comparison by identity works because debug is only ever
     * set to Boolean.TRUE or Boolean.FALSE.
     */
    private static void debug(String message)
    {
        if (debug == Boolean.TRUE) {
            Log log = Log.getLog("Desktop Integration");
            log.debug(message);
        }
    }

    /**
     * Errors are logged whatever the debug flag is.
     */
    private static void error(String message)
    {
        Log log = Log.getLog("Desktop Integration");
        log.error(message);
    }
}
