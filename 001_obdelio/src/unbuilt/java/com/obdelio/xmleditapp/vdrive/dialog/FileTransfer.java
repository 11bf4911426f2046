/*
 * Copies files and whole directory trees from source URIs to target URIs, optionally overwriting
 * targets and deleting sources afterwards. Constructors reduce every input to parallel arrays:
 * fromURIs[i] goes to toURIs[i]. `execute` runs the transfer either on the calling thread with a
 * given monitor, or on a worker thread that gets a progress dialog only if it outlives the
 * timeout. `run` resolves one source drive, falling back to a read-only URL-based `SourceDrive`,
 * and one target drive. It gathers `Transfer` entries, recursing into directories, copies them in
 * path order and then deletes sources in reverse path order. Results pass through the `runError`
 * and `runCanceled` fields, and a null error means success.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PossiblyLengthyTaskMonitor;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Transfers one or more files (identified by URIs) from one location
 * to another.
 *
 * @exclude
 */
public final class FileTransfer implements Runnable
{
    public static final String LOG_NAME = Msg.msg("fileTransferLog");
    
    /**
     * Selects the dialog title, the dialog icon and, in `run`, which failure message wraps the
     * error text.
     */
    public enum Label {
	UPLOAD,
	DOWNLOAD,
	COPY,
	MOVE,
	PASTE;

	public String toTitle() {
	    String title;

	    switch (this) {
	    case UPLOAD:
		title = Msg.msg("uploadingFiles");
		break;
	    case DOWNLOAD:
		title = Msg.msg("downloadingFiles");
		break;
	    case COPY:
		title = Msg.msg("copyingFiles");
		break;
	    case MOVE:
		title = Msg.msg("movingFiles");
		break;
	    case PASTE:
		title = Msg.msg("pastingFiles");
		break;
	    default:
		title = "???";
		break;
	    }

	    return title;
	}

	public IconResource toIcon() {
	    // All five icons are loaded together the first time any label asks for one, using
	    // `uploadIcon` as the marker; they are static, so every label shares them.
	    if (uploadIcon == null) {
                uploadIcon = new IconResource(FileTransfer.class, "uploading.png");
                downloadIcon = new IconResource(FileTransfer.class, "downloading.png");
                copyIcon = new IconResource(FileTransfer.class, "copying.png");
                moveIcon = new IconResource(FileTransfer.class, "moving.png");
                pasteIcon = new IconResource(FileTransfer.class, "pasting.png");
            }

	    IconResource icon;

	    switch (this) {
	    case UPLOAD:
		icon = uploadIcon;
		break;
	    case DOWNLOAD:
		icon = downloadIcon;
		break;
	    case COPY:
		icon = copyIcon;
		break;
	    case MOVE:
		icon = moveIcon;
		break;
	    case PASTE:
		icon = pasteIcon;
		break;
	    default:
		icon = null;
		break;
	    }

	    return icon;
	}
    }

    // Options
    /**
     * If a file specified in fromURIs does not exist, ignore it and process
     * the next file in the array.
     */
    public static final int IGNORE_MISSING_SOURCE = 1;
    /**
     * Overwrite a file belonging (or mapped to) the toURIs array.
     */
    public static final int OVERWRITE_TARGET = 2;
    /**
     * Delete the files belonging to the fromURIs array once they have been
     * transferred to the toURIs array, i.e., turn a "copy" operation into a
     * "move" operation.
     */
    public static final int DELETE_SOURCE = 4;

    /**
     * Parallel to `toURIs`: each index pairs a source with its target, and the constructors reject
     * arrays of different length.
     */
    public final URI[] fromURIs;
    public final URI[] toURIs;
    /**
     * When non-null, entry i is the content type written for target i, and it wins even over a
     * type reported by the source.
     */
    public final String[] contentTypes;
    /**
     * Bitwise OR of the option flags, for example 6 means OVERWRITE_TARGET plus DELETE_SOURCE.
     */
    public final int options;
    public final Label label;

    /**
     * Consulted only when neither `contentTypes` nor the source drive supplies a type; the lookup
     * is by file name extension.
     */
    private KnownMIMETypes knownMIMETypes;

