/*
 * Maps the XHTML audio and video elements to and from the media description a player edits.
 * getMediaInfo reads the element's sources, boolean flags and, for video, poster and size into a
 * MediaInfo, and setMediaInfo writes such a description back, replacing whatever sources were
 * there. initDelegate must run first, since the size parsing in getMediaInfo uses the style and
 * view factory it stores. Both methods return at once for an element of any other name.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.media.Location;
import com.obdelio.xmledit.media.MediaInfo;
import com.obdelio.xmledit.media.MediaPlayerDelegate;
import com.obdelio.xmledit.media.MediaUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A MediaPlayerDelegate for the XHTML audio and video elements: their src attribute or, without
 * it, their source children; poster, width and height (video only); autoplay, loop, muted and
 * controls.
 */
public final class MediaPlayerDelegateImpl implements MediaPlayerDelegate
{
    /**
     * Stored by initDelegate and handed to MediaUtil.parseSize together with the width and height
     * values.
     */
    private StyledViewFactory viewFactory;
    private Style style;

    private static final Name AUDIO_ELEM = Name.get(Namespace.XHTML, "audio");
    private static final Name VIDEO_ELEM = Name.get(Namespace.XHTML, "video");
    private static final Name SOURCE_ELEM = Name.get(Namespace.XHTML, "source");

    private static final Name SRC_ATTR = Name.get(Namespace.NONE, "src");
    private static final Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
    private static final Name POSTER_ATTR = Name.get(Namespace.NONE, "poster");
    private static final Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");
    private static final Name HEIGHT_ATTR = Name.get(Namespace.NONE, "height");
    private static final Name AUTOPLAY_ATTR = Name.get(Namespace.NONE, "autoplay");
    private static final Name LOOP_ATTR = Name.get(Namespace.NONE, "loop");
    private static final Name MUTED_ATTR = Name.get(Namespace.NONE, "muted");
    private static final Name CONTROLS_ATTR = Name.get(Namespace.NONE, "controls");

    public MediaPlayerDelegateImpl()
    {}

    @Override public void initDelegate(
        Element elem, Style style, StyleValue[] styleValues,
        StyledViewFactory viewFactory)
    {
        this.style = style;
        this.viewFactory = viewFactory;

        // Editing a source child rebuilds the player view.
        viewFactory.addDependencyOnChildren(elem.getNamespace(), elem.getLocalName());
    }

    @Override public void getMediaInfo(Element elem, MediaInfo info)
    {
        Name name = elem.getName();
        // Any other element leaves info untouched.
        if (name != AUDIO_ELEM && name != VIDEO_ELEM)
            return;

        // As in HTML, the source children count only when there is no src attribute.
        Location src = MediaUtil.getLocationAttribute(elem, SRC_ATTR);
        if (src != null) {
            // A src attribute gives exactly one source, with no type.
            info.addSource(src, null);
        } else {
            // Source children are taken in document order; one whose src gives no location is
            // skipped, and the read goes on with the next.
            for (Node node = elem.getFirstChild(); node != null;
                 node = node.getNextSibling()) {
                if (node.getType() == Node.Type.ELEMENT &&
                    ((Element) node).getName() == SOURCE_ELEM) {
                    Element source = (Element) node;
                    src = MediaUtil.getLocationAttribute(source, SRC_ATTR);
                    if (src != null) {
                        info.addSource(src, MediaUtil.getNonEmptyTokenAttribute(source,
                                                                                TYPE_ATTR));
                    }
                }
            }
        }

        // A flag is on whenever its attribute is present, whatever the value, so autoplay="false"
        // still reads as on.
        info.autoPlay = elem.hasAttribute(AUTOPLAY_ATTR);
        info.loop = elem.hasAttribute(LOOP_ATTR);
        info.muted = elem.hasAttribute(MUTED_ATTR);
        info.controls = elem.hasAttribute(CONTROLS_ATTR);

        // Only video reads poster, width and height; for audio these fields of info keep the
        // values they had.
        if (name == VIDEO_ELEM) {
            info.poster = MediaUtil.getLocationAttribute(elem, POSTER_ATTR);
            info.width = MediaUtil.parseSize(
                MediaUtil.getNonEmptyTokenAttribute(elem, WIDTH_ATTR), viewFactory, style);
            info.height = MediaUtil.parseSize(
                MediaUtil.getNonEmptyTokenAttribute(elem, HEIGHT_ATTR), viewFactory, style);
        }
    }

    @Override public void setMediaInfo(Element elem, MediaInfo info)
    {
        Name name = elem.getName();
        if (name != AUDIO_ELEM && name != VIDEO_ELEM)
            return;

        // The sources are written anew: a single source without a type as the src attribute,
        // otherwise as source children, before the other children (track, fallback content).
        elem.removeAttribute(SRC_ATTR);
        for (Node node = elem.getFirstChild(); node != null; ) {
            // The next sibling is taken before node may be removed, so the walk can go on past it.
            Node next = node.getNextSibling();
            if (node.getType() == Node.Type.ELEMENT &&
                ((Element) node).getName() == SOURCE_ELEM) {
                elem.removeChild(node);
            }
            node = next;
        }

        MediaInfo.Source[] sources = info.sources;
        // One source with a null type becomes src="movie.webm"; a single typed source, or two or
        // more, become source children. With no sources, neither is written.
        if (sources.length == 1 && sources[0].type == null) {
            elem.putAttribute(SRC_ATTR, sources[0].src.href);
        } else {
            // Every insert goes before this same node, so the new sources keep the order of
            // info.sources, ahead of the children left in place.
            Node before = elem.getFirstChild();
            for (MediaInfo.Source s : sources) {
                Element source = new Element(SOURCE_ELEM);
                source.putAttribute(SRC_ATTR, s.src.href);
                if (s.type != null)
                    source.putAttribute(TYPE_ATTR, s.type);
                elem.insertChild(before, source);
            }
        }

        setFlag(elem, AUTOPLAY_ATTR, info.autoPlay);
        setFlag(elem, LOOP_ATTR, info.loop);
        setFlag(elem, MUTED_ATTR, info.muted);
        setFlag(elem, CONTROLS_ATTR, info.controls);

        // For video, a null poster or a width or height of zero or less removes the attribute:
        // width 0 drops width, width 640 writes "640".
        if (name == VIDEO_ELEM) {
            setValue(elem, POSTER_ATTR, (info.poster == null)? null : info.poster.href);
            setValue(elem, WIDTH_ATTR,
                     (info.width > 0)? Integer.toString(info.width) : null);
            setValue(elem, HEIGHT_ATTR,
                     (info.height > 0)? Integer.toString(info.height) : null);
        }
    }

    /**
     * A boolean attribute is written in its XHTML form, autoplay="autoplay".
     */
    private static void setFlag(Element elem, Name attr, boolean on)
    {
        // The value is the attribute's own local name, so loop on writes loop="loop".
        setValue(elem, attr, on? attr.localPart : null);
    }

    private static void setValue(Element elem, Name attr, String value)
    {
        // A null value means the attribute is absent, so it is removed rather than written empty.
        if (value == null) {
            elem.removeAttribute(attr);
        } else {
            elem.putAttribute(attr, value);
        }
    }
}
