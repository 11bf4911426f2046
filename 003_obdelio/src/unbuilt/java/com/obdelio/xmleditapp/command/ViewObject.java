/*
 * Opens a helper application on an object held by the selected element: an anyURI value, hexBinary
 * or base64Binary data, or the element itself as XML. prepareCommand reads the optional arguments
 * and the document type to decide the source (an attribute or the element text) and the datatype.
 * It keeps these in the shared fields element, attributeName and dataType. doExecuteCommand first
 * calls askUser when dataType is still 0, then looks up a helper command by URI, by leading
 * decoded bytes or by element name. It fills the command's %F or %U placeholder with either the
 * referenced resource or a file the object was extracted to, and deletes that file once the
 * command line has been run.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.HelperApplications;
import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.command.Run;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.DataTypes;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ItemChooserDialog;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.datatype.AnyURIType;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.NormalizedStringType;
import com.obdelio.xmledit.xsd.datatype.StringType;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class ViewObject extends RecordableCommand implements DataTypes
{
    /**
     The element containing the attribute or the text content of the element
     whose possibly base64Binary- or hexBinary-encoded binary content must be
     extracted.
    */
    protected Element element;

    /**
     Name of the attribute containing the base64Binary- or hexBinary-encoded
     binary object which must be extracted. Null means that the text content
     of the element must be extracted.
    */
    protected Name attributeName;

    /**
     Datatype of the object being extracted: 1 anyURI, 2 hexBinary,
     3 base64Binary, 4 XML, 0 not yet known.
    */
    protected int dataType;

    public boolean prepareCommand(Gadget gadget, String args,
        int contextType, int contextFlags)
    {
        // Each preparation starts from a clean state, so an attribute or type chosen in an earlier
        // run of this command does not carry over.
        attributeName = null;
        dataType = 0;

        boolean implicitElement = false;

        // Arguments have the form "[implicitElement] NAME [TYPE]". The 17-character prefix is
        // stripped, and when nothing follows it args becomes null, leaving dataType at 0 so the
        // user picks the object at execution time.
        if (args != null && args.startsWith("[implicitElement]")) {
            implicitElement = true;
            args = args.substring(17).trim();
            if (args.length() == 0) {
                args = null;
            }
        }

        DocumentView view = (DocumentView) gadget;
        element = view.getSelectedElement(implicitElement);

        // An element without a location is refused because anyURI values are resolved against it
        // and extracted files are placed next to it.
        if (element == null || element.getLocation() == null) {
            element = null;
            return false;
        }

        if (args != null) {
            final String[] tokens = StringUtil.splitArguments(args);
            // Only one token (the source) or two (source and type) are accepted, and the type
            // keyword is matched case-insensitively. For example "href anyURI" gives attributeName
            // href and dataType 1, while any other keyword makes the command unavailable.
            switch (tokens.length) {
            case 1: break;
            case 2:
                String s = tokens[1];
                if ("base64Binary".equalsIgnoreCase(s)) {
                    dataType = 3;
                } else if ("hexBinary".equalsIgnoreCase(s)) {
                    dataType = 2;
                } else if ("XML".equalsIgnoreCase(s)) {
                    dataType = 4;
                } else if ("anyURI".equalsIgnoreCase(s)) {
                    dataType = 1;
                } else
                    return false;
                break;
            default:
                return false;
            }

            String s = tokens[0];
            // "-" selects the element's text content and leaves attributeName null. An attribute
            // name combined with type XML is rejected, since XML can only mean the whole element.
            if (!"-".equals(s)) {
                attributeName = Name.fromString(s);
                if (attributeName == null || 
                    dataType == 4) {
                    return false;
                }
            }

            if (dataType == 0) {
                // Type not given: find it from the document type.
                dataType = FormUtil.checkDataType(dataType, element,
                    attributeName);

                // With a single token the type comes from the document type, and the command is
                // enabled only when that yields a code from 1 to 4.
                return
                    dataType >= 1 && 
                    dataType <= 4;
            }
        }

        return true;
    }

    protected Object doExecuteCommand(DocumentView view,
        String args, int contextType, int contextFlags)
    {
        if (dataType == 0) {// Type still unknown: let the user choose.
            if (!askUser(view)) {
                return Command.EXECUTION_FAILED;
            }
        }

        URL url = null;
        byte[] bytes = null;
        String command = null;
        // Parent component for every alert and helper lookup below.
        Container ancestor = view.getPanel();
        switch (dataType) {
        case 1: // anyURI
        case 3: // base64Binary
        case 2: // hexBinary
            // Text content or value of the selected attribute?
            String s;

            if (attributeName != null) {
                s = element.getAttribute(attributeName);
            } else {
                s = element.getText();
            }

            String t;

            // Null or blank content, or the literal "???", is reported as having no content.
            if (s == null || (t = s.trim()).length() == 0 || 
                "???".equals(t)) {
                Alert.showError(ancestor, Msg.msg("VO.noContent"));
                return Command.EXECUTION_FAILED;
            }

            switch (dataType) {
            case 1:
                // relative values must also be considered!
                try {
                    // Resolving against the document location makes relative values work:
                    // "img/a.png" in file:/d/book.xml becomes file:/d/img/a.png, while absolute
                    // URLs stay as given.
                    url = new URL(element.getLocation(), t);
                } catch (MalformedURLException e) {
                    // url remains null.
                }

                if (url == null) {
                    Alert.showError(ancestor,
                        Msg.msg("VO.cannotParseURL", t));
                    return Command.EXECUTION_FAILED;
                }

                command = HelperApplications.
                    findByURIExtension(url.toExternalForm(),
                        findHelperOptions(), ancestor);
                break;
            case 2:
                // The bytes from firstBytes16 are what findByMagicString uses to pick the helper
                // command. A decoding error yields null and is reported to the user.
                bytes = firstBytes16(t);

                if (bytes == null) {
                    Alert.showError(ancestor, 
                        Msg.msg("VO.cannotDecodeBinary"));
                    return Command.EXECUTION_FAILED;
                }

                command = HelperApplications.
                    findByMagicString(bytes, findHelperOptions(), ancestor);
                break;
            case 3:
                // Same as the hexBinary case, but with base64 decoding.
                bytes = firstBytes64(t);

                if (bytes == null) {
                    Alert.showError(ancestor, 
                        Msg.msg("VO.cannotDecodeBinary"));
                    return Command.EXECUTION_FAILED;
                }

                command = HelperApplications.
                    findByMagicString(bytes, findHelperOptions(), ancestor);
                break;
            }
            break;
        case 4: // XML
            // For XML the helper is chosen by the element's name alone, and no content is read.
            command = HelperApplications.
                findByXMLName(element.getName(),
                    findHelperOptions(), ancestor);
            break;
        }

        // No alert is raised at this point when the lookup produced no command.
        if (command == null) {
            return Command.EXECUTION_FAILED;
        }

        // For anyURI the referenced resource is handed to the helper directly when possible. %F
        // needs a local file, so for a non-file URL s stays null and control falls through to
        // extraction; otherwise %U is replaced by the absolute URL.
        if (dataType == 1) {
            String s = null;

            // Handle %F or %U.
            if (command.indexOf("%F") >= 0) {
                File file = FileUtil.urlToFile(url);
                if (file != null) {
                    s = StringUtil.replaceAll(command, "%F", file.getPath());
                }

            } else {
                s = StringUtil.replaceAll(command, "%U", url.toExternalForm());
            }

            if (s != null) {
                return viewReferencedObject(s, url, view);
            }
        }

        {
            // Extract the object to a file in the same dir as the current
            // document, with a name built from identityHashCode(element),
            // etc. and the %X extension.
            File file = FileUtil.urlToFile(element.getLocation());

            String path;
            if (file == null) {
                path = "%T"; // TempFile
            } else {
                // For a document at /d/book.xml whose element has identity hash 1295, the path
                // becomes /d/__EXTRACT_zz__book.%X, because 1295 is "zz" in base 36. An attribute
                // source adds "_" plus the base-36 identity hash of its name.
                StringBuffer sbuf = new StringBuffer(file.getParent());
                sbuf.append(File.separatorChar);
                sbuf.append("__EXTRACT_");
                // this is the base 36 encoding of some arbitrary integer.
                sbuf.append(Integer.toString(System.identityHashCode(element), 
                    Character.MAX_RADIX));

                if (attributeName != null) {
                    sbuf.append('_');
                    sbuf.append(Integer.toString(
                        System.identityHashCode(attributeName), 
                        Character.MAX_RADIX));
                }
                sbuf.append("__");
                sbuf.append(FileUtil.trimFileExtension(file.getName()));
                sbuf.append(".%X");
                path = sbuf.toString();
            }

            String[] paths = { path };
        
            // The path is passed in a one-element array that extractObject may rewrite, which is
            // why paths[0] is read back before use. A non-null return value is an error message.
            String error = ExtractObject.extractObject(element, attributeName, 
                    dataType, paths, null);
            if (error != null) {
                Alert.showError(view.getPanel(), error);
                return Command.EXECUTION_FAILED;
            }

            path = paths[0];

            String s = null;

            // Handle %F or %U.
            if (command.indexOf("%F") >= 0) {
                // %F takes the plain path; otherwise %U takes the same path converted to a file:
                // URL.
                s = StringUtil.replaceAll(command, "%F", path);
            } else {
                // a "file:" URL
                s = StringUtil.replaceAll(command, "%U", FileUtil.fileToURL(path).toExternalForm());
            }

            return viewExtractedObject(s, new File(path), view);
        } 
    }
    /*--------------------------------------------------------------------
     | Choice
     +-------------------------------------------------------------------*/
    protected class Choice implements Comparable
    {
        /**
         * A null attributeName means the element itself: its text, or with dataType 4 the element
         * as XML.
         */
        public Name attributeName;
        public int dataType;
        /**
         * Ranks the choices in the dialog; a higher value is listed earlier.
         */
        public int weight;

        public Choice(Name attributeName, int dataType, int weight)
        {
            this.attributeName = attributeName;
            this.dataType = dataType;
            this.weight = weight;
        }

        /**
         * Orders by higher weight first through ch.weight - weight: with weights 3 and 1 the
         * result is 1-3 = -2, so the weight-3 choice sorts first. Equal weights put attribute
         * choices before the element choice, and attributes among themselves by name order.
         */
        public int compareTo(Object o)
        {
            Choice ch = (Choice) o;
            if (weight == ch.weight) {
                if (attributeName == null && ch.attributeName == null) {
                    return 0;
                } else if (attributeName == null) {
                    return 1; 
                } else if (ch.attributeName == null) {
                    return -1;
                } else {
                    return attributeName.compareTo(ch.attributeName);
                }
            } else {
                return ch.weight-weight; // bigger weight first
            }
        }

        /**
         * Label shown in the chooser dialog. As an inner class it uses the outer command's element
         * to format the names.
         */
        public String toString()
        {
            if (attributeName != null) {
                return Msg.msg("VO.attributeChoice",
                    attributeName.format(true, element));
            } else {
                return Msg.msg("VO.elementChoice",
                    element.getName().format(false, element));
            }
        }
    }

    protected boolean askUser(DocumentView view)
    {
        // Build the list of choices (text content of the element if it has
        // an anyURI or binary type, else the element itself as XML, then
        // each non-empty attribute of a known type), sorted by decreasing
        // weight, and let the user pick one.

        // this list consists of Choice instances
        ArrayList list = new ArrayList();

        ElementEditor eltEd = view.getElementEditor();
        
        // Loads the element into the editor so that the following type, field and removability
        // queries describe this element.
        eltEd.editElement(element);
        DataType elementDataType = eltEd.getEditedElementType().getElementDataType();
        
        // The element text is offered only when the element has a datatype and non-blank content
        // that maps to anyURI or binary. toDataType is called with tryAll false, so plain strings
        // are excluded here.
        if (elementDataType != null) {
            String s = element.getText();
            
            if (s != null && 
                (s=s.trim()).length() > 0 && 
                !"???".equals(s)) {
                
                int dt = toDataType(elementDataType, false);  // false -> no "string"
                if (dt != 0) {
                    list.add(new Choice(null, dt, 3));
                }
            }
        }

        // The XML view is offered only when there is no text choice. It gets weight 3 when the
        // element's namespace is not the parent's namespace object, else 0, so a foreign-namespace
        // element ranks with typed text.
        if (list.size() == 0) {
            // Offer the element itself as XML.
            Namespace nsParent = null;
            Element par = element.getParentElement();
            if (par != null) {
                nsParent = par.getNamespace();
            }
            int weight = 0;
            if (nsParent != null && element.getNamespace() != nsParent) {
                weight = 3;
            }
            list.add(new Choice(null, 4, weight));
        }

        if (element.getAttributeCount() > 0) {
            Enumeration e = element.getAttributes();
            
            boolean tryAll = true;

            while (e.hasMoreElements()) {
                Attribute attr = (Attribute) e.nextElement();
                Name name = attr.name;
                String s = attr.value;
                
                // Blank and "???" attribute values are skipped, the same as for element text.
                s = s.trim();
                if (s.length() == 0 || "???".equals(s)) {
                    continue;
                }
                
                // Attributes that have no field in the element editor are skipped.
                Field f = eltEd.getEditedAttributeField(name);
                if (f == null) {
                    continue;
                }
                
                // tryAll is passed here, so a plain string attribute without enumerated values
                // also counts as anyURI.
                int dt = toDataType(eltEd.getAttributeType(f,name).
                    getAttributeDataType(), tryAll);
                if (dt == 0) {
                    continue;
                }
                
                boolean isRequired = !eltEd.isRemovableAttribute(name);
                
                // Because tryAll stays true in this loop, the weight is 1 for an attribute that
                // cannot be removed and 0 otherwise, so both rank below a weight-3 element choice.
                int weight = 0;
                if (!tryAll) {
                    weight++;
                }
                if (isRequired) {
                    weight++;
                }
                
                list.add(new Choice(name, dt, weight));
            }

        }
        
        // Now ask user to choose one of the possibilities in the list.
        Choice[] choices = new Choice[list.size()];
        list.toArray(choices);

        // sort by decreasing weight
        if (choices.length > 1) {
            // Arrays.sort relies on Choice.compareTo for the ordering.
            Arrays.sort(choices);
        }

        ItemChooserDialog dialog = new ItemChooserDialog((Component) view.getPanel(),
            Msg.msg("VO.chooseObject"), 10, 40);

        dialog.setSingleClick(true);

        // Null means the dialog was dismissed, and the command then fails. A picked choice
        // overwrites attributeName and dataType for doExecuteCommand.
        Choice choice = (Choice) dialog.chooseItem(choices);
        if (choice == null) {
            return false;
        }

        attributeName = choice.attributeName;
        dataType = choice.dataType;
        return true;
    }

    /**
     * Maps a datatype to the command's codes 1 to 4, returning 0 when none applies, including for
     * null. With tryAll set, a StringType without enumerated values that is not a
     * NormalizedStringType maps to 1, the anyURI code.
     */
    protected static final int toDataType(DataType dataType, boolean tryAll)
    {
        int dt = 0;
        if (dataType instanceof AnyURIType) {
            dt = 1;
            
        } else if (dataType instanceof Base64BinaryType) {
            dt = 3;
            
        } else if (dataType instanceof HexBinaryType) {
            dt = 2;
        } else if (
                   tryAll && 
                   (dataType instanceof StringType) && 
                   dataType.getEnumeratedValues() == null &&
                   !(dataType instanceof NormalizedStringType)) {
            dt = 1;
        }
        return dt;
    }

    /*--------------------------------------------------------------------
     | 
     +-------------------------------------------------------------------*/
    protected int findHelperOptions()
    {
        // These flags are passed to every HelperApplications lookup in doExecuteCommand; a
        // subclass may override this method to change them.
        return 13;
    }

    /*--------------------------------------------------------------------
     | 
     +-------------------------------------------------------------------*/
    protected static final byte[] firstBytes64(String s)
    {
        // Returns null instead of throwing on invalid data, so callers can show the cannot-decode
        // alert. The value 16 is passed to the decoder as given.
        try {
            return Base64.decode(s, 16);
        } catch (InvalidDataException e) {
            return null;
        }
    }

    protected static final byte[] firstBytes16(String s)
    {
        // Hex counterpart of firstBytes64, with the same null-on-invalid behaviour.
        try {
            return Base16.decode(s, 16);
        } catch (InvalidDataException e) {
            return null;
        }
    }

    /*--------------------------------------------------------------------
     | 
     +-------------------------------------------------------------------*/
    /**
     Default implementation for viewing a referenced object. Actual
     implementations might do something more sophisticated, e.g. display the
     referenced object by themselves, etc.
    */
    protected Object viewReferencedObject(String command, URL objectURL,
        DocumentView view)
    {
        // Returns null on success and EXECUTION_FAILED when the helper command could not be
        // invoked.
        if (!HelperApplications.doInvokeCommand(command, view.getPanel())) {
            return Command.EXECUTION_FAILED;
        }
        return null;
    }

    /**
     Default implementation for viewing an extracted object. Actual
     implementations might do something more sophisticated, e.g. display the
     extracted object by themselves, etc.
    */
    protected Object viewExtractedObject(String command, File objectFile,
        DocumentView view)
    {
        Object result = null;

        // A null result from executeCommandLine counts as failure, and the extracted file is
        // deleted in either case.
        if (new Run.Launcher().executeCommandLine(command, view.getPanel()) == null) {
            result = Command.EXECUTION_FAILED;
        }

        deleteExtractedObject(objectFile);

        return result;
    }

    protected void deleteExtractedObject(File objectFile)
    {
        // Besides the file itself, a sibling directory named after it plus "_resources" is removed
        // recursively when present: for /d/x.png that directory is /d/x_resources.
        File dir = new File(
            objectFile.getParent(), FileUtil.trimFileExtension(objectFile.getName()) + "_resources");

        objectFile.delete();

        if (dir.isDirectory()) {
            FileUtil.removeFile(dir, true);
        }
    }
}
