package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.styledview.StyledViewFactory;

/**
    Provides specialized support for DITA simpletables.

    <p>The first argument is parsed as a GenericTableSpec, which is then
    used to style the cells of simpletables (relative column widths and
    key column).
*/
public class SimpleTableSupport
{
    /**
     * args[0] holds the table spec. If it is missing or unparsable, the reason is printed to
     * stderr and no cell styles are registered, so simpletables show without relcolwidth or keycol
     * styling.
     */
    public SimpleTableSupport(String[] args, StyledViewFactory factory)
    {
        // First, find the relevant GenericTableSpec.

        GenericTableSpec tableSpec = null;

        if (args.length > 0)
            tableSpec = GenericTableSpec.parse(args[0]);

        if (tableSpec == null) {
            String error = GenericTableSpec.getLastParseError();

            // Covers the case where no parse error is recorded, as when args is empty.
            if (error == null)
                error = "@extension com.obdelio.xmleditext.dita.SimpleTableSupport must be passed a property name";

            System.err.println("Cannot properly style simpletables: " + error);
        } else {
            factory.addIntrinsicStyleSpecs(
                new SimpleCellStyleSpecs(tableSpec, factory));
        }
    }
}
