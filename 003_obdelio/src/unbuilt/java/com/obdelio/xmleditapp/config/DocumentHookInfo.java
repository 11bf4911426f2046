/*
 * Keeps an ordered list of document hook entries, built from configuration elements and written
 * back to a configuration document. load sends each element to one of two readers. The generic
 * documentHook reader creates a hook from a class name, or removes an entry by name. The
 * schematron reader builds a SchematronHook from the location, namespaceAware and phase
 * attributes. An entry whose name matches an existing one replaces it in place, and
 * getDocumentHooks caches an array of the hooks that each change to the list discards.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;
import com.obdelio.xmleditapp.dochook.DocumentHook;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Information about DocumentHooks that need to be registered.
 */
public final class DocumentHookInfo extends Info
{
	/**
	 * Pairs an optional name with a hook; the name is the key used to replace or remove the entry
	 * when configuration is loaded again.
	 */
	public static class Entry
	{
		protected String name;
		protected DocumentHook documentHook;

		public Entry(String name, DocumentHook documentHook)
		{
			this.name = name;
			this.documentHook = documentHook;
		}

		public String getName()
		{
			return name;
		}

		public DocumentHook getDocumentHook()
		{
			return documentHook;
		}

		/**
		 * Named entries compare by name only, so two entries named "A" with different hooks are
		 * equal; if either name is null, only identity counts.
		 */
		public boolean equals(Object obj)
		{
			if(obj != null && (obj instanceof Entry)) {
				Entry other = (Entry) obj;
				if(name != null && other.name != null)
					return name.equals(other.name);
				else
					return (this == other);
			}
			return false;
		}

		/**
		 * Used by {@link DocumentHookInfo#save}
		 */
		public void save(Document doc)
		{
			// Appends a documentHook element with the optional name attribute and a class child
			// holding the hook's runtime class name, which loadDocumentHook reads back by
			// instantiating that class.
			Element e = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE,
				"documentHook"));
			doc.getRootElement().appendChild(e);

			if(name != null)
				e.putAttribute(Constants.NAME_ATTRIBUTE, name);

