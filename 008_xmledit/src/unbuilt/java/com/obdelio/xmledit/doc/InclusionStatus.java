package com.obdelio.xmledit.doc;

/**
 * <p>
 * Describes how an inclusion is handled by an
 * {@link com.obdelio.xmledit.doc.Document}.
 */
public final class InclusionStatus
{
    /**
     * Reason why this inclusion should not be managed by a {@link
     * com.obdelio.xmledit.doc.Document}.
     * 
     * <p>
     * Null or empty string if this inclusion should be managed by a
     * Document.
     */
    public String notManaged;

    /**
     * Explanation about <i>how</i> this inclusion is managed by a
     * {@link com.obdelio.xmledit.doc.Document}.
     * 
     * <p>
     * Null or empty string if this inclusion is not managed by a
     * Document.
     */
    public String managed;

    /**
     * Null fields print as empty, so null and "" give the same text.
     */
    public String toString()
    {
	StringBuffer sb = new StringBuffer();

	sb.append(InclusionStatus.class.getName());

	sb.append("[notManaged='");
	// Null and empty are treated alike by the field contracts.
	if (notManaged != null) {
	    sb.append(notManaged);
	}
	
	sb.append("', managed='");
	if (managed != null) {
	    sb.append(managed);
	}

	sb.append("']");

	return sb.toString();
    }
}
