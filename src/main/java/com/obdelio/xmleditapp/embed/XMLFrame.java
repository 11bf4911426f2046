/*
 * Frame that hosts an App: it registers itself as the host component before initializing the app,
 * defaulting to a multi-document app built from resource specs.
 */
package com.obdelio.xmleditapp.embed;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.xkit.AppSpecs;
import com.obdelio.xmleditapp.xkit.MultiDocApp;

import javax.swing.JFrame;

/**
 @exclude
 */
public class XMLFrame extends JFrame
{
    public final App app;

    public XMLFrame()
    {
	this(new MultiDocApp(AppSpecs.createFromResources()));
    }

    public XMLFrame(App app)
    {
	this.app = app;

	// The host component is set before initialize, which may need it.
	app.setHostComponent(this);
	app.initialize();
    }
}
