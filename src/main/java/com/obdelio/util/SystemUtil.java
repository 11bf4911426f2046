package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Platform-specific utility functions.<p>
 */
public final class SystemUtil
{
    private static final Platform platform() {
	// Only Windows uses ';' as path separator, which avoids parsing os.name there.
	if (File.pathSeparatorChar == ';')
	    return Platform.WINDOWS;
	else {
	    String osName = System.getProperty("os.name");
	    // Any other non-Windows system whose os.name lacks "mac", Linux included, is reported as
	    // GENERIC_UNIX.
	    if (osName != null && osName.toLowerCase().indexOf("mac") >= 0)
		return Platform.MAC_OS;
	    else
		return Platform.GENERIC_UNIX;
	}
    }

    //------------------------------------------------------------------

    public enum Platform
    {
	GENERIC_UNIX,
	WINDOWS,
	MAC_OS
    }

    /**
     * Evaluated once at class load.
     */
    public static final Platform PLATFORM = platform();
    public static final boolean IS_GENERIC_UNIX = (PLATFORM == Platform.GENERIC_UNIX);
    public static final boolean IS_WINDOWS = (PLATFORM == Platform.WINDOWS);
    public static final boolean IS_MAC_OS = (PLATFORM == Platform.MAC_OS);
    /**
     * Mac OS X counts as a Unix.
     */
    public static final boolean IS_UNIX = !IS_WINDOWS;

    /**
     * True when running the Java runtime made by Apple (older Mac OS X).
     */
    public static final boolean IS_APPLE_JAVA;
    static {
	String vendor = System.getProperty("java.vendor");
	// A substring match on the vendor name; a missing java.vendor property gives false.
	IS_APPLE_JAVA = (vendor != null && vendor.indexOf("Apple") >= 0);
    }

    //------------------------------------------------------------------

    public static final VersionNumber JAVA_1_7_0 = new VersionNumber(1, 7, 0);
    public static final VersionNumber JAVA_1_8_0 = new VersionNumber(1, 8, 0);
    /**
     * Since Java 9, java.version no longer starts with "1." (e.g. "11.0.2"), so this marks where
     * the new numbering begins.
     */
    public static final VersionNumber JAVA_9_0_0 = new VersionNumber(9, 0, 0);

    /**
     * Returns the version of the Java runtime, e.g. 1.8.0 for
     * "1.8.0_292" or 17.0.2 for "17.0.2".
     *
     * @return the version or null if it cannot be parsed
     */
    public static VersionNumber javaVersionNumber() {
	return parseVersion(System.getProperty("java.version"));
    }

    /**
     * Returns the version of the operating system, e.g. 10.15.7 on a Mac
     * or 5.15.0 for a Linux kernel "5.15.0-91-generic".
     *
     * @return the version or null if it cannot be parsed
     */
    public static VersionNumber osVersionNumber() {
	return parseVersion(System.getProperty("os.version"));
    }

    /**
     * Parses the leading "N", "N.N" or "N.N.N" of specified string;
     * anything following it is ignored.
     */
    private static VersionNumber parseVersion(String s) {
	if (s == null)
	    return null;

	int end = 0;
	int dots = 0;
	int length = s.length();
	while (end < length) {
	    char c = s.charAt(end);
	    if (c == '.') {
		if (dots == 2 || end + 1 == length ||
		    !Character.isDigit(s.charAt(end + 1)))
		    break;
		++dots;
	    } else if (c < '0' || c > '9') {
		break;
	    }
	    ++end;
	}

	// An empty string or one not starting with a digit, such as "abc", gives null without calling
	// fromString.
	if (end == 0)
	    return null;
	return VersionNumber.fromString(s.substring(0, end));
    }

    //------------------------------------------------------------------

    public static File homeDir() {
	// A HOME system property, if set, takes precedence over user.home.
	String dir = System.getProperty("HOME");
	if (dir == null || dir.length() == 0)
	    dir = System.getProperty("user.home");

	// Returns null when the chosen path is not an existing directory.
	if (dir == null || ! new File(dir).isDirectory())
	    return null;

	return new File(dir);
    }

    private static File userPreferencesDir;

    /**
     * Specifies the directory where the user's preferences and personal
     * files are stored, overriding the default one.
     */
    public static synchronized void setUserPreferencesDir(File dir) {
	// A null argument clears the override, so the next call to userPreferencesDir computes the
	// platform default again.
	userPreferencesDir = dir;
    }

