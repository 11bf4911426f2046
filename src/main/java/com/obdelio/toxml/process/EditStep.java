/*
 * A ProcessStep with a settable name whose subclasses change a parsed Document in edit, reporting
 * through the given Console.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

public abstract class EditStep extends ProcessStep
{
    protected EditStep()
    {
    }

    public void setName(String stepName)
    {
        this.stepName = stepName;
    }

    public String getName()
    {
        return stepName;
    }

    public abstract void edit(Document document,
                              Console console)
        throws Exception;

    protected String stepName;
}
