package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.DriveFactories;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

/**
 Copying document templates.
 
*/

public final class CopyTemplate
{
    private CopyTemplate() {
    }

    /**
     * Treats the template as composite exactly when its URL ends in ".zip", compared
     * case-insensitively.
     */
    public static boolean copy(App app, URL template, URL destination)
    {
	return copy(app, template, 
		    "zip".equalsIgnoreCase(URLUtil.getExtension(template)),
		    destination);
    }

    /**
     * Shows its own error alert and returns false on every failure, so callers only need to check
     * the result.
     */
    public static boolean copy(
	App app, URL template, boolean composite, URL destination)
    {
	// Check
	if(destination.equals(template)) {
	    Alert.showError(
		app.getDialogParent(),
		Msg.msg("willNotOverwriteTemplate",
			    URLUtil.toLabel(template)));

	    return false;
	}

	String protocol = destination.getProtocol();

	// Local destinations are checked only when the file already exists; a missing file is left to
	// the upload to create.
	if("file".equals(protocol)) {
	    // Check destination is writeable when possible.
	    File d = URLUtil.urlToFile(destination);

	    if(d != null && d.exists() && !d.canWrite()) {
		Alert.showError(
		    app.getDialogParent(),
		    Msg.msg("templateCopyNotWriteable", d));

		return false;
	    }
	} else {
	    boolean disabledInRestrictedEdition = false;

	    // The assignment inside the condition only runs when the protocol is registered, so the
	    // edition note is added only for an otherwise possible copy.
	    if(!DriveFactories.isRegisteredProtocol(protocol) ||
	       (disabledInRestrictedEdition = Edition.IS_RESTRICTED_EDITION)) {
		String message = 
		    Msg.msg("templateCopyNotPossible", URLUtil.toLabel(destination));

		if(disabledInRestrictedEdition) {
		    message += "\n\n(" +
			Msg.msg("disabledInRestrictedEdition", 
				Edition.EDITION_NAME + " Edition") +
			")";
		}

		Alert.showError(app.getDialogParent(), message);

		return false;
	    }
	}

	// Holds URLs in pairs (source, destination); for a composite template the root document's pair
	// comes first.
	ArrayList list = new ArrayList();
	File temp = null;

	if(composite) {
	    try {
		// Presume a composite template i.e., a one-directory
		// zip file. So, first we need to unzip!
		temp = unzipTemplate(template);

		listCompositeTemplate(temp, template, destination, list);
	    } catch(Exception e) {
		Alert.showError(
		    app.getDialogParent(),
		    Msg.msg("cannotCopyCompositeTemplate",
				URLUtil.toLabel(template),
				ThrowableUtil.reason(e)));

		// The unzip directory must be removed on failure too, since nothing else deletes it.
		if(temp != null) {
		    FileUtil.doDeleteFileOrDir(temp);
		}
		return false;
	    }
	} else {
	    list.add(template);
	    list.add(destination);
	}

	boolean ok = false;

	// Fewer than two entries means there is no pair to upload, so ok stays false.
	if(list.size() >= 2) {
	    URL[] urls = new URL[list.size()];
	    list.toArray(urls);

	    // One slot per pair, e.g. 6 URLs give 3 content types; the slots after the first stay
	    // null.
	    String[] contentTypes = new String[urls.length/2];
	    // Only the root document gets a content type.
	    contentTypes[0] = "application/xml";

	    ok = Upload.upload(app, urls, contentTypes, false, true);
	}

	if(temp != null) {
	    FileUtil.doDeleteFileOrDir(temp);
	}

	return ok;
    }

    private static File unzipTemplate(URL template)
	throws IOException
    {
	// Reserves a unique temp name, then swaps the file for a directory of the same name to unzip
	// into.
	File temp = File.createTempFile("template", "");
	temp.delete();
	FileUtil.checkedMkdir(temp);

	ZipInputStream in = new ZipInputStream(template.openStream()); 
	
	try {
	    Zip.unzip(in, temp);
	} finally {
	    in.close();
	}

	return temp;
    }

