/*
 * Builds the XPath system-property() call. It parses its string argument as a qualified name using
 * the context node's prefixes. Unprefixed names are looked up as JVM system properties. Names in
 * the XSLT namespace map to fixed vendor, product and version strings, the product version coming
 * from Product. Any other namespace, unknown name or unparseable string gives the empty string.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.product.Product;

/**
 * Implementation of XPath function "system-property".
 * See Function for details.
 */
class SystemPropertyFunction extends Function1
{
    private static String productName;

    public SystemPropertyFunction() {
    }

    @Override
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg) 
        throws ParseException
    {
        final ConvertibleStringExpr se = arg.makeStringExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                String property = ((StringExpr)se).eval(
                    context, exprContext);
                // A string that does not parse as a name yields "" instead of an error.
                Name name = Name.parse(
                    property, true, context.namespacePrefixMap());
                if (name == null) {
                    return "";
                }

                String value = null;
                Namespace namespace = name.namespace;
                String n = name.localPart;

                // With no namespace, the local part is read with System.getProperty, and a missing
                // property becomes "".
                if (namespace == Namespace.NONE) {
                    value = System.getProperty(n);
                } else if (namespace == Namespace.XSLT) {
                    if ("vendor".equals(n)) {
                        value = "Example Vendor";
                    } else if ("vendor-url".equals(n)) {
                        value = "http://www.vendor.example/";
                    } else if ("product-name".equals(n)) {
                        value = "Example Product";
                    } else if ("product-version".equals(n)) {
                        value = Product.getVersionString();
                    } else if ("version".equals(n)) {
                        value = "1.0";
                    }
                }
                // An XSLT-namespace name not listed above, or a name in any other namespace,
                // leaves value null and returns "".
                return value != null ? value : "";
            }
        };
    }
}

/*
  <xsl:value-of select="system-property('xsl:version')"/>
 */
