/*
 * Maintains an ordered, named list of inclusion processors read from inclusionProcessor elements
 * and written back to a configuration document. The default list holds the shared XInclude entry.
 * load either creates a processor from a class name, or removes an entry by name when no class is
 * given, and a new entry replaces any entry of the same name in place. getInclusionProcessors
 * caches an array that each change to the list discards. The static overload falls back to
 * XIncludeProcessor.AS_LIST when the configuration holds no such info.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.edit.InclusionProcessor;
import com.obdelio.xmledit.edit.XIncludeProcessor;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;

/**
 * Information about InclusionProcessors that need to be registered. 
 */
public final class InclusionProcessorInfo extends Info
{
	public final static class Entry
	{
		private String name;
		private InclusionProcessor inclusionProcessor;

		public Entry(String name, InclusionProcessor inclusionProcessor)
		{
			this.name = name;
			this.inclusionProcessor = inclusionProcessor;
		}

		public String getName()
		{
			return name;
		}

		public InclusionProcessor getInclusionProcessor()
		{
			return inclusionProcessor;
		}

		public boolean equals(Object obj)
		{
			// Named entries compare by name only; if either name is null, only identity counts.
			if(obj != null && (obj instanceof Entry)) {
				Entry other = (Entry) obj;
				if(name != null && other.name != null)
					return name.equals(other.name);
				else
					return (this == other);
			}
			return false;
		}
	}

	/**
	 * save compares against this exact object by identity to recognise an untouched default
	 * XInclude entry.
	 */
	public final static Entry[] DEFAULT_ENTRIES =
	{
		new Entry("XInclude", XIncludeProcessor.INSTANCE)
	};
	
	private ArrayList entryList = new ArrayList();
	/**
	 * Cache for getInclusionProcessors, cleared by putEntry and removeEntry.
	 */
	private InclusionProcessor[] inclusionProcessors;

	public InclusionProcessorInfo()
	{
		// Starts from the default XInclude entry, so a loaded configuration adds to it or removes
		// it.
		this(DEFAULT_ENTRIES);
	}

	public InclusionProcessorInfo(Entry[] entries)
	{
		if(entries != null) {
			for(int i = 0; i < entries.length; ++i)
				entryList.add(entries[i]);
		}
	}

	public InclusionProcessor[] getInclusionProcessors()
	{
		if(inclusionProcessors == null) {
			final int n = entryList.size();
			inclusionProcessors = new InclusionProcessor[n];
			for(int i = 0; i < n; ++i) {
				Entry entry = (Entry) entryList.get(i);
				inclusionProcessors[i] = entry.inclusionProcessor;
			}
		}

		return inclusionProcessors;
	}

	public static InclusionProcessor[] getInclusionProcessors(Configuration config)
	{
		// Looks up the info stored under the key "inclusionProcessor"; a configuration without it
		// yields the XInclude-only list.
		InclusionProcessorInfo inclusionProcessorInfo = (InclusionProcessorInfo) 
			config.get("inclusionProcessor");

		InclusionProcessor[] inclusionProcessors;
		if(inclusionProcessorInfo == null) {
			inclusionProcessors = XIncludeProcessor.AS_LIST;
		} else {
			inclusionProcessors = inclusionProcessorInfo.getInclusionProcessors();
		}

		return inclusionProcessors;
	}

	public boolean load(Element e, PrefixToNamespace prefixToNamespace, 
		ArrayList errors)
	{
		String name = e.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
		if(name != null && name.length() == 0) {
			LoadError.add(errors, e, "invalidAttribute", "name");
			return false;
		}

		String className = null;
		// Only the first child element is read, and only if it is the class element; its text is
		// whitespace-collapsed, so a blank class counts as missing.
		Element classElement = e.getChildElement(0);
		if(classElement != null && (classElement.getName() == Constants.CLASS_ELEMENT)) {
			className = classElement.getText();
			if(className != null) {
				// Was className all blanks?
				className = XMLUtil.collapseWhiteSpace(className);
				if(className.length() == 0) {
					className = null;
				}
			}
		}

		InclusionProcessor inclusionProcessor;
		// No class means removal: <inclusionProcessor name="XInclude"/> removes the default
		// XInclude entry, and having neither a name nor a class is an error.
		if(className == null) {			
			if(name == null) {
				LoadError.add(errors, e, "invalidElement", "inclusionProcessor");
				return false;
			}
			removeEntry(name);
			return true;
		} else {
			try {
				Class clazz = Class.forName(className);
				inclusionProcessor = (InclusionProcessor) clazz.newInstance();
			} catch(Exception ex) {
				LoadError.add(errors, e, "invalidElement2", "inclusionProcessor", 
					MiscUtil.reason(ex));
				return false;
			}
		}

		// The processor receives the declaring element's location before it is stored.
		inclusionProcessor.setConfigurationURL(e.getLocation());
		putEntry(name, inclusionProcessor);
		return true;
	}

	private void removeEntry(String name)
	{
		int i = indexOfEntry(name);

		if(i < 0)
			return;

		entryList.remove(i);
		inclusionProcessors = null;
	}

	private int indexOfEntry(String name)
	{
		final int n = entryList.size();

		for(int i = 0; i < n; ++i) {
			Entry entry = (Entry) entryList.get(i);

			if(name.equals(entry.name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A matching entry is replaced by a new Entry, keeping its name and position.
	 */
	private void putEntry(String name, InclusionProcessor inclusionProcessor)
	{
		int i;
		// Replacing the default XInclude entry stores a new Entry object, so save no longer treats
		// it as the default.
		if(name != null && (i = indexOfEntry(name)) >= 0) {
			entryList.set(i, new Entry(name, inclusionProcessor));
		} else {
			entryList.add(new Entry(name, inclusionProcessor));
		}
		inclusionProcessors = null;
	}

	/**
	 * Writes elements that reproduce this list when loaded over the defaults. If the first entry
	 * is still the default object, nothing is written for it; otherwise an empty XInclude element
	 * is written first, which removes the default on load. Example: [default XInclude, Foo] saves
	 * only Foo, while [Foo] saves an empty XInclude element and then Foo.
	 */
	public boolean save(NamespaceToPrefixes prefixToNamespace, Document doc)
	{
		final int n = entryList.size();
		if(n == 0)
			return false;

		Element root = doc.getRootElement();

		for(int i = 0; i < n; ++i) {
			Entry entry = (Entry) entryList.get(i);

			if(i == 0) {
				if(entry == DEFAULT_ENTRIES[0])
					continue; // skip XInclude element

				// create an empty <inclusionProcessor name="XInclude"> element
				root.appendChild(inclusionProcessorElement(DEFAULT_ENTRIES[0].name, 
					null));
			}

			root.appendChild(inclusionProcessorElement(entry.name, 
				entry.inclusionProcessor));
		}

		return true;
	}
	
	private final static Element inclusionProcessorElement(String name, 
		InclusionProcessor inclusionProcessor)
	{
		// A null processor gives an element with only the name, which load treats as a removal.
		Element e = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE,
			"inclusionProcessor"));
		
		if(name != null)
			e.putAttribute(Constants.NAME_ATTRIBUTE, name);

		if(inclusionProcessor != null) {
			Element e2 = new Element(Constants.CLASS_ELEMENT);
			e.appendChild(e2);
			e2.appendChild(new Text(inclusionProcessor.getClass().getName()));
		}

		return e;
	}
}
