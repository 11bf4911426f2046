package com.obdelio.xmledit.view;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The default factory used by a {@link DocumentView DocumentView} for the 
 * creation of {@link Highlight Highlights}.
 * 
 * <p>
 * By default, the following names are recognized:
 * <ul>
 * <li>DOT</li>
 * <li>MARK</li>
 * <li>SELECTED</li>
 * <li>SELECTED2</li>
 * <li>bookmark.<i>suffix</i> (the method {@link #findBookmarkSettings(Mark) 
 *       findBookmarkSettings} may be invoked)</li>
 * <li>location.<i>suffix</i> (the method {@link #findLocationSettings(Mark) 
 *       findLocationSettings} may be invoked)</li>
 * <li>tagged.<i>suffix</i> (the method {@link
 * #findTaggedNodeHighlightSettings(Mark) findTaggedNodeHighlightSettings} 
 * may be invoked)</li>
 * <li>highlight.<i>suffix</i> && highlight2.<i>suffix</i> (the methods
 * {@link #findTextHighlightSettings(Mark) findTextHighlightSettings} or
 * {@link #findNodeHighlightSettings(Mark) findNodeHighlightSettings}, as
 * appropriate, may be invoked).</li>
 * <li><i>anything</i>.<i>suffix</i> (delegation to a secondary HighlightFactory, 
 * if any: see {@link #registerDelegate(String[], String) registerDelegate})
 *      </li>
 * </ul>
 * </p>
 */
public class BasicHighlightFactory extends HighlightFactory 
{ 
    //--------------------------------------------------------------------------
    // Settings.
    //--------------------------------------------------------------------------

    /**
     * This class contains the settings for 
     * all the kinds of highlights recognized by BasicHighlightFactory.
     * It also contains an associative table for more 
     * sophisticated specification of settings via the <i>class</i> property of
     * {@link Mark Marks}.
     *
     * <p>
     * The initial Settings instance installed into a BasicHighlightFactory by 
     * default is as follows:
     * {@code
     * bookmark.* { 
     * color: blue; 
     * }
     * location.* { 
     * color: blue; 
     * }
     * highlight.*, highlight2.* (text) { 
     * color: #b8cfe5;
     * }
     * highlight.*, highlight2.* (node) { 
     * color: blue;
     * }
     * }
     * </p>
     *
     * @see BasicHighlightFactory#getSettings()
     * @see BasicHighlightFactory#setSettings(BasicHighlightFactory.Settings)
     * @see BasicHighlightFactory#applySettings()
     */
    public static class Settings
    { 
	//--

	public Caret.Settings dotSettings;
	public TextHighlight.Settings textSelectionSettings;
	public NodeHighlight.Settings nodeSelectionSettings;
	public TextLocationHighlight.Settings locationSettings;
	public TextLocationHighlight.Settings bookmarkSettings;
	public TextHighlight.Settings textHighlightSettings;
	public NodeHighlight.Settings nodeHighlightSettings;
	public TaggedNodeHighlight.Settings taggedNodeHighlightSettings;

        public Settings()
        {
	    // Default settings.

            dotSettings = new Caret.Settings();
	    textSelectionSettings = new TextHighlight.Settings();
	    nodeSelectionSettings = new NodeHighlight.Settings();

	    locationSettings = new TextLocationHighlight.Settings();
	    locationSettings.color = Color.blue;

	    bookmarkSettings = new TextLocationHighlight.Settings();
	    bookmarkSettings.color = Color.blue;

	    textHighlightSettings = new TextHighlight.Settings();
            textHighlightSettings.color = new Color(184, 207, 229);

	    nodeHighlightSettings = new NodeHighlight.Settings();
	    nodeHighlightSettings.color = Color.blue;

	    taggedNodeHighlightSettings = new TaggedNodeHighlight.Settings();

	    // Keyed by the value of the "class" property of a Mark; the built-in defaults above apply
	    // when no entry matches or an entry has the wrong settings type.
	    highlightSettingsMap = new HashMap<String, HighlightSettingsEntry>();
        }
    
	/**
	 * Adds a <i>(value, settings)</i> pair to the table.
	 *
	 * @param value A value of the <i>class</i> property of a Mark.
	 */
	public void put(String value, HighlightSettings settings)
	{
	    highlightSettingsMap.put(value, 
                new HighlightSettingsEntry(value, settings));
	}

	/**
	 * Removes a <i>(value, settings)</i> pair from the table.
	 *
	 * @param value A value of the <i>class</i> property of a Mark.
	 * @return The removed settings, or <tt>null</tt>.
	 */
	public HighlightSettings remove(String value)
	{
	    HighlightSettingsEntry e = highlightSettingsMap.remove(value);
	    return e == null ? null : e.settings;
	}

	/**
	 * Returns the settings associated with a given value in the table.
	 * 
	 * @param value The value.
	 * @return The associated settings, or <tt>null</tt>.
	 */
	public HighlightSettings get(String value)
	{
	    HighlightSettingsEntry e = highlightSettingsMap.get(value);
	    return e == null ? null : e.settings;
	}

	/**
	 * Returns an iterator over all the entries in this table.
	 *
	 * @return The iterator.
	 */
	public Iterator<HighlightSettingsEntry> getAll()
	{
	    return highlightSettingsMap.values().iterator();
	}

	//--

	protected HashMap<String, HighlightSettingsEntry> highlightSettingsMap;
    }

    public static final class HighlightSettingsEntry
    {
	public String classValue;
	public HighlightSettings settings;

	public HighlightSettingsEntry(String classValue, HighlightSettings settings)
	{
	    this.classValue = classValue;
	    this.settings = settings;
	}
    }

    //--------------------------------------------------------------------------
    // Delegating to other HighlightFactories.
    //--------------------------------------------------------------------------    

    /**
     * Declares that highlights for Marks whose IDs start with any one of
     * {@code prefixes} (followed by a '.') are to be created by a
     * HighlightFactory of class {@code factoryClass}.
     */
    public static void registerDelegate(String[] prefixes, String factoryClass)
    { 
	// The array is copied and replaced on every registration, so earlier readers keep a complete
	// array; delegates are searched in registration order.
	Delegate delegate = new Delegate(prefixes, factoryClass);
	if (registeredDelegates == null) {
	    registeredDelegates = new Delegate[] { delegate };
	} else {
	    int len = registeredDelegates.length;

	    Delegate[] delegates = new Delegate[len+1];
	    System.arraycopy(registeredDelegates, 0, delegates, 0, len);
	    delegates[len] = delegate;

	    registeredDelegates = delegates;
	}
    }

    protected static final class Delegate
    {
	public String[] prefixes;
	public String factoryClassName;

	public Delegate(String[] prefixes, String factoryClassName)
	{
	    this.prefixes = prefixes;
	    this.factoryClassName = factoryClassName;
	}
    }

    protected static Delegate[] registeredDelegates;

    /**
     * Returns the first registered delegate listing this prefix, or null when nothing was
     * registered.
     */
    protected static Delegate findRegisteredDelegate(String prefix)
    {
	if (registeredDelegates == null) {
	    return null;
	}

	for (int i = 0; i < registeredDelegates.length; ++i) { 
	    Delegate d = registeredDelegates[i];

	    if (StringList.contains(d.prefixes, prefix)) {
		return d;
	    }
	}

	return null;
    }

    //--------------------------------------------------------------------------
    // Fields (instance).
    //--------------------------------------------------------------------------

    protected Settings settings;
    /**
     * Lazily built map from prefix to delegate instance; stays null until a delegate is first
     * created.
     */
    protected HashMap<String, HighlightFactory> prefixToDelegate;

    //--------------------------------------------------------------------------

    public BasicHighlightFactory(DocumentView docView)
    { 
        super(docView);

	settings = new Settings();
	prefixToDelegate = null;
    }
    
    /**
     * Specifies the settings used by this highlight factory and makes them
     * effective by invoking {@link #applySettings()}.
     */
    public void setSettings(Settings settings)
    {
        this.settings = settings;
        applySettings();
    }

    /**
     * Makes initial or new settings effective.
     */
    public void applySettings()
    {
        docView.repaint(false);
    }

    public Settings getSettings()
    {
        return settings;
    }

    //--

    public void setDocument(Document newDoc)
    { 
	super.setDocument(newDoc);

	if (prefixToDelegate != null) {
	    // One delegate may be mapped under several prefixes, so the values are copied and
	    // duplicates cleared before setting the document.
	    HighlightFactory[] delegates = 
                new HighlightFactory[prefixToDelegate.size()];
	    prefixToDelegate.values().toArray(delegates);

	    for (int i = 0; i < delegates.length; ++i) {
		HighlightFactory d = delegates[i];

		if (d != null) {
		    d.setDocument(newDoc);

		    for (int j = i+1; j < delegates.length; ++j) {
			if (delegates[j] == d) {
			    // Avoiding d.setDocument() being invoked multiple
			    // times.
			    delegates[j] = null;
			}
		    }
		}
	    }
	}
    }

    public Highlight createHighlight(Mark mark)
    { 
	Object id = mark.getId();

	// DOT.

        if (id == "DOT") {
	    return new Caret(docView, (TextLocation) mark, settings.dotSettings);
	}

	// MARK.

        if (id == "MARK") {
	    // Without a caret there is no selection to draw, so MARK alone gives no highlight.
	    TextLocation dot = mark.getManager().getDot();

	    if (dot == null) {
		return null;
	    }

	    // dot becomes the destination of the selection. In other
	    // words, the selection becomes visually adjusted on the caret.

	    return new TextHighlight(docView, (TextLocation) mark, dot,
		settings.textSelectionSettings);
	}

	// SELECTED.

        if (id == "SELECTED") {
	    return new NodeHighlight(docView, (NodeMark) mark, null,
                settings.nodeSelectionSettings);
	}

	// SELECTED2.

	if (id == "SELECTED2") {
	    // Drawn only if "SELECTED" is also present.

	    NodeMark selected = mark.getManager().getSelected();

	    if (selected == null) {
		return null;
	    } else {
		return new NodeHighlight(docView, selected, (NodeMark) mark, 
                    settings.nodeSelectionSettings);
	    }
	}

        // Now, turning to application-specific Marks.
        if (!(id instanceof String)) {
            return null;
        }

	String name = (String) id;

	// bookmark.ANYTHING.

	if (name.startsWith("bookmark.")) {
	    // A bookmark or location mark that is not a text location gets no highlight.
	    if (mark.getType() != Mark.Type.TEXT_LOCATION) {
		return null;
	    }

	    return new Bookmark(docView, (TextLocation) mark,
                findBookmarkSettings(mark));
	}

	// location.ANYTHING.

	if (name.startsWith("location.")) {
	    if (mark.getType() != Mark.Type.TEXT_LOCATION) {
		return null;
	    }

	    return new TextLocationHighlight(docView, (TextLocation) mark,
                findLocationSettings(mark));
	}

	// tagged.ANYTHING.

	if (name.startsWith("tagged.")) {
	    if (mark.getType() != Mark.Type.NODE_MARK) {
		return null;
	    }

	    return new TaggedNodeHighlight(docView, (NodeMark) mark, 
                findTaggedNodeHighlightSettings(mark));
	}

	// highlight.ANYTHING && highlight2.ANYTHING.

	String suffix;

	if (name.startsWith("highlight.")) {
	    // "highlight." is 10 characters, so "highlight.x" gives the suffix "x" and "highlight."
	    // alone gives "".
	    if (name.length() > 10) {
		suffix = name.substring(10);
	    } else {
		suffix = "";
	    }

	    Mark mark2 = mark.getManager().get("highlight2." + suffix);

	    Mark.Type type = mark.getType();
	    
	    // The pair is drawn only when both marks have the same type; a text highlight also needs
	    // its highlight2 partner, while a node highlight may stand alone.
	    if (mark2 != null && mark2.getType() != type) {
		return null;
	    }

	    switch (type) {
	    case TEXT_LOCATION:
		if (mark2 == null) {
		    return null;
		}

		return new TextHighlight(docView, (TextLocation) mark, 
                    (TextLocation) mark2, findTextHighlightSettings(mark));

	    case NODE_MARK:
		return new NodeHighlight(docView, (NodeMark) mark,
                    (NodeMark) mark2, findNodeHighlightSettings(mark));

	    default:
		return null;
	    }
	}

	if (name.startsWith("highlight2.")) {
	    // "highlight2." is 11 characters; without its highlight. partner this mark draws nothing.
	    if (name.length() > 11) {
		suffix = name.substring(11);
	    } else {
		suffix = "";
	    }

	    Mark mark1 = mark.getManager().get("highlight." + suffix);

	    if (mark1 == null) {
		return null;
	    }

	    Mark.Type type = mark.getType();

	    if (mark1.getType() != type) {
		return null;
	    }

	    switch (type) {
	    case TEXT_LOCATION:
		// Settings come from the highlight2 mark here, while the highlight. mark supplies them in
		// the branch above.
		return new TextHighlight(docView, (TextLocation) mark1, 
                    (TextLocation) mark, findTextHighlightSettings(mark));

	    case NODE_MARK:
		return new NodeHighlight(docView, (NodeMark) mark1, 
                    (NodeMark) mark, findNodeHighlightSettings(mark));

	    default:
		return null;
	    }
	}

	// anything.suffix.

        Highlight highlight = null;

	int dot;
	String prefix = null;
	// A name starting with '.' or having no '.' has no prefix and gets no highlight.
	if ((dot = name.indexOf('.')) > 0) {
	    prefix = name.substring(0, dot);
	}
	     
	if (prefix != null) {
	    HighlightFactory delegate = findDelegate(prefix);

	    if (delegate != null) {
		highlight = delegate.createHighlight(mark);
	    }
	}

        return highlight;
    }

    // createHighlight()'s helpers.

    protected TextLocationHighlight.Settings findLocationSettings(Mark mark)
    {
	// A class value that maps to settings of another type falls back to the default for this kind.
	String value = getClassValue(mark);

	if (value != null) {
	    HighlightSettings tmp = settings.get(value);

	    if (tmp != null && tmp instanceof TextLocationHighlight.Settings) {
		return (TextLocationHighlight.Settings) tmp;
	    } else {
		return settings.locationSettings;
	    }
	} else {
	    return settings.locationSettings;
	}
    }

    protected TextLocationHighlight.Settings findBookmarkSettings(Mark mark)
    {
	String value = getClassValue(mark);

	if (value != null) {
	    HighlightSettings tmp = settings.get(value);

	    if (tmp != null && tmp instanceof TextLocationHighlight.Settings) {
		return (TextLocationHighlight.Settings) tmp;
	    } else {
		return settings.bookmarkSettings;
	    }
	} else {
	    return settings.bookmarkSettings;
	}
    }

    protected TextHighlight.Settings findTextHighlightSettings(Mark mark)
    {
	String value = getClassValue(mark);

	if (value != null) {
	    HighlightSettings tmp = settings.get(value);

	    if (tmp != null && tmp instanceof TextHighlight.Settings) {
		return (TextHighlight.Settings) tmp;
	    } else {
		return settings.textHighlightSettings;
	    }
	} else {
	    return settings.textHighlightSettings;
	}
    }

    protected NodeHighlight.Settings findNodeHighlightSettings(Mark mark)
    {
	String value = getClassValue(mark);

	if (value != null) {
	    HighlightSettings tmp = settings.get(value);

	    if (tmp != null && tmp instanceof NodeHighlight.Settings) {
		return (NodeHighlight.Settings) tmp;
	    } else {
		return settings.nodeHighlightSettings;
	    }
	} else {
	    return settings.nodeHighlightSettings;
	}
    }

    protected TaggedNodeHighlight.Settings findTaggedNodeHighlightSettings(
        Mark mark)
    {
	String value = getClassValue(mark);

	if (value != null) {
	    HighlightSettings tmp = settings.get(value);

	    if (tmp != null && tmp instanceof TaggedNodeHighlight.Settings) {
		return (TaggedNodeHighlight.Settings) tmp;
	    } else {
		return settings.taggedNodeHighlightSettings;
	    }
	} else {
	    return settings.taggedNodeHighlightSettings;
	}
    }

    protected static final String getClassValue(Mark mark)
    {
	// Only a String "class" property counts; any other value is treated as absent.
	Object val = mark.getProperty("class");

	if (val != null && val instanceof String) {
	    return (String) val;
	} else {
	    return null;
	}
    }

    //--

    protected HighlightFactory findDelegate(String prefix)
    { 
	HighlightFactory delegate = null;

	if (prefixToDelegate != null) {
	    delegate = prefixToDelegate.get(prefix);
	}

	// A missing prefix means either no delegate was created yet or none is registered; the
	// registry is consulted again on every such call.
	if (delegate == null) {
	    // First time usage of <prefix> -> create a delegate and remember
	    // it.

	    Delegate d = findRegisteredDelegate(prefix);

	    if (d != null) {
		// Instantiate the delegate, initialize as appropriate and
		// remember for future usage.

		try {
		    // The delegate class must have a public constructor taking a DocumentView; any failure
		    // is printed and the mark gets no highlight.
		    delegate = (HighlightFactory)
                        Class.forName(d.factoryClassName).getConstructor(
                            new Class[] {com.obdelio.xmledit.view.DocumentView.class} ).
                        newInstance(new Object[] {docView});

		    // The new delegate gets the current document because it missed earlier setDocument
		    // calls.
		    delegate.setDocument(doc);
                } catch (Throwable e) {
                    e.printStackTrace();
		}

		if (delegate != null) {
		    if (prefixToDelegate == null) {
			prefixToDelegate = new HashMap<String, HighlightFactory>();
		    }

		    for (int i = 0; i < d.prefixes.length; ++i) {
			String key = d.prefixes[i];

			// Every prefix of the registration shares the one instance, but a prefix already
			// mapped keeps its earlier delegate.
			if (!prefixToDelegate.containsKey(key)) {
			    prefixToDelegate.put(key, delegate);
			}
		    }
		}
	    }
	}

	return delegate;
    }
}