    /**
     * Returns the directory where the user's preferences and personal files
     * are stored. Unless specified by {@link #setUserPreferencesDir}, this
     * is:
     * <dl>
     * <dt>Windows
     * <dd><tt>%APPDATA%\ObdeLio\XMLEditor</tt>
     * <dt>Mac OS X
     * <dd><tt>$HOME/Library/Application Support/ObdeLio/XMLEditor</tt>
     * <dt>Other Unix
     * <dd><tt>$HOME/.obdelio/xmleditor</tt>
     * </dl>
     * <p>The directory is not created by this method.
     *
     * @return the directory or null if there is no home directory
     */
    public static synchronized File userPreferencesDir() {
	// The computed default is cached, but a null result is not, so it is recomputed on each call
	// until a home directory exists. Synchronization keeps this check-compute-assign sequence
	// atomic with setUserPreferencesDir.
	if (userPreferencesDir == null) {
	    File dir = null;

	    switch (PLATFORM) {
	    case WINDOWS:
		{
		    String appData = System.getenv("APPDATA");
		    if (appData != null && appData.length() > 0) {
			dir = new File(appData);
		    } else {
			File home = homeDir();
			if (home != null)
			    dir = new File(home, "Application Data");
		    }
		    // The APPDATA location and the Application Data fallback under home both receive the
		    // same ObdeLio\XMLEditor subdirectories.
		    if (dir != null)
			dir = new File(new File(dir, "ObdeLio"), "XMLEditor");
		}
		break;
	    case MAC_OS:
		{
		    File home = homeDir();
		    if (home != null)
			dir = new File(home, "Library/Application Support/ObdeLio/XMLEditor");
		}
		break;
	    default:
		{
		    File home = homeDir();
		    if (home != null)
			dir = new File(home, ".obdelio/xmleditor");
		}
	    }

	    userPreferencesDir = dir;
	}

	return userPreferencesDir;
    }

    /**
     * Returns the name of the default encoding of this platform, e.g.
     * "UTF-8" or "windows-1252".
     */
    public static String defaultEncoding() {
	return Charset.defaultCharset().name();
    }

    /**
     * Returns the canonical names of all the encodings supported by the Java
     * runtime, sorted alphabetically.
     */
    public static String[] listEncodings() {
	return Charset.availableCharsets().keySet().toArray(new String[0]);
    }

    /**
     * Searches the directories listed in environment variable PATH for an
     * executable file called <tt>appName</tt> (also <tt>appName.exe</tt> on
     * Windows).
     *
     * @return the path of the executable or null if not found
     */
    public static String findAppInPath(String appName) {
	String path = System.getenv("PATH");
	if (path == null)
	    return null;

	String[] names = IS_WINDOWS? new String[] { appName, appName + ".exe" }
	                           : new String[] { appName };

	for (String dir : path.split(File.pathSeparator)) {
	    // Empty PATH entries, as produced by "a::b" or a trailing separator, are skipped.
	    if (dir.length() == 0)
		continue;

	    // Directories are tried in PATH order and the first executable match wins. On Windows the
	    // bare name is tried before the ".exe" one.
	    for (String name : names) {
		File file = new File(dir, name);
		if (file.isFile() && file.canExecute())
		    return file.getAbsolutePath();
	    }
	}

	return null;
    }

    /**
     * Returns the full name of a conventional runtime configuration file
     * located in the home directory.
     *
     * <h3>Unix</h3>
     *
     * Returns home directory/.rcFileName
     *
     * <h3>Windows</h3>
     *
     * Returns home directory\rcFileName.ini
     *
     * @return a full file name or null if no home directory is found.
     */
    public static String rcFileName(String rcFileName) {
	final File home = homeDir();
	if (home == null)
	    return null;
	final String dir = home.getPath();

	String rc = null;

	if (IS_WINDOWS)
	    rc = dir + File.separatorChar + rcFileName + ".ini";
	else
	    rc = dir + File.separatorChar + "." + rcFileName;

	return rc;
    }

    public static String tmpFileName() {
        return tmpFileName(".tmp");
    }

    public static String tmpFileName(String suffix) {
        // The name is the current time in base 36, so two calls in the same millisecond give the
        // same name and nothing reserves the file.
        String root =  Long.toString(System.currentTimeMillis(), 36);
        String fileName = root + suffix;

        String tmpDir = tmpDir();
        if (tmpDir == null) {
            // Without a usable temporary directory the bare name is relative to the current
            // directory.
            return fileName;
        } else {
            return new File(tmpDir, fileName).getPath();
        }
    }

    public static String tmpDir() {
	String dir = null;

	if (IS_WINDOWS) {
	    // Reads environment variables TMP and TEMP.
	    dir = System.getenv("TMP");
        if (dir == null || dir.length() == 0) {
            dir = System.getenv("TEMP");
            if (dir == null || dir.length() == 0) {
                // With neither TMP nor TEMP set, the root of drive C is used.
                dir = "C:\\";
            }
        }
	} else {
	    dir = "/tmp";
	}

	// The fixed fallbacks are checked as well, so callers get null rather than a path that is not
	// a directory.
	if (! new File(dir).isDirectory())
	    dir = null;

	return dir;
    }