    /**
     * Receives step counts, steps and messages; a false answer from any of these calls ends the
     * transfer as canceled.
     */
    private ProgressMonitor monitor;
    /**
     * Results of the latest `run`, reset at its start and read by `execute` once the run has
     * finished.
     */
    private boolean runCanceled;
    private String runError;
    /**
     * Handed empty to the monitor and filled only when the worker thread is still alive after the
     * timeout.
     */
    private AtomicReference<ThreadMonitorDialog> monitorDialog;

    private static IconResource uploadIcon;
    private static IconResource downloadIcon;
    private static IconResource copyIcon;
    private static IconResource moveIcon;
    private static IconResource pasteIcon;

    /**
     * The array interleaves sources and targets, for example {a, b, c, d} copies a to b and c to
     * d.
     */
    public FileTransfer(URL[] urls,
			String[] contentTypes,
			int options,
			Label label)
    {
	this(toURI(urls, 0), toURI(urls, 1), contentTypes, options, label); 
    }

    /**
     * Keeps the even (what = 0) or odd (what = 1) indices; an odd-length array such as three URLs
     * is rejected.
     */
    private static URI[] toURI(URL[] urls, int what) // 0=from, 1=to
    {
	int n;
	if (urls == null || (n = urls.length) % 2 != 0)
	    throw new IllegalArgumentException("null or inconsistent urls");

	URI[] uris = new URI[n/2];

	int ii = 0;

	for (int i = 0; i < n; ++i) {
	    if (i % 2 == what)
		uris[ii++] = URLUtil.urlToURI(urls[i]);
	}

	return uris;
    }

    public FileTransfer(URL fromURL,
			URL toURL,
			String contentType,
			int options,
			Label label)
    {
	this(new URI[]{URLUtil.urlToURI(fromURL)},
	     new URI[]{URLUtil.urlToURI(toURL)},
	     (contentType == null ? null : new String[]{ contentType }),
	     options, label); 
    }

    /**
     * The caller's arrays are stored by reference and must keep their contents while the transfer
     * runs.
     */
    public FileTransfer(URI[] fromURIs,
			URI[] toURIs,
			String[] contentTypes,
			int options,
			Label label)
    {
	if (fromURIs == null)
	    throw new IllegalArgumentException("null fromURIs");

	if (toURIs == null || toURIs.length != fromURIs.length)
	    throw new IllegalArgumentException("null or inconsistent toURIs");

	if (contentTypes != null && contentTypes.length != toURIs.length)
	    throw new IllegalArgumentException("inconsistent contentTypes");

	this.fromURIs = fromURIs;
	this.toURIs = toURIs;

	this.contentTypes = contentTypes;
	this.options = options;
	this.label = label;
    }

    public void setKnownMIMETypes(KnownMIMETypes knownMIMETypes) {
	this.knownMIMETypes = knownMIMETypes;
    }

    public KnownMIMETypes getKnownMIMETypes() {
	return knownMIMETypes;
    }

    /**
     * From the main, or EDT thread.
     */
    public String execute(ProgressMonitor monitor)
    {
	this.monitor = monitor;

	run();
	if (runCanceled)
	    runError = Msg.msg("canceledByUser");

	return runError;
    }

    /**
     * From the main, or EDT thread.
     */
    public String execute(Component parent,
			  int timeoutMillis,
			  String detailOrNull)
    {
	// Thread.join(0) would wait forever, so a zero or negative timeout becomes a 1 ms wait
	// instead.
	if (timeoutMillis <= 0)
	    timeoutMillis = 1;

	monitorDialog = new AtomicReference<ThreadMonitorDialog>();

	// Only creates the ThreadMonitorDialog when really needed...
	monitor = new PossiblyLengthyTaskMonitor(monitorDialog, detailOrNull);

	Thread thread = new Thread(this, "FileTransfer.transferThread");
	thread.start();

	try {
	    // An interrupt only shortens the wait; the `isAlive` check below decides what happens
	    // next.
	    thread.join(timeoutMillis);
	} catch (InterruptedException e) {
	    // Go on.
	}

	// The transfer ended within the timeout, so no dialog is ever built.
	if (!thread.isAlive())
	    return runError;

	IconResource icon = label.toIcon();

	String title = label.toTitle();
	title = DialogUtil.dialogTitle(title);

	String message = label.toTitle() + " " + Msg.msg("wait");

	ThreadMonitorDialog dialog = new ThreadMonitorDialog2
	    (parent, title, message, 10, 80, true);

	dialog.setIcon(icon);
 
	dialog.setCancelMaxDuration(10000);

	// Publishing the dialog through the shared reference lets the monitor that is already running
	// report to it from now on.
	monitorDialog.set(dialog);

	// The dialog waits for the thread; a false result means the user stopped it, and that
	// overrides any `runError`.
	boolean completed = dialog.attachThread(thread);
	if (!completed)
	    runError = Msg.msg("canceledByUser");

	return runError;
    }

