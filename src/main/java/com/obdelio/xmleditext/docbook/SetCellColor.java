/*
 * Table-format command that reads and sets the background colour of DocBook and HTML table cells
 * and rows. The selection checks gather the target elements and return 2048, the 0x800 bit later
 * asserted in propertySet, or 0 when the command does not apply. initTableFormat shows the colour
 * of the first element, and applyTableFormat writes the chosen colour to every element. HTML tr,
 * td and th keep the colour in a bgcolor attribute or a style property, plus dbfo instructions.
 * DocBook elements keep it in dbfo and dbhtml processing instructions. The document edit is begun
 * on the first actual change and ended in applyTableFormat.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.table.FormatTable;
import com.obdelio.xmleditapp.cmd.table.TableFormat;
import com.obdelio.xmleditapp.cmd.table.TableFormatEditor;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public final class SetCellColor extends FormatTable
{
    public SetCellColor()
    {
    }
    
    /**
     * Cells only; used when there is no explicit selection and a cell is found from the starting
     * point.
     */
    private static final String[] CELL_ELEMENT_LOCAL_NAMES = {
	"entry"/*DocBook*/,
	"td"/*HTML*/, "th"/*HTML*/
    };

    /**
     * Also includes rows; an explicit node selection must start on one of these names.
     */
    private static final String[] TABLE_ELEMENT_LOCAL_NAMES = {
	"row"/*DocBook*/, "entry"/*DocBook*/,
	"tr"/*HTML*/, "td"/*HTML*/, "th"/*HTML*/
    };

    protected int checkNodeSelection(DocumentView view,
				     Element selStart, Element selEnd,
				     List<Element> selection)
    {
	if (StringList.indexOf(TABLE_ELEMENT_LOCAL_NAMES,
			       selStart.getLocalName()) < 0) {
	    // Not part of an HTML/DocBook table.
	    return 0;
	}

	if (!addSelectedElements(selStart, selEnd, selection,
				 TABLE_ELEMENT_LOCAL_NAMES)) {
	    return 0;
	}

	// 2048 is 0x800, the same bit that initTableFormat and applyTableFormat assert in propertySet.
	return 2048;
    }

    protected int checkImplicitElement(DocumentView view,
				       Element startingPoint,
				       List<Element> selection)
    {
	// A null cell means the starting point is not inside an entry, td or th.
	Element cell = addImplicitCellElement(startingPoint, selection,
					      CELL_ELEMENT_LOCAL_NAMES);
	if (cell != null) {
	    return 2048;
	} else {
	    return 0;
	}
    }

    protected void initTableFormat(DocumentView view,
				   List<Element> selection,
				   TableFormat format)
    {
	assert((format.propertySet & 0x800) != 0);

	// Only the first selected element's colour is shown; colours across a mixed selection are not
	// merged.
	getBgcolor(selection.get(0), format);
    }

    private static final String[] HTML_TABLE_ELEMENT_LOCAL_NAMES = {
	"tr", "td", "th"
    };

    private static final Name BGCOLOR_ATTR = Name.get(Namespace.NONE, "bgcolor");

    /**
     * For HTML elements the bgcolor attribute wins, then the background-color style property. If
     * neither parses as a colour, processing instructions are read instead. DocBook elements go
     * straight to the instructions. When nothing is found, format.backgroundColor keeps its
     * previous value.
     */
    private static void getBgcolor(Element selected, TableFormat format)
    {
	// dbhtml processing instructions apply only to non-HTML table elements.
	boolean dbhtml = (StringList.indexOf(HTML_TABLE_ELEMENT_LOCAL_NAMES, selected.getLocalName()) < 0);

	String value;
	Color c;
	if (!dbhtml) {
	    if ((value = selected.getAttribute(BGCOLOR_ATTR)) == null) {
		value = getStyleProp(selected, "background-color");
	    }

	    // A colour is parsed only from a non-null value; an unparsable value falls through to the
	    // instruction lookup.
	    if (value != null && (c = StyleValue.parseColor(value)) != null) {
		format.backgroundColor = c;
		return;
	    }
	}

	getBgcolorPI(dbhtml, selected, format, null);
    }

    protected TableFormatEditor createTableFormatEditor(Component parent,
							String label,
							int options)
    {
	TableFormatEditor ed = new TableFormatEditor(parent, label, options);
	ed.setHelpId("DBTableFormatEditor");
	return ed;
    }

    protected boolean applyTableFormat(DocumentView view,
				       List<Element> selection,
				       TableFormat format)
    {
	assert((format.propertySet & 0x800) != 0);

	// A one-element array serves as an out-parameter shared by setBgcolor and setBgcolorPI, so
	// only the first change begins the edit.
	boolean[] modified = new boolean[1];

	Document doc = view.getDocument();
	for (Element selected : selection) {
	    setBgcolor(selected, format.backgroundColor, modified);
	}

	// setBgcolorPI begins the edit at the moment it first sets modified[0], so endEdit runs only
	// when something changed.
	if (modified[0]) {
	    doc.endEdit();

	    // The views track neither the style attribute nor the instructions giving the color.
	    for (Element selected : selection) {
		DocumentView.rebuildAllViews(selected);
	    }
	}

	// Returns whether any selected element was changed.
	return modified[0];
    }

    /**
     * On HTML elements, a no-namespace element gets a bgcolor attribute and a namespaced one gets
     * a background-color style property; a null colour passes a null value. Instructions are then
     * updated on every element, but only dbfo ones on HTML elements.
     */
    private static void setBgcolor(Element selected, Color bgcolor, 
				   boolean[] modified)
    {
	// dbhtml processing instructions apply only to non-HTML table elements.
	boolean dbhtml = (StringList.indexOf(HTML_TABLE_ELEMENT_LOCAL_NAMES, selected.getLocalName()) < 0);

	if (!dbhtml) {
	    String value = null;

	    if (bgcolor != null) {
		value = AWTUtil.toHexString(bgcolor);
	    }
	    
	    if (selected.getNamespace() == Namespace.NONE) {
		changeAttribute(selected, BGCOLOR_ATTR, value, modified);
	    } else {
		changeStyleProp(selected, "background-color", 
				value, modified);
	    }
	}

	setBgcolorPI(dbhtml, selected, bgcolor, modified);
    }

    /**
     * One colour-bearing instruction: the node, its parsed colour, and its other pseudo-attributes
     * with the bgcolor pair taken out.
     */
    private static final class ParsedPI
    {
	public final ProcessingInstruction pi;
	public final Color bgcolor;
	public final String[] otherAttributes;

	public ParsedPI(ProcessingInstruction pi, 
			Color bgcolor, String[] otherAttributes)
	{
	    this.pi = pi;
	    this.bgcolor = bgcolor;
	    this.otherAttributes = otherAttributes;
	}
    }

    /**
     * Scans only direct children. When format is given, it stops at the first dbfo or dbhtml
     * instruction whose bgcolor parses and stores that colour. Otherwise it collects every such
     * instruction into pis. dbhtml instructions are considered only when dbhtml is true.
     */
    private static void getBgcolorPI(boolean dbhtml,
				     Element selected, TableFormat format,
				     List<ParsedPI> pis)
    {
	for (Node n = selected.getFirstChild(); 
	     n != null; n = n.getNextSibling()) {
	    if (n.getType() == Node.Type.PROCESSING_INSTRUCTION) {
		ProcessingInstruction pi = (ProcessingInstruction)n;

		String target = pi.getTarget();
		if ("dbfo".equals(target) || (dbhtml && "dbhtml".equals(target))) {
		    String[] attributes = pi.getPseudoAttributes();
		    if (attributes != null) {
			// Pseudo-attributes alternate name and value, for example {"bgcolor", v, "width",
			// "2in"}, so names sit at even indexes.
			for (int i = 0; i < attributes.length; i += 2) {
			    if ("bgcolor".equals(attributes[i])) {
				Color c = StyleValue.parseColor(attributes[i+1]);
				if (c != null) {
				    if (format != null) {
					format.backgroundColor = c;
					return;
				    } else if (pis != null) {
					// Removing two items from index i drops the bgcolor pair; the example above
					// leaves {"width", "2in"}.
					String[] others =
					    ArrayUtil.removeAt(attributes, i, 2);
					pis.add(new ParsedPI(pi, c, others));
				    }
				}

				// Only the first bgcolor pair in each instruction is examined; an instruction
				// whose colour does not parse is skipped entirely.
				break;
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Rewrites every collected instruction whose colour differs from bgcolor. When a colour is
     * set, it also makes sure a dbfo instruction exists, and a dbhtml one for DocBook elements,
     * inserting any missing one as the first child.
     */
    private static void setBgcolorPI(boolean dbhtml,
				     Element selected, Color bgcolor,
				     boolean[] modified)
    {
	ArrayList<ParsedPI> pis = new ArrayList<ParsedPI>();
	getBgcolorPI(dbhtml, selected, null, pis);

	boolean foundDbfo = false;
	boolean foundDbhtml = false;
	String[] pseudoAttribute = null;

	if (bgcolor != null) {
	    pseudoAttribute = new String[] {
		"bgcolor", AWTUtil.toHexString(bgcolor)
	    };
	}

	for (ParsedPI pi : pis) {
	    String target = pi.pi.getTarget();
	    // pis holds only instructions with a parsable bgcolor, so an existing dbfo or dbhtml
	    // instruction without one does not count here, and a new instruction is added beside it.
	    if (!foundDbhtml) {
		foundDbhtml = "dbhtml".equals(target);
	    }

	    if (!foundDbfo) {
		foundDbfo = "dbfo".equals(target);
	    }

	    // An instruction already holding the chosen colour is left alone.
	    if (!ObjectUtil.equals(pi.bgcolor, bgcolor)) {
		if (!modified[0]) {
		    modified[0] = true;
		    selected.getDocument().beginEdit();
		}

		if (bgcolor == null) {
		    // When clearing, an instruction with other pseudo-attributes is replaced by one
		    // without bgcolor; otherwise it is removed.
		    if (pi.otherAttributes.length > 0) {
			ProcessingInstruction tmp = new ProcessingInstruction(target);
			tmp.setPseudoAttributes(pi.otherAttributes);

			selected.replaceChild(pi.pi, tmp);
		    } else {
			selected.removeChild(pi.pi);
		    }
		} else {
		    ProcessingInstruction tmp = new ProcessingInstruction(target);

		    String[] attributes = pseudoAttribute;
		    // The new bgcolor pair is combined with the kept pseudo-attributes, so those are not
		    // lost.
		    if (pi.otherAttributes.length > 0) {
			attributes =
			    ArrayUtil.insert(pi.otherAttributes, 0,
					     pseudoAttribute);
		    }
		    tmp.setPseudoAttributes(attributes);

		    selected.replaceChild(pi.pi, tmp);
		}
	    }
	}

	if (bgcolor != null) {
	    if (!foundDbfo) {
		if (!modified[0]) {
		    modified[0] = true;
		    selected.getDocument().beginEdit();
		}

		ProcessingInstruction tmp = new ProcessingInstruction("dbfo");
		tmp.setPseudoAttributes(pseudoAttribute);

		selected.insertChild(selected.getFirstChild(), tmp);
	    }

	    if (!foundDbhtml && dbhtml) {
		if (!modified[0]) {
		    modified[0] = true;
		    selected.getDocument().beginEdit();
		}

		ProcessingInstruction tmp = new ProcessingInstruction("dbhtml");
		tmp.setPseudoAttributes(pseudoAttribute);

		// A dbhtml instruction inserted here goes before the dbfo instruction that may have just
		// been inserted.
		selected.insertChild(selected.getFirstChild(), tmp);
	    }
	}
    }
}
