/*
 * Keeps one process-wide table that maps lowercase MIME types and file extensions to Info records
 * carrying an icon. The first getMIMETypes call builds it: loadAll reads the list file line by
 * line, then adds every configuration that declares a MIME type, so a configuration overrides a
 * list entry with the same type or extension. Icons are loaded once per URL through a shared
 * cache, unloadable ones are dropped, and XML document types left without an icon get the shared
 * XML icon. Lookups try the MIME type first, minus any charset parameter, then the file extension.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Maps MIME types and file extensions to icons, loaded from
 * common/mime_types/mime_types.list and from the configurations.
 */

final class MIMETypes
{
	/**
	 * Supplies the configurations read by loadFromConfigurations.
	 */
	public final App app;

	/**
	 * Ordered by MIME type alone, which gives getAll its sort order.
	 */
	public static final class Info implements Comparable<Info>
	{
        public final String mimeType;
        public final String[] extensions;
        public final Icon icon;

        public Info(String mimeType, String[] extensions, Icon icon)
        {
            this.mimeType = mimeType;
            this.extensions = extensions;
            this.icon = icon;
        }

        public boolean isImage()
        {
            return MIMETypes.isImageType(mimeType);
        }

        public boolean isXMLDocument()
        {
            return MIMETypes.isXMLDocumentType(mimeType, extensions);
        }

        public Image getIconImage()
        {
            // Only an ImageIcon exposes an Image; any other Icon kind gives null.
            return (icon != null && icon instanceof ImageIcon) ?
                ((ImageIcon) icon).getImage() : null;
        }

        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Example: MIMETypes.Info[mimeType=text/xml,extensions=xml xsl,icon=...]. The extensions
         * part is omitted when the array is empty, and the text after icon= stays empty unless the
         * icon is an ImageIcon with a description.
         */
        public void toString(StringBuilder buffer)
        {
            buffer.append("MIMETypes.Info[mimeType=");
            buffer.append(mimeType);

            int n = extensions.length;
            if (n > 0)
            {
                buffer.append(",extensions=");
                for (int i = 0; i < n; ++i)
                {
                    if (i > 0)
                    {
                        buffer.append(' ');
                    }

                    buffer.append(extensions[i]);
                }
            }

            if (icon != null)
            {
                buffer.append(",icon=");
                if (icon instanceof ImageIcon)
                {
                    String descr = ((ImageIcon) icon).getDescription();
                    if (descr != null)
                    {
                        buffer.append(descr);
                    }
                }
            }

            buffer.append(']');
        }

        // Implementation of Comparable

        public int compareTo(Info that)
        {
            return this.mimeType.compareTo(that.mimeType);
        }
	}

	private static boolean isImageType(String mimeType)
	{
		assert mimeType != null;

		return mimeType.startsWith("image/");
	}

	/**
	 * indexOf > 0 demands text before the match. Example: image/svg+xml counts as an XML document,
	 * while application/xml-dtd does not unless its extensions include xml, which is matched
	 * exactly and case-sensitively, so callers pass lowercase extensions.
	 */
	private static boolean isXMLDocumentType(String mimeType, String[] extensions)
	{
		assert mimeType != null;
		assert extensions != null;

		// Examples
		//  text/xml
		//  application/xml

		final boolean found = (mimeType.indexOf("/xml") > 0 ||
							   mimeType.indexOf("+xml") > 0);
		final boolean notFound =
			(mimeType.indexOf("/xml-dtd") >= 0 ||
			 mimeType.indexOf("/xml-external-parsed-entity") >= 0);

		if (found && !notFound)
		{
			return true;
		}

		for (String ext : extensions)
		{
			if ("xml".equals(ext))
			{
				return true;
			}
		}

		return false;
	}

    /**
     * @param mimeType a MIME type. May be null.
     * @param fileName a file name. May be null.
     * @return true if the specified type is an XML type.
     */

    public static boolean isXMLText(String mimeType, String fileName)
    {
        // regionMatches compares case-insensitively, so Doc.XML matches; a name shorter than four
        // characters gives a negative offset and no match.
        if (fileName != null)
        {
            if (fileName.regionMatches(
                    true, fileName.length() - 4, ".xml", 0, 4))
            {
                return true;
            }
        }

        // Unlike isXMLDocumentType, image types are excluded here, so image/svg+xml is not XML
        // text.
        if (mimeType != null)
        {
            mimeType = mimeType.toLowerCase();

            final boolean found = (mimeType.indexOf("/xml") > 0 ||
                                   mimeType.indexOf("+xml") > 0);
            final boolean notFound =
                (mimeType.indexOf("/xml-dtd") >= 0 ||
                 mimeType.indexOf("/xml-external-parsed-entity") >= 0);
            final boolean image = mimeType.startsWith("image/");

            return (found && !notFound && !image);
        }

        return false;
    }

