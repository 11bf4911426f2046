/*
 * Holds one fixed username and password along with optional host, port, prompt and scheme filters.
 * getPasswordAuthentication returns the credentials only when every set filter agrees with the
 * request reported by the attached ModularAuthenticator, so that authenticator must be set before
 * use whenever any filter is set. The module can be built directly or from a base-64 string of six
 * newline-separated UTF-8 fields. encodeCredentials produces that string, and main prints it from
 * command-line arguments.
 */
package com.obdelio.netutil;

import com.obdelio.util.Base64;
import com.obdelio.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
 * A trivial implementation of AuthenticatorModule.
 */
public class SimpleAuthenticatorModule implements AuthenticatorModule {
	public final String host;
	public final int port;
	public final String prompt;
	public final String scheme;
	public final String username;
	/**
	 * The second constructor stores the caller's array itself.
	 */
	public final char[] password;

	private ModularAuthenticator authenticator;

	/**
	 * Fields are read in the order host, port, prompt, scheme, username, password. An empty host,
	 * prompt or scheme becomes null, which means no filter. Username and password must be
	 * non-empty.
	 */
	public SimpleAuthenticatorModule(String encodedCredentials)
		throws IllegalArgumentException
	{
		byte[] b = Base64.decode(encodedCredentials);
		if (b == null) {
			throw new IllegalArgumentException("cannot decode base-64 " +
							"data '" + encodedCredentials + "'");
		}

		String s = null;
		try {
			s = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Never happens, encoding is UTF-8!
			throw new IllegalArgumentException(e);
		}

		String[] STRINGS = StringUtil.split(s, '\n');
		if (STRINGS.length != 6) {
			throw new IllegalArgumentException("expected '" + s +
				"' to contain 6 fields:" +
				" host, port, prompt, scheme, username and password");
		}

		String host = STRINGS[0];
		if (host != null && host.length() == 0) {
			// Just in case.
			host = null;
		}

		// -1 means no port filter. A non-empty field must parse to a value from 1 to 65535, and
		// anything else, including text that fails to parse, throws.
		int port = -1;
		if (STRINGS[1].length() > 0) {
			try {
				port = Integer.parseInt(STRINGS[1]);
			} catch (NumberFormatException e) {
			}

			if (port <= 0 || port > 65535) {
				throw new IllegalArgumentException("'" + STRINGS[1] +
								 "' invalid port field");
			}
		}

		String prompt = STRINGS[2];
		if (prompt != null && prompt.length() == 0) {
			// Just in case.
			prompt = null;
		}

		String scheme = STRINGS[3];
		if (scheme != null && scheme.length() == 0) {
			// Just in case.
			scheme = null;
		}

		String username = STRINGS[4];
		if (username.length() == 0) {
			throw new IllegalArgumentException("field username cannot be empty");
		}

		String password = STRINGS[5];
		if (password.length() == 0) {
			throw new IllegalArgumentException("field password cannot be empty");
		}

		this.host = host;
		this.port = port;
		this.prompt = prompt;
		this.scheme = scheme;
		this.username = username;
		this.password = password.toCharArray();
	}

	/**
	 * Empty strings are turned into null here just as in the decoding constructor, but the port,
	 * username and password are not checked.
	 */
	public SimpleAuthenticatorModule(String host, int port, String prompt,
					String scheme, String username, char[] password)
	{
		if (host != null && host.length() == 0) {
			host = null;
		}

		if (prompt != null && prompt.length() == 0) {
			prompt = null;
		}

		if (scheme != null && scheme.length() == 0) {
			scheme = null;
		}

		this.host = host;
		this.port = port;
		this.prompt = prompt;
		this.scheme = scheme;
		this.username = username;
		this.password = password;
	}

	// Implementation of AuthenticatorModule.

	public void setModularAuthenticator(ModularAuthenticator authenticator)
	{
		this.authenticator = authenticator;
	}

	public ModularAuthenticator getModularAuthenticator()
	{
		return authenticator;
	}

	public void clearCredentials()
	{
		// Can't do much about username & password, they're final 
		// fields...
	}

