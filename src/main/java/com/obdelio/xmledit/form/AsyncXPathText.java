package com.obdelio.xmledit.form;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.view.ElementView;

import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

/**
 * Evaluates the XPath expressions of queued text gadgets one at a time, in
 * queue order, on a single daemon thread. The text of a gadget is updated
 * on the event dispatch thread.
 */
final
class AsyncXPathText
{
    /**
     * A gadget whose text is the string value of an XPath expression
     * evaluated in the context of its element.
     */
    interface TextVP
    {
        StringExpr getXPath();

        ElementView getElementView();

        String getText();

        /**
         * Called on the event dispatch thread.
         */
        void updateText(String text);
    }

    /**
     * Static members only; never instantiated.
     */
    private AsyncXPathText()
    {}

    /**
     * Returns true if the XPath expressions of a document loaded from
     * specified URL should be evaluated asynchronously: that is, when the
     * document has not been loaded from a file.
     */
    public static boolean isPreferredFor(URL documentURL)
    {
        return !URLUtil.isFileURL(documentURL);
    }

    /**
     * The same gadget can be queued more than once. It is then evaluated once for each entry.
     */
    public static void add(TextVP textVP)
    {
        try {
            // The queue is unbounded, so put throws only if the calling
            // thread is already interrupted. The gadget is then not queued.
            queue.put(textVP);
        } catch (InterruptedException e) {
            return;
        }

        // The thread is created once, on the first add.
        if (dequeueThread == null) {
            dequeueThread = new Thread(new Runnable() {
                    public void run() {
                        for ( ; ; ) {
                            TextVP textVP = null;
                            while (textVP == null) {
                                try {
                                    // Interrupts are ignored; the thread never
                                    // exits.
                                    textVP = queue.take();
                                } catch (InterruptedException e) {
                                    //ignored
                                }
                            }

                            // Evaluation runs on this thread, not on the event dispatch thread, so
                            // getXPath and getElementView are called off it.
                            evaluate(textVP);
                        }
                    }
                }, "AsyncXPathText.dequeueThread");

            // Daemon, so it does not keep the JVM alive.
            dequeueThread.setDaemon(true);
            dequeueThread.start();
        }
    }

    public static void remove(TextVP textVP)
    {
        // Only an entry still waiting in the queue is removed. A gadget the thread has already
        // taken is still evaluated, and its text is still updated.
        queue.remove(textVP);
    }

    private static void evaluate(final TextVP textVP)
    {
        String text = "";
        // A failed evaluation shows an empty text. The document may also be
        // modified while the expression is being evaluated: the gadget is
        // then queued again by this modification.
        try {
            text = textVP.getXPath().eval(textVP.getElementView().getElement(),
                                          new ExprContextImpl());
        } catch (EvalException ignored) {
        } catch (RuntimeException ignored) {
        }

        // text is reassigned, so the Runnable cannot capture it; it captures this final copy
        // instead.
        final String newText = text;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Avoids a refresh when the result is unchanged.
                    if (!newText.equals(textVP.getText())) {
                        textVP.updateText(newText);
                    }
                }
            });
    }

    //--------------------------------------------------------------------------

    private static final LinkedBlockingQueue<TextVP> queue =
        new LinkedBlockingQueue<TextVP>();
    /**
     * Null until the first add starts the thread.
     */
    private static Thread dequeueThread;
}
