/*
 * Serves java.net URLs from drives. connect borrows a shared drive from Drives for the URL and
 * keeps the drive-relative path; the stream getters open that path for reading or writing;
 * disconnect hands the drive back. Streams returned by the getters disconnect the connection when
 * closed or finalized, so one connection serves one transfer. Input and output exclude each other.
 * Header fields are built once from the resource's drive properties.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.URLUtil;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class URLConnectionImpl extends URLConnection
{
    /**
     * Non-null exactly while one Drives.get is unmatched by release; resource is the drive path of
     * url.
     */
    private Drive drive;
    private String resource;

    public URLConnectionImpl(URL url)
    {
        super(url);
    }

    @Override
    public void connect()
        throws IOException
    {
        // A second connect while a drive is held only sets connected, so the reference count is
        // raised at most once per connection.
        if (drive == null)
        {
            URI uri = URLUtil.urlToURI(url);

            if (uri == null)
                throw new IOException("cannot convert URL '" + url + "' to an URI");

            String[] resourceOut = new String[1];

            // Raises the drive's reference count; throws IOException for unsupported URIs or
            // failed connects, leaving drive null.
            drive = Drives.get(uri, resourceOut);
            resource = resourceOut[0];
        }

        connected = true;
    }

    /**
     * Clearing drive means that later calls, e.g. close followed by finalize, release it only
     * once.
     */
    public void disconnect()
    {
        connected = false;

        if (drive != null)
        {
            Drives.release(drive);

            drive = null;
            resource = null;
        }
    }

    /**
     * Last-chance release when the connection is garbage-collected without disconnect.
     */
    @Override
    protected void finalize()
    {
        this.disconnect();
    }

    // ---------------------------------------------------------------------

    @Override
    public void setDoInput(boolean doInput)
    {
        // Turning input on turns output off, so getInputStream and getOutputStream cannot both be
        // used on one connection.
        super.setDoInput(doInput);

        if (doInput)
            super.setDoOutput(false);
    }

    @Override
    public void setDoOutput(boolean doOutput)
    {
        super.setDoOutput(doOutput);

        if (doOutput)
            super.setDoInput(false);
    }

    // ---------------------------------------------------------------------

    @Override
    public InputStream getInputStream()
        throws IOException
    {
        // Throws IllegalStateException, not IOException, when this direction was not enabled.
        if (!doInput)
            throw new IllegalStateException("doInput==false");

        if (!connected)
            this.connect();

        try {
            return new AutoDisconnectInputStream(drive.openInputStream(resource));
        } catch (IOException e) {

            // Releases the drive when the open fails, since no stream exists to release it on
            // close.
            this.disconnect();
            throw e;
        }
    }

    /**
     * Ties the connection's lifetime to the stream: closing releases the drive even if the
     * underlying close throws.
     */
    private final class AutoDisconnectInputStream extends FilterInputStream
    {
        public AutoDisconnectInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        protected void finalize()
        {
            URLConnectionImpl.this.disconnect();
        }

        @Override
        public void close()
            throws IOException
        {
            try
            {
                super.close();
            }
            finally
            {
                URLConnectionImpl.this.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------------

    @Override
    public OutputStream getOutputStream()
        throws IOException
    {
        if (!doOutput)
            throw new IllegalStateException("doOutput==false");

        if (!connected)
            this.connect();

        try {
            return new AutoDisconnectOutputStream(drive.openOutputStream(resource, null));
        } catch (IOException e) {

            this.disconnect();
            throw e;
        }
    }

    /**
     * Same release-on-close behaviour as AutoDisconnectInputStream; FilterOutputStream.close
     * flushes before closing.
     */
    private final class AutoDisconnectOutputStream extends FilterOutputStream
    {
        public AutoDisconnectOutputStream(OutputStream out)
        {
            super(out);
        }

        @Override
        protected void finalize()
        {
            URLConnectionImpl.this.disconnect();
        }

        @Override
        public void close()
            throws IOException
        {
            try
            {
                super.close();
            }
            finally
            {
                URLConnectionImpl.this.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------------

    private static final String[] FIELD_NAMES =
        new String[] {
            "content-length",
            "content-type",
            "last-modified"
        };

    /**
     * Formats last-modified in an HTTP-style date pattern with US day and month names.
     */
    private static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Built on first use and kept; keys are lower case.
     */
    private HashMap<String, List<String>> headerFields;

    @Override
    public Map<String, List<String>> getHeaderFields()
    {
        // Built at most once: if the properties cannot be read, the empty map is kept and later
        // calls do not retry.
        if (headerFields == null)
        {
            headerFields = new HashMap<String, List<String>>();

            try
            {
                // Connecting here raises the drive's count; it is released only by disconnect or
                // by a returned stream's close.
                if (!connected)
                    this.connect();

                PropertyList[] propertyLists =
                    drive.getProperties(resource, Property.MEDIUM_LISTING, false);

                // Only the first property list is used, and each header is added only when the
                // drive reported a value, with -1 and null marking absence.
                if (propertyLists.length > 0)
                {
                    long value = propertyLists[0].getLength();
                    if (value >= 0L)
                    {
                        List<String> l = new ArrayList<String>();
                        l.add(Long.toString(value));
                        headerFields.put("content-length", l);
                    }

                    String sValue = propertyLists[0].getContentType();
                    if (sValue != null)
                    {
                        List<String> l = new ArrayList<String>();
                        l.add(sValue);
                        headerFields.put("content-type", l);
                    }

                    value = propertyLists[0].getLastModified();
                    if (value >= 0L)
                    {
                        List<String> l = new ArrayList<String>();
                        l.add(DATE_FORMAT.format(new Date(value)));
                        headerFields.put("last-modified", l);
                    }
                }
            }
            catch (IOException ignored)
            {
                ;
            }
        }

        return headerFields;
    }

    @Override
    public String getHeaderField(String name)
    {
        // Keys are stored in lower case, so lookups ignore case; null when the field is absent.
        List<String> l = this.getHeaderFields().get(name.toLowerCase());
        return (l == null) ? null : l.get(0);
    }

    @Override
    public String getHeaderFieldKey(int index)
    {
        // Indexes 0 to 2 name content-length, content-type and last-modified in that order,
        // whether or not the field has a value.
        return (index>=0 && index<FIELD_NAMES.length) ?
               FIELD_NAMES[index] : null;
    }

    @Override
    public String getHeaderField(int index)
    {
        // May return null for a valid index whose field the drive did not report.
        String key = this.getHeaderFieldKey(index);
        if (key == null)
            return null;
        return this.getHeaderField(key);
    }
}
