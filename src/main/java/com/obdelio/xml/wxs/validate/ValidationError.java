package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;

/**
 * A validation error is a diagnostic that results from a validation process.
 * A validation error is sometimes called a (validation) constraint violation.
 */
public class ValidationError implements Diagnostic
{
    /**
     * The diagnosed element.
     */
    public Element element;

    /**
     * Short "W3C schema" code identifying the corresponding validation 
     * constraint (e.g., "cvc-attribute.3"). If a validation error is not
     * a violation of the formal W3C Schema rules, this attribute is null.
     */
    public String constraint;

    /**
     * Human-readable message describing this error.
     */
    public String message;

    /**
     * Identifies the kind of error for the tools which handle it (e.g.
     * Diagnostic.DUPLICATE_ID). May be null.
     */
    public String detailId;

    /**
     * The values detailing the error, which depend on detailId. May be null.
     */
    public Object[] detailValues;

    //

    /**
     * Constructs a validation error.
     */
    public ValidationError()
    {
    }

    /**
     * Constructs a validation error.
     */
    public ValidationError(Element element, String constraint, String message)
    {
	this.element = element;
	this.constraint = constraint;
	this.message = message;
    }

    //

    public Element getDiagnosedElement()
    {
	return element;
    }

    public String getDiagnosticMessage()
    {
	// For example "bad value [cvc-type.3.1.3]". Without a constraint the message is returned bare.
	if (constraint != null) {
	    StringBuffer strbuf = new StringBuffer();
	    strbuf.append(message);
	    strbuf.append(" [");
	    strbuf.append(constraint);
	    strbuf.append(']');
	    return strbuf.toString();
	} else {
	    return message;
	}
    }

    public Severity getDiagnosticSeverity()
    {
	// Errors without a constraint, and any unlisted constraint, are structure errors.
	// Identity-related ones are invalid references, and the listed data and attribute ones are
	// invalid data.
	if (constraint == null) {
	    return Severity.INVALID_STRUCTURE;
	} else {
	    if (constraint.startsWith("cvc-id") ||
		constraint.startsWith("cvc-identity-constraint")) {
		return Severity.INVALID_REFERENCE;
	    } else if (constraint.equals("cvc-type.3.1.3") ||
		       constraint.equals("cvc-elt.5.2.2.2") ||
		       constraint.equals("cvc-complex-type.2.2") ||
		       constraint.startsWith("cvc-attribute")) {
		return Severity.INVALID_DATA;
	    } else {
		return Severity.INVALID_STRUCTURE;
	    }
	}
    }

    public String getDiagnosticDetailId()
    {
	return detailId;
    }

    public Object[] getDiagnosticDetailValues()
    {
	return detailValues;
    }
}