    // Thread
    @Override
    public void run()
    {
	runError = null;
	runCanceled = false;

	if (monitor != null)
	    monitor.start();

	try {
	    // `doRun` returns false when the monitor asked to stop; exceptions are turned into a
	    // message prefixed according to `label`.
	    runCanceled = !doRun();
	} catch (Exception e) {
	    runError = e.getMessage();
	    // Some exceptions carry no message, so a detailed reason built from the throwable is used
	    // instead.
	    if (runError == null)
		runError = ThrowableUtil.detailedReason(e);

	    switch (label) {
	    case UPLOAD:
		runError = Msg.msg("cannotUploadFiles", runError);
		break;
	    case DOWNLOAD:
		runError = Msg.msg("cannotDownloadFiles", runError);
		break;
	    case COPY:
		runError = Msg.msg("cannotCopyFiles", runError);
		break;
	    case MOVE:
		runError = Msg.msg("cannotMoveFiles", runError);
		break;
	    case PASTE:
		runError = Msg.msg("cannotPasteFiles", runError);
		break;
	    }
	} finally {
	    // Pairs with the `start` above even when the transfer throws.
	    if (monitor != null)
		monitor.stop();
	}
    }

    /**
     * All sources must lie on one drive: the first URI picks the drive and yields paths[0], and
     * the others are made relative to that drive's root. A null path means the URI is not under
     * that root. With no sources nothing happens and true is returned.
     */
    private boolean doRun() throws Exception
    {
	boolean completed = true;

	int n = fromURIs.length;
	if (n > 0) {
	    Drives.clearCaches();

	    String[] paths = new String[n];
	    Drive fromDrive = getSourceDrive(fromURIs[0], paths);

	    if (paths[0] == null) {
		throw new IllegalArgumentException("'" + fromURIs[0] +
						   "', invalid or inconsistent URI");
	    }

	    try {
		URI fromRootURI = fromDrive.getRootURI();

		for (int i = 1; i < n; ++i) {
		    paths[i] = PathUtil.fromURI(fromURIs[i], fromRootURI);

		    if (paths[i] == null) {
			throw new IllegalArgumentException("'" + fromURIs[i] +
							   "', invalid or inconsistent URI");
		    }
		}

		completed = doRun(fromDrive, paths);
	    } finally {
		// A fallback `SourceDrive` is created here, not obtained from `Drives.get`, so it is not
		// handed back to `Drives.release`.
		if (!(fromDrive instanceof SourceDrive))
		    Drives.release(fromDrive);
	    }
	}

	return completed;
    }

    /**
     * Tries the registered drives first; if that yields no drive or throws, it falls back to a
     * `SourceDrive`. If the fallback also fails, the first error is rethrown.
     */
    private static Drive getSourceDrive(URI uri, String[] paths)
	throws IOException
    {
	Drive drive = null;
	IOException error = null;

	try {
	    drive = Drives.get(uri, paths);
	} catch (IOException e) {
	    error = e;
	}

	if (drive == null) {
	    // Fall back to a plain URL-based, read-only drive.
	    try {
		SourceDrive tmp = new SourceDrive();
		String path = tmp.connect(uri, Drive.getDefaultTimeout());

		// Only the first slot is filled, since the fallback drive serves a single URI.
		if (paths != null)
		    paths[0] = path;

		drive = tmp;
	    }  catch (IOException e) {
		// Report the original error instead.
	    }
       	}

	if (drive == null)
	    throw error;

	return drive;
    }

