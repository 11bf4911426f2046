/*
 * Panel whose default app uses the resource specs with another GUI spec location, added only when
 * the specs name none; otherwise it behaves like XMLPanel.
 */
package com.obdelio.xmleditapp.embed;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.xkit.AppSpecs;
import com.obdelio.xmleditapp.xkit.SingleDocApp;

import java.util.Map;

/**
 @exclude
 */
public class XMLPanel2 extends XMLPanel
{
    public XMLPanel2()
    {
	this(createDefaultApp());
    }

    private static App createDefaultApp()
    {
	Map<String,Object> map = AppSpecs.createFromResources();

	// A guiSpecLocation already present in the resource specs is kept as it is.
	if (!map.containsKey("guiSpecLocation"))
	{
	    map.put("guiSpecLocation",
		    "xxe-gui:SingleDocApp2.xxe_gui");
	}
		
	return new SingleDocApp(map);
    }    

    public XMLPanel2(App app)
    {
	super(app);
    }    
}
