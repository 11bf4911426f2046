/*
 * Keeps a list of external image toolkits, each with a unique name, and reads them from or writes
 * them to the imageToolkit configuration elements. Every successful load call parses one
 * imageToolkit element into a toolkit with converters. Each converter joins an input format, an
 * output format and the shell command picked for the running platform. The toolkit then goes
 * through putToolkit, so a later element with the same name replaces an earlier one. The save
 * method writes the list back in list order, one element per toolkit. The registerToolkits method
 * hands the collected toolkits to ImageToolkits.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.Base16;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A container for (part of) the info contained by Configuration. This info can
 * be loaded from and saved to DOM element configure/imageToolkit.
 */
public final class ImageToolkitInfo extends Info {
    /**
     * Ordered list holding at most one toolkit per name; putToolkit is the only method here that
     * adds to it.
     */
    private ArrayList<ExternalImageToolkit> imageToolkits;

    public ImageToolkitInfo() {
	this(null);
    }

    public ImageToolkitInfo(ExternalImageToolkit[] imageToolkits) {
	this.imageToolkits = new ArrayList<ExternalImageToolkit>();

	// A null array gives an empty list. Entries are added through putToolkit, so if two share a
	// name only the later one is kept.
	if (imageToolkits != null) {
	    for (ExternalImageToolkit imageToolkit : imageToolkits) {
		putToolkit(imageToolkit);
	    }
	}
    }

    public ImageToolkitInfo copy() {
	// Builds the copy from a new array, so it has its own list, but the toolkit objects are shared
	// with this instance.
	return new ImageToolkitInfo(getToolkits());
    }

    public void putToolkit(ExternalImageToolkit imageToolkit) {
	String name = imageToolkit.getName();

	int count = imageToolkits.size();

	// Linear search by name. Since names are unique, the first match is the only one, and the loop
	// stops after removing it.
	for (int i = 0; i < count; i++) {
	    ExternalImageToolkit it = imageToolkits.get(i);

	    if (it.getName().equals(name)) {
		imageToolkits.remove(i);
		break;
	    }
	}

	// A replaced toolkit is not kept in its old place: it goes to the end, so it also moves to the
	// end of the saved output.
	imageToolkits.add(imageToolkit);
    }

    public ExternalImageToolkit[] getToolkits() {
	// Returns a new array in list order. Changing it does not change the list.
	ExternalImageToolkit[] imageToolkitArray = new ExternalImageToolkit[imageToolkits
		.size()];
	imageToolkits.toArray(imageToolkitArray);

	return imageToolkitArray;
    }

    public void registerToolkits() {
	for (ExternalImageToolkit imageToolkit : imageToolkits) {
	    // Registers in list order; what ImageToolkits does with a repeated name is up to that
	    // class.
	    ImageToolkits.register(imageToolkit);
	}
    }

