package com.obdelio.xmleditapp.genericincl;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionMark;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.edit.InclusionProcessor;
import com.obdelio.xmledit.util.MiscUtil;

/**
 * Describes a "generic" inclusion mark.
 *
 * <P>This mark describes a set of elements (siblings) obtained by executing
 * 'command' and temporarily included into a parent element. This mark has a
 * label which is displayed as a Processing Instruction and a string
 * ('command') stored as the nodeValue of this Processing Instruction.
 *
 * <P>Example.
 *
 * <pre>
 * Let:
 * - 'chapter' be an element with this content :
 *   . a child element called 'title'
 *   . part of the content obtained by executing a command called 'get_content'
 * - 'get_content' be a command which when executed returns a sequence of
 *   'para' elements.
 *
 * Then, the chapter element may look like this in the ObdeLio XML Editor:
 *
 * chapter
 * `-- title
 * `-- PI: 'xxe-begin-inclusion get_content'
 * `-- para
 * `-- para
 * `-- para
 * `-- PI: 'xxe-end-inclusion'
 * </pre>
 *
 * <P>The PI: 'xxe-end-inclusion' does not have a nodeValue.
 *
 * @see GenericInclusionProcessor
*/
public final class GenericInclusion extends InclusionMark implements Constants
{
    private String command;

    public GenericInclusion(String command)
    {
        this.command = command;
    }

    public String getCommand() { return command; }

    public String getType() { return "GenericInclusion"; }

    public String getLabel()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?");
        buffer.append(BEGIN_PI_TARGET);
        buffer.append(' ');
        buffer.append(command);
        buffer.append("?>");

        return buffer.toString();
    }

    /**
     * Returns the nodes saved for an included range: a begin PI holding the command, firstElement
     * through lastElement inclusive, then an end PI. Three elements give an array of 5.
     */
    public Node[] getSavedNodes(Element firstElement, Element lastElement)
    {
        int count = 0;
        for (Node elem = (Node) firstElement; elem != null; elem = elem.getNextSibling()) {
            ++count;
            if (elem == lastElement)
                break;
        }

        Node[] result = new Node[1 + count + 1];
        int destIndex = 0;

        // begin marker
        result[destIndex++] = new ProcessingInstruction(BEGIN_PI_TARGET,
            command);

        // included nodes
        for (Node elem = (Node) firstElement; elem != null; elem = elem.getNextSibling()) {
            result[destIndex++] = elem;
            if (elem == lastElement)
                break;
        }

        // end marker
        result[destIndex] = new ProcessingInstruction(END_PI_TARGET);

        return result;
    }

    /**
     * Runs the command again to get fresh elements. It uses the document's
     * GenericInclusionProcessor if one is registered, otherwise a temporary one. elements must be
     * non-empty, since elements[0] supplies the document and the parent.
     */
    public Element[] updateIncludedElements(Element[] elements)
        throws Exception
    {
        // See if this document uses a "Generic Include" plugin

        Document doc = elements[0].getDocument();

        GenericInclusionProcessor inclProcessor = null;

        InclusionProcessor[] inclProcessors = (InclusionProcessor[])
            doc.getProperty("INCLUSION_PROCESSORS");

        if (inclProcessors != null) {
            for (int i = 0; i < inclProcessors.length; ++i) {
                if (inclProcessors[i] instanceof GenericInclusionProcessor) {
                    inclProcessor = (GenericInclusionProcessor) inclProcessors[i];
                    break;
                }
            }
        }

        if (inclProcessor == null) {
            // We must execute a command but the "Generic Include" plugin is
            // not installed. So get a GenericInclusionProcessor instance just
            // for this command execution.

            inclProcessor = new GenericInclusionProcessor();
        }

        // Now, execute the associated command and return included elements

        Element[] result = null;

        try {
            result = inclProcessor.executeCommand(command,
                (Element) elements[0].getParentElement());
        }
        catch (Exception ex) {
            // Checked failures are rethrown unchecked, carrying only the reason text.
            throw new RuntimeException(MiscUtil.reason(ex));
        }

        // The fresh elements carry this same mark, so they still group as one inclusion.
        if (result != null) {
            for (int i = 0; i < result.length; ++i) {
                Element element = (Element) result[i];
                element.putProperty("INCLUSION_MARK", this);
            }
        }

        return result;
    }
}
