/*
 * Holds the metadata of one installable addon (category, name, version, dependencies, descriptive
 * XHTML fragments, xxeVersion requirement and target platforms), orders and compares addons, and
 * writes them back as addon XML or as readable XHTML tables. The nested Loader is a SAX handler
 * that builds Addon objects from a .xxe_addon document. startElement validates nesting and opens a
 * text or XHTML capture buffer, characters fills it, and endElement turns the buffer into a field;
 * at the end of each addon element, endElement appends the finished Addon to a list that load
 * returns. Above the parser, loadFromZipFile and loadFromUnzipDir accept a package only when it
 * holds exactly one .xxe_addon file at its top level describing exactly one addon. loadAll walks a
 * directory tree with them and drops duplicates through a HashSet keyed on compareTo equality.
 * Parse state lives in Loader fields, so calls on one Loader must not overlap.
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
 * An addon in the repository.
 */

final class Addon implements Comparable<Addon> {
    // -----------------------------------------------------------------------
    // Public fields
    // -----------------------------------------------------------------------

    public static enum Category {
        /**
         * Declaration order matters because compareTo sorts addons of different categories by
         * ordinal: TRANSLATION (ordinal 1) against DICTIONARY (ordinal 2) gives 1 - 2 = -1, so
         * reordering these constants changes listing order. UNKNOWN marks an addon whose category
         * child has not been parsed yet.
         */
        UNKNOWN,
        TRANSLATION,
        DICTIONARY,
        CONFIGURATION,
        FO_PROCESSOR_PLUGIN,
        IMAGE_TOOLKIT_PLUGIN,
        VIRTUAL_DRIVE_PLUGIN,
        OTHER;

        /**
         * Returns the localized display label looked up through Msg; UNKNOWN has no message key
         * and shows as three question marks.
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
            case VIRTUAL_DRIVE_PLUGIN:
                return Msg.msg("addon.virtualDrivePlugin");
            case OTHER:
                return Msg.msg("addon.otherCategory");
            default:
                // UNKNOWN.
                return "???";
            }
        }

        /**
         * Returns the local name of the category child element that the parser maps to this
         * constant, so toXML output can be parsed back; FO_PROCESSOR_PLUGIN becomes
         * foProcessorPlugin. UNKNOWN yields null, which is why toXML writes no category element
         * for it. The parser's formatPlugin element has no tag here: it loads as OTHER and is
         * written back as otherCategory with a name attribute.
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
            case VIRTUAL_DRIVE_PLUGIN:
                return "virtualDrivePlugin";
            case OTHER:
                return "otherCategory";
            default:
                // UNKNOWN.
                return null;
            }
        }
    }

    /**
     * Stays UNKNOWN until the parser meets one of the category child elements; an addon element
     * that ends while still UNKNOWN is rejected, and a second category child is rejected once this
     * is set.
     */
    public Category category = Category.UNKNOWN;

    /**
     * Set from the whitespace-collapsed name attribute of otherCategory, or to a fixed label for
     * formatPlugin; it is shown after the category label in XHTML and written as the name
     * attribute in XML.
     */
    public String otherCategory;
    // Never null if category == Category.OTHER.

    public String name;

    /**
     * Required by the parser; compareTo and hashCode use it, and a null value compares as
     * VersionNumber.MIN_VERSION_NUMBER.
     */
    public VersionNumber version;

    /**
     * Each entry is a whitespace-collapsed, non-empty string that differs from this addon's name;
     * one entry is appended per requires element in document order, and the array stays null when
     * there are none. excludes follows the same rules.
     */
    public String[] requires;
    // See com.obdelio.util.StringList

    public String[] excludes;
    // See com.obdelio.util.StringList

    public String author;
    // Can contain nested XHTML elements.

    public Date date;

    /**
     * abstract is a Java keyword and cannot name a field, hence the underscore. Holds a serialized
     * XHTML fragment whose text was escaped during parsing, which is why toXML and toXHTML append
     * it unescaped; an empty trimmed value is stored as null.
     */
    public String abstract_;
    // Can contain nested XHTML elements.

    public String documentation;
    // Can contain nested XHTML elements.

    public VersionNumber xxeVersion;
    /**
     * True when the xxeVersion text ended in '+'; it only matters while xxeVersion is non-null,
     * and at equal xxeVersion the addon with the flag sorts after the one without.
     */
    public boolean xxeVersionPlus;

    /**
     * The parser never produces ANY; it only creates the five named types. Platform.match returns
     * false for ANY and its toTag is null.
     */
    public static enum PlatformType {
        ANY,
        WINDOWS,
        UNIX,
        MAC,
        GENERIC_UNIX,
        OTHER;

        /**
         * Localized display label for XHTML output; ANY shows as three question marks.
         */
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
                // ANY.
                return "???";
            }
        }

