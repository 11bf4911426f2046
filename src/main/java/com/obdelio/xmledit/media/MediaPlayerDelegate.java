/*
 * Contract the media player uses to read and write an element's media info; the factory calls
 * initDelegate before any getMediaInfo, and setMediaInfo runs inside an open document edit.
 */
package com.obdelio.xmledit.media;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * @exclude
 */
public interface MediaPlayerDelegate
{ 
    void initDelegate(Element element, Style style, StyleValue[] properties, 
                      StyledViewFactory styledViewFactory);

    void getMediaInfo(Element element, MediaInfo mediaInfo);

    void setMediaInfo(Element element, MediaInfo mediaInfo);
}
