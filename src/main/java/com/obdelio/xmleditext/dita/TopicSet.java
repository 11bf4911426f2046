/*
 * Document set built from a DITA map. update compiles the map on a daemon UpdateThread into a
 * fresh key map, member URL set and TOC document, and swaps them into the fields only when the run
 * succeeds, so a failed or canceled run keeps the previous state. A run lasting more than three
 * seconds gets a monitor dialog, which UpdateConsole reaches through a shared AtomicReference to
 * show buffered compiler messages and to cancel. The TOC serves as the outline, whose title
 * attributes updateOutline refreshes from topic titles; keys are answered from keyMap and keys,
 * and editOptions edits the map's filter.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.ditac.preprocess.Keys;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.guiutil.ThreadMonitorDialog2;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

final class TopicSet
    extends DocumentSetBase implements KeyDefs, KeyDefinitions
{
    /**
     * The fields start empty so that the getters work even when the first update does not succeed.
     */
    public TopicSet(Document map, URL styleSheetURL, Component parent)
        throws Exception
    {
        this.mapURL = map.getSourceURL();
        this.styleSheetURL = styleSheetURL;

        this.lastUsedFilterInfo = null;
        this.keyMap = new HashMap();
        this.allKeyDefs = KeyDef.EMPTY_LIST;
        this.outline = null;
        this.memberURLs = URLUtil.EMPTY_LIST;

        update(parent);
    }

    // <Implementation of DocumentSet>

    public URL getSpecificationURL() {
        return mapURL;
    }

    public URL[] getMemberURLs() {
        return memberURLs;
    }

    /**
     * The filter is read from FilterInfo for the map on each call, and all results go into new
     * containers that only the thread fills until the run succeeds.
     */
    public void update(Component parent) throws Exception {
        FilterInfo filterInfo = FilterInfo.get(mapURL);

        HashMap nextKeyMap = new HashMap();
        HashSet nextMemberURLSet = new HashSet();
        Document document = new Document();
        Element nextTOC = new Element(Name.get("toc"));
        document.appendChild(nextTOC);

        UpdateThread thread = new UpdateThread(mapURL, filterInfo,
            nextKeyMap, nextMemberURLSet, nextTOC);
        if (doUpdate(parent, filterInfo, thread)) {
            lastUsedFilterInfo = filterInfo;

            keyMap = nextKeyMap;
            keys = thread.keys;
            // Reset so that getKeyDefs rebuilds its sorted array from the new map.
            allKeyDefs = null;

            // Member order follows the HashSet's iteration order, not the map.
            memberURLs = new URL[nextMemberURLSet.size()];
            nextMemberURLSet.toArray(memberURLs);

            outline = document;
        }
    }

    private static final class UpdateCanceledException
        extends RuntimeException
    {
        public UpdateCanceledException() {
            super(Msg.msg("TP.canceledByUser"));
        }
    }

    /**
     * Returns true only when the compilation finished without a cancel or an error; failures are
     * shown to the user here.
     */
    private boolean doUpdate(Component parent, FilterInfo filterInfo,
                             UpdateThread thread)
    {
        Ditac.initResolve();

        // Starts empty; the console reads it on each message, so until the monitor is set below,
        // messages are only buffered.
        AtomicReference monitorDialog = new AtomicReference();
        thread.updateConsole = new UpdateConsole(monitorDialog);

        // Run the actual topic set compilation in another thread.
        thread.start();

        // Wait at most 3s for it to terminate.
        try {
            // An interrupt only ends the wait early; the alive check below decides what happens
            // next.
            thread.join(3000L);
        } catch (InterruptedException e) {}

        if (!thread.isAlive()) {
            // Process already completed.
            return reportUpdateStatus(parent, thread, filterInfo);
        }

        // Still running.

        String title = Msg.msg("TP.computingTopicSet");
        String message = Msg.msg("TP.computingTopicSet2", toLabel(mapURL, filterInfo));

        // A Dialog owner is passed to the Dialog constructor; otherwise the parent component is
        // used.
        Window owner = AWTUtil.getDialogOwner(parent);
        ThreadMonitorDialog2 monitor;

        if (owner instanceof Dialog) {
            monitor = new ThreadMonitorDialog2((Dialog) owner, title,
                message, 15, 80, true);
        } else {
            monitor = new ThreadMonitorDialog2(parent, title,
                message, 15, 80, true);
        }

        monitor.setIndeterminateProgressBar(true);
        monitor.setCancelMaxDuration(10*1000);

        // Register the ThreadMonitorDialog with the UpdateConsole
        // object.
        monitorDialog.set(monitor);

        // And attach the thread to the ThreadMonitorDialog. A canceled thread may have been
        // stopped before it could set runCanceled.
        if (!monitor.attachThread(thread) || thread.isAlive()) {
            Alert.showError(parent, Msg.msg("TP.canceledByUser"));
            return false;
        }

        return reportUpdateStatus(parent, thread, filterInfo);
    }

    /**
     * Builds the map label in quotes. When a filter is set, it appends a parenthesised block on
     * new lines: the filter label with the quoted ditaval label, then the media label with print
     * or screen. If neither is set, the block is just "\n()".
     */
    private static String toLabel(URL url, FilterInfo filterInfo) {
        StringBuilder builder = new StringBuilder();

        builder.append('"');
        builder.append(URLUtil.toLabel(url));
        builder.append('"');

        if (filterInfo != null) {
            builder.append("\n(");

            if (filterInfo.ditavalURL != null) {
                builder.append(DialogUtil.buttonLabel(Msg.msg("SFD.filter")));
                builder.append("\n\"");
                builder.append(URLUtil.toLabel(filterInfo.ditavalURL));
                builder.append('"');
            }

            if (filterInfo.targetMedia != null) {
                if (filterInfo.ditavalURL != null)
                    builder.append('\n');

                builder.append(DialogUtil.buttonLabel(Msg.msg("PPOP.media")));
                builder.append(' ');

                String key;

                // Any media other than PRINT is labelled as screen.
                if (filterInfo.targetMedia == Media.PRINT)
                    key = "PPOP.media.print";
                else
                    key = "PPOP.media.screen";

                builder.append(DialogUtil.buttonLabel(Msg.msg(key)));
            }

            builder.append(')');
        }

        return builder.toString();
    }

    /**
     * Called only once the thread has ended. A cancel takes precedence over an error, and an empty
     * runError still counts as a failure.
     */
    private boolean reportUpdateStatus(Component parent, UpdateThread thread,
                                       FilterInfo filterInfo)
    {
        String error = null;

        if (thread.runCanceled) {
            error = Msg.msg("TP.canceledByUser");
        } else if (thread.runError != null) {
            error = Msg.msg("TP.cannotComputeTopicSet",
                toLabel(mapURL, filterInfo), thread.runError);
        }
        
        if (error != null) {
            Alert.showError(parent, error);
            return false;
        } else {
            return true;
        }
    }

    public Document createOutline() {
        return outline; // May be null.
    }

    /**
     * Titles are keyed by member URL with the topic ID as fragment, then written into the outline
     * inside a beginEdit/endEdit pair.
     */
    public Document updateOutline(Document outline, Document[] memberCopies) {
        HashMap map = new HashMap(); // URL -> String (title)

        for (Document memberCopy : memberCopies) {
            URL memberURL = memberCopy.getSourceURL();
            collectTopicTitles(memberCopy.getRootElement(), memberURL, map);
        }

        outline.beginEdit();
        updateOutline(outline.getRootElement(), map);
        outline.endEdit();

        return outline;
    }
    
    /**
     * Records a title only for topics that have an ID and whose first child element is a title.
     * The recursion visits every element, so nested topics are included.
     */
    private static void collectTopicTitles(Element owner, URL memberURL,
                                           Map map) // URL -> String (title)
    {
        String ID = owner.getAttribute(Constants.ID_NAME);

        if (ID != null) {
            String title = null;
            Element child = owner.getFirstChildElement();

            if (child != null && child.getName() == TITLE_NAME) {
                StringBuilder builder = new StringBuilder();
                collectTitleText(child, builder);

                title = builder.toString();
            }

            if (title != null && DITAHelp.isTopic(owner))
                map.put(URLUtil.setFragment(memberURL, ID), title);
        }

        Node child = owner.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT)
                collectTopicTitles((Element) child, memberURL, map);

            child = child.getNextSibling();
        }
    }

    /**
     * Concatenates the text of the title and of its descendants in document order; other node
     * types are skipped.
     */
    private static void collectTitleText(Element titleElement,
                                         StringBuilder builder)
    {
        for (Node child = titleElement.getFirstChild();
             child != null;
             child = child.getNextSibling())
        {
            switch (child.getType()) {
            case TEXT:
                builder.append(((Text) child).getTextChars());
                break;

            case ELEMENT:
                // Text of nested elements is part of the title too.
                collectTitleText((Element) child, builder);
                break;
            }
        }
    }

    /**
     * A title is found only if the href, resolved against the map URL, equals the key exactly,
     * fragment included. Only elements that already have a title attribute are updated, and only
     * when its value differs.
     */
    private void updateOutline(Element owner, Map map) { // URL -> String (title)
        URL memberURL = getMemberURL(owner);

        if (memberURL != null) {
            String title = (String) map.get(memberURL);

            if (title != null) {
                String href = owner.getAttribute(TITLE_NAME);

                if (href != null && !title.equals(href))
                    owner.putAttribute(TITLE_NAME, title);
            }
        }

        Node child = owner.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT)
                updateOutline((Element) child, map);

            child = child.getNextSibling();
        }
    }

    public URL getOutlineStyleSheetURL() {
        return styleSheetURL; // May be null.
    }

    /**
     * Returns null when the item has no href or when the href cannot form a URL.
     */
    public URL getMemberURL(Element tocItem) {
        URL memberURL = null;

        String href = tocItem.getAttribute(Constants.HREF_NAME);
        if (href != null) {
            try {
                memberURL = URLUtil.createURL(mapURL, href);
            } catch (MalformedURLException e) {}
        }

        return memberURL;
    }

    public boolean hasOptions() {
        return true;
    }

    /**
     * The dialog starts from the filter of the last successful update, if there is one. The new
     * choice is stored for the map when it differs from the stored one. The method returns true,
     * meaning an update is needed, only when the choice differs from the last used filter.
     */
    public boolean editOptions(Component parent) {
        Window owner = AWTUtil.getDialogOwner(parent);
        SetFilterDialog dialog;

        if (owner instanceof Dialog)
            dialog = new SetFilterDialog((Dialog) owner);
        else
            dialog = new SetFilterDialog(parent);

        FilterInfo filterInfo = FilterInfo.get(mapURL);

        FilterInfo nextFilterInfo = (lastUsedFilterInfo != null) ?
            lastUsedFilterInfo : filterInfo;
        nextFilterInfo = dialog.getInfo(nextFilterInfo, mapURL);

        if (nextFilterInfo == null)
            return false; // User cancelled dialog.

        if (!nextFilterInfo.equals(filterInfo))
            FilterInfo.set(mapURL, nextFilterInfo);

        // No need to update the topic set if nextFilterInfo is
        // actually the same as the last used one.
        return !nextFilterInfo.equals(lastUsedFilterInfo);
    }

    // </Implementation of DocumentSet>

    // <Implementation of KeyDefs>

    public KeyDef getKeyDef(String keyName) {
        return (keyMap != null) ? (KeyDef) keyMap.get(keyName) : null;
    }

    /**
     * The array is built and sorted on the first call after each update and reused until the next
     * one.
     */
    public KeyDef[] getKeyDefs() {
        if (allKeyDefs == null) {
            if (keyMap == null)
                return KeyDef.EMPTY_LIST;

            allKeyDefs = new KeyDef[keyMap.size()];
            keyMap.values().toArray(allKeyDefs);

            if (allKeyDefs.length > 1)
                Arrays.sort(allKeyDefs);
        }

        return allKeyDefs;
    }

    // </Implementation of KeyDefs>

    // <Implementation of KeyDefinitions>

    /**
     * Key scopes are not supported: the context does not matter.
     */
    public KeyDefinition getKeyDefinition(String key, Node context) {
        // keys stays null until an update succeeds.
        return (keys != null) ? keys.get(key) : null;
    }

    // </Implementation of KeyDefinitions>

    // <private>

    private static final class UpdateConsole
        implements Console
    {
        /**
         * Messages are stored as alternating message and severity entries in a single list.
         */
        public UpdateConsole(AtomicReference dialogReference) {
            this.monitorDialog = dialogReference;
            this.messages = new ArrayList();
        }

        /**
         * Caches the dialog once it has been set; returns null while the run has no monitor.
         */
        private ThreadMonitorDialog getThreadMonitorDialog() {
            if (threadMonitorDialog == null)
                threadMonitorDialog = (ThreadMonitorDialog) monitorDialog.get();

            return threadMonitorDialog;
        }
        
        public void showMessage(String message, MessageType severity) {
            messages.add(message);
            messages.add(severity);

            // Tested before the lookup, so it is true only on the call where the dialog is first
            // found. That call then replays the whole buffer, including the current message.
            boolean firstMessage = (threadMonitorDialog == null);
            boolean canceled = false;

            ThreadMonitorDialog dialog = getThreadMonitorDialog();

            if (dialog != null) {
                if (firstMessage) {
                    // The dialog has just become available: show all the
                    // messages buffered so far.
                    int n = messages.size();

                    dialog.setMessage((String) messages.get(0),
                                      toLevel((MessageType) messages.get(1)));

                    for (int i = 2; i < n; i += 2) {
                        dialog.appendMessage((String) messages.get(i),
                                             toLevel((MessageType) messages.get(i+1)));
                    }
                } else {
                    dialog.appendMessage(message, toLevel(severity));
                }

                canceled = dialog.isCanceled();
            }

            // A cancel is acted on only at an INFO message; the exception unwinds through the
            // compiler back to UpdateThread.run.
            if (canceled && severity == MessageType.INFO)
                throw new UpdateCanceledException();
        }

        /**
         * Severities other than the four listed map to DEBUG.
         */
        private static Log.Level toLevel(MessageType severity) {
            switch (severity) {
            case ERROR:
                return Log.Level.ERROR;

            case WARNING:
                return Log.Level.WARNING;

            case INFO:
                return Log.Level.INFO;

            case VERBOSE:
                return Log.Level.VERBOSE;

            default:
                return Log.Level.DEBUG;
            }
        }

        /**
         * Sized for the case where every pair is an error, then trimmed to the errors actually
         * found.
         */
        public String[] getAllErrorMessages() {
            int n = messages.size();

            String[] errors = new String[n/2];
            int k = 0;

            for (int i = 0; i < n; i += 2) {
                MessageType severity = (MessageType) messages.get(i+1);

                if (severity == MessageType.ERROR)
                    errors[k++] = (String) messages.get(i);
            }

            if (k != errors.length)
                errors = ArrayUtil.trimToSize(errors, k);

            return errors;
        }

        // <private>

        private AtomicReference monitorDialog;
        private ArrayList messages;
        private ThreadMonitorDialog threadMonitorDialog;

        // </private>
    }

    /**
     * A daemon thread, so it does not keep the JVM running; its outcome fields are read by
     * doUpdate after the thread has ended.
     */
    private static final class UpdateThread extends Thread
    {
        public UpdateThread(URL mapURL, FilterInfo filterInfo,
                            Map nextKeyMap, Set nextMemberURLSet,
                            Element nextTOC)
        {
            super("TopicSet.UpdateThread");
            setDaemon(true);

            this.mapURL = mapURL;
            this.filterInfo = filterInfo;
            this.nextKeyMap = nextKeyMap;
            this.nextMemberURLSet = nextMemberURLSet;
            this.nextTOC = nextTOC;
        }

        /**
         * Exactly one outcome is recorded: success leaves both fields unset, a cancel sets
         * runCanceled, and any other failure sets runError.
         */
        public void run() {
            boolean completed = false;
            Exception exception = null;
            boolean canceled = false;

            try {
                completed = doRun();
            } catch (UpdateCanceledException e) {
                canceled = true;
            } catch (Exception e) {
                exception = e;
            }

            if (!completed) {
                if (canceled) {
                    runCanceled = true;
                } else {
                    if (exception != null) {
                        runError = ThrowableUtil.reason(exception);
                    } else {
                        // Compilation failed without throwing: report the
                        // last few error messages sent to the console.

                        StringBuilder buffer = new StringBuilder();
                        String[] userErrors = updateConsole.getAllErrorMessages();

                        int n = userErrors.length;
                        // Keeps only the last three errors; with five errors, entries 2 to 4 are
                        // joined by blank lines. Bullets are added only when more than one error
                        // was reported, and with none, runError is an empty string.
                        int start = Math.max(0, n-3);

                        for (int i = start; i < n; ++i) {
                            if (i > start)
                                buffer.append("\n\n");

                            if (n > 1)
                                buffer.append("\u2022\u00a0"); // bullet + nbsp

                            buffer.append(userErrors[i]);
                        }

                        runError = buffer.toString();
                    }
                }
            }
        }

        /**
         * keys is taken even when compile returns false, but update uses it only after success.
         */
        private boolean doRun() throws Exception {
            TopicSetCompiler compiler = new TopicSetCompiler(updateConsole);

            if (filterInfo != null) {
                if (filterInfo.ditavalURL != null)
                    compiler.setFilter(new Filter(filterInfo.ditavalURL));

                if (filterInfo.targetMedia != null)
                    compiler.setMedia(filterInfo.targetMedia);
            }
            
            boolean compiled =
                compiler.compile(mapURL, nextKeyMap, nextMemberURLSet, nextTOC);
            keys = compiler.getKeys();
            return compiled;
        }

        public final URL mapURL;
        public final FilterInfo filterInfo;
        public final Set nextMemberURLSet;
        public final Map nextKeyMap;
        public final Element nextTOC;
        /**
         * Set by doUpdate before the thread is started.
         */
        public UpdateConsole updateConsole;
        /**
         * The full key definitions, available once the compilation has succeeded.
         */
        public Keys keys;
        public boolean runCanceled;
        public String runError;
    }

    private static final Name TITLE_NAME = Name.get("title");

    private final URL mapURL, styleSheetURL;
    /**
     * The filter of the last successful update; null before one.
     */
    private FilterInfo lastUsedFilterInfo;

    private Map keyMap; // String -> KeyDef
    private Keys keys; // Same keys, with all the attributes of their definitions.
    /**
     * null marks the array as stale, and getKeyDefs rebuilds it.
     */
    private KeyDef[] allKeyDefs;

    /**
     * null until an update succeeds.
     */
    private Document outline;

    private URL[] memberURLs;

    // </private>
}