    public static String commandSeparator() {
	// On Windows "&&" runs the next command only if the previous one succeeded, whereas ";" under
	// /bin/sh runs it whatever the previous status.
	return IS_WINDOWS ? "&&" : ";";
    }

    public static Process shellStart(String command) throws IOException {
        return shellStart(command, null, null);
    }

    /**
     * A null environment inherits this process's environment and a null dir uses the current
     * working directory, as with Runtime.exec.
     */
    public static Process shellStart(String command, String[] environment,
				     File dir) throws IOException {
	Process process = null;

	// The whole command is wrapped in quotes and passed with /s so cmd.exe strips only those outer
	// quotes and keeps any inner ones.
	if (IS_WINDOWS)
	    process = Runtime.getRuntime().exec(new String[] {
                                                    "cmd.exe", "/s", "/c",
                                                    "\"" + command + "\""
                                                }, environment, dir);
	else
	    process = Runtime.getRuntime().exec(new String[] {
						    "/bin/sh", "-c", command
						}, environment, dir);

	return process;
    }

    public static int shellExec(String command) throws IOException,
                                InterruptedException {
        return shellExec(command, null, null, false);
    }

    public static int shellExec(String command, String[] environment,
                                File dir) throws IOException,
                                InterruptedException {
        return shellExec(command, environment, dir, false);
    }

    public static int shellExec(String command, boolean echoCommand)
                                throws IOException, InterruptedException {
        return shellExec(command, null, null, echoCommand);
    }

    public static int shellExec(String command, String[] environment,
	    		        File dir, boolean echoCommand)
				throws IOException, InterruptedException {
        // The command is printed before the process starts, so it is shown even when starting
        // fails.
        if (echoCommand)
            System.out.println(command);
        Process process = shellStart(command, environment, dir);

        InputConsumer outConsumer, errorConsumer;
	if (echoCommand) {
	    outConsumer = new InputConsumer(process.getInputStream(),
					    System.out);
	    errorConsumer = new InputConsumer(process.getErrorStream(),
					      System.err);
	} else {
	    // Without echo both streams are still read, but their content is discarded.
	    outConsumer = new InputConsumer(process.getInputStream());
	    errorConsumer = new InputConsumer(process.getErrorStream());
	}

	// Both streams are drained concurrently so a child filling one pipe buffer cannot block and
	// make waitFor hang.
	outConsumer.start();
	errorConsumer.start();

	int status = process.waitFor();

	// Joining after waitFor ensures all output has been copied before the status is returned.
	outConsumer.join();
	errorConsumer.join();

	return status;
    }

    public static int shellExec(String command, String[] iodata)
                                throws IOException, InterruptedException {
        return shellExec(command, null, null, iodata);
    }

    public static int shellExec(String command, String[] environment,
				File dir, String[] iodata)
				throws IOException, InterruptedException {
        Process process = shellStart(command, environment, dir);
        return captureOutput(process, iodata);
    }

    // Typically: iodata = new String[2].
    public static int captureOutput(Process process, String[] iodata)
                                    throws InterruptedException {
	// Output is decoded with the platform default charset when converted to strings.
	ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
	ByteArrayOutputStream byteError = new ByteArrayOutputStream();

	InputConsumer outConsumer = new InputConsumer(process.getInputStream(), byteOutput);
	InputConsumer errorConsumer = new InputConsumer(process.getErrorStream(), byteError);

	outConsumer.start();
	errorConsumer.start();

	int status = process.waitFor();

	outConsumer.join();
	errorConsumer.join();

	// iodata must hold at least two elements: standard output goes in slot 0, standard error in
	// slot 1.
	iodata[0] = byteOutput.toString();
	iodata[1] = byteError.toString();

	return status;
    }

//////////////////////////////////////////////////////////////////////

    private static class InputConsumer extends Thread
    {
	private InputStream in;
	private OutputStream out;
	/**
	 * Each consumer thread has its own 4 KB buffer.
	 */
	private byte[] bytes = new byte[1024*4];

	public InputConsumer(InputStream in) {
	    this(in, null);
	}

	public InputConsumer(InputStream in, OutputStream out) {
	    this.in = in;
	    this.out = out;
	}

	public void run() {
	    while (true) {
		// Starting at -1 makes a failed read end the loop.
		int count = -1;
		try {
		    // Reading continues until end of stream even with no output target, so the child never
		    // blocks on a full pipe.
		    count = in.read(bytes);
		} catch (IOException ex) {
		    // Treated as end of stream.
		}

		if (count < 0)
		    break;

		if (count > 0 && out != null) {
		    try {
			out.write(bytes, 0, count);
			// Flushing after each chunk makes echoed output appear as the child produces it.
			out.flush();
		    } catch (IOException ex) {
			// After a write failure the rest of the stream is still read but discarded.
			out = null;
		    }
		}
	    }
	}
    }
}
