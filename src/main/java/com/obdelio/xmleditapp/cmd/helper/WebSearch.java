/*
 * Runs a web search from the editor for a named search service and text taken from the option, the
 * selection or the word at the caret. prepare parses an option such as "[Google] some words",
 * looks up the service by name and stores it with the text to search. When no text is given,
 * prepare stores only a sentinel, TEXT_SELECTION or CURRENT_WORD, and doExecute copies the real
 * characters later. doExecute then finds the document language and the default locale, expands the
 * service's URI template and opens the result with the "defaultViewer" helper. The service,
 * searched and isSelection fields carry the state from prepare to doExecute, so prepare must run
 * first on the same instance.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.Locale;

/**
 * A RecordableCommand which searches the web using the specified search 
 * service.
 */
public class WebSearch extends RecordableCommand
{
    public WebSearch()
    {}
    
    public static WebSearchService[] getDefaultServices()
    {
        // Specs come from the system property or the built-in list, so this always yields a usable
        // array.
        String[] specs = getDefaultServiceSpecs();
        return toServices(specs);
    }
    
    /**
     * specs is read as alternating name and URI entries, so an even length is expected; a null
     * array gives an empty result.
     */
    public static WebSearchService[] toServices(String[] specs)
    {
        int count = (specs == null) ? 0 : specs.length;
        
        // Sized for every entry although at most count/2 services fit, so the array is trimmed
        // below.
        WebSearchService[] services = new WebSearchService[count];
	int s = 0;
            
        for (int i = 0; i < count; i += 2) {
            String serviceName = specs[i];
            String requestURI = specs[i+1];

            // A pair is kept only if the name is non-empty and the URI uses http or https; other
            // pairs are dropped without notice.
            if (serviceName.length() > 0 &&
		(requestURI.startsWith("http://") ||
		 requestURI.startsWith("https://"))) { 
                services[s++] = new WebSearchService(serviceName,
                    requestURI);
            }
        }

	// For a valid spec list s is at most count/2, so this trims to the number of services actually
	// built, e.g. 12 specs give 6 services.
	if (s != count) {
            services = ArrayUtil.trimToSize(
                services, s);
	}
            
	return services;
    }

    // --------------------------------------------------------------------
    // <services>
    // --------------------------------------------------------------------

    /**
     * Reads name/URI pairs, one per line, from system property
     * "WebSearch.services"; falls back to the built-in list.
     */
    public static String[] getDefaultServiceSpecs() 
    {
        // Stays null when the property is absent, which the check on end relies on before the
        // array is ever read.
        String[] serviceSpecs = null;
	int s = 0;
        
        String list = System.getProperty("WebSearch.services");
        if (list != null) {
            list = list.trim();
            String[] lines = StringUtil.split(list, '\n');

            int count = lines.length;
            if (count > 0) {
                serviceSpecs = new String[count];
                
                for (int i = 0; i < count; ++i) {
                    String line = lines[i].trim();
                    
                    if (line.length() > 0) {
                        // Blank lines are skipped and the rest are packed to the front, so s
                        // counts non-blank lines.
                        serviceSpecs[s++] = line;
                    }
                }
            }
        }
        
	// Rounds down to an even count so that a trailing name without a URI is dropped, e.g. 5
	// non-blank lines keep 4.
	int end = 2 * (s / 2);
        if (end == 0) {
            return DEFAULT_SERVICE_SPECS;
        } else {
            if (end != serviceSpecs.length) {
                serviceSpecs = ArrayUtil.trimToSize(
                    serviceSpecs, end);
            }
            return serviceSpecs;
        }
    }
    
    /**
     * Pairs of display name and URI template; the ${...} placeholders are filled by
     * WebSearchService.expandRequestURI.
     */
    public static final String[] DEFAULT_SERVICE_SPECS = {
        "Google",
        "http://www.google.com/search?q=${searched}&hl=${locale2}&lr=lang_${lang2}",
        "Google (phrase)",
        "http://www.google.com/search?as_epq=${searched}&hl=${locale2}&lr=lang_${lang2}",
        "Wikipedia",
        "http://${lang2}.wikipedia.org/w/index.php?title=Special%3ASearch&search=${searched}&fulltext=Search",
        "TheFreeDictionary",
        "http://${lang2}.thefreedictionary.com/${searched}",
        "Wiktionary",
        "http://${lang2}.wiktionary.org/wiki/${searched}",
        "Google Translate",
        "http://translate.google.com/?q=${searched}&sl=${lang2}"
    };
    
