/*
 * Opens a web search for editor text through the defaultViewer helper application. prepare takes
 * the search text from the parameter after its last ']', or else from the trimmed selection, and
 * enables the command only when non-blank text results. doExecute lazily builds the searcher list,
 * from the WebSearch.searchers system property or the built-in pairs, and also lazily builds the
 * locale string. It then picks the searcher named in a leading "[name]", or asks the user in a
 * chooser, looks up the language of the text and fills the ${...} placeholders of the searcher's
 * URI template. searched and isSelection are set by prepare and read by doExecute, so that order
 * is required.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.SwingConstants;

public class WebSearch extends RecordableCommand
{
    // Pairs of searcher name, request URI template.
    private static final String[] DEFAULT_SEARCHERS = {
	"Google",
	"http://www.google.com/search?q=${searched}" +
	    "&hl=${locale2}&lr=lang_${lang2}",
	"Google (phrase)",
	"http://www.google.com/search?as_epq=${searched}" +
	    "&hl=${locale2}&lr=lang_${lang2}",
	"Wikipedia",
	"http://${lang2}.wikipedia.org/w/index.php?" +
	    "title=Special%3ASearch&search=${searched}&fulltext=Search",
	"Wiktionary",
	"http://${lang2}.wiktionary.org/wiki/${searched}",
    };
    
    /**
     * searchers and locale are built on the first execute and reused afterwards. searchers can
     * hold null slots where initSearchers rejected an entry.
     */
    private Searcher[] searchers;
    private String locale;

    private String searched;
    private boolean isSelection;

    public WebSearch()
    {
    }

    public boolean prepare(DocumentView view, 
	String parameter, int start, int end)
    {
	searched = null;
	isSelection = false;

	if(view.getMarkManager() == null) {
	    return false;
	}

	// Example: "[Google] xml schema" searches "xml schema", and "hello" searches "hello". A bare
	// "[Google]" leaves empty text, so the selection is used instead.
	if(parameter != null) {
	    int index = parameter.lastIndexOf(']');
	    if(index >= 0) {
		searched = parameter.substring(index+1);
	    } else {
		searched = parameter;
	    }
	    searched = searched.trim();
	    if(searched.length() == 0) {
		searched = null;
	    }
	}

	// isSelection tells lookupLang to take the language from the element at the caret rather than
	// the root.
	if(searched == null) {
	    searched = view.getSelectedChars();
	    isSelection = true;

	    if(searched != null) {
		searched = searched.trim();
		if(searched.length() == 0) {
		    searched = null;
		}
	    }
	}

	return (searched != null);
    }

    protected Object doExecute(DocumentView view, String parameter, 
	int start, int end)
    {
	initSearchers();
	initLocale();
	
	// null when there is no bracketed name or no searcher has that name; the user is then asked to
	// choose, and cancelling or choosing nothing fails the command.
	Searcher searcher = findSearcher(parameter);
	if(searcher == null) {
	    SearcherChooser chooser = 
	        new SearcherChooser(view.getPanel(), Msg.msg("WS.chooseSearcher"),
	            10, 30);
	    chooser.setSingleClick(true);
	    searcher = (Searcher)chooser.chooseItem(searchers, 0);

	    if(searcher == null) {
	        return EXECUTION_FAILED;
	    }
	}

	String lang = lookupLang(view);
	String requestURI = searcher.getRequestURI(searched, lang, locale);

	// The URI goes inside double quotes in the helper command string. If the helper cannot be
	// invoked, the command fails; success returns null.
	if(!HelperApplications.invokeCommand(
	       "helper(defaultViewer) \"" + requestURI + '\"', 
	       view.getPanel())) {
	    return EXECUTION_FAILED;
	}

	return null;
    }
    
    /**
     * Holds a name and a URI template. The constructor records which placeholders occur, so
     * getRequestURI runs only the replacements that are needed. The icon is resolved lazily.
     */
    private static final class Searcher
    {
        public final String name;
        public final String requestURI;
        
        private final boolean hasLang;
        private final boolean hasLang2;
        private final boolean hasLocale;
        private final boolean hasLocale2;
        private final boolean hasSearched;
        
        private Icon icon;
        
        public Searcher(String name, String requestURI)
        {
            this.name = name;
            this.requestURI = requestURI;
            
            hasLang = (requestURI.indexOf("${lang}") >= 0);
            hasLang2 = (requestURI.indexOf("${lang2}") >= 0);
            hasLocale = (requestURI.indexOf("${locale}") >= 0);
            hasLocale2 = (requestURI.indexOf("${locale2}") >= 0);
            hasSearched = (requestURI.indexOf("${searched}") >= 0);
        }

        /**
         * DefaultListCellRenderer shows a non-icon value's toString, so the chooser list displays
         * the name.
         */
        public String toString()
        {
            return name;
        }
        
        public Icon getIcon()
        {
            // The first domain fragment found in the template selects an image resource loaded
            // relative to SearcherChooser. If none matches, the placeholder icon is used. The
            // result is cached in icon.
            if(icon == null) {
                // Pairs of domain fragment, icon resource.
                String[] domainToIcon = {
                    ".google.", "Google.png",
                    ".wikipedia.", "Wikipedia.png",
                    ".wiktionary.", "Wikipedia.png",
	            ".thefreedictionary.", "TheFreeDictionary.png",
                    ".yahoo.", "Yahoo.png",
                    ".bing.", "Bing.png",
                    ".ask.", "Ask.png",
                };
                
                for(int i = 0; i < domainToIcon.length; i += 2) {
                    if(requestURI.indexOf(domainToIcon[i]) >= 0) {
                        icon = new ImageIcon(SearcherChooser.class.
                            getResource(domainToIcon[i+1]));
                        break;
                    }
                }
                
                if(icon == null) {
                    icon = PlaceholderIcon.INSTANCE_16;
                }
            }
            
            return icon;
        }

        public String getRequestURI(String searched, String lang, String locale)
	{
	    String encoded = encode(searched);
	    String lang2 = twoLetterCode(lang);
	    String locale2 = twoLetterCode(locale);

	    String requestURI = this.requestURI;
	    if(hasLang) {
		requestURI = StringUtil.replaceAll(
		    requestURI, "${lang}", lang);
	    }
	    if(hasLang2) {
		requestURI = StringUtil.replaceAll(
		    requestURI, "${lang2}", lang2);
	    }
	    if(hasLocale) {
		requestURI = StringUtil.replaceAll(
		    requestURI, "${locale}", locale);
	    }
	    if(hasLocale2) {
		requestURI = StringUtil.replaceAll(
		    requestURI, "${locale2}", locale2);
	    }
	    if(hasSearched) {
		requestURI = StringUtil.replaceAll(
		    requestURI, "${searched}", encoded);
	    }
	    return requestURI;
	}

	/**
	 * Percent-encodes every character except ASCII letters, digits and -_.!~'()*, writing each
	 * UTF-8 byte as %XX in upper-case hex. Examples: space becomes "%20", and 'é' (bytes C3 A9)
	 * becomes "%C3%A9".
	 */
	private static String encode(String searched)
	{
	    StringBuilder buf = new StringBuilder();

	    int len = searched.length();
	    for(int i = 0; i < len; ++i) {
		char c = searched.charAt(i);
		switch(c) {
		case '-':
		case '_':
		case '.':
		case '!': // mark
		case '~':
		case '\'':
		case '(':
		case ')':
		case '*':
		    buf.append(c);
		    break;
		default:
		    if((c >= 'A' && c <= 'Z') ||
		       (c >= 'a' && c <= 'z') ||
		       (c >= '0' && c <= '9')) {
			buf.append(c);
		    } else {
			byte[] bb;
			try {
			    bb = Character.toString(c).getBytes("UTF-8");
			} catch(UnsupportedEncodingException ex) {
			    ex.printStackTrace();
			    return null;
			}

			for(int j = 0; j < bb.length; ++j) {
			    String hex = Integer.toHexString((int)(bb[j] & 0xFF));
			    buf.append('%');
			    // Pads a single hex digit: byte 0x0A gives "a", written as "%0A".
			    if(hex.length() == 1) {
				buf.append('0');
			    }
			    buf.append(hex.toUpperCase());
			}
		    }
		}
	    }

	    return buf.toString();
	}
	
	/**
	 * Cuts at the first '-', or else at the first '_': "en-US" gives "en" and "pt_BR" gives "pt".
	 * With no separator, or one at position 0, the whole string comes back.
	 */
	private static String twoLetterCode(String locale)
	{
	    int index = locale.indexOf('-');
	    if(index < 0) {
		index = locale.indexOf('_');
	    }
	    
	    if(index > 0) {
		return locale.substring(0, index);
	    } else {
		return locale;
	    }
	}
    }

    private void initSearchers()
    {
	if(searchers == null) {
	    String[] rest = null;

	    String s = System.getProperty("WebSearch.searchers");
	    if(s != null) {
		s = s.trim();
		String[] lines = StringUtil.split(s, '\n');
		if(lines.length > 0) {
		    rest = new String[lines.length];
		    int n = 0;

		    for(int i = 0; i < lines.length; ++i) {
			String line = lines[i].trim();
			if(line.length() > 0) {
			    rest[n++] = line;
			}
		    }

		    // A property made only of blank lines falls back to the defaults.
		    if(n == 0) {
			rest = null;
		    } else if(n != rest.length) {
			rest = (String[])ArrayUtil.trimToSize(rest, n);
		    }
		}
	    }

	    if(rest == null) {
		rest = DEFAULT_SEARCHERS;
	    }

	    int n = rest.length/2;
	    searchers = new Searcher[n];

	    for(int i = 0; i < n; ++i) {
		String name = rest[2*i];
		String requestURI = rest[2*i+1];

		if(name.length() > 0 && requestURI.startsWith("http://")) {
		    searchers[i] = new Searcher(name, requestURI);
		}
	    }
	}
    }

    /**
     * Builds "language-country-variant" from the JVM default locale, for example "en-US". Country
     * is added only after a language, and variant only after a country. An empty language gives
     * "".
     */
    private void initLocale()
    {
	if(locale == null) {
	    StringBuilder buf = new StringBuilder();

	    Locale defaultLocale = Locale.getDefault();

	    String language = defaultLocale.getLanguage();
	    if(language != null && language.length() > 0) {
		buf.append(language);

		String country = defaultLocale.getCountry();
		if(country != null && country.length() > 0) {
		    buf.append('-');
		    buf.append(country);

		    String variant = defaultLocale.getVariant();
		    if(variant != null && variant.length() > 0) {
			buf.append('-');
			buf.append(variant);
		    }
		}
	    }

	    locale= buf.toString();
	}
    }

    /**
     * The name is the trimmed text between '[' and the last ']', matched case-insensitively, and
     * the first match wins. "[]" gives index 1, which is not > 1, so no name is found; null slots
     * are skipped.
     */
    private Searcher findSearcher(String parameter)
    {
	if(parameter != null && parameter.startsWith("[")) {
	    String name = null;
	    int index = parameter.lastIndexOf(']');
	    if(index > 1) {
		name = parameter.substring(1, index).trim();
	    }

	    if(name != null) {
		for(int i = 0; i < searchers.length; ++i) {
		    if(searchers[i] != null &&
		       searchers[i].name.equalsIgnoreCase(name)) {
			return searchers[i];
		    }
		}
	    }
	}

	return null;
    }

    /**
     * Attribute name and fallback come from the document's spell-check options when present,
     * otherwise xml:lang and "en". The element is the parent of the caret's text node for selected
     * text, else the root. The result is the value lookupAttribute finds there, or the fallback.
     */
    private String lookupLang(DocumentView view)
    {
	Name langAttribute = null;
	String defaultLanguage = null;

	Document document = view.getDocument();
	SpellCheckOptions options = (SpellCheckOptions)document.getProperty(
	    SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);

	if(options != null) {
	    langAttribute = options.languageAttribute;
	    defaultLanguage = options.defaultLanguage;
	}

	if(langAttribute == null) {
	    langAttribute = Name.XML_LANG;
	}
	if(defaultLanguage == null) {
	    defaultLanguage = "en";
	}

	Element element = null;

	if(isSelection) {
	    TextLocation dot = view.getMarkManager().getDot();
	    if(dot != null) {
		element = dot.getTextNode().getParentElement();
	    }
	}

	if(element == null) {
	    element = document.getRootElement();
	}

	String lang = element.lookupAttribute(langAttribute);
	if(lang == null) {
	    lang = defaultLanguage;
	}
	return lang;
    }

    /**
     * Item chooser whose list renders each searcher with its icon; the dialog itself shows
     * webSearch.png.
     */
    private final class SearcherChooser extends ItemChooserDialog
    {
	public SearcherChooser(Component parent, String title, int rows,
	    int columns)
	{
	    super(parent, title, rows, columns);
	    list.setCellRenderer(new SearcherRenderer());
	}
	
	protected Icon getIcon()
	{
	    return new ImageIcon(
	        SearcherChooser.class.getResource("webSearch.png"));
	}
    }
    
    public final class SearcherRenderer extends DefaultListCellRenderer
    {
	public SearcherRenderer()
	{
	    setHorizontalTextPosition(SwingConstants.RIGHT);
	    setIconTextGap(5);
	}
	
	/**
	 * The superclass sets text and colours first. The icon is then replaced with the searcher's
	 * own, or the placeholder for any other value. The same renderer instance is returned for
	 * every cell.
	 */
	public Component getListCellRendererComponent(JList list, Object value,
	    int index, boolean isSelected, boolean cellHasFocus)
	{
	    super.getListCellRendererComponent(
	        list, value, index, isSelected, cellHasFocus);
	    
	    Icon icon;
	    if(value instanceof Searcher) {
	        icon = ((Searcher)value).getIcon();
	    } else {
	        icon = PlaceholderIcon.INSTANCE_16;
	    }
	    
	    setIcon(icon);
	    
	    return this;
	}
    }	

}