    public boolean load(Element element, LoadContext loadContext,
	    List<LoadError> errors) {
	// See DTD.

	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
	// A missing or empty name fails the load before any child is read, and nothing is stored.
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	// --

	ArrayList<ExternalImageToolkit.Converter> converters = new ArrayList<ExternalImageToolkit.Converter>();
	String description = null;

	for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {

	    if (n.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    Element e = (Element) n;
	    Name elementName = e.getName();

	    // Children are matched by comparing Name references with ==. Any child element other than
	    // converter or description fails the whole toolkit.
	    if (elementName == CONVERTER_ELEMENT) {
		ExternalImageToolkit.Converter converter = parseConverter(e,
			errors);
		if (converter == null) {
		    // parseConverter has already recorded the error, so the load just stops here.
		    return false;
		}

		converters.add(converter);
	    } else if (elementName == DESCRIPTION_ELEMENT) {
		String s = e.getText();
		if (s == null) {
		    LoadError.add(errors, e, "invalidElement", "description");
		    return false;
		}

		// If there are several description elements, the last one wins.
		description = s;
	    } else {
		LoadError.add(errors, e, "unknownElement",
			elementName.localPart);
		return false;
	    }
	}

	// --

	if (converters.size() == 0) {
	    // A toolkit with no converter child is invalid.
	    LoadError.add(errors, element, "invalidElement",
		    element.getLocalName());
	    return false;
	}

	// parseConverter returns an empty command template when no shell entry matches the running
	// platform. Such converters cannot run here, so they are dropped.
	for (Iterator<ExternalImageToolkit.Converter> i = converters.iterator(); i.hasNext();) {
	    ExternalImageToolkit.Converter converter = i.next();

	    if (converter.getCommandTemplate().length() == 0) {
		i.remove();
	    }
	}

	int count = converters.size();
	// If every converter was dropped, the toolkit is skipped. The load still counts as successful,
	// so a toolkit meant only for other platforms is not an error.
	if (count == 0) {
	    return true;
	}

	ExternalImageToolkit.Converter[] converterArray = new ExternalImageToolkit.Converter[count];
	converters.toArray(converterArray);

	ExternalImageToolkit imageToolkit = new ExternalImageToolkit(name,
		description, converterArray, element.getBaseURL());
	putToolkit(imageToolkit);

	return true;
    }

    /**
     * Returns null after adding a LoadError when the converter element is invalid. It needs
     * exactly the formats given by input and output children, plus at least one shell child.
     */
    private final static ExternalImageToolkit.Converter parseConverter(Element element, List<LoadError> errors) {
	ExternalImageToolkit.Format inputFormat = null;
	ExternalImageToolkit.Format outputFormat = null;
	// Flat list of pairs: an even index holds a command template and the next odd index holds its
	// platform. An empty platform means any platform.
	ArrayList<String> shells = new ArrayList<String>();

	for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {

	    if (n.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    Element e = (Element) n;
	    Name elementName = e.getName();

	    if (elementName == INPUT_ELEMENT || elementName == OUTPUT_ELEMENT) {
		ExternalImageToolkit.Format format = parseFormat(e, errors);
		if (format == null) {
		    return null;
		}

		// If there are repeated input or output children, the last of each wins.
		if (elementName == INPUT_ELEMENT) {
		    inputFormat = format;
		} else {
		    outputFormat = format;
		}
	    } else if (elementName == SHELL_ELEMENT) {
		// command

		String commandTemplate = e.getAttribute(COMMAND_ATTRIBUTE);
		if (commandTemplate != null) {
		    // A command made only of blanks is treated as missing, and that makes the shell
		    // invalid.
		    commandTemplate = commandTemplate.trim();
		    if (commandTemplate.length() == 0) {
			commandTemplate = null;
		    }
		}

		// platform

		String platform = "";

		// An absent platform attribute stays "" and matches any platform. A present value outside
		// PLATFORM_ATTRIBUTE_VALUES becomes null, which makes the shell invalid.
		if (e.hasAttribute(PLATFORM_ATTRIBUTE)) {
		    platform = e.getTokenAttribute(PLATFORM_ATTRIBUTE, null);

		    if (platform != null) {
			if (!StringList.contains(PLATFORM_ATTRIBUTE_VALUES,
				platform)) {
			    platform = null;
			}
		    }
		}

		if (commandTemplate == null || platform == null) {
		    LoadError.add(errors, e, "invalidElement", "shell");
		    return null;
		}

		// --

		shells.add(commandTemplate);
		shells.add(platform);
	    } else {
		LoadError.add(errors, e, "unknownElement",
			elementName.localPart);
		return null;
	    }
	}

	// --

	int count = shells.size();

	// The converter needs both formats and at least one shell. Since shells holds pairs, count is
	// twice the number of shells.
	if (inputFormat == null || outputFormat == null || count == 0) {
	    LoadError.add(errors, element, "invalidElement",
		    element.getLocalName());
	    return null;
	}

	// Stays "" when no pair matches, and load later drops any converter with this empty template.
	String commandTemplate = "";

	// The first matching shell wins, in document order. For example, with pairs (cmdA, "windows")
	// and (cmdB, ""), Windows gets cmdA and other systems get cmdB. Putting the "" pair first
	// would make it win everywhere.
	for (int i = 0; i < count; i += 2) {
	    String platform = shells.get(i + 1);

	    if (platform.length() == 0
		    || ("windows".equalsIgnoreCase(platform) && SystemUtil.IS_WINDOWS)
		    || ("unix".equalsIgnoreCase(platform) && !SystemUtil.IS_WINDOWS)
		    || ("mac".equalsIgnoreCase(platform) && SystemUtil.IS_MAC_OS)
		    || ("genericunix".equalsIgnoreCase(platform) && SystemUtil.IS_GENERIC_UNIX)) {

		commandTemplate = shells.get(i);
		break;
	    }
	}

	// --

	ExternalImageToolkit.Converter converter = new ExternalImageToolkit.Converter(inputFormat, outputFormat,
		commandTemplate);

	return converter;
    }

    /**
     * Returns null after adding a LoadError when the format element is invalid. Extensions are
     * required; magic values and root names are optional.
     */
    private final static ExternalImageToolkit.Format parseFormat(Element element, List<LoadError> errors) {
	String[] extensions = element.getListAttribute(EXTENSIONS_ATTRIBUTE,
		null);
	if (extensions == null || extensions.length == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute",
		    "extensions");
	    return null;
	}

	ArrayList<byte[]> magicNumbers = new ArrayList<byte[]>();

	String[] magics = element.getListAttribute(MAGIC_STRINGS_ATTRIBUTE, null);

	// Each magic string becomes one byte per char. The chars must be below 128, so the byte value
	// equals the char code: "GIF8" becomes 71 73 70 56.
	if (magics != null && magics.length > 0) {
	    for (String magic : magics) {
		int len = magic.length();
		byte[] bytes = new byte[len];

		for (int i = 0; i < len; i++) {
		    char c = magic.charAt(i);

		    if (c >= 128) {
			bytes = null;
			break;
		    }

		    bytes[i] = (byte) c;
		}

		if (bytes == null) {
		    LoadError.add(errors, element, "invalidAttribute",
			    "magicStrings");
		    return null;
		}

		magicNumbers.add(bytes);
	    }
	}

	magics = element.getListAttribute(MAGIC_NUMBERS_ATTRIBUTE, null);

	if (magics != null && magics.length > 0) {
	    for (String magic : magics) {
		// A null result from Base16.decode counts as invalid. Decoded values are added after any
		// magic strings, into the same list.
		byte[] bytes = Base16.decode(magic);

		if (bytes == null) {
		    LoadError.add(errors, element, "invalidAttribute",
			    "magicNumbers");
		    return null;
		}

		magicNumbers.add(bytes);
	    }
	}

	// --

	ArrayList<Name> rootNames = new ArrayList<Name>();

	String[] rootQNames = element.getListAttribute(ROOT_NAMES_ATTRIBUTE,
		null);

	if (rootQNames != null) {
	    for (String rootQName : rootQNames) {
		// Prefixes are resolved against the namespace declarations in scope at this element. A
		// name that cannot be parsed fails the whole format.
		Name rootName = Name.parse(rootQName, false, element);
		if (rootName == null) {
		    LoadError.add(errors, element, "invalidAttribute",
			    "rootQNames");
		    return null;
		}

		rootNames.add(rootName);
	    }
	}

	// --

	byte[][] magicNumberArray = null;
	// Empty lists become null arrays rather than zero-length ones.
	int count = magicNumbers.size();

	if (count > 0) {
	    magicNumberArray = new byte[count][];
	    magicNumbers.toArray(magicNumberArray);
	}

	Name[] rootNameArray = null;
	count = rootNames.size();

	if (count > 0) {
	    rootNameArray = new Name[count];
	    rootNames.toArray(rootNameArray);
	}

	// --

	ExternalImageToolkit.Format format = new ExternalImageToolkit.Format(extensions, magicNumberArray, rootNameArray);

	return format;
    }

    /**
     * Encodes each magic number with Base16 and joins them with single spaces. Two values give "X
     * Y": no leading or trailing space.
     */
    private final static String joinMagicNumbers(byte[][] magicNumbers) {
	StringBuilder builder = new StringBuilder();

	for (int i = 0; i < magicNumbers.length; i++) {
	    byte[] magicNumber = magicNumbers[i];

	    if (i > 0) {
		builder.append(' ');
	    }

	    builder.append(Base16.encode(magicNumber));
	}

	return builder.toString();
    }

    public boolean save(NamespaceToPrefixes n2p, Element element) {
	int count = imageToolkits.size();

	// Returns false with nothing written when the list is empty. The return value tells the caller
	// whether any element was added.
	if (count == 0) {
	    return false;
	}

	for (int i = 0; i < count; i++) {
	    ExternalImageToolkit imageToolkit = imageToolkits.get(i);

	    // One imageToolkit element per toolkit, in list order. The description child is written
	    // before the converters.
	    Element imageToolkitElement = new Element(Name.get(Namespace.CONFIGURATION, "imageToolkit"));
	    element.appendChild(imageToolkitElement);

	    imageToolkitElement.putAttribute(NAME_ATTRIBUTE, imageToolkit.getName());

	    String description = imageToolkit.getDescription();
	    // A null description writes no description element, so a load of the output also leaves it
	    // null.
	    if (description != null) {
		Element descriptionElement = new Element(DESCRIPTION_ELEMENT);
		imageToolkitElement.appendChild(descriptionElement);

		descriptionElement.appendChild(new Text(description));
	    }

	    ExternalImageToolkit.Converter[] converters = imageToolkit.getConverters();

	    for (ExternalImageToolkit.Converter converter : converters) {
		saveConverter(converter, n2p, imageToolkitElement);
	    }
	}

	return true;
    }

    /**
     * Writes the input and output formats and then a single shell element. That shell has no
     * platform attribute, so on load it matches every platform.
     */
    private static final void saveConverter(
	    ExternalImageToolkit.Converter converter,
	    NamespaceToPrefixes n2p, Element element) {
	Element converterElement = new Element(CONVERTER_ELEMENT);
	element.appendChild(converterElement);

	saveFormat(converter.getInputFormat(), INPUT_ELEMENT, n2p,
		converterElement);
	saveFormat(converter.getOutputFormat(), OUTPUT_ELEMENT, n2p,
		converterElement);

	Element shellElement = new Element(SHELL_ELEMENT);
	converterElement.appendChild(shellElement);

	// command
	shellElement.putAttribute(COMMAND_ATTRIBUTE, converter
		.getCommandTemplate());

	// platform ignored ""
    }

    /**
     * Writes extensions as one space-separated list. magicNumbers and rootNames are added only
     * when they are non-empty.
     */
    private static final void saveFormat(
	    ExternalImageToolkit.Format format, Name formatElementName,
	    NamespaceToPrefixes n2p, Element element) {
	Element formatElement = new Element(formatElementName);
	element.appendChild(formatElement);

	// extensions
	formatElement.putAttribute(EXTENSIONS_ATTRIBUTE, StringUtil.join(' ',
		format.getExtensions()));

	// magicNumbers
	byte[][] magicNumbers = format.getMagicNumbers();

	// Magic strings and magic numbers are all saved as magicNumbers, because both were stored as
	// byte arrays.
	if (magicNumbers.length > 0) {
	    formatElement.putAttribute(MAGIC_NUMBERS_ATTRIBUTE,
		    joinMagicNumbers(magicNumbers));
	}

	// rootNames
	Name[] rootNames = format.getRootNames();

	if (rootNames.length > 0) {
	    StringBuilder builder = new StringBuilder();
	    for (Name rootName : rootNames) {
		if (builder.length() > 0) {
		    builder.append(' ');
		}

		// Each root name is written as a qualified name, using the prefixes from n2p.
		builder.append(rootName.format(true, n2p));
	    }

	    if (builder.length() > 0) {
		formatElement
			.putAttribute(ROOT_NAMES_ATTRIBUTE, builder.toString());
	    }
	}
    }

    // --

    public static final Name DESCRIPTION_ELEMENT = Name.get(Namespace.CONFIGURATION, "description");

    public static final Name CONVERTER_ELEMENT = Name.get(Namespace.CONFIGURATION, "converter");

    public static final Name INPUT_ELEMENT = Name.get(Namespace.CONFIGURATION, "input");

    public static final Name OUTPUT_ELEMENT = Name.get(Namespace.CONFIGURATION, "output");

    public static final Name SHELL_ELEMENT = Name.get(Namespace.CONFIGURATION, "shell");

    public static final Name COMMAND_ATTRIBUTE = Name.get(Namespace.NONE, "command");

    public static final Name EXTENSIONS_ATTRIBUTE = Name.get(Namespace.NONE, "extensions");

    public static final Name MAGIC_STRINGS_ATTRIBUTE = Name.get(Namespace.NONE, "magicStrings");

    public static final Name MAGIC_NUMBERS_ATTRIBUTE = Name.get(Namespace.NONE, "magicNumbers");

    public static final Name ROOT_NAMES_ATTRIBUTE = Name.get(Namespace.NONE, "rootNames");
}
