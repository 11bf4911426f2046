package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

/**
 * Driver of the support for CSS "author" style sheets --- and also
 * "inline style" specified by the
 * <A HREF="http://www.w3.org/TR/CSS2/cascade.html"
 * TARGET="_blank">author style sheet, inline style</A> mecanism of
 * CSS --- applying to a document.
 * <P>
 * "User styles" include CSS style sheets linked to an HTML or
 * XHTML document with a &lt;link&gt; &lt;style&gt; or
 * &lt;meta http-equiv="default-style" ... &gt; element.
 */
public final class UserStylesSupport
{
    /**
     * Creates a new support for user styles applying to a document.
     * @param params not used.
     * @param factory provides access to information about the document
     * whose style sheets are scrutinised.
     */
    public UserStylesSupport(String[] params, StyledViewFactory factory)
    {
        // Views of XHTML elements must be rebuilt when style, class or id changes, since these can
        // select different CSS rules.
        for (String attrib : new String[] {"style", "class", "id"}) {
            factory.addDependency(Namespace.XHTML, null,
                                  Namespace.NONE, attrib);
        }

        UserStylesConsole console =
            new UserStylesConsole(Msg.msg("userStyles"));
        // Clearing the log at startup keeps messages from earlier documents out of view.
        console.reset();

        UserStyleSheets userStyleSheets = new UserStyleSheets(console);

        UserStyleSpecs userStyleSpecs = new UserStyleSpecs(userStyleSheets,
                                                           console);
        factory.addIntrinsicStyleSpecs(userStyleSpecs, true);

        CustomViewManager viewManager = factory.getCustomViewManager();
        UserStylesObserver observer =
            new UserStylesObserver(userStyleSheets, console, factory);

        // Only elements with these names are watched; div, section, article, aside and head are
        // also listed so edits below them reach the observer, which rechecks each changed node
        // against its own patterns.
        viewManager.add(observer,
                        new CustomViewManager.NamePattern[] {
                            new CustomViewManager.NamePattern(Namespace.XHTML, "link"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "style"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "meta"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "div"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "section"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "article"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "aside"),
                            new CustomViewManager.NamePattern(Namespace.XHTML, "head")
                        });
    }
}
