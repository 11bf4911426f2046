package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A {@link HighlightFactory HighlightFactory} which should be sufficient for
 * most simple needs.
 * <p>
 * {@linkplain BasicHighlightFactory BasicHighlightFactory} allows the user to
 * configure the color of the following highlights:
 * <ul>
 * <li><p>highlight of the dot (mark "DOT"): by default this highlight is red
 * and blinks
 * <li><p>highlight of the section of text between the mark named "MARK" and
 * the dot: by default this highlight is pink
 * <li><p>highlight of the range of siblings characterized by the marks named
 * "SELECTED" and "SELECTED2": by default this highlight is red
 * <li><p>highlight of all text location marks whose name starts with
 * "bookmark.": by default the color is blue
 * <li><p>highlight of all pairs of marks (node mark or text location mark)
 * named <tt>highlight.</tt><em>name</em> and
 * <tt>highlight2.</tt><em>name</em>: by default the color is blue
 * </ul>
 *
 * <a name="conditionalHighlighting"></a>
 * <h5>Conditional highlighting</h5>
 * <p>
 * BasicHighlightFactory also allows you to {@linkplain Settings#put(String,
 * HighlightSettings) bind} "class" values (the value of the "class" property
 * of a mark) with highlighting settings.
 * <p>
 * Then a bookmark or a pair of highlight marks whose <tt>class</tt> property
 * is set to a "class" value bound to highlight settings of the matching kind
 * has its highlighting performed according to the binding.
 */
public class BasicHighlightFactory extends HighlightFactory
{
    protected Settings settings;

    public BasicHighlightFactory(DocumentView docView)
    {
        super(docView);
        settings = new Settings();
    }

    public Settings getSettings()
    {
        return settings;
    }

    public void setSettings(Settings newSettings)
    {
        settings = newSettings;
        applySettings();
    }

    public void applySettings()
    {
        docView.repaint();
    }

    public Highlight createHighlight(Mark mark)
    {
        Object id = mark.getId();

        // Ids are compared by reference, so only interned strings such as these literals match; an
        // id built at run time with equal text falls through to the String branch and is ignored.
        if(id == "DOT") {
            return new TextLocationHighlight(
                docView, (TextLocation) mark, settings.dotSettings);
        } else if(id == "MARK") {
            // The text selection runs from this mark to the dot; with no dot there is nothing to
            // highlight yet.
            TextLocation dot = mark.getManager().getDot();

            if(dot == null) {
                return null;
            }

            return new TextHighlight(
                docView, (TextLocation) mark, dot, settings.textSelectionSettings);
        } else if(id == "SELECTED") {
            return new NodeHighlight(
                docView, (NodeMark) mark, null, settings.nodeSelectionSettings);
        } else if(id == "SELECTED2") {
            // "SELECTED2" only extends a range started by "SELECTED"; on its own it produces no
            // highlight.
            NodeMark selected = mark.getManager().getSelected();

            if(selected == null) {
                return null;
            }

            return new NodeHighlight(
                docView, selected, (NodeMark) mark, settings.nodeSelectionSettings);
        } else if(id instanceof String) {
            String idString = (String) id;

            if(idString.startsWith("bookmark.")) {
                // Only text location marks can be bookmarks.
                if(mark.getType() != 1) {
                    return null;
                }

                return new TextLocationHighlight(
                    docView, (TextLocation) mark, findBookmarkSettings(mark));
            } else if(idString.startsWith("highlight.")) {
                String name = "";

                // "highlight." has 10 characters, so "highlight.foo" yields name "foo" and the
                // partner id "highlight2.foo"; the bare prefix yields an empty name.
                if(idString.length() > 10) {
                    name = idString.substring(10);
                }

                String id2 = "highlight2."+name;

                Mark mark2 = mark.getManager().get(id2);
                int type = mark.getType();

                // A missing partner is allowed here, but a partner of the other type would break
                // the casts below.
                if(mark2 != null && mark2.getType() != type) {
                    // type mismatch
                    return null;
                }

                // Type 0 marks are cast to NodeMark and may stand alone (mark2 null); type 1 marks
                // are cast to TextLocation and need both ends.
                switch(type) {
                case 0:
                    return new NodeHighlight(
                        docView, (NodeMark) mark, (NodeMark) mark2,
                        findNodeHighlightSettings(mark));
                case 1:
                    // Note that mark2, if not null, is a TextLocation.
                    if(mark2 == null) {
                        return null;
                    }

                    return new TextHighlight(
                        docView, (TextLocation) mark, (TextLocation) mark2,
                        findTextHighlightSettings(mark));
                default:
                    return null;
                }
            } else if(idString.startsWith("highlight2.")) {
                String name = "";

                // "highlight2." has 11 characters, so "highlight2.foo" looks up "highlight.foo".
                if(idString.length() > 11) {
                    name = idString.substring(11);
                }

                String id1 = "highlight."+name;

                Mark mark1 = mark.getManager().get(id1);

                // Unlike the "highlight." branch, the second mark never highlights alone, whatever
                // its type.
                if(mark1 == null) {
                    return null;
                }

                int type = mark.getType();

                if(mark1.getType() != type) {
                    // type mismatch
                    return null;
                }

                switch(type) {
                case 0:
                    // The "highlight." mark is always passed first, whichever of the pair is being
                    // handled, but the settings come from this mark's own "class" property.
                    return new NodeHighlight(
                        docView, (NodeMark) mark1, (NodeMark) mark,
                        findNodeHighlightSettings(mark));
                case 1:
                    return new TextHighlight(
                        docView, (TextLocation) mark1, (TextLocation) mark,
                        findTextHighlightSettings(mark));
                default:
                    return null;
                }
            }
        }

        // id not recognized
        return null;
    }