    /**
     * Targets are resolved the same way as sources but without any fallback, and the target drive
     * is released even when copying throws.
     */
    private boolean doRun(Drive fromDrive, String[] fromPaths)
	throws Exception
    {
	boolean completed = true;

	int n = toURIs.length;
	if (n > 0) {
	    String[] toPaths = new String[n];
	    Drive toDrive = Drives.get(toURIs[0], toPaths);

	    if (toPaths[0] == null) {
		throw new IllegalArgumentException("'" + toURIs[0] +
						   "', invalid or inconsistent URI");
	    }

	    try {
		URI toRootURI = toDrive.getRootURI();

		for (int i = 1; i < n; ++i) {
		    toPaths[i] = PathUtil.fromURI(toURIs[i], toRootURI);

		    if (toPaths[i] == null) {
			throw new IllegalArgumentException("'" + toURIs[i] +
							   "', invalid or inconsistent URI");
		    }
		}

		completed = doRun(fromDrive, fromPaths,
				  toDrive, toPaths);
	    } finally {
		Drives.release(toDrive);
	    }
	}

	return completed;
    }

    /**
     * One pending copy. Ordering by source path puts a directory before its contents, since "/a"
     * sorts before "/a/b".
     */
    private static final class Transfer implements Comparable<Transfer>
    {
	public final PropertyList src;
	public final String dstPath;
	public final String contentType;

	public Transfer(PropertyList src, String dstPath, String contentType)
	{
	    this.src = src;
	    this.dstPath = dstPath;
	    this.contentType = contentType;
	}

	@Override
	public int compareTo(Transfer that) {
	    return this.src.path.compareTo(that.src.path);
	}
    }

    /**
     * Collects transfers into a map keyed by source path, so a file reached both directly and
     * through a listed directory is copied once. It then chooses the progress scale, copies, and
     * if asked deletes the sources. Returns false as soon as the monitor cancels.
     */
    private boolean doRun(Drive fromDrive, String[] fromPaths,
			  Drive toDrive, String[] toPaths)
	throws IOException
    {
	Map<String,Transfer> tmpTransfers = new HashMap<String,Transfer>();
	boolean sameDrive = (fromDrive == toDrive);

	boolean delete = ((options & DELETE_SOURCE) != 0);
	boolean ignore = ((options & IGNORE_MISSING_SOURCE) != 0);
	List<String> deletePaths = new ArrayList<String>();

	int n = fromPaths.length;
	for (int i = 0; i < n; ++i) {
	    String fromPath = fromPaths[i];
	    String toPath = toPaths[i];

	    // Copying a file onto itself is skipped with a warning rather than failing, unless the
	    // monitor answers by canceling.
	    if (sameDrive && fromPath.equals(toPath)) {
		String msg = Msg.msg("targetSameAsSource", toLabel(fromDrive, fromPath));

		if (!warning(msg))
		    return false;

		continue;
	    }
	    deletePaths.add(fromPath);

	    // Deleting the root of the source drive is refused outright.
	    if (delete && fromPath.equals("/")) {
	        String msg = Msg.msg("willNotDelete", toLabel(fromDrive, fromPath));
		throw new IOException(msg);
	    }

	    // Writing over the root of the target drive is refused, with or without OVERWRITE_TARGET.
	    if (toPath.equals("/")) {
	        String msg = Msg.msg("willNotOverwrite", toLabel(toDrive, toPath));
		throw new IOException(msg);
	    }

	    PropertyList pl = fromDrive.getProperties(fromPath, PROP_NAMES);
	    if (pl == null) { // doesNotExist
		String msg = Msg.msg("doesNotExist", toLabel(fromDrive, fromPath));

		// A missing source is skipped silently without a monitor, or with a warning that can
		// cancel; without IGNORE_MISSING_SOURCE it aborts the whole transfer.
		if (ignore) {
		    if (monitor != null && !warning(msg))
			return false;
		} else {
		    throw new IOException(msg);
		}	
	    } else if (pl.isDirectory()) {
		transferDirectory(fromDrive, fromPath, toPath, tmpTransfers);
	    } else {
		String contentType = null;
		if (contentTypes != null) {
		    contentType = contentTypes[i];
		} else {
		    contentType = pl.getContentType();
		    if (contentType == null && knownMIMETypes != null)
			contentType = knownMIMETypes.getMIMETypeForExtension(fromPath);
		}

		tmpTransfers.put(pl.path, 
				 new Transfer(pl, toPath, contentType));
	    }
	}

	int count = tmpTransfers.size();
	if (count == 0)
	    return true; // completed

	Transfer[] transfers = new Transfer[count];
	tmpTransfers.values().toArray(transfers);

	// To decide 100% or 1-count.
	int totalSteps;
	boolean detailed;

	// A single non-empty file is reported in percent (100 steps) by `copyFile`; anything else gets
	// one step per transfer. For example, 3 transfers with DELETE_SOURCE make 4 steps: copies use
	// steps 0 to 2 and deletion uses step 3.
	if (count == 1 && transfers[0].src.isFile() &&
	    transfers[0].src.getLength() > 0L) {
	    // Byte stream transfer

	    totalSteps = 100;
	    detailed = true;
	} else {
	    totalSteps = count;
	    detailed = false;
	}

	if (delete) {
	    // One more step for file deletions.
	    ++totalSteps;
        }

	if (monitor != null && !monitor.stepCount(totalSteps))
	    return false;

	if (!copyFiles(fromDrive, toDrive, transfers, detailed))
	    return false;

	if (delete) {
	    // totalSteps-1 is the last step index, reserved for deletion; for a single file with
	    // deletion this is step 100.
	    if (monitor != null && !monitor.step(totalSteps-1))
		return false;

	    if (!deleteSources(fromDrive,
			       deletePaths.toArray(new String[deletePaths.size()])))
		return false;
	}

	return true; // completed
    }

