package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.NewDocumentAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implements Runnable so that the instance itself is the body of the listener thread created in
 * startOpenService.
 */
public class SingleInstanceSupport implements Runnable {
	private App app;
	/**
	 * Set by startOpenService and cleared by stopOpenService; unlike the socket, it is not guarded
	 * by the array lock.
	 */
	private Thread openServiceThread;
	// Must be accessed using getOpenServiceSocket, closeOpenServiceSocket,
	// setOpenServiceSocket.
	private ServerSocket[] openServiceSocket;

	public static final boolean SINGLE_INSTANCE_DEFAULT_VALUE = false;
	public static final int SINGLE_INSTANCE_DEFAULT_PORT = 49987;

	/**
	 * Sent back as the whole reply when a received request is malformed, so the client shows it in
	 * its error dialog.
	 */
	private static final String USAGE =
		"usage: request_count " +
		"[show | open URL | read URL | new config template|- save_file|-]+";

	/**
	 * Inserted into the commandLineUsage message whenever local argument parsing fails.
	 */
	private static final String XMLEDIT_COMMAND_LINE_USAGE_ARGS =
		"xxe [advanced_option]*\n  [[-read] URL_or_file]*\n  | -last\n" +
		"  | -new category template|- save_file|-\n\n" +
		"Advanced options are:\n  -putprefs property_file\n" +
		"  -putpref key value\n  -delpref key\n  -auth credentials";

	public SingleInstanceSupport(App app) {
		this.app = app;
		// A one-element array so that the field can serve as a fixed lock object while the socket
		// it holds is replaced or cleared.
		openServiceSocket = new ServerSocket[1];
	}

	/**
	 * Returns normally only when single instance is off, or when nothing accepts the connection;
	 * otherwise it always ends the process, with status 0 if the running instance accepted the
	 * request and status 1 after an error dialog.
	 */
	public void openUsingRunningApp(String[] args) {
		Preferences preferences = app.getPreferences();

		if (! preferences.getBoolean("singleInstance", false)) {
			return;
		}

		// Formatting happens before any connection attempt, so bad arguments end the process with
		// a usage dialog even when no instance is running.
		String request = formatRequest(args);

		int port = preferences.getInt("singleInstancePort",
					      SINGLE_INSTANCE_DEFAULT_PORT);

		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);

		boolean ok = false;
		Socket socket = new Socket();
		try {
			socket.setReuseAddress(true);
			socket.setSoLinger(false, -1);

			// The connect timeout is kept short so that a normal launch with no listener is
			// delayed by at most one second, while the read timeout gives the running instance
			// time to reply.
			socket.setSoTimeout(10000); // msecs
			socket.setTcpNoDelay(true);

			socket.connect(address, 1000); // msecs

			ok = true;
		} catch (Exception ex) {
		}

		// Any exception from the socket options or from connect counts as no running instance, and
		// the caller goes on starting up normally.
		if (! ok) {
			// Connect failed => no running app.
			closeSocket(socket);
			return;
		}

		// Send request and read reply.
		String reply = null;
		try {
			Writer writer =
				new OutputStreamWriter(socket.getOutputStream(), "UTF8");
			writer.write(request);
			writer.flush();

			LineNumberReader reader =
				new LineNumberReader(new InputStreamReader(
					socket.getInputStream(), "UTF8"));
			reply = reader.readLine();
			// An empty line is the success reply, and a closed stream (null) is also taken as
			// success; for example, a server writing "\n" makes readLine return "", which becomes
			// null and leads to exit(0).
			if (reply != null && reply.length() == 0) {
				reply = null;
			}
		} catch (Exception ex) {
			reply = ThrowableUtil.reason(ex);
		}

		closeSocket(socket);