    /*
      Builds a list, containg (source, destination) pairs, of all
      files contained in the unzipped template 'temp'.

      file://.../tmp/XXX/foo.xml	http://.../foo.xml_template/foo.xml
      file://.../tmp/XXX/foo.css	http://.../foo.xml_template/foo.css
      file://.../tmp/XXX/images/X.png	http://.../foo.xml_template/images/X.png
     */
    private static void listCompositeTemplate(
	File temp, URL template, URL destination, ArrayList<URL> list)
	throws IllegalArgumentException, IOException, MalformedURLException
    {
	// The root document is found by matching the template's base name without its extension, e.g.
	// "foo.xml.zip" looks for "foo.xml" with any extension.
	String name = URLUtil.getBaseName(template);

	if(name == null) {
	    throw new IllegalArgumentException(template.toString());
	}

	{
	    // Strip off extension e.g., ".xml" and search for a
	    // file having this name.
	    name = URIComponent.setExtension(name, null);
	}

	File root = null;

	/*
	  The length of File.getPath(temp) is removed
	  from the path of every file.
	*/
	String prefix = temp.getPath();
	// The prefix must end in a separator so the substring below yields a relative path such as
	// "foo.css" rather than "/foo.css".
	if(!prefix.endsWith(File.separator)) {
	    prefix += File.separator;	// "/tmp/XXX/" 
	}
	int prefixLen = prefix.length(); // e.g. "/tmp/XXX/".length()

	// Every other file lands beside the destination, under the destination's parent URL.
	URL dest = URLUtil.getParent(destination);
	if(dest == null) {
	    throw new IllegalArgumentException(destination.toString());
	}

	File[] kids = FileUtil.checkedListFiles(temp);
	for(int i = 0; i < kids.length; ++i) {
	    File file = kids[i];

	    // Root matching only applies at the top level; files in subdirectories are always copied
	    // as plain entries.
	    if(file.isDirectory()) {
		// Recurse.
		listCompositeTemplate(file, prefixLen, dest, list);
	    	continue;
	    }

	    String kid = FileUtil.setExtension(file.getName(), null); 
	    if(kid.equals(name)) {
		// Two top-level files matching the name leave no root, which fails the whole copy below.
		if(root != null) {
		    // Current assumption: There cannot be more than
		    // one file having this name.

		    root = null;
		    break;
		}

		root = file;
		continue;
	    }

	    list.add(FileUtil.fileToURL(file));

	    String s = file.getPath().substring(prefixLen);
	    // URL paths need '/', so Windows separators are converted.
	    if(File.separatorChar != '/') {
		// Replace all File.separatorChar's to '/' within s.
		s = s.replace(File.separatorChar, '/');
	    }

	    list.add(new URL(dest, s));
	}

	if(root == null) {
	    throw new IOException(
		Msg.msg("badCompositeTemplate", URLUtil.toLabel(template), name));
	}

	// Tack root of template at head of list.
	list.add(0, destination);
	list.add(0, FileUtil.fileToURL(root));
    }

    /**
     * Adds a (source, destination) pair for every file under dir, recursing into subdirectories
     * with the same prefix length.
     */
    private static void listCompositeTemplate(
	File dir, int prefixLen, URL dest, ArrayList<URL> list)
	throws IOException, MalformedURLException
    {
	File[] kids = FileUtil.checkedListFiles(dir);
	for(int i = 0; i < kids.length; ++i) {
	    File file = kids[i];

	    if(file.isDirectory()) {
		// Recurse.
		listCompositeTemplate(file, prefixLen, dest, list);
		continue;
	    }

	    list.add(FileUtil.fileToURL(file));

	    String s = file.getPath().substring(prefixLen);
	    if(File.separatorChar != '/') {
		// Replace all File.separatorChar's to '/' within s.
		s = s.replace(File.separatorChar, '/');
	    }

	    list.add(new URL(dest, s));
	}
    }
}
