package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;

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
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SingleInstanceSupport implements Runnable
{
    private App app;
    /**
     * Non-null exactly while the open service is bound; applyPreferences uses it to tell whether
     * the service is running and on which port.
     */
    private ServerSocket serverSocket;
    /**
     * The thread running the accept loop in run(); stopOpenService interrupts and joins it.
     */
    private Thread openServiceThread;

    public SingleInstanceSupport(App app)
    {
        this.app = app;
        serverSocket = null;
        openServiceThread = null;
    }

    // ---------------------------------------------------------------------
    // openUsingRunningApp()
    // ---------------------------------------------------------------------

    public void openUsingRunningApp(String[] args)
    {
        AppPreferences prefs = app.getPreferences();
        // With the option off, returns without contacting anything and leaves startup to the
        // caller.
        if (!prefs.getBoolean("singleInstance",
                              SINGLE_INSTANCE_DEFAULT_VALUE)) {
            return;
        }

        String request = formatOpenRequest(args);
        int port = prefs.getInt("singleInstancePort",
                                SINGLE_INSTANCE_DEFAULT_PORT);

        InetSocketAddress address = 
            new InetSocketAddress("127.0.0.1", port);

        boolean connected = false;
        Socket socket = new Socket();

        try {
            socket.setReuseAddress(true);
            socket.setSoLinger(false, -1); // false, whatever
            // The 10-second read timeout bounds how long readLine below waits for the running
            // instance to answer.
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);

            // Get connected in at most 1 second.
            socket.connect(address, 1000);
            connected = true;
        } catch (Exception ignore) {
        }

        // Any connect failure, whether no listener on the port or the 1-second connect timeout, is
        // taken to mean there is no running instance, so this process goes on starting.
        if (!connected) {
            closeSocket(socket);
            return;
        }

        // <connected> to a running XXE instance.

        String reason;

        try {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), 
                                                "UTF8");
            out.write(request);
            out.flush();

            LineNumberReader in =
                new LineNumberReader(new InputStreamReader(socket.getInputStream(),
                                                           "UTF8"));
            // The server answers with a single line: empty on success, otherwise the reason it
            // refused the request.
            reason = in.readLine();
            if (reason.length() == 0) {
                // An empty reply means success.
                reason = null;
            }
        } catch (Exception e) {
            // Any I/O failure, including the read timeout, becomes the reason shown to the user.
            reason = MiscUtil.reason(e);
        }

        closeSocket(socket);

        if (reason == null) {
            // The running instance has taken over the files, so this process ends here.
            System.exit(0);
        } else {
            JOptionPane.showMessageDialog
                (null,
                 Msg.msg("cannotOpenUsingRunningApp", reason),
                 Msg.msg("error"), 
                 JOptionPane.ERROR_MESSAGE);

            // Turning the option off and saving at once means the next launch returns early from
            // this method instead of trying the running instance again.
            prefs.putBoolean("singleInstance", false);
            quickSavePreferences(prefs);

            System.exit(1);
        }
    }

    /**
     * Builds the request line, turning each argument into an absolute URL in double quotes; for
     * example one existing file argument gives open, a space, its quoted file URL and a newline,
     * while null or empty args give just open and a newline. An argument that is neither a URL nor
     * an existing file shows the usage message and ends the process with status 1.
     */
    private static final String formatOpenRequest(String[] args)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("open");

        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                String arg = args[i];
                URL url = null;

                // Is it a URL?
                try {
                    url = new URL(arg);
                } catch (MalformedURLException ignore) {
                }

                if (url == null) {
                    // Assume a file path.
                    File file = new File(arg);
                    if (!file.isFile()) {
                        JOptionPane.showMessageDialog
                            (null,
                             Msg.msg("usage", arg),
                             Msg.msg("error"), 
                             JOptionPane.ERROR_MESSAGE);

                        System.exit(1);
                    }

                    url = FileUtil.fileToURL(file);
                }

                buffer.append(" \"");
                buffer.append(url.toExternalForm());
                buffer.append('"');
            }
        }

        // The trailing newline ends the request, since the server reads it with readLine.
        buffer.append('\n');

        return buffer.toString();
    }

    private static final void closeSocket(Socket socket)
    {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Saves the preference map right away, so a changed value is persisted even when the process
     * exits right after, as in openUsingRunningApp.
     */
    private static final void quickSavePreferences(AppPreferences prefs)
    {
        prefs.getMap().save();
    }

    // ---------------------------------------------------------------------
    // applyPreferences(), stopOpenService()
    // ---------------------------------------------------------------------

    /**
     * Starts, restarts or stops the open service according to the
     * current preferences.
     */
    public void applyPreferences()
    {
	AppPreferences prefs = app.getPreferences();

        boolean wantOpenService = prefs.getBoolean(
            "singleInstance", SINGLE_INSTANCE_DEFAULT_VALUE);
        int wantPort = prefs.getInt(
            "singleInstancePort", SINGLE_INSTANCE_DEFAULT_PORT);

        // When the service is off, port takes the wanted value so only the on/off setting can
        // trigger a change; when it is on, a port change such as 49987 to 50000 also does, and the
        // service is stopped and rebound on the new port.
        boolean openService = (serverSocket != null);
        int port = openService ? serverSocket.getLocalPort() : wantPort;

        if (wantOpenService != openService || wantPort != port) {
            // Apply new preferences.

            stopOpenService();

            if (wantOpenService) {
                if (!startOpenService(wantPort)) {
                    // Something went wrong and an error message has been
                    // shown.
                    prefs.putBoolean("singleInstance", false);
                }
            }

            // Saved whether or not the start succeeded, so a switched-off option after a failure
            // is kept.
            quickSavePreferences(prefs);
        }
    }

    /**
     * Closes the server socket and stops the open service thread.
     */
    public void stopOpenService()
    {
        // Closing the server socket first makes the blocked accept() in run() throw, which is what
        // ends the accept loop; interrupting a thread does not unblock a classic socket accept.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignore) {
            }
            serverSocket = null;
        }

        if (openServiceThread != null) {
            if (openServiceThread.isAlive()) {
                openServiceThread.interrupt();
                try {
                    // Waits at most one second for the loop to finish, then drops the thread
                    // reference either way.
                    openServiceThread.join(1000L);
                } catch (InterruptedException ignore) {
                }
            }
            openServiceThread = null;
        }
    }

    // ---------------------------------------------------------------------
    // Open service
    // ---------------------------------------------------------------------

    private boolean startOpenService(int port)
    {
        String reason = null;

	try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            reason = MiscUtil.reason(e);
        }

        if (reason != null) {
            // On a bind failure the socket is closed and cleared so serverSocket stays null, which
            // applyPreferences and stopOpenService read as the service being off.
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignore) {
                }
                serverSocket = null;
            }

            JOptionPane.showMessageDialog
                (app.getFrame(),
                 Msg.msg("cannotStartOpenService", reason),
                 Msg.msg("error"), 
                 JOptionPane.ERROR_MESSAGE);

            // false makes applyPreferences switch the option off; the user has already seen the
            // error.
            return false;
        }

        openServiceThread =
            new Thread(this, "XXE.openServiceThread");
        openServiceThread.start();

        return true;
    }

    /**
     * Accept loop: each accepted connection is served by its own ServiceThread, so a slow client
     * doesn't hold up the next one. Any exception from accept, such as the one caused by
     * stopOpenService closing the socket, leaves socket null and ends the loop.
     */
    public void run()
    {
        for (;;) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
            } catch (Exception ignore) {
            }

            if (socket == null) {
                break;
            }

            // Also stops after an accept once stopOpenService has interrupted the thread.
            if (Thread.interrupted()) {
                break;
            }

            ServiceThread serviceThread = new ServiceThread(this, socket);
            serviceThread.start();
        }
    }

    /**
     * Serves one connection: reads one request line, replies, closes the socket, and on success
     * brings the main frame forward and opens the requested URLs.
     */
    static final class ServiceThread extends Thread
    {
        private Socket socket;
        /**
         * Set by parseRequest: the request's URLs on success, null when the request was rejected.
         */
        private URL[] inURLs;

        private final SingleInstanceSupport support;

        public ServiceThread(SingleInstanceSupport support, Socket socket)
        {
            this.support = support;
            this.socket = socket;
        }

        public void run()
        {
            String reason = null;

            try {
                // One second is allowed for the client's request line to arrive.
                socket.setSoTimeout(1000);
                socket.setTcpNoDelay(true);

                LineNumberReader in =
                    new LineNumberReader(new InputStreamReader(socket.getInputStream(),
                                                               "UTF8"));
                reason = parseRequest(in.readLine());

                Writer out = new OutputStreamWriter(socket.getOutputStream(), 
                                                    "UTF8");

                // The reply matches what openUsingRunningApp expects: an empty line for success,
                // else the reason text.
                if (reason == null) {
                    out.write('\n');
                } else {
                    out.write(reason + '\n');
                }

                out.flush();
            } catch (Exception e) {
                reason = MiscUtil.reason(e);
            }

            closeSocket(socket);

            // A rejected or failed request opens nothing; returning here also keeps the code below
            // from reading inURLs when it is null.
            if (reason != null) {
                return;
            }

            // Bring app frame to front.

            final Frame frame = support.app.getFrame();

            // Clears only the iconified bit, so a maximized state, if set, is kept when restoring.
            int state = frame.getExtendedState();
            if ((state & Frame.ICONIFIED) != 0) {
                state &= ~Frame.ICONIFIED;
                frame.setExtendedState(state);
            }

            frame.toFront();

            if (inURLs.length > 0) {
                final OpenAction action = 
                    (OpenAction) support.app.getAction("open");

                // URLs are opened from last to first, so the first URL of the request is opened
                // last; invokeAndWait runs each open on the Swing event thread and waits for it
                // before the next, and an exception from it stops the remaining opens.
                for (int i = inURLs.length-1; i >= 0; --i) {
                    final URL url = inURLs[i];

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                action.doIt(url);
                            }
                        });
                    } catch (Exception ignore) {
                        break;
                    }
                }
            }
        }

        private String parseRequest(String request)
        {
            String reason = null;

            String[] words = StringUtil.splitArguments(request);
            if (words.length == 0 || !words[0].equals("open")) {
                inURLs = null;
                reason = "usage: open ?URL? ... ?URL?";
                return reason;
            }

            inURLs = new URL[words.length-1];

            for (int i = 1; i < words.length; ++i) {
                String arg = words[i];
                URL url;

                try {
                    url = new URL(arg);
                } catch (MalformedURLException e) {
                    inURLs = null;
                    reason = "'" + arg + "' not an URL";
                    return reason;
                }

                inURLs[i-1] = url;
            }

            return reason;
        }
    }

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    public static final boolean SINGLE_INSTANCE_DEFAULT_VALUE = false;
    /**
     * Client and server share this default, so both sides use the same port unless the preference
     * changes it.
     */
    public static final int SINGLE_INSTANCE_DEFAULT_PORT = 49987;
}
