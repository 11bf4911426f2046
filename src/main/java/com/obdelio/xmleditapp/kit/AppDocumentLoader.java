/*
 * Loads documents for an App. Each load resets the installed type detector, shows a status
 * message, hands off to LoadDocument with the option bits and this object as console, then clears
 * the status. Preferences switch bits in loadOptions, but only once applyOpenPreferences has run.
 * Loader messages are forwarded to the status line, and getDetectedConfiguration maps the
 * detector's result back onto the app's current configurations.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;

import java.net.URL;

import org.xml.sax.InputSource;

public class AppDocumentLoader
    implements Console
{
    protected App app;    
    protected int loadOptions;

    public AppDocumentLoader(App app)
    {
	this.app = app;

	// Inject our own Save&Load command.
	DiffSupport.installCustomLoadSaveDocument();

	// Starting option value; applyOpenPreferences sets or clears further bits on top of it.
	loadOptions = 256;
    }

    public void applyOpenPreferences()
    {
	Preferences prefs = app.getPreferences();

	// Both preferences default to true, so when they are missing their bits are set.
	if (prefs.getBoolean("guessIgnorableWhitespace", true))
	{
	    loadOptions |= 0x800;
	}
	else
	{
	    loadOptions &= ~0x800;
	}

	if (prefs.getBoolean("addAutoDocumentType", true))
	{
	    loadOptions |= 0x200;
	}
	else
	{
	    loadOptions &= ~0x200;
	}
    }
    
    public Document load(URL url)
    {
	// A URL-only load passes a null source and uses the URL as the overriding URL.
	return load(null, url);
    }

    public Document load(InputSource source)
    {
	return load(source, null);
    }

    protected Document load(InputSource source, URL overriddenURL)
    {
	AppDocumentTypeDetector detector = getAppDocumentTypeDetector();
	if (detector != null)
	{
	    // Reset before loading so that the detector records the configuration matched for this
	    // document only.
	    detector.resetDetectedConfiguration(app);
	}
	
	URL url = overriddenURL;
	if (url == null)
	{
	    // Callers must supply a source or a URL; without a URL it is read from the source.
	    assert source != null;
	    url = LoadDocument.getURL(source);	
	}
	
	app.showStatus(Msg.msg("loadingDocument", URLUtil.toLabel(url)), false);		
	Document doc = LoadDocument.load(source, overriddenURL,
					 loadOptions, this, app.getHostComponent());	
	// Clears the status line once LoadDocument returns.
	app.showStatus("", true);

	return doc;
    }

    public void showMessage(String message,
			    Console.MessageType type)
    {
	switch (type)
	{
	    // Errors, warnings and info all go to the status line; any other message type is dropped.
	    case ERROR:
	    case WARNING:
	    case INFO:
		app.showStatus(message);	    	
		break;
	    default:
		break;
	}
    }

    public static AppDocumentTypeDetector getAppDocumentTypeDetector()
    {
	DocumentTypeDetector dtd = 
	    com.obdelio.xml.load.LoadDocument.getDocumentTypeDetector();
	
	// Returns null when no detector is installed or it is of another type.
	if (dtd != null && dtd instanceof AppDocumentTypeDetector)
	{
	    return (AppDocumentTypeDetector) dtd;
	}
	
	return null;
    }

    public Configuration getDetectedConfiguration()
    {
	AppDocumentTypeDetector detector = getAppDocumentTypeDetector();
	if (detector != null)
	{
	    // Look the detected configuration up again, by name, among
	    // the current configurations.
	    
	    Configuration detectedConfig = detector.getDetectedConfiguration();

	    if (detectedConfig != null)
	    {
		String detectedConfigName = detectedConfig.getName();
		// Looked up by name so the caller gets the instance from the app's current list; with no
		// name match the result is null.
		Configuration[] configs = app.getConfigurations(false);

		for (Configuration config : configs)
		{
		    String name = config.getName();
			
		    if (name.equals(detectedConfigName))
		    {
			return config;
		    }
		}
	    }
	}

	return null;
    }    
}
