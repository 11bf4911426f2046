package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

/**
 * Shared by nested schema loads. It tracks which locations are being loaded right now, and which
 * locations were registered for each target namespace.
 */
final class LoadContext
{
    public LoadContext()
    {}

    public void pushSchemaBeingLoaded(URL locationURL)
    {
        schemasBeingLoaded.push(locationURL);
    }

    public void popSchemaBeingLoaded()
    {
        schemasBeingLoaded.pop();
    }

    public boolean isSchemaBeingLoaded(URL locationURL)
    {
        // Uses URL.equals; Stack.search returns -1 when the location is absent.
        return (schemasBeingLoaded.search(locationURL) != -1);
    }

    /**
     * Duplicates, judged by URL.equals, are ignored. The list is replaced by a longer copy, so
     * arrays already returned by findSchemaLocations never change.
     */
    public void registerSchemaLocation(Namespace targetNS, URL locationURL)
    {
        URL[] list = (URL[])targetNSToLocations.get(targetNS);

        if (list != null)
        {
            boolean duplicate = false;

            for (int i=0; i < list.length; ++i)
            {
                if (list[i].equals(locationURL))
                {
                    duplicate = true;
                    break;
                }
            }

            if (duplicate)
                return;

            URL[] newList = new URL[list.length+1];
            System.arraycopy(list, 0, newList, 0, list.length);
            newList[list.length] = locationURL;
            list = newList;
        }
        else
        {
            list = new URL[] {locationURL};
        }

        targetNSToLocations.put(targetNS, list);
    }

    public URL[] findSchemaLocations(Namespace targetNS)
    {
        // Returns null when nothing was registered for targetNS.
        return (URL[])targetNSToLocations.get(targetNS);
    }

    // state

    private Stack schemasBeingLoaded = new Stack();
    private HashMap targetNSToLocations = new HashMap();
}
