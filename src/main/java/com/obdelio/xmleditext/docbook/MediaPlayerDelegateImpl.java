/*
 * Maps DocBook audioobject and videoobject elements to a MediaInfo and back. initDelegate must run
 * first. It stores the style and view factory used to convert sizes, and records whether the
 * root's version is 5.1 or later, which decides what setMediaInfo may write. getMediaInfo walks
 * the audiodata or videodata children, taking every fileref as a source but parameters only from
 * the first one. For video it also looks for a poster imageobject among the element's siblings.
 * setMediaInfo removes those same nodes and rebuilds them from the MediaInfo, writing parameters
 * only onto the first data element it creates.
 */
package com.obdelio.xmleditext.docbook;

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
 A MediaPlayerDelegate for DocBook 5 and 5.1+ audioobject and videoobject.
*/
public final class MediaPlayerDelegateImpl implements MediaPlayerDelegate
{
    /**
     * Used with style by MediaUtil.parseSize when width or depth values are read; both are set
     * only in initDelegate.
     */
    private StyledViewFactory viewFactory;
    private Style style;
    /**
     * True when the root's version attribute is at least 5.1; it gates the autoplay attribute,
     * multimediaparam children and extra sources in setMediaInfo.
     */
    private boolean hasMultimediaparam;

    private static final Name AUDIOOBJECT_ELEM =
        Name.get(Namespace.DOCBOOK, "audioobject");
    private static final Name AUDIODATA_ELEM =
        Name.get(Namespace.DOCBOOK, "audiodata");
    private static final Name VIDEOOBJECT_ELEM =
        Name.get(Namespace.DOCBOOK, "videoobject");
    private static final Name VIDEODATA_ELEM =
        Name.get(Namespace.DOCBOOK, "videodata");
    private static final Name MULTIMEDIAPARAM_ELEM =
        Name.get(Namespace.DOCBOOK, "multimediaparam");
    private static final Name IMAGEOBJECT_ELEM =
        Name.get(Namespace.DOCBOOK, "imageobject");
    private static final Name IMAGEDATA_ELEM =
        Name.get(Namespace.DOCBOOK, "imagedata");

    private static final Name VERSION_ATTR =
        Name.get(Namespace.NONE, "version");
    private static final Name FILEREF_ATTR =
        Name.get(Namespace.NONE, "fileref");
    private static final Name FORMAT_ATTR =
        Name.get(Namespace.NONE, "format");
    private static final Name NAME_ATTR =
        Name.get(Namespace.NONE, "name");
    private static final Name VALUE_ATTR =
        Name.get(Namespace.NONE, "value");
    private static final Name ROLE_ATTR =
        Name.get(Namespace.NONE, "role");
    private static final Name AUTOPLAY_ATTR =
        Name.get(Namespace.NONE, "autoplay");
    private static final Name CONTENTWIDTH_ATTR =
        Name.get(Namespace.NONE, "contentwidth");
    private static final Name CONTENTDEPTH_ATTR =
        Name.get(Namespace.NONE, "contentdepth");
    private static final Name WIDTH_ATTR =
        Name.get(Namespace.NONE, "width");
    private static final Name DEPTH_ATTR =
        Name.get(Namespace.NONE, "depth");

    public MediaPlayerDelegateImpl()
    {}

    @Override public void initDelegate(
        Element elem, Style style, StyleValue[] styleValues,
        StyledViewFactory viewFactory)
    {
        this.style = style;
        this.viewFactory = viewFactory;

        Element rootElement = elem.getDocument().getRootElement();
        // A missing version attribute counts as 5.0 and so gives false; version="5.1" or "5.2"
        // gives true.
        hasMultimediaparam =
            rootElement.getDoubleAttribute(VERSION_ATTR, 5.0) >= 5.1;

        // The view of this element depends on its child elements.

        Namespace ns = elem.getNamespace();
        String localName = elem.getLocalName();
        // Registered per element name (adding it again changes nothing), so editing a data element
        // or its params rebuilds the player view.
        viewFactory.addDependencyOnChildren(ns, localName);
    }

    // ------------------------------------------------------------------------
    // From Docbook element to MediaInfo
    // ------------------------------------------------------------------------

    @Override public void getMediaInfo(Element elem, MediaInfo info)
    {
        // Any element other than audioobject or videoobject leaves info untouched.
        Boolean audioObject = isAudio(elem);
        if (audioObject == null)
            return;

        boolean isAudioObject = audioObject.booleanValue();
        Name dataName = (isAudioObject ? AUDIODATA_ELEM : VIDEODATA_ELEM);
        // Limits parameters to the first data element, which is where setMediaInfo writes them;
        // later data elements only contribute sources.
        boolean paramsParsed = false;

        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element)node;
                Name name = child.getName();

