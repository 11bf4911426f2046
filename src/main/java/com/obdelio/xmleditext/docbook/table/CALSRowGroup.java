/*
 * Row group for one table group that keeps its own column specs and, when it has none, resolves
 * column names through the enclosing body.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.RowGroup;

class CALSRowGroup extends RowGroup {
    public CALSRowGroup(CALSTableBody body, Element tableGroup) {
        super(body, tableGroup);
    }

    /**
     * May be set only once; a second call throws IllegalStateException. The lookups below
     * dereference colSpecs, so this must run before them.
     */
    public void initColSpecs(ColSpec[] colSpecs) {
        if (this.colSpecs != null) {
            throw new IllegalStateException();
        }

        this.colSpecs = colSpecs;
    }

    public ColSpec[] getColSpecs() {
        return colSpecs;
    }

    /**
     * Null or empty names match nothing; otherwise a linear scan returns the first spec with that
     * name.
     */
    public ColSpec getColSpec(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        for (int i = 0; i < colSpecs.length; ++i) {
            if (name.equals(colSpecs[i].getName())) {
                return colSpecs[i];
            }
        }

        return null;
    }

    public int getColSpecIndex(String name) {
        ColSpec colSpec = getColSpec(name);
        return (colSpec == null) ? -1 : colSpec.getIndex();
    }

    /**
     * Only an empty array, not null, triggers the fallback to the parent body. A name missing from
     * a non-empty local list gives null without asking the body.
     */
    public ColSpec lookupColSpec(String name) {
        if (colSpecs.length > 0) {
            return getColSpec(name);
        } else {
            CALSTableBody body = (CALSTableBody) parentComponent;
            return body.getColSpec(name);
        }
    }

    public int lookupColSpecIndex(String name) {
        ColSpec colSpec = lookupColSpec(name);
        return (colSpec == null) ? -1 : colSpec.getIndex();
    }

    protected ColSpec[] colSpecs;
}
