/*
 * Extends the file chooser command with two save parameters, saveFileURLWithExtension= and
 * saveFileWithExtension=, which carry an extension and optionally a template URL. Default save
 * locations are kept per document rather than per mode. Without a template, the default save file
 * comes from the document's location with its extension replaced, and the default save directory
 * is out/ beside the document. Each selection is stored under the document's location, while open
 * modes keep the superclass behaviour.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class SelectConvertedFile extends SelectFile
{
    public SelectConvertedFile() {
    }

    public boolean prepareCommand(Gadget source, String param, 
				  int x, int y) {
	// Cleared before each parse so an extension from an earlier call cannot leak into a plain
	// saveFile request.
	extension = null;

	return super.prepareCommand(source, param, x, y);
    }

    // -----------------------------------------------------------------------

    protected boolean parseParameter(DocumentView dview, String param) {
	int paramLen = param.length();
	int templateStart;

	// These prefixes are tested before the superclass sees the parameter, since its saveFileURL
	// and saveFile tests would also match them.
	if (param.startsWith("saveFileURLWithExtension=")) {
	    // saveFileURLWithExtension=<extension>
	    this.urlMode = true;
	    this.saveMode = true;
	    this.dirMode = false;

	    // The extension runs from after the '=' to the first space or the end, and the rest is the
	    // template. E.g. saveFileWithExtension=html has length 26 and no space, so it yields
	    // substring(22, 26), html, and no template.
	    templateStart = param.indexOf(' ');
	    if (templateStart < 0)
		templateStart = paramLen;

	    if (templateStart > 26)
		extension = param.substring(25, templateStart);

	    if (extension == null) {
		// Syntax error.
		return false;
	    }

	} else if (param.startsWith("saveFileWithExtension=")) {
	    // saveFileWithExtension=<extension>
	    this.urlMode = false;
	    this.saveMode = true;
	    this.dirMode = false;

	    templateStart = param.indexOf(' ');
	    if (templateStart < 0)
		templateStart = paramLen;

	    if (templateStart > 23)
		extension = param.substring(22, templateStart);

	    if (extension == null) {
		// Syntax error.
		return false;
	    }

	} else {
	    return super.parseParameter(dview, param);
	}

	// As in the superclass, trailing text after the space must form a URL or the parse fails.
	this.template = null;

	if (templateStart < paramLen) {
	    String s = param.substring(templateStart).trim();

	    if (s.length() > 0) {
		try {
		    this.template = new URL(s);
		} catch (MalformedURLException ex) {
		    return false;
		}
	    }
	}

	return true;
    }

    protected URL getDefaultTemplate(DocumentView dview) {
	if (!saveMode) {
	    return super.getDefaultTemplate(dview);
	}

	// Without a stored location, the document has no key into the maps and nothing to derive a
	// default from, so no template is offered.
	URL docLocation = 
	    dview.getDocument().getLocation();
	if (docLocation == null)
	    return null;

	URL defaultTemplate = null;

	if (dirMode) {
	    // A directory chosen earlier for this document wins; otherwise out/ under the document's
	    // directory is proposed.
	    defaultTemplate = (URL) docToSaveDir.get(docLocation);
	    if (defaultTemplate == null) {

		try {
		    defaultTemplate = new URL(URLUtil.getDirectory(docLocation), "out/");

		    if (docLocation.equals(defaultTemplate)) {
			// A template can't be the same as docLocation.
			defaultTemplate = null;
		    }
		} catch (MalformedURLException ex) {
		}
	    }

	} else {
	    defaultTemplate = (URL) docToSaveFile.get(docLocation);

	    boolean setExtension;

	    // A stored file is reused as is unless an extension was parsed, in which case its
	    // extension is replaced too. A fresh default always gets an extension, with out as the
	    // fallback.
	    if (defaultTemplate == null) {
		setExtension = true;
		defaultTemplate = docLocation;
	    } else {
		setExtension = (extension != null);
	    }

	    if (setExtension) {
		String path = defaultTemplate.getPath();
		if (path == null)
		    return null;

		// The path loses its extension, and one more if the result still has one, before the new
		// extension is appended.
		String s = URLPathUtil.trimExtension(path);

		if (URLPathUtil.extension(s).length() > 0)
		    s = URLPathUtil.trimExtension(s);

		s = s + '.' + (extension == null ? "out" : extension);

		// The URL is rebuilt around the new path from the template's protocol, user info, host and
		// port.
		String urlStr = URIUtil.joinQuotedComponents(defaultTemplate.getProtocol(),
							     defaultTemplate.getUserInfo(),
							     null,
							     defaultTemplate.getHost(),
							     defaultTemplate.getPort(),
							     s,
							     null,
							     null);
		try {
		    defaultTemplate = new URL(urlStr);

		    if (docLocation.equals(defaultTemplate)) {
			// A template can't be the same as docLocation.
			defaultTemplate = null;
		    }
		} catch (MalformedURLException ex) {
		    defaultTemplate = null;
		}
	    }
	}

	return defaultTemplate;
    }

    protected void setDefaultTemplate(DocumentView dview, URL selection) {
	// Open selections go to the superclass's per-mode fields, while save selections are remembered
	// per document location.
	if (! saveMode) {
	    super.setDefaultTemplate(dview, selection);
	    return;
	}

	URL docLocation = 
	    dview.getDocument().getLocation();
	if (docLocation == null)
	    return;

	if (dirMode) {
	    docToSaveDir.put(docLocation, selection);
	} else {
	    docToSaveFile.put(docLocation, selection);
	}
    }

    // -----------------------------------------------------------------------

    private HashMap docToSaveDir = new HashMap();
    /**
     * Last save file chosen for each document location, just as docToSaveDir holds the last save
     * directory.
     */
    private HashMap docToSaveFile = new HashMap();
    /**
     * Extension parsed from the current parameter, or null when none was given.
     */
    private String extension = null;
}
