package com.obdelio.xmleditapp.app;

// This class is about handling jar file names like 
// foo--win32-x86.jar, foo--linux.jar, foo--mac.jar, etc.

public final class OsArchUtil
{
    // e.g. "Windows XP", "Windows Vista", "SunOS", "Linux", "Mac OS X", etc.
    public static final String OS_NAME;
    // e.g. "x86"
    public static final String OS_ARCH;
    // OS_NAME and OS_ARCH separated by a newline.
    public static final String OS_NAME_ARCH;

    static
    {
        String s = System.getProperty("os.name");
        // "???" is used when the property is not set, so these constants are never null.
        OS_NAME = (s == null ? "???" : s);

        s = System.getProperty("os.arch");
        OS_ARCH = (s == null ? "???" : s);

        StringBuilder buf = new StringBuilder();
        buf.append(OS_NAME);
        buf.append('\n');
        buf.append(OS_ARCH);

        OS_NAME_ARCH = buf.toString();
    }

    // Inhibit this class.
    private OsArchUtil()
    {
    }
    
    // ---------------------------------------------------------------------

    public static boolean matchesOsArch(String jarFile)
    {
        // Uses a shared static array, so concurrent calls may overwrite each other's results. A
        // name with no OS suffix matches every platform.
        if ( ! splitOsArch(jarFile, osNameArch) )
            return true;

        String osName = osNameArch[0];
        String osArch = osNameArch[1];

        // The OS name is a case-insensitive prefix match, so "win" matches "Windows XP". The arch,
        // if given, must match exactly, ignoring case.
        return OS_NAME.regionMatches(true, 0, osName, 0, osName.length()) && 
            (osArch == null || osArch.equalsIgnoreCase(OS_ARCH));
    }

    private static String[] osNameArch = new String[2];

    public static boolean splitOsArch(String jarFile, String[] osNameArch)
    {
        if ( ! jarFile.endsWith(".jar") )
            return false;

        // Two consecutive hyphens mark the start of the OS name, possibly
        // followed by a hyphen and the arch.

        int dash = jarFile.indexOf("--");
        int jarFileLen;

        // Requires "--" not at the start and at least one character between it and ".jar". For
        // example, "foo--.jar" is rejected, and on rejection both outputs are set to null.
        if ( dash <= 0 || (dash+2) >= ((jarFileLen = jarFile.length()) - 4) )
        {
            osNameArch[0] = osNameArch[1] = null;
            return false;
        }

        String osName;
        String osArch;

        int dash2 = jarFile.indexOf('-', dash+2);

        // A hyphen right after "--" is not taken as the arch separator. In "foo--win32-.jar" the
        // arch part is empty, so it becomes null.
        if ( dash2 > (dash+2) )
        {
            // foo--win32-x86.jar

            osName = jarFile.substring(dash+2, dash2); // "win32"
            osArch = jarFile.substring(dash2+1, jarFileLen-4); // "x86"

            if ( osArch.length() == 0 )
                osArch = null;
        }
        else
        {
            // foo--win32.jar

            osName = jarFile.substring(dash+2, jarFileLen-4); // "win32"
            osArch = null;
        }

        osNameArch[0] = osName;
        osNameArch[1] = osArch;

        return true;
    }
}
