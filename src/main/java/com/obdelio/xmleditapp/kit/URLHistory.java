/*
 * Most-recent-first list of URLs whose capacity is rounded up to a multiple of 3. When the list is
 * full, old entries are evicted while keeping a balance between file URLs and other URLs.
 * fromStrings and toStrings convert the list to and from external-form strings for storage. add
 * moves an existing URL to the front instead of duplicating it.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pool of last used URLs.
 */

public class URLHistory
{
    public static final int DEFAULT_CAPACITY = 15;
    public static final URL[] EMPTY = new URL[0];

    /**
     * Keeps the array's order, skips blank and malformed entries, and stops after DEFAULT_CAPACITY
     * URLs. URLs are appended directly without checkSize.
     */
    public static URLHistory fromStrings(String[] array)
    {
        URLHistory urlHistory = new URLHistory(); // DEFAULT_CAPACITY

        if (array != null)
        {
            int n = 0;

            for (int i = 0; i < array.length; ++i)
            {
                String s = array[i].trim();
                if (s.length() == 0)
                    continue;

                URL url = null;

                try
                {
                    url = URLUtil.createURL(s);
                }
                catch (MalformedURLException e)
                {
                    url = null;
                }

                if (url != null)
                {
                    urlHistory.urlList.add(url); // addLast

                    if (++n == DEFAULT_CAPACITY)
                        break;
                }
            }
        }

        return urlHistory;
    }

    public URLHistory()
    {
        this(DEFAULT_CAPACITY);
    }

    public URLHistory(int aCapacity)
    {
        setCapacity(aCapacity);
    }

    public void setCapacity(int aCapacity)
    {
        if (aCapacity <= 0)
            throw new IllegalArgumentException("capacity <= 0");

        // Multiple of 3.
        capacity = ((aCapacity + 2) / 3) * 3;

        // Lowering the capacity evicts entries at once.
        checkSize();
    }

    // Try to keep at least 1/3 of http and file URLs and not more than
    // 2/3 of them...
    protected void checkSize()
    {
        // Runs while size >= capacity, leaving at most capacity-1 entries so that add can insert
        // one. Each pass scans from the oldest end to find the oldest file URL and the oldest
        // non-file URL, and counts the non-file URLs.
        for (int size; (size = urlList.size()) >= capacity; )
        {
            int indexRemoveFile = -1;
            int indexRemoveHTTP = -1;
            int nHTTP = 0;

            for (int i = size - 1; i >= 0; --i)
            {
                URL url = urlList.get(i);

                if (url.getProtocol().equals("file"))
                {
                    if (indexRemoveFile < 0)
                        indexRemoveFile = i;
                }
                else
                {
                    if (indexRemoveHTTP < 0)
                        indexRemoveHTTP = i;

                    ++nHTTP;
                }
            }

            // A non-file URL is evicted when there are no file URLs, or when it is older than the
            // oldest file URL and non-file URLs exceed capacity/3. Example: capacity 15 with 10
            // non-file URLs, the oldest at index 14, evicts that one, since 10 > 5. Otherwise the
            // oldest file URL goes.
            if (indexRemoveFile < 0 ||
                (indexRemoveHTTP > indexRemoveFile &&
                 nHTTP > capacity / 3))
            {
                urlList.remove(indexRemoveHTTP);
            }
            else
            {
                urlList.remove(indexRemoveFile);
            }
        }
    }

    public int getCapacity()
    {
        return capacity;
    }

    /**
     * Removing an equal URL first moves a repeat to the front instead of storing it twice.
     * Trimming before the insert keeps the size within capacity.
     */
    public void add(URL url)
    {
        urlList.remove(url);
        checkSize();
        urlList.add(0, url); // addFirst
    }

    public void remove(URL url)
    {
        urlList.remove(url);
    }

    public int size()
    {
        return urlList.size();
    }

    public URL[] getAll()
    {
        return urlList.toArray(EMPTY);
    }

    public URL lastAdded()
    {
        if (urlList.size() > 0)
            return urlList.get(0);
        else
            return null;
    }

    /**
     * Converts the most recent file URL to a File, or returns null when the history holds none.
     */
    public File lastAddedFile()
    {
        URL url = lastAddedFileURL();
        return (url == null) ? null : URLUtil.urlToFile(url);
    }

    public URL lastAddedFileURL()
    {
        for (int i = 0, n = urlList.size(); i < n; ++i)
        {
            URL url = urlList.get(i);
            if (URLUtil.isFileURL(url))
                return url;
        }

        return null;
    }

    public String[] toStrings()
    {
        String[] s = new String[urlList.size()];

        for (int i = 0; i < s.length; ++i)
        {
            URL url = urlList.get(i);
            // External form is the string that fromStrings parses back.
            s[i] = url.toExternalForm();
        }

        return s;
    }

    // -----------------------------------------------------------------------
    // Data members
    // -----------------------------------------------------------------------

    protected ArrayList<URL> urlList = new ArrayList<URL>();
    /**
     * Always a positive multiple of 3, as set by setCapacity.
     */
    protected int capacity;
}