    public void setServices(WebSearchService[] services)
    {
        this.serviceList = services;
    }
    
    public WebSearchService[] getServices()
    {
        return this.serviceList;
    }
    
    /**
     * Loads the default services on first use, including after setServices(null); the name match
     * ignores case and the first match wins.
     */
    public WebSearchService getService(String serviceName)
    {
        if (this.serviceList == null)
            this.serviceList = getDefaultServices();
        
        for (WebSearchService service : this.serviceList) {
            if (service.name.equalsIgnoreCase(serviceName))
                return service;
        }
        
        return null;
    }
    
    /**
     * Array of services searched by getService; null until set or loaded lazily.
     */
    protected WebSearchService[] serviceList;

    // </services>

    /**
     * Option syntax: "[ servicename ] searchedtext?".
     */
    public boolean prepare(DocumentView view, String option, 
        int x, int y)
    {
        // Clears the result of any earlier prepare so that a failed parse leaves no stale service
        // or text.
        this.service = null;
        this.searched = null;
        this.isSelection = false;
        
        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;
        
        // Parse the option.
        
        if (option == null)
            return false;
        
        // The service name must be in brackets, e.g. "[Wikipedia] XML" gives the service
        // "Wikipedia" and the text "XML".
        int start = option.indexOf('[');
        if (start < 0)
            return false;
        
        int end = option.indexOf(']', start+1);
        if (end < 0)
            return false;
        
        // An unknown or empty name fails here, because getService returns null when nothing
        // matches.
        String serviceName = option.substring(start+1, end).trim();
        this.service = getService(serviceName);
        if (this.service == null)
            return false;
        
        // Text to search for.
        
        this.searched = option.substring(end+1).trim();
        if (this.searched.length() == 0)
            this.searched = null;
        
        // Default to user selected text or text around the caret.
        
        if (this.searched == null) {
            // With checkOnly set, this returns only a sentinel string or null, which doExecute
            // later replaces with the real text.
            this.searched = getSelectedChars(view, markManager, true);
            // Set even when the caret word is used; lookupLang then takes the language from the
            // caret's element rather than the root.
            this.isSelection = true;
        }
        
        return (this.searched != null);
    }
    
    /**
     * Sentinels compared by identity in doExecute, so they must be these exact instances and not
     * equal strings.
     */
    protected static final String TEXT_SELECTION = "TEXT_SELECTION";
    protected static final String CURRENT_WORD = "CURRENT_WORD";
    
    /**
     * If there is no selection, simply return current word.
     */
    public static final String getSelectedChars(DocumentView view,
        MarkManager markManager, boolean checkOnly)
    {
        if (markManager == null)
            return null;
        
        // When getSelected is non-null, the method gives up and returns null.
        if (markManager.getSelected() != null) {
            return null;
        }
        
        TextLocation dot = markManager.getDot();
        if (dot == null)
            return null;
        
        TextNode textNode = dot.getTextNode();
        int offset = dot.getOffset();
        
        TextLocation mark = markManager.getMark();
        
        if (mark != null) {
            TextNode textNode2 = mark.getTextNode();
            int offset2 = mark.getOffset();
            
            // Dot and mark at different positions make a text range; in full mode its characters
            // are copied from mark to dot.
            if (textNode2 != textNode || offset2 != offset) {
                if (checkOnly)
                    return TEXT_SELECTION;                
                else
                    return view.getTextEditor().copyChars(
                        textNode2, offset2, textNode, offset);
            }
        }
        
        char[] s = textNode.getTextChars();
        int len = s.length;
        
        // In check mode the caret must have a word character on both sides, so a caret at offset 0
        // or at the end of the text never counts.
        if (checkOnly) {
            // Only check that the caret is inside a word; the word itself
            // is extracted later.
            
            if (offset != 0 && offset != len && isWordChar(s[offset]) &&
                isWordChar(s[offset-1]))
                return CURRENT_WORD;
            else
                return null;
        } else {
            // Actually parse.
            
            int i = -1;
            
            // Walks left from the caret while word characters continue, leaving i at the first
            // character of the word.
            int start = offset;
            while (start >= 0 && isWordChar(s[start])) {
                i = start;
                --start;
            }
            
            int end = -1;
            
            // Walks right from the caret, leaving end at the last word character; e.g. in "foo-bar
            // baz" with the caret at 5, i becomes 0 and end becomes 6.
            int end2 = offset;
            while (end2 < len && isWordChar(s[end2])) {
                end = end2;
                ++end2;
            }
            
            // Makes end exclusive, so the example above gives 7 and returns "foo-bar"; when
            // nothing is found, end is 0 and i stays -1, so null is returned.
            end = (end+1);
            
            if (i >= 0 && end > i)
                return new String(s, i, end-i);
            else
                return null;
        }
    }
    
