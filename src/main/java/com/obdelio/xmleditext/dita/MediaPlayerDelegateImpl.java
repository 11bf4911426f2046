/*
 * Connects DITA object elements of an audio or video type with the editor's media player model.
 * getMediaInfo reads the object's codebase, data, width and height attributes and its media param
 * children into a MediaInfo; setMediaInfo removes those attributes and params and rebuilds them
 * from a MediaInfo. initDelegate has to run before getMediaInfo because getSizeAttribute uses the
 * view factory and style it stores. A location comes from a key definition first, then from an XML
 * catalog, then relative to a base URL. A one-slot String array carries a key definition's type
 * back to the caller.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.media.Location;
import com.obdelio.xmledit.media.MediaInfo;
import com.obdelio.xmledit.media.MediaPlayerDelegate;
import com.obdelio.xmledit.media.MediaUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.net.MalformedURLException;
import java.net.URL;

public final class MediaPlayerDelegateImpl implements MediaPlayerDelegate,
	Constants
{
    public MediaPlayerDelegateImpl()
    {
    }

    public void initDelegate(Element img, Style style, StyleValue[] values,
	StyledViewFactory viewFactory)
    {
	this.style = style;
	this.viewFactory = viewFactory;

	// Registration is skipped when the factory already depends on the first listed attribute for
	// this element name. Otherwise the view is made to depend on the element's children and on
	// every attribute in ATTR_NAMES, so it is restyled when any of them changes.
	if (!viewFactory.hasDependency(img.getName(), ATTR_NAMES[0])) {
	    Namespace namespace = img.getNamespace();
	    String elementName = img.getLocalName();

	    viewFactory.addDependencyOnChildren(namespace, elementName);

	    for (Name name : ATTR_NAMES) {
		viewFactory.addDependency(
		    namespace, elementName, name.namespace, name.localPart);
	    }
	}
    }

    public void getMediaInfo(Element element, MediaInfo mi)
    {
	String type = getMediatType(element);

	if (type == null) {
	    return;
	}

	boolean isVideo = type.startsWith("video/");

	// Get <object>'s "codebase" and "data" attributes.

	Location codeBase = getLocationAttribute(
	    element, CODEBASEKEYREF_NAME, CODEBASE_NAME, null, null);
	// Out slot: getLocationAttribute sets it to a key definition's type, to "???" when the key has
	// no type, or leaves it null when no key was used.
	String[] type2 = new String[1];
	// data is resolved against codebase's URL when codebase is present, otherwise against the
	// element's own base URL.
	Location data = getLocationAttribute(
	    element, DATAKEYREF_NAME, DATA_NAME, (codeBase == null) ? null : codeBase.url, type2);

	if (data != null) {
	    mi.addSource(data, actualType(type2, type));
	}

	// Get <param name="source|poster|autoplay|loop|muted|controls">'s.

	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    Element param = (Element) child;
	    if (param.getName() != PARAM_NAME) {
		continue;
	    }

	    String name = param.getTokenAttribute(NAME_NAME, null);
	    String valueType = param.getTokenAttribute(VALUETYPE_NAME, null);

	    // A param counts as a reference when it has no valuetype, has valuetype "ref", or has a
	    // keyref. A source or poster param with valuetype "data" and no keyref is therefore
	    // skipped.
	    boolean ref = (valueType == null) ||
		"ref".equals(valueType) || param.hasAttribute(KEYREF_NAME);

	    if ("source".equals(name) && ref) {
		Location src = getLocationAttribute(
		    param, KEYREF_NAME, VALUE_NAME, null, type2);
		if (src != null) {
		    mi.addSource(src, actualType(
			type2, MediaUtil.getNonEmptyTokenAttribute(param, TYPE_NAME)));
		}
            } else if ("poster".equals(name) && ref && isVideo) {
		Location poster = getLocationAttribute(
		    param, KEYREF_NAME, VALUE_NAME, null, null);
		if (poster != null) {
		    mi.poster = poster;
		}
            } else {
		// Only the param's name is checked here; its value attribute is never read.
		if ("autoplay".equals(name)) {
		    mi.autoPlay = true;
		} else if ("loop".equals(name)) {
		    mi.loop = true;
		} else if ("muted".equals(name)) {
		    mi.muted = true;
		} else if ("controls".equals(name)) {
		    mi.controls = true;
		}
	    }
	}

	// Get <object>'s "width" and "height" attributes -- used only when
        // type is video/*.

	if (isVideo) {
	    // Width and height are read only for video, matching setMediaInfo, which writes them only
	    // for video.
	    mi.width = getSizeAttribute(element, WIDTH_NAME);
	    mi.height = getSizeAttribute(element, HEIGHT_NAME);
	}
    }

    private static String getMediatType(Element object)
    {
	// A missing type becomes "???", which matches neither prefix, so the method returns null.
	String type = object.getTokenAttribute(TYPE_NAME, "???");
	if (type.startsWith("audio/") || type.startsWith("video/")) {
	    return type;
	} else {
	    return null;
	}
    }

    private static Location getLocationAttribute(Element element,
	Name keyrefName, Name attrName, URL defaultURL, String[] type)
    {
	URL baseURL = element.getBaseURL();
	// A non-null defaultURL (the codebase) takes the place of the element's base URL when a value
	// is resolved.
	URL base = (defaultURL != null) ? defaultURL : baseURL;
	if (type != null) {
	    type[0] = null;
	}

	URL url = null;
	String href = null;
	boolean absoluteHREF = false;

	String keyref = element.getAttribute(keyrefName);
	if (keyref != null) {
	    keyref = keyref.trim();
	    // A blank keyref is treated as absent, so the plain attribute is used instead.
	    if (keyref.length() == 0) {
		keyref = null;
	    }
	}

	if (keyref != null) {
	    try {
		boolean[] arg = new boolean[1];
		String keyHREF = resolveKey(keyref, element, arg, type);

		if (keyHREF != null) {
		    // A key's href is parsed on its own, with no base. If it is malformed the exception is
		    // swallowed, url stays null, and the plain attribute is tried next.
		    url = URLUtil.createURL(keyHREF);
		    href = keyHREF;
		    if (arg[0]) {
			absoluteHREF = true;
		    }
		}
	    } catch (MalformedURLException e) {
	    }
	}

	if (url == null) {
	    String value = element.getAttribute(attrName);
	    if (value != null) {
		value = value.trim();
	    }

	    // "???" is skipped as if the attribute were empty.
	    if (value != null && value.length() > 0 && !"???".equals(value)) {
		try {
		    // A catalog match wins and is marked absolute. Otherwise the value is resolved against
		    // base, and href keeps the value as written.
		    url = XMLCatalogs.resolveURI(value, null);
		    href = value;
		    absoluteHREF = true;
		} catch (MalformedURLException e) {
		}

		if (url == null) {
		    try {
			url = URLUtil.createURL(base, value);
			href = value;
		    } catch (MalformedURLException e) {
		    }
		}
	    }
	}

	// When the URL came from a key or from a codebase-relative value and is not already absolute,
	// href is rewritten relative to the element's own base URL, so it can be written back into
	// this element as is.
	if (url != null && !absoluteHREF && (defaultURL != null || keyref != null)) {
	    // Relative to baseURL.
	    if (baseURL != null) {
		href = URLUtil.getRawRelativePath(url, baseURL);
		// If no relative path could be made, the result still starts with a scheme followed by
		// ":/", and the regex then flags it as absolute.
		absoluteHREF = href.matches("^[a-zA-Z][a-zA-Z0-9.+-]*:/.+");
	    } else {
		href = url.toExternalForm();
		absoluteHREF = true;
	    }
	}

	// Returns null when neither the key nor the attribute produced a URL.
	return (url == null) ? null : new Location(url, href, absoluteHREF);
    }

    private static String resolveKey(String key, Node context,
	boolean[] isAbsoluteHREF, String[] type)
    {
	String href = null;
	if (isAbsoluteHREF != null) {
	    isAbsoluteHREF[0] = false;
	}
	if (type != null) {
	    type[0] = null;
	}

	// Returns null, with both out slots reset, when there are no key definitions, the key is
	// undefined, or the definition has no href.
	KeyDefinitions keydefs = DITAHelp.getKeyDefinitions(context);
	if (keydefs != null) {
	    KeyDefinition kd = keydefs.getKeyDefinition(key, context);

	    if (kd != null) {
		href = kd.getHref();

		if (href != null) {
		    if (isAbsoluteHREF != null) {
			isAbsoluteHREF[0] = kd.isAbsoluteHref();
		    }

		    if (type != null) {
			type[0] = kd.getAttribute(null, "type");
			if (type[0] == null) {
			    // "???" records a key without a type, so callers can tell it apart from null,
			    // which means no key was used.
			    type[0] = "???";
			}
		    }
		}
	    }
	}

	return href;
    }

    private static String actualType(String[] type, String contentType)
    {
	// For example, type[0] "video/mp4" gives "video/mp4", "???" gives null, and null falls back to
	// contentType, such as the param's own type attribute.
	if (type[0] != null) {
	    return ("???".equals(type[0])) ? null : type[0];
	} else {
	    return contentType;
	}
    }

    private int getSizeAttribute(Element element, Name name)
    {
	// 0 when the attribute is absent or unparsed; setMediaInfo writes only sizes greater than 0.
	int size = 0;

	String sizeAttr = element.getTokenAttribute(name, null);
	if (sizeAttr != null) {
	    size = MediaUtil.parseSize(sizeAttr, viewFactory, style);
	}

	return size;
    }

    // ------------------------------------------------------------------------
    // <media-player> setMediaInfo
    // ------------------------------------------------------------------------

    public void setMediaInfo(Element element, MediaInfo mi)
    {
	String type = getMediatType(element);

	if (type == null) {
	    return;
	}

	// isVideo is taken from the type before it is replaced, so poster, width and height follow the
	// element's previous type.
	boolean isVideo = type.startsWith("video/");

	// Remove data and param's.

	Name[] names = {
	    CODEBASEKEYREF_NAME, CODEBASE_NAME, DATAKEYREF_NAME, DATA_NAME,
	    WIDTH_NAME, HEIGHT_NAME
	};

	// All six attributes are cleared first, so any value missing from mi disappears. The type
	// attribute is kept and overwritten only when there is a source.
	for (Name name : names) {
	    element.removeAttribute(name);
	}

	Element paramToRemove = null;
	Node nextChild;
	for (Node child = element.getFirstChild(); child != null;
	     child = nextChild) {
	    // The next sibling is saved before removeChild, so removing the current param does not cut
	    // the walk short.
	    nextChild = child.getNextSibling();

	    if (child.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    paramToRemove = (Element) child;
	    if (paramToRemove.getName() != PARAM_NAME) {
		paramToRemove = null;
		continue;
	    }

	    String name = paramToRemove.getTokenAttribute(NAME_NAME, null);

	    // Only params with these six names are removed; any other param stays in place.
	    if ("source".equals(name) || "poster".equals(name) ||
		"autoplay".equals(name) || "loop".equals(name) ||
		"muted".equals(name) || "controls".equals(name)) {
		element.removeChild(paramToRemove);
	    }
	}

	// Add data + param's.

	final int nsources = mi.sources.length;
	if (nsources > 0) {
	    // The first source goes into the data attribute, and each further source becomes a source
	    // param with valuetype "ref".
	    MediaInfo.Source source = mi.sources[0];

	    element.putAttribute(DATA_NAME, source.src.href);
	    type = source.type;
	    if (type == null || (!type.startsWith("audio/") &&
		    !type.startsWith("video/"))) {
		type = MediaUtil.whichType(source.src.url);
		if (type == null) {
		    type = getMediatType(element);
		}
	    }
	    element.putAttribute(TYPE_NAME, type);

	    for (int i = 1; i < nsources; ++i) {
		source = mi.sources[i];
		addParam(element, "source", source.src.href, source.type, true);
	    }
	}

	if (mi.autoPlay) {
	    addParam(element, "autoplay", "true", null, false);
	}

	if (mi.loop) {
	    addParam(element, "loop", "true", null, false);
	}

	if (mi.muted) {
	    addParam(element, "muted", "true", null, false);
	}

	if (mi.controls) {
	    addParam(element, "controls", "true", null, false);
	}

	if (isVideo) {
            if (mi.poster != null) {
		addParam(element, "poster", mi.poster.href, null, true);
	    }

	    if (mi.width > 0) {
		element.putAttribute(WIDTH_NAME, Integer.toString(mi.width));
	    }
	    if (mi.height > 0) {
		element.putAttribute(HEIGHT_NAME, Integer.toString(mi.height));
	    }
	}
    }

    private static void addParam(Element parent, String name, String value,
	String type, boolean ref)
    {
	// Flag params get the value "true"; ref params also get valuetype "ref" so that getMediaInfo
	// reads them back as references.
	Element param = new Element(PARAM_NAME);
	param.putAttribute(NAME_NAME, name);
	param.putAttribute(VALUE_NAME, value);
	if (type != null) {
	    param.putAttribute(TYPE_NAME, type);
	}
	if (ref) {
	    param.putAttribute(VALUETYPE_NAME, "ref");
	}

	// All <desc>'s come first, then all <longdescref>'s, then all
	// <param>'s.

	Element lastInsertedParam = null;

	// Finds the first child that is not a param, desc or longdescref. The new param is inserted
	// before it, or with a null reference when every element child is one of those three.
	for (Node child = parent.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    Element element = (Element) child;
	    Name elementName = element.getName();

	    if (elementName != PARAM_NAME && elementName != DESC_NAME &&
		elementName != LONGDESCREF_NAME) {
		lastInsertedParam = element;
		break;
	    }
	}

	parent.insertChild(lastInsertedParam, param);
    }

    // ------------------------------------------------------------------------

    private StyledViewFactory viewFactory;
    /**
     * Both fields are set by initDelegate and read by getSizeAttribute to turn CSS-style sizes
     * into pixels.
     */
    private Style style;

    // Name's ----------------------------------------------------------------

    private static final Name PARAM_NAME =
	Name.get(Namespace.NONE, "param");
    private static final Name DESC_NAME =
	Name.get(Namespace.NONE, "desc");
    private static final Name LONGDESCREF_NAME =
	Name.get(Namespace.NONE, "longdescref");

    private static final Name CODEBASE_NAME =
	Name.get(Namespace.NONE, "codebase");
    private static final Name DATA_NAME =
	Name.get(Namespace.NONE, "data");
    private static final Name NAME_NAME =
	Name.get(Namespace.NONE, "name");
    private static final Name VALUE_NAME =
	Name.get(Namespace.NONE, "value");
    private static final Name VALUETYPE_NAME =
	Name.get(Namespace.NONE, "valuetype");

    // CSS dependency.
    private static final Name[] ATTR_NAMES = {
	CODEBASEKEYREF_NAME, CODEBASE_NAME, DATAKEYREF_NAME, DATA_NAME,
	TYPE_NAME, WIDTH_NAME, HEIGHT_NAME
    };
}
