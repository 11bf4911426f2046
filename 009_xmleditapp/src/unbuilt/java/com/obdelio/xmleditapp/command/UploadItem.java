package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.upload.DAVUpload;
import com.obdelio.xmleditapp.upload.FTPUpload;
import com.obdelio.xmleditapp.upload.FileUpload;
import com.obdelio.xmleditapp.upload.Upload;
import com.obdelio.xmleditapp.upload.UploadInvoker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * UploadItem uploads some files to a base URL.
 * Empty directories are not uploaded.
 */
public final class UploadItem extends ProcessCommandItem
{
    /**
     * Copies one file, or the files matching a pattern, to a destination
     * relative to the base URL.
     */
    public static final class CopyAction
    {
	private String pattern;
	private String destination;
	private boolean singleFile;

	public CopyAction(String pattern, String destination,
			  boolean singleFile)
	{
	    this.pattern = pattern;
	    this.destination = destination;
	    this.singleFile = singleFile;
	}

	/**
	 * @return The unresolved pathname or pattern of the file(s)
	 * to be copied.
	 */
	public String getPattern()
	{
	    return pattern;
	}

	/**
	 * @return The unresolved destination, relative to the base URL.
	 */
	public String getDestination()
	{
	    return destination;
	}

	/**
	 * @return <code>true</code> if copy action applies to a single file.
	 */
	public boolean isSingleFile()
	{
	    return singleFile;
	}
    }

    private String base;
    private CopyAction[] copyActions;

    public UploadItem(String base, CopyAction[] copyActions)
    {
	this.base = base;
	this.copyActions = copyActions;
    }

    /**
     * @return The URL used as the base location where documents 
     * are to be published. Destinations of <code>CopyAction</code>s
     * are resolved against this base.
     */
    public String getBase()
    {
	return base;
    }
	
    /**
     * @return The array of CopyAction to execute.
     */
    public CopyAction[] getCopyActions()
    {
	return copyActions;
    }

    /**
     * Implementation details.
     * Executes this UploadItem.
     * @return null.
     */
    public String execute(Document doc, File dir, 
			  String[] names, String[] values,
			  Console console)
	throws Exception
    {
	String s = substitute(base, names, values);

	// Collapse a trailing double slash.
	if (s.endsWith("//") && s.length() > 2) {
	    s = s.substring(0, s.length()-1);
	}

	URL baseUrl = new URL(s);

	console.showMessage(Msg.msg("uploadingFilesTo", 
				    URLUtil.toDisplayForm(baseUrl)),
			    0);

	// Alternating source and destination URLs.
	ArrayList src_dst = new ArrayList();

	for (int i = 0; i < copyActions.length; ++i) {
	    CopyAction copyAction = copyActions[i];

	    if (copyAction.singleFile) {
		File file = resolve(substitute(copyAction.pattern, 
					       names, values),
				    dir);
		if (!file.isFile()) {
		    throw new 
			ProcessCommandItemException(Msg.msg("notAFile", file));
		}

		src_dst.add(FileUtil.fileToURL(file));

		String _dest = substitute(copyAction.destination,
					  names, values);
		src_dst.add(new URL(baseUrl, _dest));
	    } else {
		File[] files = glob(resolve(substitute(copyAction.pattern, 
					               names, values),
				            dir));

		String _dest = substitute(copyAction.destination,
					  names, values);
		// A trailing slash makes the destination act as a directory, so new URL(base, dest + name)
		// places files inside it instead of replacing its last segment.
		if (!_dest.endsWith("/")) _dest += '/';

		addAll(files, new URL(baseUrl, _dest), src_dst);
	    }
	}

	// --

	int nsrc_dst = src_dst.size();
	// Nothing matched, so no connection is opened and the item succeeds quietly.
	if (nsrc_dst == 0) return null;

	URL[] src_dst_arr = new URL[nsrc_dst];
	src_dst.toArray(src_dst_arr);

	// Check that all destination files are stored on the 
	// same server.

	URL baseServer = URLUtil.getRoot(baseUrl, true);

	// Odd indexes hold destinations. One Upload talks to a single server, so a destination outside
	// the base URL's root is rejected before anything is sent.
	for (int i = 1; i < src_dst_arr.length; i += 2) {
	    if (!URLUtil.getRoot(src_dst_arr[i], true).equals(baseServer)) {
		throw 
		    new ProcessCommandItemException(
                        Msg.msg("useMultipleUploadItems",
				URLUtil.toDisplayForm(src_dst_arr[i]))
                    );
	    }
	}

	// --

	String proto = baseUrl.getProtocol();
	Upload upload = null;

	if ("file".equals(proto)) {
	    upload = new FileUpload();
	} else if ("http".equals(proto) || "https".equals(proto)) {
	    upload = new DAVUpload();
	} else if ("ftp".equals(proto)) {
	    upload = new FTPUpload();
	} else {
	    throw 
		new ProcessCommandItemException(Msg.msg("uploadProtocolNotSupported",
							proto));

	}

	if ("Standard".equals("Standard") &&
	    !"file".equals(proto)) {
	    throw new ProcessCommandItemException(Msg.msg("uploadProtocolDisabled",
							  proto));
	}

	upload.setInteractive(true);
	upload.setInvoker(new UploadInvoker() {
		public void beginUpload()
		{
		}

		public void endUpload()
		{
		}

		public boolean uploading(URL src, URL dest, int index, int count)
		{			      
		    console.showMessage(Upload.uploadingMessage(src, dest, index, count),
					0);
		    // Returning false stops the upload once the user cancels.
		    return !ProcessThread.canceled();
		}

		public boolean missingSource(URL src)
		{
		    console.showMessage(Upload.
					missingSourceMessage(src),
					0);
		    return !ProcessThread.canceled();
		}
	    });

	// A non-null return is an error message and becomes the item's failure.
	String duh = upload.upload(src_dst_arr, true);

	// --

	if (duh == null) {
	    return null;
	} else {
	    throw new ProcessCommandItemException(duh);
	}
    }

    private static final void addAll(File[] files, URL dest,
				     ArrayList src_dst)
	throws MalformedURLException
    {
	for (int i = 0; i < files.length; ++i) {
	    File file = files[i];
		    
	    // The name is quoted so spaces and reserved characters remain one path segment when
	    // resolved against dest.
	    String _dest = URIComponent.quotePath(file.getName());

	    if (file.isDirectory()) {
		File[] _files = file.listFiles();
		// A directory that cannot be listed is treated as empty and skipped, just like one with no
		// entries.
		if ((_files == null) || (_files.length == 0)) {
		    // No creation of empty directories on the server.
		} else {
		    if (!_dest.endsWith("/")) _dest += '/';

		    // Recursion mirrors the local tree under dest, one directory segment per level.
		    addAll(_files, new URL(dest, _dest), src_dst);
		}
	    } else {
		src_dst.add(FileUtil.fileToURL(file));
		src_dst.add(new URL(dest, _dest));
	    }
	}
    }
}
