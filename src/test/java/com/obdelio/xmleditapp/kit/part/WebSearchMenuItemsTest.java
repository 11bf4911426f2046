package com.obdelio.xmleditapp.kit.part;

import static org.junit.Assert.*;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.cmd.helper.WebSearch;

import org.junit.Test;

/**
 * Search > Web Search shows each service with the icon of its site: a disabled item (no text
 * selected) paints a disabled copy of the icon's image, which must have loaded.
 */
public class WebSearchMenuItemsTest
{
    @Test
    public void serviceIconsHaveTheirImage()
    {
        String[] specs = WebSearch.getDefaultServiceSpecs();
        String[] others = { "http://search.yahoo.com/search?p=${searched}",
                            "http://www.bing.com/search?q=${searched}" };
        // specs holds name/URI pairs, so odd indices are URIs. Past its end, each step of 2 moves
        // to the next entry of others. For example, with 4 specs, i=5 and i=7 give others[0] and
        // others[1].
        for (int i = 1; i < specs.length + others.length * 2; i += 2) {
            String uri = (i < specs.length) ? specs[i] : others[(i - specs.length) / 2];
            IconResource icon = WebSearchMenuItems.getServiceIcon(uri);
            assertNotNull(uri, icon);
            assertNotNull(uri, icon.image);
        }
    }
}
