/*
 * Opens the compare pane and runs a two-document comparison through it, serving both as a menu
 * action and as the CompareRevisionsService. doIt and compareRevisions share
 * ensureComparePaneIsVisible, which reuses the app's existing ComparePane part or adds a new
 * CompareTab holding one. compareRevisions arranges the document windows first, then queues pane
 * selection, comparison, first-change display and focus as separate invokeLater tasks. The event
 * queue runs tasks in posting order, so every layout task posted by ensureWindowsAreSplit runs
 * before the pane is shown and filled.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.CompareRevisionsService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.ToggleOptionAction;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.MultiDocApp;
import com.obdelio.xmleditapp.xkit.TabPosition;

import javax.swing.SwingUtilities;

public class CompareAction extends AppAction implements CompareRevisionsService
{
    /**
     * Shows the compare pane, adding it if needed, and gives it the
     * keyboard focus.
     */
    @Override
    public void doIt()
    {
        // The local is final so the anonymous Runnable below can capture it.
        final ComparePane comparePane;

        comparePane = ensureComparePaneIsVisible();

        // Give focus later.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                comparePane.focusPane();
            }
        });
    }

    /**
     * Returns the first ComparePane among the app's parts after selecting it, or else creates one
     * and adds it as a tab, so the result is never null. The cast on the add path requires the app
     * to be an AppBase.
     */
    private ComparePane ensureComparePaneIsVisible()
    {
        ComparePane comparePane;
        comparePane = null;

        for (AppPart part : app.getParts()) {
            if (part instanceof ComparePane) {
                comparePane = (ComparePane) part;
                break;
            }
        }

        if (comparePane != null) {
            // Just select it.
            app.ensurePartIsVisible(comparePane);
        } else {
            comparePane = new ComparePane();
            ((AppBase) app).addTab(new CompareTab(comparePane), null, false);
        }

        return comparePane;
    }

    @Override
    public void updateEnabled()
    {
        // nothing
    }

    //--------------------------------------------------------------------------

    /**
     * Interface <code>CompareRevisionsService</code> implementation.
     */
    public boolean canCompareRevisions(OpenedDocument documentA,
                                       OpenedDocument documentB)
    {
        // Passes null where compareRevisions passes the host component, which is the only
        // difference between the two checks.
        return ComparePane.canCompareRevisions(documentA, documentB, null);
    }

    /**
     * Interface <code>CompareRevisionsService</code> implementation.
     */
    public boolean compareRevisions(
        final OpenedDocument originalDoc, final OpenedDocument revisedDoc,
        boolean verticalSplit)
    {
        // The check is repeated here with the app's host component, so a refused pair returns
        // false before any window is touched.
        if (!ComparePane.canCompareRevisions(originalDoc, revisedDoc,
                                             app.getHostComponent())) {
            return false;
        }

        ensureWindowsAreSplit(originalDoc, revisedDoc, verticalSplit);

        // A one-element array lets the first queued task hand the pane to the later ones, since
        // captured locals must be final. Because invokeLater runs tasks in the order posted, the
        // later tasks read the slot only after the first task has filled it.
        final ComparePane[] comparePane = new ComparePane[1];

        // Switch selection later and not now.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                comparePane[0] = ensureComparePaneIsVisible();
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (comparePane[0] != null) {
                    comparePane[0].compareRevisions(originalDoc, revisedDoc);
                }
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (comparePane[0] != null) {
                    comparePane[0].showFirstChange();
                    comparePane[0].focusPane();
                }
            }
        });

        // True only means the work was queued; the comparison itself runs afterwards on the event
        // thread.
        return true;
    }

    /**
     * Does nothing unless the app is a MultiDocApp. Otherwise it queues, in this order: a vertical
     * split toggle when one is requested and not already on, the tab moves, and activation of the
     * original and then the revised document.
     */
    private void ensureWindowsAreSplit(OpenedDocument originalDoc,
                                       OpenedDocument revisedDoc,
                                       boolean verticalSplit)
    {
        if (!(app instanceof MultiDocApp)) {
            return;
        }

        final MultiDocApp multiDocApp = (MultiDocApp) app;
        if (verticalSplit) {
            // First, ensure that the windows are split vertically.
            AppPart toggle = multiDocApp.getPart("toggleVerticalSplitAction");
            // The toggle part is looked up by name; if it is absent or of another type, the split
            // request is dropped without notice.
            if (toggle != null && toggle instanceof ToggleOptionAction) {
                final ToggleOptionAction toggleAction =
                    (ToggleOptionAction) toggle;

                if (!toggleAction.isSelected()) {
                    // Do it later rather than now.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            toggleAction.doIt();
                        }
                    });
                }
            }
        }

        // Settings that are not null must be TabPosition objects, or the cast throws
        // ClassCastException.
        final TabPosition oriPos =
            (TabPosition) multiDocApp.getOpenedDocumentSettings(originalDoc);
        final TabPosition revPos =
            (TabPosition) multiDocApp.getOpenedDocumentSettings(revisedDoc);

        final TabbedSplitPane tabs = multiDocApp.getOpenedDocumentTabs();

        // An original tab is moved, with true, only when it is not at the start, and a revised tab
        // is moved, with false, only when it is at the start. A null position leaves that
        // document's tab alone.
        if (oriPos == null) {
            // Ignore
        } else if (!oriPos.atStart) {
            // Do it later rather than now.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tabs.moveTab(oriPos.index, true);
                }
            });
        }

        if (revPos == null) {
            // Ignore
        } else if (revPos.atStart) {
            // Do it later rather than now.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tabs.moveTab(revPos.index, false);
                }
            });
        }

        // Activate both documents later, the original one first.

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (multiDocApp.getActiveOpenedDocument() != originalDoc) {
                    multiDocApp.setActiveOpenedDocument(originalDoc);
                }
            }
        });
        // The revised document is activated last, so it is the active one when the queued
        // comparison tasks run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (multiDocApp.getActiveOpenedDocument() != revisedDoc) {
                    multiDocApp.setActiveOpenedDocument(revisedDoc);
                }
            }
        });
    }
}