		if (reply == null) {
			System.exit(0);
		} else {
			JOptionPane.showMessageDialog(null,
				Msg.msg("cannotOpenUsingRunningApp", reply) +
				"\n\n\n\n" +
				Msg.msg("changePortTip", Integer.toString(port)),
				Msg.msg("error"), JOptionPane.ERROR_MESSAGE);

			// Clearing the flag and saving at once means the next launch starts on its own instead
			// of failing the same way again.
			preferences.putBoolean("singleInstance", false);
			quickSavePreferences(preferences);

			System.exit(1);
		}
	}

	/**
	 * Builds "N\n" followed by N command lines; for example, {"a.xml", "-last"} becomes "2\nopen
	 * <a.xml as URL>\nshow\n", and no arguments at all gives "1\nshow\n".
	 */
	private static final String formatRequest(String[] args) {
		StringBuilder sb = new StringBuilder();

		int nrequests = 0;

		boolean usage = false;

		if (args != null && args.length > 0) {
			// The count is only known after the loop, so this newline is written first and the
			// count is later inserted at index 0 in front of it.
			sb.append('\n');

			int len = args.length;

			for (int a = 0; a < len; ++a) {
				String arg = args[a];

				// -print is sent as an ordinary, writable open request; only -read produces a read
				// request.
				if ("-open".equals(arg) || "-print".equals(arg) ||
				    "-read".equals(arg)) {
					// An option whose operand is missing sets usage, which leads to the usage
					// dialog and exit(1) below.
					if (a + 1 >= len) {
						usage = true;
						break;
					}

					String urlOrFile = args[a+1];
					appendOpenRequest(urlOrFile, "-read".equals(arg), sb);

					++a; // skip urlOrFile
					++nrequests;
				} else if ("-last".equals(arg)) {
					sb.append("show\n");
					++nrequests;
				} else if ("-new".equals(arg)) {
					if (a + 3 >= len) {
						usage = true;
						break;
					}

					String configName = args[a+1];
					String templateName = args[a+2];
					String saveLocation = args[a+3];
					appendNewRequest(configName, templateName, saveLocation,
							 sb);

					a += 3; // skip config, template and save_file
					++nrequests;
				} else {
					// Any other word that starts with a dash is treated as an unknown option.
					if (arg.startsWith("-")) {
						usage = true;
						break;
					}

					String urlOrFile = arg;
					appendOpenRequest(urlOrFile, false, sb);
					++nrequests;
				}
			}

			if (usage) {
				JOptionPane.showMessageDialog(null,
					Msg.msg("commandLineUsage",
XMLEDIT_COMMAND_LINE_USAGE_ARGS),
					Msg.msg("error"), JOptionPane.ERROR_MESSAGE);

				System.exit(1);
			}

			sb.insert(0, Integer.toString(nrequests));
		} else {
			sb.append("1\n");
			sb.append("show\n"); // empty "open" command line => show
		}

		return sb.toString();
	}

	/**
	 * Accepts whatever URLUtil.urlOrFile resolves, normalized to its external form, or else any
	 * absolute URI string, kept verbatim; anything else shows an error dialog and exits with
	 * status 1.
	 */
	private static final void appendOpenRequest(String urlOrFile,
		boolean readOnly, StringBuilder sb) {
		String location = null;

		// A URL or a file.
		URL url = URLUtil.urlOrFile(urlOrFile);
		if (url != null) {
			location = url.toExternalForm();
		} else { // An absolute URI.
			try {
				URI uri = new URI(urlOrFile);
				if (uri.isAbsolute()) {
					location = urlOrFile; // Keep as is.
				}
			} catch (URISyntaxException ex) {
			}
		}

		if (location == null) {
			JOptionPane.showMessageDialog(null,
				Msg.msg("badDocumentLocation", urlOrFile) +
				"\n\n" +
				Msg.msg("commandLineUsage",
XMLEDIT_COMMAND_LINE_USAGE_ARGS),
				Msg.msg("error"), JOptionPane.ERROR_MESSAGE);

			System.exit(1);
		}

		sb.append(readOnly? "read " : "open ");
		sb.append(StringUtil.quoteArgument(location));
		sb.append('\n');
	}

	/**
	 * A save location of "-" passes through unchanged and means no save location; any other value
	 * must resolve like an open location. The template name is not checked here, and a "-" is
	 * later turned into null by the receiving side.
	 */
	private static final void appendNewRequest(String configName,
		String templateName, String saveLocation, StringBuilder sb) {

		if (! "-".equals(saveLocation)) {
			String urlStr = null;

			// A URL or a file.
			URL url = saveURLOrFile(saveLocation, null);
			if (url != null) {
				urlStr = url.toExternalForm();
			} else {
				try {
					URI uri = new URI(saveLocation);
					if (uri.isAbsolute()) {
						// Keep as is.
						urlStr = saveLocation;
					}
				} catch (URISyntaxException ex) {
				}
			}

			if (urlStr == null) {
				JOptionPane.showMessageDialog(null,
					Msg.msg("badDocumentLocation", saveLocation) +
					"\n\n" +
					Msg.msg("commandLineUsage",
XMLEDIT_COMMAND_LINE_USAGE_ARGS),
					Msg.msg("error"), JOptionPane.ERROR_MESSAGE);

				System.exit(1);
			}

			saveLocation = urlStr;
		}

		sb.append("new ");
		sb.append(StringUtil.quoteArgument(configName));
		sb.append(' ');
		sb.append(StringUtil.quoteArgument(templateName));
		sb.append(' ');
		sb.append(StringUtil.quoteArgument(saveLocation));
		sb.append('\n');
	}

	/**
	 * First tries s as a URL, relative to base when base is given; if that fails, s is taken as a
	 * file path. The file itself need not exist, because it is where a new document will be saved.
	 * For example, "out/new.xml" with an existing "out" directory yields the file URL of its
	 * absolute path, while a path naming an existing directory, or one whose parent directory is
	 * missing, yields null.
	 */
	static URL saveURLOrFile(String s, URL base) {
		URL url = null;
		try {
			url = URLUtil.createURL(base, s);
		} catch (MalformedURLException ex) {
		}

		// s cannot denote a folder and the parent of the file, if any,
		// must be an existing directory.
		if (url == null) {
			File file = new File(s).getAbsoluteFile();

			if (! file.isDirectory()) {
				File parent = file.getParentFile();
				if (parent != null && parent.isDirectory()) {
					url = FileUtil.fileToURL(file);
				}
			}
		}

		return url;
	}

	private static final void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}

	private static final void quickSavePreferences(Preferences preferences) {
		// Writes the preference map straight away so that changes to the singleInstance flag
		// persist even if the process exits soon after.
		preferences.map.save();
	}

	private ServerSocket getOpenServiceSocket() {
		synchronized (openServiceSocket) {
			return openServiceSocket[0];
		}
	}

	private void closeOpenServiceSocket() {
		synchronized (openServiceSocket) {
			ServerSocket socket = openServiceSocket[0];
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
				}

				openServiceSocket[0] = null;
			}
		}
	}

	private void setOpenServiceSocket(ServerSocket socket) {
		synchronized (openServiceSocket) {
			openServiceSocket[0] = socket;
		}
	}

	/**
	 * Compares the wanted state (flag and port) with the current one (a socket is present, and the
	 * port it is bound to). When the service is off, curPort is set to reqPort so that only the
	 * flag is compared. For example, with the service on port 49987 and the preference changed to
	 * 50000, the service is stopped and restarted on 50000.
	 */
	public void applyPreferences() {
		Preferences preferences = app.getPreferences();

		boolean requiredStatus =
			preferences.getBoolean("singleInstance", false);
		int reqPort =
			preferences.getInt("singleInstancePort",
					   SINGLE_INSTANCE_DEFAULT_PORT);

		ServerSocket socket = getOpenServiceSocket();
		boolean currentStatus = (socket != null);
		int curPort = (currentStatus ? socket.getLocalPort() : reqPort);

		if (requiredStatus == currentStatus &&
		    reqPort == curPort) {
			return; // nothing to apply
		}

		stopOpenService();

		if (requiredStatus) {
			if (! startOpenService(reqPort)) {
				// Set single instance status to false, immediately.
				preferences.putBoolean("singleInstance", false);
			}
		}

		quickSavePreferences(preferences);
	}

	/**
	 * Order matters: closing the socket both clears the shared reference that run checks and makes
	 * a blocked accept() throw. The interrupt and a join of up to 3 s follow, and the thread is
	 * stopped by force if it is still alive.
	 */
	public void stopOpenService() {
		if (openServiceThread == null) {
			return;
		}

		trace("Stopping the open service thread...");
		closeOpenServiceSocket();

		openServiceThread.interrupt();
		try {
			openServiceThread.join(1000 * 3); // msecs
		} catch (InterruptedException ex) {
		}

		if (openServiceThread.isAlive()) {
			trace("Cannot gracefully terminate the open service thread." +
			      " Killing it...");
			openServiceThread.stop();
		}
		openServiceThread = null;

		trace("Open service thread stopped.");
	}

	/**
	 * Binds to the loopback address only. On failure it closes the socket, shows a dialog and
	 * returns false without creating a thread.
	 */
	private boolean startOpenService(int port) {
		trace("Starting the open service thread...");

		assert(openServiceThread == null);

		ServerSocket socket = null;
		String reason = null;

		try {
			socket = new ServerSocket();

			InetSocketAddress address =
				new InetSocketAddress("127.0.0.1", port);
			socket.bind(address);
		} catch (IOException ex) {
			reason = ThrowableUtil.reason(ex);
		}

		if (reason != null) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
				}
			}

			JOptionPane.showMessageDialog(app.getDialogParent(),
				Msg.msg("cannotStartOpenService", reason) +
				"\n\n\n\n" +
				Msg.msg("changePortTip", Integer.toString(port)),
				Msg.msg("error"), JOptionPane.ERROR_MESSAGE);

			return false;
		}

		// The socket is published before the thread starts, so the first check in run finds it
		// set.
		setOpenServiceSocket(socket);

		openServiceThread = new Thread(this, "XXE.openServiceThread");
		openServiceThread.start();

		trace("Open service thread started.");

		return true;
	}

	// Open service thread.
	// ----------------------------------------------------------------------
	// BEGIN run()

	public void run() {
		// Each connection is served on its own thread, so a slow client does not hold up the next
		// accept.
		while (true) {
			ServerSocket socket = getOpenServiceSocket();
			if (socket == null) {
				// stopOpenService() was called.
				trace("Open service thread being stopped[1]...");
				break;
			}

			Socket connection = null;
			try {
				connection = socket.accept();
			} catch (Exception ex) {
				trace("Ignoring accept error \"" +
					ThrowableUtil.reason(ex) + "\"");
			}

			// stopOpenService() may have been called while we were
			// accepting.
			socket = getOpenServiceSocket();
			if (socket == null) {
				trace("Open service thread being stopped[2]...");
				closeSocket(connection);
				break;
			}

			// accept failed while the socket is still set, so the loop also ends here.
			if (connection == null) {
				trace("Open service thread being stopped[3]...");
				break;
			}

			trace("Servicing...");

			ServiceThread st = new ServiceThread(connection);
			st.start();
		}
	}

	private static void trace(String msg) {
	}

	// END run()
	// ----------------------------------------------------------------------
	// BEGIN ServiceThread

	private final class ServiceThread extends Thread {
		private Socket socket;

		public ServiceThread(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Reads the count line and then exactly that many lines, with a 1 s read timeout. All
		 * lines are parsed before any command runs, so one bad line rejects the whole batch. The
		 * reply is written and the socket closed before any work starts, so the client does not
		 * wait for documents to open.
		 */
		public void run() {
			String reply = null;
			ArrayList<Request> requests = new ArrayList<Request>();

			try {
				socket.setSoTimeout(1000);
				socket.setTcpNoDelay(true);

				LineNumberReader reader =
					new LineNumberReader(new InputStreamReader(
						socket.getInputStream(), "UTF8"));

				int nreq = 0;
				String line = reader.readLine();
				if (line != null) {
					try {
						// A missing or unparsable count stays 0 and produces USAGE.
						nreq = Integer.parseInt(line);
					} catch (NumberFormatException ex) {
					}
				}
				if (nreq <= 0) {
					reply = USAGE;
				}

				// Read and parse all requests.
				if (reply == null) {
					for (int r = 0; r < nreq; ++r) {
						line = reader.readLine();
						if (line == null) {
							reply = USAGE;
							break;
						}

						reply = parseRequest(line, requests);
						if (reply != null) { // USAGE or error
							break;
						}
					}
				}

				Writer writer =
					new OutputStreamWriter(socket.getOutputStream(), "UTF8");

				if (reply == null) {
					writer.write('\n'); // Indicates success.
				} else { // USAGE or error
					writer.write(reply + '\n');
				}
				writer.flush();
			} catch (Exception ex) {
				// An I/O failure also leaves reply non-null, so no parsed request is run.
				reply = ThrowableUtil.reason(ex);
			}

			closeSocket(socket);

			if (reply != null) { // USAGE or error
				return;
			}

			// Bring the application window to front.
			Component dialogParent = app.getDialogParent();
			if (dialogParent instanceof Frame) {
				Frame frame = (Frame) dialogParent;

				// Clears only the ICONIFIED bit and keeps the others; for example, a frame that is
				// both maximized and iconified is restored as maximized.
				int state = frame.getExtendedState();
				if ((state & Frame.ICONIFIED) != 0) {
					frame.setExtendedState(state & ~Frame.ICONIFIED);
				}

				frame.setVisible(true);
				frame.toFront();
			}

			int len = requests.size();
			for (int r = 0; r < len; ++r) {
				Request r1 = requests.get(r);
				r1.process();
			}
		}

		// Returns null or #USAGE# or error message.
		private String parseRequest(String line, ArrayList<Request> requests) {
			// Splits the line with StringUtil.splitArguments. open and read need exactly two
			// words, the second parsable as a java.net.URL; new needs four, with "-" as the
			// template or save location mapped to null. show adds nothing, because raising the
			// frame is done for every successful batch. An empty line or an unknown command gives
			// USAGE.
			String reply = null;

			String[] words = StringUtil.splitArguments(line);
			if (words.length > 0) {
				String cmd = words[0];

				if ("open".equals(cmd) || "read".equals(cmd)) {
					if (words.length != 2) {
						reply = USAGE;
					} else {
						URL url = null;

						try {
							url = new URL(words[1]);
						} catch (MalformedURLException ex) {
						}

						if (url == null) {
							reply = "'" + words[1] + "' not an URL";
						} else {
							// Separate I/O from work
							requests.add(new OpenRequest(url, "read".equals(
								cmd))); // read or open
						}
					}
				} else if ("new".equals(cmd)) {
					if (words.length != 4) {
						reply = USAGE;
					} else {
						String configName = words[1];
						String templateName = words[2];
						String saveLocation = words[3];

						if ("-".equals(templateName)) {
							templateName = null;
						}

						URL saveURL = null;

						if (! "-".equals(saveLocation)) {
							try {
								saveURL = new URL(saveLocation);
							} catch (MalformedURLException ex) {
							}

							if (saveURL == null) {
								reply = "'" + saveLocation + "' not an URL";
							}
						}

						if (reply == null) {
							// Separate I/O from work.
							requests.add(new NewRequest(configName,
								templateName, saveURL));
						}
					}
				} else if ("show".equals(cmd)) {
					// No request: Show is the only requirement.
				} else {
					reply = USAGE;
				}

			} else {
				reply = USAGE;
			}

			return reply;
		}
	}

	// END ServiceThread
	// ----------------------------------------------------------------------
	// BEGIN Request

	private abstract class Request implements Runnable {
		/**
		 * invokeAndWait runs doProcess on the Swing event thread and blocks the service thread
		 * until it returns, so the commands run one after another in request order; an exception
		 * is dropped, so the commands after it still run.
		 */
		public void process() {
			try {
				SwingUtilities.invokeAndWait(this);
			} catch (Exception ex) {
			}
		}

		public void run() {
			doProcess();
		}

		protected abstract void doProcess();
	}

	private final class OpenRequest extends Request {
		public final URL url;
		public final boolean readOnly;

		public OpenRequest(URL url, boolean readOnly) {
			this.url = url;
			this.readOnly = readOnly;
		}

		protected void doProcess() {
			OpenDocumentAction openDocumentAction =
				app.getOpenDocumentAction();
			// When the app has no open action, the request does nothing.
			if (openDocumentAction != null) {
				openDocumentAction.openDocument(url, readOnly);
			}
		}

		@Override
		public String toString() {
			// Renders the request back in the same form as the command line it came from.
			return (readOnly? "read " : "open " ) + url;
		}
	}

	private final class NewRequest extends Request {
		public final String configName;
		public final String templateName;
		public final URL saveURL;

		public NewRequest(String configName, String templateName, URL saveURL) {
			this.configName = configName;
			this.templateName = templateName;
			this.saveURL = saveURL;
		}

		protected void doProcess() {
			NewDocumentAction newDocumentAction =
				app.getNewDocumentAction();
			// A null template name or save URL, from "-" on the wire, is passed on to newDocument
			// as is.
			if (newDocumentAction != null) {
				newDocumentAction.newDocument(configName, templateName,
							      saveURL, false);
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("new ");
			sb.append(StringUtil.quoteArgument(configName));
			sb.append(' ');
			// Null fields print as "-", the same form they had in the request.
			if (templateName == null) {
				sb.append('-');
			} else {
				sb.append(StringUtil.quoteArgument(templateName));
			}
			sb.append(' ');
			if (saveURL == null) {
				sb.append('-');
			} else {
				sb.append(saveURL.toExternalForm());
			}
			return sb.toString();
		}
	}

	// END Request
	// ----------------------------------------------------------------------
}
