/*
 * Finds the processing instruction that names a RELAX NG schema before a document's root element
 * and reads its pseudo-attributes into the public fields of a RelaxngInfo. findPI locates the
 * instruction; parsePI then fills the info and reports whether a usable schema location came out.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.net.URL;

class RelaxngInfo implements RelaxngSyntax
{
    public static final String PI_TARGET = "xxe-relaxng-schema";

    public String name;
    public URL url;
    public int syntax;
    public String encoding;
    
    public static ProcessingInstruction findPI(Document doc)
    {
        // Only top-level nodes before the first element are examined: node type 4 ends the search,
        // and type 2 is checked for the target.
        for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling()) 
            {
                switch (node.getNodeType()) 
                    {
                    case 2: // Processing instruction.
                        {
                            ProcessingInstruction pi = (ProcessingInstruction) node;
                            if (PI_TARGET.equals(pi.getTarget()))
                                return pi;
                        }
                        break;
                        
                    case 4: // Element.
                        return null;
                    }
            }
            
        return null;
    }

    public static boolean parsePI(ProcessingInstruction pi, URL scannedURL, 
            RelaxngInfo info)
    {
        // All fields are cleared first, so a false return leaves only the values parsed before the
        // failure; syntax 0 equals RELAXNG_SYNTAX_UNKNOWN.
        info.name = null;
        info.url = null;
        info.syntax = 0;
        info.encoding = null;
        
        String[] pseudos = pi.getPseudoAttributes();
        
        // The array alternates names and values; names other than the four handled are ignored,
        // and any empty value rejects the whole instruction.
        for (int i = 0; i < pseudos.length; i += 2)
            {
                String name = pseudos[i];
                String value = pseudos[i+1].trim(); 
                if (value.length() == 0) 
                    return false;
                    
                if ("location".equals(name))
                    {
                        String unescaped = XMLUtil.unescapeXML(value);
                        // An unresolvable location leaves url null, which makes the method return
                        // false at the end.
                        try 
                            {
                                info.url = XMLCatalogs.resolveURI(unescaped, scannedURL);
                            } 
                        catch (MalformedURLException e) 
                            {
                                // Unable to resolve location.
                            }
                    }
                else if ("name".equals(name))
                    {
                        info.name = XMLUtil.unescapeXML(value);
                    }
                else if ("compactSyntax".equals(name))
                    {
                        // For example, location="s.rnc" compactSyntax="true" gives syntax
                        // RELAXNG_SYNTAX_COMPACT and returns true if s.rnc resolves; a value other
                        // than true or false returns false.
                        if ("true".equals(value))
                            info.syntax = RELAXNG_SYNTAX_COMPACT;
                        else if ("false".equals(value))
                            info.syntax = RELAXNG_SYNTAX_XML;
                        else
                            return false;
                    }
                else if ("encoding".equals(name))
                    {
                        info.encoding = XMLUtil.unescapeXML(value);
                    }
            }
            
        return info.url != null;
    }
}
