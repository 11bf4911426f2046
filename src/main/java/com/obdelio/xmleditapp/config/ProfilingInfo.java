/*
 * Holds a class name that is read from and written to a profiling configuration element whose
 * content is a single class child. load accepts the name only from the first child element, and
 * only if that child is a class element with non-blank text. save writes nothing while the name is
 * null.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

public final class ProfilingInfo extends Info
{
	public ProfilingInfo()
	{
		this(null);
	}

	public ProfilingInfo(String className)
	{
		this.className = className;
	}

	public ProfilingInfo copy()
	{
		return new ProfilingInfo(className);
	}

	public String getClassName()
	{
		return className;
	}

	public boolean load(Element elem, LoadContext context, List<LoadError> errors)
	{
		String className = null;

		// Only the first child element is examined, so a class element in any later position is
		// not found.
		Element elem2 = elem.getChildElement(0);
		if (elem2 != null && elem2.getName() == CLASS_ELEMENT) {
			className = elem2.getText();
			if (className != null) {
				className = className.trim();
				// Whitespace-only text counts as missing and reports the missingChild error.
				if (className.length() == 0) {
					className = null;
				}
			}
		}

		if (className == null) {
			LoadError.add(errors, elem, "missingChild", "class");
			return false;
		}

		this.className = className;
		return true;
	}

	public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
	{
		if (className == null) {
			return false;
		}

		Element elem = new Element(Name.get(Namespace.CONFIGURATION, "profiling"));
		parent.appendChild(elem);

		Element elem2 = new Element(CLASS_ELEMENT);
		elem.appendChild(elem2);

		Text text = new Text(className);
		elem2.appendChild(text);

		return true;
	}

	private String className;
}