    private TextLocationHighlight.Settings findBookmarkSettings(
        Mark mark)
    {
        // A class value bound to settings of another kind, or not bound at all, falls back to the
        // default bookmark settings.
        String classValue = getClassValue(mark);

        if(classValue != null) {
            HighlightSettings highlightSettings = settings.get(classValue);

            // Each lookup checks the settings type because one class value can be bound to only
            // one entry, which may belong to any highlight kind.
            if(highlightSettings != null &&
               (highlightSettings instanceof TextLocationHighlight.Settings)) {
                return (TextLocationHighlight.Settings) highlightSettings;
            }

            return settings.bookmarkSettings;
        }

        return settings.bookmarkSettings;
    }

    private TextHighlight.Settings findTextHighlightSettings(
        Mark mark)
    {
        String classValue = getClassValue(mark);

        if(classValue != null) {
            HighlightSettings highlightSettings = settings.get(classValue);

            if(highlightSettings != null &&
               (highlightSettings instanceof TextHighlight.Settings)) {
                return (TextHighlight.Settings) highlightSettings;
            }

            return settings.textHighlightSettings;
        }

        return settings.textHighlightSettings;
    }

    private NodeHighlight.Settings findNodeHighlightSettings(
        Mark mark)
    {
        String classValue = getClassValue(mark);

        if(classValue != null) {
            HighlightSettings highlightSettings = settings.get(classValue);

            if(highlightSettings != null &&
               (highlightSettings instanceof NodeHighlight.Settings)) {
                return (NodeHighlight.Settings) highlightSettings;
            }

            return settings.nodeHighlightSettings;
        }

        return settings.nodeHighlightSettings;
    }

    private static final String getClassValue(Mark mark)
    {
        Object classObj = mark.getProperty("class");

        // A non-String "class" property is treated the same as no class.
        if(classObj != null && (classObj instanceof String)) {
            return (String) classObj;
        }

        return null;
    }

    /**
     * Keeps the class value alongside its settings so that enumerate() gives both.
     */
    public static final class HighlightSettingsEntry
    {
        public HighlightSettingsEntry(String classValue,
                                      HighlightSettings settings)
        {
            this.classValue = classValue;
            this.settings = settings;
        }

        public String classValue;
        public HighlightSettings settings;
    }

    public static class Settings
    {
        public Settings()
        {
            // Defaults: blinking red dot, pink text selection, red node selection, blue-grey
            // bookmarks and node highlights, light blue text highlights.
            dotSettings = new TextLocationHighlight.Settings();
            dotSettings.color = Color.red;
            // Blink period in milliseconds.
            dotSettings.blinkDelay = 500;
            dotSettings.blinkColor = Color.black;
            dotSettings.blinkWhenEditable = true;

            textSelectionSettings = new TextHighlight.Settings();
            textSelectionSettings.color = Color.pink;

            nodeSelectionSettings = new NodeHighlight.Settings();
            nodeSelectionSettings.color = Color.red;

            bookmarkSettings = new TextLocationHighlight.Settings();
            bookmarkSettings.color = new Color(96, 96, 152);

            textHighlightSettings = new TextHighlight.Settings();
            textHighlightSettings.color = new Color(200, 200, 248);

            nodeHighlightSettings = new NodeHighlight.Settings();
            nodeHighlightSettings.color = new Color(96, 96, 152);
        }

        public TextLocationHighlight.Settings dotSettings;
        public TextHighlight.Settings textSelectionSettings;
        public NodeHighlight.Settings nodeSelectionSettings;
        public TextLocationHighlight.Settings bookmarkSettings;
        public TextHighlight.Settings textHighlightSettings;
        public NodeHighlight.Settings nodeHighlightSettings;

        public void put(
            String classValue, HighlightSettings settings)
        {
            // Binding a class value again replaces the earlier entry; Hashtable rejects a null key
            // or value.
            highlightSettingsMap.put(
                classValue, new HighlightSettingsEntry(classValue, settings)
                );
        }

        public HighlightSettings remove(String classValue)
        {
            HighlightSettingsEntry entry = (HighlightSettingsEntry)
                highlightSettingsMap.remove(classValue);
            return (entry == null) ? null : entry.settings;
        }

        public HighlightSettings get(String classValue)
        {
            HighlightSettingsEntry entry = (HighlightSettingsEntry)
                highlightSettingsMap.get(classValue);
            return (entry == null) ? null : entry.settings;
        }

        public Enumeration enumerate()
        {
            // Yields HighlightSettingsEntry objects, not HighlightSettings.
            return highlightSettingsMap.elements();
        }

        private Hashtable highlightSettingsMap =
            new Hashtable();
    }
}
