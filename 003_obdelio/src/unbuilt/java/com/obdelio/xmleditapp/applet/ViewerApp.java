package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;
import java.util.Map;

/**
 * An application variant for viewing only: it creates ViewedDocument and Viewer instances, forces
 * several preferences, blocks GUI customization URLs and ignores the GUI spec location parameter,
 * and names a fixed GUI spec resource.
 */
public class ViewerApp extends AppBase
{
    public ViewerApp(Map<String, Object> args) 
    {
	super(args);
    }

    public ViewerApp() 
    {
    }

    public void initGUICustomizationURLs(URL[] appletParams)
    {
	// No GUI customization allowed.
	guiCustomizationURLs = new URL[0];
    }

    public void initGUISpecLocation(String appletParam)
    {
	// The applet parameter is ignored.
	guiSpecLocation = null;
    }
   
    protected String getForcedPreferences()
    {
	// One string of alternating preference names and values, separated by spaces.
	return "treeViewShowText true" +
	    " treeViewShowAttribute true" +
	    " treeViewShowPI true" +
	    " treeViewShowComment true" +
	    " copyDocumentTemplate false" +
	    " infoAboutReadOnlyInclusions false" +
	    " autoSpellCheck never"
	    ;
    }

    protected String getDefaultGUISpecResource()
    {
	return "/gui/applet/Viewer.xxe_gui";
    }

    public OpenedDocument createOpenedDocument()
    {
	return new ViewedDocument(this);
    }

    public Editor createEditor()
    {
	return new Viewer(this);
    }
}
