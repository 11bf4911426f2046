/*
 * Maps each namespace to one schema description, a RelaxngInfo, SchemaInfo or DtdInfo, read from
 * validate elements, and writes the mapping back out. load reads the namespace attribute and the
 * first child element, and a later element for the same Namespace key replaces the earlier
 * mapping. getNamespaces and getSubDocumentTypeSpecs share one lazily built pair of parallel
 * arrays sorted by namespace, so index i in one corresponds to index i in the other. load clears
 * both arrays so they are rebuilt on the next call.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// Validate info.
//
// <ca:validate namespace="NAMESPACE_URI">
//     schema or DTD or Relax NG schema
// </ca:validate>
//
public final class ValidateInfo extends Info
{
	/**
	 * IdentityHashMap compares keys by reference, so two distinct Namespace objects with the same
	 * URI would be separate keys.
	 */
	private IdentityHashMap<Namespace, Info> nsToInfo;
	/**
	 * Both arrays are built together by compile. Null means they must be rebuilt.
	 */
	private Namespace[] namespaces;
	private SubDocumentTypeSpec[] subDocumentTypeSpecs;

	public static final Name DTD_ELEMENT = Name.get(Namespace.CONFIGURATION, "dtd");
	public static final Name SCHEMA_ELEMENT = Name.get(Namespace.CONFIGURATION, "schema");
	public static final Name RELAXNG_ELEMENT = Name.get(Namespace.CONFIGURATION, "relaxng");
	public static final Name NAMESPACE_ATTRIBUTE = Name.get(Namespace.NONE, "namespace");

	public ValidateInfo()
	{
		this(null, null);
	}

	/**
	 * The two arrays must be parallel and of equal length. Each info must be non-null and one of
	 * the three supported types, or an IllegalArgumentException names the bad argument. When a
	 * namespace repeats, the later info wins, and a null namespaces array ignores info entirely.
	 */
	public ValidateInfo(Namespace[] namespaces, Info[] info)
	{
		nsToInfo = new IdentityHashMap<Namespace, Info>();

		if (namespaces != null)
		{
			int n = namespaces.length;
			if (info == null || info.length != n)
			{
				throw new IllegalArgumentException("info");
			}

			for (int i = 0; i < n; i++)
			{
				Info inf = info[i];

				if (inf == null ||
				    (!(inf instanceof RelaxngInfo) &&
				     !(inf instanceof SchemaInfo) &&
				     !(inf instanceof DtdInfo)))
				{
					throw new IllegalArgumentException("info[" + i + "]");
				}
				
				nsToInfo.put(namespaces[i], inf);
			}				
		}

		this.namespaces = null;
		this.subDocumentTypeSpecs = null;
	}

	/**
	 * Shallow: the copy shares Info objects with this one and rebuilds its own cached arrays on
	 * demand.
	 */
	public ValidateInfo copy()
	{
		ValidateInfo vi = new ValidateInfo();

		for (Map.Entry<Namespace, Info> e : nsToInfo.entrySet())
		{
			vi.nsToInfo.put(e.getKey(), e.getValue());
		}

		return vi;
	}

	public Namespace[] getNamespaces()
	{
		if (namespaces == null)
		{
			compile();
		}

		return namespaces;
	}

	public SubDocumentTypeSpec[] getSubDocumentTypeSpecs()
	{
		if (subDocumentTypeSpecs == null)
		{
			compile();
		}

		return subDocumentTypeSpecs;
	}

	/**
	 * Fills both arrays in one pass from the sorted entries, so either getter makes both
	 * available.
	 */
	private void compile()
	{
		Map.Entry<Namespace, Info>[] info = getEntries();

		int n = info.length;
		namespaces = new Namespace[n];
		subDocumentTypeSpecs = new SubDocumentTypeSpec[n];

		for (int i = 0; i < n; i++)
		{
			Map.Entry<Namespace, Info> e = info[i];
			namespaces[i] = e.getKey();

			SubDocumentTypeSpec dts = null;
			Info inf = e.getValue();

			if (inf instanceof RelaxngInfo)
			{
				RelaxngInfo ri = (RelaxngInfo) inf;
				dts = new SubDocumentTypeSpec(ri.getLocation().url, ri.isCompactSyntax(), ri.getEncoding());
			}
			else if (inf instanceof SchemaInfo)
			{
				SchemaInfo si = (SchemaInfo) inf;
				dts = new SubDocumentTypeSpec(si.getLocations());
			}
			else if (inf instanceof DtdInfo)
			{
				DtdInfo di = (DtdInfo) inf;
				dts = new SubDocumentTypeSpec(di.getPublicId(), di.getSystemId().url);
			}

			subDocumentTypeSpecs[i] = dts;
		}
	}

	/**
	 * Sorting by Namespace.compareTo gives a stable order that does not depend on the identity
	 * map's iteration order. compile and save both rely on this order.
	 */
	private Map.Entry<Namespace, Info>[] getEntries()
	{
		Map.Entry<Namespace, Info>[] entries = new Map.Entry[nsToInfo.size()];
		nsToInfo.entrySet().toArray(entries);

		if (entries.length > 1)
		{
			// Sort by namespace.
			Arrays.sort(entries, new Comparator<Map.Entry<Namespace, Info>>()
			{
				public int compare(Map.Entry<Namespace, Info> o1, Map.Entry<Namespace, Info> o2)
				{
					return o1.getKey().compareTo(o2.getKey());
				}
			});
		}

		return entries;
	}

	/**
	 * Requires a namespace attribute and a first child element that is relaxng, schema or dtd. If
	 * the nested load fails, this method returns false at once without recording its own error.
	 */
	public boolean load(Element element, LoadContext context, List<LoadError> loadErrors)
	{
		String uri = element.getAnyURIAttribute(NAMESPACE_ATTRIBUTE, null);

		// The URI is trimmed only to detect a blank value; it is used as is.

		if (uri == null || uri.trim().length() == 0)
		{
			LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "namespace");
			return false;
		}

		Info info = null;

		Element e = element.getChildElement(0);
		
		if (e != null)
		{
			Name name = e.getName();

			if (name == RELAXNG_ELEMENT)
			{
				RelaxngInfo ri = new RelaxngInfo();
				if (!ri.load(e, context, loadErrors))
				{
					return false;
				}
				info = ri;
			}
			else if (name == SCHEMA_ELEMENT)
			{
				SchemaInfo si = new SchemaInfo();
				if (!si.load(e, context, loadErrors))
				{
					return false;
				}
				info = si;
			}
			else if (name == DTD_ELEMENT)
			{
				DtdInfo di = new DtdInfo();
				if (!di.load(e, context, loadErrors))
				{
					return false;
				}
				info = di;
			}
		}
		
		// Covers an absent first child and a first child with any other name.
		if (info == null)
		{
			LoadError.add(loadErrors, element, "invalidElement", "validate");
			return false;
		}

		nsToInfo.put(Namespace.get(uri), info);
		namespaces = null;
		subDocumentTypeSpecs = null;

		return true;
	}

	/**
	 * Writes nothing and returns false when empty. Otherwise it writes one validate element per
	 * namespace, in sorted order, with the namespace URI attribute, and each info saves itself
	 * into that element.
	 */
	public boolean save(NamespaceToPrefixes namespaceToPrefixes, Element element)
	{
		if (nsToInfo.size() == 0)
		{
			return false;
		}

		Map.Entry<Namespace, Info>[] info = getEntries();

		for (int i = 0; i < info.length; i++)
		{
			Map.Entry<Namespace, Info> e = info[i];

			Element ve = new Element(Name.get(Namespace.CONFIGURATION, "validate"));
			element.appendChild(ve);

			Namespace ns = e.getKey();
			ve.putAttribute(NAMESPACE_ATTRIBUTE, ns.uri);

			Info inf = e.getValue();

			if (inf instanceof RelaxngInfo)
			{
				RelaxngInfo ri = (RelaxngInfo) inf;
				ri.save(namespaceToPrefixes, ve);
			}
			else if (inf instanceof SchemaInfo)
			{
				SchemaInfo si = (SchemaInfo) inf;
				si.save(namespaceToPrefixes, ve);
			}
			else if (inf instanceof DtdInfo)
			{
				DtdInfo di = (DtdInfo) inf;
				di.save(namespaceToPrefixes, ve);
			}
		}

		return true;
	}
}
