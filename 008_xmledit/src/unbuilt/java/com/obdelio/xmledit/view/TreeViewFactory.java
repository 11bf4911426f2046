/*
 * Builds the gadgets of a tree-style document view: each element becomes a TreeView, while
 * attributes, text, comments and processing instructions become either full views or compact
 * outlines, depending on the show flags in Settings. Settings also holds the bitmaps, icons and
 * geometry constants that TreeView reads for layout, painting and hit testing. setDocument caches
 * the document type, falling back to the unconstrained one, which decides whether text keeps its
 * whitespace. setSettings swaps the bundle and rebuilds from the root, and elementAttributeChanged
 * tells the caller whether an attribute change needs a rebuild or only a refresh.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.Bitmap;
import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Image;

public class TreeViewFactory extends ViewFactory {
    public static class Settings {
        /*
         * General
         */

        public static final Bitmap collapseBitmap = new Bitmap
            (9, 9,
             new byte[] 
             // offColor, onColor.
             { -1, 1,  1, 1,  1, 1,  1, 1,  125,1,  1, 1,  1, 1,  1, 1, -1,1
             });

        /**
         * Cached bitmap size used by TreeView for the button, the child indent, the connector
         * column and the mouse hit zone. The expand bitmap is built with the same 9×9 arguments
         * and relies on these values too.
         */
        public static final int collapseBitmapWidth = collapseBitmap.getWidth();
        public static final int collapseBitmapHeight =  collapseBitmap.getHeight();


        public static final Bitmap expandBitmap = new Bitmap
            (9, 9,
             new byte[] 
             // offColor, onColor.
             { -1, 1,  1, 1, 17, 1, 17,1,  125,1, 17, 1, 17, 1,  1, 1, -1,1
             });

        /**
         * Additional arc length.
         *
         * @see TreeView#paintHead
         */
        public static final int arcIndent = 5;
        
        /*
         * Tree view setting
         */

        public TreeView.Settings elementSettings;

        /*
         * Attribute view settings.
         */

        public AttributeView.Settings attributeSettings;
        /**
         * Settings for the compact gadget shown in place of the full attribute view while
         * showAttribute is false.
         */
        public Outline.Settings attributeOutlineSettings;

        /*
         * Text view settings
         */

        public WordView.Settings textSettings;
        /**
         * Used instead of textSettings when the parent element's xml:space resolves to preserve.
         */
        public  CharView.Settings preformattedTextSettings;
        public Outline.Settings textOutlineSettings;

        /*
         * Comment view settings
         */

        public CharView.Settings commentSettings;
        public Outline.Settings commentOutlineSettings;
        
        /*
         * PI view settings
         */

        public  CharView.Settings piSettings;
        public Outline.Settings piOutlineSettings;

        /*
         * Display types of children items: show or outline.
         */

        public boolean showAttribute;
        /**
         * Each flag chooses between the full view (true) and the outline gadget (false) for its
         * kind of node.
         */
        public boolean showText;
        public boolean showComment;
        public boolean showPI;


        /*
         * Instance + construction
         */

        public Settings() {
            // elementIcon is declared below, but static fields are initialised before any
            // constructor runs, so it is already loaded here.
            elementSettings = new TreeView.Settings();
            elementSettings.icon = elementIcon;
            
            attributeSettings = new AttributeView.Settings();
            attributeOutlineSettings = new Outline.Settings();
            attributeOutlineSettings.icon = attributeIcon;
            
            textSettings = new WordView.Settings();
            preformattedTextSettings = new CharView.Settings();

            textOutlineSettings = new Outline.Settings();
            textOutlineSettings.icon = textIcon;

            commentSettings = new CharView.Settings();
            /**
             * Default: yellowish.
             */
            commentSettings.borderColor = new Color(128, 128, 0);
            commentSettings.contentBackgroundColor = new Color(255, 255, 192);

            commentOutlineSettings = new Outline.Settings();
            commentOutlineSettings.icon = commentIcon;

            piSettings = new CharView.Settings();
            // Processing instruction views show their label automatically; comment views keep the
            // CharView default.
            piSettings.autoLabel = true;

            /**
             * Default: greenish.
             */
            piSettings.borderColor = new Color(0, 128, 0);
            piSettings.contentBackgroundColor = new Color(192, 255, 192);

            piOutlineSettings = new Outline.Settings();
            piOutlineSettings.icon = piIcon;

            // All four kinds start out as outlines.
            showAttribute = false;
            showText = false;
            showComment = false;
            showPI = false;
        }

        /*
         * Icons.
         */

        public static Image elementIcon =
            ImageResource.get(treeViewFactoryClass != null ? treeViewFactoryClass : (treeViewFactoryClass = classForName("com.obdelio.xmledit.view.TreeViewFactory")), "element.gif");

        /**
         * Each icon resolves its resource against TreeViewFactory's class. The class is looked up
         * by name once and cached in treeViewFactoryClass; the first initializer to run does the
         * lookup and the rest reuse it.
         */
        public static Image attributeIcon =
            ImageResource.get(treeViewFactoryClass != null ? treeViewFactoryClass : (treeViewFactoryClass = classForName("com.obdelio.xmledit.view.TreeViewFactory")), "attribute.gif");

        public static Image textIcon =
            ImageResource.get(treeViewFactoryClass != null ? treeViewFactoryClass : (treeViewFactoryClass = classForName("com.obdelio.xmledit.view.TreeViewFactory")), "text.gif");

        public static Image commentIcon =
            ImageResource.get(treeViewFactoryClass != null ? treeViewFactoryClass : (treeViewFactoryClass = classForName("com.obdelio.xmledit.view.TreeViewFactory")), "comment.gif");

        public static Image piIcon =
            ImageResource.get(treeViewFactoryClass != null ? treeViewFactoryClass : (treeViewFactoryClass = classForName("com.obdelio.xmledit.view.TreeViewFactory")), "pi.gif");
    }


    /*
     * Instance + construction
     */

    protected DocumentType docType;
    protected boolean isUnconstrainedDocType;
    /**
     * Each factory starts with its own default bundle; all element views it creates share
     * elementSettings.
     */
    protected Settings settings = new Settings();

    public TreeViewFactory(DocumentView docView) {
        super(docView);
    }

    /**
     * Document set; or null when
     * {@link DocumentView#setDocument(com.obdelio.xmledit.doc.Document)}
     * has received a null document.
     */
    public void setDocument(Document doc) {
        super.setDocument(doc);

        // A null document leaves docType and isUnconstrainedDocType at their previous values.
        if (doc != null) {
            docType = (DocumentType)
                doc.getProperty("DOCUMENT_TYPE");

            // With no document type property, the unconstrained type is used, and createTextView
            // then asks the element itself about preserve-space.
            if (docType == null) { 
                docType = UnconstrainedDocumentType.INSTANCE;
            }

            isUnconstrainedDocType = 
                docType instanceof UnconstrainedDocumentType;
        }
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
        applySettings();
    }
    public void applySettings() {
        // The view is rebuilt from the root only when a document is set; otherwise the new
        // settings apply when views are next created.
        if (doc != null) {
            docView.rebuildView(doc.getRootElement());
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Indicates other views which need to be rebuilt or
     * refreshed. A rebuild is required when <code>xml:space</code>
     * changes while texts are shown, when the first attribute is added
     * or when the last attribute is removed; otherwise a refresh is
     * enough.
     */
    public int elementAttributeChanged(ElementAttributeEvent e, int pos) {
        boolean rebuild;

	// While text is shown, an xml:space change can switch text views between CharView and
	// WordView, which needs a rebuild.
	if (settings.showText && e.getName() == Name.XML_SPACE) {
	    rebuild = true;
	} else {
            // The count is read after the change: 1 after an add or 0 after a removal means the
            // attribute gadget in slot 0 must be created or dropped. Every other change only
            // refreshes.
            int naa = e.getElementSource().getAttributeCount();

	    switch (e.getId()) {
            case 20:
                // First attribute added?
                rebuild = naa == 1;
                break;
                
            case 22:
                // Last attribute removed?
                rebuild = naa == 0;
                break;
                
            default:
                rebuild = false;
                break;
	    }
        }
            
        return rebuild ? ViewFactory.REBUILD_VIEW : 
            ViewFactory.REFRESH_VIEW;
    }
    public ElementView createElementView(Element elem, ElementView parent) {
        TreeView view = new TreeView(elem, settings.elementSettings);

        if (elem.getAttributeCount() > 0) {
            Gadget attrView;

            if (settings.showAttribute) {
                attrView = new AttributeView(elem, settings.attributeSettings);
            } else {
                attrView = new AttributeOutline(elem, 
                                                settings.attributeOutlineSettings);
            }

            // Slot 0 is what TreeView.addChildViewGadgets compensates for by shifting child
            // indexes by one.
            view.insertChild(0, attrView);
        }

        return view;
    }

    public TextNodeView createTextView(Text text, ElementView parent) {
	if (!settings.showText) {
            return new TextNodeOutline(text, settings.textOutlineSettings);
	} 

        // The text's parent is cast to Element, so a text must sit directly under an element.
        Element elem = (Element) text.getParent();
        boolean preserveSpace;

        // An unconstrained type asks the element directly; otherwise the document type resolves
        // xml:space with a default. Null means not preserved, and the value is trimmed first, so "
        // preserve " gives a CharView while "default" gives a WordView.
        if (isUnconstrainedDocType) {
            preserveSpace = elem.hasPreserveSpace();
        } else {
            String value = docType.lookupElementAttribute
                (elem, Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);

            if (value == null) {
                preserveSpace = false;

            } else {
                preserveSpace = value.trim().equals("preserve");
            }
        }
            
	if (preserveSpace) {
            return new CharView(text, settings.preformattedTextSettings);
        }
        return new WordView(text, settings.textSettings);
    }
    public TextNodeView createCommentView(Comment comment, ElementView parent) {
	// With showComment off, comments use the outline gadget with commentOutlineSettings.
	if (settings.showComment) {
	    return new CharView(comment, settings.commentSettings);
        }
	return new TextNodeOutline(comment, settings.commentOutlineSettings);
    }
    public TextNodeView createProcessingInstructionView(ProcessingInstruction pi, ElementView parent) {
	// With showPI off, processing instructions use the outline gadget with piOutlineSettings.
	if (settings.showPI) {
	    return new CharView(pi, settings.piSettings);
        }
	return new TextNodeOutline(pi, settings.piOutlineSettings);
    }

    /*
     * Class
     */

    static Class treeViewFactoryClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so this can be called
     * from static field initializers, which cannot throw checked exceptions.
     */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
