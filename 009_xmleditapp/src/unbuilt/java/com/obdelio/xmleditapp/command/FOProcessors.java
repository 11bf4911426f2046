/*
 * Keeps a static registry of FO processors keyed by their lowercased name, so lookups ignore case,
 * and lists them sorted by name.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;

public final class FOProcessors
{
	public static void register(FOProcessor processor) {
		map.put(processor.getName().toLowerCase(), processor);
	}

	/**
	 * The name must not be null, and it is lowercased just as register does, so "FOP" and "fop"
	 * find the same processor.
	 */
	public static FOProcessor get(String name) {
		return (FOProcessor) map.get(name.toLowerCase());
	}

	public static FOProcessor[] getAll() {
		FOProcessor[] n = new FOProcessor[map.size()];
		map.copyElementsInto(n);

		if (n.length > 1)
			Arrays.sort(n, processorCompare);

		return n;
	}

	/*----------------------------------------------------------------------
	 | Variables
	 +---------------------------------------------------------------------*/

	private static LinearHashtable map = new LinearHashtable();

	private static class FOProcessorCompare implements Comparator
	{
		/**
		 * Compares the original, case-sensitive names, so in getAll "Zeta" sorts before "alpha"
		 * even though the lookup keys ignore case.
		 */
		public int compare(Object o1, Object o2) {
			return ((FOProcessor) o1).getName().compareTo(
				((FOProcessor) o2).getName());
		}
	}

	private static FOProcessorCompare processorCompare = 
		new FOProcessorCompare();
}