        /**
         * Element local name written by toXML for a platform of this type, matching the names
         * startElement recognizes.
         */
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
                // ANY.
                return null;
            }
        }
    }

    /**
     * One entry of an addon's platforms list. The parser fills name, regexp and pattern only for
     * OTHER, and fills postInstallShell for any type that has a postInstallShell child.
     */
    public static final class Platform {
        // ---------------------------------------------------------------------
        // Public fields
        // ---------------------------------------------------------------------

        public PlatformType type;
        /**
         * For OTHER, the whitespace-collapsed name attribute: either the exact operating system
         * name or, when regexp is set, a regular expression source.
         */
        public String name;
        public boolean regexp;
        /**
         * Compiled from name case-insensitively when regexp is true and null otherwise; match
         * reads it only when regexp is true.
         */
        public Pattern pattern;
        /**
         * Trimmed, non-empty text of the postInstallShell child, or null when there is none.
         */
        public String postInstallShell;

        // ---------------------------------------------------------------------
        // Constructors
        // ---------------------------------------------------------------------

        public Platform(PlatformType type) {
            this.type = type;
        }

        // ---------------------------------------------------------------------
        // Public methods
        // ---------------------------------------------------------------------

        public boolean match() {
            // Decides whether this entry applies to the running system. The four named types read
            // the SystemUtil flags. OTHER tests the os.name system property: a regexp name
            // searches it, so a pattern abc matches any os.name containing abc in any case, while
            // a plain name must equal the whole property ignoring case.
            boolean match;

            switch (type) {
            case WINDOWS:
                match = SystemUtil.IS_WINDOWS;
                break;
            case UNIX:
                match = SystemUtil.IS_UNIX;
                break;
            case MAC:
                match = SystemUtil.IS_MAC_OS;
                break;
            case GENERIC_UNIX:
                match = SystemUtil.IS_GENERIC_UNIX;
                break;
            case OTHER: {
                // Starts false so that a missing os.name property never matches.
                match = false;
                String os = System.getProperty("os.name");
                if (os != null) {
                    if (regexp) {
                        match = pattern.matcher(os).find();
                    } else {
                        match = os.equalsIgnoreCase(name);
                    }
                }
                break;
            }
            default:
                // ANY.
                match = false;
                break;
            }
            return match;
        }
    }

    /**
     * Null when the addon has no platforms element; the parser never leaves it as an empty array,
     * because an empty platforms element is rejected.
     */
    public Platform[] platforms;
    // This addon is intended to run only on these platforms.

    public URL location;
    // Identifies the ZIP file or the unzipped directory of this addon.

    public String specFileName;
    // Relative to the ZIP file or directory identified by location.

    // -----------------------------------------------------------------------
    // Flags
    // -----------------------------------------------------------------------

    /**
     * Set if this addon has been installed for the current user.
     */
    public static final int FLAG_USER_INSTALL = 1 << 0;

    /**
     * Set if this addon has been installed for all users.
     */
    public static final int FLAG_SYSTEM_INSTALL = 1 << 1;

    /**
     * Set if this addon is not removable.
     */
    public static final int FLAG_CANNOT_REMOVE = 1 << 2;

    /**
     * Set if this addon is an upgrade to an already installed addon.
     */
    public static final int FLAG_IS_UPGRADE = 1 << 3;

    /**
     * Set if this addon is a symlink to a directory.
     */
    public static final int FLAG_IS_SYMLINK = 1 << 4;

    /**
     * The flag bits occupy positions 0 to 5 and 8 to 9, giving the values 1 to 32, then 256 and
     * 512; they combine with bitwise OR in flags.
     */
    public static final int FLAG_IS_OBSOLETE = 1 << 5;

    /**
     * Set if this addon has been elected to be removed.
     */
    public static final int FLAG_REMOVE = 1 << 8;

    /**
     * Set if this addon has been elected to be added.
     */
    public static final int FLAG_ADD = 1 << 9;

    /**
     * Bit set built from the FLAG_ constants and tested as (flags & FLAG_X) != 0. Nothing in this
     * class sets it, so a freshly loaded addon has it at zero, and it takes no part in equals,
     * hashCode or compareTo.
     */
    public int flags;

    // -----------------------------------------------------------------------
    // Public instance methods
    // -----------------------------------------------------------------------

    public int hashCode() {
        // Combines with XOR the fields that compareTo looks at: category; the lowercased name, so
        // names that differ only in case hash alike; version; and xxeVersion with its plus flag
        // folded into the low bit.
        int code = category.hashCode();

        if (name != null)
            code ^= name.toLowerCase().hashCode();
        if (version != null) {
            code ^= version.hashCode();
        }
        if (xxeVersion != null) {
            code ^= xxeVersion.hashCode();
            if (xxeVersionPlus) {
                code ^= 1;
            }
        }

        return code;
    }

    /**
     * Equality is compareTo returning zero, so two addons are equal when category, name ignoring
     * case, version, and xxeVersion with its plus flag all agree; author, location, platforms and
     * the other fields are ignored.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Addon) {
            return compareTo((Addon) obj) == 0;
        }
        return false;
    }

    /**
     * Orders by category ordinal, then by lowercased name with a null name read as the empty
     * string, then by version, then by xxeVersion and its plus flag. Each stage returns as soon as
     * it finds a difference, so a later key only matters when every earlier key is equal.
     */
    public int compareTo(Addon other) {
        if (this.category == other.category) {
            // Names are compared ignoring case.
            String name1 = (this.name == null) ? "" : this.name.toLowerCase();
            String name2 = (other.name == null) ? "" : other.name.toLowerCase();

            if (!name1.equals(name2)) {
                return name1.compareTo(name2);
            }
        } else {
            return this.category.ordinal() - other.category.ordinal();
        }

        // ObjectUtil.equals lets two null versions count as equal; a single null version is
        // replaced by MIN_VERSION_NUMBER and so sorts first.
        if (!ObjectUtil.equals(this.version, other.version)) {
            VersionNumber version1 =
                    (this.version != null) ? this.version : VersionNumber.MIN_VERSION_NUMBER;
            VersionNumber version2 =
                    (other.version != null) ? other.version : VersionNumber.MIN_VERSION_NUMBER;

            return version1.compareTo(version2);
        }

        // Entered when either the xxeVersion values or the plus flags differ. A missing xxeVersion
        // is read as MIN_VERSION_NUMBER with the plus flag set.
        if (!ObjectUtil.equals(xxeVersion, other.xxeVersion)
                || xxeVersionPlus != other.xxeVersionPlus) {
            VersionNumber xxeVersion1;
            boolean plus1;
            if (this.xxeVersion != null) {
                xxeVersion1 = this.xxeVersion;
                plus1 = xxeVersionPlus;
            } else {
                xxeVersion1 = VersionNumber.MIN_VERSION_NUMBER;
                plus1 = true;
            }

            VersionNumber xxeVersion2;
            boolean plus2;
            if (other.xxeVersion != null) {
                xxeVersion2 = other.xxeVersion;
                plus2 = other.xxeVersionPlus;
            } else {
                xxeVersion2 = VersionNumber.MIN_VERSION_NUMBER;
                plus2 = true;
            }

            // At equal version numbers the plus flag decides: with plus1 true and plus2 false the
            // result is 1 - 0 = 1, so the addon whose text ended in '+' sorts after the other.
            int c = xxeVersion1.compareTo(xxeVersion2);
            if (c == 0) {
                return (plus1 ? 1 : 0) - (plus2 ? 1 : 0);
            }
            return c;
        }

        return 0;
    }

    /**
     * Whether two addons represent the same addon, possibly in different
     * versions.
     */
    public boolean isSameAddonAs(Addon other) {
        // Unlike compareTo, this ignores version and xxeVersion: two addons match when their
        // categories are equal and their names agree ignoring case. A null name counts as empty,
        // so two nameless addons of one category match.
        if (this.category != other.category) {
            return false;
        }

        String name1 = (this.name == null) ? "" : this.name.toLowerCase();
        String name2 = (other.name == null) ? "" : other.name.toLowerCase();
        return name1.equals(name2);
    }

    /**
     * True when author is null or its lowercased text lacks a fixed substring; author may contain
     * XHTML markup, and the search also runs over that markup.
     */
    public boolean isUserContributed() {
        return author == null || author.toLowerCase().indexOf("obdelio") < 0;
    }

    /**
     * The string form is the full namespaced XML, so printing an addon shows its whole
     * description.
     */
    public String toString() {
        return toXML();
    }

    /**
     * Writes this addon as a standalone a:addon element that carries its own namespace
     * declarations.
     */
    public String toXML() {
        StringBuilder builder = new StringBuilder();
        toXML(true, builder);
        return builder.toString();
    }

    /**
     * With no root given, location, when present, is written in its absolute external form.
     */
    public void toXML(boolean addNS, StringBuilder builder) {
        toXML(addNS, null, builder);
    }

    /**
     * Serializes the fields in a fixed element order that the Loader accepts back, skipping each
     * null field. addNS false omits the namespace declarations and is meant for use inside an
     * enclosing a:addons element that declares them, as the static toXML does.
     */
    public void toXML(boolean addNS, URL root, StringBuilder builder) {
        builder.append("<a:addon");
        if (addNS) {
            builder.append("\n  xmlns=\"http://www.w3.org/1999/xhtml\"");
            builder.append("\n  xmlns:html=\"http://www.w3.org/1999/xhtml\"");
            builder.append("\n  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\"");
        }

        // With a root, location is written relative to it when URLUtil can express it that way;
        // otherwise, or without a root, the absolute external form is written. quoteXML supplies
        // the surrounding quotes and escaping.
        if (location != null) {
            String pathname = null;
            if (root != null) {
                pathname = URLUtil.getRawRelativePath(location, root);
            }
            if (pathname == null) {
                pathname = location.toExternalForm();
            }

            builder.append("\n  location=");
            XMLText.quoteXML(pathname, builder);
        }

        builder.append('>');
        builder.append('\n');

        // UNKNOWN is skipped because its toTag is null. otherCategory is written as a name
        // attribute whenever it is set, so a category loaded from formatPlugin comes back as an
        // otherCategory element carrying that label.
        if (category != Category.UNKNOWN) {
            builder.append("\n  <a:category>\n");

            builder.append("    <a:");
            builder.append(category.toTag());
            if (otherCategory != null) {
                builder.append(" name=");
                XMLText.quoteXML(otherCategory, builder);
            }
            builder.append(" />\n");

            builder.append("  </a:category>\n");
        }

        if (name != null) {
            builder.append("\n  <a:name>");
            XMLText.escapeXML(name, builder);
            builder.append("</a:name>\n");
        }

        if (version != null) {
            builder.append("\n  <a:version>");
            // The version is written through VersionNumber's string form without escaping, and the
            // parser reads it back with VersionNumber.fromString.
            builder.append(version);
            builder.append("</a:version>\n");
        }

        if (requires != null) {
            for (int i = 0; i < requires.length; ++i) {
                builder.append("\n  <a:requires>");
                XMLText.escapeXML(requires[i], builder);
                builder.append("</a:requires>\n");
            }
        }

        if (excludes != null) {
            for (int i = 0; i < excludes.length; ++i) {
                builder.append("\n  <a:excludes>");
                XMLText.escapeXML(excludes[i], builder);
                builder.append("</a:excludes>\n");
            }
        }

        // author, abstract and documentation hold XHTML fragments whose text the parser already
        // escaped and whose markup it rebuilt, so they are appended as is; escaping them here
        // would turn the markup into visible text.
        if (author != null) {
            builder.append("\n  <a:author>");
            builder.append(author);
            builder.append("</a:author>\n");
        }

        // Uses the shared GMT dateFormat so the written text does not depend on the local zone or
        // locale; the XHTML view uses the local short format instead.
        if (date != null) {
            builder.append("\n  <a:date>");
            builder.append(dateFormat.format(date));
            builder.append("</a:date>\n");
        }

        if (abstract_ != null) {
            builder.append("\n  <a:abstract>");
            builder.append(abstract_);
            builder.append("</a:abstract>\n");
        }

        if (documentation != null) {
            builder.append("\n  <a:documentation>");
            builder.append(documentation);
            builder.append("</a:documentation>\n");
        }

        if (xxeVersion != null) {
            builder.append("\n  <a:xxeVersion>");
            builder.append(xxeVersion);
            
            // The trailing '+' restores the character the parser stripped before calling
            // VersionNumber.fromString.
            if (xxeVersionPlus) {
                builder.append('+');    
            }
            
            builder.append("</a:xxeVersion>\n");
        }

        // Each platform becomes an element named by its type's toTag. The name attribute, and
        // regexp when set, are written only when name is non-null. A platform with a
        // postInstallShell gets an open and a close tag around that child; one without it is
        // written as an empty element.
        if (platforms != null) {
            builder.append("\n  <a:platforms>\n");

            for (int i = 0; i < platforms.length; ++i) {
                Platform pf = platforms[i];

                builder.append("    <a:");
                String tag = pf.type.toTag();
                builder.append(tag);

                if (pf.name != null) {
                    builder.append(" name=");
                    XMLText.quoteXML(pf.name, builder);
                    if (pf.regexp) {
                        builder.append(" regexp=\"true\"");
                    }
                }

                if (pf.postInstallShell == null) {
                    builder.append(" />\n");
                } else {
                    builder.append(">\n      <a:postInstallShell>");
                    XMLText.escapeXML(pf.postInstallShell, builder);
                    builder.append("</a:postInstallShell>\n");
                    builder.append("    </a:");
                    builder.append(tag);
                    builder.append(">\n");
                }
            }

            builder.append("  </a:platforms>\n");
        }

        builder.append("\n");
        builder.append("</a:addon>\n");
    }

    /**
     * Same as toXML(addons, null, builder).
     */
    public static String toXML(Addon[] addons) {
        StringBuilder builder = new StringBuilder();
        toXML(addons, builder);
        return builder.toString();
    }

    /**
     * Same as toXML(addons, null, builder).
     */
    public static void toXML(Addon[] addons,
            StringBuilder builder) {
        toXML(addons, null, builder);
    }

    /**
     * Wraps every addon in one a:addons element that declares the namespaces once, and writes each
     * child with addNS false. On reading, an a:addons root switches the Loader out of single-addon
     * mode, so every child then needs a location attribute; passing a root makes those locations
     * relative.
     */
    public static void toXML(Addon[] addons, URL root,
            StringBuilder builder) {
        builder.append('<');
        builder.append("a:addons");
        builder.append(" xmlns=\"http://www.w3.org/1999/xhtml\"");
        builder.append("\n");
        builder.append("  xmlns:html=\"http://www.w3.org/1999/xhtml\"");
        builder.append("\n");
        builder.append("  xmlns:a=\"http://www.obdelio.com/xmleditor/schema/addon\">");
        builder.append('\n');

        // A newline separates consecutive addons and none precedes the first; an empty array
        // yields just the wrapper element.
        for (int i = 0; i < addons.length; ++i) {
            if (i > 0) {
                builder.append('\n');
            }
            addons[i].toXML(false, root, builder);
        }

        builder.append("</a:addons>");
        builder.append('\n');
    }

    /**
     * Uses the addon name as the title and writes no charset meta element.
     */
    public String toXHTML() {
        return toXHTML((String) null, (String) null);
    }

    /**
     * Returns an XHTML document.
     *
     * @param title the document title; the name of this addon if null.
     */
    public String toXHTML(String title, String charset) {
        // Builds a complete html document: a head with an optional charset meta element and a
        // title, and a body filled by toXHTML(StringBuilder).
        StringBuilder builder = new StringBuilder();

        String nl = "\n";

        builder.append("<html>");
        builder.append(nl);

        builder.append("  <head>");
        builder.append(nl);

        // charset goes into the content attribute without escaping, so it must be a plain encoding
        // name.
        if (charset != null) {
            builder.append("    <meta http-equiv=\"Content-Type\"");
            builder.append(" content=\"text/html; charset=");
            builder.append(charset);
            builder.append("\" />");
            builder.append(nl);
        }

        builder.append("    <title>");
        // When both title and name are null, the title element is left empty.
        if (title == null) {
            title = this.name;
        }
        if (title != null) {
            XMLText.escapeXML(title, builder);
        }
        builder.append("</title>");
        builder.append(nl);

        builder.append("  </head>");
        builder.append(nl);

        builder.append("  <body>");
        builder.append(nl);

        toXHTML(builder);

        builder.append("  </body>");
        builder.append(nl);

        builder.append("</html>");
        builder.append(nl);

        return builder.toString();
    }

    /**
     * Appends the body content: the abstract paragraph and documentation block, then a two-column
     * table with one row per non-null field, each labeled through Msg, in a fixed order ending
     * with location. Plain text fields are escaped here; author, abstract and documentation are
     * appended raw because they already are XHTML.
     */
    public void toXHTML(StringBuilder builder) {
        String nl = "\n";

        if (abstract_ != null) {
            builder.append("    <p>");
            builder.append(abstract_);
            builder.append("</p>");
            builder.append(nl);
        }

        if (documentation != null) {
            builder.append("    <div>");
            builder.append(documentation);
            builder.append("</div>");
            builder.append(nl);
        }

        // An empty paragraph separates the descriptive text from the table; it is written only
        // when something precedes the table.
        if (abstract_ != null || documentation != null) {
            builder.append("    <p></p>");
            builder.append(nl);
        }

        builder.append("    <table border=\"0\">");
        builder.append(nl);

        if (category != Category.UNKNOWN) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.category"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            XMLText.escapeXML(category.toString(), builder);
            if (otherCategory != null) {
                builder.append(": ");
                XMLText.escapeXML(otherCategory, builder);
            }
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (name != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.name"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            XMLText.escapeXML(name, builder);
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (version != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.version"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            builder.append(version);
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (requires != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.requires"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");

            for (int i = 0; i < requires.length; ++i) {
                if (i > 0) {
                    builder.append("<br />");
                    builder.append(nl);
                }
                XMLText.escapeXML(requires[i], builder);
            }
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (excludes != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.excludes"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");

            for (int i = 0; i < excludes.length; ++i) {
                if (i > 0) {
                    builder.append("<br />");
                    builder.append(nl);
                }
                XMLText.escapeXML(excludes[i], builder);
            }
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (author != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.author"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            builder.append(author);
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (date != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.date"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            // Unlike toXML, the date is formatted in the default locale's short style and the
            // default time zone, for display only; this text is not parsed back.
            builder.append(
                    DateFormat.getDateInstance(DateFormat.SHORT).format(date));
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        if (xxeVersion != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.xxeVersion"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            builder.append(xxeVersion);
            
            if (xxeVersionPlus) {
                builder.append('+');    
            }
            
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        // Platforms become a list: names of regexp platforms are wrapped in tt, and a post-install
        // script is shown preformatted after a localized label.
        if (platforms != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.platforms"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td><ul>");
            builder.append(nl);

            for (int i = 0; i < platforms.length; ++i) {
                Platform pf = platforms[i];

                builder.append("          <li>");
                XMLText.escapeXML(pf.type.toString(), builder);
                if (pf.name != null) {
                    builder.append(": \"");
                    if (pf.regexp) {
                        builder.append("<tt>");
                    }
                    XMLText.escapeXML(pf.name, builder);
                    if (pf.regexp) {
                        builder.append("</tt>");
                    }
                    builder.append('"');
                }

                // The shell text is escaped so that characters such as < and & in a script display
                // literally.
                if (pf.postInstallShell != null) {
                    builder.append("            <p>");
                    XMLText.escapeXML(Msg.msg("addon.postInstallShell"), builder);
                    builder.append(":</p>");
                    builder.append(nl);
                    builder.append(
                            "            <pre style=\"background-color:#F0F0F0;\">");
                    XMLText.escapeXML(pf.postInstallShell, builder);
                    builder.append("</pre>");
                }

                builder.append("</li>");
                builder.append(nl);
            }

            builder.append("        </ul></td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        // location is always shown in its absolute external form, never relative.
        if (location != null) {
            builder.append("      <tr>");
            builder.append(nl);
            builder.append("        <th align=\"right\" valign=\"top\">");
            XMLText.escapeXML(Msg.msg("addon.location"), builder);
            builder.append("</th>");
            builder.append(nl);
            builder.append("        <td>");
            XMLText.escapeXML(location.toExternalForm(), builder);
            builder.append("</td>");
            builder.append(nl);
            builder.append("      </tr>");
            builder.append(nl);
        }

        builder.append("    </table>");
        builder.append(nl);
    }

    /**
     * Similar to toXHTML(String, String) but supports multiple addons.
     */
    public static String toXHTML(Addon[] addons, String title,
            String charset) {
        // Works like the single-addon version but has no fallback title: a null title leaves the
        // title element empty.
        StringBuilder builder = new StringBuilder();

        String nl = "\n";

        builder.append("<html>");
        builder.append(nl);

        builder.append("  <head>");
        builder.append(nl);

        if (charset != null) {
            builder.append("    <meta http-equiv=\"Content-Type\"");
            builder.append(" content=\"text/html; charset=");
            builder.append(charset);
            builder.append("\" />");
            builder.append(nl);
        }

        builder.append("    <title>");
        if (title != null) {
            XMLText.escapeXML(title, builder);
        }
        builder.append("</title>");
        builder.append(nl);

        builder.append("  </head>");
        builder.append(nl);

        builder.append("  <body>");
        builder.append(nl);

        toXHTML(addons, builder);

        builder.append("  </body>");
        builder.append(nl);

        builder.append("</html>");
        builder.append(nl);

        return builder.toString();
    }

    /**
     * Writes each addon's body content, preceded by an h1 heading holding its escaped name; addons
     * without a name get no heading.
     */
    public static void toXHTML(Addon[] addons,
            StringBuilder builder) {
        String nl = "\n";

        for (int i = 0; i < addons.length; ++i) {
            if (addons[i].name != null) {
                builder.append(nl);
                builder.append("  <h1>");
                XMLText.escapeXML(addons[i].name, builder);
                builder.append("</h1>");
                builder.append(nl);
                builder.append(nl);
            }

            addons[i].toXHTML(builder);
            builder.append(nl);
        }
    }

    // -----------------------------------------------------------------------
    // Private static fields
    // -----------------------------------------------------------------------

    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'Z'", Locale.US);
    static {
        // The pattern writes year, month and day followed by a literal Z; setting the zone to GMT
        // makes the written day the GMT day, whatever the default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    /**
     * Parses a .xxe_addon file or a ZIP file and creates the
     * corresponding Addons holding the properties of the addons.
     */
    public static final class Loader extends DefaultHandler {
        // --------------------------------------------------------------------
        // Private fields
        // --------------------------------------------------------------------

        private ArrayList<Addon> addonList = new ArrayList<Addon>();

        /**
         * Set by the parser before startDocument. invalidSpec reads the current position from it,
         * and the addon start handler copies its system ID, line and column.
         */
        private Locator locator;

        /**
         * Position of the start tag of the addon element being parsed. It is kept so that errors
         * found only at its end tag, through invalidSpec2, point at the addon as a whole; it is
         * null and -1 outside an addon element.
         */
        private String addonSystemId;
        private int addonLineNumber, addonColumnNumber;

        // True unless an addons element has been found. When false,
        // every addon element must have a valid location attribute.
        private boolean singleAddon;

        /**
         * The addon being built, non-null only between an addon start tag and end tag. Every field
         * element checks it to reject content outside an addon, and a non-null value at an addon
         * start tag means nesting.
         */
        private Addon addon;

        /**
         * Platforms collected for the current platforms element, and the single platform element
         * now open. platform is null between platform elements, which is how a platform nested
         * inside another is rejected.
         */
        private ArrayList<Platform> platformList = new ArrayList<Platform>();
        private Platform platform;

        /**
         * Controls how characters are captured: NONE ignores text, TEXT keeps raw characters for
         * plain-valued elements, and HTML escapes text and rebuilds XHTML child elements for
         * author, abstract and documentation.
         */
        private static enum Collect {
            NONE,
            TEXT,
            HTML
        }

        private Collect collect;

        /**
         * Capture buffer for the element being read. It is non-null exactly while a capturing
         * element is open and is set back to null, together with collect, at that element's end
         * tag.
         */
        private StringBuilder collected;

        // --------------------------------------------------------------------
        // Constructors
        // --------------------------------------------------------------------

        public Loader() {
        }

        // --------------------------------------------------------------------
        // Public methods
        // --------------------------------------------------------------------

        /**
         * Same as loadAll(file, true, true, false).
         * See loadAll(File, boolean, boolean, boolean).
         *
         * @return an Addon[] containing the zero, one or more addons found.
         * Guaranteed not null.
         */
        public Addon[] loadAll(File file) throws IOException {
            return this.loadAll(file, true, true, false);
        }

        /**
         * Loads every addon found in the ZIP files and unzipped
         * directories contained in directory file.
         *
         * @param file the directory to be scanned.
         *
         * @param zip whether ZIP files must be loaded.
         *
         * @param unzip whether unzipped directories must be loaded.
         *
         * @param loadDependent whether subdirectories which are not
         * unzipped addon directories must be scanned recursively.
         *
         * @return an Addon[] containing the zero, one or more addons found.
         * Guaranteed not null.
         */
        public Addon[] loadAll(File file, boolean zip, boolean unzip,
                boolean loadDependent) throws IOException {
            // The HashSet drops addons that are equal under compareTo, so the same category, name,
            // version and xxeVersion found both as a ZIP and as an unzipped directory is kept
            // once, as the one added first. The returned order is the set's iteration order, not
            // directory order.
            HashSet<Addon> allAddons = new HashSet<Addon>();
            doLoadAll(file, zip, unzip, loadDependent, allAddons);

            Addon[] array = new Addon[allAddons.size()];
            allAddons.toArray(array);
            return array;
        }

        /**
         * Visits each child of file. A directory holding the removal marker is skipped entirely,
         * neither loaded nor descended into. Other directories are tried as unzipped addons, and
         * only one that is not an addon is scanned recursively, and only when loadDependent is
         * true. Plain files are loaded when their name ends in .zip in any case.
         */
        private void doLoadAll(File file, boolean zip, boolean unzip,
                boolean loadDependent, HashSet<Addon> allAddons)
                throws IOException {
            File[] children = FileUtil.checkedListFiles(file);
            for (int i = 0; i < children.length; ++i) {
                file = children[i];
                Addon addon = null;

                if (file.isDirectory()) {
                    if (!isMarkedAsRemoved(file)) {
                        if (unzip) {
                            addon = loadFromUnzipDir(file);
                        }
                        if (addon == null && loadDependent) {
                            doLoadAll(file, zip, unzip, loadDependent, allAddons);
                        }
                    }
                } else {
                    // A .zip file that ZipFile cannot open throws, and that IOException, like any
                    // parse error, ends the whole scan.
                    if (zip && file.getName().toLowerCase().endsWith(".zip")) {
                        addon = loadFromZipFile(file);
                    }
                }

                if (addon != null) {
                    allAddons.add(addon);
                }
            }
        }

        /**
         * A directory counts as removed when it contains a file with this marker name, even if it
         * is also a valid unzipped addon.
         */
        private static final boolean isMarkedAsRemoved(File file) {
            return new File(file, "__REMOVED_XXE_ADDON__").exists();
        }

        /**
         * Same as loadFromZipFile(file, null).
         * See loadFromZipFile(File, String[]).
         */
        public Addon loadFromZipFile(File file) throws IOException {
            return this.loadFromZipFile(file, null);
        }

        /**
         * Loads the single addon described in the .xxe_addon file
         * contained within a XXE addon ZIP file.
         *
         * @param file the XXE addon ZIP file.
         *
         * @param rootDir a String[] of size 1 or null. If not null, on return
         * rootDir[0] holds the root directory of the packaged addon. Attention:
         * this directory might be different from
         * URIComponent.getRawBaseName(file.getName()).
         *
         * @return the loaded addon or null if file is not a XXE addon ZIP file.
         */
        public Addon loadFromZipFile(File file, String[] rootDir)
                throws IOException {
            // Stays null unless both the archive layout and the parse qualify.
            Addon addon = null;

            ZipFile zipFile = new ZipFile(file);

            try {
                String topDir = null;
                ZipEntry addonEntry = null;

                // Checks every entry in one pass. Every entry must sit under one common top-level
                // directory, and among entries directly inside it exactly one may end in
                // .xxe_addon, in any case. For entries d/, d/a.xxe_addon and d/lib/b.xxe_addon,
                // the first is skipped as not a spec file, the second is chosen, and the third is
                // skipped because another slash follows index 1.
                for (Enumeration<? extends ZipEntry> e = zipFile.entries();
                        e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();

                    String pathname = entry.getName();
                    int slash = pathname.indexOf('/');
                    // A slash of -1 means a file at the archive root and 0 means a path starting
                    // with a slash; either disqualifies the whole archive, clearing any spec entry
                    // found so far.
                    if (slash <= 0) {
                        addonEntry = null;
                        break;
                    }

                    // There can be a single top-level dir and it contains
                    // a single .xxe_addon file.
                    String dir = pathname.substring(0, slash + 1);
                    // The directory part includes its trailing slash, so d/ and dx/ never compare
                    // equal.
                    if (topDir == null) {
                        topDir = dir;
                    } else if (!topDir.equals(dir)) {
                        addonEntry = null;
                        break;
                    }

                    if (!pathname.toLowerCase().endsWith(".xxe_addon")
                            || pathname.indexOf('/', slash + 1) >= 0) {
                        // Not a .xxe_addon file or not the one
                        // found directly in the top-level dir.
                        continue;
                    }

                    // A second spec file directly in the top directory disqualifies the archive
                    // instead of one being picked.
                    if (addonEntry != null) {
                        // This zip contains more than one .xxe_addon file.
                        addonEntry = null;
                        break;
                    }

                    addonEntry = entry;
                }

                if (addonEntry != null) {
                    // The ZIP file's URL serves as the system ID, so relative location attributes
                    // resolve against the archive file; it also becomes the addon's location.
                    URL url = FileUtil.fileToURL(file);

                    InputStream in = zipFile.getInputStream(addonEntry);
                    Addon[] addons;
                    try {
                        addons = this.load(in, url);
                    } finally {
                        in.close();
                    }

                    // Only a document holding exactly one addon element qualifies; an a:addons
                    // document with several addons yields null.
                    if (addons != null && addons.length == 1) {
                        addon = addons[0];
                        // Any location parsed from the document is overwritten by the archive URL.
                        addon.location = url;

                        // specFileName is derived from the entry's path by
                        // URIComponent.getRawBaseName, while loadFromUnzipDir stores File.getName
                        // directly.
                        addon.specFileName =
                                URIComponent.getRawBaseName(addonEntry.getName());

                        if (rootDir != null) {
                            // topDir keeps its trailing slash, so rootDir[0] reads like d/.
                            rootDir[0] = topDir;
                        }
                    }
                }
            } finally {
                zipFile.close();
            }

            return addon;
        }

        /**
         * Loads the single addon described in the .xxe_addon file found at
         * the top-level of an unzipped directory.
         *
         * @return the loaded addon or null if dir is not an unzipped
         * directory containing only one .xxe_addon file.
         */
        public Addon loadFromUnzipDir(File dir) throws IOException {
            // Holds the only .xxe_addon file seen so far directly in dir; subdirectories are not
            // searched.
            File askFile = null;

            File[] children = FileUtil.checkedListFiles(dir);

            // There can be a single <name>.xxe_addon file in the dir.
            for (int i = 0; i < children.length; ++i) {
                File file = children[i];

                // Only regular files count, so a subdirectory whose name ends in .xxe_addon is
                // ignored; the suffix test ignores case.
                if (file.isFile()
                        && file.getName().toLowerCase().endsWith(".xxe_addon")) {
                    if (askFile == null) {
                        askFile = file;
                    } else {
                        // This dir contains more than one .xxe_addon file. Ignore it.
                        return null;
                    }
                }
            }

            if (askFile == null) {
                // This dir does not contain a .xxe_addon file.
                return null;
            }

            // Parse errors propagate as IOException instead of yielding null, so a malformed spec
            // file fails the caller; a valid document with zero or several addon elements yields
            // null.
            Addon[] addons = this.load(askFile);
            if (addons.length != 1) {
                // Not a single addon.
                return null;
            }

            Addon addon = addons[0];
            // location becomes the directory's URL, overriding any location attribute, and
            // specFileName becomes the spec file's name relative to that directory.
            addon.location = FileUtil.fileToURL(dir);
            addon.specFileName = askFile.getName();

            return addon;
        }

        /**
         * Same as load(FileUtil.fileToURL(file)).
         * See load(URL).
         */
        public Addon[] load(File file) throws IOException {
            return this.load(FileUtil.fileToURL(file));
        }

        /**
         * Loads a .xxe_addon file.
         *
         * @return an Addon[] containing the zero, one or more addons found
         * in the XML document.
         */
        public Addon[] load(URL url) throws IOException {
            // in stays null if openStream throws, and the finally block then has nothing to close;
            // otherwise the stream is closed whether parsing succeeds or fails.
            InputStream in = null;

            try {
                in = url.openStream();
                // Wraps an unbuffered stream in a 16384-byte buffer so the parser's many small
                // reads are served from memory.
                if (!(in instanceof BufferedInputStream)) {
                    in = new BufferedInputStream(in, 16384);
                }

                return this.load(in, url);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Addon[] load(InputStream in, URL url)
                throws IOException {
            // A new parser is made for each call and given the catalog entity resolver, so
            // external entities go through XMLCatalogs; any failure to create it is reported as an
            // IOException carrying the reason text.
            SAXParser parser = null;
            try {
                parser = XMLUtil.newSAXParser();
                parser.getXMLReader().setEntityResolver(XMLCatalogs.getEntityResolver());
            } catch (Exception e) {
                throw new IOException("cannot create XML parser: " +
                        ThrowableUtil.reason(e));
            }

            InputSource input = new InputSource(in);
            // With a null url the InputSource has no system ID, so relative location attributes
            // resolve with a null base and errors carry no file name.
            if (url != null)
                input.setSystemId(url.toExternalForm());

            // This handler is passed as both content and error handler, so startDocument resets
            // the state and error turns recoverable errors into fatal ones. A SAXParseException,
            // including those raised by invalidSpec and invalidSpec2, becomes an IOException with
            // system ID, line and column; other SAXExceptions keep only their reason.
            try {
                parser.parse(input, this);
            } catch (SAXParseException e) {
                String detail;
                if (e.getSystemId() == null) {
                    detail = "XML error at : " + e.getMessage();
                } else {
                    detail = "XML error at '" + e.getSystemId() +
                            "', line " + e.getLineNumber() +
                            ", column " + e.getColumnNumber() +
                            ": " + e.getMessage();
                }

                throw new IOException(detail);

            } catch (SAXException e) {
                throw new IOException(ThrowableUtil.reason(e));
            }

            // The list is copied and then cleared so the Loader holds no addons between calls;
            // leftovers from a failed parse are discarded by the next startDocument.
            Addon[] array = new Addon[addonList.size()];
            addonList.toArray(array);
            addonList.clear();
            return array;
        }

        // --------------------------------------------------------------------
        // SAX object handler
        // --------------------------------------------------------------------

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        /**
         * Resets every piece of parse state so one Loader can read several documents in turn;
         * singleAddon starts true until an addons element appears.
         */
        public void startDocument() throws SAXException {
            addonList.clear();
            singleAddon = true;
            this.addon = null;
            this.addonSystemId = null;
            this.addonLineNumber = -1;
            this.addonColumnNumber = -1;

            platformList.clear();
            this.platform = null;

            collect = Collect.NONE;
            collected = null;
        }

        /**
         * Dispatches on local name alone. Each addon child checks that an addon is open and that
         * its field is still unset, which rejects repeats; each category child also requires
         * category to be UNKNOWN, so only one is allowed. Value elements start a capture buffer
         * that endElement converts. XHTML elements inside an HTML capture are re-serialized into
         * the buffer; any other element outside the addon namespace is rejected, while unknown
         * names inside that namespace pass silently.
         */
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes attrs) throws SAXException {
            if ("addon".equals(localName)) {
                if (this.addon != null) {
                    invalidSpec("nested addon element");
                }

                // The start position is recorded here so that invalidSpec2, called from the end
                // tag, reports where this addon began.
                this.addon = new Addon();
                this.addonSystemId = locator.getSystemId();
                this.addonLineNumber = locator.getLineNumber();
                this.addonColumnNumber = locator.getColumnNumber();

                // A present location is trimmed and resolved against the document's system ID
                // through XMLCatalogs.resolveURI. A blank value, a malformed system ID or an
                // unresolvable location leaves url null and raises an invalid location error
                // quoting the trimmed text.
                URL url = null;
                String location = attrs.getValue("", "location");
                if (location != null) {
                    location = location.trim();
                    if (location.length() > 0) {
                        try {
                            URL base = null;

                            String systemId = locator.getSystemId();
                            if (systemId != null)
                                base = new URL(systemId);

                            url = XMLCatalogs.resolveURI(location, base);
                        } catch (MalformedURLException e) {
                        }
                    }
                    if (url == null) {
                        invalidSpec("invalid location attribute '" + location + "'");
                    }
                }

                // Inside an addons element every addon needs a location; a lone addon may omit it,
                // and url then stays null.
                if (!singleAddon) {
                    if (url == null) {
                        invalidSpec("invalid or missing location attribute");
                    }
                }

                this.addon.location = url;
            } else if ("category".equals(localName)) {
                // category itself only checks its context; the child element that follows sets the
                // value, and endElement does nothing for either.
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }
            } else if ("translation".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.TRANSLATION;
            } else if ("dictionary".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.DICTIONARY;
            } else if ("configuration".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.CONFIGURATION;
            } else if ("foProcessorPlugin".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.FO_PROCESSOR_PLUGIN;
            } else if ("imageToolkitPlugin".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.IMAGE_TOOLKIT_PLUGIN;
            } else if ("virtualDrivePlugin".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.VIRTUAL_DRIVE_PLUGIN;
            } else if ("formatPlugin".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                // formatPlugin has no constant of its own and loads as OTHER with a fixed label as
                // otherCategory.
                this.addon.category = Category.OTHER;
                this.addon.otherCategory = "Non-XML format plug-in";
            } else if ("otherCategory".equals(localName)) {
                if (this.addon == null ||
                        this.addon.category != Category.UNKNOWN) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.addon.category = Category.OTHER;
                // The name attribute is collapsed and must not be blank, which keeps otherCategory
                // non-null for OTHER.
                this.addon.otherCategory = getNonEmptyToken(attrs, "name");
                if (this.addon.otherCategory == null) {
                    invalidSpec("invalid or missing name attribute");
                }
            } else if ("name".equals(localName)) {
                if (this.addon == null || this.addon.name != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("version".equals(localName)) {
                if (this.addon == null || this.addon.version != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("requires".equals(localName)) {
                // requires and excludes may repeat, so unlike name they only check that an addon
                // is open.
                if (this.addon == null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("excludes".equals(localName)) {
                if (this.addon == null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("author".equals(localName)) {
                if (this.addon == null || this.addon.author != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                // author, abstract and documentation capture in HTML mode so that nested XHTML
                // markup is kept.
                collect = Collect.HTML;
                collected = new StringBuilder();
            } else if ("date".equals(localName)) {
                if (this.addon == null || this.addon.date != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("abstract".equals(localName)) {
                if (this.addon == null || this.addon.abstract_ != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.HTML;
                collected = new StringBuilder();
            } else if ("documentation".equals(localName)) {
                if (this.addon == null || this.addon.documentation != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.HTML;
                collected = new StringBuilder();
            } else if ("xxeVersion".equals(localName)) {
                if (this.addon == null || this.addon.xxeVersion != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("platforms".equals(localName)) {
                // A second platforms element is rejected because addon.platforms is set at the end
                // of the first one; starting one clears any previous list.
                if (this.addon == null || this.addon.platforms != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                platformList.clear();
                this.platform = null;
            } else if ("windows".equals(localName)) {
                // The platform elements cannot nest inside one another: platform must be null
                // until the current one ends.
                if (this.addon == null || this.platform != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.platform = new Platform(PlatformType.WINDOWS);
            } else if ("unix".equals(localName)) {
                if (this.addon == null || this.platform != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.platform = new Platform(PlatformType.UNIX);
            } else if ("mac".equals(localName)) {
                if (this.addon == null || this.platform != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.platform = new Platform(PlatformType.MAC);
            } else if ("genericUnix".equals(localName)) {
                if (this.addon == null || this.platform != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.platform = new Platform(PlatformType.GENERIC_UNIX);
            } else if ("otherPlatform".equals(localName)) {
                if (this.addon == null || this.platform != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                this.platform = new Platform(PlatformType.OTHER);
                this.platform.name = getNonEmptyToken(attrs, "name");
                if (this.platform.name == null) {
                    invalidSpec("invalid or missing name attribute");
                }

                // regexp is on only for the exact value true. The name is then compiled
                // case-insensitively right away, so a bad expression fails the load at this
                // element instead of at match time.
                this.platform.regexp = "true".equals(attrs.getValue("", "regexp"));
                if (this.platform.regexp) {
                    try {
                        this.platform.pattern =
                                Pattern.compile(this.platform.name, Pattern.CASE_INSENSITIVE);
                    } catch (PatternSyntaxException e) {
                        invalidSpec("'" + addon.name + "'" + ", invalid otherPlatform regexp: " + ThrowableUtil.reason(e));
                    }
                }
            } else if ("postInstallShell".equals(localName)) {
                // postInstallShell is allowed only inside an open platform element and at most
                // once per platform.
                if (this.addon == null ||
                        this.platform == null ||
                        this.platform.postInstallShell != null) {
                    invalidSpec("unexpected " + qName + " element");
                }

                collect = Collect.TEXT;
                collected = new StringBuilder();
            } else if ("addons".equals(localName)) {
                // An addons wrapper turns off single-addon mode for the rest of the document, so
                // every later addon element needs a location.
                singleAddon = false;
            } else if (collect == Collect.HTML &&
                    "http://www.w3.org/1999/xhtml".equals(namespaceURI)) {
                // XHTML element
                collected.append('<');
                // Rebuilds the start tag from the local name, dropping any prefix, and copies only
                // attributes without a namespace, each escaped and quoted by quoteXML; an img with
                // a src attribute becomes <img src="..." />.
                collected.append(localName);

                for (int i = 0, length = attrs.getLength(); i < length; ++i) {
                    if (attrs.getURI(i).length() == 0) {
                        String name = attrs.getLocalName(i);
                        String value = attrs.getValue(i);

                        collected.append(' ');
                        collected.append(name);
                        collected.append('=');
                        XMLText.quoteXML(value, collected);
                    }
                }

                // Elements listed in EMPTY_HTML_ELEMENTS are written self-closed here and get no
                // end tag in endElement; any other element is left open for endElement to close.
                if (!StringList.contains(EMPTY_HTML_ELEMENTS, localName)) {
                    collected.append('>');
                } else {
                    collected.append(" />");
                }
            } else if (!"http://www.obdelio.com/xmleditor/schema/addon".equals(namespaceURI)) {
                invalidSpec("unexpected " + qName + " element");
            }
        }

        public void characters(char[] buf, int offset, int length)
                throws SAXException {
            // Text is kept only while a capture buffer exists; text between other elements is
            // ignored. HTML capture escapes it so the fragment stays well-formed when it is later
            // appended raw, while TEXT capture keeps it raw because it becomes a value, not
            // markup.
            if (collected != null) {
                if (collect == Collect.HTML) {
                    XMLText.escapeXML(buf, offset, length, collected);
                } else {
                    collected.append(buf, offset, length);
                }
            }
        }

        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            // Checks the three required fields at the end tag and reports failures at the addon's
            // start position. It then files the addon and clears the start position, so later
            // errors report the current location.
            if ("addon".equals(localName)) {
                if (this.addon.category == Category.UNKNOWN ||
                        this.addon.name == null ||
                        this.addon.version == null) {
                    invalidSpec2("addon element is missing one or more " +
                            "required child elements: category, name, version");
                }

                addonList.add(this.addon);

                this.addon = null;
                this.addonSystemId = null;
                this.addonLineNumber = -1;
                this.addonColumnNumber = -1;

            } else if ("category".equals(localName)) {
                // Nothing to do.

            } else if ("translation".equals(localName)) {
                // Nothing to do.

            } else if ("dictionary".equals(localName)) {
                // Nothing to do.

            } else if ("configuration".equals(localName)) {
                // Nothing to do.

            } else if ("foProcessorPlugin".equals(localName)) {
                // Nothing to do.

            } else if ("imageToolkitPlugin".equals(localName)) {
                // Nothing to do.

            } else if ("virtualDrivePlugin".equals(localName)) {
                // Nothing to do.

            } else if ("formatPlugin".equals(localName)) {
                // Nothing to do.

            } else if ("otherCategory".equals(localName)) {
                // Nothing to do.

            } else if ("name".equals(localName)) {
                // Collapses runs of white space and trims, so a name spread across lines becomes
                // single-spaced; a name left empty is rejected.
                this.addon.name =
                        XMLText.collapseWhiteSpace(collected.toString());
                if (this.addon.name.length() == 0) {
                    invalidSpec2("empty name element");
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("version".equals(localName)) {
                // Version text is trimmed and must parse; VersionNumber.fromString returning null
                // is reported as empty or invalid.
                this.addon.version =
                        VersionNumber.fromString(collected.toString().trim());
                if (this.addon.version == null) {
                    invalidSpec2("empty or invalid version element");
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("requires".equals(localName)) {
                String requires =
                        XMLText.collapseWhiteSpace(collected.toString());
                // Each requires value is collapsed and must be non-empty and differ from the
                // addon's own name. The comparison is case-sensitive and uses the name parsed so
                // far, so a requires that comes before the name element only meets a null name.
                if (requires.length() == 0 || requires.equals(this.addon.name)) {
                    invalidSpec2("empty or invalid requires element");
                }

                // The array grows by one per element through StringList.append, so entries keep
                // document order.
                if (this.addon.requires == null) {
                    this.addon.requires = new String[] {requires};
                } else {
                    this.addon.requires =
                            StringList.append(this.addon.requires, requires);
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("excludes".equals(localName)) {
                String excludes =
                        XMLText.collapseWhiteSpace(collected.toString());
                if (excludes.length() == 0 || excludes.equals(this.addon.name)) {
                    invalidSpec2("empty or invalid excludes element");
                }

                if (this.addon.excludes == null) {
                    this.addon.excludes = new String[] {excludes};
                } else {
                    this.addon.excludes =
                            StringList.append(this.addon.excludes, excludes);
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("author".equals(localName)) {
                // author, abstract and documentation are trimmed and become null when blank, with
                // no error, unlike name.
                this.addon.author = collected.toString().trim();
                if (this.addon.author.length() == 0) {
                    this.addon.author = null;
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("date".equals(localName)) {
                try {
                    // DateValue parses the trimmed text, and its failure is reported at the
                    // addon's start position.
                    this.addon.date =
                            DateValue.parseDate(collected.toString().trim()).toDate();
                } catch (InvalidDataException e) {
                    invalidSpec2("invalid date element: " +
                            ThrowableUtil.reason(e));
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("abstract".equals(localName)) {
                this.addon.abstract_ = collected.toString().trim();
                if (this.addon.abstract_.length() == 0) {
                    this.addon.abstract_ = null;
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("documentation".equals(localName)) {
                this.addon.documentation = collected.toString().trim();
                if (this.addon.documentation.length() == 0) {
                    this.addon.documentation = null;
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("xxeVersion".equals(localName)) {
                // A single trailing plus is stripped and sets xxeVersionPlus before parsing, so
                // text ending in + parses as the version in front of it; the flag is set even if
                // parsing then fails, but that failure aborts the load.
                String version = collected.toString().trim();
                if (version.endsWith("+")) {
                    addon.xxeVersionPlus = true;
                    version = version.substring(0, version.length() - 1);
                }
                
                this.addon.xxeVersion =
                        VersionNumber.fromString(version);
                if (this.addon.xxeVersion == null) {
                    invalidSpec2("empty or invalid xxeVersion element");
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("platforms".equals(localName)) {
                // An empty platforms element is an error, so platforms is either null or
                // non-empty.
                if (platformList.size() == 0) {
                    invalidSpec2("empty platforms element");
                }

                this.addon.platforms = new Platform[platformList.size()];
                platformList.toArray(this.addon.platforms);
                platformList.clear();
            } else if ("windows".equals(localName)) {
                // Each platform element's end appends it to platformList and clears platform for
                // the next sibling.
                platformList.add(this.platform);
                this.platform = null;
            } else if ("unix".equals(localName)) {
                platformList.add(this.platform);
                this.platform = null;
            } else if ("mac".equals(localName)) {
                platformList.add(this.platform);
                this.platform = null;
            } else if ("genericUnix".equals(localName)) {
                platformList.add(this.platform);
                this.platform = null;
            } else if ("otherPlatform".equals(localName)) {
                platformList.add(this.platform);
                this.platform = null;
            } else if ("postInstallShell".equals(localName)) {
                // Script text is trimmed but otherwise kept raw; blank content is an error.
                this.platform.postInstallShell =
                        collected.toString().trim();
                if (this.platform.postInstallShell.length() == 0) {
                    invalidSpec2("empty postInstallShell element");
                }

                collect = Collect.NONE;
                collected = null;
            } else if ("addons".equals(localName)) {
                // Nothing to do.
            } else if (collect == Collect.HTML) {
                // Closes a rebuilt XHTML element, skipping those already written self-closed. Any
                // other unknown end tag is ignored, since its start tag was already checked.
                if (!StringList.contains(EMPTY_HTML_ELEMENTS, localName)) {
                    collected.append("</");
                    collected.append(localName);
                    collected.append('>');
                }
            }
        }

        /**
         * Reads an attribute without a namespace, collapses its white space, and returns null when
         * it is missing or blank; ' a   b ' becomes 'a b' and '   ' becomes null.
         */
        private static final String getNonEmptyToken(Attributes attrs,
                String name) {
            String value = attrs.getValue("", name);
            if (value != null) {
                value = XMLText.collapseWhiteSpace(value);
                if (value.length() == 0)
                    value = null;
            }

            return value;
        }

        /**
         * Routing recoverable errors to fatalError makes validation errors stop the parse as well.
         */
        public void error(SAXParseException e) throws SAXException {
            fatalError(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }

        /**
         * Reports at the parser's current position, for problems visible as soon as an element
         * starts.
         */
        private void invalidSpec(String errorMessage) throws SAXException {
            throw new SAXParseException(errorMessage, locator);
        }

        /**
         * Reports at the recorded start of the current addon element, for problems found only at
         * an end tag; with no recorded system ID, no position is given.
         */
        private void invalidSpec2(String errorMessage)
                throws SAXException {
            if (addonSystemId != null) {
                throw new SAXParseException(errorMessage, null,
                        addonSystemId, addonLineNumber, addonColumnNumber);
            } else {
                throw new SAXParseException(errorMessage, null);
            }
        }

        /**
         * Void XHTML elements, written self-closed with no end tag when captured markup is
         * rebuilt; any other element gets an explicit end tag even when empty.
         */
        private static final String[] EMPTY_HTML_ELEMENTS = {
                "hr", "br", "basefont", "img"
        };
    }
}
