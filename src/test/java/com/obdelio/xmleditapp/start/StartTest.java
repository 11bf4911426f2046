package com.obdelio.xmleditapp.start;

import static org.junit.Assert.*;

import com.obdelio.xmleditapp.app.DesktopApp;
import com.obdelio.xmleditapp.kit.App;

import java.util.Map;

import org.junit.Test;

/**
 * The application class that start.Start creates: by default and for each short name of -app,
 * an application of the build with the constructor Start calls; any other -app value is taken
 * as a class name.
 */
public class StartTest
{
    @Test
    public void choosesBuiltAppClasses() throws Exception
    {
        // A plain document argument gives the default application class.
        assertEquals(DesktopApp.class.getName(),
                     Start.appClassName(new String[] { "doc.xml" }));

        // No arguments, and the short names of -app. Each must name a class of the build that
        // extends App and has a Map constructor.
        String[][] cases = {
            {}, { "-app", "editor1", "doc.xml" }, { "-app", "Editor2" }, { "-app", "viewer" }
        };
        for (String[] args : cases) {
            // Loaded without initialization: only the type and the constructor are checked.
            Class<?> cls = Class.forName(Start.appClassName(args), false,
                                         StartTest.class.getClassLoader());
            assertTrue(cls.getName(), App.class.isAssignableFrom(cls));
            cls.getConstructor(Map.class);
        }

        // Not a short name, so it is returned as given, whether or not such a class exists.
        assertEquals("org.example.MyApp",
                     Start.appClassName(new String[] { "-app", "org.example.MyApp" }));
    }
}
