package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * Represents a problem reported for a DocumentType.
 */
public interface Diagnostic
{
	/**
	 * Identifiers which may be returned by getDiagnosticDetailId.
	 *
	 * @see Diagnostic#getDiagnosticDetailId
	 */	
	public static final String BROKEN_IDREF = "BROKEN_IDREF";
	
	/**
	 * Callers compare detail identifiers with ==, so getDiagnosticDetailId must return these
	 * constants themselves, not equal strings.
	 */
	public static final String BROKEN_LINK = "BROKEN_LINK";

	public static final String DUPLICATE_ID = "DUPLICATE_ID";

	public static final String DUPLICATE_ANCHOR = "DUPLICATE_ANCHOR";

	/**
	 * ORIGINAL_ID diagnostics are filtered together with DUPLICATE_ID ones by
	 * DiagnosticUtil.filterDuplicateIDs.
	 */
	public static final String ORIGINAL_ID = "ORIGINAL_ID";

	public static final String ORIGINAL_ANCHOR = "ORIGINAL_ANCHOR";

	/**
	 * The severity of an identified problem.
	 *
	 * @see Diagnostic#getDiagnosticSeverity
	 */
	public static enum Severity
	{
		NONE {
			public String toString() {
				// NONE is the only severity not shown through a localized message.
				return "???";
			}
		},
		SEMANTIC_WARNING {
			public String toString() {
				return Msg.msg("SEMANTIC_WARNING");
			}
		},
		SEMANTIC_ERROR {
			public String toString() {
				return Msg.msg("SEMANTIC_ERROR");
			}
		},
		INVALID_REFERENCE {
			public String toString() {
				return Msg.msg("INVALID_REFERENCE");
			}
		},
		INVALID_DATA {
			public String toString() {
				return Msg.msg("INVALID_DATA");
			}
		},
		INVALID_STRUCTURE {
			public String toString() {
				return Msg.msg("INVALID_STRUCTURE");
			}
		};
	
		private static int[] importances;
		public int getImportance()
		{
			if (importances == null) {
				// The table covers ordinals up to INVALID_STRUCTURE, so that constant must stay
				// last. By default importance equals ordinal, so declaration order is the ranking
				// and NONE (0) is lowest.
				Severity.importances = new int[INVALID_STRUCTURE.ordinal() + 1];
				for (int i = 0; i < importances.length; ++i) {
					importances[i] = i;
				}
				
				// The property is read only once, on first use. With it set, the importances
				// become [0, 2, 3, 1, 4, 5], so semantic errors and warnings outrank invalid
				// references.
				if (System.getProperty("XXE_SHOW_SEMANTIC_ERRORS") != null) {
					// Rotate the importances of semantic warnings, semantic
					// errors and invalid references.
					
					final int semWarningOrdinal = SEMANTIC_WARNING.ordinal();
					final int semErrorOrdinal = SEMANTIC_ERROR.ordinal();
					final int invRefOrdinal = INVALID_REFERENCE.ordinal();
					
					final int tmp = importances[semWarningOrdinal];
					importances[semWarningOrdinal] = importances[semErrorOrdinal];
					importances[semErrorOrdinal] = importances[invRefOrdinal];
					importances[invRefOrdinal] = tmp;
				}
			}
			
			return importances[ordinal()];
		}
	}
	
	/**
	 * Retrieves the element in the context of which the problem occurred.
	 *
	 * @return The element in the context of which this problem occurred.
	 */	
	public Element getDiagnosedElement();

	/**
 	 * Gets a message describing the problem detected.
	 *		
	 * @return A message describing the problem detected.
	 */
	public String getDiagnosticMessage();

	/**
	 * Retrieves a severity for a Diagnostic.
	 *
	 * @return The severity of a Diagnostic.
	 */		
	public Severity getDiagnosticSeverity();

	/**
	 * Retrieves an identifier for a Diagnostic, which may be used to
	 * display a more user-friendly message.
	 *
	 * @return An identifier which may be used to localize a diagnostic, 
	 * or null if none.
	 */	
	public String getDiagnosticDetailId();
    
	/**
	 * Returns values used for completing the identifier returned
	 * by getDiagnosticDetailId (see above).
	 *
	 * @return Returns values used for completing the identifier returned
	 * by getDiagnosticDetailId, or null if none.
	 */
	public Object[] getDiagnosticDetailValues();
}
