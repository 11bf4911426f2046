/*
 * Builds a MediaPlayer from style properties given as alternating name and value entries. The
 * media kind and the delegate class name are read from these pairs, the delegate is loaded by
 * reflection, and the player is registered with the custom view manager.
 */
package com.obdelio.xmledit.media;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * @exclude
 */
public final class MediaPlayerFactory 
    implements ComponentFactory
{
    public Component createComponent(
        final Element element, Style style, StyleValue[] properties, 
        StyledViewFactory styledViewFactory, boolean[] isEnabledHolder)
    {
        Boolean isAudioPane = null;
        MediaPlayerDelegate delegate = null;
        // Ignores an odd trailing entry: 5 entries give a count of 4, so two pairs are read.
        int count = properties.length / 2 * 2;

        for (int i = 0; i < count; i += 2) {
            StyleValue name = properties[i];

            // A single pair whose name is not an identifier rejects the whole list.
            if (name.type != StyleValue.Type.IDENTIFIER)
                return null;

            StyleValue value = properties[i+1];

            if ("type".equals(name.string)) {
                String s = value.stringValue(element);

                // Any other value leaves isAudioPane null.
                if ("audio".equals(s))
                    isAudioPane = Boolean.TRUE;
                else
                if ("video".equals(s))
                    isAudioPane = Boolean.FALSE;
            } else
            if ("delegate".equals(name.string)) {
                String className = value.stringValue(element);

                if (className != null) {
                    try {
                        // Loads the class by name and builds it through its no-argument
                        // constructor; any failure, including a class that is not a
                        // MediaPlayerDelegate, is swallowed and leaves delegate as it was.
                        Class claz = Class.forName(className);
                        delegate = (MediaPlayerDelegate) 
                            claz.getDeclaredConstructor().newInstance();
                    } catch (Throwable th) {
                    }
                }
            }
        }

        // Without a usable delegate no component is created.
        if (delegate == null)
            return null;

        delegate.initDelegate(element, style, properties, styledViewFactory);

        MediaPlayer player = new MediaPlayer(isAudioPane, element, delegate);

        styledViewFactory.getCustomViewManager().add(player, element);

        return player;
    }
}