    /**
     * Private: instances come only from getMIMETypes, and both tables are complete when the
     * constructor returns.
     */
    private MIMETypes(App app)
	{
		this.app = app;
		loadAll();
	}

    /**
     * Replaces both maps with fresh ones. The default XML icon is loaded first and put in the icon
     * cache, so list entries whose icon resolves to the same URL reuse it instead of loading it
     * again.
     */
    private synchronized void loadAll()
	{
        mimeTypeToInfo = new HashMap<String,Info>();
		extensionToInfo = new HashMap<String,Info>();

		HashMap<URL,ImageIcon> cache = new HashMap<URL,ImageIcon>();
		ImageIcon iconImageXML = null;
		{
			final URL iconURL = resolveURL(xmlIconURL);
			if(iconURL != null)
			{
				iconImageXML = new ImageIcon(iconURL, iconURL.toExternalForm()); 
				if (iconImageXML.getImageLoadStatus() == MediaTracker.COMPLETE)
				{
					cache.put(iconURL, iconImageXML); 
				}
				else
				{
					// bad icon
					iconImageXML = null;
				}
			}
		}
		// Order matters: configurations loaded after the file overwrite its entries for the same
		// type or extension.
		loadFromFiles(iconImageXML, cache);
        loadFromConfigurations(iconImageXML);
	}

    /**
     * Resolves through the XML catalogs with no base URL; a malformed URL is reported on standard
     * error and gives null.
     */
    private URL resolveURL(String url)
    {
        URL result = null;
		try
		{
            result = XMLCatalogs.resolveURI(url, null);
		}
		catch (MalformedURLException ignored)
		{
            reportError("Cannot resolve '" + url +
				   "': " + ThrowableUtil.reason(ignored));

		}
        return result;
	}


	private void loadFromFiles(ImageIcon iconImageXML, Map<URL,ImageIcon> cache)
	{
        URL listURL = resolveURL(mimeTypesURL);

		if(listURL != null)
		{
			try
			{
                loadFromFile(listURL, iconImageXML, cache);
			}
			catch (IOException ignored)
			{
                reportError("Cannot load '" + listURL +
				   "': " + ThrowableUtil.reason(ignored));
			}
		}
	}

    /**
     * Each line that is neither blank nor starting with # is split by StringUtil.split into a MIME
     * type, an icon URL or -, then one or more extensions. Example: fields text/xml, xml.png, xml,
     * xsl map both xml and xsl to one Info whose icon is resolved against listURL. Later lines
     * overwrite earlier ones with the same type or extension.
     */
    private void loadFromFile(URL listURL, ImageIcon iconImageXML, Map<URL,ImageIcon> cache)
        throws IOException
    {
        String list = URLUtil.loadString(listURL, "UTF-8");
        String[] lines = StringUtil.split(list, '\n');

        for (int i = 0; i < lines.length; ++i)
        {
            // trim also strips a trailing carriage return left by splitting on newlines only.
            String line = lines[i].trim();

            if (line.length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }

            String[] fields = StringUtil.split(line);
            // Fewer than three fields means no extension was given; the line is reported with its
            // 1-based number and skipped.
            if (fields.length < 3)
            {
                reportError("'" + listURL +
                            "', line " + (1+i) + ": syntax error");
                continue;
            }

            String mimeType = fields[0].toLowerCase();
            String iconURL = fields[1];
            String[] extensions = toLowerCase(ArrayUtil.subArray(fields, 2));

            ImageIcon icon = null;
            // - means no icon; a malformed or unresolvable icon URL, or an image that fails to
            // load, leaves icon null and is reported.
            if (!"-".equals(iconURL))
            {
                URL url = null;
                try
                {
                    url = XMLCatalogs.resolveURI(iconURL, listURL);
                }
                catch (MalformedURLException ignored)
                {
                }

                if (url != null)
                {
                    icon = cache.get(url);
                    if (icon == null)
                    {
                        icon = new ImageIcon(url, url.toExternalForm());
                        if (icon.getImageLoadStatus() == MediaTracker.COMPLETE)
                        {
                            cache.put(url, icon);
                        }
                        else
                        {
                            // bad icon
                            icon = null;
                        }
                    }
                }

                if (icon == null)
                {
                    reportError("'" + listURL + "',"+
                                " line " + (1+i) + ":"+
                                " bad icon '" + iconURL + "'");
                }
            }

            // Applies even when the named icon failed to load.
            if (icon == null && isXMLDocumentType(mimeType, extensions))
            {
                icon = iconImageXML;
            }

            Info info = new Info(mimeType, extensions, icon);

            mimeTypeToInfo.put(mimeType, info);

            for (String ext : extensions)
            {
                extensionToInfo.put(ext, info);
            }
        }
    }

