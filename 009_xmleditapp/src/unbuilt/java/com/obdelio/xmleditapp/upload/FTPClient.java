/*
 * Wraps the enterprisedt FTP client, turning its IOException and its own FTPException into this
 * package's FTPException. The constructor connects, logs in and selects binary transfers, so the
 * other methods work on that open session until quit. Path names pass through escape and unescape,
 * which currently return them unchanged. dirDetails turns a detailed listing into DirEntry
 * records, parsing Unix-style lines first and DOS-style lines only when no Unix entry was found.
 */
package com.obdelio.xmleditapp.upload;

import com.enterprisedt.net.ftp.FTPTransferType;
import com.obdelio.xmledit.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class FTPClient {
    private com.enterprisedt.net.ftp.FTPClient impl;

    /**
     * One parsed listing entry; lastModified is milliseconds since the epoch, or 0 when the date
     * could not be parsed, and DOS directories get length 0.
     */
    public static final class DirEntry { 
	public String name;
	public boolean isDirectory;
	public long length;
	public long lastModified; 

	public DirEntry(
	    String name, boolean isDirectory, long length, long lastModified)
	{
	    this.name = name;
	    this.isDirectory = isDirectory;
	    this.length = length;
	    this.lastModified = lastModified;
	}
    }

    /**
     * Locale.US keeps English month names and AM/PM markers parseable under any default locale;
     * unixFormat1 is for lines showing a year, unixFormat2 for lines showing a time.
     */
    private static final SimpleDateFormat unixFormat1 =
	new SimpleDateFormat("MMM dd yyyy", Locale.US); // Nov 02 2005
    private static final SimpleDateFormat unixFormat2 =
	new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US); // Nov 02 2005 14:22
    private static final SimpleDateFormat dosFormat =
	new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.US); // 10-07-06 02:21PM

    public FTPClient(String host)
	throws FTPException
    {
	this(host, -1, null, null);
    }

    public FTPClient(String host, int port)
	throws FTPException
    {
	this(host, port, null, null);
    }

    /**
     * A negative port selects 21 and a null user selects anonymous; only the anonymous user gets a
     * default password, so a named user with a null password skips the password step.
     */
    public FTPClient(String host, int port, String user, String password)
	throws FTPException
    {
	if (port < 0) {
	    port = /*IANA default*/21;
	}
        if (user == null) {
            user = "anonymous";
        }

	if (password == null && "anonymous".equals(user)) {
	    password = URLUtil.getAnonymousFTPPassword();
	}

	try {
	    impl = new com.enterprisedt.net.ftp.FTPClient(
		host, port, /*logstream*/null, /*timeout in ms*/0);
	    impl.user(user);
	    if (password != null) {
		impl.password(password);
	    }
	    // Binary mode sends file bytes unchanged, whereas FTP ASCII mode may rewrite line ends.
	    impl.setType(FTPTransferType.BINARY);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void quit()
	throws FTPException
    {
	try {
	    impl.quit();
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    /**
     * Returns the server's current directory after passing it through unescape.
     */
    public String pwd() 
	throws FTPException
    {
	String p;
	try {
	    p = impl.pwd();
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}

	return unescape(p);
    }

    // Path names are currently sent unchanged.
    private String escape(String pathname) {
        return pathname;
    }

    // Path names are currently received unchanged.
    private String unescape(String pathname) {
        return pathname;
    }

    public String[] dir()
	throws FTPException
    {
	String[] entries;
	try {
	    entries = impl.dir();
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}

	for (int i = 0; i < entries.length; ++i) {
	    entries[i] = unescape(entries[i]);
	}

	return entries;
    }

    public String[] dir(String pathname)
        throws FTPException
    {
        return dir(pathname, false);
    }

    /**
     * details asks for the long listing format that dirDetails parses; each returned line goes
     * through unescape.
     */
    public String[] dir(String pathname, boolean details)
	throws FTPException
    {
	pathname = escape(pathname);

	String[] entries;
	try {
	    entries = impl.dir(pathname, details);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}

	for (int i = 0; i < entries.length; ++i) {
	    entries[i] = unescape(entries[i]);
	}

	return entries;
    }

    public DirEntry[] dirDetails(String pathname)
	throws FTPException
    {
	ArrayList entriesList = new ArrayList();
	// Fills in the year for Unix lines that show a time of day instead of a year.
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	boolean unixFormat = false;
	
	String[] lines = dir(pathname, true);
	for (int i = 0; i < lines.length; ++i) {
	    String line = lines[i].trim();

	    // FIRST, try Unix style.
	    // "-rw-rw----"  "1" "1066"  "1061"  "  25133" "Oct 24"  "2005"  
	    // "appdeploy-info.xml"

	    String[] fields = getUnixFields(line);
	    // A Unix line needs nine fields: permissions, link count, owner, group, size, month, day,
	    // year or time, and name. The "." and ".." entries are dropped, and a non-numeric size
	    // skips the line.
	    if (fields.length >= 9) {
		String perm = fields[0];
		String size = fields[4];
		String month = fields[5];
		String day = fields[6];
		String yearOrTime = fields[7];
		String name = fields[8];

		if (!".".equals(name) && !"..".equals(name)) {
		    long length = 0;
		    try {
			length = Long.parseLong(size);
		    } catch (NumberFormatException e) {
			length = -1;
		    }
			
		    if (length >= 0) {
			// 1. Try Nov 02 2005 as format.
			StringBuffer date_sb = new StringBuffer();
			date_sb.append(month);
			date_sb.append(' ');
			date_sb.append(day);
			date_sb.append(' ');
			date_sb.append(yearOrTime);
			String dateStr = date_sb.toString();

			// A line showing a time fails unixFormat1 and is retried as "month day currentYear
			// time" with unixFormat2; if both fail, lastModified falls back to 0.
			long lastModified = -1;
			try {
			    lastModified = unixFormat1.parse(dateStr).getTime();
			} catch (ParseException e) {
			    // Ignored.
			}

			// 2. Try Nov 02 14:22 as format.
			if (lastModified < 0) {
			    date_sb = new StringBuffer();
			    date_sb.append(month);
			    date_sb.append(' ');
			    date_sb.append(day);
			    date_sb.append(' ');
			    date_sb.append(currentYear);
			    date_sb.append(' ');
			    date_sb.append(yearOrTime);
			    dateStr = date_sb.toString();

			    try {
				lastModified = 
				    unixFormat2.parse(dateStr).getTime();
			    } catch (ParseException e) {
				// Ignored.
			    }
			}

			// Give up.
			if (lastModified < 0) {
			    lastModified = 0;
			}

			// Only a leading "d" in the permissions marks a directory, so symbolic links count as
			// non-directories.
			boolean isDirectory = perm.startsWith("d");
			
			entriesList.add(
			    new DirEntry(
				name, isDirectory, length, lastModified));
			// Set only when an entry was added, so a listing in which no line parses as Unix falls
			// through to DOS parsing.
			unixFormat = true;
		    }
		}
	    }	
	}

	// DOS lines give date, time, "<DIR>" or a size, and name; "<DIR>" yields a directory of length
	// 0, a non-numeric size skips the line, and an unparseable date leaves lastModified at 0.
	if (!unixFormat) {
	    // SECOND, try DOS style
	    // "10-07-06" "02:21PM" "<DIR>"          "Body"
	    for (int i = 0; i < lines.length; ++i) {
		String line = lines[i].trim();

		String[] fields = getDOSFields(line);
		if (fields.length >= 4) {
		    String date = fields[0];
		    String time = fields[1];
		    String sizeOrDir = fields[2];
		    String name = fields[3];

		    boolean isDirectory = true;
		    long length = 0;

		    if (!"<DIR>".equals(sizeOrDir)) {
			try {
			    length = Long.parseLong(sizeOrDir);
			} catch (NumberFormatException e) {
			    length = -1;
			}

			if (length < 0) {
			    continue;
			}
			isDirectory = false;
		    }

		    // Try 10-07-06 02:21PM as format.
		    long lastModified = 0;

		    StringBuffer date_sb = new StringBuffer();
		    date_sb.append(date);
		    date_sb.append(' ');
		    date_sb.append(time);
		    String dateStr = date_sb.toString();
		    
		    try {
			lastModified = dosFormat.parse(dateStr).getTime();
		    } catch (ParseException e) {
			// Ignored.
		    }
			
		    entriesList.add(
			new DirEntry(
			    name, isDirectory, length, lastModified));
		}
	    }
	}

	DirEntry[] entries = new DirEntry[entriesList.size()];
	return (DirEntry[]) entriesList.toArray(entries);
    }

    /**
     * Takes eight whitespace-separated tokens, then switches the tokenizer's delimiter to newline
     * so the ninth field is the rest of the line, keeping spaces inside names. For a symbolic link
     * (permissions starting with "l") the "-> target" part is cut before trimming. The array is
     * shrunk to the fields found, so a short line gives fewer than nine.
     */
    private static final String[] getUnixFields(String line) {
	String[] fields = new String[9];
	int n = 0;

	StringTokenizer tt = new StringTokenizer(line);
	while (tt.hasMoreTokens()) {
	    String f;

	    if (n < 8) {
		f = tt.nextToken();
	    } else {
		f = tt.nextToken("\n");
		if (fields[/*perm*/0].startsWith("l")) {
		    // Symbolic link: strip the "-> target" part.
		    int i = f.indexOf("->");
		    if (i > 0) {
			f = f.substring(0, i);
		    }
		}
		f = f.trim();
	    }

	    fields[n++] = f;

	    if (n == 9) {
		break;
	    }
	}

	if (fields.length != n) {
	    String[] new_fields = new String[n];
	    System.arraycopy(fields, 0, new_fields, 0, n);
	    fields = new_fields;
	}

	return fields;
    }

    /**
     * Same scheme as getUnixFields with four fields: three tokens, then the rest of the line as
     * the name, so names containing spaces survive.
     */
    private static final String[] getDOSFields(String line) {
	String[] fields = new String[4];
	int n = 0;

	StringTokenizer tt = new StringTokenizer(line);
	while (tt.hasMoreTokens()) {
	    String f;

	    if (n < 3) {
		f = tt.nextToken();
	    } else {
		f = tt.nextToken("\n").trim();
	    }

	    fields[n++] = f;

	    if (n == 4) {
		break;
	    }
	}

	if (fields.length != n) {
	    String[] new_fields = new String[n];
	    System.arraycopy(fields, 0, new_fields, 0, n);
	    fields = new_fields;
	}
	    
	return fields;
    }

    /**
     * Each operation from here on escapes its path arguments, delegates to the wrapped client and
     * rethrows either failure type as FTPException.
     */
    public void chdir(String path) 
	throws FTPException
    {
	path = escape(path);
	try {
	    impl.chdir(path);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void mkdir(String path) 
	throws FTPException
    {
	path = escape(path);
	try {
	    impl.mkdir(path);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void rmdir(String path) 
	throws FTPException
    {
	path = escape(path);
	try {
	    impl.rmdir(path); 
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void put(InputStream inpstr, String path) 
	throws FTPException
    {
	path = escape(path);
	try {
	    impl.put(inpstr, path);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void delete(String path) 
	throws FTPException
    {
	path = escape(path);
	try {
	    impl.delete(path);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }

    public void rename(String oldName, String newName) 
	throws FTPException
    {
	oldName = escape(oldName);
	newName = escape(newName);
	try {
	    impl.rename(oldName, newName);
	} catch (IOException e) {
	    throw new FTPException(e);
	} catch (com.enterprisedt.net.ftp.FTPException e) {
	    throw new FTPException(e);
	}
    }
}
