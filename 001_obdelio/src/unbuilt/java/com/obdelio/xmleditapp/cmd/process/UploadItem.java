package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Execute an upload (copy files and folder to a remote url) process 
 * command item.
 */
public final class UploadItem extends ProcessCommandItem 
{
  /**
   * The type of each element in {@link #getCopyActions} copyActions.
   */
  public static final class CopyAction {
    private String pattern;
    private String destination;
    private boolean singleFile;

    public CopyAction(String pattern, String destination, boolean singleFile)
    {
     this.pattern = pattern;
     this.destination = destination;
     this.singleFile = singleFile;
    }

    public String getPattern()
    {
      return pattern;
    }
    
    public String getDestination()
    {
      return destination;
    }
    
    public boolean isSingleFile()
    {
      return singleFile;
    }
  }

  private String base;
  private CopyAction[] copyActions;

  /**
   * Creates an upload item.
   *
   * @param base <code>{@link #getBase}</code>.
   * @param copyActions <code>{@link #getCopyActions}</code>.
   *
   * @see #getBase
   * @see #getCopyActions
   */
  public UploadItem(String base, CopyAction[] copyActions)
  {
    this.base = base;
    this.copyActions = copyActions;
  }

  /**
   * Returns the <code>&lt;upload></code> element's <code>base</code>
   * attribute.
   *
   * @return the <code>&lt;upload></code> element's <code>base</code>
   * attribute.
   * @see #getCopyActions
   */
  public String getBase()
  {
    return base;
  }

  /**
   * Returns the copy actions contained in this upload item.
   *
   * @return an array of the {@link CopyAction} contained in this upload item.
   */
  public CopyAction[] getCopyActions()
  {
    return copyActions;
  }

  /**
   * Uploads the files selected by the copy actions to the base URL.
   */
  public String execute(Document document, 
			File currentDirectory, 
			String[] parameterNames, 
			String environmentPrefix,
			String[] environment,
			final Console console)
    throws Exception
  {
    // The base must form an absolute URL, or the URL constructor throws.
    String base = substitute(this.base, parameterNames, environmentPrefix, environment);

    // Collapse a trailing "//" into a single '/'.
    if(base.endsWith("//") && base.length() > 2) { // NOI18N
      base = base.substring(0, base.length() - 1);
    }

    URL baseURL = new URL(base);

    console.showMessage(Msg.msg("uploadingFilesTo",  // NOI18N
				URLUtil.toDisplayForm(baseURL)),
			Console.MessageType.INFO);

    // The list alternates source URL and destination URL. FileTransfer receives it in that order.
    ArrayList list = new ArrayList();

    for(int i = 0; i < copyActions.length; ++i) {
      CopyAction action = copyActions[i];

      if(action.singleFile) {
	File file = resolve(substitute(action.pattern, 
	    parameterNames, environmentPrefix, environment), currentDirectory);
	// A single-file action also accepts a pattern that matches exactly one regular file. Zero or
	// several matches fail.
	if(!file.isFile()) {
	  File[] files = glob(file);

	  if(files.length != 1 || !files[0].isFile()) {
	    throw new ProcessCommandItemException(
                Msg.msg("notAFile", file)); // NOI18N
	  }

	  file = files[0];
	}
	
	list.add(FileUtil.fileToURL(file));

	String destination = substitute(action.destination, 
	    parameterNames, environmentPrefix, environment);
	// The destination resolves against the base, so an absolute destination can leave it. The root
	// check below enforces that it does not.
	list.add(new URL(baseURL, destination));
      } else {
	File[] files = glob(resolve(substitute(action.pattern, 
	    parameterNames, environmentPrefix, environment), currentDirectory));
	String destination = substitute(action.destination, 
	    parameterNames, environmentPrefix, environment);
	// A trailing '/' is required so that new URL(base, dest) treats the destination as a folder
	// instead of replacing its last segment.
	if(!destination.endsWith("/")) { // NOI18N
	  destination = destination + '/'; // NOI18N
	}

	addAll(files, new URL(baseURL, destination), list);
      }
    }

    int count = list.size();

    // When nothing matched, the item quietly does nothing.
    if(count == 0) {
      // Strange but legal.
      return null;
    }

    URL[] srcAndDests = new URL[count];
    list.toArray(srcAndDests);

    URL baseRoot = URLUtil.getRoot(baseURL);

    // All destinations must share the root of the base URL.
    for(int i = 1; i < srcAndDests.length; i += 2) { // only the destinations
      if(!URLUtil.sameRoot(srcAndDests[i], baseRoot)) {
	throw new ProcessCommandItemException(
	    Msg.msg("useMultipleUploadItems", // NOI18N
		    URLUtil.toDisplayForm(srcAndDests[i])));
      }
    }

    String protocol = baseURL.getProtocol();

    // Checked only after all URLs are built, so an unsupported protocol is reported after local
    // glob errors.
    if(!DriveFactories.isRegisteredProtocol(protocol)) {
      throw new ProcessCommandItemException(
          Msg.msg("uploadProtocolNotSupported", protocol)); // NOI18N
    }

    FileTransfer transfer = new FileTransfer(srcAndDests, 
                           null, 1, FileTransfer.Label.UPLOAD);
    String errorMessage = transfer.execute(new ProgressMonitor() {
	public void start()
	{
	}
	
	public boolean stepCount(int count)
	{
	  // Returning false asks FileTransfer to stop. Cancellation is checked on every callback.
	  if(ProcessThread.canceled()) {
	    return false;
	  }

	  return true;
	}

	public boolean step(int nstep)
	{
	  if(ProcessThread.canceled()) {
	    return false;
	  }

	  return true;
	}
	
	public boolean message(String message, Console.MessageType messageType)
	{
	  console.showMessage(message, messageType);

	  if(ProcessThread.canceled()) {
	    return false;
	  }

	  return true;
	}

	public void stop()
	{
	}
      }
    );

    if(errorMessage != null) {
      throw new ProcessCommandItemException(errorMessage);
    }

    return null;
  }

  private static final void addAll(File[] files, URL destination, ArrayList list)
    throws MalformedURLException
  {
    for(int i = 0; i < files.length; ++i) {
      File f = files[i];

      // Names are URI-quoted before resolution, so spaces or '#' in file names do not break the
      // destination URL.
      String name = URIComponent.quotePath(f.getName());

      if(f.isDirectory()) {
	File[] children = f.listFiles();

	// Empty or unreadable directories are skipped, so no remote folder is created for them.
	if(children != null && children.length > 0) {
	  // The trailing '/' makes the children resolve inside this folder, as in execute.
	  if(!name.endsWith("/")) { // NOI18N
	    name = name + '/'; // NOI18N
	  }

	  addAll(children, new URL(destination, name), list);
	}
      } else {
	list.add(FileUtil.fileToURL(f));
	list.add(new URL(destination, name));
      }
    }
  }
}