	/**
	 * Each set filter is compared with the matching request value. A value the authenticator does
	 * not report, meaning null or a port of 0 or less, does not reject the request. For example, a
	 * port filter of 3128 rejects a request on 8080 but accepts one that reports no port.
	 */
	public PasswordAuthentication getPasswordAuthentication()
	{
		if (host != null) {
			// When no requesting host name is available, the requesting site's IP address text is
			// compared instead, ignoring case.
			String h = authenticator.requestingHost();
			if (h == null) {
				InetAddress address = authenticator.requestingSite();
				if (address != null) {
					h = address.getHostAddress();
				}
			}

			if (h != null && !host.equalsIgnoreCase(h)) {
				return null;
			}
		}

		if (port > 0) {
			int p = authenticator.requestingPort();
			if (p > 0 && port != p) {
				return null;
			}
		}

		if (prompt != null) {
			String s = authenticator.requestingPrompt();
			if (s != null && !prompt.equalsIgnoreCase(s)) {
				return null;
			}
		}

		if (scheme != null) {
			String s = authenticator.requestingScheme();
			if (s != null && !scheme.equalsIgnoreCase(s)) {
				return null;
			}
		}

		return new PasswordAuthentication(username, password);
	}

	/**
	 * Inverse of the decoding constructor: a null host, prompt or scheme and a port of 0 or less
	 * become empty fields. For example, ("h", -1, null, null, "u", "pw") joins to "h\n\n\n\nu\npw"
	 * before base-64 encoding, and the encoded result is trimmed.
	 */
	public static String encodeCredentials(String host, int port, String prompt,
						String scheme, String username,
						char[] password)
	{
		if (host == null) {
			host = "";
		}

		String p = "";
		if (port > 0) {
			p = Integer.toString(port);
		}

		if (prompt == null) {
			prompt = "";
		}

		if (scheme == null) {
			scheme = "";
		}

		String s = StringUtil.join('\n', new String[] {
			host, p, prompt, scheme, username, new String(password)
		});

		String encoded = null;
		try {
			encoded = Base64.encode(s.getBytes("UTF-8")).trim();
		} catch (UnsupportedEncodingException e) {
			// Never happens, encoding is UTF-8.
			e.printStackTrace();
		}

		return encoded;
	}

	public static void main(String[] args) throws Exception
	{
		boolean usage = false;

		String username = null;
		char[] password = null;
		String host = "";
		int port = -1;
		String prompt = "";
		String scheme = "";

		// The cases deliberately fall through, so five arguments set the scheme, then the prompt,
		// then host[:port], then the username and password. A value of "-" means unset.
		switch (args.length) {
		    case 5:
			scheme = args[4];
			if ("-".equals(scheme)) {
				// No scheme specified.
				scheme = null;
			}

		    case 4:
			prompt = args[3];
			if ("-".equals(prompt)) {
				// No prompt specified.
				prompt = null;
			}

		    case 3:
			host = args[2];
			// The port is split off at the last colon. For example, "proxy:8080" gives host
			// "proxy" and port 8080, while "proxy:99999" or a non-numeric port triggers the usage
			// message. An empty or "-" port leaves -1.
			int i = host.lastIndexOf(':');
			if (i >= 0) {
				String s = host.substring(i + 1);
				host = host.substring(0, i);

				if (s.length() > 0 && !"-".equals(s)) {
					try {
						port = Integer.parseInt(s);
					} catch (NumberFormatException e) {
					}

					if (port <= 0 || port > 65535) {
						usage = true;
					}
				}
			}
			if ("-".equals(host)) {
				// No host specified.
				host = null;
			}

		    case 2:
			username = args[0];
			password = args[1].toCharArray();
			break;

		    default:
			usage = true;
		}

		// Reached with fewer than two arguments, more than five, or an invalid port, and exits
		// with status 1.
		if (usage) {
			System.err.println(
				"usage: java com.obdelio.netutil.SimpleAuthenticatorModule " +
				"username password [host[:port]? [prompt [scheme]?]?]? ");
			System.exit(1);
		}

		String s = encodeCredentials(
			host, port, prompt, scheme, username, password);

		System.out.println(s);
	}
}
