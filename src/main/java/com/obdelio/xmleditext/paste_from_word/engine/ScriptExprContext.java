/*
 * Adapts the base script expression context to HTML: only the no-namespace id attribute counts as
 * an ID, and whether one element may contain another is decided by HTMLElements.mayContain.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.toxml.process.HTMLElements;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

class ScriptExprContext extends com.obdelio.toxml.process.xpscript.ScriptExprContext {    
    public ScriptExprContext(Document doc) {
        super(doc);
    }
    
    private static final Name[] ID_ATTR_NAMES = new Name[] {
        Name.get(Namespace.NONE, "id")
    };
    
    protected Name[] getIdAttrNames() {
        return ID_ATTR_NAMES;
    }
    
    public boolean isChildElement(Name parentName, Name childName) {
        return HTMLElements.mayContain(parentName, childName);
    }
}