    /**
     * Lowercases the elements of the given array itself and returns it; null becomes
     * StringUtil.EMPTY_LIST.
     */
    private static String[] toLowerCase(String[] array)
    {
        if (array == null)
        {
            array = StringUtil.EMPTY_LIST;
        }

        final int n = array.length;

        for (int i = 0; i < n; ++i)
        {
            array[i] = array[i].toLowerCase();
        }

        return array;
    }

    /**
     * Errors go to standard error only, and loading continues.
     */
    private static void reportError(String message)
    {
        System.err.println("*** MIME types error: " + message);
    }

	/**
	 * Configurations without a MIME type are skipped, and one with neither icon nor extensions
	 * adds nothing.
	 */
	private void loadFromConfigurations(ImageIcon iconImageXML)
	{
		for (Configuration conf : app.getConfigurations())
		{
			String mimeType = conf.getMIMEType();
			if (mimeType != null)
			{
				mimeType = mimeType.toLowerCase();

				String[] extensions = conf.getExtensions();
				extensions = toLowerCase(extensions);

				Icon icon = conf.getIcon();

				if (icon == null && isXMLDocumentType(mimeType, extensions))
				{
					icon = iconImageXML;
				}

				if (icon != null || extensions.length > 0)
				{
					Info info = new Info(mimeType, extensions, icon);

					mimeTypeToInfo.put(mimeType, info);
					for (String ext : extensions)
					{
						extensionToInfo.put(ext, info);
					}
				}
			}
		}
	}

    public Icon getIcon(String mimeType, String fileName)
    {
        Info info = get(mimeType, fileName);
        return (info == null) ? null : info.icon;
    }

    /**
     * Example: text/XML; charset=UTF-8 becomes text/xml by cutting at the last ; before charset=;
     * without such a ; the type is used as is. If no Info matches, the text after the file name's
     * last dot is looked up, e.g. archive.tar.gz gives gz, and a name without a dot is used whole.
     */
    public synchronized Info get(String mimeType, String fileName)
    {
        Info result = null;

        if (mimeType != null)
        {
            mimeType = mimeType.toLowerCase();

            // Remove charset=XXX param

            int t = mimeType.indexOf("charset=");
            if (t >= 0)
            {
                t = mimeType.lastIndexOf(';', t);
                if (t >= 0)
                {
                    mimeType = mimeType.substring(0, t).trim();
                }
            }

            result = mimeTypeToInfo.get(mimeType);
        }

        if (result == null && fileName != null)
        {
            int t = fileName.lastIndexOf('.');
            if (t >= 0)
            {
                fileName = fileName.substring(1+t);
            }

            fileName = fileName.toLowerCase();

            result = extensionToInfo.get(fileName);
        }

        return result;
    }

    /**
     * Returns a new array of every Info keyed by MIME type, sorted by type; an Info reachable only
     * through extensionToInfo is not included.
     */
    public synchronized Info[] getAll()
	{
        int n = mimeTypeToInfo.size();
        Info[] result = new Info[n];

        mimeTypeToInfo.values().toArray(result);
        if (n > 1)
        {
            Arrays.sort(result);
        }

		return result;
	}

    public String toString()
	{
        StringBuilder buffer = new StringBuilder();
        Info[] infos = getAll();

        for(int i = 0; i < infos.length; ++i)
        {
            if (i > 0)
            {
                buffer.append('\n');
            }

            buffer.append(infos[i]);
        }

        return buffer.toString();
	}

    /**
     * Both maps are keyed by lowercase strings; one Info may appear under its type and under each
     * of its extensions.
     */
    private HashMap<String,Info> mimeTypeToInfo;
    private HashMap<String,Info> extensionToInfo;

    /**
     * The app argument matters only on the first call; later calls return the same instance
     * whatever app they pass.
     */
    public static MIMETypes getMIMETypes(App app)
	{
        MIMETypes result;
        synchronized (cache)
        {
            if (cache[0] == null)
            {
                cache[0] = new MIMETypes(app);
            }
            result = cache[0];
        }
        return result;
	}

    /**
     * One-slot array used both as the holder and as the lock for getMIMETypes.
     */
    private static MIMETypes[] cache = new MIMETypes[1];

    static private final String xmlIconURL =
        "xxe-config:common/mime_types/xml.png";

	static private final String mimeTypesURL =
        "xxe-config:common/mime_types/mime_types.list";
}
