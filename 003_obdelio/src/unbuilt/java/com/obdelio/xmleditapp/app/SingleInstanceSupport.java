package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.NewDocumentAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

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

public class SingleInstanceSupport implements Runnable
{
    private App app;
    /**
     * Accept-loop thread; it is non-null from a successful startOpenService until the next
     * stopOpenService clears it.
     */
    private Thread openServiceThread;
    /**
     * One-element holder for the listening socket, shared by the controlling thread and the accept
     * thread; the array itself is the monitor for every access, and a null slot tells the accept
     * loop to exit.
     */
    private ServerSocket[] openServiceSocketRef;

    /**
     * Reply line sent back for any malformed request; the launching process puts this text into
     * its error dialog.
     */
    private static final String USAGE = "usage: request_count [ show | open URL | read URL"+
        " | compare new config template|- save_file|- | new save_file ]+";

    /**
     * Starts with an empty socket slot, so the open service stays off until applyPreferences turns
     * it on.
     */
    public SingleInstanceSupport(App app)
    {
        this.app = app;
        this.openServiceSocketRef = new ServerSocket[1];
    }

    /**
       Asks a running XXE process to open a document, create a new document 
       or compare two opened documents and exits. This method is typically 
       called from the application's <code>main</code> method. If no XXE 
       process is running, this method simply returns 
       (<code>args</code> may be <code>null</code>).
    */
    public void openUsingRunningApp(String[] args)
    {
        Preferences prefs = app.getPreferences();
        boolean forward = prefs.getBoolean("singleInstance",
                                           SINGLE_INSTANCE_DEFAULT_VALUE);
        // With the preference off, returns at once and the caller goes on to start its own
        // instance.
        if (!forward)
        {
            return;
        }

        // The request is built before any connection attempt, so bad arguments show the usage
        // dialog and exit with status 1 even when no instance is running.
        String request = formatRequest(args);

        final int DEFAULT_TIMEOUT = 1000;
        // Connecting is limited to 1 s (DEFAULT_TIMEOUT), but the reply only comes after the
        // server has read and parsed every line, so reads may wait 10 s (10 * 1000 ms).
        final int READ_TIMEOUT_OR_SO_TIMEOUT = 10*DEFAULT_TIMEOUT;

        int port = prefs.getInt("singleInstancePort",
                                SINGLE_INSTANCE_DEFAULT_PORT);
        // Only the loopback address is tried, matching the address the server binds to in
        // startOpenService.
        InetSocketAddress endpoint = new InetSocketAddress("127.0.0.1", port);

        boolean connected = false;
        Socket socket = new Socket();
        
        try
        {
            socket.setReuseAddress(true);
            socket.setSoLinger(false, -1);
            socket.setSoTimeout(READ_TIMEOUT_OR_SO_TIMEOUT);
            socket.setTcpNoDelay(true);

            socket.connect(endpoint, DEFAULT_TIMEOUT);
            connected = true;
        }
        catch (Exception unused)
        {
            // Ignored.
        }

        // Any exception during setup or connect is taken to mean nothing is listening on the port,
        // so the caller starts normally.
        if (!connected)
        {
            // No running app.
            closeSocket(socket);
            return;
        }

        String error;
        try
        {
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), 
                                                   "UTF8");
            writer.write(request);
            writer.flush();

