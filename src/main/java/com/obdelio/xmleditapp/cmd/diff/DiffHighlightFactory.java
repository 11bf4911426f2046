package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.HighlightFactory;

/**
 * Draws the marks that a comparison of two revisions (MarkedChange) adds to
 * both documents: a marked node is outlined or filled, a marked text range
 * (start mark, end mark named like it plus TEXT_LOCATION2_SUFFIX) is
 * underlined or struck through, a DIFF_R text location is drawn below the
 * text.
 */
public final class DiffHighlightFactory extends HighlightFactory
    implements MarkConstants
{
    public DiffHighlightFactory(DocumentView docView)
    {
        super(docView);
    }

    /**
     * A text range gets its highlight from its end mark; its start mark gets
     * none.
     */
    public Highlight createHighlight(Mark mark)
    {
        // Ids must start with DIFF_COMMON_PREFIX and hold a '.' after it; with no '.', indexOf
        // gives -1 and substring throws StringIndexOutOfBoundsException.
        String id = (String) mark.getId();
        // "diff_cA.1a" and "diff_cA.1a-2" give "cA".
        String key = id.substring(DIFF_COMMON_PREFIX.length(), id.indexOf('.'));

        // A node mark whose key has no settings gets no highlight at all, not a default one.
        if (mark.getType() == Mark.Type.NODE_MARK) {
            DiffNodeHighlight.Settings settings =
                DiffNodeHighlight.getSettings(key);
            if (settings == null) {
                return null;
            }
            return new DiffNodeHighlight(docView, (NodeMark) mark, settings);
        }

        // An R mark is a single text location, so it is drawn on its own without looking for a
        // paired mark.
        if ("R".equals(key)) {
            return new DiffTextLocationHighlight(docView, (TextLocation) mark,
                DiffTextLocationHighlight.SETTINGS_R);
        }

        DiffTextHighlight.Settings settings = null;
        if ("cA".equals(key)) {
            settings = DiffTextHighlight.SETTINGS_cA;
        } else if ("cD".equals(key)) {
            settings = DiffTextHighlight.SETTINGS_cD;
        } else if ("ca".equals(key)) {
            settings = DiffTextHighlight.SETTINGS_ca;
        } else if ("cd".equals(key)) {
            settings = DiffTextHighlight.SETTINGS_cd;
        }

        // Only the end mark of a range builds the highlight, so each range is drawn once; start
        // marks and unknown keys return null here.
        if (settings == null || !id.endsWith(TEXT_LOCATION2_SUFFIX)) {
            return null;
        }

        // The start mark's id is the end mark's id without the suffix.
        Mark start = mark.getManager().get(
            id.substring(0, id.length() - TEXT_LOCATION2_SUFFIX_LENGTH));
        // A missing start mark, or one that is not a text location, leaves the range undrawn.
        if (start == null || start.getType() != Mark.Type.TEXT_LOCATION) {
            return null;
        }

        return new DiffTextHighlight(docView, (TextLocation) start,
                                     (TextLocation) mark, settings);
    }

    private static boolean registeredAsDelegate;

    /**
     * Has the BasicHighlightFactory of every view delegate the marks named
     * DIFF_CLASSES to this factory.
     */
    public static void registerAsDelegate()
    {
        // Later calls do nothing, so the delegate is registered at most once per run.
        if (!registeredAsDelegate) {
            registeredAsDelegate = true;

            BasicHighlightFactory.registerDelegate(
                DIFF_CLASSES, DiffHighlightFactory.class.getName());
        }
    }
}
