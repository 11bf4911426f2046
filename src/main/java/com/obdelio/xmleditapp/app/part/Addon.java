/*
 * Describes one installable add-on (category, name, version, dependency names, platform
 * constraints and descriptive HTML) and converts it to an XML spec form or to an XHTML page. The
 * nested Loader is a SAX handler that parses those specs back into Addon objects, either from one
 * spec file or URL, from a zip file with a single top-level directory, or by scanning a directory
 * for such zips and unzipped add-on directories. Identity and ordering come from compareTo:
 * category ordinal, then case-insensitive name, then version, then the xxeVersion requirement.
 * equals and hashCode follow that identity, so loadAll can drop duplicates through a HashSet. A
 * Loader keeps per-parse state in fields, so one instance must run one parse at a time.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xmleditapp.app.ScanFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Instances are mutable plain holders; Loader fills the fields during parsing and the caller may
 * later set location, specFileName and flags. Two add-ons at different locations but with the same
 * category, name and versions are equal.
 */
public final 
class Addon implements Comparable<Addon>
{
    /**
     * The declaration order matters: compareTo sorts add-ons by the ordinal of their category, so
     * reordering constants changes sort order. UNKNOWN means no category element has been parsed
     * yet.
     */
    public enum Category {
	UNKNOWN, TRANSLATION, DICTIONARY, CONFIGURATION,
	FO_PROCESSOR_PLUGIN, IMAGE_TOOLKIT_PLUGIN, SPELL_CHECKER_PLUGIN,
	VIRTUAL_DRIVE_PLUGIN, OTHER;

	/**
	 * Returns a localized label looked up through Msg for display in toXHTML; UNKNOWN falls to the
	 * default branch.
	 */
	public String toString() {
	    switch (this) {
	    case TRANSLATION:
		return Msg.msg("addon.translation");
	    case DICTIONARY:
		return Msg.msg("addon.dictionary");
	    case CONFIGURATION:
		return Msg.msg("addon.configuration");
	    case FO_PROCESSOR_PLUGIN:
		return Msg.msg("addon.foProcessorPlugin");
	    case IMAGE_TOOLKIT_PLUGIN:
		return Msg.msg("addon.imageToolkitPlugin");
	    case SPELL_CHECKER_PLUGIN:
		return Msg.msg("addon.spellCheckerPlugin");
	    case VIRTUAL_DRIVE_PLUGIN:
		return Msg.msg("addon.virtualDrivePlugin");
	    case OTHER:
		return Msg.msg("addon.otherCategory");
	    default:
		// Never reached.
		return "???";
	    }
	}

	/**
	 * Gives the element local name written by toXML, the same names that Loader.startElement
	 * recognizes. UNKNOWN yields null, which is why toXML writes the category only when it is not
	 * UNKNOWN.
	 */
	private String toTag() {
	    switch (this) {
	    case TRANSLATION:
		return "translation";
	    case DICTIONARY:
		return "dictionary";
	    case CONFIGURATION:
		return "configuration";
	    case FO_PROCESSOR_PLUGIN:
		return "foProcessorPlugin";
	    case IMAGE_TOOLKIT_PLUGIN:
		return "imageToolkitPlugin";
	    case SPELL_CHECKER_PLUGIN:
		return "spellCheckerPlugin";
	    case VIRTUAL_DRIVE_PLUGIN:
		return "virtualDrivePlugin";
	    case OTHER:
		return "otherCategory";
	    default:
		return null;
	    }
	}
    }

    /**
     * Loader creates only WINDOWS, UNIX, MAC, GENERIC_UNIX and OTHER; ANY has neither a label nor
     * a tag of its own.
     */
    public enum PlatformType {
	ANY, WINDOWS, UNIX, MAC, GENERIC_UNIX, OTHER;

	public String toString() {
	    switch (this) {
	    case WINDOWS:
		return Msg.msg("addon.windows");
	    case UNIX:
		return Msg.msg("addon.unix");
	    case MAC:
		return Msg.msg("addon.mac");
	    case GENERIC_UNIX:
		return Msg.msg("addon.genericUnix");
	    case OTHER:
		return Msg.msg("addon.otherPlatform");
	    default:
		// Never reached.
		return "???";
	    }
	}

	private String toTag() {
	    switch (this) {
	    case WINDOWS:
		return "windows";
	    case UNIX:
		return "unix";
	    case MAC:
		return "mac";
	    case GENERIC_UNIX:
		return "genericUnix";
	    case OTHER:
		return "otherPlatform";
	    default:
		return null;
	    }
	}
    }

    /**
     * One entry of the platforms list of an add-on, with an optional shell script run after
     * installation on that platform.
     */
    public static final 
    class Platform
    {
	/**
	 * Loader sets name, regexp and pattern only for OTHER platforms; the other types carry just
	 * the type.
	 */
	public Platform(PlatformType type) {
	    this.type = type;
	}

	public PlatformType type;
	public String name;
	// Meaningful only when type==OTHER and name!=null.
	public boolean regexp;
	// Meaningful only when type==OTHER, name!=null and regexp==true.
	public Pattern pattern;
	// Non-null only when non-empty.
	public String postInstallShell;

	/**
	 * Tests whether the running JVM is on this platform. The named types use SystemUtil flags;
	 * OTHER compares the os.name property either case-insensitively as a whole string or by regexp
	 * find(), which matches a substring. For example, name "win" with regexp true matches os.name
	 * "Windows 10", while without regexp it would need os.name to equal "win" ignoring case. ANY
	 * hits the default branch and yields false.
	 */
	public boolean match() {
	    boolean matched = false;

	    switch (type) {
	    case WINDOWS:
		matched = SystemUtil.IS_WINDOWS;
		break;
	    case UNIX:
		matched = SystemUtil.IS_UNIX;
		break;
	    case MAC:
		matched = SystemUtil.IS_MAC_OS;
		break;
	    case GENERIC_UNIX:
		matched = SystemUtil.IS_GENERIC_UNIX;
		break;
	    case OTHER:
	    {
		// The property may be absent; the platform then does not match.
		String osName = System.getProperty("os.name");
		if (osName != null) {
		    if (regexp) {
			// pattern was compiled with CASE_INSENSITIVE by Loader, so letter case of os.name does
			// not matter here either.
			matched = pattern.matcher(osName).find();
		    } else {
			matched = osName.equalsIgnoreCase(name);
		    }
		}
	    }
	    break;
	    default:
		break;
	    }

	    return matched;
	}
    }

