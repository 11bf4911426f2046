/*
 * Loads a GUI description from XML and then builds a Swing window from it: the menu bar, the
 * toolbars, and the side panes around a central component. The class is its own SAX handler. Each
 * element goes to whichever loader is on top of a stack, and include elements are parsed
 * recursively with the same handler. Load errors are collected in errorList, and any error makes
 * later merge or layout calls throw. layout() fills a LayoutInfo that the caller keeps. Its
 * addTab, removeTab and preference methods then change the side panes while the application runs.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.LocaleUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xmleditapp.kit.App;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Specification of the menus, the toolbars, the panes, etc. of an
 * application. Loaded from an XML file and from all the files it
 * includes, then used to lay out the application.
 */
public final class GUISpec extends DefaultHandler
    implements GUIItemLoad
{
    //--------------------------------------------------------------------
    // Public nested classes
    //--------------------------------------------------------------------

    public static final class LayoutInfo
    {
        /**
         * Copied from the layout spec by GUISpec.layout(); the icon is set only when the spec
         * names one.
         */
        public String label;
        public Image icon;
        public int width;
        public int height;

        /**
         * Created by GUISpec.layout() only when it builds at least one side pane, unless the
         * caller set it beforehand. addTab asserts it is non-null before creating a missing side
         * pane.
         */
        public MultiSplitPane workArea;

        /**
         * Null while there is no left side pane. GUISpec.layout() or addTab sets it, and removeTab
         * clears it when its last tab is removed.
         */
        public Component leftPanes;
        /**
         * Size constraint of the left pane inside workArea. addTab uses 0.25 when it is not
         * positive. removeTab stores the pane's current size here, so a re-created pane gets the
         * same width back.
         */
        public double leftPanesWidth;
        /**
         * Split ratio passed to Panes.createTabbedSplitPane. addTab uses 0.5 when it is not
         * positive, and removeTab keeps the last horizontal ratio here.
         */
        public double leftPanesTopHeight;

        /**
         * Right-side counterparts of the three left-pane fields above, with the same defaults and
         * the same handling by addTab and removeTab.
         */
        public Component rightPanes;
        public double rightPanesWidth;
        public double rightPanesTopHeight;

        public LayoutInfo()
        {
        }

        /**
         * Adds tab to the side pane containing {@code tabsPane}, if any.
         * Otherwise adds it to a missing side pane (created on the fly),
         * to a side pane having an unnamed tab or to the side pane having
         * the fewest tabs.
         *
         * @param tab the tab to be added
         * @param tabsPane a tab already added to a side pane, or null
         * @param consider_tabsPane if true, tab is put on the side opposite
         * to the one of {@code tabsPane}; otherwise on the same side
         * @return false if no side pane could be chosen.
         */
        public boolean addTab(Tab tab, Tab tabsPane, boolean consider_tabsPane)
        {
            // TRUE means the left pane and FALSE the right one; null means no side has been chosen
            // yet. atStart stays null unless tabsPane fixes the position.
            Boolean left = null;
            Boolean atStart = null;

            // Left comes first in this array. Both scans therefore prefer the left pane on a tie,
            // because the fewest-tabs test uses a strict less-than.
            Component[] panes = { leftPanes, rightPanes };

            if (tabsPane != null) {
                for (Component p : panes) {
                    if (p != null && p instanceof TabbedSplitPane &&
                        ((TabbedSplitPane) p).indexOfTab(tabsPane) >= 0) {
                        left = p == leftPanes ? Boolean.TRUE : Boolean.FALSE;

                        // The new tab goes into the same side pane as tabsPane, and
                        // consider_tabsPane only flips start and end. For example, if tabsPane is
                        // at the start and consider_tabsPane is true, atStart becomes false and
                        // the tab goes to the end. If consider_tabsPane is false, it joins
                        // tabsPane at the start.
                        atStart = tabsPane.isAtStart() != consider_tabsPane ? 
                            Boolean.TRUE : Boolean.FALSE; 
                        break;
                    }
                }
            }

            // When tabsPane gives no answer, a missing left pane is filled first, then a missing
            // right pane.
            if (left == null) {
                if (leftPanes == null) {
                    left = Boolean.TRUE;
                   
                } else if (rightPanes == null) {
                    left = Boolean.FALSE;

                } else {
                    // Both panes exist. The first pane holding a tab whose component has no name
                    // wins; otherwise the pane with the fewest tabs wins. The left != null test
                    // skips the right pane once the left one has already been chosen.
                    int min = Integer.MAX_VALUE;
                    Boolean fewestTabs = null;

                    for (Component p : panes) {
                        if (p == null || !(p instanceof TabbedSplitPane) ||
                            left != null) {
                            continue;
                        }

                        Tab[] tabs = ((TabbedSplitPane) p).getAllTabs();
                        int n = tabs.length;
                        
                        if (n < min) {
                            min = n;
                            fewestTabs = p == leftPanes ? 
                                Boolean.TRUE : Boolean.FALSE;
                        }

                        for (int i = 0; i < n; ++i) {
                            String name = tabs[i].getComponent().getName();
                            if (name == null) {
                                left = p == leftPanes ? 
                                    Boolean.TRUE : Boolean.FALSE;
                                break;
                            }
                        }
                    }

                    if (left == null) {
                        left = fewestTabs;
                    }
                }
            }

            // Reached only when both side panes exist and neither is a TabbedSplitPane.
            if (left == null) {
                // Failed!
                return false;
            }

            boolean paneAdded = false;
            TabbedSplitPane pane;

            // A missing pane is created on demand and added to workArea at the stored width.
            // paneAdded records that the work area needs revalidating.
            if (left.booleanValue()) {
                if (leftPanes == null) {
                    if (leftPanesWidth <= 0) {
                        leftPanesWidth = 0.25;                        
                    }
                    if (leftPanesTopHeight <= 0) {
                        leftPanesTopHeight = 0.5;                        
                    }

                    leftPanes = Panes.createTabbedSplitPane(true, 
						    leftPanesTopHeight);
                    assert workArea != null;
                    workArea.add(leftPanes, 
			new MultiSplitPane.Constraints(
			    MultiSplitPane.Position.LEFT, leftPanesWidth));
                    paneAdded = true;
                }

                // This cast holds on every path: an existing pane is chosen only after an
                // instanceof TabbedSplitPane check, and a missing pane is created right above.
                pane = (TabbedSplitPane) leftPanes;

            } else {
                if (rightPanes == null) {
                    if (rightPanesWidth <= 0) {
                        rightPanesWidth = 0.25;                        
                    }
                    if (rightPanesTopHeight <= 0) {
                        rightPanesTopHeight = 0.5;                        
                    }

                    rightPanes = Panes.createTabbedSplitPane(false,
						    rightPanesTopHeight);
                    assert workArea != null;
                    workArea.add(rightPanes, 
			new MultiSplitPane.Constraints(
			    MultiSplitPane.Position.RIGHT, rightPanesWidth));
                    paneAdded = true;
                }

                pane = (TabbedSplitPane) rightPanes;                
            }

            pane.addTab(tab);

            // With no tabsPane the tab goes at the start. moveTab is called only when the tab's
            // current position differs from the wanted one.
            if (atStart == null) {
                atStart = Boolean.TRUE;
            }
            if (tab.isAtStart() != atStart.booleanValue()) {
                pane.moveTab(tab, atStart.booleanValue());
            }

            // Selecting the new tab makes it visible right away, whichever end it was placed at.
            pane.selectTab(tab);

            // if a pane was previously added, we must validate() 
            // the workArea.
            if (paneAdded) {
                workArea.validate();
            }

            return true;
        }

        /**
         * Looks for the tab in the left pane, then in the right one, and removes it from the first
         * pane that holds it. A pane left empty is removed from workArea, and its size and split
         * ratio are stored so that addTab can re-create it with the same geometry. Returns false
         * when neither pane holds the tab.
         */
        public boolean removeTab(Tab tab)
        {
            boolean removed = false;
            boolean paneRemoved = false;

            Component[] panes = { leftPanes, rightPanes };

            for (Component p : panes) {
                if (p == null || !(p instanceof TabbedSplitPane)) {
                    continue;
                }

                TabbedSplitPane pane = (TabbedSplitPane) p;
                if (pane.indexOfTab(tab) >= 0) {
                    assert workArea != null;
                    // Read before the tab and the pane are removed, so they can be stored if the
                    // pane turns out to be empty.
                    double width = workArea.getConstraints(pane).size;
                    double height = pane.getHorizontalRatio();

                    pane.removeTab(tab);
                    removed = true;

                    if (pane.getTabCount() == 0) {
                        workArea.remove(pane);
                        paneRemoved = true;

                        if (pane == leftPanes) {
                            leftPanesWidth = width;
                            leftPanesTopHeight = height;
                            leftPanes = null;
                        } else {
                            rightPanesWidth = width;
                            rightPanesTopHeight = height;
                            rightPanes = null;
                        }
                    }

                    break;
                }
            }

            // if a pane was previously removed, we must validate() 
            // the workArea.
            if (paneRemoved) {
                workArea.validate();
            }

            return removed;
        }

        /**
         * Apply to leftPanes and rightPanes the layout preferences saved
         * by {@link #saveLayoutPreferences}.
         */
        public void applyLayoutPreferences(Preferences prefs)
        {
            // Set once any pane's constraints have changed, so workArea is validated just once at
            // the end.
            boolean ouch = false;

            // for (each of leftPanes/rightPanes)...
            Object[] l = { 
                leftPanes, "leftPanes", "leftTab",
                rightPanes, "rightPanes", "rightTab",
            };

            // The array l holds triples of (pane, pane key prefix, tab key prefix). For the left
            // pane the keys read are "leftPanes.width", "leftPanes.collapsed",
            // "leftTabs.horizontalRatio", "leftTab.<name>.atStart" and "leftTab.<name>.selected".
            for (int i = 0, n = l.length; i < n; i += 3) {
                Component comp     = (Component) l[i];
                String config      = (String) l[i+1];
                String configTabs  = (String) l[i+2];

                if (comp == null) {
                    continue;
                }

                assert workArea != null;
                MultiSplitPane.Constraints c = workArea.getConstraints(comp);

                // Changes the constraint object returned by workArea; the change takes effect when
                // workArea is validated below.
                c.size = prefs.getDouble(config + ".width", 0, 1, 0.25);
                c.collapsed = prefs.getBoolean(config + ".collapsed", false);
                ouch = true;

                if (comp instanceof TabbedSplitPane) {
                    TabbedSplitPane pane = (TabbedSplitPane) comp;

                    // The current ratio is the default, so a missing key leaves the split as it
                    // is.
                    pane.setHorizontalRatio(
			prefs.getDouble(configTabs + "s.horizontalRatio",
					pane.getHorizontalRatio()));

                    // Only one tab can be shown at each end. The first tab marked selected at the
                    // start and the first marked selected at the end win, and later ones are
                    // ignored.
                    Tab selectedAtStart = null, selectedAtEnd = null;

                    Tab[] allTabs = pane.getAllTabs();
                    for (Tab tab: allTabs) {
                        String name = tab.getComponent().getName();
                        if (name == null) {
                            continue;
                        }

                        String conf = configTabs + "." + name;
                        boolean atStart = prefs.getBoolean(
					    conf + ".atStart", tab.isAtStart());
                        // The selected flag is matched against the position read from the
                        // preferences, not against the tab's current position. A tab that is being
                        // moved is therefore counted at its new end.
                        if (prefs.getBoolean(conf + ".selected", tab.isSelected())) {
                            if (selectedAtStart == null && atStart) {
                                selectedAtStart = tab;
                            } else if (selectedAtEnd == null && !atStart) {
                                selectedAtEnd = tab;  
                            }
                        }
                        // Tabs whose component has no name were skipped above, since the name is
                        // part of the key. Their position and selection are neither restored nor
                        // saved.
                        pane.moveTab(tab, atStart);
                    }

                    // Selection happens after every tab has been moved, so moving a later tab
                    // cannot undo it.
                    if (selectedAtStart != null) {
                        pane.selectTab(selectedAtStart);
                    }
                    if (selectedAtEnd != null) {
                        pane.selectTab(selectedAtEnd);
                    }
                }
            }

            // Without validate the changed sizes and collapsed states would not be laid out.
            if (ouch) {
                workArea.validate();
            }            
        }

        /**
         * Save leftPanes and rightPanes layout preferences, so that they
         * can be restored by {@link #applyLayoutPreferences}.
         */
        public void saveLayoutPreferences(Preferences prefs)
        {
            // for (each of leftPanes/rightPanes)...
            Object[] l = { 
                leftPanes, "leftPanes", "leftTab",
                rightPanes, "rightPanes", "rightTab",
            };

            int i, n;

            // Writes the same keys that applyLayoutPreferences reads. A missing pane is skipped,
            // so keys saved earlier for it stay in prefs unchanged.
            for (i = 0, n = l.length; i < n; i += 3) {
                Component comp     = (Component) l[i];
                String config      = (String) l[i+1];
                String configTabs  = (String) l[i+2];

                if (comp == null) {
                    continue;
                }

                assert workArea != null;
                MultiSplitPane.Constraints c = workArea.getConstraints(comp);

                prefs.putDouble (config + ".width", c.size);
                prefs.putBoolean(config + ".collapsed", c.collapsed);

                if (comp instanceof TabbedSplitPane) {
                    TabbedSplitPane pane = (TabbedSplitPane) comp;

                    // "leftTab" + "s.horizontalRatio" gives the key "leftTabs.horizontalRatio",
                    // which is the same key applyLayoutPreferences reads.
                    prefs.putDouble(configTabs + "s.horizontalRatio",
				    pane.getHorizontalRatio());

                    Tab[] allTabs = pane.getAllTabs();
                    // For each named tab, both its end and its selected state are saved. Unnamed
                    // tabs are skipped because their key could not be built.
                    for (Tab tab: allTabs) {
                        String name = tab.getComponent().getName();
                        if (name == null) {
                            continue;
                        }

                        String conf = configTabs + "." + name;
                        prefs.putBoolean(conf + ".atStart", tab.isAtStart());
                        prefs.putBoolean(conf + ".selected", tab.isSelected());
                    }
                }
            }
        }
    }
    
    //--------------------------------------------------------------------

    /**
     * A GUI specification load error.
     */
    public static final class Error implements Comparable<Error>
    {
        /**
         * Location of the error: the document URI, plus line and column. The values are -1 when no
         * position is known, as for parser creation or I/O failures.
         */
        public String systemId;
        public int lineNumber;
        public int columnNumber;
        public String message;

        /**
         * Points the error at the spec element that produced it rather than at the parser's
         * current position.
         */
        public Error(GUIItemSpec item, String message)
        {
            this(item.systemId, item.lineNumber, item.columnNumber,
                 message);
        }

        public Error(Locator locator, String message)
        {
            this(locator.getSystemId(), locator.getLineNumber(),
                 locator.getColumnNumber(), message);
        }

        public Error(String systemId, int lineNumber, int columnNumber, 
                     String message) 
        {
            this.systemId = systemId;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }

        /**
         * Formats the location with the "location" message, then appends ": " and the message
         * text.
         */
        public String getMessageWithLocation()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(Msg.msg("location", systemId, 
			      new Integer(lineNumber), 
			      new Integer(columnNumber)));
            sb.append(": ");
            sb.append(message);
            return sb.toString();
        }

        /**
         * Orders errors by document, then line, then column, so layout() can report them in
         * reading order. A null systemId compares as "", which sorts before every named document.
         */
        public int compareTo(Error other)
        {
            // Sort by systemId, then 
            // sort by lineNumber, and 
            // then sort by columnNumber.

            String s1 = this.systemId != null ? this.systemId : "";
            String s2 = other.systemId != null ? other.systemId : "";

            if (s1.equals(s2)) {
                if (lineNumber == other.lineNumber) {
                    return columnNumber - other.columnNumber;
                } else {
                    return lineNumber - other.lineNumber;
                }
            } else {
                return s1.compareTo(s2);
            }
        }
    }

    //--------------------------------------------------------------------
    // Private nested classes
    //--------------------------------------------------------------------

    /*
     * Used to stop SAX parsing.
     */
    private static final class StopParsingException extends RuntimeException
    {
        /**
         * Unchecked, so it can escape startElement, which declares no checked exception. Each
         * enclosing parse() catches it and returns false, and the include handling above it throws
         * again. A failure in a deeply included file therefore unwinds every level. The error
         * itself is already in errorList.
         */
        public StopParsingException()
        {
        }        
    }

    //--------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------

    ArrayList<TranslationSpec> translationList = new ArrayList<TranslationSpec>();
    /**
     * One map of item specs per element kind, keyed by string. load() clears every map, while
     * merge() keeps them and adds the newly parsed items.
     */
    HashMap<String,GUIItemSpec> commandSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> propertySet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> openedDocumentHookSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> preferencesSheetSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> preferencesSheetsSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> partSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> toolSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> paneSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> actionSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> statusBarSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> toolBarItemsSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> toolBarSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> menuItemsSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> menuSet = new HashMap<String,GUIItemSpec>();
    HashMap<String,GUIItemSpec> menuBarSet = new HashMap<String,GUIItemSpec>();

    /**
     * Null until a layout element has been loaded. layout() creates a default LayoutSpec when none
     * was given.
     */
    LayoutSpec layout = null;

    /**
     * Kept across merge calls. Any entry blocks later merge() and layout() calls with an
     * IllegalStateException.
     */
    ArrayList<Error> errorList = new ArrayList<Error>(); // List of Error's.

    /**
     * URL passed to the last load or merge. layout() uses it as the system id of a default layout.
     */
    private URL                specURL;

    /**
     * Holds one locator per document being parsed, with included documents on top. getLocator
     * therefore reports positions in the file currently being read. The stack exists only during
     * doLoad.
     */
    private Stack<Locator>     locatorStack;
    /**
     * The loader on top receives the next element events. GUISpec itself is pushed at the start
     * and once per include, and each closing gui element pops one entry.
     */
    private Stack<GUIItemLoad> loaderStack;

    /**
     * True when the next element must be the root gui element. It is set at each doLoad and each
     * include, and cleared when that gui element arrives.
     */
    private boolean            expectGUI;

    /**
     * Text collected since the last start or end tag. Only the text just before a closing tag
     * reaches the loader. For example, in <a>x<b/>y</a>, the end of a sees only "y".
     */
    private char[]             chars;
    private int                charCount;

    //--------------------------------------------------------------------

    public GUISpec()
    {
    }

    //--------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------

    /**
     * Loads the GUI specification found at specified URL and merges it
     * into this one.
     *
     * @param url an XML file describing the menus, the toolbars, etc.
     * @return a list of load errors or an empty list.
     * @throws IllegalStateException if this specification has load errors.
     */
    public Error[] merge(URL url)
    {
	// Merging into a spec that already failed would mix valid items with a broken state, so the
	// call is rejected.
	if (errorList.size() > 0) {
	    // Bad start.
	    throw new IllegalStateException("spec has load errors");
	}

	return doLoad(url);
    }

    /**
     * Unlike merge, this starts from scratch: every map, the layout and the error list are cleared
     * before parsing.
     */
    public Error[] load(URL url)
    {
	translationList.clear();
	commandSet.clear();
	propertySet.clear();
	openedDocumentHookSet.clear();
	preferencesSheetSet.clear();
	preferencesSheetsSet.clear();
	partSet.clear();
	toolSet.clear();
	paneSet.clear();
	actionSet.clear();
	statusBarSet.clear();
	toolBarItemsSet.clear();
	toolBarSet.clear();
	menuItemsSet.clear();
	menuSet.clear();
	menuBarSet.clear();
	layout = null;

	errorList.clear();

	return doLoad(url);
    }

    /**
     * @return a list of errors, never {@code null}, possibly empty.
     */
    private Error[] doLoad(URL url)
    {
        // Per-parse state is created here and dropped after parsing. The stacks are therefore null
        // outside doLoad.
        this.specURL = url;

        locatorStack = new Stack<Locator>();
        loaderStack = new Stack<GUIItemLoad>();

        // The initial buffer size is 256 characters; characters() grows the buffer when needed.
        int initialSize = 256;
        chars = new char[initialSize];
        charCount = 0;

        // GUISpec is the first loader, so the root gui element and the top-level items are handled
        // by its own GUIItemLoad methods.
        pushLoader(this);

	// All GUISpec's must begin with "gui" element.
	expectGUI = true;

	// The return value is not needed here: every failure path of parse has already added an entry
	// to errorList.
	parse(specURL);

        locatorStack = null;
        loaderStack = null;

        // Returns every error in the list. After load() or a successful merge() precondition,
        // these are the errors of this call only. The array is not sorted here; layout() sorts its
        // own copy.
        Error[] a = new Error[errorList.size()];
        errorList.toArray(a);
        return a;
     }

    /**
     * @return true if parsing succeeded; false otherwise.
     */
    private boolean parse(URL url)
    {
        // Also called recursively from startElement for each include. The same handler object
        // receives the events of the nested document.
        SAXParser parser = null;

        try {
            parser = XMLUtil.newSAXParser();
	    // The entity resolver lets DTDs and entities be resolved through XML catalogs instead of
	    // always being fetched from their system ids.
	    parser.getXMLReader().setEntityResolver(
					  XMLCatalogs.getEntityResolver());
        } catch (Exception e) {
            errorList.add(new Error(url.toExternalForm(), -1, -1,
                Msg.msg("cannotCreateParser",
                        ThrowableUtil.reason(e))));
            return false;
        }

        boolean ok = false;
        InputStream in = null;

        try {
            in = new BufferedInputStream(URLUtil.openStreamUseCache(url), 65535);
            InputSource src = new InputSource(in);
            src.setSystemId(url.toExternalForm());

            // The handler is this object, so content and error events go to the methods below.
            parser.parse(src, this);

            ok = true;

        } catch (IOException e) {
            // Reading failures have no position in the document, so line and column are -1.
            String location = url.toExternalForm();

            errorList.add(new Error(location, -1, -1,
                Msg.msg("cannotParse", location, 
                        ThrowableUtil.reason(e))));

        } catch (SAXException e) {
	    // error() or fatalError() was called.

        } catch (StopParsingException e) {
	    // An included file could not be parsed.
        } finally {
	    // The stream is closed on every path, including a StopParsingException coming from a
	    // nested include.
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException ex) {
		}
	    }
	}

	return ok;
    }

    //--------------------------------------------------------------------
    // ContentHandler
    //--------------------------------------------------------------------

    public void setDocumentLocator(Locator locator)
    {
        // SAX calls this once per document, before its elements. An include therefore pushes the
        // included file's locator on top of the including file's.
        locatorStack.push(locator);
    }

    public void endDocument() throws SAXException
    {
        // Pops the locator of the finished document, so errors after an include point back into
        // the including file.
        locatorStack.pop();
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attrs) throws SAXException
    {
        // Only the top loader sees the element; whichever loader it pushes receives the events
        // that follow.
        topLoader().startElement(localName, attrs, this);
        // Clearing after delegation means text inside the new element starts from an empty buffer.
        // It also clears any text left by an include that was just parsed.
        charCount = 0;
    }

    public void characters(char[] ch, int start, int length)
    {
        // Grows by at least the incoming length, so one copy is always enough. For example, a
        // capacity of 256 with 200 used and 1000 incoming gives 256 + 1000 = 1256 slots, which
        // covers the 1200 needed.
        if (charCount+length > chars.length) {
            char[] newChars = new char[chars.length + Math.max(length, 256)];
            System.arraycopy(chars, 0, newChars, 0, charCount);
            chars = newChars;
        }

        System.arraycopy(ch, start, chars, charCount, length);
        charCount += length;
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // The buffer is reused right after this call, so the loader must take what it needs from
        // chars during the call.
        topLoader().endElement(localName, chars, charCount, this);
        charCount = 0;
    }

    //--------------------------------------------------------------------
    // ErrorHandler
    //--------------------------------------------------------------------

    public void error(SAXParseException ex) throws SAXException
    {
        // Recoverable errors are treated as fatal: the error is recorded and the parse stops.
        fatalError(ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException
    {
        // Throwing ex again ends parser.parse. parse() catches the SAXException and does not
        // record it a second time.
        errorList.add(new Error(ex.getSystemId(), ex.getLineNumber(),
            ex.getColumnNumber(),
            Msg.msg("xmlSyntax", ex.getMessage())));
        throw ex;
    }

    //--------------------------------------------------------------------
    // GUIItemLoad
    //--------------------------------------------------------------------

    public void startElement(String tag, Attributes attrs, GUISpec guiSpec)
    {
        // Runs when GUISpec is the top loader. It maps a tag to a new item loader, pushes that
        // loader and forwards the start tag to it so it can read its own attributes. Unknown tags
        // are recorded as errors and skipped with a GUIItemSkip.
        GUIItemLoad item = null;

        if ("action".equals(tag)) {
            item = new ActionSpec();

        } else if ("toolBar".equals(tag)) {
            item = new ToolBarSpec();

        } else if ("statusBar".equals(tag)) {
            item = new StatusBarSpec();

        } else if ("menu".equals(tag)) {
            item = new MenuSpec();

        } else if ("tool".equals(tag)) {
            item = new ToolSpec();

        } else if ("pane".equals(tag)) {
            item = new PaneSpec();

        } else if ("menuBar".equals(tag)) {
            item = new MenuBarSpec();

        } else if ("part".equals(tag)) {
            item = new PartSpec();

        } else if ("menuItems".equals(tag)) {
            item = new MenuItemsSpec();

        } else if ("toolBarItems".equals(tag)) {
            item = new ToolBarItemsSpec();

        } else if ("preferencesSheet".equals(tag)) {
            item = new PreferencesSheetSpec();

        } else if ("preferencesSheets".equals(tag)) {
            item = new PreferencesSheetsSpec();

        } else if ("layout".equals(tag)) {
            item = new LayoutSpec();

        } else if ("translation".equals(tag)) {
            item = new TranslationSpec();

        } else if ("command".equals(tag)) {
            item = new CommandSpec();

        } else if ("openedDocumentHook".equals(tag)) {
            item = new OpenedDocumentHookSpec();

        } else if ("property".equals(tag)) {
            item = new PropertySpec();

        } else if ("include".equals(tag)) {
            // Relative locations are resolved against the URL of the file being parsed, through
            // the XML catalogs.
            String location = attrs.getValue("location");
            URL url = null;

            // A missing, blank or malformed location leaves url null and is reported as an error.
            // Parsing then continues without the include.
            if (location != null && (location = location.trim()).length() > 0) {
                try {
                    url = XMLCatalogs.resolveURI(location, getLocatorURL());
                } catch (MalformedURLException ex) {
                }
            }

            if (url == null) {
                errorList.add(new Error(getLocator(), 
                    Msg.msg("missingOrInvalidAttribute", 
                            "location")));
            } else {
                // The extra push is popped by the included file's closing gui element. The include
                // element's own end tag then reaches GUISpec again and is ignored.
                pushLoader(this);

		// All extra GUISpec's must begin with "gui" element.
		expectGUI = true;				

		// The included file is parsed synchronously, inside this start-tag callback, before the
		// including file continues.
		if (!parse(url)) {
		    throw new StopParsingException();
		}
            }

        } else if ("gui".equals(tag)) {
	    // A gui element is accepted only as the root of a file. A second, nested gui is an unknown
	    // element and its content is skipped.
	    if (expectGUI) {
		expectGUI = false;
	    } else {
		errorList.add(new Error(getLocator(), 
		    Msg.msg("unknownElement", tag)));
		item = new GUIItemSkip(tag);
	    }

        } else {
            errorList.add(new Error(getLocator(), Msg.msg("unknownElement", tag)));
            item = new GUIItemSkip(tag);
        }

        // Item is null only for include and for an accepted root gui; in both cases GUISpec stays
        // the loader.
        if (item != null) {
            pushLoader(item);
            item.startElement(tag, attrs, guiSpec);
        }
    }

    public void endElement(String tag, char[] chars, int len, GUISpec guiSpec)
    {
        // Only the root gui's end pops, removing the entry pushed for this file. End tags of other
        // elements that reach GUISpec change nothing.
        if ("gui".equals(tag)) {
	    popLoader();
	}
    }

    //--------------------------------------------------------------------
    // Private methods
    //--------------------------------------------------------------------

    Locator getLocator()
    {
        // The top entry is the locator of the file whose events are being handled now.
        return locatorStack.peek();
    }

    URL getLocatorURL()
    {
        // Returns null when the system id is not a valid URL; resolveURI then receives a null
        // base.
        URL url = null;

        try {
            url = new URL(getLocator().getSystemId());
        } catch (MalformedURLException ex) {
        }

        return url;
    }

    void pushLoader(GUIItemLoad item)
    {
        loaderStack.push(item);
    }

    void popLoader()
    {
        loaderStack.pop();
    }

    GUIItemLoad topLoader()
    {
        return loaderStack.peek();
    }

    //--------------------------------------------------------------------

    public Error[] layout(Container container, Component center,
			  App app, LayoutInfo layoutInfo)
    {
	// Builds the window from the loaded spec into container and fills layoutInfo. Returns the
	// errors found during building, sorted by location.
	if (errorList.size() > 0) {
	    // Bad start.
	    throw new IllegalStateException("spec has load errors");
	}

	// Without a layout element a default LayoutSpec is used. It is placed at the spec's URL with
	// position -1.
	if (layout == null) {
	    layout = new LayoutSpec();
	    layout.systemId = specURL == null ? null : specURL.toExternalForm();
	    layout.lineNumber = -1;
	    layout.columnNumber = -1;
	}

	// Messages are translated before any component is created, so menus, actions, panes and
	// preference sheets get the translated labels.
	translateMessages();
	layout.createHidden(this, app);
	layout.createPreferencesSheets(this, app);

	Container contentPane;
	// Only a root pane container can take a menu bar, so a plain container gets no menu bar and no
	// border.
	if (container instanceof RootPaneContainer) {
	    RootPaneContainer rpc = (RootPaneContainer) container;
	    JRootPane rootPane = rpc.getRootPane();

	    JMenuBar menuBar = layout.createMenuBar(this, app);
	    if (menuBar != null) {
		rootPane.setJMenuBar(menuBar);
	    }

	    contentPane = rootPane.getContentPane();

	    Border border;
	    // An applet gets a one-pixel line a shade darker than its background; other windows get a
	    // one-pixel empty border.
	    if (container instanceof JApplet) {
		border = BorderFactory.createLineBorder(container
			.getBackground().darker(), 1);
	    } else {
		border = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	    }
	    ((JComponent) contentPane).setBorder(border);
	} else {
	    contentPane = container;
	}

	// The layout is set before the toolbars and center are added with BorderLayout positions.
	contentPane.setLayout(DialogUtil.pxBorderLayout(1, 1));

	// Add toolbar to the top of contentPane.
	Component toolbar = layout.createTopToolBars(this, app);
	if (toolbar != null) {
	    contentPane.add(toolbar, BorderLayout.NORTH);
	}

	// Add toolbar to the bottom of contentPane.
	toolbar = layout.createBottomToolBars(this, app);
	if (toolbar != null) {
	    contentPane.add(toolbar, BorderLayout.SOUTH);
	}

	// Add toolbar to the left of contentPane.
	toolbar = layout.createLeftToolBars(this, app);
	if (toolbar != null) {
	    contentPane.add(toolbar, BorderLayout.WEST);
	}

	// Add toolbar to the right of contentPane.
	toolbar = layout.createRightToolBars(this, app);
	if (toolbar != null) {
	    contentPane.add(toolbar, BorderLayout.EAST);
	}

	// Side panes around the center component.

	Component panes = layout.createLeftPanes(this, app); 
        // The work area is created with the first side pane and wraps the center component.
        // Without side panes, and without a work area set by the caller, center goes straight into
        // the content pane.
        if (panes != null) {
            layoutInfo.leftPanes = panes;
            layoutInfo.leftPanesWidth = layout.leftPanes.width;
            layoutInfo.leftPanesTopHeight = layout.leftPanes.topHeight;

            // If the caller supplied a work area, center is not added to it. Center is then placed
            // in the content pane directly, beside the work area's panes.
            if (layoutInfo.workArea == null) {
                layoutInfo.workArea = createWorkArea(); 

                layoutInfo.workArea.add(center, 
			  new MultiSplitPane.Constraints(
				MultiSplitPane.Position.CENTER));
                center = layoutInfo.workArea;
            }

            layoutInfo.workArea.add(panes, 
                new MultiSplitPane.Constraints(
		    MultiSplitPane.Position.LEFT, 
		    layoutInfo.leftPanesWidth));
        }

	// Same steps as for the left pane. The work area created for a left pane is reused, so center
	// is wrapped only once.
	panes = layout.createRightPanes(this, app);
        if (panes != null) {
            layoutInfo.rightPanes = panes;
            layoutInfo.rightPanesWidth = layout.rightPanes.width;
            layoutInfo.rightPanesTopHeight = layout.rightPanes.topHeight;

            if (layoutInfo.workArea == null) {
                layoutInfo.workArea = createWorkArea(); 

                layoutInfo.workArea.add(center, 
			      new MultiSplitPane.Constraints(
				    MultiSplitPane.Position.CENTER));
                center = layoutInfo.workArea;
            }

            layoutInfo.workArea.add(panes, 
                     new MultiSplitPane.Constraints(
			MultiSplitPane.Position.RIGHT, 
			layoutInfo.rightPanesWidth));
        }

	// By now center is either the original component or the work area that contains it.
	contentPane.add(center, BorderLayout.CENTER);

        // These values are copied for the caller, for example to size and title its window.
        layoutInfo.label = layout.label;
        layoutInfo.width = layout.width;
        layoutInfo.height = layout.height;
        if (layout.icon != null) {
            layoutInfo.icon = ImageResource.get(layout.icon);
        }

	// Every action is reset once the whole GUI has been built from the specs.
	for (GUIItemSpec item: actionSet.values()) {
	    ActionSpec action = (ActionSpec) item;
	    action.resetAction();
	}

	Error[] a = new Error[errorList.size()];
	errorList.toArray(a);
	// Sorting uses Error.compareTo, which orders by document, line and column.
	if (a.length > 1) {
	    Arrays.sort(a);
	}

	return a;
    }

    private static MultiSplitPane createWorkArea()
    {
	// Collapsible side panes with handles let the user hide a side pane. The collapsed state is
	// what the layout preferences save and restore.
	MultiSplitPane workArea = new MultiSplitPane();
	workArea.setCollapsible(true);
	workArea.setSeparatorRelief(false);
	workArea.setSeparatorHandle(true);
	return workArea;
    }

    private void translateMessages()
    {      
	// A null map means there is no translation entry, so nothing is changed.
	Map<String, String> map = getMessageMap();
	if (map == null) {
	    return;
	}

	// Only preference sheet groups, panes, actions, menus and the layout are translated; items of
	// other kinds keep their text.
	for (GUIItemSpec item: preferencesSheetsSet.values()) {
	    item.translate(map);
	}

        for (GUIItemSpec item: paneSet.values()) {
	    item.translate(map);
	}

	for (GUIItemSpec item: actionSet.values()) {
	    item.translate(map);
	}

	for (GUIItemSpec item: menuSet.values()) {
	    item.translate(map);
	}

	if (layout != null) {
	    layout.translate(map);
	}	
    }

    /*
     * Builds one message map per translation and merges them; entries of
     * later translations replace those of earlier ones.
     */
    private Map<String, String> getMessageMap()
    {
	// Returns null rather than an empty map when there are no translations, so translateMessages
	// can skip all the work.
	int n = translationList.size();
	if (n == 0) {
	    return null;
	}

	HashMap<String, String>[] maps = new HashMap[n];
	for (int i = 0; i < n; ++i) {
	    TranslationSpec item = translationList.get(i);
	    URL url = item.location;
	    
	    HashMap<String, String> map = new HashMap();
	    initMessageMap(url, map);

            maps[i] = map;
	}
	
        // A single map is returned as it is, without copying.
        if (n == 1) {
            return maps[0];

        } else {
            HashMap<String, String> map = new HashMap();

            for (int i = 0; i < n; ++i) {
                map.putAll(maps[i]);
            }
            
            return map;
        }
    }

    private static final void initMessageMap(URL url, Map<String,String> map)
    {
	// Builds a map from source-language text to default-locale text. Example: for
	// ".../msgs_en.properties" with the default language fr, each key found in both msgs_en and
	// msgs_fr adds the mapping from its English value to its French value.
	String s = url.toExternalForm();

	if (!s.endsWith(".properties")) {
	    return;
	}

	// The language code is taken as the two characters between the last '_' and the next '.'. For
	// "msgs_en.properties", i ends up at 'e' and j = i + 2, so the code is "en". A longer or
	// shorter code returns without changes.
	int i = s.lastIndexOf('_');
	if (i < 0) {
	    return;
	}
	++i;
	
	int j = s.indexOf('.', i);
	if (j != (i+2)) {
	    return;
	}

	String sourceCode = s.substring(i, j);
	// Only codes that LanguageType knows are accepted, and a file already in the default language
	// needs no translation.
	if (!LanguageType.isKnownLanguage(sourceCode)) {
	    return;
	}

	String code = LocaleUtil.getIndividualLanguageCode(Locale.getDefault());

	if (sourceCode.equals(code)) {
	    return;
	}

	// The source file must be readable; otherwise the map stays unchanged.
	Properties props = loadProperties(url);
	if (props == null) {
	    return;
	}

	url = null;
	// Only the two-letter code is replaced, so ".../msgs_en.properties" becomes
	// ".../msgs_fr.properties".
	String propsURI = s.substring(0, i) + code + s.substring(j);

	try {
	    url = new URL(propsURI);
	} catch (MalformedURLException ignored) {
	}

	Properties targetProps = null;

	if (url == null ||
	    (targetProps = loadProperties(url)) == null) {
	    
	    // Fall back to a resource having the same name on the class path.
	    propsURI = URIComponent.getRawBaseName(propsURI);
	    // The fallback looks up the base name of that URI as a resource through this class's
	    // loader.
	    ClassLoader loader = GUISpec.class.getClassLoader();
	    url = loader.getResource(propsURI);
	    if (url != null) {
		targetProps = loadProperties(url);
	    }
	}

	if (targetProps == null) {
	    return;
	}

	// Keys missing from the target file are left out, so that text stays untranslated.
	for (Map.Entry<Object,Object> entry : props.entrySet()) {
	    String key   = (String) entry.getKey();
	    String value = targetProps.getProperty(key);

	    if (value != null) {
		map.put((String) entry.getValue(), value);
	    }
	}
    }

    private static final Properties loadProperties(URL url) 
    {
	// A read failure yields null rather than an exception, so callers simply skip translation.
	Properties props = new Properties();

	try {
	    loadProperties(url, props);
	    return props;
	} catch (IOException ignored) {
	    return null;
	}
    }

    private static final void loadProperties(URL url, Properties props) 
	throws IOException
    {
	InputStream in = URLUtil.openStreamUseCache(url);
	try {
	    // Properties.load(InputStream) reads the file as ISO-8859-1.
	    props.load(in);
	} finally {
	    in.close();
	}
    }
    
    //--------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        // Prints translations first, then every item map in a fixed kind order, and the layout
        // last. A blank line precedes each item, except that the translations get only one blank
        // line before the first.
        int i;

        for (i = 0; i < translationList.size(); ++i) {
            GUIItemSpec item = translationList.get(i);
            if (i == 0) {
                out.println();
            }
            item.list(out);
        }
        
        // The order of these calls sets the order of the listing. It is not the order in which the
        // maps are cleared in load.
        listAll(commandSet, out);
        listAll(propertySet, out);
        listAll(openedDocumentHookSet, out);
        listAll(preferencesSheetSet, out);
        listAll(preferencesSheetsSet, out);
        listAll(partSet, out);
        listAll(toolSet, out);
        listAll(paneSet, out);
        listAll(actionSet, out);
        listAll(statusBarSet, out);
        listAll(toolBarItemsSet, out);
        listAll(toolBarSet, out);
        listAll(menuItemsSet, out);
        listAll(menuSet, out);
        listAll(menuBarSet, out);

        // A default layout exists only after layout() has run, so before that the layout is listed
        // only if one was loaded.
        if (layout != null) {
            out.println();
            layout.list(out);
        }
    }

    private static final void listAll(
        Map<String,GUIItemSpec> set, PrintWriter out)
    {
        // The entries are copied to an array because HashMap iteration order is unspecified.
        // Sorting by key makes the listing repeatable.
        int n = set.size();
        @SuppressWarnings("unchecked")
        Map.Entry<String,GUIItemSpec>[] a = new Map.Entry[n];

        set.entrySet().toArray(a);

        // Arrays of zero or one entry are already in order, so sorting is skipped.
        if (n > 1) {
            Arrays.sort(a, new Comparator<Map.Entry<String,GUIItemSpec>>() {
                    public int compare(Map.Entry<String,GUIItemSpec> a, 
			Map.Entry<String,GUIItemSpec> b)
                    {
                        return a.getKey().compareTo(b.getKey());
                    }
                });
        }

        for (int i = 0; i < n; ++i) { 
            GUIItemSpec item = a[i].getValue();
            out.println();
            item.list(out);
        }
    }
}
