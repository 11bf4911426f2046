/*
 * Pairs a resolved URL with the href text it came from and whether that href was absolute, all in
 * final fields. equals and hashCode use only the URL, while sameLocationAs also requires the same
 * href and absolute flag.
 */
package com.obdelio.xmledit.media;

import java.net.URL;

public final class Location
{
    public final URL url;
    public final String href;
    public final boolean isAbsoluteHref;

    public Location(URL url, String href, boolean isAbsoluteHref)
    {
        assert url != null;
        assert href != null;

        this.url = url;
        this.href = href;
        this.isAbsoluteHref = isAbsoluteHref;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other != null && other instanceof Location) {
            Location o = (Location) other;
            return url.equals(o.url);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return url.hashCode();
    }

    /**
     * Unlike equals, this fails for two locations whose href strings differ even when they share
     * one URL.
     */
    public boolean sameLocationAs(Location other)
    {
        return other != null && url.equals(other.url) &&
            href.equals(other.href) &&
            isAbsoluteHref == other.isAbsoluteHref;
    }
}
