/*
 * Resource copier that, when the resource path ends in a glob such as "*.{png,jpg}", limits image
 * output to those extensions and converts other images through an image toolkit. parseParameters
 * strips the glob from resourcePath and records the extensions in lower case. checkExtension
 * chooses a target extension and stores any matching converter in a field, and copyResource then
 * uses and clears it. That field links the two calls, so the code relies on checkExtension running
 * for a resource before its copyResource.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.ResourceCopier;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.io.File;
import java.net.URL;

public final class ResourceConvert extends ResourceCopier
{
    private String[] allowedExtensions;
    private ImageConverter converter;

    public ResourceConvert()
    {
	allowedExtensions = StringUtil.EMPTY_LIST;
    }

    public void parseParameters(String spec)
    {
	super.parseParameters(spec);

	if (resourcePath != null) {
	    // maybe glob pattern "*.{...}"
	    int begin = resourcePath.lastIndexOf("*.{");
	    int end = resourcePath.lastIndexOf('}');

	    // The glob must end the string; otherwise resourcePath is left as it was.
	    if (begin >= 0 && end == resourcePath.length()-1) {
		// Yes!
		String[] a = StringUtil.split(
		    resourcePath.substring(begin+3, end), ',');
		String[] b = new String[a.length];
		int count = 0;

		for (int i = 0; i < a.length; ++i) {
		    String ext = a[i].trim();

		    if (ext.startsWith(".")) // tolerate
			ext = ext.substring(1);

		    if (ext.length() > 0)
			b[count++] = ext.toLowerCase();
		}

		// If every listed extension was empty, allowedExtensions stays empty and no conversion is
		// tried, though the glob is still stripped.
		if (count > 0) {
		    if (count != b.length) {
			allowedExtensions = new String[count];
			System.arraycopy(b, 0, allowedExtensions, 0, count);
		    } else
			allowedExtensions = b;
		}

		if (begin == 0)
		    resourcePath = "";
		else {
		    resourcePath = resourcePath.substring(0, begin);
		    if (resourcePath.endsWith(File.separator)) {
			// Tolerate a trailing separator.
			resourcePath = 
			    resourcePath.substring(0, resourcePath.length()-1);
		    }
		}

		// A path that is empty once the glob is removed becomes null.
		if (resourcePath.length() == 0)
		    resourcePath = null;
	    }
	}
    }

    /**
     * Accepts every resource.
     */
    protected boolean checkResource(URL url, String dirName, boolean isDTD)
    {
	return true;
    }

    protected String checkExtension(String ext, String attName, boolean isImage)
    {
	// Reset first so a converter chosen for an earlier resource cannot leak into this one.
	converter = null;

	if (isImage &&
	    ext != null && ext.length() != 0 &&
	    allowedExtensions.length != 0) {

	    if (!StringList.containsIgnoreCase(allowedExtensions, ext)) {
		String origExt = ext;
		ImageToolkit[] iks = ImageToolkits.getAll();

		// Look for an image converter from ".ext" to one of the
		// allowed extensions.

		File origFile = new File("x."+ext);

		for (int i = 0; i < allowedExtensions.length; ++i) {
		    File outFile = new File("y."+allowedExtensions[i]);

		    for (int j = 0; j < iks.length; ++j) {
			ImageConverter converter =
			    iks[j].getImageConverter(origFile, outFile);

			if (converter != null) {
			    this.converter = converter;

			    // Yes!
			    return allowedExtensions[i];
			}
		    }
		}

		// No!
		return origExt;
	    }

	    return ext;
        }

	return ext;
    }

    protected void copyResource(URL srcResource, String dirName, boolean isDTD,
	File tmp, Console console) throws Exception
    {
	if (converter == null) {
	    super.copyResource(srcResource, dirName, isDTD, tmp, console);
	    return;
	}

	if (console != null) {
	    console.showMessage(Msg.msg("RC.convertingImage",
		    URLUtil.toLabel(srcResource), tmp), Console.MessageType.INFO);
	}

	// True while srcFile is the source's own local file, which must survive; false once it is a
	// temporary download.
	boolean mustNotDeleteSrcFile = true;

	File srcFile = URLUtil.urlToFile(srcResource);
	try {
	    if (srcFile == null) {
		// Not a local file -> make a local copy.

		srcFile = File.createTempFile("__IC", "." + 
		    URLUtil.getExtension(srcResource), tmp.getParentFile()); 

		mustNotDeleteSrcFile = false;

		FileUtil.copyFile(srcResource, srcFile);
	    }

	    converter.convertImage(srcFile, tmp, StringUtil.EMPTY_LIST, console);
	} finally {
	    // Runs even if conversion throws, so the converter never carries over and any temporary
	    // download is deleted.
	    converter = null;

	    if (!mustNotDeleteSrcFile && srcFile != null)
		srcFile.delete();
	}
    }
}
