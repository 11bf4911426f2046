/*
 * Copies files and whole directory trees from one drive to another, pairing each source URI with
 * the target URI at the same index; the MOVE flavour also deletes the sources afterwards. The
 * execute methods set up a ProgressMonitor and call run, which resolves both drives, expands
 * directories into a map of Transfer entries, copies them in source-path order and then deletes
 * sources deepest first when DELETE_SOURCE is set. Progress, messages and cancellation all pass
 * through the monitor, and a false return from any monitor call ends the run early. When
 * Drives.get yields no drive for the first source, a read-only SourceDrive over the plain URL is
 * used instead.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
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
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;

public final class FileTransfer implements Runnable {
	/**
	 * Chooses the wording of the dialog title, the dialog icon and the error prefix used by run;
	 * it does not change how files are transferred.
	 */
	public static enum Label {
		UPLOAD, DOWNLOAD, COPY, MOVE, PASTE;

		public String toTitle() {
			switch (this) {
			case UPLOAD:
				return Msg.msg("uploadingFiles");
			case DOWNLOAD:
				return Msg.msg("downloadingFiles");
			case COPY:
				return Msg.msg("copyingFiles");
			case MOVE:
				return Msg.msg("movingFiles");
			case PASTE:
				return Msg.msg("pastingFiles");
			default:
				return "???";
			}
		}

		/**
		 * All five icons are loaded together the first time any is requested, with uploadIcon
		 * alone serving as the loaded marker.
		 */
		public ImageIcon toIcon() {
			if (uploadIcon == null) {
				uploadIcon = new ImageIcon(FileTransfer.class
						.getResource("uploading.png"));
				downloadIcon = new ImageIcon(FileTransfer.class
						.getResource("downloading.png"));
				copyIcon = new ImageIcon(FileTransfer.class
						.getResource("copying.png"));
				moveIcon = new ImageIcon(FileTransfer.class
						.getResource("moving.png"));
				pasteIcon = new ImageIcon(FileTransfer.class
						.getResource("pasting.png"));
			}

			switch (this) {
			case UPLOAD:
				return uploadIcon;
			case DOWNLOAD:
				return downloadIcon;
			case COPY:
				return copyIcon;
			case MOVE:
				return moveIcon;
			case PASTE:
				return pasteIcon;
			default:
				return null;
			}
		}
	}

	private static ImageIcon uploadIcon;
	private static ImageIcon downloadIcon;
	private static ImageIcon copyIcon;
	private static ImageIcon moveIcon;
	private static ImageIcon pasteIcon;

	// Public parts
	// ---------------------------------------------------------------------------

	public static final String LOG_NAME = Msg.msg("fileTransferLog");

	/**
	 * Bit flags OR-ed into options. With this flag, a source that does not exist produces a
	 * warning and is skipped instead of raising an IOException.
	 */
	public static final int IGNORE_MISSING_SOURCE = 1;
	/**
	 * Delete an existing target before transferring the file.
	 */
	public static final int OVERWRITE_TARGET = 2;
	/**
	 * After every copy completes, each top-level source is deleted, turning the transfer into a
	 * move; deleting the drive root "/" is refused.
	 */
	public static final int DELETE_SOURCE = 4;

	/** May share arrays with the caller. */
	public final URI[] fromURIs;
	/** May share arrays with the caller. */
	public final URI[] toURIs;
	/**
	 * Content type of each target. May be null.
	 */
	public final String[] contentTypes;
	public final int options;
	public final Label label;

	/**
	 * The flat array alternates source and target: urls[0] goes to urls[1], urls[2] to urls[3],
	 * and so on, so its length must be even.
	 */
	public FileTransfer(URL[] urls, String[] contentTypes, int options,
			Label label) {
		this(toURI(urls, 0), toURI(urls, 1), contentTypes, options, label);
	}

	/**
	 * Parity 0 picks the even indices (sources) and parity 1 the odd ones (targets); for 4 URLs,
	 * parity 1 yields the URIs of urls[1] and urls[3].
	 */
	private static URI[] toURI(URL[] urls, int parity) {
		if (urls != null && ((urls.length % 2) == 0)) {
			URI[] uris = new URI[urls.length / 2];

			for (int i = 0, j = 0, n = urls.length; i < n; i++) {
				if (i % 2 == parity) {
					uris[j++] = URLUtil.urlToURI(urls[i]);
				}
			}

			return uris;
		} else {
			throw new IllegalArgumentException("null or inconsistent urls");
		}
	}

	/**
	 * A null contentType leaves contentTypes null, so the type is then taken from the source or
	 * from knownMIMETypes.
	 */
	public FileTransfer(URL from, URL to, String contentType, int options,
			Label label) {
		this(new URI[] { URLUtil.urlToURI(from) }, new URI[] { URLUtil
				.urlToURI(to) }, contentType == null ? null : new String[] { contentType },
				options, label);
	}

	/**
	 * Invariant kept by every constructor: fromURIs and toURIs have the same length, and
	 * contentTypes is either null or that length too.
	 */
	public FileTransfer(URI[] fromURIs, URI[] toURIs, String[] contentTypes,
			int options, Label label) {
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

	/**
	 * Per-run state: monitor is assigned by execute before run, and run resets runError and
	 * runCanceled at its start.
	 */
	private ProgressMonitor monitor;
	private boolean runCanceled;
	private String runError;
	/**
	 * Set by the calling thread only after the timeout expires, while the worker thread reads it,
	 * hence the atomic reference.
	 */
	private AtomicReference<ThreadMonitorDialog> monitorDialog;
	private KnownMIMETypes knownMIMETypes;

	/**
	 * Runs in the caller's thread and returns null on success, the cancel message if a monitor
	 * call returned false, or the error text otherwise.
	 */
	public String execute(ProgressMonitor monitor) {
		this.monitor = monitor;
		run();
		if (runCanceled)
			runError = Msg.msg("canceledByUser");
		return runError;
	}

	/**
	 * Specifies the MIME types used for the files whose source does not
	 * report a content type; may be null.
	 */
	public void setKnownMIMETypes(KnownMIMETypes knownMIMETypes) {
		this.knownMIMETypes = knownMIMETypes;
	}

	/**
	 * A timeout of zero or less is raised to 1 ms because Thread.join(0) would wait until the
	 * worker ends.
	 */
	public String execute(Component parent, int timeoutMillis, String messageLog) {
		if (timeoutMillis <= 0)
			timeoutMillis = 1;

		monitorDialog = new AtomicReference<ThreadMonitorDialog>();
		monitor = new FileTransferMonitor(messageLog);

		// The dialog is built only if the worker is still alive after timeoutMillis, so short
		// transfers never show one.
		Thread thread = new Thread(this);
		thread.start();

		try {
			thread.join(timeoutMillis);
		} catch (InterruptedException e) {
			// Ignored.
		}

		if (!thread.isAlive())
			return runError;

		ImageIcon icon = label.toIcon();
		String title = label.toTitle();
		String stitle = DialogUtil.dialogTitle(title);
		String message = title + " " + Msg.msg("wait");

		ThreadMonitorDialog dialog;

		// The owner is passed through the Dialog constructor when it is a Dialog, otherwise the
		// parent component is used.
		Window parentDialog = AWTUtil.getDialogOwner(parent);
		if (parentDialog instanceof Dialog) {
			dialog = new ThreadMonitorDialog2((Dialog) parentDialog, stitle,
					message, 10, 80, true);
		} else {
			dialog = new ThreadMonitorDialog2(parent, stitle, message, 10, 80,
					true);
		}

		dialog.setIcon(icon);
		dialog.setCancelMaxDuration(10 * 1000);

		// The dialog is published before attachThread so the worker's next monitor call finds it
		// and replays the buffered messages.
		monitorDialog.set(dialog);
		// A false result from attachThread is reported as a user cancellation and replaces any
		// error set by run.
		if (!dialog.attachThread(thread))
			runError = Msg.msg("canceledByUser");

		return runError;
	}

	/**
	 * Keeps every message with its type as alternating pairs in messages, copies them to the named
	 * log when messageLog is set, and forwards progress and messages to the dialog once it exists;
	 * each method returns false when the dialog reports cancellation.
	 */
	private final class FileTransferMonitor implements ProgressMonitor {
		public final String messageLog;

		private int stepCount;
		private int step;
		private ArrayList<Object> messages;
		/**
		 * Cached copy of monitorDialog's value; it stays null until the calling thread has
		 * published the dialog.
		 */
		private ThreadMonitorDialog threadMonitorDialog;

		public FileTransferMonitor(String messageLog) {
			this.messageLog = messageLog;
			this.messages = new ArrayList<Object>();

		}

		@Override
		public void start() {
		}

		/**
		 * Stored so that step can hand the total to setProgress.
		 */
		@Override
		public boolean stepCount(int stepCount) {
			this.stepCount = stepCount;

			boolean canceled = false;

			ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();
			if (threadMonitorDialog != null)
				canceled = threadMonitorDialog.isCanceled();

			return !canceled;
		}

		private ThreadMonitorDialog getThreadMonitorDialog() {
			if (threadMonitorDialog == null) {
				threadMonitorDialog = monitorDialog.get();
			}
			return threadMonitorDialog;
		}

		@Override
		public boolean step(int step) {
			this.step = step;

			boolean canceled = false;

			ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();
			if (threadMonitorDialog != null) {
				// Progress is shown only for a positive total, so a zero stepCount never reaches
				// setProgress.
				if (stepCount > 0)
					threadMonitorDialog.setProgress(step, stepCount);
				canceled = threadMonitorDialog.isCanceled();
			}

			return !canceled;
		}

		@Override
		public boolean message(String message, Console.MessageType type) {
			messages.add(message);
			messages.add(type);

			if (messageLog != null) {
				Log.getLog(messageLog).log(toLevel(type), message);
			}

			boolean canceled = false;

			// Read before the lookup fills the cache: the first call that finds the dialog with an
			// empty cache replays all buffered pairs, message 0 through setMessage and the rest
			// through appendMessage.
			boolean firstMessage = (threadMonitorDialog == null);

			ThreadMonitorDialog threadMonitorDialog = getThreadMonitorDialog();
			if (threadMonitorDialog != null) {
				if (firstMessage) {
					int n = messages.size();

					threadMonitorDialog.setMessage((String) messages.get(0),
							toLevel((Console.MessageType) messages.get(1)));

					// Pairs start at even indices; with 3 buffered messages the list holds 6
					// entries and i takes 2 and 4.
					for (int i = 2; i < n; i += 2) {
						threadMonitorDialog.appendMessage((String) messages
								.get(i),
								toLevel((Console.MessageType) messages.get(i + 1)));
					}
				} else {
					threadMonitorDialog
							.appendMessage(message, toLevel(type));
				}

				canceled = threadMonitorDialog.isCanceled();
			}

			return !canceled;
		}

		@Override
		public void stop() {
		}
	};

	/**
	 * Error, warning, info and verbose map to the matching log levels; any other message type
	 * becomes DEBUG.
	 */
	private static Log.Level toLevel(Console.MessageType type) {
		switch (type) {
		case ERROR:
			return Log.Level.ERROR;
		case WARNING:
			return Log.Level.WARNING;
		case INFO:
			return Log.Level.INFO;
		case VERBOSE:
			return Log.Level.VERBOSE;
		default:
			return Log.Level.DEBUG;
		}
	}

	/**
	 * doRun returns false on cancellation; an exception becomes runError, prefixed by a
	 * label-specific message, and stop is always called on the monitor.
	 */
	@Override
	public void run() {
		runError = null;
		runCanceled = false;

		if (monitor != null)
			monitor.start();

		try {
			runCanceled = !doRun();
		} catch (Exception e) {
			runError = ThrowableUtil.reason(e);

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
			if (monitor != null)
				monitor.stop();
		}
	}

	/**
	 * The first source URI selects the drive and fills paths[0]; every other source must resolve
	 * under that drive's root or an IllegalArgumentException is thrown. Empty fromURIs completes
	 * with nothing done.
	 */
	private boolean doRun() throws Exception {
		boolean completed = true;

		int sourceCount = fromURIs.length;
		if (sourceCount > 0) {
			String[] paths = new String[sourceCount];
			Drive from = getSourceDrive(fromURIs[0], paths);

			try {
				URI sourceDriveRoot = from.getRootURI();

				for (int i = 1; i < sourceCount; i++) {
					paths[i] = PathUtil.fromURI(fromURIs[i], sourceDriveRoot);
					if (paths[i] == null) {
						throw new IllegalArgumentException("'" + fromURIs[i]
								+ "', invalid or inconsistent URI");
					}
				}

				completed = doRun(from, paths);
			} finally {
				// A SourceDrive is not obtained from Drives, so only drives obtained from Drives
				// are released here.
				if (!(from instanceof SourceDrive))
					Drives.release(from);
			}
		}

		return completed;
	}

	/**
	 * Tries Drives.get first; when that returns null or fails, connects a SourceDrive to the URL.
	 * If the fallback also fails, the exception from Drives is rethrown.
	 */
	private static Drive getSourceDrive(URI from, String[] paths)
			throws IOException {
		Drive ret = null;

		IOException exception = null;

		try {
			ret = Drives.get(from, paths);
		} catch (IOException ex) {
			exception = ex;
		}

		if (ret == null) {
			// Fall back to plain URL access.
			try {
				SourceDrive drive = new SourceDrive();
				String path = drive.connect(from, Drive.getDefaultTimeout());
				if (paths != null)
					paths[0] = path;
				ret = drive;
			} catch (IOException ignored) {
				// Drop, keep exception.
			}
		}

		if (ret == null)
			throw exception;
		return ret;
	}

	/**
	 * Resolves targets the same way as sources, except that the target drive always comes from
	 * Drives and is always released afterwards.
	 */
	private boolean doRun(Drive from, String[] fromPaths) throws Exception {
		boolean completed = true;

		int targetCount = toURIs.length;
		if (targetCount > 0) {
			String[] toPaths = new String[targetCount];
			Drive to = Drives.get(toURIs[0], toPaths);

			try {
				URI targetDriveRoot = to.getRootURI();

				for (int i = 1; i < targetCount; i++) {
					toPaths[i] = PathUtil.fromURI(toURIs[i], targetDriveRoot);
					if (toPaths[i] == null) {
						throw new IllegalArgumentException("'" + toURIs[i]
								+ "', invalid or inconsistent URI");
					}
				}

				completed = doRun(from, fromPaths, to, toPaths);
			} finally {
				Drives.release(to);
			}
		}

		return completed;
	}

	/**
	 * One file or directory to create: source properties, target path and content type, which is
	 * null for directories. Sorting by source path puts a parent such as "/a" ahead of "/a/b".
	 */
	private static final class Transfer implements Comparable<Transfer> {
		public final PropertyList src;
		public final String dstPath;
		public final String contentType;

		public Transfer(PropertyList src, String dstPath, String contentType) {
			this.src = src;
			this.dstPath = dstPath;
			this.contentType = contentType;
		}

		@Override
		public int compareTo(Transfer t) {
			// Order by source path.
			return src.path.compareTo(t.src.path);
		}
	};

	/**
	 * Collects the entries to transfer, sizes the progress steps, copies, and finally deletes
	 * sources when DELETE_SOURCE is set.
	 */
	private boolean doRun(Drive from, String[] fromPaths, Drive to,
			String[] toPaths) throws IOException {
		// Keyed by source path, so a file reached both directly and through a directory is
		// transferred once, with the later put winning.
		HashMap<String, Transfer> map = new HashMap<String, Transfer>();

		boolean sameDrive = (from == to);
		boolean deleteSources = ((options & DELETE_SOURCE) != 0);
		boolean ignoreMissingSources = ((options & IGNORE_MISSING_SOURCE) != 0);
		ArrayList<String> sourcesToDelete = new ArrayList<String>();

		for (int i = 0, n = fromPaths.length; i < n; i++) {
			String srcPath = fromPaths[i];
			String dstPath = toPaths[i];

			// Copying a path onto itself on the same drive is skipped with a warning and never
			// added to the delete list.
			if (sameDrive && srcPath.equals(dstPath)) {
				if (!warning(Msg.msg("targetSameAsSource",
						toLabel(from, srcPath)))) {
					return false;
				}

				continue;
			}
			// Added before the existence check, so a missing source skipped under
			// IGNORE_MISSING_SOURCE still appears in the delete list.
			sourcesToDelete.add(srcPath);

			// The root is refused as a source only when deleting, but as a target always, before
			// any properties are read.
			if (deleteSources && srcPath.equals("/")) {
				// No need to read properties right now.
				throw new IOException(Msg.msg("willNotDelete",
						toLabel(from, srcPath)));
			}

			if (dstPath.equals("/")) {
				throw new IOException(Msg.msg("willNotOverwrite",
						toLabel(to, dstPath)));
			}

			// A null result means the source does not exist.
			PropertyList properties = from.getProperties(srcPath, PROP_NAMES);
			if (properties == null) {
				String message = Msg.msg("doesNotExist", toLabel(from, srcPath));

				if (!ignoreMissingSources) {
					throw new IOException(message);
				} else {
					// With no monitor, a missing source is skipped silently.
					if (monitor != null) {
						if (!warning(message))
							return false;
					}
				}

				continue;
			}

			if (properties.isDirectory()) {
				transferDirectory(from, srcPath, dstPath, map);
			} else {
				String contentType;
				// Caller-supplied types take precedence, but they apply only to top-level file
				// sources; files found inside directories use their own or known types.
				if (contentTypes != null) {
					contentType = contentTypes[i];
				} else {
					contentType = properties.getContentType();
					if (contentType == null && knownMIMETypes != null)
						contentType = knownMIMETypes.getMIMETypeForExtension(srcPath);
				}

				map.put(properties.path, new Transfer(properties, dstPath,
						contentType));
			}
		}

		int stepCount = 0;
		int fileCount = map.size();
		if (fileCount == 0)
			return true;

		Transfer[] list = new Transfer[fileCount];
		map.values().toArray(list);

		boolean progressMonitor;

		// A single non-empty file reports progress in 100 percent steps from copyFile; otherwise
		// there is one step per entry, directories included. Example: 3 files with DELETE_SOURCE
		// give stepCount 4, with copy steps 0 to 2 and delete step 3.
		if (fileCount == 1 && list[0].src.isFile()
				&& list[0].src.getLength() > 0) {
			// Single non-empty file: report progress as a percentage.

			stepCount = 100;
			progressMonitor = true;
		} else {
			stepCount = fileCount;
			progressMonitor = false;
		}

		// The extra step is reserved for the delete phase and reported as stepCount - 1, for
		// example step 100 of 101 after a single-file copy.
		if (deleteSources)
			++stepCount;

		if (monitor != null) {
			if (!monitor.stepCount(stepCount))
				return false;
		}

		if (!copyFiles(from, to, list, progressMonitor))
			return false;

		if (deleteSources) {
			if (monitor != null) {
				if (!monitor.step(stepCount - 1))
					return false;
			}

			if (!deleteSources(from, sourcesToDelete
					.toArray(new String[sourcesToDelete.size()])))
				return false;
		}

		return true;
	}

	/**
	 * Returns false only when the monitor reports cancellation; with no monitor it always returns
	 * true.
	 */
	private boolean info(String message) {
		boolean completed = true;

		if (monitor != null)
			completed = monitor.message(message, Console.MessageType.INFO);

		return completed;
	}

	private boolean warning(String message) {
		boolean completed = true;

		if (monitor != null)
			completed = monitor.message(message, Console.MessageType.WARNING);

		return completed;
	}

	/**
	 * Builds the readable name used in messages by resolving the path against the drive root.
	 */
	private static String toLabel(Drive drive, String path) {
		return URLUtil.toLabel(PathUtil.toURL(path, drive.getRootURI()));
	}

	/**
	 * Adds the directory itself and then each child, mapping every child name under dstPath and
	 * recursing into subdirectories; for example, with /a copied to /b, /a/x.txt becomes /b/x.txt.
	 */
	private void transferDirectory(Drive from, String srcPath, String dstPath,
			Map<String, Transfer> map) throws IOException {
		PropertyList[] list = from.getProperties(srcPath, PROP_NAMES, true);
		// A null or empty listing adds nothing, so not even the directory itself is created.
		if (list != null && list.length > 0) {
			// list[0] represents dir with path 'srcPath'.

			map.put(srcPath, new Transfer(list[0], dstPath, null));

			for (int i = 1, n = list.length; i < n; i++) {
				PropertyList item = list[i];
				String itemPath = PathUtil.resolve(dstPath,
						PathUtil.getName(item.path));

				if (item.isDirectory()) {
					// Recurse.
					transferDirectory(from, item.path, itemPath, map);
				} else {
					String contentType = item.getContentType();
					if (contentType == null && knownMIMETypes != null)
						contentType = knownMIMETypes.getMIMETypeForExtension(item.path);
					map.put(item.path, new Transfer(item, itemPath, contentType));
				}
			}
		}
	}

	/**
	 * The only properties read: the directory flag, the length and the content type.
	 */
	private static final String[] PROP_NAMES = { "IS_DIRECTORY",
			"LENGTH", "CONTENT_TYPE", };

	/**
	 * Walks the sorted entries, reporting step i for each: with OVERWRITE_TARGET it deletes any
	 * existing target first, creates missing parent directories, then creates a directory or
	 * copies the file.
	 */
	private boolean copyFiles(Drive from, Drive to, Transfer[] list,
			boolean progressMonitor) throws IOException {
		int count = list.length;
		// Sorts the caller's array in place, putting each directory ahead of its contents.
		if (count > 1)
			Arrays.sort(list);

		boolean overwriteTarget = ((options & OVERWRITE_TARGET) != 0);

		for (int i = 0; i < count; i++) {
			Transfer transfer = list[i];

			PropertyList src = transfer.src;
			String dstPath = transfer.dstPath;
			String contentType = transfer.contentType;

			if (monitor != null) {
				if (!monitor.step(i))
					return false;
			}

			if (overwriteTarget) {
				// The deletion message is sent only when delete reports that something was
				// removed.
				if (to.delete(dstPath)) {
					if (!info(Msg
							.msg("deletedFile", toLabel(to, dstPath)))) {
						return false;
					}
				}
			}

			/* Ensure target parent path exists. */

			String dstParent = PathUtil.getParent(dstPath);

			// A null or "/" parent needs no creation.
			if (dstParent != null && !"/".equals(dstParent)) {
				to.mkdirs(dstParent);
			}

			/* Do transfer. */

			if (src.isDirectory()) {
				if (!info(Msg.msg("creatingFile", toLabel(to, dstPath))))
					return false;

				to.mkdir(dstPath);
			} else {
				if (!info(Msg.msg("creatingFile", toLabel(to, dstPath))))
					return false;

				if (!copyFile(from, src.path, src.getLength(), to, dstPath,
						contentType, progressMonitor))
					return false;
			}
		}

		return true;
	}

	/**
	 * Streams the file in chunks. With progressMonitor set, it reports percent = copied * 100 /
	 * srcLength each time the percentage grows and stays below 100; for a 1000-byte file, step 25
	 * is reported after 250 bytes. On cancellation, the partly written target is still flushed and
	 * closed, and false is returned.
	 */
	private boolean copyFile(Drive from, String srcPath, long srcLength,
			Drive to, String dstPath, String contentType,
			boolean progressMonitor) throws IOException {
		boolean completed = true;

		InputStream in = from.openInputStream(srcPath);
		try {
			OutputStream out = to.openOutputStream(dstPath, contentType);
			try {
				byte[] buf = new byte[64 * 1024 - 1];
				long copied = 0;
				int n, lastStep = 0;

				for (;;) {
					if (progressMonitor) {
						// srcLength is positive whenever progressMonitor is set, because doRun
						// enables it only for a single non-empty file.
						int step = (int) ((copied * 100) / srcLength);
						if ((step > lastStep) && (step < 100)) {
							lastStep = step;
							if (monitor != null) {
								if (!monitor.step(lastStep)) {
									completed = false;
									break;
								}
							}
						}
					}

					n = in.read(buf);
					if (n < 0)
						break;

					out.write(buf, 0, n);
					copied += n;
				}

				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		return completed;
	}

	/**
	 * After sorting, deleting in reverse order removes "/a/b" before "/a". The result of each
	 * delete is ignored.
	 */
	private boolean deleteSources(Drive from, String[] fromPaths)
			throws IOException {
		boolean completed = true;

		int count = fromPaths.length;
		if (count > 1)
			Arrays.sort(fromPaths);

		for (int i = count - 1; i >= 0; --i) {
			// Leaves are deleted before branches.
			// ie. child(2) before parent(1) before parent(0).

			String path = fromPaths[i];

			if (!info(Msg.msg("deletingFile", toLabel(from, path)))) {
				completed = false;
				break;
			}

			from.delete(path);
		}

		return completed;
	}

	/**
	 * Read-only drive giving access to a plain URL.
	 */
	private static final class SourceDrive extends Drive {
		/**
		 * rootURL is the server root "/" of the connected URL; timeoutMillis applies to both
		 * connecting and reading.
		 */
		private URL rootURL;
		private int timeoutMillis;

		public SourceDrive() {
		}

		/**
		 * Parses the URI as a URL, sets the drive root to that URL's "/" and returns the URI path
		 * as the drive path. Any parse failure is reported as an unsupported URI, and a negative
		 * timeout becomes 0, which URLConnection treats as no timeout.
		 */
		@Override
		public synchronized String connect(URI from, int timeoutMillis)
				throws IOException {
			if (timeoutMillis <= 0)
				timeoutMillis = 0;
			this.timeoutMillis = timeoutMillis;

			String path = null;
			try {
				URL fromURL = new URL(from.toASCIIString());
				rootURL = new URL(fromURL, "/");

				this.rootURI.set(rootURL.toURI());

				path = from.getPath();
			} catch (Exception ignored) {
				// Reported below.
			}

			if (rootURL == null || path == null) {
				throw new IOException("'" + from + "', unsupported URI");
			}

			return path;
		}

		/**
		 * A single connection attempt decides existence: on failure the result is empty, on
		 * success a single list for path is returned whatever directoryChildren asks.
		 */
		@Override
		protected PropertyList[] doGetProperties(String path, String[] names,
				boolean directoryChildren) throws IOException {
			URL url = toURL(path);

			boolean fileExist = false;
			long lastModified = -1;
			int length = -1;
			String contentType = null;

			try {
				URLConnection conn = openConnectionNoCache(url);
				conn.connect();
				fileExist = true;

				lastModified = conn.getLastModified();
				length = conn.getContentLength();
				contentType = conn.getContentType();
			} catch (IOException ignored) {
				// Drop.
			}

			PropertyList[] ret = PropertyList.NO_PROPERTY_LISTS;

			if (fileExist) {
				int n = names.length;
				Property[] properties = new Property[n];

				for (int i = 0; i < n; i++) {
					String name = names[i];

					Object value = null;

					if ("IS_DIRECTORY".equals(name)) {
						// A plain URL is always treated as a file.
						value = Boolean.FALSE;
					} else if ("LAST_MODIFIED".equals(name)) {
						// A last-modified value of 0 means unknown, so the property value stays
						// null; an unknown length of -1 does the same for LENGTH.
						if (lastModified > 0)
							value = new Date(lastModified);
					} else if ("LENGTH".equals(name)) {
						if (length >= 0)
							value = Long.valueOf(length);
					} else if ("CONTENT_TYPE".equals(name)) {
						value = contentType;
					}

					properties[i] = new Property(name, value);
				}

				ret = new PropertyList[] { new PropertyList(path, properties), };
			}

			return ret;
		}

		/**
		 * Each stream comes from a fresh uncached connection using the configured timeout.
		 */
		@Override
		protected InputStream doOpenInputStream(String path) throws IOException {
			return openConnectionNoCache(toURL(path)).getInputStream();
		}

		/**
		 * Quotes the path and resolves it against the root URL.
		 */
		private URL toURL(String path) throws IOException {
			try {
				return new URL(rootURL, URIComponent.quoteFullPath(path));
			} catch (MalformedURLException e) {
				throw new IOException(ThrowableUtil.reason(e));
			}
		}

		/**
		 * Opens an uncached connection using the configured timeout.
		 */
		private URLConnection openConnectionNoCache(URL url) throws IOException {
			URLConnection conn = URLUtil.openConnectionNoCache(url);
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			return conn;
		}

		/**
		 * Not reached through connect, which this class overrides to set itself up.
		 */
		@Override
		protected String doConnect(URI from, int timeoutMillis)
				throws IOException {
			throw new IOException("should not be invoked");
		}

		@Override
		protected void doDisconnect() throws IOException {
		}

		/**
		 * Every write operation fails, so this drive can serve only as a transfer source.
		 */
		@Override
		protected boolean doMkdir(String path) throws IOException {
			throw new IOException("not implemented");
		}

		@Override
		protected boolean doDelete(String path) throws IOException {
			throw new IOException("not implemented");
		}

		@Override
		protected void doCopy(String from, String to, boolean overwrite,
				boolean recursive) throws IOException {
			throw new IOException("not implemented");
		}

		@Override
		protected void doMove(String from, String to, boolean overwrite)
				throws IOException {
			throw new IOException("not implemented");
		}

		@Override
		protected OutputStream doOpenOutputStream(String path,
				String contentType) throws IOException {
			throw new IOException("not implemented");
		}
	};

}
