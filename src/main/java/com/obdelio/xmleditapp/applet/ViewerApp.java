package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;
import java.util.Map;

/**
 * Applet version of the document viewer.
 */
public class ViewerApp extends AppBase
{
    /**
     * Creates the application instance.
     * 
     * @param args Arguments passed to the applet.
     */
    public ViewerApp(Map<String,Object> args)
    {
        super(args);
        initGUICustomizationURLs((URL[]) appSpecs.get(guiCustomizationURLsKey));
        initGUISpecLocation((String) appSpecs.get(guiSpecLocationKey));
    }

    public ViewerApp()
    {
    }

    //------------------------------------------------------------------------
    // Class initialization
    //------------------------------------------------------------------------

    /**
     * Ignores the specified URLs: the viewer has no GUI customizations.
     */
    public void initGUICustomizationURLs(URL[] urls)
    {
        // Always emptied, whatever URLs are passed.
        appSpecs.put(guiCustomizationURLsKey, new URL[0]);
    }

    /**
     * Ignores the specified location: the viewer always uses its default
     * GUI specification.
     */
    public void initGUISpecLocation(String guiFile)
    {
        // Always cleared, whatever guiFile is passed.
        appSpecs.remove(guiSpecLocationKey);
    }

    //------------------------------------------------------------------------
    // App
    //------------------------------------------------------------------------

    /**
     * @return Viewer-specific preferences, a set of
     * <i>name</i> <i>value</i> pairs separated with whitespace.
     */
    protected String getForcedPreferences()
    {
        // Each line must end with a space, or adjacent pairs would fuse. For example, "true"
        // followed by "treeViewShowAttribute" would read "truetreeViewShowAttribute". No value may
        // contain whitespace.
        return "treeViewShowText true "+
               "treeViewShowAttribute true "+
               "treeViewShowPI true "+
               "treeViewShowComment true "+

               "copyDocumentTemplate false "+

               "infoAboutReadOnlyInclusions false "+

               "linkCheckerMode none "+

               "autoSpellCheck never";
    }

    /**
     * @return The location of the default GUI specification.
     */
    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:applet/Viewer.xxe_gui";
    }

    //------------------------------------------------------------------------
    // Factory methods
    //------------------------------------------------------------------------

    /**
     * @return A newly created {@link ViewedDocument}.
     */
    public OpenedDocument createOpenedDocument()
    {
        // The viewer's document type, whose save and validation always fail or are unavailable.
        return new ViewedDocument(this);
    }

    /**
     * @return A newly created {@link Viewer}.
     */
    public Editor createEditor()
    {
        return new Viewer(this);
    }
}
