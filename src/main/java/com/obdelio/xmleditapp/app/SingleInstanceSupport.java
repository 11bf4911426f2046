package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.CompareRevisionsService;
import com.obdelio.xmleditapp.kit.NewDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Container;
import java.awt.Frame;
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
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * When the singleInstance preference is true, forwards the requests
 * found on the command line to an already running instance and services
 * the requests forwarded by other instances.
 */
public class SingleInstanceSupport implements Runnable
{
    ////////////////////////////////////////////////////////////////////////
    // Constants.
    ////////////////////////////////////////////////////////////////////////

    public static final boolean SINGLE_INSTANCE_DEFAULT_VALUE = false;
    /**
     * Used by both the client and the server when the singleInstancePort preference is absent, so
     * that both sides meet on the same port.
     */
    public static final int SINGLE_INSTANCE_DEFAULT_PORT = 49987;

    /**
     * Grammar accepted by parseRequest; it is also sent back as the whole reply line when the
     * count line or a request line is malformed, so the client shows it in its alert.
     */
    private static final String USAGE =
"usage: request_count [ show | open URL | read URL | compare new config template|- save_file|- | new save_file ]+";

    /**
     * Fallback text given to Msg.msg for the commandLineUsage key, shown by showUsage and after a
     * bad document location.
     */
    private static final String COMMAND_LINE_USAGE =
"xxe [preferences_option]* [authentication_option]*\n" +
"  -last\n" + 
"  | [-read] URL_or_file1 ... [-read] URL_or_fileN\n" +
"  | [-read] URL_or_file1 [-read] URL_or_file2 -compare\n" +
"  | -new save_file\n" + 
"  | -new category template|- save_file|-\n\n" + 

"Preferences options are:\n" +
"  -putprefs property_file\n" +
"  -putpref key value\n" +
"  -delpref key\n\n" +

"Authentication options are:\n" +
"  -auth credentials";

    ////////////////////////////////////////////////////////////////////////
    // Variables.
    ////////////////////////////////////////////////////////////////////////

    // The list of open application windows.
    private final List<App> appList;

    // Non-null iff the service is running.
    private Thread serviceThread;	
    // Holds the server socket of the service. Shared by the UI thread and
    // the service thread, hence synchronized on itself.
    private ServerSocket[] serviceSocket;

    ////////////////////////////////////////////////////////////////////////
    // Constructor.
    ////////////////////////////////////////////////////////////////////////

    public SingleInstanceSupport(List<App> appList)
    {
        // Kept by reference; each request looks up the focused window in this list at the moment
        // it runs, not when it is parsed.
        this.appList = appList;
        // A one-element array gives a fixed, non-null object to lock on while its single slot
        // switches between a bound socket and null.
        this.serviceSocket = new ServerSocket[1];
    }

    ////////////////////////////////////////////////////////////////////////
    // Private classes Request and its subclasses.
    ////////////////////////////////////////////////////////////////////////

    private abstract class Request implements Runnable 
    {
	/**
	 * Called from the ServiceThread. invokeAndWait blocks until doProcess has finished on the
	 * event thread, so requests run one after another in the order they were received. Exceptions,
	 * including those from doProcess wrapped in InvocationTargetException, are swallowed so that
	 * later requests still run.
	 */
	public void process()
	{
	    // Make sure each request is processed in the UI thread.
	    try {
		SwingUtilities.invokeAndWait(this);
	    } catch (Exception ex) {
                // Ignore.
	    }
	}

        public void run()
        {
            doProcess();
        }

        /**
         * Each subclass acts on whichever App has focus when it runs and does nothing if there is
         * none.
         */
        protected abstract void doProcess();
    }

    private final class OpenRequest extends Request
    {
        public final URL url;
        /**
         * True for a "read" line and false for an "open" line.
         */
        public final boolean readOnly;

        public OpenRequest(URL url, boolean readOnly)
        {
            super();
            this.url = url;
            this.readOnly = readOnly;
        }

        protected void doProcess()
        {
            App app = AppList.getFocusedApp(appList);

            if (app != null)
                app.browseFilesOrOpenDocument(url, readOnly);
        }