    /**
     * Without a monitor the answer is always "go on"; otherwise the monitor's answer decides.
     */
    private boolean info(String message)
    {
	boolean go = true;
	if (monitor != null)
	    go = monitor.message(message, Console.MessageType.INFO);
	
	return go;
    }

    private boolean warning(String message)
    {
	boolean go = true;
	if (monitor != null)
	    go = monitor.message(message, Console.MessageType.WARNING);

	return go;
    }

    /**
     * Builds a display label for a path by resolving it against the drive root URL.
     */
    private static String toLabel(Drive drive, String path)
    {
	return URLUtil.toLabel(PathUtil.toURL(path, drive.getRootURI()));
    }

    /**
     * The properties read for every source: enough to tell directories from files, size the
     * progress scale and choose a content type.
     */
    private static final String[] PROP_NAMES = new String[]{
	"IS_DIRECTORY", "LENGTH", "CONTENT_TYPE"
    };

    /**
     * Lists `fromDir` with its direct children and adds one transfer per entry, recursing into
     * subdirectories. The directory itself gets a null content type, and `copyFiles` creates it
     * with `mkdir`. For example, "/src/a.txt" copied into "/dst" becomes "/dst/a.txt". A null
     * listing adds nothing, not even the directory.
     */
    private void transferDirectory(Drive fromDrive, String fromDir,
				   String toDir, Map<String,Transfer> transfers)
	throws IOException
    {
	PropertyList[] children = 
	    fromDrive.getProperties(fromDir, PROP_NAMES, true);

	if (children != null) {
	    int n = children.length;

	    if (n > 0) {
		// The first element is `fromDir' itself.
		transfers.put(fromDir, new Transfer(children[0], toDir, null));

		for (int i = 1; i < n; ++i) {
		    PropertyList pl = children[i];

		    // Name of the child-file...
		    String name = PathUtil.getName(pl.path);

		    // Same for target.
		    String toPath = PathUtil.resolve(toDir, name);

		    if (pl.isDirectory()) {
			transferDirectory(fromDrive, pl.path, toPath, transfers);
		    } else {
			String contentType = pl.getContentType();
			if (contentType == null && knownMIMETypes != null)
			    contentType = knownMIMETypes.getMIMETypeForExtension(name);

			transfers.put(pl.path, 
				      new Transfer(pl, toPath, contentType));
		    }
		}
	    }
	}	
    }

