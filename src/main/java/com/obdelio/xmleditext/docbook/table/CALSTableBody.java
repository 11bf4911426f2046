/*
 * Table body that holds column and span specs, each set once, and looks them up by name; row
 * groups with no local column specs resolve names through it.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.TableBody;

class CALSTableBody extends TableBody {
    public CALSTableBody(Element tbody) {
        super(tbody);
    }

    /**
     * One-time setter; calling it again throws IllegalStateException. getColSpec dereferences the
     * array, so it needs this call first.
     */
    public void initColSpecs(ColSpec[] colSpecs) {
        if (this.colSpecs != null) {
            throw new IllegalStateException();
        }

        this.colSpecs = colSpecs;
    }

    /**
     * Same one-time rule as initColSpecs, and getSpanSpec needs this call first.
     */
    public void initSpanSpecs(SpanSpec[] spanSpecs) {
        if (this.spanSpecs != null) {
            throw new IllegalStateException();
        }

        this.spanSpecs = spanSpecs;
    }

    public ColSpec[] getColSpecs() {
        return colSpecs;
    }

    public SpanSpec[] getSpanSpecs() {
        return spanSpecs;
    }

    /**
     * Null or empty names return null. Among duplicate names, the first in array order wins.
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
     * Same matching as getColSpec, applied to the span specs.
     */
    public SpanSpec getSpanSpec(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        for (int i = 0; i < spanSpecs.length; ++i) {
            if (name.equals(spanSpecs[i].getName())) {
                return spanSpecs[i];
            }
        }

        return null;
    }

    protected ColSpec[] colSpecs;
    protected SpanSpec[] spanSpecs;
}