        @Override
        public String toString()
        {
            return (readOnly ? "read " : "open ") + url;
        }
    }

    private final class NewRequest extends Request
    {
        /**
         * A null configName or templateName stands for "-" on the wire, that is, not given.
         */
        public final String configName;
        public final String templateName;
        /**
         * Null when the save file was "-".
         */
        public final URL saveURL;

        public NewRequest(String configName, 
                          String templateName, 
                          URL saveURL)
        {
            super();
            this.configName = configName;
            this.templateName = templateName;
            this.saveURL = saveURL;
        }

        protected void doProcess()
        {
            App app = AppList.getFocusedApp(appList);

            if (app != null) {
                NewDocumentService service = app.getNewDocumentService();
                // If the focused app has no new-document service, the request is dropped silently.
                if (service != null)
                    service.newDocument(configName, templateName, saveURL, 
                                        false);
            }
        }

        @Override
        public String toString()
        {
            // Renders the request in its wire form, with "-" for each null field; for example
            // null, null and file:/tmp/a.xml give "new - - file:/tmp/a.xml".
            StringBuilder buffer = new StringBuilder();
            buffer.append("new ");
            if (configName == null)
                buffer.append('-');
            else
                buffer.append(StringUtil.quoteArgument(configName));
            buffer.append(' ');
            if (templateName == null)
                buffer.append('-');
            else
                buffer.append(StringUtil.quoteArgument(templateName));
            buffer.append(' ');
            if (saveURL == null)
                buffer.append('-');
            else
                buffer.append(saveURL.toExternalForm());

            return buffer.toString();
        }
    }

    private final class CompareRequest extends Request
    {
        /**
         * Both URLs are copied by parseRequest from the two OpenRequests that came just before the
         * compare line.
         */
        public final URL originalDocURL;
        public final URL revisedDocURL;

        public CompareRequest(URL originalDocURL, URL revisedDocURL)
        {
            super();
            this.originalDocURL = originalDocURL;
            this.revisedDocURL = revisedDocURL;
        }

        protected void doProcess()
        {
            App app = AppList.getFocusedApp(appList);

            if (app != null) {
                CompareRevisionsService service = 
                    app.getCompareRevisionsService();

                if (service != null) {
                    // Documents are found by URL among those already open in the focused app. If
                    // either is missing, the compare is skipped silently. The OpenRequests listed
                    // before this one have already been processed on the event thread.
                    OpenedDocument originalDoc = 
                        app.getOpenedDocument(originalDocURL);

                    OpenedDocument revisedDoc = 
                        app.getOpenedDocument(revisedDocURL);

                    if (originalDoc != null && revisedDoc != null) {
                        service.compareRevisions(originalDoc, revisedDoc, 
                                                 false);
                    }
                }
            }
        }

