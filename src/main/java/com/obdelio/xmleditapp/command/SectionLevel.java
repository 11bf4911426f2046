/*
 * Checks that the selection is a run of sibling section elements and records it for the
 * subclasses. Section, title and paragraph names come from the defaults or from a parameter of
 * whitespace-separated names. The selection is either one element or the span between two marks,
 * and every element in the run must share one name. On success, firstSect and lastSect hold the
 * ends of the run in document order, and sectNameIndex tells which configured name they carry.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;

import java.util.StringTokenizer;

/**
 * Base for section-level commands. prepare resolves the element names and the selected run
 * of same-named sibling sections, storing them in fields for subclasses.
 */
abstract public class SectionLevel extends RecordableCommand
{
	public SectionLevel()
	{
	}

	//-------------------------------------------------------------------------
	// Command
	//-------------------------------------------------------------------------

	/**
	 * Used internally.
	 */
	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		// Cleared first so a failed prepare leaves no stale range behind.
		firstSect = lastSect = null;

		MarkManager markMgr = view.getMarkManager();

		if (markMgr == null) {
			return false;
		}

		if (param == null) {
			sectionName = SECTION_NAME;
			titleName   = TITLE_NAME;
			paraName    = PARA_NAME;
			sectNames   = SECT_NAMES;
		} else {
             // The parameter lists sectionName, titleName, paraName and then any numbered names,
             // at least three tokens in all; "-" as the first token means there is no generic
             // name, e.g. "- title para sect1 sect2" gives a null sectionName and two numbered
             // names.
             StringTokenizer st = new StringTokenizer(param);
    	     int n = st.countTokens();
    	     if (n < 3) {
    	     	return false;
    	     }

    	     String s = st.nextToken();
			 if ("-".equals(s)) {
			 	sectionName = null;
			 } else {
			 	sectionName = Name.fromString(s);
			 	if (sectionName == null) {
			 		return false;
			 	}
			 }

			 s = st.nextToken();
			 titleName = Name.fromString(s);
			 if (titleName == null) {
			 	return false;
			 }

			 s = st.nextToken();
			 paraName = Name.fromString(s);
			 if (paraName == null) {
			 	return false;
			 }

			 sectNames = new Name[n - 3];
        	 for (int i = 0; i < sectNames.length; ++i) {
        		s = st.nextToken();
        		sectNames[i] = Name.fromString(s);
        		if (sectNames[i] == null) { 
        			return false;
        		}
        	}

        	// At least one section name must remain, or no element could ever match.
        	if (sectionName == null && sectNames.length == 0) {
        		return false;
        	}
		}

		NodeMark mark = markMgr.getSelected();
		if (mark == null || !(mark.getNode() instanceof Element)) {	
			return false;
		}

		firstSect = (Element) mark.getNode();
		Name firstSectName = firstSect.getName();

		// The second mark is optional; when it is present, it marks the other end of the run.
		mark = markMgr.getSelected2();
		if (mark != null) {
			if (!(mark.getNode() instanceof Element)) {
				return false;
			}

			lastSect = (Element) mark.getNode();
			if (lastSect.getName() !=
				firstSectName) {
				return false;
			}

			// Scans forward from firstSect; if lastSect is never reached, it is assumed to come
			// earlier, so the two are swapped to keep firstSect first.
			boolean rotateLeft = true;

			Node curSect = firstSect;

			while (curSect != null) {
				if (curSect == lastSect) {
					rotateLeft = false;
					break;
				}

				curSect = curSect.getNextSibling();
			}

			if (rotateLeft) {
				curSect   = firstSect;
				firstSect = lastSect;
				lastSect  = (Element) curSect;
			}

			curSect = firstSect.getNextSibling();

			// Every sibling strictly between the ends must be an element with the same name, so a
			// text node or any other node fails the check.
			while (curSect != null && curSect != lastSect) {
				if (!(curSect instanceof Element) ||
					(((Element) curSect).getName() !=
					firstSectName)) {
						return false;
				}

				curSect = curSect.getNextSibling();
			}

			// Reaching the end of the siblings without meeting lastSect means the two marks are
			// not siblings of each other.
			if (curSect == null && firstSect != lastSect) {
				return false;
			}

		} else {
			lastSect = firstSect;
		}

		// -1 stands for the generic section name; otherwise the index into sectNames is stored,
		// e.g. sect2 with the defaults gives 1.
		if (firstSectName == sectionName) {
			sectNameIndex = -1;
			return true;
		}

		for (int i = 0; i < sectNames.length; ++i) {
			if (firstSectName == sectNames[i]) {
				sectNameIndex = i;
				return true;
			}
		}

		// The selected element carries none of the configured section names.
		return false;
	}

	//-------------------------------------------------------------------------

	protected Name sectionName;
	protected Name titleName;
	protected Name paraName;
	protected Name[] sectNames;

	protected Element firstSect;
	protected Element lastSect;
	/**
	 * Valid only after prepare returns true.
	 */
	protected int sectNameIndex;

	//-------------------------------------------------------------------------

	private static final Name SECTION_NAME = Name.get("section");
	private static final Name TITLE_NAME   = Name.get("title");
	private static final Name PARA_NAME    = Name.get("para");
	
	private static final Name[] SECT_NAMES = {
		Name.get("sect1"),
		Name.get("sect2"),
		Name.get("sect3"),
		Name.get("sect4"),
		Name.get("sect5")
	};
	
	private static final Name[] NO_SECT_NAMES = new Name[0];
}
