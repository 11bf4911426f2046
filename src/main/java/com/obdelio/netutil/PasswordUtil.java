package com.obdelio.netutil;

import com.obdelio.util.Base16;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Helpers related to user names and to the passwords stored in preferences
 * and settings files.
 */
public final class PasswordUtil {
    private PasswordUtil() {}

    /**
     * Escapes a password so that it may be stored in a one-line field of a
     * preferences or settings file: the hexadecimal form of its UTF-8 bytes.
     *
     * @see #unescapePassword
     */
    public static String escapePassword(String password) {
        // Example: "pé" has the UTF-8 bytes 70 C3 A9, stored as six hex digits.
        return Base16.encode(password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses {@link #escapePassword}. Returns <code>null</code> if
     * <tt>escaped</tt> is not an escaped password.
     */
    public static String unescapePassword(String escaped) {
        // A null result from Base16.decode marks text that is not hex.
        byte[] bytes = Base16.decode(escaped);
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns the name of the user running this program, 
     * or <code>null</code> if it is not known.
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Returns a string identifying the user running this program, for
     * example as the owner of a lock: "<i>user</i>@<i>host</i>", or just
     * "<i>user</i>" when the name of the host is not known.
     */
    public static String getUserIdentifier() {
        String user = getUserName();
        // A name that is null or only whitespace becomes "anonymous"; otherwise the trimmed name
        // is used.
        if (user == null || (user = user.trim()).length() == 0) {
            user = "anonymous";
        }

        try {
            return user + "@" + InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return user;
        }
    }
}