            LineNumberReader reader;
            reader = new LineNumberReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
            // The server writes exactly one line: empty on success, otherwise the error text. An
            // empty line and end of stream are both treated as success.
            error = reader.readLine();
            if (error != null && error.length() == 0)
            {
                error = null;
            }
        }
        catch (Exception ex)
        {
            error = ThrowableUtil.reason(ex);
        }

        closeSocket(socket);

        if (error == null)
        {
            // The running instance now does the work, so this process ends with status 0.
            System.exit(0);
        }
        else
        {
            JOptionPane.showMessageDialog(
                null, // parentComponent
                Msg.msg("cannotOpenUsingRunningApp", error) +
                    "\n\n\n\n" +
                    Msg.msg("changePortTip", Integer.toString(port)),
                Msg.msg("error"),
                JOptionPane.ERROR_MESSAGE);

            // Disable the single instance support.
            prefs.putBoolean("singleInstance", false);
            // Turning single instance off and saving at once means later launches skip forwarding
            // and start their own instance instead of failing the same way.
            quickSavePreferences(prefs);

            System.exit(1);
        }
    }

    /**
     * Builds the request: for {"a.xml","b.xml","-compare"} it yields a count of 3 followed by an
     * open line for a.xml, an open line for b.xml and a compare line. Plain arguments and -open,
     * -print or -read add one line each; -last, -new and -compare add one line and end the scan,
     * so later arguments are ignored. Any other option, or a missing operand, shows the usage
     * dialog and exits with status 1.
     */
    private static final String formatRequest(String[] args)
    {
        StringBuilder request = new StringBuilder();
        int nb_requests = 0;
        boolean bad_args = false;

        if (args != null && args.length > 0)
        {
            int argc = args.length;

            // The leading newline lets the count later inserted at index 0 sit alone on the first
            // line.
            request.append('\n');
	    for (int i = 0; i < argc; i++)
	    {
		String arg = args[i];

                boolean read = false;
		// For -open and -print the || stops before the assignment, so read stays false; only -read
		// reaches it and sets it true, which selects a read line instead of an open line.
		if ("-open".equals(arg) ||
                    "-print".equals(arg) ||
		    (read = "-read".equals(arg)))
		{
		    /*
		      -open url
		      -read url
		    */

                    if (i + 1 >= argc)
                    {
                        // No URL.
                        bad_args = true;
                        break;
                    }

                    // Pre-increment consumes the operand, so the loop resumes after the URL.
                    String location = args[++i];
                    appendOpenRequest(location, read, request);
                    ++nb_requests;
                    continue;
                }
		else if ("-last".equals(arg))
		{
                    // -last only asks the running instance to come to the front.
                    request.append("show\n");
                    ++nb_requests;
                    break;
		}
		else if ("-new".equals(arg))
		{
                    if (i + 1 >= argc)
                    {
                        // No args.
                        bad_args = true;
                        break;
                    }

                    // The full form needs three operands after -new. With fewer, only the first is
                    // used, as the save location, and category and template become "-". For
                    // example, -new out.xml gives new - - followed by the quoted URL of out.xml.
                    if (i + 3 < argc)
                    {
                        appendNewRequest(args[i + 1],
                                         args[i + 2],
                                         args[i + 3], 
                                         request);
                    }
                    else
                    {
                        // Ignore templateName.
                        appendNewRequest("-", "-", args[i + 1], request);
                    }
                    ++nb_requests;
                    break;
		}
		else if ("-compare".equals(arg))
		{
                    String original = null;
                    String revised = null;

                    // Scans backwards from -compare for the two nearest non-option arguments. For
                    // {"-read","a.xml","b.xml","-compare"}, j=2 gives revised = b.xml and j=1
                    // gives original = a.xml. Fewer than two such arguments is a usage error.
                    for (int j = i - 1; j >= 0; --j)
                    {
                        arg = args[j];
                        if (!arg.startsWith("-"))
                        {
                            if (revised == null)
                            {
                                revised = arg;
                            }
                            else if (original == null)
                            {
                                original = arg;
                            }
                            else
                            {
                                break;
                            }
                        }
                    }

                    if (original == null || revised == null)
                    {
                        bad_args = true;
                        break;
                    }

                    // Only the keyword is sent: the server compares the last two open or read
                    // requests it parsed, which are the lines already appended for these same
                    // arguments.
                    request.append("compare\n"); // Straight to the point.
                    ++nb_requests;

                    break;
		}
		else if (arg.startsWith("-"))
		{
                    bad_args = true;
                    break;
		}

                // This is not an option so it must be the url of document
                // to be opened.
                appendOpenRequest(arg, false, request);
                ++nb_requests;
	    }

            if (bad_args)
            {
                JOptionPane.showMessageDialog(
                    null, // parentComponent
                    Msg.msg("commandLineUsage",
                        "xxe [advanced_option]*\n" +
                        "  [[-read] URL_or_file]* [-compare]\n" +
                        "  | -last\n" +
                        "  | -new category template|- save_file|-\n" +
                        "  | -new save_file\n\n" +
                        "Advanced options are:\n" +
                        "  -putprefs property_file\n" +
                        "  -putpref key value\n" +
                        "  -delpref key\n" +
                        "  -auth credentials"),
                    Msg.msg("error"),
                    JOptionPane.ERROR_MESSAGE);

                System.exit(1);
            }

            // Prefixes the count, giving for instance "2\nopen ...\nread ...\n"; the server reads
            // exactly this many lines after it.
            request.insert(0, nb_requests);
        }
        else
        {
            // XXE without any arg.
            request.append("1\nshow\n");
        }

        return request.toString();
    }

    /**
     * Resolves location through URLUtil.urlOrFile. Failing that, it keeps the text verbatim if it
     * parses as an absolute URI, that is one with a scheme. Anything else shows a dialog and exits
     * with status 1. Otherwise it appends a read or open line carrying the quoted string.
     */
    private static final void appendOpenRequest(String location, 
                                                boolean readOnly,
                                                StringBuilder request)
    {
        URL url = null;
        String urlString = null;

        url = URLUtil.urlOrFile(location);
        if (url != null)
        {
            urlString = url.toExternalForm();
        }
        else
        {
            // Check if location is a valid absolute URI. Note that neither
            // "../foo" nor "foo" is considered a valid absolute URI by
            // URI's constructor so they will both be rejected.

            try
            {
                URI uri = new URI(location);
                if (uri.isAbsolute())
                {
                    urlString = location;
                }
            }
            catch (URISyntaxException ignored)
            {
            }
        }

        if (urlString == null)
        {
            final String USAGE =
                        "xxe [advanced_option]*\n" +
                        "  [[-read] URL_or_file]* [-compare]\n" +
                        "  | -last\n" +
                        "  | -new category template|- save_file|-\n" +
                        "  | -new save_file\n\n" +
                        "Advanced options are:\n" +
                        "  -putprefs property_file\n" +
                        "  -putpref key value\n" +
                        "  -delpref key\n" +
                        "  -auth credentials";

            JOptionPane.showMessageDialog(
                null,
                Msg.msg("badDocumentLocation", location) +
                "\n\n" +
                Msg.msg("commandLineUsage", USAGE),
                Msg.msg("error"),
                JOptionPane.ERROR_MESSAGE);

            System.exit(1);
        }

        request.append(readOnly ? "read " : "open ");
        request.append(StringUtil.quoteArgument(urlString));
        request.append('\n');
    }

    /**
     * A save location of "-" is sent unchanged. Any other is resolved through saveURLOrFile or,
     * failing that, accepted if it is an absolute URI; otherwise a dialog is shown and the process
     * exits. Category and template names, "-" included, are passed through as given, only quoted.
     */
    private static final void appendNewRequest(String configName,
                                               String templateName,
                                               String saveLocation,
                                               StringBuilder request)
    {
        if (!"-".equals(saveLocation))
        {
            String saveLocationString = null;

            URL saveURL = saveURLOrFile(saveLocation, null);
            if (saveURL != null)
            {
                saveLocationString = saveURL.toExternalForm();
            }
            else
            {
                // See comments in appendOpenRequest().

                try
                {
                    URI uri = new URI(saveLocation);
                    if (uri.isAbsolute())
                    {
                        saveLocationString = saveLocation;
                    }
                }
                catch (URISyntaxException ignored)
                {
                }
            }

            if (saveLocationString == null)
            {
                final String USAGE =
                            "xxe [advanced_option]*\n" +
                            "  [[-read] URL_or_file]* [-compare]\n" +
                            "  | -last\n" +
                            "  | -new category template|- save_file|-\n" +
                            "  | -new save_file\n\n" +
                            "Advanced options are:\n" +
                            "  -putprefs property_file\n" +
                            "  -putpref key value\n" +
                            "  -delpref key\n" +
                            "  -auth credentials";

                JOptionPane.showMessageDialog(
                    null,
                    Msg.msg("badDocumentLocation", saveLocation) +
                    "\n\n" +
                    Msg.msg("commandLineUsage", USAGE),
                    Msg.msg("error"),
                    JOptionPane.ERROR_MESSAGE);

               System.exit(1);
            }

            saveLocation = saveLocationString;
        }

        request.append("new ");
        request.append(StringUtil.quoteArgument(configName));
        request.append(' ');
        request.append(StringUtil.quoteArgument(templateName));
        request.append(' ');
        request.append(StringUtil.quoteArgument(saveLocation));
        request.append('\n');
    }

    // String arg may be either an URL or a file specified relative
    // to baseURL.
    // Returns null if arg is neither an URL nor a file.
    static URL saveURLOrFile(String arg, URL baseURL)
    {
        URL url = null;

        try
        {
            url = URLUtil.createURL(baseURL, arg);
        }
        catch (MalformedURLException ignored)
        {
        }

        // Fallback for plain paths, resolved against the current directory. The file need not
        // exist, but it must not be a directory and its parent must be one. So out/new.xml
        // resolves only when out exists, and a missing parent yields null.
        if (url == null)
        {
            // Try with a file.

            File file = new File(arg).getAbsoluteFile();
            if (!file.isDirectory())
            {
                File parent = file.getParentFile();
                if (parent != null && parent.isDirectory())
                {
                    url = FileUtil.fileToURL(file);
                }
            }
        }

        return url;
    }

    private final static void closeSocket(Socket socket)
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Saves the backing map right away so the change is stored even when System.exit follows
     * immediately.
     */
    private final static void quickSavePreferences(Preferences prefs)
    {
        prefs.map.save();
    }

    /**************************** OPEN SERVICE ******************************/

    /**
       Default value for the "singleInstance" preference.
    */
    public static final boolean SINGLE_INSTANCE_DEFAULT_VALUE = false;

    /**
       Default value for the "singleInstancePort" preference.
    */
    public static final int SINGLE_INSTANCE_DEFAULT_PORT = 49987;

    /**
     * Returns a snapshot taken under the lock; the slot may be cleared right afterwards, which is
     * why run checks it again after accept.
     */
    private final ServerSocket getOpenServiceSocket()
    {
        ServerSocket socket;
        synchronized (openServiceSocketRef)
        {
            socket = openServiceSocketRef[0];
        }
        return socket;
    }

    /**
     * Closing makes a thread blocked in accept() throw, and the null slot then tells that thread
     * to leave its loop.
     */
    private final void closeOpenServiceSocket()
    {
        synchronized (openServiceSocketRef)
        {
            ServerSocket socket = openServiceSocketRef[0];
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ignored)
                {
                }
                openServiceSocketRef[0] = null;
            }
        }
    }

    private final void setOpenServiceSocket(ServerSocket socket)
    {
        synchronized (openServiceSocketRef)
        {
            openServiceSocketRef[0] = socket;
        }
    }

    /**
       Starts, stops or restarts the open service according to the
       "singleInstance" and "singleInstancePort" preferences.
    */
    public void applyPreferences()
    {
        // Acts only when the wanted state differs from the current one. Running on 49987 with the
        // preference changed to 50000 gives was_port 49987 != 50000, so the service is stopped and
        // restarted on 50000. When the service is off, was_port is set equal to port, so only the
        // on/off flag is compared.
        Preferences prefs = app.getPreferences();
        boolean on = prefs.getBoolean("singleInstance", SINGLE_INSTANCE_DEFAULT_VALUE);
        int port = prefs.getInt("singleInstancePort", SINGLE_INSTANCE_DEFAULT_PORT);

        ServerSocket socket = getOpenServiceSocket();
        boolean was_on = (socket != null);
        int was_port = (was_on) ? socket.getLocalPort() : port;

        if (on != was_on || port != was_port)
        {
            stopOpenService();

            // startOpenService has already shown its own dialog on failure; clearing the
            // preference keeps the stored flag in line with the stopped service.
            if (on && !startOpenService(port))
            {
                // Undo the branch of "if (on)" above.
                prefs.putBoolean("singleInstance", false);
            }

            // Note that the bad port would be saved. 
            quickSavePreferences(prefs);
        }
    }

    // Returns only after the openServiceThread is effectively interrupted
    // or killed.
    public void stopOpenService()
    {
        // The socket is closed before the interrupt because interrupting alone does not wake a
        // thread blocked in ServerSocket.accept; the failed accept plus the null slot make run
        // return.
        if (openServiceThread != null)
        {
            trace("Stopping the open service thread...");

            // Close the ServerSocket on which the openServiceThread is
            // currently blocked.
            closeOpenServiceSocket();

            // Notification that the openServiceThread must terminate as
            // soon as possible.
            openServiceThread.interrupt();

            // Wait for openServiceThread to terminate.
            final long TIMEOUT = 3000L; // msecs
            try
            {
                // Waits at most 3 s. A thread still alive after that is forcibly stopped, and the
                // field is cleared either way so that startOpenService can be called again.
                openServiceThread.join(TIMEOUT);
            }
            catch (InterruptedException ignored)
            {
            }

            if (openServiceThread.isAlive())
            {
                trace("Cannot gracefully terminate the open service thread. " +
                      "Killing it...");

                openServiceThread.stop();
            }

            openServiceThread = null;

            trace("Open service thread stopped.");
        }
    }

    // Returns true if the openServiceThread was started successfully.
    private boolean startOpenService(int port)
    {
        trace("Starting the open service thread...");

        // Precondition: any earlier service must have been stopped first, as applyPreferences does
        // before calling this.
        assert(openServiceThread == null);

        ServerSocket socket = null;
        String error = null;

        try
        {
            socket = new ServerSocket();
            socket.bind(new InetSocketAddress("127.0.0.1", port));
        }
        catch (IOException ex)
        {
            error = ThrowableUtil.reason(ex);
        }

        // On a bind failure the unbound socket is closed, the user is told, and neither the slot
        // nor the thread field is touched.
        if (error != null)
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ignored)
                {
                }
            }

            JOptionPane.showMessageDialog(
                app.getDialogParent(),
                Msg.msg("cannotStartOpenService", error) +
                    "\n\n\n\n" +
                    Msg.msg("changePortTip", Integer.toString(port)),
                Msg.msg("error"),
                JOptionPane.ERROR_MESSAGE);

            return false;
        }

        // The socket is published before the thread starts, so the first loop iteration in run
        // finds it.
        setOpenServiceSocket(socket);
        openServiceThread = new Thread(this, "XXE.openServiceThread");
        openServiceThread.start();

        trace("Open service thread started.");
        return true;
    }

    public void run()
    {
        // The slot is checked before and after each accept because stopOpenService closes and
        // clears it from another thread. A null slot after accept means a stop happened while a
        // connection arrived, so that connection is closed unanswered. An accept failure while the
        // slot is still set also ends the loop.
        while (true)
        {
            ServerSocket serverSocket = getOpenServiceSocket();

            if (serverSocket == null)
            {
                trace("Open service thread being stopped[1]...");
                return;
            }

            Socket socket = null;
            try
            {
                socket = serverSocket.accept();
                // socket != null.
            }
            catch (Exception ex)
            {
                trace("Ignoring accept error \"" + ThrowableUtil.reason(ex) + "\"");
            }

            if (getOpenServiceSocket() == null)
            {
                trace("Open service thread being stopped[2]...");
                closeSocket(socket);
                return;
            }
            else if (socket == null)
            {
                trace("Open service thread being stopped[3]...");
                return;
            }

            trace("Servicing...");

            // Serve socket in another thread so that we can accept new
            // connection requests.

            new ServiceThread(socket).start();
        }
    }

    /**
     * Handles one connection. It reads the count line and that many request lines, answers with
     * one line and closes the socket, then performs the requests. Because the reply comes first,
     * the launching process can exit without waiting for documents to open.
     */
    private final class ServiceThread extends Thread
    {
        private final Socket socket;

        public ServiceThread(Socket socket)
        {
            super("SingleInstanceSupport.ServiceThread");
            this.socket = socket;
        }

        public void run()
        {
            String error = null;
            ArrayList<Request> requests = new ArrayList<Request>();

            try
            {
                // A client that stalls for more than 1 s on a read causes a timeout, which falls
                // into the catch and drops the connection with no work done.
                socket.setSoTimeout(1000);
                socket.setTcpNoDelay(true);

                LineNumberReader reader;
                reader = new LineNumberReader(new InputStreamReader(socket.getInputStream(), "UTF8"));

                int nb_requests = 0;
                String line = reader.readLine();
                if (line != null)
                {
                    try
                    {
                        // A missing or non-numeric count leaves nb_requests at 0, which is
                        // rejected just below.
                        nb_requests = Integer.parseInt(line);
                    }
                    catch (NumberFormatException ignored)
                    {
                    }
                }

                if (nb_requests <= 0)
                {
                    error = USAGE;
                }

                if (error == null)
                {
                    // Parsing stops at the first bad line, or when the stream ends early, and then
                    // nothing at all is performed, so a connection's requests run all together or
                    // not at all.
                    for (int i = 0; i < nb_requests; i++)
                    {
                        line = reader.readLine();
                        if (line == null)
                        {
                            error = USAGE;
                            break;
                        }

                        error = parseRequest(line, requests);
                        if (error != null)
                        {
                            break;
                        }
                    }
                }

                Writer writer = new OutputStreamWriter(socket.getOutputStream(), 
                                                       "UTF8");
                if (error == null)
                {
                    writer.write('\n'); // Empty line.
                }
                else
                {
                    writer.write(error + '\n');
                }
                writer.flush();
            }
            catch (Exception ex)
            {
                error = ThrowableUtil.reason(ex);
            }

            closeSocket(socket);

            // Any error, whether it was reported to the client or came from an I/O failure, skips
            // both raising the frame and performing the requests.
            if (error != null)
            {
                return;
            }

            // OK. Bring the application frame to front.
            Component dialogParent = app.getDialogParent();
            if (dialogParent instanceof Frame)
            {
                Frame frame = (Frame) dialogParent;
                int state = frame.getExtendedState();
                // Only the ICONIFIED bit is cleared, so other state bits are kept: MAXIMIZED_BOTH
                // | ICONIFIED becomes MAXIMIZED_BOTH.
                if ((state & Frame.ICONIFIED) != 0)
                {
                    frame.setExtendedState(state & ~Frame.ICONIFIED);
                }

                frame.setVisible(true);
                frame.toFront();
            }

            // Requests run in list order, and process blocks until each one has finished on the
            // event thread, so a compare runs only after the open requests listed before it.
            for (Request request : requests)
            {
                request.process();
            }
        }

        /**
         * Parses one line and appends at most one Request to requests. It returns null on success
         * or the reply text on error. show adds nothing, because raising the frame already happens
         * for every successful connection.
         */
        private String parseRequest(String line, ArrayList<Request> requests)
        {
            String error = null;

            String[] args = StringUtil.splitArguments(line);
            if (args.length > 0)
            {
                String cmd = args[0];

                if ("open".equals(cmd) || 
                    "read".equals(cmd))
                {
                    // 1. open URL
                    // 2. read URL

                    if (args.length != 2)
                    {
                        error = USAGE;
                    }
                    else
                    {
                        URL url = null;
                        try
                        {
                            // No base URL is given here, so the text must be an absolute URL; the
                            // sending side resolves files and relative paths before sending.
                            url = URLUtil.createURL(args[1]);
                        }
                        catch (MalformedURLException ignored)
                        {
                        }

                        if (url == null)
                        {
                            error = "'" + args[1] + "' not an URL";
                        }
                        else
                        {
                            requests.add(new OpenRequest(url, "read".equals(cmd)));
                        }
                    }
                }
                else if ("new".equals(cmd))
                {
                    // 5. new save_file
                    // 6. new config template|- save_file|-

                    String configName = null;
                    String templateName = null;
                    String saveLocation = null;

                    switch (args.length)
                    {
                    // The two accepted forms are "new save_file" and "new config template|-
                    // save_file|-". A configName or templateName of "-" is mapped to null.
                    case 2:
                        saveLocation = args[1];
                        break;
                    case 4:
                        configName = args[1];
                        templateName = args[2];
                        saveLocation = args[3];
                        if ("-".equals(configName))
                        {
                            configName = null;
                        }
                        if ("-".equals(templateName))
                        {
                            templateName = null;
                        }
                        break;
                    default:
                        error = USAGE;
                        break;
                    }

                    URL saveURL = null;
                    // A save location of "-" means none, which leaves saveURL null in the
                    // resulting NewRequest.
                    if (!"-".equals(saveLocation))
                    {
                        try
                        {
                            saveURL = URLUtil.createURL(saveLocation);
                        }
                        catch (MalformedURLException ignored)
                        {
                        }

                        if (saveURL == null)
                        {
                            error = "'" + saveLocation + "' not an URL";
                        }
                    }

                    if (error == null)
                    {
                        requests.add(new NewRequest(configName,
                                                    templateName,
                                                    saveURL));
                    }
                }
                else if ("compare".equals(cmd))
                {
                    // 3. compare (the two previous open/read requests)

                    URL originalDocURL = null;
                    URL revisedDocURL = null;

                    // compare takes the two requests just before it, and both must be open or read
                    // requests. For open a, open b, compare, a is the original and b the revised.
                    // Those two requests stay in the list and are still performed.
                    int n = requests.size();
                    if (n >= 2)
                    {
                        Request r1 = requests.get(n - 2);
                        Request r2 = requests.get(n - 1);

                        if ((r1 instanceof OpenRequest) && (r2 instanceof OpenRequest))
                        {
                            originalDocURL = ((OpenRequest) r1).url;
                            revisedDocURL = ((OpenRequest) r2).url;
                        }
                    }

                    if (originalDocURL == null || revisedDocURL == null)
                    {
                        error = USAGE;
                    }
                    else
                    {
                        requests.add(new CompareRequest(originalDocURL,
                                                        revisedDocURL));
                    }
                }
                else if ("show".equals(cmd))
                {
                    // 4. show

                    // Nothing to do
                }
                else
                {
                    error = USAGE;
                }
            }
            else
            {
                error = USAGE;
            }

            return error;
        }
    }

    /**
     * Base for parsed requests: process hands the request to the event thread with invokeAndWait
     * and waits for it. Exceptions are swallowed, including a failure in doProcess that
     * invokeAndWait wraps, so later requests in the list still run.
     */
    private abstract class Request implements Runnable
    {
        public void process()
        {
            try
            {
                SwingUtilities.invokeAndWait(this);
            }
            catch (Exception ignored)
            {
            }
        }

        public void run()
        {
            doProcess();
        }

        // Always called from the Swing EDT.
        protected abstract void doProcess();
    }

    private final class OpenRequest extends Request
    {
        /**
         * Kept public so that a following compare request can take the URL of the document to
         * compare.
         */
        public final URL url;
        public final boolean readOnly;

        public OpenRequest(URL url, boolean readOnly)
        {
            this.url = url;
            this.readOnly = readOnly;
        }

        // Always called from the Swing EDT.
        protected void doProcess()
        {
            OpenDocumentAction openAction = app.getOpenDocumentAction();
            // If the application offers no open action, the request is dropped without a message.
            if (openAction != null)
            {
                openAction.openDocument(url, readOnly);
            }
        }

        public String toString()
        {
            return (readOnly ? "read " : "open ") + url;
        }
    }

    private final class NewRequest extends Request
    {
        /**
         * A null configName or templateName comes from a "-" in the request line; a null saveURL
         * means no save location was given.
         */
        public final String configName;
        public final String templateName;
        public final URL saveURL;

        public NewRequest(String configName, String templateName, URL saveURL)
        {
            this.configName = configName;
            this.templateName = templateName;
            this.saveURL = saveURL;
        }

        // Always called from the Swing EDT.
        protected void doProcess()
        {
            NewDocumentAction newAction = app.getNewDocumentAction();
            if (newAction != null)
            {
                newAction.newDocument(configName, templateName, saveURL, false);
            }
        }

        /**
         * Renders null fields as "-", mirroring the request-line syntax that parseRequest reads.
         */
        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("new ");
            if (configName == null)
            {
                buffer.append('-');
            }
            else
            {
                buffer.append(StringUtil.quoteArgument(configName));
            }

            buffer.append(' ');
            if (templateName == null)
            {
                buffer.append('-');
            }
            else
            {
                buffer.append(StringUtil.quoteArgument(templateName));
            }

            buffer.append(' ');
            if (saveURL == null)
            {
                buffer.append('-');
            }
            else
            {
                buffer.append(saveURL.toExternalForm());
            }

            return buffer.toString();
        }
    }

    /**
     * Finds both documents by URL with getOpenedDocument, so they must already be open in the
     * application. If either lookup returns null, nothing happens.
     */
    private final class CompareRequest extends Request
    {
        public final URL originalDocURL;
        public final URL revisedDocURL;
        
        public CompareRequest(URL originalDocURL, URL revisedDocURL)
        {
            this.originalDocURL = originalDocURL;
            this.revisedDocURL = revisedDocURL;
        }

        // Always called from the Swing EDT.
        protected void doProcess()
        {
            CompareRevisionsAction compareAction;
            // The cast requires the App passed to the constructor to be an ApplicationBase; any
            // other type makes this throw, which process then swallows.
            compareAction = ((ApplicationBase) app).getCompareRevisionsAction();

            if (compareAction != null)
            {
                OpenedDocument originalDoc;
                originalDoc = app.getOpenedDocument(originalDocURL);

                OpenedDocument revisedDoc;
                revisedDoc = app.getOpenedDocument(revisedDocURL);

                if (originalDoc != null && revisedDoc != null)
                {
                    compareAction.compareRevisions(originalDoc, revisedDoc,
                                                   false);
                }
            }
        }

        public String toString()
        {
            return "compare";
        }
    }

    /****************************** TRACING *******************************/

    private static void trace(String message)
    {
    }
}