        @Override
        public String toString()
        {
            return "compare";
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Client logic.
    ////////////////////////////////////////////////////////////////////////

    public void forwardToOtherInstance(String[] argv, App app)
    {
        // Returns normally only when single-instance mode is off or no server answers, so the
        // caller goes on with its own startup. Once connected, every path ends in System.exit, and
        // formatRequest can also exit on bad arguments.
        Preferences prefs = app.getPreferences();

        if (!prefs.getBoolean("singleInstance", false))
            return;

        // ---

        String request = formatRequest(argv);

        // Must be the same port the running instance bound in setupService; both read the same
        // preference with the same default.
        int port = 
            prefs.getInt("singleInstancePort",
                         SINGLE_INSTANCE_DEFAULT_PORT);

        boolean connected;
        Socket socket;
        {
            InetSocketAddress remoteEndpoint = 
                new InetSocketAddress("127.0.0.1", port);

            connected = false;
            socket = new Socket();

            try {
                // The reply read below gives up after 10 seconds with a SocketTimeoutException,
                // whose reason then becomes the error message.
                socket.setReuseAddress(true);	
                socket.setSoLinger(false, -1);	
                socket.setSoTimeout(10000);
                socket.setTcpNoDelay(true);
                // Waits at most one second. A refused or timed-out connection means no instance is
                // listening, and the method returns so this process starts on its own.
                socket.connect(remoteEndpoint, 1000);
                connected = true;
            } catch (Exception ex) {
                // Ex: Connect timed out, Connection refused: connect, ...
                // Ignore.
            }
        }

        if (!connected) {
            // The Socket object exists even when connect failed, so it is closed before returning.
            closeSocket(socket);
            return;
        }

        // ---

        String error /* = null */;

        try {
            Writer writer = 
                new OutputStreamWriter(socket.getOutputStream(), "UTF8");
            writer.write(request);
            writer.flush();

            LineNumberReader reader = 
                new LineNumberReader(new InputStreamReader(socket.getInputStream(),
                                                           "UTF8"));
            // The server sends a lone newline on success, so an empty line counts as success. End
            // of stream gives null, which also leaves error null and is treated as success.
            error = reader.readLine();
            if (error != null && error.length() == 0)
                error = null;
        } catch (Exception ex) {
            // Any I/O failure, including the 10-second read timeout, is turned into the text shown
            // in the alert.
            error = ThrowableUtil.reason(ex);
        }

        closeSocket(socket);

        if (error == null) {
            System.exit(0);
        } else {
            // Shows either the server's reply line, such as the USAGE text, or the exception
            // reason, followed by a tip that names the port in use.
            Alert.showError(null, 
                Msg.msg("cannotForwardToOtherInstance", error) +
                "\n\n\n\n" + Msg.msg("changePortTip", 
                                     Integer.toString(port)));

            // Reset the preference and exit.
            prefs.putBoolean("singleInstance", false);
            // Persisting false makes the next launch skip forwarding and start on its own.
            quickSavePreferences(app);
            System.exit(1);
        }
    }

    // ---

    // request_count [ show | open URL | read URL | 
    //                 compare new config template|- save_file|- | 
    //                 new save_file ]+ 
    private static final String formatRequest(String argv[])
    {
        // Stays -1 only for a null or empty argv, a case that returns before start is read.
        int start = -1;

        if (argv != null && argv.length > 0) {
            // A negative result from skipAdvancedOptions is treated as bad usage. Otherwise start
            // is the index of the first argument after the preferences and authentication options.
            start = App.skipAdvancedOptions(argv);

            if (start < 0) {
                // Show a diagnostic and exit.
                showUsage(null);
                // showUsage always calls System.exit.
                return null; // Not reached
            }
        }

        // With no arguments, or only advanced options, the request is a single show, which is
        // "1\nshow\n".
        if (argv == null || argv.length == 0 || start >= argv.length)
            return "1\nshow\n"; // Bring the most recently used window to the top

        // ---

        boolean error = false;
        String badOption = null;

        int requestCount = 0;
        StringBuilder buffer = new StringBuilder();
        // The buffer starts with the newline that ends the count line. The count itself is
        // inserted in front once the loop knows it.
        buffer.append('\n'); // Ends the request_count line.

        // ---

        int argc = argv.length;

        // Plain arguments and -open, -read and -print each add one request. -last, -new and
        // -compare each end the scan, so any arguments after them are ignored.
        loop:
        for (int i = start; i < argc; ++i) {
            String option = argv[i];

            // -print is forwarded as an ordinary open request, because only -read sets readOnly.
            if ("-open".equals(option) || "-read".equals(option) ||
                "-print".equals(option)) {

                if (i+1 < argc) {
                    ++i;

                    appendOpenRequest(argv[i], "-read".equals(option), buffer);
                    ++requestCount;
                } else {
                    error = true;
                    break loop;
                }
            } else if ("-last".equals(option)) {
                // Open requests collected before -last are kept; show only adds a request that
                // raises the window.
                buffer.append("show\n");
                ++requestCount;
                break loop;
            } else if ("-new".equals(option)) {
                if (i+1 >= argc) {
                    error = true;
                    break loop;
                }

                // With three or more arguments after -new, the three-argument form is used.
                // Otherwise only the next argument is used, as the save file, with "-" for
                // category and template. For example, {"-new","out.xml","x"} has argc 3, so i+3 <
                // 3 fails, "out.xml" is the save file and "x" is ignored.
                if (i+3 < argc) {
                    // new category template|- output
                    appendNewRequest(argv[i+1], argv[i+2], argv[i+3], buffer);
                } else {
                    // new output
                    appendNewRequest("-", "-", argv[i+1], buffer);
                }

                ++requestCount;
                break loop;
            } else if ("-compare".equals(option)) {
                // Scans backwards from just before -compare over non-option arguments: the nearest
                // becomes the revised document and the next the original. This only checks that
                // two exist, because the documents are appended as open requests by earlier
                // iterations. For example, {"a.xml","b.xml","-compare"} gives open a, open b,
                // compare with a count of 3.
                String revisedDocURL = null;
                String originalDocURL = null;

                // Look backwards for the two documents to be compared.
                loop2:
                for (int k = i-1; k >= 0; --k) {
                    String arg = argv[k];

                    if (!arg.startsWith("-")) {
                        if (revisedDocURL == null)
                            revisedDocURL = arg;
                        else if (originalDocURL == null)
                            originalDocURL = arg;
                        else // Ignore extra URLs coming before
                            break loop2;
                    }
                }

                if (revisedDocURL != null && originalDocURL != null) {
                    buffer.append("compare\n");
                    ++requestCount;
                    break loop;
                } else {
                    error = true;
                    break loop;
                }
            } else {
                if (option.startsWith("-")) {
                    // Any other argument starting with a dash ends the scan and is reported
                    // through showUsage.
                    badOption = '"' + option + "\", unknown option";
                    break loop;
                }

                appendOpenRequest(option, false, buffer);
                ++requestCount;
            }
        }

        // showUsage exits the process, so a request with an error is never sent.
        if (error || badOption != null)
            showUsage(badOption);

        // For example, two open requests give "2\nopen ...\nopen ...\n".
        buffer.insert(0, Integer.toString(requestCount));

        return buffer.toString();
    }

    private static final void showUsage(String msg)
    {
        // Shows the message, if any, above the usage text, then exits with status 1, so callers
        // never get control back.
        String usage = Msg.msg("commandLineUsage", COMMAND_LINE_USAGE);

        if (msg != null)
            usage = msg + "\n\n" + usage;

        Alert.showError(null, usage);

        System.exit(1);
    }

    private static final void appendOpenRequest(String urlOrFile, 
                                                boolean readOnly, 
                                                StringBuilder buffer)
    {
        String openedDocURL = null;

        // First tries URLUtil.urlOrFile. Failing that, any string that parses as an absolute URI,
        // meaning one with a scheme, is kept as it stands.
        URL url = URLUtil.urlOrFile(urlOrFile, false, true, null);
        if (url != null) {
            openedDocURL = url.toExternalForm();
        } else {
            // Ugly check for e.g. views:/XML 
            try {
                URI uri = new URI(urlOrFile);
                if (uri.isAbsolute())
                    openedDocURL = urlOrFile;
            } catch (URISyntaxException ex) {
                // Ignore.
            }
        }

        // An argument that cannot be resolved either way ends the process with status 1, and
        // nothing is forwarded.
        if (openedDocURL == null) {
            Alert.showError(null, 
                Msg.msg("badDocumentLocation", urlOrFile) + 
                "\n\n" + Msg.msg("commandLineUsage", COMMAND_LINE_USAGE));
            System.exit(1);
        }

        // ---

        buffer.append(readOnly ? "read " : "open ");
        // parseRequest splits each line with StringUtil.splitArguments and requires exactly two
        // tokens for open and read, so the URL is written as one quoted argument.
        buffer.append(StringUtil.quoteArgument(openedDocURL));
        buffer.append('\n');
    }

    private static final void appendNewRequest(String category, 
                                               String template,
                                               String saveFile, 
                                               StringBuilder buffer)
    {
        // A save file of "-" passes through unchanged and means no save location. Any other value
        // is resolved like an open location, through DesktopApp.saveURLOrFile with the same
        // absolute-URI fallback.
        if (!"-".equals(saveFile)) {
            String saveURL = null;

            URL url = DesktopApp.saveURLOrFile(saveFile, null);
            if (url != null) {
                saveURL = url.toExternalForm();
            } else {
                // Ugly check for e.g. views:/XML 
                try {
                    URI uri = new URI(saveFile);
                    if (uri.isAbsolute())
                        saveURL = saveFile;
                } catch (URISyntaxException ex) {
                    // Ignore.
                }
            }

            if (saveURL == null) {
                Alert.showError(null, 
                    Msg.msg("badDocumentLocation", saveFile) + 
                    "\n\n" + Msg.msg("commandLineUsage", COMMAND_LINE_USAGE));
                System.exit(1);
            }

            saveFile = saveURL;
        }

        buffer.append("new ");
        // Category and template are quoted as given, including "-", which parseRequest turns into
        // null.
        buffer.append(StringUtil.quoteArgument(category));
        buffer.append(' ');
        buffer.append(StringUtil.quoteArgument(template));
        buffer.append(' ');
        buffer.append(StringUtil.quoteArgument(saveFile));

        buffer.append('\n');
    }

    /**
     * Accepts null and ignores close errors; used by both the client and the server side.
     */
    private static final void closeSocket(Socket socket)
    {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // Ignore.
            }
        }
    }

