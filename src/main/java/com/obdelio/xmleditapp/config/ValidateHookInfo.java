/*
 * Keeps an ordered list of validate hook entries read from configuration elements and writes them
 * back out. load dispatches on the element name: a schematron element becomes a SchematronEntry
 * wrapping a SchematronHook, and any other element is read as an optional name plus a class
 * instance. A named entry replaces an earlier entry with the same name and keeps its position,
 * while unnamed entries are always appended. getValidateHooks caches an array of the hooks, and
 * removeEntry and putEntry clear that cache so the next call rebuilds it.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

// ValidateHook info.
//
// <vh:validateHook name="NAME">
//     validate hook
// </vh:validateHook>
//
// Special validate hook:
//
// <vh:schematron> 
//     location="file.sch" phase="PHASE"
// </vh:schematron>
//
public final class ValidateHookInfo extends Info
{
	/**
	 * Pairs an optional name with a hook. The name is the key that putEntry and removeEntry use to
	 * find an earlier entry.
	 */
	public static class Entry
	{
		public final String name; // can be null
		public final ValidateHook validateHook;

		public Entry(String name, ValidateHook validateHook)
		{
			this.name = name;
			this.validateHook = validateHook;
		}

		/**
		 * Named entries are equal when their names match. If either entry is unnamed, only the
		 * same object counts as equal, so two unnamed entries never match.
		 */
		public boolean equals(Object object)
		{
			if (object == null || !(object instanceof Entry))
			{
				return false;
			}

			Entry entry = (Entry) object;

			if (this.name == null || entry.name == null)
			{
				return this == entry;
			}

			return this.name.equals(entry.name);
		}

		/**
		 * Appends a validateHook child to element. The name attribute is written only for named
		 * entries, and the hook instance is serialized inside that child by InfoUtil.saveInstance.
		 */
		public void save(Element element)
		{
			Element e = new Element(
				Name.get(Namespace.CONFIGURATION, "validateHook"));
			element.appendChild(e);

			if (name != null)
			{
				e.putAttribute(Constants.NAME_ATTRIBUTE, name);
			}

			InfoUtil.saveInstance(validateHook, e);
		}
	}

	/**
	 * The fixed name "Schematron" means that loading a second schematron element replaces the
	 * first through putEntry instead of adding another entry.
	 */
	public static final class SchematronEntry extends Entry
	{
		public SchematronEntry(SchematronHook validateHook)
		{
			super("Schematron", validateHook);
		}

		/**
		 * Writes the form that loadSchematron reads. The phase attribute is written only when a
		 * phase string is set, and evaluatePhase="true" is added only when that phase was parsed
		 * as an expression.
		 */
		public void save(Element element)
		{
			Element e = new Element(SCHEMATRON_ELEMENT);
			element.appendChild(e);

			// This cast holds because the constructor accepts only a SchematronHook.
			SchematronHook sh = (SchematronHook) validateHook;
			e.putAttribute(Constants.LOCATION_ATTRIBUTE, sh.schematronLocation.systemId);

			if (sh.phaseString != null)
			{
				e.putAttribute(PHASE_ATTRIBUTE, sh.phaseString);

				if (sh.phaseExpr != null)
				{
					e.putAttribute(EVALUATE_PHASE_ATTRIBUTE, "true");
				}
			}
		}
	}

	/**
	 * This is the same string that SchematronEntry passes as its entry name.
	 */
	public static final String SCHEMATRON_HOOK_NAME = "Schematron";

	private ArrayList<Entry> entryList;
	/**
	 * Lazily built from entryList. Null means it must be rebuilt.
	 */
	private ValidateHook[] validateHookList;

	public static final Name SCHEMATRON_ELEMENT = Name.get(Namespace.CONFIGURATION, "schematron");
	public static final Name PHASE_ATTRIBUTE = Name.get(Namespace.NONE, "phase");
	public static final Name EVALUATE_PHASE_ATTRIBUTE = Name.get(Namespace.NONE, "evaluatePhase");

	public ValidateHookInfo()
	{
		this(null);
	}

	/**
	 * Copies the array's elements into a new list, so the Entry objects themselves are shared. A
	 * null array gives an empty list.
	 */
	public ValidateHookInfo(Entry[] entries)
	{
		entryList = new ArrayList<Entry>();

		if (entries != null)
		{
			for (int i = 0; i < entries.length; i++)
			{
				entryList.add(entries[i]);
			}
		}
	}

	/**
	 * Shallow: the copy shares Entry objects with this info but starts with no cached hook array.
	 */
	public ValidateHookInfo copy()
	{
		return new ValidateHookInfo(getEntries());
	}

	public Entry[] getEntries()
	{
		Entry[] entries = new Entry[entryList.size()];
		entryList.toArray(entries);
		return entries;
	}

	/**
	 * Built in list order on the first call after a change. Until the next change, every caller
	 * receives the same array instance.
	 */
	public ValidateHook[] getValidateHooks()
	{
		if (validateHookList == null)
		{
			int n = entryList.size();
			validateHookList = new ValidateHook[n];
			
			ValidateHook validateHook;
			int j = 0;

			for (int i = 0; i < n; i++)
			{
				validateHook = entryList.get(i).validateHook;
				validateHookList[j ++] = validateHook;
			}

			if (j != validateHookList.length)
			{
				ValidateHook[] vh = new ValidateHook[j];
				System.arraycopy(validateHookList, 0, vh, 0, j);
				validateHookList = vh;
			}
		}
		
		return validateHookList;
	}

	/**
	 * The element name is compared by reference against SCHEMATRON_ELEMENT.
	 */
	public boolean load(Element element, LoadContext context, List<LoadError> loadErrors)
	{
		if (element.getName() == SCHEMATRON_ELEMENT)
		{
			return loadSchematron(element, context, loadErrors);
		}
		else
		{
			return loadValidateHook(element, context, loadErrors);
		}
	}

	/**
	 * Reads an optional name and the first child element. When that child is a class element, it
	 * is parsed as a ValidateHook instance, and a failed parse returns false.
	 */
	private boolean loadValidateHook(Element element, LoadContext context, List<LoadError> loadErrors)
	{
		String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

		// The name is optional, but if specified it must not be empty.

		if (name != null && name.length() == 0)
		{
			LoadError.add(loadErrors, element, "invalidAttribute", "name");
			return false;
		}

		ValidateHook validateHook = null;

		// Only the first child element is examined, and any later children are ignored.
		Element e = element.getChildElement(0);
		
		if (e != null && 
		    e.getName() == CLASS_ELEMENT)
		{
			validateHook = (ValidateHook)
				InfoUtil.parseInstance(e, true, false, null, ValidateHook.class, loadErrors);
			if (validateHook == null)
			{
				return false;
			}
		}
		
		// Without a hook, an unnamed element is an error. A named element removes any entry with
		// that name and succeeds even when no such entry exists.
		if (validateHook == null)
		{
			if (name == null)
			{
				LoadError.add(loadErrors, element, "invalidElement", "validateHook");
				return false;
			}
			else
			{
				removeEntry(name);
				return true;
			}
		}
		else
		{
			Entry entry = new Entry(name, validateHook);
			putEntry(entry);

			return true;
		}
	}

	/**
	 * The location is required and is resolved against the element's base URL. A
	 * MalformedURLException leaves location null, so it is reported the same way as a missing
	 * attribute.
	 */
	private boolean loadSchematron(Element element, LoadContext context, List<LoadError> loadErrors)
	{
		Location location = null;
		String s = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

		if (s != null && s.length() > 0)
		{
			try
			{
				location = new Location(s, element.getBaseURL());
			}
			catch (MalformedURLException ex)
			{}
		}

		if (location == null)
		{
			LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "location");
			return false;
		}

		// Phase is optional.

		String phaseString = null;
		StringExpr phaseExpr = null;

		// For example, phase="1abc" without evaluatePhase fails XMLText.isName and is neither #ALL
		// nor #DEFAULT, so an invalidPhase error is recorded. The hook is still created without a
		// phase, and the method returns true.
		if (element.hasAttribute(PHASE_ATTRIBUTE))
		{
			phaseString = element.getTokenAttribute(PHASE_ATTRIBUTE, null);
			if (phaseString.length() == 0)
			{
				phaseString = null;
			}

			String msg = null;

			if (phaseString != null)
			{
				boolean evaluate = 
					element.getBooleanAttribute(EVALUATE_PHASE_ATTRIBUTE, false);

				if (evaluate)
				{
					try
					{
						// When evaluatePhase is true, the phase is parsed as a string expression.
						// On a ParseException, the reason becomes the error message and the phase
						// is dropped.
						phaseExpr = ExprParser.parseStringExpr(phaseString, element);
					}
					catch (ParseException ex)
					{
						msg = ThrowableUtil.reason(ex);
						phaseString = null;
					}
				}
				else if (!XMLText.isName(phaseString) &&
					 !phaseString.equals("#ALL") &&
					 !phaseString.equals("#DEFAULT"))
				{
					msg = Msg.msg("invalidPhase", phaseString);
					phaseString = null;
				}
			}

			// A message from parsing or name checking selects the invalidAttribute2 error, which
			// carries that detail. Otherwise the plain invalidAttribute error is used, for example
			// when the token value is empty.
			if (phaseString == null)
			{
				if (msg == null)
				{
					LoadError.add(loadErrors, element, "invalidAttribute", "phase");
				}
				else
				{
					LoadError.add(loadErrors, element, "invalidAttribute2", "phase", msg);
				}
			}
		}

		// Reached even after a phase error, so the entry is kept with a null phase.
		SchematronHook sh = new SchematronHook(location, phaseExpr, phaseString);
		SchematronEntry se = new SchematronEntry(sh);
		putEntry(se);

		return true;
	}

	/**
	 * Does nothing when no entry has that name. Otherwise it removes the entry and clears the hook
	 * cache.
	 */
	private void removeEntry(String name)
	{
		int i = indexOfEntry(name);
		if (i < 0)
		{
			return;
		}

		entryList.remove(i);
		validateHookList = null;
	}

	/**
	 * Returns the first entry whose name matches, or -1. Unnamed entries never match because
	 * name.equals(null) is false.
	 */
	private int indexOfEntry(String name)
	{
		int n = entryList.size();

		for (int i = 0; i < n; i++)
		{
			Entry entry = entryList.get(i);

			if (name.equals(entry.name))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * A named entry that already exists is replaced in place, which keeps its original position in
	 * the list. Anything else is appended, and both paths clear the hook cache.
	 */
	private void putEntry(Entry entry)
	{
		if (entry.name != null)
		{
			int i = indexOfEntry(entry.name);

			if (i >= 0)
			{
				entryList.set(i, entry);
				validateHookList = null;
				return;
			}
		}

		entryList.add(entry);
		validateHookList = null;
	}

	/**
	 * Writes nothing and returns false when the list is empty. Otherwise each entry appends its
	 * own child element, in list order.
	 */
	public boolean save(NamespaceToPrefixes namespaceToPrefixes, Element element)
	{
		if (entryList.size() == 0)
		{
			return false;
		}
		
		int n = entryList.size();
		
		for (int i = 0; i < n; i++)
		{ 
			Entry entry = entryList.get(i);
			entry.save(element);
		}
		
		return true;
	}
}