    /**
     * Hyphens count as word characters, so hyphenated words are searched as one.
     */
    protected static final boolean isWordChar(char uchar)
    {
        return (Character.isUnicodeIdentifierPart(uchar) ||
            uchar == '-');
    }
    
    protected Object doExecute(DocumentView view, String option, 
        int x, int y)
    {
        // Identity comparison detects the sentinels set by prepare; text given in the option is
        // used as it is.
        if (this.searched == CURRENT_WORD ||
            this.searched == TEXT_SELECTION) {
            this.searched = getSelectedChars(
                view, view.getMarkManager(), false);
            // Trims the copied text, and text that is empty after trimming fails the command.
            if (this.searched == null ||
                (this.searched = this.searched.trim()).length() == 0)
                return EXECUTION_FAILED;
        }
        
        // Obtain language from xml:lang or equivalent.
        
        String lang = lookupLang(view);
        // The default locale is worked out once per instance and cached in the locale field.
        if (this.locale == null)
            initLocale();
                
        String requestURI = service.expandRequestURI(searched, lang,
            this.locale);
        
        // Search the web.
        
        String command = "helper(defaultViewer) \"" + requestURI + "\"";
        
        // The URI is quoted inside the helper command; success gives null, failure gives
        // EXECUTION_FAILED.
        boolean success = HelperApplications.invokeCommand(
            command, view.getPanel());
        
        if (!success)
            return EXECUTION_FAILED;
        else
            return null;
    }
    
    /**
     * Builds a tag such as "fr-CA-WIN" from the default Locale; country is added only after a
     * language, and variant only after a country.
     */
    protected void initLocale()
    {
        StringBuilder builder = new StringBuilder();
        
        Locale locale = Locale.getDefault();
        
        String lang = locale.getLanguage();
        if (lang != null && lang.length() > 0) {
            builder.append(lang);
            
            String country = locale.getCountry();
            if (country != null && country.length() > 0) {
                builder.append('-');
                builder.append(country);
                
                String variant = locale.getVariant();
                if (variant != null && variant.length() > 0) 
                {
                    builder.append('-');
                    builder.append(variant);
                }
            }
        }
        
        this.locale = builder.toString();
    }
    
    protected String lookupLang(DocumentView view)
    {
        Name[] languageAttributes = null;
        String defaultLanguage = null;
        
        Document document = view.getDocument();
        // Reuses the spell-check settings stored on the document, so the language attributes and
        // default language match spell checking.
        SpellCheckOptions options = (SpellCheckOptions)
            document.getProperty(
            SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
        if (options != null) {
            languageAttributes = options.languageAttributes;
            defaultLanguage = options.defaultLanguage;
        }
        
        // Without spell-check options, only xml:lang is consulted.
        if (languageAttributes == null)
            languageAttributes = new Name[] { Name.XML_LANG };
        
        // The fallback order is the spell-check option, then the last language picked in spell
        // checking, then "en".
        if (defaultLanguage == null) {
            defaultLanguage = SpellCheckEnv.getLastSelectedLanguage();
            if (defaultLanguage == null)
                defaultLanguage = "en";
        }
        
        Element context = null;
        
        if (this.isSelection) {
            TextLocation dot = view.getMarkManager().getDot();
            
            if (dot != null) 
                context = dot.getTextNode().getParentElement();
        }
        
        // Used when the search text came from the option or the caret has no text location.
        if (context == null)
            context = document.getRootElement();
        
        // When no listed attribute is found, the null default lets the fallback language apply.
        String language = AttributeUtil.lookupAttribute(
            context, languageAttributes, null);
        if (language == null)
            language = defaultLanguage;
        
        return language;
    }
    
    /**
     * Cached default locale tag from initLocale; null until the first execution.
     */
    protected String locale;
    
    protected WebSearchService service;
    protected String searched;
    protected boolean isSelection;
}
