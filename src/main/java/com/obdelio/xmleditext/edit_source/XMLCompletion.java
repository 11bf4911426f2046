package com.obdelio.xmleditext.edit_source;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * A completion proposed by the XML source editor: an element name, an attribute name, a quoted
 * attribute value or a character entity reference. Two completions inserting the same text are
 * equal, so a list of proposals holds each text once.
 */
final class XMLCompletion extends BasicCompletion
{
    public XMLCompletion(CompletionProvider provider, String replacementText)
    {
        super(provider, replacementText);
    }

    /**
     * Equality and hashCode depend only on the replacement text. This lets the contains() checks
     * in XMLCompletions drop duplicate proposals.
     */
    public boolean equals(Object other)
    {
        return (other instanceof XMLCompletion) &&
            getReplacementText().equals(
                ((XMLCompletion) other).getReplacementText());
    }

    public int hashCode()
    {
        return getReplacementText().hashCode();
    }
}
