/*
 * Growable list of validation errors that validators append to in order; getLast fetches the error
 * just added, and toArray copies out the filled part.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;

public final class ValidationErrors
{
    public static final ValidationError[]
	NO_ERRORS = new ValidationError[0];

    //

    private ValidationError[] list;
    private int size;

    public ValidationErrors()
    {
	list = new ValidationError[10];
	size = 0;
    }

    public ValidationError append(Element context, String constraint, 
				  String message)
    {
	ValidationError error = new ValidationError(context,
						    constraint, message);
	append(error);

	return error;
    }

    public void append(ValidationError error)
    {
	// Doubles capacity when full, e.g. the eleventh append grows the array from 10 to 20 slots.
	if (size + 1 > list.length) {
	    ValidationError[] list2 = new ValidationError[2 * list.length];

	    if (size > 0) {
		System.arraycopy(list, 0, list2, 0, size);
	    }

	    list = list2;
	}

	list[size++] = error;
    }

    public ValidationError getLast()
    {
	return (size > 0)? list[size - 1] : null;
    }

    public ValidationError[] toArray()
    {
	ValidationError[] array;

	if (size > 0) {
	    array = new ValidationError[size];
	    System.arraycopy(list, 0, array, 0, size);
	} else {
	    // Shared empty array returned when nothing was appended.
	    array = NO_ERRORS;
	}

	return array;
    }
}