    private static final void quickSavePreferences(App app)
    {
        app.writePreferences();
    }

    ////////////////////////////////////////////////////////////////////////
    // Server logic.
    ////////////////////////////////////////////////////////////////////////

    private ServerSocket getServiceSocket()
    {
        // All access to the slot is synchronized, because stopService on the UI thread and run on
        // the accept thread both read and change it.
        synchronized (serviceSocket) {
            return serviceSocket[0];
        }
    }

    // ---

    private void closeServiceSocket()
    {
        // Closing the socket makes a blocked accept in run throw. Clearing the slot then tells run
        // to return instead of looping again.
        synchronized (serviceSocket) {
            ServerSocket socket = serviceSocket[0];

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // Ignore.
                }
                serviceSocket[0] = null;
            }
        }
    }

    private void setServiceSocket(ServerSocket socket)
    {
        synchronized (serviceSocket) {
            serviceSocket[0] = socket;
        }
    }

    // ---

    public void setupService(App app)
    {
        // Compares the wanted state (enabled flag and port from the preferences) with the actual
        // one (a socket in the slot and its bound port) and acts only when they differ. For
        // example, a service on the default port with the preference changed to 50000 is stopped
        // and restarted on 50000.
        Preferences prefs = app.getPreferences();
        boolean enabled = 
            prefs.getBoolean("singleInstance", false);
        int prefsPort = 
            prefs.getInt("singleInstancePort", 
                         SINGLE_INSTANCE_DEFAULT_PORT);

        ServerSocket socket = getServiceSocket();
        boolean running = (socket != null);
        // When nothing is running, runningPort is set to prefsPort, so only the enabled flag can
        // trigger a change.
        int runningPort = running ? socket.getLocalPort() : prefsPort;

        if (enabled != running || prefsPort != runningPort) {
            stopService();

            // If binding fails, startService has already shown an alert. The preference is turned
            // off so the stored settings match the stopped service, and the preferences are saved
            // in either case.
            if (enabled && !startService(prefsPort))
                prefs.putBoolean("singleInstance", false);

            quickSavePreferences(app);
        }
    }

    public void stopService()
    {
        if (serviceThread != null) {
            trace("Stopping the open service thread...");

            // The order matters. Closing the socket wakes the thread from accept, then it is
            // interrupted, then this waits up to three seconds for it to end.
            closeServiceSocket();
            serviceThread.interrupt();

            try {
                serviceThread.join(3000);
            } catch (InterruptedException ex) {
                // Ignore.
            }

            // Should never happen.
            if (serviceThread.isAlive()) {
                trace("Cannot gracefully terminate the open service thread. Killing it...");
                serviceThread.stop();
            }

            // Must be null again before startService, which asserts it.
            serviceThread = null;

            trace("Service thread stopped.");
        }
    }

    private boolean startService(int port)
    {
        trace("Starting the open service thread...");

        assert serviceThread == null;

        // ---

        ServerSocket socket = null;
        String error = null;

        try {
            socket = new ServerSocket();
            InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", port);
            // Bound to loopback, the same address the client connects to; binding fails if the
            // port is already taken.
            socket.bind(endpoint);
        } catch (IOException ex) {
            // Ex: java.net.BindException
            error = ThrowableUtil.reason(ex);
        }

        if (error != null) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Ignore.
                }
            }

            // The alert is parented to the focused window when there is one, otherwise to no
            // window.
            Container parent = null;

            App app = AppList.getFocusedApp(appList);
            if (app != null)
                parent = app.getHostComponent();

            Alert.showError(parent, 
                Msg.msg("cannotStartService", error) +
                "\n\n\n\n" + Msg.msg("changePortTip", 
                                     Integer.toString(port)));

            // On failure, neither the slot nor serviceThread is set.
            return false;
        }

        // ---

        setServiceSocket(socket);

        // The thread runs this object's run method, the accept loop.
        serviceThread = new Thread(this, "XXE.serviceThread");
        serviceThread.start();

        trace("Service thread started.");

        return true;
    }

    // ---

    public void run()
    {
        // Accepts one connection at a time and gives each its own ServiceThread, so a slow client
        // does not hold up later ones. The loop ends when the slot is cleared or accept fails.
        while (true) {
            // Read again on each pass, because stopService may have cleared the slot between two
            // accepts.
            ServerSocket serviceSocket = getServiceSocket();
            if (serviceSocket == null) {
                // See stopService()
                trace("Service thread being stopped[1]...");
                return;
            }

            Socket socket = null;

            try {
                socket = serviceSocket.accept();
            } catch (Exception ex) {
                // java.io.IOException, java.net.SocketTimeoutException
                // or java.nio.channels.IllegalBlockingModeException
                trace("Ignoring accept error \"" + ThrowableUtil.reason(ex) + "\"");
            }

            // Checked after accept, because closing the socket is how stopService wakes a blocked
            // accept. A connection accepted during shutdown is closed without being served.
            if (getServiceSocket() == null) {
                // See stopService()
                trace("Service thread being stopped[2]...");
                closeSocket(socket);
                return;
            }

            // A failed accept with the slot still set ends the loop; it is not retried.
            if (socket != null) {
                trace("Servicing...");

                ServiceThread st = new ServiceThread(socket);
                st.start();
            } else {
                // No more connection accepted
                trace("Service thread being stopped[3]...");
                return;
            }
        }
    }

    // ---

    private static void trace(String message)
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Service logic.
    ////////////////////////////////////////////////////////////////////////

    private final class ServiceThread extends Thread 
    {
	private final Socket socket;

	public ServiceThread(Socket socket)
	{
	    super("SingleInstanceSupport.ServiceThread");

	    this.socket = socket;
	}

        @Override
	public void run()
	{
            // Stays null only if the count and every request line parse and the reply is written.
            String error = null;
            ArrayList<Request> requests = new ArrayList<Request>();

            try {
                // A client that connects but sends nothing fails here after one second with a
                // timeout, which counts as an error, so nothing is processed.
                socket.setSoTimeout(1000);
                socket.setTcpNoDelay(true);

                LineNumberReader reader = 
                    new LineNumberReader(new InputStreamReader(socket.getInputStream(), 
                                                               "UTF8"));

                // ---

                // Request_count
                int count = 0;

                String line = reader.readLine();
                if (line != null) {
                    try {
                        // A non-numeric count leaves count at 0, which is rejected just below.
                        count = Integer.parseInt(line);
                    } catch (NumberFormatException ex) {
                        // Ignore.
                    }
                }

                if (count <= 0)
                    error = USAGE;

                // request+
                if (error == null) {
                    // Reads exactly count lines and stops at the first bad one. A stream that ends
                    // early gives USAGE, and extra lines are never read.
                    for (int i = 0; i < count; ++i) {
                        line = reader.readLine();
                        if (line != null) {
                            error = parseRequest(line, requests);
                            if (error != null)
                                break;
                        } else {
                            error = USAGE;
                            break;
                        }
                    }
                }

                // ---	

                // Notify the other instance whether parsing succeeded.
                Writer writer = new OutputStreamWriter(socket.getOutputStream(),
                                                       "UTF8");
                // The client reads only one line: an empty line means accepted, anything else is
                // the error text it shows.
                if (error == null)
                    writer.write('\n');
                else
                    writer.write(error + '\n');

                writer.flush();
            } catch (Exception ex) {
                error = ThrowableUtil.reason(ex);
            }

            // ---

            closeSocket(socket);

            // The reply goes out before any request runs, so the client may exit while the work is
            // still pending. After any error nothing runs at all, so a batch is handled all or
            // nothing.
            if (error != null)
                return;

            // ---

            App app = AppList.getFocusedApp(appList);
            if (app != null) {
                Container hostComponent = app.getHostComponent();

                // Done on this thread, before the requests are queued to the event thread, and for
                // every accepted batch, which is why show needs no Request of its own.
                if (hostComponent instanceof Frame) {
                    Frame frame = (Frame) hostComponent;

                    // Restore window from icon.
                    int state = frame.getExtendedState();
                    // For example, ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH, so the window
                    // comes back maximized.
                    if ((state & Frame.ICONIFIED) != 0)
                        frame.setExtendedState(state & ~Frame.ICONIFIED);

                    frame.setVisible(true);
                    frame.toFront();
                }
            }

            // ---

            for (Request request : requests)
                request.process();
	}

        /**
         * Returns null on success after adding at most one Request; a show line adds none. Any
         * other return value is the error text that is sent back to the client.
         */
        private String parseRequest(String request, ArrayList<Request> requests)
        {
            String error = null;
            String strings[] = StringUtil.splitArguments(request);

            if (strings.length > 0) {
                String command = strings[0];

                if ("open".equals(command) || "read".equals(command)) {
                    // open and read take exactly one argument.
                    if (strings.length != 2) {
                        error = USAGE;
                    } else {
                        URL url = null;
                        try {
                            url = URLUtil.createURL(strings[1]);
                        } catch (MalformedURLException ex) {
                            // Ignore.
                        }

                        if (url == null) {
                            // Should never happen.
                            error = '\'' + strings[1] + "' not an URL";
                        } else {
                            requests.add(new OpenRequest(url, 
                                                         "read".equals(command)));
                        }
                    }
                } else if ("new".equals(command)) {
                    String category = null;
                    String template = null;
                    String saveFile = null;

                    // For example, "new cfg - file:/x.xml" gives category cfg and a null template,
                    // while the two-token form leaves both null.
                    switch (strings.length) {
                        case 4: // new category template|- output
                            category = strings[1];
                            template = strings[2];
                            saveFile = strings[3];

                            // A category or template of "-" becomes null.
                            if ("-".equals(category))
                                category = null;
                            if ("-".equals(template))
                                template = null;
                            break;

                        case 2: // new output
                            saveFile = strings[1];
                            break;

                        default:
                            error = USAGE;
                            break;
                    }

                    URL saveURL = null;
                    // A save file of "-" means no save location, so saveURL stays null.
                    if (!"-".equals(saveFile)) {
                        try {
                            saveURL = URLUtil.createURL(saveFile);
                        } catch (MalformedURLException ex) {
                            // Ignore.
                        }

                        if (saveURL == null)
                            error = '\'' + saveFile + "' not an URL";
                    }

                    if (error == null)
                        requests.add(new NewRequest(category, template, saveURL));
                } else if ("compare".equals(command)) {
                    URL originalDocURL = null;
                    URL revisedDocURL = null;

                    // Pairs with the two most recent requests, which must both be OpenRequests
                    // (open or read), the earlier one being the original. For example, open A,
                    // read B, compare gives CompareRequest(A, B).
                    int n = requests.size();

                    if (n >= 2) {
                        Request original = requests.get(n-2);
                        Request revised = requests.get(n-1);

                        if (original instanceof OpenRequest &&
                            revised instanceof OpenRequest) {
                            originalDocURL = ((OpenRequest) original).url;
                            revisedDocURL = ((OpenRequest) revised).url;
                        }
                    }

                    if (originalDocURL != null && revisedDocURL != null)
                        requests.add(new CompareRequest(originalDocURL, revisedDocURL));
                    else // Should never happen.
                        error = USAGE;
                } else if ("show".equals(command)) {
                    // OK
                } else {
                    // An unknown command rejects the whole batch.
                    error = USAGE;
                }
            } else {
                // Should never happen.
                error = USAGE;
            }

            return error;
        }
    }
}