			Element e2 = new Element(Constants.CLASS_ELEMENT);
			e.appendChild(e2);
			e2.appendChild(new Text(documentHook.getClass().getName()));
		}
	}

	/**
	 * Entry for the Schematron hook; it always carries the fixed name SCHEMATRON_HOOK_NAME, so
	 * loading a second schematron element replaces the first instead of adding another.
	 */
	public final static class SchematronEntry extends Entry
	{
		public SchematronEntry(SchematronHook schematronHook)
		{
			super(SCHEMATRON_HOOK_NAME, schematronHook);
		}

		public void save(Document doc)
		{
			// A schematron element is written instead of documentHook, so load routes it back to
			// loadSchematron.
			Element e = new Element(Constants.SCHEMATRON_ELEMENT);
			doc.getRootElement().appendChild(e);

			SchematronHook shook = (SchematronHook) documentHook;
			e.putAttribute(Constants.LOCATION_ATTRIBUTE, 
				shook.schematronLocation.getSystemId());

			// namespaceAware is written only when false, matching the load default of true.
			if(shook.acceptUnknownPrefix) {
				e.putAttribute(Constants.NAMESPACE_AWARE_ATTRIBUTE, "false");
			}

			if(shook.phaseString != null) {
				e.putAttribute(Constants.PHASE_ATTRIBUTE, shook.phaseString);
				// evaluatePhase is written only together with a phase, and only when that phase
				// was parsed as an expression.
				if(shook.phaseExpr != null) {
					e.putAttribute(Constants.EVALUATE_PHASE_ATTRIBUTE, "true");
				}
			}
		}
	}

	public final static String SCHEMATRON_HOOK_NAME = "Schematron";
	
	/**
	 * Entry objects in load order; named entries have distinct names because putEntry replaces a
	 * match instead of adding.
	 */
	private ArrayList entryList = new ArrayList();
	/**
	 * Cache for getDocumentHooks; putEntry and removeEntry reset it to null so the next call
	 * rebuilds it.
	 */
	private DocumentHook[] documentHookList;

	public DocumentHookInfo()
	{
		this(null);
	}

	/**
	 * A null array leaves the list empty; the given entries are added as they are, without
	 * checking for duplicate names.
	 */
	public DocumentHookInfo(Entry[] entries)
	{
		if(entries != null) {
			for(int i = 0; i < entries.length; ++i)
				entryList.add(entries[i]);
		}
	}

	public DocumentHook[] getDocumentHooks()
	{
		// The array built here is returned to every caller until the list next changes.
		if(documentHookList == null) {
			final int n = entryList.size();
			documentHookList = new DocumentHook[n];
			int k = 0;
			for(int i = 0; i < n; ++i) {
				Entry entry = (Entry) entryList.get(i);
				DocumentHook hook = entry.documentHook;
				documentHookList[k++] = hook;
			}

			if(k != documentHookList.length) {
				// Actual number of entries is less than what was computed.
				DocumentHook[] l = new DocumentHook[k];
				System.arraycopy(documentHookList, 0, l, 0, k);
				documentHookList = l;
			}
		}

		return documentHookList;
	}

	public boolean load(Element e, PrefixToNamespace prefixToNamespace,
		ArrayList errors)
	{
		// Compared with == against the constant name, so any element that is not schematron is
		// read as a documentHook.
		if(e.getName() == Constants.SCHEMATRON_ELEMENT) {
			return loadSchematron(e, prefixToNamespace, errors);
		} else {
			// "documentHook"
			return loadDocumentHook(e, prefixToNamespace, errors);
		}
	}

	private boolean loadDocumentHook(Element e, 
		PrefixToNamespace prefixToNamespace, ArrayList errors)
	{
		String name = e.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
		// An attribute that is present but empty is rejected, whereas an absent one leaves the
		// entry unnamed.
		if(name != null && name.length() == 0) {
			LoadError.add(errors, e, "invalidAttribute", "name");
			return false;
		}

		String className = null;
		// Only the first child element is examined, and only if it is the class element; its text
		// is whitespace-collapsed, so a blank class counts as missing.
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

		DocumentHook hook;
		// Without a class the element is a removal request: <documentHook name="X"/> deletes entry
		// X, and does nothing if there is none; with neither a name nor a class it is an error.
		if(className == null) {			
			if(name == null) {
				LoadError.add(errors, e, "invalidElement", "documentHook");
				return false;
			}
			removeEntry(name);
			return true;
		} else {
			try {
				// The class is loaded and instantiated through its no-argument constructor; any
				// failure, including a class that is not a DocumentHook, is recorded as a load
				// error.
				Class clazz = Class.forName(className);
				hook = (DocumentHook) clazz.newInstance();
			} catch(Exception ex) {
				LoadError.add(errors, e, "invalidElement2", "documentHook", 
					MiscUtil.reason(ex));
				return false;
			}
		}

		// An unnamed hook is always appended; a named one replaces the existing entry of that
		// name.
		putEntry(new Entry(name, hook));
		return true;
	}

	private boolean loadSchematron(Element e, 
		PrefixToNamespace prefixToNamespace, ArrayList errors)
	{
		/// location (mandatory)

		Location schematronLocation = null;

		String u = e.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, null);
		if(u != null && u.length() > 0) {
			try {
				// A MalformedURLException leaves the location null, so it is reported the same way
				// as an absent attribute.
				schematronLocation = new Location(u, e.getLocation());
			} catch(MalformedURLException ex) {
			}
		}
		
		if(schematronLocation == null) {
			LoadError.add(errors, e, "missingOrInvalidAttribute", 
				"location");
			return false;
		}

		/// namespaceAware 

		boolean acceptUnknownPrefix = 
			!e.getBooleanAttribute(Constants.NAMESPACE_AWARE_ATTRIBUTE, true);

		/// phase (optional) and evaluatePhase flag (optional).

		String phaseString = null;
		StringExpr phaseExpr = null;

		// With evaluatePhase true, the phase is parsed as a string XPath expression using the
		// configuration prefixes; otherwise it must be an XML name, #ALL or #DEFAULT. Example:
		// phase="1abc" without evaluatePhase fails isName and is rejected.
		if(e.hasAttribute(Constants.PHASE_ATTRIBUTE)) {
			String s = e.getTokenAttribute(Constants.PHASE_ATTRIBUTE, null);
			if(s.length() > 0) {
				phaseString = s;
			}

			String reason = null;

			if(phaseString != null) {
				if(e.getBooleanAttribute(Constants.EVALUATE_PHASE_ATTRIBUTE, false)) {
					try {
						phaseExpr = ExprParser.parseStringExpr(phaseString, 
							prefixToNamespace, acceptUnknownPrefix);
					} catch(ParseException ex) {
						reason = MiscUtil.reason(ex);
						phaseString = null;
					}
				} else {
					if(!XMLUtil.isName(phaseString) && 
						!phaseString.equals("#ALL") && !phaseString.equals("#DEFAULT")) {
						reason = Msg.msg("invalidPhase", phaseString);
						phaseString = null;
					}
				}
			}

			// An invalid or empty phase is reported, but the hook is still registered without a
			// phase and the method returns true.
			if(phaseString == null) {
				if(reason == null)
					LoadError.add(errors, e, "invalidAttribute", 
						"phase");
				else
					LoadError.add(errors, e, "invalidAttribute2", 
						"phase", reason);
			}
		}

		SchematronHook hook = new SchematronHook(schematronLocation,
			acceptUnknownPrefix, phaseExpr, phaseString); 

		putEntry(new SchematronEntry(hook));
		return true;
	}

	private void removeEntry(String name)
	{
		// Only the first entry with this name is removed, and the cache is cleared; unknown names
		// are ignored.
		int i = indexOfEntry(name);

		if(i < 0)
			return;

		entryList.remove(i);
		documentHookList = null;
	}

	private int indexOfEntry(String name)
	{
		final int n = entryList.size();

		for(int i = 0; i < n; ++i) {
			Entry entry = (Entry) entryList.get(i);

			// name must not be null; entries with a null name never match.
			if(name.equals(entry.name)) {
				return i;
			}
		}

		return -1;
	}

	private void putEntry(Entry entry)
	{
		int i;
		if(entry.name != null && (i = indexOfEntry(entry.name)) >= 0) {
			entryList.set(i, entry);
		} else {
			entryList.add(entry);
		}
		documentHookList = null;
	}

	/**
	 * Returns false when there is nothing to write, otherwise each entry appends its own element
	 * to the document root in list order. The namespace map is not used.
	 */
	public boolean save(NamespaceToPrefixes prefixToNamespace, Document doc)
	{
		final int n = entryList.size();
		if(n == 0) {
			return false;
		}

		for(int i = 0; i < n; ++i) {
			Entry entry = (Entry) entryList.get(i);
			entry.save(doc);
		}
		return true;
	}
}
