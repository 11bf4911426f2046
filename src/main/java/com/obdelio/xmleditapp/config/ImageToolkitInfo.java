/*
 * Holds ExternalImageToolkit objects with unique names and converts them to and from configuration
 * elements. load parses one imageToolkit element: parseConverter reads each converter child, uses
 * parseFormat for its input and output formats, and keeps the one shell command that fits the
 * running platform. The built toolkit then replaces any toolkit with the same name. save walks the
 * list and writes each toolkit's description and converters back through saveConverter and
 * saveFormat. registerToolkits passes every stored toolkit to ImageToolkits.register.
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
 * Describes a list of ImageToolkit's.
 */
public final class ImageToolkitInfo extends Info {
    /**
     * Kept in insertion order; putToolkit is the only method that adds to it, so names stay
     * unique.
     */
    private ArrayList<ExternalImageToolkit> imageToolkits;

    public static final Name DESCRIPTION_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "description");

    public static final Name CONVERTER_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "converter");

    public static final Name INPUT_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "input");

    public static final Name OUTPUT_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "output");

    public static final Name SHELL_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "shell");

    public static final Name COMMAND_ATTRIBUTE =
	Name.get(Namespace.NONE, "command");

    public static final Name EXTENSIONS_ATTRIBUTE =
	Name.get(Namespace.NONE, "extensions");

    public static final Name MAGIC_STRINGS_ATTRIBUTE =
	Name.get(Namespace.NONE, "magicStrings");

    public static final Name MAGIC_NUMBERS_ATTRIBUTE =
	Name.get(Namespace.NONE, "magicNumbers");

    public static final Name ROOT_NAMES_ATTRIBUTE =
	Name.get(Namespace.NONE, "rootNames");

    /**
     * Creates a ImageToolkitInfo instance, with no ImageToolkit's.
     */
    public ImageToolkitInfo() {
	this(null);
    }
    
    /**
     * Creates a ImageToolkitInfo instance.
     * @param imageToolkits list of image toolkits. May be null.
     */
    public ImageToolkitInfo(ExternalImageToolkit[] imageToolkits) {
	this.imageToolkits = new ArrayList<ExternalImageToolkit>();

	if (imageToolkits != null) {
	    for (int i = 0; i < imageToolkits.length; ++i)
		putToolkit(imageToolkits[i]);
	}
    }

    /**
     * Puts specified image toolkit. If a toolkit with the same name already
     * exists, it is removed.
     * @param imageToolkit a non-null image toolkit.
     */
    public void putToolkit(ExternalImageToolkit imageToolkit) {
	String name = imageToolkit.getName();

	// At most one toolkit can share the name, so stopping at the first match is enough. The
	// replacement goes to the end: putting a new b into [a, b, c] gives [a, c, b].
	int count = imageToolkits.size();
	for (int i = 0; i < count; ++i) {
	    if (imageToolkits.get(i).getName().equals(name)) {
		imageToolkits.remove(i);
		break;
	    }
	}

	imageToolkits.add(imageToolkit);
    }

    /**
     * Returns contained imageToolkits.
     * @return contained imageToolkits.
     */
    public ExternalImageToolkit[] getToolkits() {
	ExternalImageToolkit[] array =
	    new ExternalImageToolkit[imageToolkits.size()];
	imageToolkits.toArray(array);
	return array;
    }

    /**
     * Invokes ImageToolkits.register on each contained imageToolkits.
     */
    public void registerToolkits() {
	int count = imageToolkits.size();
	for (int i = 0; i < count; ++i)
	    ImageToolkits.register(imageToolkits.get(i));
    }

    public ImageToolkitInfo copy() {
        // The new instance has its own list, but it holds the same toolkit objects as this one.
        return new ImageToolkitInfo(getToolkits());
    }

    public boolean load(Element imageToolkitE,
			LoadContext loadContext,
			List<LoadError> errors) {
	// Unlike other entries, a toolkit must have a non-empty name, because putToolkit matches
	// toolkits by name.
	String name = imageToolkitE.getTokenAttribute(NAME_ATTRIBUTE, null);
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, imageToolkitE, "missingOrInvalidAttribute",
			  "name");
	    return false;
	}

	String description = null;
	ArrayList<ExternalImageToolkit.Converter> converters =
	    new ArrayList<ExternalImageToolkit.Converter>();

	// Text and other non-element children are skipped. Any unknown element or bad child aborts the
	// load without putting a toolkit. A later description element overrides an earlier one.
	Node childN = imageToolkitE.getFirstChild();
	while (childN != null) {
	    if (childN.getType() == Node.Type.ELEMENT) {
		Element childE = (Element) childN;
		Name qname = childE.getName();
		
		if (qname == CONVERTER_ELEMENT) {
		    ExternalImageToolkit.Converter converter =
			parseConverter(childE, errors);
		    if (converter == null)
			return false;
		    converters.add(converter);
		} else if (qname == DESCRIPTION_ELEMENT) {
		    String text = childE.getText();
		    if (text == null) {
			LoadError.add(errors, childE, "invalidElement",
				      DESCRIPTION_ELEMENT.localPart);
			return false;
		    }

		    description = text;
		} else {
		    LoadError.add(errors, childE, "unknownElement",
				  qname.localPart);
		    return false;
		}
	    }

	    childN = childN.getNextSibling();
	}

	// At least one converter element is required, even if every converter later turns out to be
	// disabled.
	if (converters.size() == 0) {
	    LoadError.add(errors, imageToolkitE, "invalidElement",
			  imageToolkitE.getLocalName());
	    return false;
	}

	// Disabled converters are represented as converters with an empty
	// command template.

	Iterator<ExternalImageToolkit.Converter> iter = converters.iterator();
	while (iter.hasNext()) {
	    ExternalImageToolkit.Converter converter = iter.next();
	    // parseConverter leaves the template empty when no shell element fits the running
	    // platform.
	    if (converter.getCommandTemplate().length() == 0)
		iter.remove();
	}

	int converterCount = converters.size();
	// When every converter is disabled, the load still succeeds, but no toolkit is put, so an
	// existing toolkit with this name is kept.
	if (converterCount == 0)
	    return true;

	ExternalImageToolkit.Converter[] converterArray =
	    new ExternalImageToolkit.Converter[converterCount];
	converters.toArray(converterArray);

	putToolkit(new ExternalImageToolkit(name, description, converterArray,
					    imageToolkitE.getBaseURL()));
	return true;
    }

    private static final ExternalImageToolkit.Converter
	parseConverter(Element converterE, List<LoadError> errors) {

	ExternalImageToolkit.Format inputFormat = null;
	ExternalImageToolkit.Format outputFormat = null;
	// Flat list of pairs: even indexes hold a command and the next index holds its platform, with
	// "" meaning any platform.
	ArrayList<String> commandsAndPlatforms = new ArrayList<String>();

	Node childN = converterE.getFirstChild();
	while (childN != null) {
	    if (childN.getType() == Node.Type.ELEMENT) {
		Element childE = (Element) childN;
		Name qname = childE.getName();

		if (qname == INPUT_ELEMENT || qname == OUTPUT_ELEMENT) {
		    ExternalImageToolkit.Format format = parseFormat(childE,
								     errors);
		    if (format == null)
			return null;
		    
		    if (qname == INPUT_ELEMENT)
			inputFormat = format;
		    else
			outputFormat = format;
		} else if (qname == SHELL_ELEMENT) {
		    String command = childE.getAttribute(COMMAND_ATTRIBUTE);
		    if (command != null) {
			command = command.trim();
			// A command attribute that is missing or blank is treated as invalid below.
			if (command.length() == 0)
			    command = null;
		    }

		    String platform = "";
		    // An absent platform attribute means the shell applies to every platform. A present
		    // value that is not a valid token or not in PLATFORM_ATTRIBUTE_VALUES becomes null and
		    // is rejected.
		    if (childE.hasAttribute(PLATFORM_ATTRIBUTE)) {
			platform = childE.getTokenAttribute(PLATFORM_ATTRIBUTE, 
							    null);
			if (platform != null) {
			    if (!StringList.contains(PLATFORM_ATTRIBUTE_VALUES,
						     platform))
				platform = null;
			}
		    }

		    if (command == null || platform == null) {
			LoadError.add(errors, childE, "invalidElement", "shell");
			return null;
		    }

		    commandsAndPlatforms.add(command);
		    commandsAndPlatforms.add(platform);
		} else {
		    LoadError.add(errors, childE, "unknownElement", 
				  qname.localPart);
		    return null;
		}
	    }

	    childN = childN.getNextSibling();
	}

	int shellCount = commandsAndPlatforms.size();
	// Both formats and at least one shell are required.
	if (inputFormat == null || outputFormat == null || shellCount == 0) {
	    LoadError.add(errors, converterE, "invalidElement",
			  converterE.getLocalName());
	    return null;
	}

	String commandTemplate = "";
	// The first shell in document order that fits wins, so a shell with no platform hides any
	// shell after it. For example, on Linux with [(A, "windows"), (B, "")], A is skipped and B is
	// chosen. If nothing fits, the template stays "".
	for (int i = 0; i < shellCount; i += 2) {
	    String platform = commandsAndPlatforms.get(i + 1);

	    if (platform.length() == 0) {
		commandTemplate = commandsAndPlatforms.get(i);
		break;
	    }

	    // "unix" matches any non-Windows system, so it also matches on a Mac.
	    if (("windows".equalsIgnoreCase(platform) && SystemUtil.IS_WINDOWS) ||
		("unix".equalsIgnoreCase(platform) && !SystemUtil.IS_WINDOWS) ||
		("mac".equalsIgnoreCase(platform) && SystemUtil.IS_MAC_OS) ||
		("genericunix".equalsIgnoreCase(platform) &&
		 SystemUtil.IS_GENERIC_UNIX)) {
		commandTemplate = commandsAndPlatforms.get(i);
		break;
	    }
	}

	return new ExternalImageToolkit.Converter(inputFormat, outputFormat,
						  commandTemplate);
    }

    private static final ExternalImageToolkit.Format
	parseFormat(Element formatE, List<LoadError> errors) {

	String[] extensions = formatE.getListAttribute(EXTENSIONS_ATTRIBUTE, 
						       null);
	// The extensions attribute is required and must list at least one value.
	if (extensions == null || extensions.length == 0) {
	    LoadError.add(errors, formatE, "missingOrInvalidAttribute",
			  EXTENSIONS_ATTRIBUTE.localPart);
	    return null;
	}

	ArrayList<byte[]> magicNumberList = new ArrayList<byte[]>();

	String[] magicStrings =
	    formatE.getListAttribute(MAGIC_STRINGS_ATTRIBUTE, null);
	if (magicStrings != null && magicStrings.length > 0) {
	    for (int i = 0; i < magicStrings.length; ++i) {
		String magicString = magicStrings[i];
		int length = magicString.length();

		byte[] magicNumber = new byte[length];
		for (int j = 0; j < length; ++j) {
		    char c = magicString.charAt(j);
		    // Each character is stored as a single byte, so only characters below 128 are
		    // accepted. A three-character string gives a three-byte array, and one wider character
		    // rejects the whole attribute.
		    if (c >= 128) {
			magicNumber = null;
			break;
		    }
		    magicNumber[j] = (byte) c;
		}
		if (magicNumber == null) {
		    LoadError.add(errors, formatE, "invalidAttribute",
				  MAGIC_STRINGS_ATTRIBUTE.localPart);
		    return null;
		}

		magicNumberList.add(magicNumber);
	    }
	}

	String[] magicNumbers = 
	    formatE.getListAttribute(MAGIC_NUMBERS_ATTRIBUTE, null);
	if (magicNumbers != null && magicNumbers.length > 0) {
	    for (int i = 0; i < magicNumbers.length; ++i) {
		// A null result means the token could not be decoded and fails the whole format.
		byte[] magicNumber = Base16.decode(magicNumbers[i]);
		if (magicNumber == null) {
		    LoadError.add(errors, formatE, "invalidAttribute",
				  MAGIC_NUMBERS_ATTRIBUTE.localPart);
		    return null;
		}

		// Magic numbers are appended after magic strings, so both attributes end up in one byte
		// list in that order.
		magicNumberList.add(magicNumber);
	    }
	}

	ArrayList<Name> rootNameList = new ArrayList<Name>();

	String[] rootNames = formatE.getListAttribute(ROOT_NAMES_ATTRIBUTE, 
						      null);
	if (rootNames != null && rootNames.length > 0) {
	    for (int i = 0; i < rootNames.length; ++i) {
		Name name = Name.parse(rootNames[i], false, formatE);
		if (name == null) {
		    LoadError.add(errors, formatE, "invalidAttribute",
				  "rootQNames");
		    return null;
		}

		rootNameList.add(name);
	    }
	}

	byte[][] magicNumberArray = (byte[][]) null;
	int magicNumberCount = magicNumberList.size();
	// An empty list is passed to Format as null rather than as an empty array; rootNameArray
	// follows the same rule.
	if (magicNumberCount > 0) {
	    magicNumberArray = new byte[magicNumberCount][];
	    magicNumberList.toArray(magicNumberArray);
	}

	Name[] rootNameArray = null;
	int rootNameCount = rootNameList.size();
	if (rootNameCount > 0) {
	    rootNameArray = new Name[rootNameCount];
	    rootNameList.toArray(rootNameArray);
	}

	return new ExternalImageToolkit.Format(extensions, magicNumberArray,
					       rootNameArray);
    }

    public boolean save(NamespaceToPrefixes nsToPrefixes, Element rootE) {
	// Returning false when there are no toolkits means nothing is written.
	int count = imageToolkits.size();
	if (count == 0)
	    return false;

	for (int i = 0; i < count; ++i) {
	    ExternalImageToolkit toolkit = imageToolkits.get(i);

	    Element imageToolkitE = 
		new Element(Name.get(Namespace.CONFIGURATION, "imageToolkit"));
	    rootE.appendChild(imageToolkitE);

	    imageToolkitE.putAttribute(NAME_ATTRIBUTE, toolkit.getName());

	    String description = toolkit.getDescription();
	    if (description != null) {
		// The description is written only when present, which matches load treating it as
		// optional.
		Element descriptionE = new Element(DESCRIPTION_ELEMENT);
		imageToolkitE.appendChild(descriptionE);
		descriptionE.appendChild(new Text(description));
	    }

	    ExternalImageToolkit.Converter[] converters = 
		toolkit.getConverters();
	    for (int j = 0; j < converters.length; ++j) {
		saveConverter(converters[j], nsToPrefixes, imageToolkitE);
	    }
	}

	return true;
    }

    private static final void 
	saveConverter(ExternalImageToolkit.Converter converter,
		      NamespaceToPrefixes nsToPrefixes, Element imageToolkitE) {

	Element converterE = new Element(CONVERTER_ELEMENT);
	imageToolkitE.appendChild(converterE);

	// Input is written before output, followed by a single shell element.
	saveFormat(converter.getInputFormat(), INPUT_ELEMENT,
		   nsToPrefixes, converterE);
	saveFormat(converter.getOutputFormat(), OUTPUT_ELEMENT,
		   nsToPrefixes, converterE);

	Element shellE = new Element(SHELL_ELEMENT);
	converterE.appendChild(shellE);

	// Only the already selected template is written, with no platform attribute. After a reload it
	// therefore applies on every platform.
	shellE.putAttribute(COMMAND_ATTRIBUTE, converter.getCommandTemplate());
    }

    private static final void 
	saveFormat(ExternalImageToolkit.Format format, Name elementName,
		   NamespaceToPrefixes nsToPrefixes, Element converterE) {

	Element formatE = new Element(elementName);
	converterE.appendChild(formatE);

	formatE.putAttribute(EXTENSIONS_ATTRIBUTE, 
			     StringUtil.join(' ', format.getExtensions()));

	// Bytes loaded from magicStrings are written back here as Base16, because Format keeps only
	// the merged byte arrays.
	byte[][] magicNumbers = format.getMagicNumbers();
	if (magicNumbers.length > 0) {
	    formatE.putAttribute(MAGIC_NUMBERS_ATTRIBUTE, 
				 joinMagicNumbers(magicNumbers));
	}

	Name[] rootNames = format.getRootNames();
	if (rootNames.length > 0) {
	    StringBuilder value = new StringBuilder();

	    for (int i = 0; i < rootNames.length; ++i) {
		Name rootName = rootNames[i];
		
		if (value.length() > 0)
		    value.append(' ');
		
		value.append(rootName.format(true, nsToPrefixes));
	    }

	    // Adds the attribute only when at least one name was formatted.
	    if (value.length() > 0)
		formatE.putAttribute(ROOT_NAMES_ATTRIBUTE, value.toString());
	}
    }

    /**
     * Encodes each array with Base16 and separates the tokens with one space, for example two
     * arrays give two tokens. parseFormat reads this back as a list attribute.
     */
    private static final String joinMagicNumbers(byte[][] magicNumbers) {
	StringBuilder sb = new StringBuilder();

	for (int i = 0; i < magicNumbers.length; ++i) {
	    byte[] magicNumber = magicNumbers[i];

	    if (i > 0)
		sb.append(' ');

	    sb.append(Base16.encode(magicNumber));
	}

	return sb.toString();
    }
}
