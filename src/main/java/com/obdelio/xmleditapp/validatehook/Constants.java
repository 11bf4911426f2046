/*
 * Defines the qualified name validateHooks in the shared document-property namespace.
 */
package com.obdelio.xmleditapp.validatehook;

import com.obdelio.xml.name.Name;

public interface Constants {
    public static final Name VALIDATE_HOOKS_PROPERTY = 
        Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, 
        "validateHooks"
    );
}
