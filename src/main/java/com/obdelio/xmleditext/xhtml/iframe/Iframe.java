/*
 * Embeds a JavaFX WebView in a Swing panel to preview an iframe element of the edited document,
 * sizing it from the element's width and height attributes and loading its srcdoc or src. Work
 * passes between threads: the constructor posts scene creation to the JavaFX thread, which posts
 * elementChanged to the Swing thread, which updates the size there and posts updateContent back to
 * the JavaFX thread. updateContent caches the last resolved src, srcdoc and error messages and
 * reloads only when one of them differs, while loadStateChanged clears that cache after a failed
 * load. Mouse, context-menu and drag handlers select the element or open IframeInfoEditor, whose
 * result is written back to the element between beginEdit and endEdit.
 */
package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public final class Iframe extends JFXPanel 
    implements WrappedComponent, CustomViewManager.BasicElementEditor
{
    /**
     * Element whose attributes drive the preview; it is also the node selected or edited on click.
     */
    public final com.obdelio.xml.doc.Element element;
    /**
     * Used twice: through AWTUtil.toBorderColor for the panel border, and as the background color
     * of the placeholder page built by emptyContent.
     */
    public final java.awt.Color placeholderColor;
    
    /**
     * Assigned on the JavaFX thread by initScene and null before it runs; runLater tasks run in
     * posting order, so the constructor's task comes before any updateContent posted later.
     */
    private WebView webView;
    private ComponentWrapper componentWrapper;

    /**
     * Makes the next updateContent load even when the resolved values equal the cached ones, as on
     * the first load when everything is still null.
     */
    private boolean forceUpdateContent;
    
    /**
     * Last srcdoc and error handed to the engine; updateContent compares fresh values against
     * these four fields.
     */
    private String lastSrcDoc;
    private String lastSrcDocError;

    private String lastSrc;
    private String lastSrcError;
    
    /**
     * Static and set by the first constructor only, to AWTUtil.px(1), so all instances share one
     * border width.
     */
    private static int BORDER_SIZE;

    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 150;
    /**
     * Fills in a missing dimension: width = height * 2, height = width / 2.
     */
    private static final int DEFAULT_WIDTH_HEIGHT_RATIO = 2;

    /**
     * Template for the placeholder page: emptyContent replaces %C with the placeholder color in
     * hex and %T with escaped message markup.
     */
    private static final String DEFAULT_CONTENT = 
        "<!DOCTYPE html>\n" +
        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
        "  <head>\n" +
        "    <meta charset=\"UTF-8\" />\n" +
        "    <title>Content</title>\n" +
        "  </head>\n" +
        "  <body style=\"font-family: sans-serif; background-color: %C;\">\n" +
        "    <p style=\"text-align: center; margin-top: 2em;\">%T</p>\n" +
        "  </body>\n" +
        "</html>\n";

    public Iframe(
        com.obdelio.xml.doc.Element element, java.awt.Color placeholderColor)
    {
        this.element = element;
        this.placeholderColor = placeholderColor;
        
        if (BORDER_SIZE <= 0)
            BORDER_SIZE = AWTUtil.px(1);

        setBorder(BorderFactory.createLineBorder(
                      AWTUtil.toBorderColor(placeholderColor), BORDER_SIZE));
        // Initial size before any attributes are read: 300x150 plus the border on each side, e.g.
        // 302x152 with a 1-pixel border.
        setPreferredSize(
            new java.awt.Dimension(DEFAULT_WIDTH + 2*BORDER_SIZE,
                                   DEFAULT_HEIGHT + 2*BORDER_SIZE));

        // By JavaFX rules the runtime shuts down when its last window closes if implicit exit is
        // on; turning it off keeps later runLater calls working after one preview goes away.
        if (Platform.isImplicitExit()) {
            Platform.setImplicitExit(false);
        }

        // The Scene and WebView must be built on the JavaFX application thread.
        Platform.runLater(
            new Runnable() {
                public void run() {
                    initScene();
                }
            });
    }

    private void initScene() {
        webView = createWebView();
        setScene(new Scene(webView));

        forceUpdateContent = true;
                
        // elementChanged touches Swing sizing and the wrapper, so it is run on the Swing thread
        // rather than here.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    elementChanged(null);
                }
            });
    }

    @Override
    public void customViewAdded() {
    }

    @Override
    public void customViewRemoved() {
    }
    
    /**
     * Has nothing to commit: attribute changes are written directly by doEditIframeInfo.
     */
    @Override
    public void commitChanges() {
    }

    /**
     * The events are not inspected, so any change, or a null array as passed by initScene,
     * re-reads every attribute; size updates here, while loading is deferred to the JavaFX thread.
     */
    @Override
    public void elementChanged(DocumentEvent[] events) {
        updateSize();
        
        Platform.runLater(
            new Runnable() {
                public void run() {
                    updateContent();
                }
            });
    }
    
    /**
     * Missing or invalid sizes fall back to -1, which selects defaults: no width and no height
     * gives 300x150, height=100 alone gives 200x100, width=400 alone gives 400x200, and width=1
     * alone gives height 0, raised to 1.
     */
    private void updateSize() {
        java.awt.Dimension preferredSize = getPreferredSize();
        
        int width = element.getIntAttribute(Name.get("width"), 1, 
                                            Integer.MAX_VALUE, -1);
        int height = element.getIntAttribute(Name.get("height"), 1, 
                                            Integer.MAX_VALUE, -1);

        if (width <= 0) {
            if (height <= 0) {
                width = DEFAULT_WIDTH;
                height = DEFAULT_HEIGHT;
            } else {
                width = height * DEFAULT_WIDTH_HEIGHT_RATIO;
            }
        } else {
            if (height <= 0) {
                height = width/DEFAULT_WIDTH_HEIGHT_RATIO;
                if (height <= 0) height = 1;
            }
        }
        
        java.awt.Dimension newPreferredSize = 
            new java.awt.Dimension(width + 2*BORDER_SIZE, 
                                   height + 2*BORDER_SIZE);
        
        // Refreshes the wrapper only on a real change, so repeated element events do not trigger
        // layouts.
        if (newPreferredSize.equals(preferredSize) == false) {
            setPreferredSize(newPreferredSize);
            
            if (componentWrapper != null) {
                componentWrapper.refresh();
            }
        }        
    }

    private void updateContent() {
        // A srcdoc that is only whitespace is treated as absent.
        String srcDoc = element.getAttribute(Name.get("srcdoc"));
        if (srcDoc != null) {
            srcDoc = srcDoc.trim();
            if (srcDoc.length() == 0) srcDoc = null;
        }
        String srcDocError = null;
        
        String src = element.getAnyURIAttribute(Name.get("src"), null);
        if (src != null) {
            // An empty src or the literal ??? is treated as absent.
            if (src.length() == 0 || "???".equals(src)) {
                src = null;
            }
        }
        String srcError = null;
        
        if (src != null) {
            try {
                // Relative src values are resolved against the element's base URL; a malformed
                // result becomes a message in the placeholder page instead of a load.
                URL url = URLUtil.createURL(element.getBaseURL(), src);
                src = url.toExternalForm();
            } catch (MalformedURLException e) {
                srcError = Msg.msg("unusableIframeSrc", "src", src);
                src = null;
            }
        }
        
        // Skips reloading when nothing relevant changed, so the page is not reset on unrelated
        // edits.
        if (forceUpdateContent || !ObjectUtil.equals(src, lastSrc) || 
            !ObjectUtil.equals(srcDoc, lastSrcDoc) || 
            !ObjectUtil.equals(srcError, lastSrcError) ||
            !ObjectUtil.equals(srcDocError, lastSrcDocError)) {

            forceUpdateContent = false;

            lastSrc = src;
            lastSrcError = srcError;
            lastSrcDoc = srcDoc;
            lastSrcDocError = srcDocError;

            WebEngine webEngine = webView.getEngine();
            
            // Flush WebView's history.
            WebHistory history = webEngine.getHistory();
            // Dropping the maximum size to 0 and back discards all history entries, so Back cannot
            // return to pages of the previous content.
            int size = history.getMaxSize();
            history.setMaxSize(0);
            history.setMaxSize(size);
            
            // When both attributes are usable, srcdoc is loaded and src is ignored.
            if (srcDoc != null && srcDocError == null) {
                // srcdoc is preferred to src.
                webEngine.loadContent(srcDoc);
            } else if (src != null && srcError == null) {
                webEngine.load(src);
            } else {
                // No usable source: shows the error messages, or the noContent message if there
                // are none.
                webEngine.loadContent(emptyContent(srcDocError, srcError));
            }
        }
    }
    
    @Override
    public void setComponentWrapper(ComponentWrapper componentWrapper) {
        this.componentWrapper = componentWrapper;
    }

    @Override
    public ComponentWrapper getComponentWrapper() {
        return componentWrapper;
    }
    
    /**
     * Builds the view at the default size and wires all input handlers and the load-state
     * listener; called once by initScene.
     */
    private WebView createWebView() {
        WebView webView = new WebView();

        double w = (double) DEFAULT_WIDTH;
        double h = (double) DEFAULT_HEIGHT;
        webView.setPrefSize(w, h);
        webView.resize(w, h);
        
        // A plain single click selects the iframe element.
        webView.addEventFilter(MouseEvent.MOUSE_PRESSED, event ->
                               filterMousePressed(event));

        // Disables the built-in menu so the menu built in handleContextMenu is the only one shown.
        webView.setContextMenuEnabled(false);
        webView.setOnContextMenuRequested(event -> handleContextMenu(event));
        webView.setOnMouseClicked(event -> handleMouseClicked(event));
        webView.setOnDragOver(event -> handleDragOver(event));
        webView.setOnDragDropped(event -> handleDragDropped(event));

        final WebEngine webEngine = webView.getEngine();
        final Worker<Void> worker = webEngine.getLoadWorker();
        worker.stateProperty().addListener(
            (ObservableValue<? extends Worker.State> observable, 
             Worker.State oldState, Worker.State newState) -> {

            loadStateChanged(webEngine, worker, oldState, newState);
        });
        
        return webView;
    }
    
    private void loadStateChanged(
        WebEngine webEngine, 
        Worker<Void> worker, Worker.State oldState, Worker.State newState)
    {
        // Only failures of a srcdoc or src load are reported; when the placeholder page itself
        // fails both cached values are null, so no further page is loaded.
        if (newState == Worker.State.FAILED &&
            (lastSrcDoc != null || lastSrc != null)) {

            String state = newState.toString();
            Throwable t = worker.getException();
            if (t != null) {
                state = state + ": " + ThrowableUtil.reason(t);
            }

            // Names srcdoc when it was the source, else the URL, with the state, e.g. FAILED
            // followed by ": " and the exception's reason.
            final String content = emptyContent(
                Msg.msg("failedToLoadContent", 
                        (lastSrcDoc != null)? "srcdoc" : lastSrc, state), null);

            // Clear the cached values.
            forceUpdateContent = true;
            // Clearing the cache and forcing an update makes the next elementChanged retry the
            // load even with unchanged attributes, and disables the Back, Forward and Reload items
            // meanwhile.
            lastSrcDocError = null;
            lastSrcDoc = null;
            lastSrcError = null;
            lastSrc = null;
            
            // Deferred so the new load does not start from inside the state listener of the load
            // that just failed.
            Platform.runLater(
                new Runnable() {
                    public void run() {
                        webEngine.loadContent(content);
                    }
                });
        }
    }

    /**
     * Each message is escaped into red bold text, two messages are separated by blank lines, and
     * with no messages the noContent text is used.
     */
    private String emptyContent(String srcDocError, String srcError) {
        StringBuilder buf = new StringBuilder();
        
        if (srcDocError != null) {
            buf.append("<strong style=\"color: red;\">");
            XMLText.escapeXML(srcDocError, buf);
            buf.append("</strong>");
        }
        
        if (srcError != null) {
            if (buf.length() > 0) {
                buf.append("<br />\n<br />\n");
            }
            buf.append("<strong style=\"color: red;\">");
            XMLText.escapeXML(srcError, buf);
            buf.append("</strong>");
        }
        
        if (buf.length() == 0) {
            XMLText.escapeXML(Msg.msg("noContent"), buf);
        }
        
        String content = StringUtil.replaceAll(DEFAULT_CONTENT, 
                                               "%T", buf.toString());
        return StringUtil.replaceAll(content, "%C", 
                                     AWTUtil.toHexString(placeholderColor));
    }

    /**
     * Only a plain single press of the primary button selects; modified presses and double clicks
     * pass through.
     */
    private void filterMousePressed(MouseEvent event) {
        if (event.isPrimaryButtonDown() && 
            !event.isAltDown() && !event.isControlDown() &&
            !event.isMetaDown() && event.getClickCount() == 1) {

            selectElement();
        }            
    }
    
    /**
     * DocumentView is a Swing component, so selection runs on the Swing thread and is skipped
     * until a wrapper has been set.
     */
    private void selectElement() {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    if (componentWrapper == null)
                        return;
                
                    // The wrapper's root is cast to DocumentView.
                    DocumentView documentView = 
                        (DocumentView) componentWrapper.getRoot();
                    documentView.selectNode(element);
                }
            });
    }
    
    /**
     * Consumed so no other handler shows a menu; the element is selected before the menu appears.
     */
    private void handleContextMenu(ContextMenuEvent cme) {
        cme.consume();
        
        selectElement();
        
        MenuItem backItem = new MenuItem(Msg.msg("backAction"));
        backItem.setOnAction(event -> backAction());

        MenuItem forwardItem = new MenuItem(Msg.msg("forwardAction"));
        forwardItem.setOnAction(event -> forwardAction());

        MenuItem reloadItem = new MenuItem(Msg.msg("reloadAction"));
        reloadItem.setOnAction(event -> reloadAction());

        // With nothing loaded from srcdoc or src, only the Edit item stays enabled.
        if (lastSrcDoc == null && lastSrc == null) {
            backItem.setDisable(true);
            forwardItem.setDisable(true);
            reloadItem.setDisable(true);
        } else {
            WebHistory history = webView.getEngine().getHistory();
            int currentIndex = history.getCurrentIndex();
            // Back is off at index 0; Forward is off at the last entry, e.g. index 2 of 3 entries.
            if (currentIndex <= 0) {
                backItem.setDisable(true);
            }

            if (currentIndex + 1 >= history.getEntries().size()) {
                forwardItem.setDisable(true);
            }
        }
        
        MenuItem editItem = new MenuItem(Msg.msg("editAction"));
        editItem.setOnAction(event -> editIframeInfo(null));
        
        ContextMenu cm = 
            new ContextMenu(backItem, forwardItem, reloadItem, 
                            new SeparatorMenuItem(), editItem);
                
        cm.show(webView, cme.getScreenX(), cme.getScreenY());
    }

    /**
     * Rechecks bounds, since history may change between showing the menu and choosing an item.
     */
    private void backAction() {
        WebHistory history = webView.getEngine().getHistory();
        if (history.getCurrentIndex() > 0) {
            history.go(-1);
        }
    }
            
    private void forwardAction() {
        WebHistory history = webView.getEngine().getHistory();
        if (history.getCurrentIndex() + 1 < history.getEntries().size()) {
            history.go(1);
        }
    }
            
    private void reloadAction() {
        webView.getEngine().reload();
    }
            
    /**
     * A plain double click with the primary button opens the editor and is consumed.
     */
    private void handleMouseClicked(MouseEvent me) {
        if (me.getButton() == MouseButton.PRIMARY &&
            !me.isAltDown() && !me.isControlDown() && 
            !me.isMetaDown() && me.getClickCount() == 2) {

            me.consume();
        
            editIframeInfo(null);
        }
    }
    
    /**
     * droppedURL is null when called from the menu or a double click, and holds the dropped
     * location after a drag.
     */
    private void editIframeInfo(final URL droppedURL) {
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    doEditIframeInfo(droppedURL);
                }
            });
    }

    /**
     * Returns early until a wrapper exists, because the dialog needs the DocumentView's panel and
     * document.
     */
    private void doEditIframeInfo(URL droppedURL) {
        if (componentWrapper == null)
            return;
                
        DocumentView documentView = 
            (DocumentView) componentWrapper.getRoot();
            
        String title = Msg.msg("editAction2", "iframe");
        
        // The editor receives URLUtil.getParent of the element's base URL, or null if the element
        // has none.
        URL baseURL = element.getBaseURL();
        if (baseURL != null) baseURL = URLUtil.getParent(baseURL);
        IframeInfoEditor editor = 
            new IframeInfoEditor(documentView.getPanel(), title, baseURL);

        IframeInfo oldInfo = IframeInfo.createFromElement(element);
        IframeInfo newInfo = editor.editInfo(oldInfo, droppedURL);
        // A cancelled dialog (null) or unchanged values leave the document and marks untouched.
        if (newInfo == null || newInfo.equals(oldInfo))
            return;
        
        MarkManager markManager = documentView.getMarkManager();
        // The attribute edit and the mark changes below are bracketed by beginMark and endMark.
        markManager.beginMark();

        com.obdelio.xml.doc.Document document = documentView.getDocument();
        document.beginEdit();
        
        // applyToElement runs between beginEdit and endEdit; an undo description is set only if
        // some attribute actually changed.
        boolean changed = newInfo.applyToElement(element);

        document.endEdit();
        
        if (changed) {
            documentView.describeUndo(title);
        }
        
        // Leaves the iframe element as the sole selection and keeps the caret inside it.
        markManager.remove("SELECTED2");
        markManager.remove("MARK");
        markManager.set("SELECTED", element);
        documentView.ensureDotIsInside(element);
        
        markManager.endMark();
    }

    /**
     * Accepts a drag carrying files, a URL or a string; the event is consumed in every case.
     */
    private void handleDragOver(DragEvent de) {
        Dragboard db = de.getDragboard();
        if (db.hasFiles() || db.hasUrl() || db.hasString()) {
            de.acceptTransferModes(TransferMode.ANY);
        }
        de.consume();
    }

    /**
     * Tries the URL first, then the first dropped file, then the trimmed string; unparseable
     * values are skipped silently, and the drop counts as completed only when a URL was found.
     */
    private void handleDragDropped(DragEvent de) {
        URL url = null;
        
        Dragboard db = de.getDragboard();
        if (db.hasUrl()) {
            String s = getUrl(db);
            if (s != null) {
                try {
                    url = URLUtil.createURL(s);
                } catch (MalformedURLException e) {}
            }
        }
        
        if (url == null && db.hasFiles()) {
            List<File> files = getFiles(db);
            if (files != null && files.size() > 0) {
                url = FileUtil.fileToURL(files.get(0));
            }
        }
        
        if (url == null && db.hasString()) {
            String s = getString(db);            
            if (s != null) {
                s = s.trim();
                if (s.length() > 0) {
                    try {
                        url = URLUtil.createURL(s);
                    } catch (MalformedURLException e) {}
                }
            }
        }

        de.setDropCompleted(url != null);
        de.consume();
        
        if (url != null) {
            editIframeInfo(url);
        }
    }

    /**
     * These three helpers map any exception from the dragboard to null.
     */
    private static String getUrl(Dragboard db) {
        try {
            return db.getUrl(); // Any exception means no URL.
        } catch (Exception e) {
            return null;
        }
    }
    
    private static List<File> getFiles(Dragboard db) {
        try {
            return db.getFiles(); // Any exception means no files.
        } catch (Exception e) {
            return null;
        }
    }

    private static String getString(Dragboard db) {
        try {
            return db.getString(); // Any exception means no string.
        } catch (Exception e) {
            return null;
        }
    }
}