    /**
     * Sorting by source path creates parents before children. Each transfer advances the monitor
     * one step, optionally clears the target, makes sure the parent exists, then creates a
     * directory or streams a file.
     */
    private boolean copyFiles(Drive fromDrive, Drive toDrive,
			      Transfer[] transfers, boolean detailed)
	throws IOException
    {
        // For reproducible creation order.
	int n = transfers.length;
	if (n > 1)
	    Arrays.sort(transfers);

	boolean overwrite = ((options & OVERWRITE_TARGET) != 0);

	for (int i = 0; i < n; ++i) {
	    Transfer transfer = transfers[i];

	    PropertyList pl = transfer.src;
	    String toPath = transfer.dstPath;
	    String contentType = transfer.contentType;

	    // In percent mode there is a single transfer, so this reports step 0 before `copyFile`
	    // reports the later percentages.
	    if (monitor != null && !monitor.step(i))
		return false;

	    if (overwrite) {
		// `delete` reports whether something was removed, so a message is shown only for targets
		// that existed.
		if (toDrive.delete(toPath)) {
		    String msg = Msg.msg("deletedFile", toLabel(toDrive, toPath));

		    if (!info(msg))
			return false;
		}
	    }

	    String toParentPath = PathUtil.getParent(toPath);
	    // A null parent or the root needs no creation.
	    if (toParentPath != null && !"/".equals(toParentPath))
		toDrive.mkdirs(toParentPath);

	    if (pl.isDirectory()) {
		String msg = Msg.msg("creatingFile", toLabel(toDrive, toPath));
		if (!info(msg))
		    return false;

		toDrive.mkdir(toPath);
	    } else {
		String msg = Msg.msg("creatingFile", toLabel(toDrive, toPath));
		if (!info(msg))
		    return false;

		boolean completed = copyFile(fromDrive, pl.path, pl.getLength(),
					     toDrive, toPath,
					     contentType, detailed);
		if (!completed)
		    return false;
	    }
	}

	return true;
    }

    /**
     * Streams the source into the target in 65535-byte chunks, reporting percent progress before
     * each read when `detailed` is set. If the monitor cancels, the partial target is left as
     * written and false is returned; both streams are closed in every case.
     */
    private boolean copyFile(Drive fromDrive, String fromPath, 
			     long fromLength,
			     Drive toDrive, String toPath,
			     String contentType,
			     boolean detailed)
	throws IOException
    {
	boolean completed = true;

	InputStream src = fromDrive.openInputStream(fromPath);

	try {
	    OutputStream dst = toDrive.openOutputStream(toPath, contentType);

	    try {
		final int bufferSize = 65535;
		byte[] buffer = new byte[bufferSize];

		int lastStep = 0;
		long copied = 0;

		int step;

		while (true) {
		    if (detailed) {
			// Example: after 131070 of 1000000 bytes, step is 13. In detailed mode `doRun` ensured
			// fromLength > 0, so there is no division by zero.
			step = (int) ((copied * 100) / fromLength);

			// Each percentage is reported at most once, and 100 never comes from here.
			if (step > lastStep && step < 100) {
			    lastStep = step;

			    if (monitor != null && !monitor.step(step)) {
				completed = false;
				break;
			    }
			}
		    }

		    int count = src.read(buffer);
		    if (count < 0)
			break; // while

		    dst.write(buffer, 0, count);
		    copied += count;
		}

		// Pushes buffered bytes out before `close` in the finally block.
		dst.flush();
	    } finally {
		dst.close();
	    }
	} finally {
	    src.close();
	}

	return completed;
    }

    /**
     * After an ascending sort, walking backwards handles "/a/b" before "/a". An info message can
     * cancel midway; the result of each `delete` is ignored.
     */
    private boolean deleteSources(Drive fromDrive, String[] fromPaths)
	throws IOException
    {
        boolean completed = true;

	// Reverse sorted order, so that children are deleted before
	// their parents.
	int n = fromPaths.length;
	if (n > 1)
	    Arrays.sort(fromPaths);

	for (int i = n-1; i >= 0; --i) {
	    String path = fromPaths[i];

	    String msg = Msg.msg("deletingFile", toLabel(fromDrive, path));
	    if (!info(msg)) {
		completed = false;
		break;
	    }

	    fromDrive.delete(path);
	}

	return completed;
    }

    // ----------------------------------------------------
    // SourceDrive
    // ----------------------------------------------------

    /**
     * @exclude
     */
    private static final class SourceDrive extends Drive
    {
	private URL rootURL;
	private int timeoutMillis;

	@Override
	public synchronized String connect(URI uri, int timeoutMillis)
	    throws IOException
	{
	    // URLConnection treats a timeout of 0 as no timeout, so negative values are normalized to
	    // that.
	    if (timeoutMillis <= 0)
		timeoutMillis = 0; // Never

	    this.timeoutMillis = timeoutMillis;

	    String path = null;
	    URI newRootURI = null;

	    try {
		URL url = new URL(uri.toASCIIString());
		rootURL = new URL(url, "/");
		newRootURI = rootURL.toURI();

		path = URLUtil.getPath(url);
	    } catch (Exception e) {
		// Do nothing
	    }

	    // Any failure while parsing leaves the path null or the root unset, and it is reported as
	    // one unsupported-URI error.
	    if (rootURL == null || path == null) {
		throw new IOException("'" + uri + "', unsupported URI");
	    }

	    // Stores the new root in the inherited holder, from which the transfer code later reads it
	    // via `getRootURI`.
	    rootURI.set(newRootURI);

	    return path;
	}

