/*
 * Mutable description of a media element, holding ordered candidate sources, playback flags, an
 * optional poster and dimensions. Source.equals compares only the location URL, while
 * MediaInfo.equals uses the stricter sameSourceAs and sameLocationAs. As a result, differing
 * hrefs, absolute flags or source types count as differences there.
 */
package com.obdelio.xmledit.media;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;

public final class MediaInfo
{
    public static final class Source
    {
        public Location src;
        public String type;

        public Source(Location src, String type)
        {
            assert src != null;

            this.src = src;
            this.type = type;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other != null && other instanceof Source) {
                Source o = (Source) other;
                return src.equals(o.src);
            }

            return false;
        }

        public boolean sameSourceAs(Source other)
        {
            return other != null && src.sameLocationAs(other.src) &&
                ObjectUtil.equals(type, other.type);
        }
    }

    // ---------------------------------------------------------------------

    public static final Source[] NO_SOURCES = new Source[0];

    public Source[] sources;

    public boolean autoPlay;
    public boolean loop;
    public boolean muted;
    public boolean controls;

    public Location poster;

    public int width;
    public int height;

    public MediaInfo()
    {
        sources = NO_SOURCES;
    }

    public void addSource(Location src, String type)
    {
        // Appends at the end, so sources keep insertion order, which equals depends on.
        sources = ArrayUtil.append(sources, new Source(src, type));
    }

    @Override
    public boolean equals(Object other)
    {
        if (other != null && other instanceof MediaInfo) {
            MediaInfo o = (MediaInfo) other;

            int n = sources.length;
            if (n != o.sources.length) {
                return false;
            }

            // Sources are compared pairwise by index, so the same sources in another order are
            // unequal.
            for (int i = 0; i < n; ++i) {
                if (!sources[i].sameSourceAs(o.sources[i])) {
                    return false;
                }
            }

            // Posters match only when both are null or both have the same URL, href and absolute
            // flag.
            return autoPlay == o.autoPlay && loop == o.loop &&
                muted == o.muted && controls == o.controls &&
                ((poster == null && o.poster == null) ||
                 (poster != null && poster.
                  sameLocationAs(o.poster))) &&
                 width == o.width && height == o.height;
        }

        return false;
    }
}