    /**
     * Left at UNKNOWN until the spec provides a category; Loader rejects an add-on still UNKNOWN
     * at its end tag.
     */
    public Category category = Category.UNKNOWN;
    public String otherCategory; // meaningful only when category==OTHER.
    public String name; // never empty when non-null.
    /**
     * Required by Loader, which fails the spec when the version element is missing or unparsable.
     */
    public VersionNumber version;

    // Non-null, when non-empty. Never empty when non-null.
    public String[] requires;
    // Non-null, when non-empty. Never empty when non-null.
    public String[] excludes;

    // Non-null only when non-empty. HTML when non-empty.
    public String author;
    // null when information is not available.
    public Date date;

    // Non-null only when non-empty. HTML when non-empty.
    public String abstract_;
    // Non-null only when non-empty. HTML when non-empty.
    public String documentation;

    // xxeVersionPlus is true when the version was followed by a '+'.
    public VersionNumber xxeVersion;
    public boolean xxeVersionPlus;

    /**
     * Null when the spec has no platforms element; Loader never stores an empty array because it
     * rejects an empty platforms element.
     */
    public Platform[] platforms;

    // Base name of the .xxe_addon spec file which has been loaded.
    public String specFileName;

    // --------------------------------------------------------------------

    // URL of the .zip file or of the unzipped add-on directory.
    public URL location;

    /**
     * Bit values 1, 2, 4 up to 512, meant to be OR-ed into the flags field; nothing in this class
     * sets or reads them.
     */
    public static final int FLAG_USER_INSTALL  = 1<<0;
    public static final int FLAG_SYSTEM_INSTALL  = 1<<1;
    public static final int FLAG_CANNOT_REMOVE = 1<<2;
    public static final int FLAG_IS_UPGRADE    = 1<<3;
    public static final int FLAG_CANNOT_UPGRADE = 1<<4;
    public static final int FLAG_IS_SYMLINK    = 1<<5;
    public static final int FLAG_IS_OBSOLETE   = 1<<6;
    public static final int FLAG_IS_STOCK_CONFIG = 1<<7;
    public static final int FLAG_REMOVE        = 1<<8;
    public static final int FLAG_ADD           = 1<<9;
    public int flags;

    // --------------------------------------------------------------------

    public int hashCode() {
        // Mixes the same fields that compareTo uses, with the name lower-cased so that "Foo" and
        // "foo" hash alike, matching the case-insensitive comparison. The plus flag flips the
        // lowest bit, so "5.0" and "5.0+" usually hash differently. Location, author, dates and
        // flags are ignored.
        int h = category.hashCode();
        
        if (name != null) {
            h ^= name.toLowerCase().hashCode();
        }
        
        if (version != null) {
            h ^= version.hashCode();
        }
        
        if (xxeVersion != null) {
            h ^= xxeVersion.hashCode();
            if (xxeVersionPlus) {
                h ^= 1;
            }
        }

        return h;
    }
    
    /**
     * Delegates to compareTo, so equality means same category, same name ignoring case, equal
     * version and equal xxeVersion with the same plus flag.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Addon) {
            return compareTo((Addon) obj) == 0;
        }

        return false;
    }
    
    /**
     * Category is compared by ordinal difference; for example TRANSLATION (ordinal 1) sorts before
     * DICTIONARY (ordinal 2) because 1 - 2 is negative.
     */
    public int compareTo(Addon other) {
        int res = category == other.category
            ? 0 : category.ordinal() - other.category.ordinal();
        
        if (res == 0) {
            // A missing name compares as the empty string, so it sorts before any named add-on of
            // the same category.
            String addonName = name == null ?  "" : name.toLowerCase();
            String otherName = other.name == null ? "" : other.name.toLowerCase();
            res = addonName.equals(otherName) ? 0 : addonName.compareTo(otherName);
        }
                
        if (res == 0) {
            // Only when the add-on versions are equal does the xxeVersion requirement act as a
            // tie-breaker.
            if (ObjectUtil.equals(version, other.version)) {
                if (ObjectUtil.equals(xxeVersion, other.xxeVersion) &&
                    xxeVersionPlus == other.xxeVersionPlus) {
                    res = 0;
                } else {
                    VersionNumber left;
                    int leftPlus;
                    // A missing xxeVersion stands for the minimum version with a plus, that is
                    // "any version and up". For example, xxeVersion 5.0 against 5.0+ compares
                    // equal versions, then leftPlus 0 minus rightPlus 1 gives -1, so the plain
                    // requirement sorts first.
                    if (xxeVersion == null) {
                        left = VersionNumber.MIN_VERSION_NUMBER;
                        leftPlus = 1;
                    } else {
                        left = xxeVersion;
                        leftPlus = xxeVersionPlus ? 1 : 0;
                    }
                    VersionNumber right;
                    int rightPlus;
                    if (other.xxeVersion == null) {
                        right = VersionNumber.MIN_VERSION_NUMBER;
                        rightPlus = 1;
                    } else {
                        right = other.xxeVersion;
                        rightPlus = other.xxeVersionPlus ? 1 : 0;
                    }
                    
                    res = left.compareTo(right);
                    if (res == 0) {
                        res = leftPlus - rightPlus;
                    }
                }
            } else {
                // Versions differ: a missing version counts as the minimum, so it sorts before any
                // real version.
                VersionNumber left = version == null
                    ? VersionNumber.MIN_VERSION_NUMBER : version;
                VersionNumber right = other.version == null
                    ? VersionNumber.MIN_VERSION_NUMBER : other.version;
                res = left.compareTo(right);
            }
        }

        return res;
    }

    /**
     * Identity without versions: same category and same name ignoring case. For example "Foo" 1.0
     * and "foo" 2.0 are the same add-on here, while equals would say they differ.
     */
    public boolean isSameAddonAs(Addon other) {
        if (category != other.category) {
            return false;
        }

        String addonName = name == null ?  "" : name.toLowerCase();
        String otherName = other.name == null ? "" : other.name.toLowerCase();
        return addonName.equals(otherName);
    }

    /**
     * Any author text containing "obdelio", in any letter case, marks the add-on as not
     * user-contributed. A missing author counts as user-contributed.
     */
    public boolean isUserContributed() {
	return author == null ||
	    (author.toLowerCase().indexOf("obdelio") < 0);	 
    }

    // --------------------------------------------------------------------

