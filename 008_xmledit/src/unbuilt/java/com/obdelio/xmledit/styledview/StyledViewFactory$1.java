package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.SimpleExprContext;
import com.obdelio.xmledit.xpath.StringVariant;
import com.obdelio.xmledit.xpath.Variant;

import java.net.URL;

/**
 * Expression context that resolves the variable styleSheetURL to the factory's style sheet URL as
 * a string, or to an empty string when the sheet has no URL; any other variable name yields null.
 */
class StyledViewFactory$1 extends SimpleExprContext {
    StyledViewFactory$1(StyledViewFactory factory) {
        this.factory = factory;
    }

    // Override SimpleExprContext
    //

    public Variant getVariableValue(
        com.obdelio.xmledit.xmlutil.Name qname, XNode context)
        throws EvalException {
        // The name is compared by reference with the object Name.get returns.
        if (qname == Name.get("styleSheetURL")) {
            URL url = factory.styleSheet.getURL();
            String string = (url == null)? "" : url.toExternalForm();
            return new StringVariant(string);
        } else {
            return null;
        }
    }

    //---

    private final StyledViewFactory factory;
}
