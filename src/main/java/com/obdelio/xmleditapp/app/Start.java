/*
 * Starts the application from the command line. The specs come from a file scan, and a leading
 * "-class name" pair can replace the default DesktopApp class; the remaining arguments are stored
 * in the specs. If the scan found add-on jars, a new URLClassLoader over the class path plus those
 * jars loads the application class. On the Swing event thread, the class is then created by
 * reflection with the spec map, given a new JFrame as host, and initialized. Any failure in that
 * sequence is shown in an error dialog.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppSpecKeys;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * @exclude
 */
public class Start 
    implements AppSpecKeys
{
    public static void main(String[] args)
    {
        new Start().start(args);
    }

    public void start(String[] args)
    {
        final Map<String, Object> appSpecs = createAppSpecs();
        String maybeAppClassName = "com.obdelio.xmleditapp.app.DesktopApp";

        // Preliminary processing of command-line arguments.
        if (args.length >= 2 && "-class".equals(args[0])) {
            maybeAppClassName = args[1];
            String[] xargs = new String[args.length - 2];
            System.arraycopy(args, 2, xargs, 0, xargs.length);
            args = xargs;
        }
        final String appClassName = maybeAppClassName;

        // The key is left out, rather than set to an empty array, when no arguments remain.
        if (args.length > 0) {
            appSpecs.put("commandLineArguments", args);
        }

        // jarURLs is absent from appSpecs when no add-on jar was found.
        final ClassLoader classLoader =
            createClassLoader((URL[]) appSpecs.get("jarURLs"));

        final JFrame frame = new JFrame();

        // Creating and initializing the app happen on the event dispatch thread, where Swing
        // components must be used.
        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    try {
                        Object app = createApp(classLoader, appClassName, 
                                               appSpecs);
                        setAppHost(app, frame);
                        initializeApp(app);
                    } catch (Throwable e) {
                        Alert.showError(null, // any parent would be ok
                            Msg.msg("cannotCreateApp",
                                ThrowableUtil.detailedReason(e)));
                    }
                }
            });
    }

    protected Map<String, Object> createAppSpecs()
    {
        return StandAloneAppSpecs.createFromFiles();
    }

    protected static ClassLoader createClassLoader(URL[] jarURLs)
    {
        ClassLoader loader;

        // The new loader's parent is the system loader's parent, which bypasses the system loader.
        // Class path classes are therefore loaded by the new loader together with the add-on jars.
        if (jarURLs != null && jarURLs.length > 0) {
            URL[] urls = getClasspath(jarURLs);
            ClassLoader parent = null;

            ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
            if (systemLoader != null)
                parent = systemLoader.getParent();

            loader = new URLClassLoader(urls, parent);
        } else {
            // Without add-on jars, the launcher's own class loader is reused.
            loader = Start.class.getClassLoader();
        }

        return loader;
    }

    public static final URL[] getClasspath(URL[] jarURLs)
    {
        URL[] classpath;
        int index = 0;

        // Class path entries come first, followed by the jars; blank or unconvertible entries are
        // dropped and the array is trimmed. Example: the items "a.jar" and " " plus one jar
        // allocate 3 slots, fill 2 and trim to 2. Without the java.class.path property, only the
        // jars are used.
        String s = System.getProperty("java.class.path");
        if (s == null) {
            classpath = jarURLs;
        } else {
            String[] items = StringUtil.split(s, File.pathSeparatorChar);
            classpath = new URL[items.length + jarURLs.length];

            for (String item : items) {
                item = item.trim();
                if (item.length() == 0)
                    continue;

                URL url = URLUtil.urlOrFile(item, false, true);
                if (url != null) {
                    classpath[index++] = url;
                }
            }
            for (URL jarURL : jarURLs) {
                classpath[index++] = jarURL;
            }

            if (index != classpath.length) {
                classpath = ArrayUtil.trimToSize(classpath, index);
            }
        }

        return classpath;
    }

    //

    protected static Object createApp(ClassLoader loader, String className,
        Map<String, Object> appSpecs)
        throws Exception
    {
        // The class must have a public constructor that takes a Map. Because the class may come
        // from a different loader, casting it to StandAloneApp could fail, so the constructor and
        // the setHostComponent and initialize calls are all done by reflection.
        Class appClass = loader.loadClass(className);

        Class[] paramTypes = new Class [] { Map.class };
        Constructor ctor = appClass.getConstructor(paramTypes);

        Object[] initArgs = new Object[] { appSpecs };
        return ctor.newInstance(initArgs);
    }

    protected static void setAppHost(Object app, JFrame frame)
        throws Exception
    {
        Class[] paramTypes = new Class [] { Container.class };
        Method m = app.getClass().getMethod("setHostComponent", paramTypes);

        Object[] initArgs = new Object[] { frame };
        m.invoke(app, initArgs);
    }

    protected static void initializeApp(Object app)
        throws Exception
    {
        Class[] paramTypes = new Class [] { boolean.class };
        Method m = app.getClass().getMethod("initialize", paramTypes);

        // Passes false, the same argument that WebStart passes to initialize.
        Object[] initArgs = new Object[] { Boolean.FALSE };
        m.invoke(app, initArgs);
    }
}