    private static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
    static {
        // The pattern prints a literal 'Z' after the day, so the formatter must run in GMT;
        // otherwise a date near midnight could print the neighbouring day in a local time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Gives the full XML element with namespace declarations, which makes the text usable as a
     * standalone document.
     */
    public String toString() {
	return toXML();
    }

    /**
     * Uses the declaring form without a base URL, so any location is written as an absolute URL.
     */
    public String toXML() {
	StringBuilder buf = new StringBuilder();

	toXML(true, buf);
	return buf.toString();
    }

    // Append this Addon as an <a:addon> element to buf.
    public void toXML(boolean declareNamespaces, StringBuilder buf) {
	toXML(declareNamespaces, null, buf);
    }

    /**
     * Writes children in a fixed order: category, name, version, requires, excludes, author, date,
     * abstract, documentation, xxeVersion, platforms. Plain text values go through XMLText
     * escaping, while author, abstract and documentation are appended as they are because Loader
     * stores them as already-serialized XHTML markup. A non-null baseURL lets location be written
     * relative to it.
     */
    public void toXML(boolean declareNamespaces, URL baseURL, StringBuilder buf) {
	buf.append("<a:addon");
	if (declareNamespaces) {
            buf.append("\n  xmlns=\"http://www.w3.org/1999/xhtml\"");
            buf.append("\n  xmlns:html=\"http://www.w3.org/1999/xhtml\"");
            buf.append("\n  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\"");
        }

	if (location != null) {
	    String href = null;
	    if (baseURL != null) {
		// URLUtil may give no relative path, for example when the two URLs cannot be related, so
		// href stays null and the absolute form is used below.
		href = URLUtil.getRawRelativePath(location, baseURL);
	    }

	    if (href == null) {
		href = location.toExternalForm();
	    }

	    buf.append("\n  location=");
	    XMLText.quoteXML(href, buf);
	}
	buf.append(">\n");

	// An UNKNOWN category has no tag, so the whole category element is left out.
	if (category != Category.UNKNOWN) {
	    buf.append("\n  <a:category>\n");

	    buf.append("    <a:");
	    buf.append(category.toTag());
	    // Written whenever set; Loader sets otherCategory only together with Category.OTHER.
	    if (otherCategory != null) {
		buf.append(" name=");
		XMLText.quoteXML(otherCategory, buf);
	    }
	    buf.append(" />\n");

	    buf.append("  </a:category>\n");
	}

	if (name != null) {
	    buf.append("\n  <a:name>");
	    XMLText.escapeXML(name, buf);
	    buf.append("</a:name>\n");
	}

	if (version != null) {
	    buf.append("\n  <a:version>");
	    buf.append(version);
	    buf.append("</a:version>\n");
	}

	// One element per entry, in array order, so a spec with two requires elements round-trips as
	// two elements.
	if (requires != null) {
	    for (int i = 0; i < requires.length; ++i) {
                buf.append("\n  <a:requires>");
                XMLText.escapeXML(requires[i], buf);
                buf.append("</a:requires>\n");
	    }
	}

        if (excludes != null) {
	    for (int i = 0; i < excludes.length; ++i) {
                buf.append("\n  <a:excludes>");
                XMLText.escapeXML(excludes[i], buf);
                buf.append("</a:excludes>\n");
	    }
	}

	// No escaping here: the stored text already contains escaped characters and rebuilt tags, and
	// escaping it again would turn the markup into literal text.
	if (author != null) {
	    buf.append("\n  <a:author>");
	    buf.append(author);
	    buf.append("</a:author>\n");
	}

	if (date != null) {
	    buf.append("\n  <a:date>");
	    // Uses the shared GMT formatter, so the output is yyyy-MM-dd followed by 'Z' whatever the
	    // local time zone is.
	    buf.append(dateFormat.format(date));
	    buf.append("</a:date>\n");
	}

	if (abstract_ != null) {
	    buf.append("\n  <a:abstract>");
	    buf.append(abstract_);
	    buf.append("</a:abstract>\n");
	}

	if (documentation != null) {
	    buf.append("\n  <a:documentation>");
	    buf.append(documentation);
	    buf.append("</a:documentation>\n");
	}

	if (xxeVersion != null) {
	    buf.append("\n  <a:xxeVersion>");

	    buf.append(xxeVersion);
	    // The '+' goes right after the version text; Loader strips a trailing '+' back into
	    // xxeVersionPlus.
	    if (xxeVersionPlus) {
		buf.append('+');
	    }

	    buf.append("</a:xxeVersion>\n");
	}

	if (platforms != null) {
	    buf.append("\n  <a:platforms>\n");

	    String tag;
	    // Each platform is an empty element unless it has a post-install script, in which case the
	    // same tag is reused for the matching end tag.
	    for (Platform platform : platforms) {
		buf.append("    <a:");
                tag = platform.type.toTag();
		buf.append(tag);

		if (platform.name != null) {
		    buf.append(" name=");
		    XMLText.quoteXML(platform.name, buf);

		    // The regexp attribute is written only when true, and only under a name, matching
		    // Loader, which sets regexp only for named OTHER platforms.
		    if (platform.regexp) {
			buf.append(" regexp=\"true\"");
		    }
		}

		if (platform.postInstallShell == null) {
		    buf.append(" />\n");
		} else {
		    buf.append(">\n");

		    buf.append("      <a:postInstallShell>");
		    XMLText.escapeXML(platform.postInstallShell, buf);
		    buf.append("</a:postInstallShell>\n");

		    buf.append("    </a:");
		    buf.append(tag);
		    buf.append(">\n");
		}
	    }

	    buf.append("  </a:platforms>\n");
	}

	buf.append("\n</a:addon>\n");
    }

    /**
     * Convenience form that returns the list as a new string with no base URL.
     */
    public static String toXML(Addon[] addons) {
	StringBuilder buf = new StringBuilder();

	toXML(addons, buf);
	return buf.toString();
    }

    public static void toXML(Addon[] addons, StringBuilder buf) {
	toXML(addons, null, buf);
    }

    /**
     * Declares the namespaces once on the a:addons wrapper, so each child is written with
     * declareNamespaces false. When Loader reads this form back it requires every add-on to have a
     * location attribute. An empty array produces just the wrapper element.
     */
    public static void toXML(Addon[] addons, URL baseURL, StringBuilder buf) {
	buf.append("<a:addons xmlns=\"http://www.w3.org/1999/xhtml\"\n");
	buf.append("  xmlns:html=\"http://www.w3.org/1999/xhtml\"\n");
	buf.append("  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\">\n");

	Addon addon;
	for (int i = 0; i < addons.length; ++i) {
	    if (i > 0) {
		buf.append('\n');
	    }

	    addon = addons[i];
	    addon.toXML(false, baseURL, buf);
	}

	buf.append("</a:addons>\n");
    }

    /**
     * Uses no charset meta element and takes the page title from the add-on name.
     */
    public String toXHTML() {
        return toXHTML((String) null, (String) null);
    }

    /**
     * A null title falls back to name; if both are null the title element is empty. The meta
     * element is added only when charset is given.
     */
    public String toXHTML(String title, String charset) {
	StringBuilder buf = new StringBuilder();

	buf.append("<html>\n");
	buf.append("  <head>\n");
	if (charset != null) {
            buf.append("    <meta http-equiv=\"Content-Type\"");
            buf.append(" content=\"text/html; charset=");
            buf.append(charset);
            buf.append("\" />\n");
        }

	buf.append("    <title>");
	if (title == null) {
	    title = name;
	}
	if (title != null) {
	    XMLText.escapeXML(title, buf);
	}
	buf.append("</title>\n");

	buf.append("  </head>\n");
	buf.append("  <body>\n");

	toXHTML(buf);

	buf.append("  </body>\n");
	buf.append("</html>\n");

	return buf.toString();
    }

    // Append this Addon as a XHTML fragment to buf.
    public void toXHTML(StringBuilder buf) {
	if (abstract_ != null) {
	    buf.append("    <p>");
	    buf.append(abstract_);
	    buf.append("</p>\n");
	}

	if (documentation != null) {
	    buf.append("    <div>");
	    buf.append(documentation);
	    buf.append("</div>\n");
	}

	if (abstract_ != null || documentation != null) {
	    buf.append("    <p></p>\n");
	}

	buf.append("    <table border=\"0\">\n");

	if (category != Category.UNKNOWN) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.category"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    XMLText.escapeXML(category.toString(), buf);
	    if (otherCategory != null) {
		buf.append(": ");
		XMLText.escapeXML(otherCategory, buf);
	    }
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (name != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.name"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    XMLText.escapeXML(name, buf);
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (version != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.version"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    buf.append(version);
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (requires != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.requires"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    for (int i = 0; i < requires.length; ++i) {
		if (i > 0) {
		    buf.append("<br />\n");
		}
		XMLText.escapeXML(requires[i], buf);
	    }
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

        if (excludes != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.excludes"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    for (int i = 0; i < excludes.length; ++i) {
		if (i > 0) {
		    buf.append("<br />\n");
		}
		XMLText.escapeXML(excludes[i], buf);
	    }
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (author != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.author"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    buf.append(author);
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (date != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.date"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    // Unlike toXML, the date is shown in the default locale's short format and the default
	    // time zone, so the displayed day may differ from the GMT day written in XML.
	    buf.append(DateFormat.getDateInstance(DateFormat.SHORT).format(date));
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (xxeVersion != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.xxeVersion"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    buf.append(xxeVersion);
	    if (xxeVersionPlus) {
		buf.append('+');
	    }
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	if (platforms != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.platforms"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td><ul>\n");

	    // Each platform becomes a list item with its localized type label; a regexp name is
	    // wrapped in tt so it reads as a pattern rather than a literal OS name.
	    for (Platform platform : platforms) {
		buf.append("          <li>");
		XMLText.escapeXML(platform.type.toString(), buf);

		if (platform.name != null) {
		    buf.append(": \"");
		    if (platform.regexp) {
			buf.append("<tt>");
		    }
		    XMLText.escapeXML(platform.name, buf);
		    if (platform.regexp) {
			buf.append("</tt>");
		    }
		    buf.append('\"');
		}

		if (platform.postInstallShell != null) {
		    buf.append("            <p>");
		    XMLText.escapeXML(Msg.msg("addon.postInstallShell"), buf);
		    buf.append(":</p>\n");

		    buf.append("            <pre style=\"background-color:#F0F0F0;\">");
                    XMLText.escapeXML(platform.postInstallShell, buf);
		    buf.append("</pre>");
		}

		buf.append("</li>\n");
	    }

	    buf.append("        </ul></td>\n");
	    buf.append("      </tr>\n");
	}

	if (location != null) {
	    buf.append("      <tr>\n");

	    buf.append("        <th align=\"right\" valign=\"top\">");
	    XMLText.escapeXML(Msg.msg("addon.location"), buf);
	    buf.append("</th>\n");

	    buf.append("        <td>");
	    // Always the absolute external form; no base URL is involved in XHTML output.
	    XMLText.escapeXML(location.toExternalForm(), buf);
	    buf.append("</td>\n");

	    buf.append("      </tr>\n");
	}

	buf.append("    </table>\n");
    }

    /**
     * Here the title comes only from the argument, since several add-ons share one page.
     */
    public static String toXHTML(Addon[] addons, String title, String charset) {
	StringBuilder buf = new StringBuilder();

	buf.append("<html>\n");
	buf.append("  <head>\n");
	if (charset != null) {
            buf.append("    <meta http-equiv=\"Content-Type\"");
            buf.append(" content=\"text/html; charset=");
            buf.append(charset);
            buf.append("\" />\n");
        }

	buf.append("    <title>");
	if (title != null) {
	    XMLText.escapeXML(title, buf);
	}
	buf.append("</title>\n");

	buf.append("  </head>\n");
	buf.append("  <body>\n");

	toXHTML(addons, buf);

	buf.append("  </body>\n");
	buf.append("</html>\n");

	return buf.toString();
    }

    /**
     * Each add-on gets an h1 heading with its name when it has one, followed by its table
     * fragment; unnamed add-ons get only the fragment.
     */
    public static void toXHTML(Addon[] addons, StringBuilder buf) {
	Addon addon;
	for (int i = 0; i < addons.length; ++i) {
	    addon = addons[i];
	    if (addon.name != null) {
		buf.append("\n  <h1>");
		XMLText.escapeXML(addons[i].name, buf);
		buf.append("</h1>\n\n");
	    }
	    
	    addon.toXHTML(buf);
	    buf.append("\n");
	}
    }

    // --------------------------------------------------------------------

    // SAX handler loading the <a:addon> elements of .xxe_addon files.
    // Not thread-safe.
    public static final
    class Loader extends DefaultHandler
    {
	// --------------------------------------------------------------------

	private enum Collect {
	    /**
	     * NONE ignores character data; TEXT collects it raw; HTML collects escaped text
	     * interleaved with XHTML tags rebuilt as strings.
	     */
	    NONE, TEXT, HTML;
	}

	/**
	 * Finished add-ons of the current parse; load copies them out and clears the list.
	 */
	private ArrayList<Addon> addonList = new ArrayList<Addon>();
	private Locator locator;
	/**
	 * Position of the start tag of the add-on being parsed, recorded so that errors detected at
	 * end tags, when the locator has moved on, point at the add-on itself.
	 */
	private String addonSystemId;
	private int addonLineNumber, addonColumnNumber;
	/**
	 * True until an a:addons element is met; after that every add-on must carry a location
	 * attribute.
	 */
	private boolean singleAddon;
	private Addon addon;
	/**
	 * Platforms gathered inside the current platforms element; platform is the one whose element
	 * is currently open, null between platform elements.
	 */
	private ArrayList<Platform> platformList = new ArrayList<Platform>();
	private Platform platform;
	/**
	 * collected is non-null only while a text-collecting element is open, which is the only time
	 * characters records anything.
	 */
	private Collect collect;
	private StringBuilder collected;

	/**
	 * Tracks an unrecognized element in the add-on namespace seen inside a:category, so the
	 * category end tag can turn it into an OTHER category.
	 */
	private boolean insideCategory;
	private String unknownCategory;

	/**
	 * These are written as self-closing tags in HTML mode, and endElement writes no closing tag
	 * for them.
	 */
	private static final String[] EMPTY_HTML_ELEMENTS = {
	    "hr", "br", "basefont", "img"
	};

	// --------------------------------------------------------------------

	// Non-recursively scan 'dir' for zipped and unzipped Addon(s).
	public Addon[] loadAll(File dir) throws IOException {
	    // Takes zip files and unzipped directories directly inside dir, without descending into
	    // subdirectories.
	    return loadAll(dir, true, true, false);
	}

	public Addon[] loadAll(File dir,
			       boolean includeZipFiles, boolean includeUnzipDirs,
			       boolean recurse) throws IOException
	{
	    // Duplicates are dropped through equals and hashCode; HashSet.add keeps the first one
	    // found, so which copy survives depends on listing order. The returned array has no
	    // defined order.
	    HashSet<Addon> addons = new HashSet<Addon>();

	    doLoadAll(dir, includeZipFiles, includeUnzipDirs, recurse, addons);

	    Addon[] array = new Addon[addons.size()];
	    addons.toArray(array);
	    return array;
	}

	private void doLoadAll(File dir,
			       boolean includeZipFiles, boolean includeUnzipDirs,
			       boolean recurse, HashSet<Addon> addons)
	    throws IOException
	{
	    // FileUtil.checkedListFiles is used for the listing; any IOException it raises ends the
	    // whole scan.
	    File[] children = FileUtil.checkedListFiles(dir);
	    Addon addon;

	    for (int i = 0; i < children.length; ++i) {
		File child = children[i];
		addon = null;

		if (child.isDirectory()) {
		    // Directories that ScanFiles reports as marked for removal are neither loaded nor
		    // descended into.
		    if (ScanFiles.isMarkedAsRemoved(child)) {
			continue;
		    }

		    if (includeUnzipDirs) {
			addon = loadFromUnzipDir(child);
		    }

		    // Recursion only enters directories that were not add-ons themselves, so files inside
		    // an add-on directory are never scanned as further add-ons.
		    if (addon == null && recurse) {
			doLoadAll(child, includeZipFiles, includeUnzipDirs,
				  recurse, addons);
		    }
		} else {
		    // The extension test ignores case, so "Foo.ZIP" is tried too; non-zip files are
		    // skipped.
		    if (includeZipFiles &&
			child.getName().toLowerCase().endsWith(".zip")) {
			addon = loadFromZipFile(child);
		    }
		}

		if (addon != null) {
		    addons.add(addon);
		}
	    }
	}

	// --------------------------------------------------------------------

	public Addon loadFromZipFile(File addonZipFile) throws IOException {
	    return loadFromZipFile(addonZipFile, null);
	}

	// Returns null if the zip file does not contain a single top-level
	// directory holding exactly one .xxe_addon spec file, or if this spec
	// does not describe exactly one Addon.
	public Addon loadFromZipFile(File addonZipFile, String[] prefixOut)
	    throws IOException
	{
	    Addon addon = null;

	    // Scans every entry: all must sit under one top-level directory, and exactly one
	    // ".xxe_addon" file must lie directly in it. For example entries "foo/",
	    // "foo/foo.xxe_addon" and "foo/lib/x.jar" give prefix "foo/" and that spec;
	    // "foo/lib/y.xxe_addon" is ignored because it is nested deeper; a top-level "readme.txt"
	    // or a second directory "bar/" makes the result null.
	    ZipFile zip = new ZipFile(addonZipFile);
	    try {
		String prefix = null;
		ZipEntry spec = null;
		ZipEntry entry;
                String name;
                int slash;

		Enumeration<? extends ZipEntry> e = zip.entries();
		while (e.hasMoreElements()) {
		    try {
			entry = e.nextElement();
		    } catch (IllegalArgumentException ex) {
			throw new IOException("Zip file \"" + addonZipFile +
					      "\" contains an invalid entry: " +
					      ThrowableUtil.reason(ex), ex);
		    }

                    name = entry.getName();

                    slash = name.indexOf('/');
                    // An index of -1 means a top-level file and 0 means a name starting with '/';
                    // both fail the layout check.
                    if (slash <= 0) {
                        // Not in directory.
                        spec = null;
                        break;
                    }

                    // The prefix keeps its trailing '/', so "foo/" and "foobar/" never compare
                    // equal.
                    String thisPrefix = name.substring(0, slash + 1);
                    if (prefix == null) {
                        prefix = thisPrefix;
                    } else if (!prefix.equals(thisPrefix)) {
                        spec = null;
                        break;
                    }

                    if (name.toLowerCase().endsWith(".xxe_addon") &&
                        name.indexOf('/', slash + 1) < 0) {
                        // A second spec file directly in the top-level directory makes the zip
                        // ambiguous, so it is rejected.
                        if (spec != null) {
                            // Two or more potential Addon spec file.
                            spec = null;
                            break;
                        }
                        spec = entry;
                    }
		}

		// spec is null here both when no spec was found and when any layout check broke out of the
		// loop.
		if (spec != null) {
		    // Success!

		    URL location = FileUtil.fileToURL(addonZipFile);

		    InputStream in = zip.getInputStream(spec);
		    Addon[] addons = null;
		    try {
			// The zip file URL is the base URL, so a relative location attribute resolves against
			// the zip file. The entry stream is closed in this finally and the zip in the outer
			// one, even when parsing throws.
			addons = load(in, location);
		    } finally {
			in.close();
		    }

		    // A spec listing several add-ons, or none, is not accepted as a zipped add-on.
		    if (addons != null && addons.length == 1) {
			addon = addons[0];
			addon.location = location;
			addon.specFileName = URIComponent.getRawBaseName(spec.getName());

			// Callers pass a one-element array to receive the top-level directory, for example
			// "foo/"; it is written only on success.
			if (prefixOut != null) {
			    // Top-level directory, ending with '/'.
			    prefixOut[0] = prefix;
			}
		    }
		}
	    } finally {
		zip.close();
	    }

	    return addon;
	}

	// --------------------------------------------------------------------

	public Addon loadFromUnzipDir(File addonDir) throws IOException {
	    // Only files directly inside addonDir are considered; a second spec file resets spec to
	    // null and stops the search.
	    File spec = null;

	    File[] children = FileUtil.checkedListFiles(addonDir);
	    for (int i = 0; i < children.length; ++i) {
		File child = children[i];
		if (child.isFile() &&
		    child.getName().toLowerCase().endsWith(".xxe_addon")) {
		    if (spec != null) {
                        // Two or more potential Addon spec file.
			spec = null;
			break;
		    }
		    spec = child;
		}
	    }

	    Addon addon = null;
	    if (spec == null) {
		// Failure!
		return addon;
	    }

	    // Parse failures propagate as IOException; a spec with zero or several add-ons gives null.
	    Addon[] addons = load(spec);
	    if (addons.length == 1) {
		addon = addons[0];
		// The location is the directory URL, not the spec file URL.
		addon.location = FileUtil.fileToURL(addonDir);
		addon.specFileName = spec.getName();
	    }

	    return addon;
	}

	// --------------------------------------------------------------------

	// Can handle <a:addon> and <a:addons> root elements.
	public Addon[] load(File addonSpecFile) throws IOException {
	    // The file URL becomes both the stream source and the parse base URL.
	    URL location = FileUtil.fileToURL(addonSpecFile);
	    return load(location);
	}

	public Addon[] load(URL location) throws IOException {
	    Addon[] addons = null;

	    // A 16 KiB buffer is added unless the stream is already buffered.
	    InputStream in = location.openStream();
	    if (!(in instanceof BufferedInputStream)) {
		in = new BufferedInputStream(in, 16 * 1024);
	    }
	    try {
		addons = load(in, location);
	    } finally {
		in.close();
	    }
	    return addons;
	}

	/**
	 * A new SAX parser is made per call with this object as handler; startDocument resets the
	 * handler state, so one Loader can parse several documents in sequence but not concurrently.
	 */
	public Addon[] load(InputStream in, URL baseURL) throws IOException {
	    SAXParser saxParser = null;

	    try {
		saxParser = XMLUtil.newSAXParser();
		// Entity resolution goes through XMLCatalogs, so DTDs or entities the spec references are
		// looked up through the configured catalogs.
		saxParser.getXMLReader().setEntityResolver(XMLCatalogs.getEntityResolver());
	    } catch (Exception e) {
		throw new IOException("cannot create XML parser: " +
				      ThrowableUtil.reason(e));
	    }

	    InputSource inputSrc = new InputSource(in);
	    // The system id lets the locator report it, which startElement uses as the base for
	    // relative location attributes and error messages use as the file name.
	    if (baseURL != null) {
		inputSrc.setSystemId(baseURL.toExternalForm());
	    }

	    try {
		saxParser.parse(inputSrc, this);
	    } catch (SAXParseException e) {
		String msg;
		// Parse errors, including those raised by invalidSpec and invalidSpec2, become an
		// IOException whose message carries the position when the system id is known.
		if (e.getSystemId() == null) {
		    msg = "XML error at : " + e.getMessage();
		} else {
		    msg = "XML error at '" + e.getSystemId() +
			"', line " + e.getLineNumber() +
			", column " + e.getColumnNumber() +
			": " + e.getMessage();
		}

		throw new IOException(msg);
	    } catch (SAXException e) {
		throw new IOException(ThrowableUtil.reason(e));
	    }

	    Addon[] addons = new Addon[addonList.size()];
	    addonList.toArray(addons);

	    // Clearing here too means a later parse cannot see these add-ons even before startDocument
	    // runs.
	    addonList.clear();
	    return addons;
	}

	// ----------------------------------------------------------------

	// SAX handler methods.

	public
	void setDocumentLocator(Locator locator) {
	    this.locator = locator;
	}

	public
	void startDocument() throws SAXException {
	    // Resets all per-parse state, so a parse that ended by an exception leaves nothing behind
	    // for the next one.
	    addonList.clear();
	    singleAddon = true;

	    addon = null;
	    addonSystemId = null;
	    addonColumnNumber = -1;
	    addonLineNumber = -1;

	    platformList.clear();
	    platform = null;

	    collect = Collect.NONE;
	    collected = null;
	}

	public
	void startElement(String uri, String local, String raw,
			  Attributes attributes) throws SAXException
	{
	    // Known elements are matched by local name only, in any namespace; names not listed fall
	    // through to the last branch, which looks at the namespace.
	    if ("addon".equals(local)) {
		if (addon != null) {
		    invalidSpec("nested addon element");
		}

		addon = new Addon();
		// The start position is saved for invalidSpec2, used when required children turn out to be
		// missing at the end tag.
		addonSystemId = locator.getSystemId();
		addonLineNumber = locator.getLineNumber();
		addonColumnNumber = locator.getColumnNumber();

		insideCategory = false;
		unknownCategory = null;

		URL location = null;

		// The attribute is trimmed; an empty value or a malformed URL leaves location null and is
		// reported as invalid.
		String href = attributes.getValue("", "location");
		if (href != null) {
		    href = href.trim();
		    if (href.length() > 0) {
			try {
			    URL baseURL = null;
			    String s = locator.getSystemId();
			    if (s != null) {
				baseURL = new URL(s);
			    }

			    // Resolved through XMLCatalogs, relative to the document system id when there is
			    // one.
			    location = XMLCatalogs.resolveURI(href, baseURL);
			} catch (MalformedURLException e) {
			}
		    }

		    if (location == null) {
			invalidSpec("invalid location attribute '" + href + "'");
		    }
		}

		// In the multi-add-on form a location is mandatory; in a single spec it is optional.
		if (!singleAddon && location == null) {
		    invalidSpec("invalid or missing location attribute");
		}
		addon.location = location;
	    } else if ("category".equals(local)) {
		// Each category element and each category child is accepted only while the category is
		// still UNKNOWN, so a second category element or a second category child is rejected.
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		insideCategory = true;
		unknownCategory = null;
	    } else if ("translation".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.TRANSLATION;
	    } else if ("dictionary".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.DICTIONARY;
	    } else if ("configuration".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.CONFIGURATION;
	    } else if ("foProcessorPlugin".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.FO_PROCESSOR_PLUGIN;
	    } else if ("imageToolkitPlugin".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.IMAGE_TOOLKIT_PLUGIN;
	    } else if ("spellCheckerPlugin".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.SPELL_CHECKER_PLUGIN;
	    } else if ("virtualDrivePlugin".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.VIRTUAL_DRIVE_PLUGIN;
	    } else if ("formatPlugin".equals(local)) {
		// Transformed into an "otherCategory" with a specific name.
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.OTHER;
		addon.otherCategory = "Non-XML format plug-in";
	    } else if ("otherCategory".equals(local)) {
		if (addon == null || addon.category != Category.UNKNOWN) {
		    invalidSpec("unexpected " + raw + " element");
		}

		addon.category = Category.OTHER;
		// The name attribute must be non-blank after whitespace collapsing.
		addon.otherCategory = getNonEmptyToken(attributes, "name");
		if (addon.otherCategory == null) {
		    invalidSpec("invalid or missing name attribute");
		}
	    } else if ("name".equals(local)) {
		// Elements stored in single fields may appear once; requires and excludes below may repeat
		// and accumulate.
		if (addon == null || addon.name != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("version".equals(local)) {
		if (addon == null || addon.version != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("requires".equals(local)) {
		if (addon == null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("excludes".equals(local)) {
		if (addon == null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("author".equals(local)) {
		if (addon == null || addon.author != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		// HTML mode keeps the XHTML markup of the author text, later written back unescaped by
		// toXML and toXHTML.
		collect = Collect.HTML;
		collected = new StringBuilder();
	    } else if ("date".equals(local)) {
		if (addon == null || addon.date != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("abstract".equals(local)) {
		if (addon == null || addon.abstract_ != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.HTML;
		collected = new StringBuilder();
	    } else if ("documentation".equals(local)) {
		if (addon == null || addon.documentation != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.HTML;
		collected = new StringBuilder();
	    } else if ("xxeVersion".equals(local)) {
		if (addon == null || addon.xxeVersion != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("platforms".equals(local)) {
		// A second platforms element is rejected; an open one starts with an empty list.
		if (addon == null || addon.platforms != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platformList.clear();
		platform = null;
	    } else if ("windows".equals(local)) {
		// A non-null platform means a platform element is still open, so nesting platform elements
		// is rejected.
		if (addon == null || platform != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platform = new Platform(PlatformType.WINDOWS);
	    } else if ("unix".equals(local)) {
		if (addon == null || platform != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platform = new Platform(PlatformType.UNIX);
	    } else if ("mac".equals(local)) {
		if (addon == null || platform != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platform = new Platform(PlatformType.MAC);
	    } else if ("genericUnix".equals(local)) {
		if (addon == null || platform != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platform = new Platform(PlatformType.GENERIC_UNIX);
	    } else if ("otherPlatform".equals(local)) {
		if (addon == null || platform != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		platform = new Platform(PlatformType.OTHER);
		platform.name = getNonEmptyToken(attributes, "name");
		if (platform.name == null) {
		    invalidSpec("invalid or missing name attribute");
		}

		// Only the exact value "true" turns on regexp matching; any other value means a literal OS
		// name.
		platform.regexp = "true".equals(attributes.getValue("", "regexp"));
		if (platform.regexp) {
		    try {
			// The pattern is compiled here, once, so Platform.match can use it directly; a syntax
			// error fails the spec at this element.
			platform.pattern = Pattern.compile(
			    platform.name, Pattern.CASE_INSENSITIVE);
		    } catch (PatternSyntaxException e) {
			invalidSpec("'" + addon.name + "', " +
				    "invalid otherPlatform regexp: " +
				    ThrowableUtil.reason(e));
		    }
		}
	    } else if ("postInstallShell".equals(local)) {
		// postInstallShell is valid only inside an open platform element and only once per
		// platform.
		if (addon == null || platform == null ||
		    platform.postInstallShell != null) {
		    invalidSpec("unexpected " + raw + " element");
		}

		collect = Collect.TEXT;
		collected = new StringBuilder();
	    } else if ("addons".equals(local)) {
		singleAddon = false;
	    } else {
		// Inside author, abstract or documentation, XHTML elements are rebuilt as tag text,
		// keeping only attributes with no namespace and quoting their values with
		// XMLText.quoteXML. For example a bold element with a class attribute becomes the same
		// start tag in the collected string.
		if (collect == Collect.HTML &&
		    "http://www.w3.org/1999/xhtml".equals(uri)) {
		    collected.append('<');
		    collected.append(local);

		    int nattrs = attributes.getLength();
		    for (int i = 0; i < nattrs; ++i) {
			if (attributes.getURI(i).length() == 0) {
			    String name = attributes.getLocalName(i);
			    String value = attributes.getValue(i);

			    collected.append(' ');
			    collected.append(name);
			    collected.append('=');
			    XMLText.quoteXML(value, collected);
			}
		    }

		    if (!StringList.contains(EMPTY_HTML_ELEMENTS, local)) {
			collected.append('>');
		    } else {
			collected.append(" />");
		    }
		} else if ("http://www.obdelio.com/xmleditor/schema/addon".equals(uri)) {
		    // Could be some unknown category.
		    if (insideCategory) {
			unknownCategory = local;
		    }
		} else {
		    // Elements of any other namespace are rejected, including XHTML elements that appear
		    // outside the HTML-collecting elements.
		    invalidSpec("unexpected " + raw + " element");
		}
	    }
	}

	// ---------------------------------------------------------------

	public
	void characters(char[] ch, int start, int length) throws SAXException
	{
	    // In HTML mode the text is run through XMLText.escapeXML because the collected string
	    // mixes it with tags rebuilt by startElement; in TEXT mode it is kept verbatim.
	    if (collected != null) {
		if (collect == Collect.HTML) {
		    XMLText.escapeXML(ch, start, length, collected);
		} else {
		    collected.append(ch, start, length);
		}
	    }
	}

	// ---------------------------------------------------------------

	public
	void endElement(String uri, String local, String raw)
	    throws SAXException
	{
	    if ("addon".equals(local)) {
		// The three required children are checked here, once the whole add-on is read, and
		// reported at the add-on start position.
		if (addon.category == Category.UNKNOWN || addon.name == null ||
		    addon.version == null) {
		    invalidSpec2("addon element is missing one or more required child elements: category, name, version");
		}

		addonList.add(addon);
		// Clearing addon lets a following sibling add-on start, and makes a nested one detectable.
		addon = null;
		addonSystemId = null;
		addonColumnNumber = -1;
		addonLineNumber = -1;
	    } else if ("category".equals(local)) {
		// For example an unknown a:fooPlugin element inside a:category yields category OTHER with
		// otherCategory "fooPlugin". A recognized category child has already set the category, so
		// it is left alone.
		if (addon.category == Category.UNKNOWN && unknownCategory != null) {
		    // Unknown category element: treated as an "otherCategory".
		    addon.category = Category.OTHER; 
		    addon.otherCategory = unknownCategory;
		}
		insideCategory = false;
		unknownCategory = null;
	    } else if ("translation".equals(local) ||
		       "dictionary".equals(local) ||
		       "configuration".equals(local) ||
		       "foProcessorPlugin".equals(local) ||
		       "imageToolkitPlugin".equals(local) ||
		       "spellCheckerPlugin".equals(local) ||
		       "virtualDrivePlugin".equals(local) ||
		       "formatPlugin".equals(local) ||
		       "otherCategory".equals(local)) {
		// nop
	    } else if ("name".equals(local)) {
		// Whitespace is collapsed with XMLText.collapseWhiteSpace; a name that is blank after that
		// is rejected, keeping the never-empty rule of the field.
		addon.name = XMLText.collapseWhiteSpace(collected.toString());
		if (addon.name.length() == 0) {
		    invalidSpec2("empty name element");
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("version".equals(local)) {
		// The trimmed text must parse through VersionNumber.fromString; a null result fails the
		// spec.
		addon.version = VersionNumber.fromString(collected.toString().trim());
		if (addon.version == null) {
		    invalidSpec2("empty or invalid version element");
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("requires".equals(local)) {
		String name = XMLText.collapseWhiteSpace(collected.toString());
		// A blank entry is rejected, and so is one equal to the add-on name as parsed so far.
		if (name.length() == 0 || name.equals(addon.name)) {
		    invalidSpec2("empty or invalid requires element");
		}

		// Entries are appended in document order through StringList.append.
		if (addon.requires == null) {
		    addon.requires = new String[] { name };
		} else {
		    addon.requires = StringList.append(addon.requires, name);
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("excludes".equals(local)) {
		String name = XMLText.collapseWhiteSpace(collected.toString());
		if (name.length() == 0 || name.equals(addon.name)) {
		    invalidSpec2("empty or invalid excludes element");
		}

		if (addon.excludes == null) {
		    addon.excludes = new String[] { name };
		} else {
		    addon.excludes = StringList.append(addon.excludes, name);
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("author".equals(local)) {
		// A blank author becomes null, keeping the field non-null only when non-empty.
		addon.author = collected.toString().trim();
		if (addon.author.length() == 0) {
		    addon.author = null;
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("date".equals(local)) {
		try {
		    // The trimmed text is parsed by DateValue.parseDate; InvalidDataException becomes a
		    // spec error at the add-on position.
		    addon.date = DateValue.parseDate(
			collected.toString().trim()).toDate();
		} catch (InvalidDataException e) {
		    invalidSpec2("invalid date element: " +
				 ThrowableUtil.reason(e));
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("abstract".equals(local)) {
		// Trimmed like author; an empty abstract is stored as null.
		addon.abstract_ = collected.toString().trim();
		if (addon.abstract_.length() == 0) {
		    addon.abstract_ = null;
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("documentation".equals(local)) {
		addon.documentation = collected.toString().trim();
		if (addon.documentation.length() == 0) {
		    addon.documentation = null;
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("xxeVersion".equals(local)) {
		// A trailing '+' sets xxeVersionPlus and is removed before parsing; for example "5.3+"
		// gives the version from "5.3" with the plus flag set. A lone "+" leaves an empty string
		// for VersionNumber.fromString.
		String v = collected.toString().trim();
		if (v.endsWith("+")) {
		    addon.xxeVersionPlus = true;
		    v = v.substring(0, v.length() - 1);
		}

		addon.xxeVersion = VersionNumber.fromString(v);

		if (addon.xxeVersion == null) {
		    invalidSpec2("empty or invalid xxeVersion element");
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("platforms".equals(local)) {
		// An empty platforms element is an error, so addon.platforms is either null or non-empty.
		if (platformList.size() == 0) {
		    invalidSpec2("empty platforms element");
		}

		addon.platforms = new Platform[platformList.size()];
		platformList.toArray(addon.platforms);
		platformList.clear();
	    } else if ("windows".equals(local) ||
		       "unix".equals(local) ||
		       "mac".equals(local) ||
		       "genericUnix".equals(local) ||
		       "otherPlatform".equals(local)) {
		// The closed platform joins the list, and clearing platform lets the next sibling platform
		// element be accepted.
		platformList.add(platform);
		platform = null;
	    } else if ("postInstallShell".equals(local)) {
		// Unlike author, a blank script is an error rather than being stored as null.
		platform.postInstallShell = collected.toString().trim();
		if (platform.postInstallShell.length() == 0) {
		    invalidSpec2("empty postInstallShell element");
		}

		collect = Collect.NONE;
		collected = null;
	    } else if ("addons".equals(local)) {
		// nop
	    } else {
		// Mirrors startElement: void elements were already written self-closing, so only the
		// others get an end tag.
		if (collect == Collect.HTML &&
		    !StringList.contains(EMPTY_HTML_ELEMENTS, local)) {
		    collected.append("</");
		    collected.append(local);
		    collected.append('>');
		}
	    }
	}

	// ----------------------------------------------------------------

	private static
	final String getNonEmptyToken(Attributes attributes, String name) {
	    // Reads the attribute with no namespace and collapses its whitespace; a missing or blank
	    // value yields null, for example name="  " gives null.
	    String value = attributes.getValue("", name);
	    if (value != null) {
		value = XMLText.collapseWhiteSpace(value);
		if (value.length() == 0) {
		    value = null;
		}
	    }
	    return value;
	}

	// ---------------------------------------------------------------

	public
	void error(SAXParseException e) throws SAXException {
	    // Recoverable parser errors are treated as fatal, so any error stops the parse.
	    fatalError(e);
	}

	/**
	 * Rethrowing stops the parser at once; load turns the exception into an IOException.
	 */
	public
	void fatalError(SAXParseException e) throws SAXException {
	    // Propagate immediately.
	    throw e;
	}

	/**
	 * Reports the current locator position, that is the element being handled.
	 */
	private void invalidSpec(String message) throws SAXException {
	    throw new SAXParseException(message, locator);
	}

	/**
	 * Reports the start position of the enclosing add-on, since it is called from endElement when
	 * the locator already points at an end tag; without a recorded system id the error carries no
	 * position.
	 */
	private void invalidSpec2(String message) throws SAXException {
	    if (addonSystemId != null) {
		throw new SAXParseException(message,
					    null,
					    addonSystemId,
					    addonLineNumber,
					    addonColumnNumber);
	    } else {
		throw new SAXParseException(message, null);
	    }
	}
    }
}
