/*
 * Holds the settings of one audio or video element: its source, MIME type, optional poster,
 * playback flags and size. The constructor fills in the type from the source when it is not given
 * and rejects any type that is neither audio/ nor video/, so at construction exactly one of
 * isAudio and isVideo is true.
 */
package com.obdelio.xmledit.media;

import com.obdelio.util.ObjectUtil;

public final class MediaObject
{
    public String source; // never null

    public String type; // never null; must start with either audio/ or video/

    public String poster;

    public boolean autoPlay;

    public boolean loop;

    public boolean muted;

    public boolean controls;

    public int width;

    public int height;

    public MediaObject(String source,
                       String type, String poster,
                       boolean autoPlay, boolean loop, boolean muted,
                       boolean controls,
                       int width, int height)
    {
        if (source == null)
            throw new IllegalArgumentException("null source");
        
        // The type is guessed from the source only when none is given; a guess that is null or not
        // audio/ or video/ is rejected as well.
        if (type == null)
            type = MediaUtil.whichType(source);

        if (type == null ||
            !(type.startsWith("audio/") || type.startsWith("video/")))
            throw new IllegalArgumentException("null or invalid type");
        
        this.source = source;
        
        this.type = type;
        
        this.poster = poster;
        
        this.autoPlay = autoPlay;
        this.loop = loop;
        this.muted = muted;
        
        this.controls = controls;
        
        // Width and height are stored without checks.
        this.width = width;
        this.height = height;
    }

    public boolean isAudio()
    {
        return (type.startsWith("audio/"));
    }

    public boolean isVideo()
    {
        return (type.startsWith("video/"));
    }

    @Override
    public boolean equals(Object object)
    {
        // Two objects are equal only when all nine fields match: the three strings through
        // ObjectUtil.equals, the flags and sizes with ==.
        if (object != null && object instanceof MediaObject) {
            MediaObject other = (MediaObject) object;

            return (ObjectUtil.equals(source, other.source) &&
                    ObjectUtil.equals(type, other.type) &&
                    ObjectUtil.equals(poster, other.poster) &&
                    autoPlay == other.autoPlay &&
                    loop == other.loop &&
                    muted == other.muted &&
                    controls == other.controls &&
                    width == other.width &&
                    height == other.height);
        }

        return false;
    }
}
