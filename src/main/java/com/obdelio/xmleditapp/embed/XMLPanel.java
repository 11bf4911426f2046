/*
 * Panel that hosts an App: it registers itself as the host component before initializing the app,
 * defaulting to a single-document app built from resource specs.
 */
package com.obdelio.xmleditapp.embed;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.xkit.AppSpecs;
import com.obdelio.xmleditapp.xkit.SingleDocApp;

import javax.swing.JPanel;

/**
 @exclude
 */
public class XMLPanel extends JPanel
{
    public final App app;

    public XMLPanel()
    {
	this(new SingleDocApp(AppSpecs.createFromResources()));
    }

    public XMLPanel(App app)
    {
	this.app = app;

	app.setHostComponent(this);
	app.initialize();
    }    
}
