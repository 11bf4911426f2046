/*
 * Holds one span specification as a table component: a span name, the names of its first and last
 * columns and their indexes, all set by the constructor and read back through getters.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.TableComponent;

class SpanSpec extends TableComponent
{
    protected String spanName;
    protected String startName;
    protected String lastName;
    
    protected int startIndex;
    protected int lastIndex;
    
    /**
     * The parent component and element go to TableComponent; the five span values are stored as
     * given, with no lookup or range check here.
     */
    public SpanSpec(TableComponent parentComponent, Element element,
        String spanName, String startName, String lastName,
        int startIndex, int lastIndex)
    {
        super(parentComponent, element);

        this.spanName = spanName;
        this.startName = startName;
        this.lastName = lastName;
        this.startIndex = startIndex;
        this.lastIndex = lastIndex;
    }

    public String getName()
    {
        return spanName;
    }
    
    public String getStartName()
    {
        return startName;
    }

    public String getLastName()
    {
        return lastName;
    }
    
    public int getStartIndex()
    {
        return startIndex;
    }
    
    public int getLastIndex()
    {
        return lastIndex;
    }
}
