/*
 * Reads descriptions of external image toolkits from configuration elements, keeps them in a list
 * ordered by insertion with one entry per name, registers them with ImageToolkits, and writes them
 * back. load checks the name, an optional description and one or more converter children. Each
 * converter goes through parseConverter, which hands its input and output children to parseFormat
 * and picks one shell command for the running platform. Converters left without a command are
 * dropped, and a toolkit with none left is skipped without error. save walks the list in order and
 * rebuilds the elements through saveConverter and saveFormat.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.imagetoolkit.ExternalImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.util.ArrayList;
import java.util.Iterator;

public final class ImageToolkitInfo extends Info {
    /**
     * Holds ExternalImageToolkit objects only, since putToolkit is the only method that adds to
     * it; getToolkits depends on that when it copies into an ExternalImageToolkit array.
     */
    private ArrayList imageToolkits;

    // -----------------------------------------------------------------------
    // Constructor(s)
    // -----------------------------------------------------------------------

    public ImageToolkitInfo() {
        // A null array gives an empty list.
        this(null);
    }

    public ImageToolkitInfo(ExternalImageToolkit[] imageToolkits) {
        this.imageToolkits = new ArrayList();

        if (imageToolkits != null) {
            for (int i = 0; i < imageToolkits.length; ++i) {
                putToolkit(imageToolkits[i]);
            }
        }
    }

    // Replaces any toolkit having the same name.

    public void putToolkit(ExternalImageToolkit toolkit) {
        // Names are compared with equals, so the match is case-sensitive, and a null toolkit fails
        // here with a NullPointerException.
        String toolkitName = toolkit.getName();

        int n = imageToolkits.size();

        for (int i = 0; i < n; ++i) {
            ImageToolkit otherToolkit = (ImageToolkit) imageToolkits.get(i);

            // At most one entry can match because every addition passes through this removal, so
            // stopping at the first match is enough.
            if (otherToolkit.getName().equals(toolkitName)) {
                imageToolkits.remove(i);
                break;
            }
        }

        // The toolkit is always appended at the end of the list.
        imageToolkits.add(toolkit);
    }

    /**
     * Returns a fresh array each time; later puts do not change an array already handed out.
     */
    public ExternalImageToolkit[] getToolkits() {
        ExternalImageToolkit[] array = 
            new ExternalImageToolkit[imageToolkits.size()];
        imageToolkits.toArray(array);

        return array;
    }

    /**
     * Registration follows list order, so a replaced toolkit is registered after the ones that
     * were added after it first appeared.
     */
    public void registerToolkits() {
        for (int i = 0, n = imageToolkits.size(); i < n; ++i) {
            ImageToolkits.register((ImageToolkit) imageToolkits.get(i));
        }
    }

    // -----------------------------------------------------------------------
    // Info overrides
    // -----------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
                        ArrayList loadErrors) {
        // A missing or empty name fails the whole entry before any child is read.
        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

        if (name == null || name.length() == 0) {
            LoadError.add(loadErrors, element,
                          "missingOrInvalidAttribute", "name");
            return false;
        }

        // optional
        String description = null;

        ArrayList converters = new ArrayList();

        // Text, comments and other non-element children are skipped; every element child must be a
        // converter or a description.
        for (Node child = element.getFirstChild();
                child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }

            Element childElement = (Element) child;
            Name childName = childElement.getName();

            // Child names are matched against the constants by reference with ==.
            if (childName == CONVERTER_ELEMENT) {
                // One bad converter aborts the whole toolkit; parseConverter has already added the
                // error, so nothing more is reported here.
                ExternalImageToolkit.Converter converter =
                    parseConverter(childElement, loadErrors);
                if (converter == null) {
                    return false;
                }

                converters.add(converter);

            } else if (childName == DESCRIPTION_ELEMENT) {
                // -----------------------------------------------------------

                String dscrp = childElement.getText();

                // A null text is reported against the toolkit element, not the description child;
                // when several descriptions appear, the last one wins.
                if (dscrp != null) {
                    // Overwriting previous description -- if any -- is OK.
                    description = dscrp;
                } else {
                    LoadError.add(loadErrors, element,
                                  "invalidElement", "description");
                    return false;
                }

            } else {
                // Any other child element aborts loading of this toolkit, and nothing is put into
                // the list.
                LoadError.add(loadErrors, childElement, 
                              "unknownElement", childName.getLocalPart());
                return false;
            }
        }

        // At least one converter element is required; the error names the toolkit element's local
        // name.
        if (converters.size() == 0) {
            LoadError.add(loadErrors, element, 
                          "invalidElement", element.getLocalName());
            return false;
        }

        // parseConverter returns an empty command template when no shell matches this platform,
        // and such converters are removed here.
        Iterator iterator = converters.iterator();
        while (iterator.hasNext()) {
            ExternalImageToolkit.Converter converter =
                (ExternalImageToolkit.Converter) iterator.next();

            if (converter.getCommandTemplate().length() == 0) {
                // No shell matching the current platform.
                iterator.remove();
            }
        }

        // When every converter was removed, load still returns true but adds nothing. A toolkit of
        // the same name that was loaded earlier therefore stays in place.
        int n = converters.size();
        if (n == 0) {
            return true;
        }

        ExternalImageToolkit.Converter[] array =
            new ExternalImageToolkit.Converter[n];
        converters.toArray(array);

        // The element's location is passed along with the parsed parts when the toolkit is built.
        ExternalImageToolkit toolkit =
            new ExternalImageToolkit(name, description, array,
                element.getLocation());
        // putToolkit replaces any earlier toolkit of this name and appends this one at the end.
        putToolkit(toolkit);

        return true;
    }

    private static final ExternalImageToolkit.Converter
            parseConverter(Element element, ArrayList loadErrors) {
        // A repeated input or output child overwrites the earlier one; the last one wins.
        ExternalImageToolkit.Format inputFormat = null;
        ExternalImageToolkit.Format outputFormat = null;

        // Alternate commandTemplate, platform.
        ArrayList shells = new ArrayList();

        for (Node child = element.getFirstChild();
                child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }

            Element childElement = (Element) child;
            Name childName = childElement.getName();

            // Both input and output share parseFormat; the child name only decides which variable
            // receives the result.
            if (childName == INPUT_ELEMENT || childName == OUTPUT_ELEMENT) {
                // ------------------------------------------------

                ExternalImageToolkit.Format format = 
                    parseFormat(childElement, loadErrors);
                if (format == null) {
                    return null;
                }

                if (childName == INPUT_ELEMENT) {
                    inputFormat = format;
                } else {
                    outputFormat = format;
                }

            } else if (childName == SHELL_ELEMENT) {
                // ------------------------------------------------

                String commandTemplate =
                    childElement.getAttribute(COMMAND_ATTRIBUTE);

                // The command is trimmed, and a blank command counts as missing.
                if (commandTemplate != null) {
                    commandTemplate = commandTemplate.trim();

                    if (commandTemplate.length() == 0) {
                        commandTemplate = null;
                    }
                }

                // An absent platform attribute leaves the empty string, which the selection below
                // treats as matching any platform. A present attribute is read with
                // getEnumAttribute using null as its default, and a null result is rejected.
                String platform = "";

                if (childElement.hasAttribute(PLATFORM_ATTRIBUTE)) {
                    platform =
                        childElement.getEnumAttribute(PLATFORM_ATTRIBUTE,
                                                      PLATFORM_ATTRIBUTE_VALUES,
                                                      null);
                }

                // Either failure rejects the whole converter, and with it the toolkit.
                if (commandTemplate == null || platform == null) {
                    LoadError.add(loadErrors, childElement,
                                  "invalidElement", "shell");
                    return null;
                }

                // Pairs are stored flat, with the command at an even index and its platform at the
                // next odd index; the selection loop reads them in steps of two.
                shells.add(commandTemplate);
                shells.add(platform);

            } else {
                LoadError.add(loadErrors, childElement, 
                              "unknownElement", childName.getLocalPart());
                return null;
            }
        }

        // Select commandTemplate according to current platform ---------------

        String commandTemplate = "";

        int n = shells.size();

        // Input, output and at least one shell are all required, otherwise the converter element
        // is reported as invalid.
        if (inputFormat != null && outputFormat != null && n != 0) {
            // The first shell in document order that fits wins. For example, with a windows shell
            // "a" followed by a shell "b" that has no platform, Windows picks "a" and any other
            // system picks "b". A platform-less shell placed first hides every shell after it.
            for (int i = 0; i < n; i += 2) {
                String platform = (String) shells.get(i + 1);

                if (platform.length() == 0) {
                    // No platform: applies to any platform.
                    commandTemplate = (String) shells.get(i);
                    break;
                }

                // Platform names match without regard to case. "unix" covers every non-Windows
                // system, including a Mac, while "mac" and "genericunix" each match only their own
                // PlatformUtil flag.
                if (("windows".equalsIgnoreCase(platform)
                        && PlatformUtil.IS_WINDOWS)
                        || ("unix".equalsIgnoreCase(platform)
                            && !PlatformUtil.IS_WINDOWS)
                        || ("mac".equalsIgnoreCase(platform)
                            && PlatformUtil.IS_MAC_OS)
                        || ("genericunix".equalsIgnoreCase(platform)
                            && PlatformUtil.IS_GENERIC_UNIX)) {
                    commandTemplate = (String) shells.get(i);
                    break;
                }
            }

        } else {
            LoadError.add(loadErrors, element,
                          "invalidElement", element.getLocalName());
            return null;
        }

        // The command template stays empty when no shell fits; load then drops this converter
        // instead of failing.
        return new ExternalImageToolkit.Converter(inputFormat, outputFormat, 
                                                  commandTemplate);
    }

    private static final ExternalImageToolkit.Format
            parseFormat(Element element, ArrayList loadErrors) {
        // Each format needs a non-empty extensions list, or the converter is rejected.
        String[] extensions =
            element.getListAttribute(EXTENSIONS_ATTRIBUTE, null);

        if (extensions == null || extensions.length == 0) {
            LoadError.add(loadErrors, element,
                          "missingOrInvalidAttribute", "extensions");
            return null;
        }

        // -------------------------------------------------------------------

        ArrayList magicNumbers = new ArrayList();

        String[] magicStrings =
            element.getListAttribute(MAGIC_STRINGS_ATTRIBUTE, null);

        // Each magic string becomes one byte per character, so "AB" gives 0x41 0x42; a character
        // at or above 0x80 has no single-byte form and rejects the format.
        if (magicStrings != null && magicStrings.length > 0) {
            for (int i = 0; i < magicStrings.length; ++i) {
                String s = magicStrings[i];
                int len = s.length();

                byte[] m = new byte[len];

                for (int j = 0; j < len; ++j) {
                    char ch = s.charAt(j);

                    if (ch >= 0x80) {
                        m = null;
                        break;
                    }

                    m[j] = (byte) ch;
                }

                if (m == null) {
                    LoadError.add(loadErrors, element,
                                  "invalidAttribute", "magicStrings");
                    return null;
                }

                // Magic strings and magic numbers end up in one list, with the strings first.
                magicNumbers.add(m);
            }
        }

        String[] magicNumbersStr = 
            element.getListAttribute(MAGIC_NUMBERS_ATTRIBUTE, null);

        if (magicNumbersStr != null && magicNumbersStr.length > 0) {
            for (int i = 0; i < magicNumbersStr.length; ++i) {
                String s = magicNumbersStr[i];

                byte[] m = null;
                try {
                    // An InvalidDataException is swallowed and leaves m null, which is reported
                    // just below as invalidAttribute.
                    m = Base16.decode(s);
                } catch (InvalidDataException unused) {
                }

                if (m == null) {
                    LoadError.add(loadErrors, element,
                                  "invalidAttribute", "magicNumbers");
                    return null;
                }

                magicNumbers.add(m);
            }
        }

        // -------------------------------------------------------------------

        ArrayList rootNames = new ArrayList();

        String[] rootNamesStr = 
            element.getListAttribute(ROOT_NAMES_ATTRIBUTE, null);

        if (rootNamesStr != null && rootNamesStr.length > 0) {
            for (int i = 0; i < rootNamesStr.length; ++i) {
                String s = rootNamesStr[i];

                Name m = null;

                // A value starting with "xml:" is placed in the XML namespace if the rest is an
                // NCName, and any other value must be an XML name and has no namespace. For
                // example, "svg" gives the name svg in no namespace.
                if (s.startsWith("xml:")) {
                    String token = s.substring(4);
                    if (XMLUtil.isNCName(token)) {
                        m = Name.get(Namespace.XML, token);
                    }

                } else {
                    if (XMLUtil.isName(s)) {
                        m = Name.get(Namespace.NONE, s);
                    }
                }

                if (m == null) {
                    LoadError.add(loadErrors, element,
                                  "invalidAttribute", "rootNames");
                    return null;
                }

                rootNames.add(m);
            }
        }

        String[] rootQNamesStr = 
            element.getListAttribute(ROOT_QNAMES_ATTRIBUTE, null);

        if (rootQNamesStr != null && rootQNamesStr.length > 0) {
            for (int i = 0; i < rootQNamesStr.length; ++i) {
                String s = rootQNamesStr[i];

                // Qualified names are parsed with the format element as context; a null result
                // rejects the format.
                Name name = Name.parse(s, false, element);

                if (name == null) {
                    LoadError.add(loadErrors, element,
                                  "invalidAttribute", "rootQNames");
                    return null;
                }

                // Names from rootNames and rootQNames are merged into one list in that order.
                rootNames.add(name);
            }
        }

        int n;
        
        byte[][] format_magicNumbers = null;

        // Empty lists become null arrays rather than zero-length ones when the Format is built.
        n = magicNumbers.size();
        if (n > 0)
        {
            format_magicNumbers = new byte[n][];
            magicNumbers.toArray(format_magicNumbers);
        }
        
        Name[] format_rootNames = null;

        n = rootNames.size();
        if (n > 0)
        {
            format_rootNames = new Name[n];
            rootNames.toArray(format_rootNames);
        }

        ExternalImageToolkit.Format f =
            new ExternalImageToolkit.Format(extensions, format_magicNumbers,
                                            format_rootNames);

        return f;
    }

    /**
     * Returning false tells the caller that nothing was appended to doc.
     */
    public boolean save(NamespaceToPrefixes namespaceToPrefixes, Document doc) {
        int n = imageToolkits.size();
        if (n == 0) {
            // Totally harmless.
            return false;
        }

        // -------------------------------------------------------------------

        Element contextElement = doc.getRootElement();

        // Toolkits are written in list order, which reflects insertion and replacement order.
        for (int i = 0; i < n; ++i) {
            ExternalImageToolkit toolkit =
                (ExternalImageToolkit) imageToolkits.get(i);

            Element info =
                new Element(Name.get(CONFIGURATION_NAMESPACE, 
                                     "imageToolkit"));
            contextElement.appendChild(info);

            info.putAttribute(NAME_ATTRIBUTE, toolkit.getName());

            String description = toolkit.getDescription();

            // The description element is written only when a description exists, matching load,
            // which treats it as optional.
            if (description != null) {
                Element dscrp = new Element(DESCRIPTION_ELEMENT);
                info.appendChild(dscrp);
                dscrp.appendChild(new Text(description));
            }

            ExternalImageToolkit.Converter[] converters =
                toolkit.getConverters();

            for (int j = 0; j < converters.length; ++j) {
                saveConverter(converters[j], namespaceToPrefixes, info);
            }
        }

        return true;
    }

    /**
     * Only the command chosen for this platform is written, and without a platform attribute.
     * Reloading the saved file on any system therefore treats that command as fitting every
     * platform.
     */
    private static final void
        saveConverter(ExternalImageToolkit.Converter converter,
                      NamespaceToPrefixes namespaceToPrefixes,
                      Element contextElement) {
        Element element = new Element(CONVERTER_ELEMENT);
        contextElement.appendChild(element);

        // The input format is appended before the output format; load accepts them in either
        // order.
        saveFormat(converter.getInputFormat(), INPUT_ELEMENT,
                   namespaceToPrefixes, element);
        saveFormat(converter.getOutputFormat(), OUTPUT_ELEMENT,
                   namespaceToPrefixes, element);

        // Only the command selected for the current platform is saved.

        Element element2 = new Element(SHELL_ELEMENT);
        element.appendChild(element2);

        element2.putAttribute(COMMAND_ATTRIBUTE,
                              converter.getCommandTemplate());
    }

    private static final void
        saveFormat(ExternalImageToolkit.Format format, Name name,
                   NamespaceToPrefixes namespaceToPrefixes,
                   Element contextElement) {
        Element element = new Element(name);
        contextElement.appendChild(element);

        // plural
        String[] extensions = format.getExtensions();

        // separated by spaces
        String extensionsStr = StringUtil.join(extensions, ' ');
        // Extensions are joined with single spaces into one list attribute, the form load reads
        // back with getListAttribute.
        element.putAttribute(EXTENSIONS_ATTRIBUTE, extensionsStr);

        byte[][] magicNumbers = format.getMagicNumbers();
        // All magic values are written as hex through joinMagicNumbers, so values loaded from
        // magicStrings come back under magicNumbers.
        if (magicNumbers.length > 0) {
            element.putAttribute(MAGIC_NUMBERS_ATTRIBUTE, joinMagicNumbers(magicNumbers));
        }

        Name[] rootNames = format.getRootNames();
        if (rootNames.length > 0) {
            // Two space-separated lists are built in one pass, and each is written only if it
            // ended up non-empty.
            StringBuffer rootNamesStr = new StringBuffer();
            StringBuffer rootQNamesStr = new StringBuffer();

            for (int i = 0; i < rootNames.length; ++i) {
                Name name2 = rootNames[i];

                String localName = name2.getLocalPart();

                if (!XMLUtil.isNCName(localName)) {
                    // rootName

                    if (rootNamesStr.length() > 0) {
                        rootNamesStr.append(' ');
                    }

                    rootNamesStr.append(localName);

                } else {
                    // rootQName

                    if (rootQNamesStr.length() > 0) {
                        rootQNamesStr.append(' ');
                    }

                    // The qualified form is produced by Name.format using the prefixes in
                    // namespaceToPrefixes.
                    String qname = name2.format(true, namespaceToPrefixes);

                    rootQNamesStr.append(qname);
                }
            }

            if (rootNamesStr.length() > 0) {
                element.putAttribute(ROOT_NAMES_ATTRIBUTE,
                                     rootNamesStr.toString());
            }

            if (rootQNamesStr.length() > 0) {
                element.putAttribute(ROOT_QNAMES_ATTRIBUTE,
                                     rootQNamesStr.toString());
            }
        }
    }

    /**
     * Each byte array becomes one Base16 string, and the strings are joined by single spaces; two
     * arrays give two tokens.
     */
    private static final String joinMagicNumbers(byte[][] magics) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < magics.length; ++i) {
            byte[] m = magics[i];

            if (i > 0) {
                sb.append(' ');
            }

            sb.append(Base16.encode(m));
        }

        return sb.toString();
    }
}
