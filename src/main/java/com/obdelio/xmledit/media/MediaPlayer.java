/*
 * Swing panel that embeds a JavaFX media pane for one document element and connects it to the
 * editor's element model. The constructor prepares the Swing side and queues scene creation on the
 * JavaFX application thread. Once the scene exists, elementChanged pulls a fresh MediaInfo from
 * the delegate and hands it to the pane, again on the JavaFX thread. updateSize, selectElement,
 * showObjectView and editMediaInfo reach the DocumentView through the component wrapper, and they
 * do nothing until setComponentWrapper has been called. editMediaInfo writes edited info back
 * through the delegate inside one document edit and one mark transaction.
 */
package com.obdelio.xmledit.media;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Dimension;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.Scene;

/**
 * Panel wrapping a MediaPaneContainer.
 * 
 * @exclude
 */
public final class MediaPlayer 
    extends NonFocusableJFXPanel 
    implements WrappedComponent, CustomViewManager.BasicElementEditor
{
    //--------------------------------------------------------------------------
    // Creation & destruction
    //--------------------------------------------------------------------------

    public MediaPlayer(final Boolean isAudioPane, Element element, 
                       MediaPlayerDelegate delegate)
    {
        this.isAudioPane = isAudioPane;
        this.element = element;
        this.delegate = delegate;

        mediaInfo = new MediaInfo();

        // Give the panel a non-zero initial preferred size.
        setPreferredSize(new Dimension(32, 32));

        // Keeps the JavaFX runtime running when its last window closes, so players created later
        // can still queue work on the JavaFX thread.
        if (Platform.isImplicitExit())
            Platform.setImplicitExit(false);

        // The scene must be built on the JavaFX application thread, so mediaPaneContainer stays
        // null until this task runs; that is why the other methods test it for null.
        Platform.runLater(new Runnable() {
                public void run() {
                    initScene(isAudioPane);
                }
            } );
    }

    private void initScene(Boolean isAudioPane)
    {
        mediaPaneContainer = new MediaPaneContainer(isAudioPane, this);
        mediaPaneContainer.setStyle("-fx-background-color: #F0F0F0;");        
        setScene(new Scene(mediaPaneContainer));

        // Loads the initial media info as soon as the pane exists; the events argument is not used
        // by elementChanged.
        elementChanged(null);
    }

    // CustomViewManager.BasicElementEditor.
    
    public void customViewAdded() 
    {}

    public void customViewRemoved() 
    {
        // Disposal is queued on the JavaFX thread, and nothing is disposed if the scene has not
        // been built yet.
        if (mediaPaneContainer != null) {
            Platform.runLater(new Runnable() {
                    public void run() {
                        mediaPaneContainer.dispose();
                    }
                } );    
        }
    }

    public void commitChanges() 
    {}

    //--------------------------------------------------------------------------
    // Dynamic update
    //--------------------------------------------------------------------------

    public void elementChanged(DocumentEvent[] events)
    {
        // A new object is filled each time, and the queued JavaFX task reads the field when it
        // runs, so it sees whichever MediaInfo is current at that moment.
        mediaInfo = new MediaInfo();
        
        // A failing delegate is only reported, and the pane still receives the possibly partly
        // filled info.
        try {
            delegate.getMediaInfo(element, mediaInfo);
        } catch (Exception e) {
            reportError("cannot invoke " + 
                        delegate.getClass().getName() + ".getMediaInfo", e);
        }

        Platform.runLater(new Runnable() {
                public void run() {
                    // Covers calls made before initScene has run on the JavaFX thread.
                    if (mediaPaneContainer != null)
                        mediaPaneContainer.mediaChanged(mediaInfo);
                }
            });
    }

    private void reportError(String message, Throwable e)
    {
        System.err.println("Error for " + element.getXPath() + ": " +
                           message + ": " + ThrowableUtil.detailedReason(e));
    }

    //--------------------------------------------------------------------------
    // Interaction with DocumentView
    //--------------------------------------------------------------------------

    // WrappedComponent.

    public void setComponentWrapper(ComponentWrapper wrapper)
    {
        this.componentWrapper = wrapper;
    }

    public ComponentWrapper getComponentWrapper()
    {
        return componentWrapper;
    }

    /**
     * Receives the pane's size in fractional pixels and rounds it to the nearest int, so 320.6 x
     * 180.4 becomes 321 x 180; the wrapper is then refreshed so the view lays out the panel again.
     */
    void updateSize(double width, double height)
    {
        Dimension dim = getPreferredSize();

        if (dim.width != width || dim.height != height) {
            dim.width = (int) Math.rint(width);
            dim.height = (int) Math.rint(height);
            setPreferredSize(dim);

            if (componentWrapper != null)
                componentWrapper.refresh();
        }
    }

    void selectElement()
    {
        if (componentWrapper == null)
            return;

        // The wrapper's root is cast to DocumentView, so this component must sit inside a document
        // view.
        DocumentView view = (DocumentView) componentWrapper.getRoot();
        view.selectNode(element);
    }

    void showObjectView()
    {
        if (componentWrapper == null)
            return;
        
        DocumentView view = (DocumentView) componentWrapper.getRoot();

        // The object view is shown only if selecting the element succeeded.
        if (view.selectNode(element))
            view.executeCommand("showObjectView", "true", -1, -1);
    }

    //--------------------------------------------------------------------------

    void editMediaInfo(URL targetDocumentURL)
    {
        if (componentWrapper == null)
            return;

        DocumentView view = (DocumentView) componentWrapper.getRoot();
        String desc = Msg.msg("editElement", 
                              element.getName().format(false, element));
        // Relative media paths typed in the editor resolve against the parent of the element's
        // base URL; a null base stays null.
        URL base = element.getBaseURL();

        if (base != null)
            base = URLUtil.getParent(base);

        MediaInfoEditor editor = new MediaInfoEditor(
            view.getPanel(), desc, isAudioPane, base);

        MediaInfo result = editor.editMediaInfo(mediaInfo, targetDocumentURL);

        // A cancelled edit (null) or unchanged info leaves the document untouched, so no empty
        // undo step is recorded.
        if (result != null && !result.equals(mediaInfo)) {
            mediaInfo = result;

            MarkManager markManager = view.getMarkManager();
            // The mark and edit brackets stay balanced because the delegate's exception is caught
            // before endEdit and endMark.
            markManager.beginMark();
            Document document = view.getDocument();
            document.beginEdit();

            boolean described = false;

            try {
                delegate.setMediaInfo(element, mediaInfo);
                described = true;
            } catch (Exception e) {
                reportError("cannot invoke " + 
                            delegate.getClass().getName() + ".setMediaInfo", 
                            e);
            }

            document.endEdit();

            // The undo step is named only when the delegate succeeded.
            if (described)
                view.describeUndo(desc);

            // Clears the secondary selection and the mark, then makes the element itself the
            // selection and moves the caret inside it.
            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            markManager.set("SELECTED", element);

            view.ensureDotIsInside(element);
            markManager.endMark();
        }
    }

    //--------------------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------------------

    public final Boolean isAudioPane;
    public final Element element;
    public final MediaPlayerDelegate delegate;

    /**
     * Replaced rather than mutated by elementChanged and editMediaInfo, and also read on the
     * JavaFX thread.
     */
    private MediaInfo mediaInfo;
    /**
     * Assigned on the JavaFX thread by initScene; null before that.
     */
    private MediaPaneContainer mediaPaneContainer;
    private ComponentWrapper componentWrapper; // WrappedComponent.
}