                if (name == dataName)
                {
                    // Each data element with a usable fileref adds one source, in document order.
                    parseSource(child, info);

                    if (!paramsParsed)
                    {
                        paramsParsed = true;
                        parseParams(isAudioObject, child, info);
                    }
                }
            }
        }

        // The poster is not a child of videoobject but a sibling imageobject with role="poster"
        // under the same parent.
        if (!isAudioObject)
        {
            Element parent = elem.getParentElement();

            if (parent != null)
            {
                for (Node node = parent.getFirstChild(); node != null;
                     node = node.getNextSibling())
                {
                    if (node.getType() == Node.Type.ELEMENT)
                    {
                        Element child = (Element)node;
                        Name name = child.getName();

                        if (name == IMAGEOBJECT_ELEM)
                        {
                            if ("poster".equals(
                                    child.getTokenAttribute(ROLE_ATTR,
                                                            null)))
                            {
                                parsePoster(child, info);
                                // Only the first poster imageobject is looked at, even if it
                                // yields no location.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Three-valued result: TRUE for audioobject, FALSE for videoobject, null for any other name so
     * callers can return early.
     */
    private static Boolean isAudio(Element elem)
    {
        Name name = elem.getName();

        if (name == AUDIOOBJECT_ELEM)
            return Boolean.TRUE;
        else if (name == VIDEOOBJECT_ELEM)
            return Boolean.FALSE;
        else
            return null;
    }

    private static void parseSource(Element elem, MediaInfo info)
    {
        // A data element whose fileref gives no location adds no source; the format is passed
        // along, possibly null.
        Location src = MediaUtil.getLocationAttribute(elem, FILEREF_ATTR);
        if (src != null)
        {
            info.addSource(src,
                           MediaUtil.getNonEmptyTokenAttribute(elem,
                                                               FORMAT_ATTR));
        }
    }

    private void parseParams(boolean isAudioObject, Element elem,
                             MediaInfo info)
    {
        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element)node;
                Name name = child.getName();

                if (name == MULTIMEDIAPARAM_ELEM)
                {
                    String paramName = MediaUtil.getNonEmptyTokenAttribute(
                        child, NAME_ATTR);
                    String paramValue = child.getTokenAttribute(VALUE_ATTR,
                                                                null);

                    // A multimediaparam lacking either its name or its value is skipped.
                    if (paramName != null && paramValue != null)
                        parseParam(isAudioObject, paramName, paramValue, info);
                }
            }
        }

        // Attributes of the data element.

        Name[] names = {
            AUTOPLAY_ATTR, WIDTH_ATTR, CONTENTWIDTH_ATTR, DEPTH_ATTR,
            CONTENTDEPTH_ATTR
        };
        // These data-element attributes go through parseParam after the multimediaparam children,
        // with their local names as parameter names, so they override params of the same name.
        // Within the list, contentwidth follows width and contentdepth follows depth; for example
        // width="300" contentwidth="400" leaves the width parsed from "400".
        for (int i = 0; i < names.length; i++)
        {
            Name name = names[i];

            String value = MediaUtil.getNonEmptyTokenAttribute(elem, name);
            if (value != null)
                parseParam(isAudioObject, name.localPart, value, info);
        }
    }

    private void parseParam(boolean isAudioObject,
                            String paramName, String paramValue,
                            MediaInfo info)
    {
        // The four flags are set whenever the name matches, whatever the value, and are never
        // cleared here.
        if ("autoplay".equals(paramName))
            info.autoPlay = true;

        if ("loop".equals(paramName))
            info.loop = true;

        if ("muted".equals(paramName))
            info.muted = true;

        if ("controls".equals(paramName))
            info.controls = true;

        // Sizes are taken for video only and converted with the style and view factory stored by
        // initDelegate.
        if (!isAudioObject)
        {
            if ("width".equals(paramName) || "contentwidth".equals(paramName))
            {
                info.width = MediaUtil.parseSize(paramValue, viewFactory,
                                                 style);
            }

            if ("depth".equals(paramName) || "contentdepth".equals(paramName))
            {
                info.height = MediaUtil.parseSize(paramValue, viewFactory,
                                                  style);
            }
        }
    }

    /**
     * Takes the fileref of the first imagedata child and stops there; if that gives no location,
     * info.poster keeps its previous value.
     */
    private static void parsePoster(Element elem, MediaInfo info)
    {
        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element)node;
                Name name = child.getName();

                if (name == IMAGEDATA_ELEM)
                {
                    Location src = MediaUtil.getLocationAttribute(
                        child, FILEREF_ATTR);
                    if (src != null)
                        info.poster = src;

                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // From MediaInfo to DocBook element
    // ------------------------------------------------------------------------

    @Override public void setMediaInfo(Element elem, MediaInfo info)
    {
        Boolean audioObject = isAudio(elem);
        // Non-media elements are left unchanged.
        if (audioObject == null)
            return;
        boolean isAudioObject = audioObject.booleanValue();
        Name dataName = (isAudioObject ? AUDIODATA_ELEM : VIDEODATA_ELEM);

        // Remove existing dataName, param and adjacent poster nodes.

        for (Node node = elem.getFirstChild(); node != null; )
        {
            // The next sibling is read before a possible removal, so the walk continues past the
            // removed node.
            Node nextNode = node.getNextSibling();

            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element)node;
                Name name = child.getName();

                // Every data element is removed, with the multimediaparam children inside it;
                // other children of elem stay.
                if (name == dataName)
                    elem.removeChild(node);
            }

            node = nextNode;
        }

        // Every imageobject with role="poster" under the parent is removed, not just one next to
        // elem, before a new poster is added.
        if (!isAudioObject)
        {
            Element parent = elem.getParentElement();

            if (parent != null)
            {
                for (Node node = parent.getFirstChild(); node != null; )
                {
                    Node nextNode = node.getNextSibling();

                    if (node.getType() == Node.Type.ELEMENT)
                    {
                        Element child = (Element)node;
                        Name name = child.getName();

                        if (name == IMAGEOBJECT_ELEM)
                        {
                            if ("poster".equals(
                                    child.getTokenAttribute(ROLE_ATTR,
                                                            null)))
                            {
                                parent.removeChild(node);
                            }
                        }
                    }

                    node = nextNode;
                }
            }
        }

        // Insert new dataName, param and adjacent poster nodes.

        int nbrSources = info.sources.length;

        // With no sources, one data element is still written, so the object keeps a data child.
        if (nbrSources == 0)
        {
            // Keep this one even if there's not (yet) a "fileref=" attribute.
            addDataElement(elem, dataName, null);
        }
        else
        {
            Element data_elem = addDataElement(elem, dataName, info.sources[0]);

            // Size attributes are written for any version, while autoplay, the other flags and
            // extra sources need 5.1+. With version 5.0 and three sources, only the first source
            // is written and those flags are dropped.
            addParams1(isAudioObject, data_elem, info);

            if (hasMultimediaparam)
            {
                addParams2(isAudioObject, data_elem, info);

                // Additional sources are only added when
                // hasMultimediaparam=true <=> DocBook version >= 5.1.

                for (int i = 1; i < nbrSources; i++)
                    addDataElement(elem, dataName, info.sources[i]);
            }
        }

        // Builds a fresh imageobject role="poster" wrapping an imagedata whose fileref is the
        // poster's href.
        if (!isAudioObject && info.poster != null)
        {
            Element parent = elem.getParentElement();

            if (parent != null)
            {
                {
                    Element imageobject_elem = new Element(IMAGEOBJECT_ELEM);

                    imageobject_elem.putAttribute(ROLE_ATTR, "poster");

                    {
                        Element imagedata_elem = new Element(IMAGEDATA_ELEM);

                        imagedata_elem.putAttribute(FILEREF_ATTR,
                                                    info.poster.href);

                        imageobject_elem.appendChild(imagedata_elem);
                    }

                    // elem's current next sibling is passed as the position, so the poster goes
                    // right after the videoobject.
                    parent.insertChild(elem.getNextSibling(), imageobject_elem);
                }
            }
        }
    }

    private static Element addDataElement(Element elem, Name dataName,
                                          MediaInfo.Source source)
    {
        Element data_elem = new Element(dataName);

        if (source == null)
        {
            // With no source, "???" is written as the fileref.
            data_elem.putAttribute(FILEREF_ATTR, "???"); // placeholder.
        }
        else
        {
            data_elem.putAttribute(FILEREF_ATTR, source.src.href);
            // format is written only when the source has a type.
            if (source.type != null)
                data_elem.putAttribute(FORMAT_ATTR, source.type);
        }

        // Appended after whatever children of elem survived the removal, so data elements keep
        // source order.
        elem.appendChild(data_elem);

        return data_elem;
    }

    // DocBook 5.

    private static void addParams1(boolean isAudioObject, Element data_elem,
                                   MediaInfo info)
    {
        if (!isAudioObject)
        {
            // Only positive sizes are written. Width goes out as contentwidth and height as
            // contentdepth, which getMediaInfo reads back.
            if (info.width > 0)
            {
                data_elem.putAttribute(CONTENTWIDTH_ATTR,
                                       Integer.toString(info.width));
            }

            if (info.height > 0)
            {
                data_elem.putAttribute(CONTENTDEPTH_ATTR,
                                       Integer.toString(info.height));
            }
        }
    }

    // DocBook 5.1+.

    private static void addParams2(boolean isAudioObject, Element data_elem,
                                   MediaInfo info)
    {
        // autoplay is written as an attribute and the other flags as multimediaparam children
        // whose value repeats the name; getMediaInfo reads both forms.
        if (info.autoPlay)
            data_elem.putAttribute(AUTOPLAY_ATTR, "autoplay");

        if (info.loop)
            addParam(data_elem, "loop", "loop");

        if (info.muted)
            addParam(data_elem, "muted", "muted");

        if (info.controls)
            addParam(data_elem, "controls", "controls");
    }

    private static void addParam(Element data_elem, String paramName,
                                 String paramValue)
    {
        Element param_elem = new Element(MULTIMEDIAPARAM_ELEM);

        param_elem.putAttribute(NAME_ATTR, paramName);
        param_elem.putAttribute(VALUE_ATTR, paramValue);

        data_elem.appendChild(param_elem);
    }
}