	/**
	 * Probes the URL with one request, a HEAD request for HTTP. Any IOException counts as "does
	 * not exist" and yields NO_PROPERTY_LISTS. The entry is always a file, so `directChildren` has
	 * no effect and at most one list is returned.
	 */
	@Override
	protected PropertyList[] doGetProperties(String path,
						 String[] propertyNames,
						 boolean directChildren)
	    throws IOException
	{
	    URLConnection conn = null;
	    URL url = toURL(path);

	    boolean exists = true;
	    long lastModified = -1L;
	    int length = -1;
	    String contentType = null;

	    try {
		conn = openConnectionNoCache(url);

		if (conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection) conn;

                    // No need to read the body => HTTP.HEAD request.
                    httpConn.setRequestMethod("HEAD");

                    URLUtil.checkHTTPConnection(conn);
                } else {
                    conn.connect();
                }

		exists = true;

		lastModified = conn.getLastModified();
		// URLConnection reports -1 when the length is unknown, and then LENGTH is left null.
		length = conn.getContentLength();
		contentType = conn.getContentType();
	    } catch (IOException e) {
		exists = false;
	    }

	    PropertyList[] result = PropertyList.NO_PROPERTY_LISTS;

	    if (exists) {
		int n = propertyNames.length;
		Property[] props = new Property[n];

		for (int i = 0; i < n; ++i) {
		    String propName = propertyNames[i];

		    Object value = null;

		    if ("IS_DIRECTORY".equals(propName)) {
			value = Boolean.FALSE;
		    } else if ("LAST_MODIFIED".equals(propName)) {
			// URLConnection reports 0 when the date is unknown, so only positive values become a
			// Date.
			if (lastModified > 0)
			    value = new Date(lastModified);
		    } else if ("LENGTH".equals(propName)) {
			if (length >= 0)
			    value = new Long(length);
		    } else if ("CONTENT_TYPE".equals(propName)) {
			value = contentType;
		    }

		    props[i] = new Property(propName, value);
		}

		result = new PropertyList[] {
		    new PropertyList(path, props)
		};
	    }

	    return result;
	}

	@Override
	protected InputStream doOpenInputStream(String path)
	    throws IOException
	{
	    // Each open makes a fresh connection with the drive's timeouts.
	    URLConnection conn = openConnectionNoCache(toURL(path));
	    return conn.getInputStream();
	}

	private URL toURL(String path)
	    throws IOException
	{
	    try {
		// The path is quoted before being resolved against the root, so characters that are not
		// allowed in a URL path are escaped.
		return new URL(rootURL, URIComponent.quoteFullPath(path));
	    } catch (MalformedURLException e) {
		throw new IOException(ThrowableUtil.reason(e));
	    }
	}

	private URLConnection openConnectionNoCache(URL url)
	    throws IOException
	{
	    URLConnection conn = URLUtil.openConnectionNoCache(url);
	    conn.setConnectTimeout(timeoutMillis);
	    conn.setReadTimeout(timeoutMillis);

	    return conn;
	}

	// ------------------
	// Implementation
	// ------------------

	@Override
	protected String doConnect(URI rootURI, int timeoutMillis)
	    throws IOException
	{
	    // `connect` is overridden directly and never delegates here.
	    throw new IOException("should not be invoked");
	}

	@Override
	protected void doDisconnect()
	    throws IOException
	{
	}

	@Override
	protected boolean doMkdir(String dirPath)
	    throws IOException
	{
	    throw new IOException("not implemented");
	}

	@Override
	protected boolean doDelete(String path)
	    throws IOException
	{
	    throw new IOException("not implemented");
	}

	@Override
	protected void doCopy(String path, String toPath, 
			      boolean withProperty, boolean overwrite)
	    throws IOException
	{
	    throw new IOException("not implemented");
	}

	@Override
	protected void doMove(String path, String toPath, boolean overwrite)
	    throws IOException
	{
	    throw new IOException("not implemented");
	}

	@Override
	protected OutputStream doOpenOutputStream(String path,
						  String contentType)
	    throws IOException
	{
	    throw new IOException("not implemented");
	}
    }
}
