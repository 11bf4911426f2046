/*
 * Tests Start.getClasspath, which joins the class path entries and the add-on jars, and
 * Start.createClassLoader, which adds a class loader only when there are add-on jars. The first
 * test changes java.class.path, so the @Before and @After methods save and restore it around every
 * test.
 */
package com.obdelio.xmleditapp.app;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private String classPath;

    @Before
    public void saveClassPath() {
        classPath = System.getProperty("java.class.path");
    }

    @After
    public void restoreClassPath() {
        System.setProperty("java.class.path", classPath);
    }

    @Test
    public void classpathIsClassPathEntriesThenJars() throws Exception {
        // A path with a space checks that entries become URLs through toURI, as the expected value
        // does.
        File a = new File("/tmp/a b/x.jar");
        File b = new File("/tmp/dir");
        // The middle entry is only spaces and must be dropped: two entries plus one jar give the
        // three URLs checked below.
        System.setProperty("java.class.path", 
            a.getPath() + File.pathSeparator + "  " + File.pathSeparator + b.getPath());
        URL jar = new URL("file:/addon/y.jar");

        URL[] urls = Start.getClasspath(new URL[] { jar });

        assertEquals(3, urls.length);
        assertEquals(a.toURI().toURL(), urls[0]);
        // Comparing as files makes the check independent of whether the directory URL ends with a
        // slash.
        assertEquals(new File(b.toURI()), new File(urls[1].toURI()));
        // The add-on jar URL comes last and is the same object that was passed in.
        assertSame(jar, urls[2]);
    }

    @Test
    public void classLoaderSeesAddonJarsOnlyWhenThereAreSome() throws Exception {
        // No add-on jar: ScanFiles then puts no jarURLs entry at all.
        assertSame(Start.class.getClassLoader(), Start.createClassLoader(null));
        // An empty array gives the same result as null.
        assertSame(Start.class.getClassLoader(), 
                   Start.createClassLoader(new URL[0]));

        URL jar = new URL("file:/addon/y.jar");
        // With a jar, the loader is a URLClassLoader whose last URL is that jar.
        ClassLoader loader = Start.createClassLoader(new URL[] { jar });
        assertTrue(loader instanceof URLClassLoader);
        URL[] urls = ((URLClassLoader) loader).getURLs();
        assertEquals(jar, urls[urls.length - 1]);
        // Its parent is the parent of the system class loader, so classes are found in its own
        // URLs and not first through the system class path.
        assertSame(ClassLoader.getSystemClassLoader().getParent(), 
                   loader.getParent());
    }
}
