package com.obdelio.xmledit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Platform-specific utility functions.<p>
 */
public final class PlatformUtil
{
    private static final int platform() {
	// Only Windows uses ';' as path separator, which avoids parsing os.name there.
	if (File.pathSeparatorChar == ';')
	    return WINDOWS;
	else {
	    String osName = System.getProperty("os.name");
	    if (osName != null && osName.toLowerCase().indexOf("mac") >= 0)
		return MAC_OS;
	    else
		return GENERIC_UNIX;
	}
    }

    //------------------------------------------------------------------

    public static final int GENERIC_UNIX = 1;
    public static final int WINDOWS = 2;
    public static final int MAC_OS = 3;

    /**
     * Evaluated once at class load; the constants above must precede it so platform() can return
     * their values.
     */
    public static final int PLATFORM = platform();
    public static final boolean IS_GENERIC_UNIX = (PLATFORM == GENERIC_UNIX);
    public static final boolean IS_WINDOWS = (PLATFORM == WINDOWS);
    public static final boolean IS_MAC_OS = (PLATFORM == MAC_OS);

    //------------------------------------------------------------------

    public static String homeDir() {
	// A HOME system property, if set, takes precedence over user.home.
	String dir = System.getProperty("HOME");
	if (dir == null || dir.length() == 0)
	    dir = System.getProperty("user.home");

	// Returns null when the chosen path is not an existing directory.
	if (! new File(dir).isDirectory())
	    dir = null;

	return dir;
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
	final String dir = homeDir();
	if (dir == null)
	    return null;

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
	    // Reads Java system properties named TMP and TEMP, not environment variables.
	    dir = System.getProperty("TMP");
        if (dir == null || dir.length() == 0) {
            dir = System.getProperty("TEMP");
            if (dir == null || dir.length() == 0) {
                dir = "C:\\";
            }
        }
	} else {
	    dir = "/tmp";
	}

	if (! new File(dir).isDirectory())
	    dir = null;

	return dir;
    }

    public static String commandSeparator() {
	return IS_WINDOWS ? "&&" : ";";
    }

    public static Process shellStart(String command) throws IOException {
        return shellStart(command, null, null);
    }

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
