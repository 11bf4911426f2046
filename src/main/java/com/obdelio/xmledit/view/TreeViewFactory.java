/*
 * Builds the view gadgets for each node kind and keeps them in step with the document and the
 * current settings. setDocument caches the document type, and createTextView reads it to decide
 * whether a text node's whitespace is preserved. That decision, together with the show flags in
 * the settings, picks a character view, a word-wrapped view or an outline. Changing settings or
 * xml:space triggers a rebuild, so the choice is made again.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;

/**
 * A ViewFactory able to create NodeViews whose presentation
 * is strongly influenced by various properties stored into a TreeViewSettings
 * object.
 */
public class TreeViewFactory extends ViewFactory
{	
	protected TreeViewSettings settings = new TreeViewSettings();

	protected DocumentType docType;
	protected boolean isDummyDocType;

	public TreeViewFactory(DocumentView docView)
	{
		super(docView);
		// The panel font size seeds the settings, so text sizes start from the panel's current
		// font.
		settings.setBaseFontSize(docView.getPanel().getFont().getSize());
	}

	public void setDocument(Document doc)
	{
		super.setDocument(doc);

		if (doc != null) {
			docType = (DocumentType)
				doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

			// With no stored type, the any-type instance stands in, so createTextView always has a
			// docType to query.
			if (docType == null) {
				docType = AnyDocumentType.INSTANCE;
			}

			// When set, xml:space is read directly from the parent element instead of through
			// declared defaults.
			isDummyDocType = docType instanceof AnyDocumentType;
		}
	}

	public void setSettings(TreeViewSettings settings)
	{
		this.settings = settings;
		applySettings();
	}
	public void applySettings()
	{
		// Without a document there is nothing to rebuild, so new settings only take effect once
		// one is set.
		if (doc != null) {
			docView.rebuildView(doc.getRootElement());
		}
	}
	public TreeViewSettings getSettings()
	{
		return settings;
	}
	
	public Effect attributeChanged(AttributeEvent e, int listenerIndex)
	{
		if (e.getName() == Name.XML_SPACE) {
			// xml:space decides which kind of view is created for 
			// text nodes ==> the view must be rebuilt.
			return Effect.REBUILD;
		} else {
			// Other changes in attribute values only require a repaint.
			return Effect.REFRESH;
		}
	}

	public ElementView createElementView(Element e, ElementView parentView)
	{
		return new TreeView(e, settings);
	}

	public TextNodeView createTextView(Text text, ElementView parentView)
	{
		Element parent = (Element) text.getParent();

		boolean preserve = false;

		if (isDummyDocType) {
			preserve = AttributeUtil.hasPreserveSpace(parent);
		} else {
			String value = docType.lookupElementAttribute(parent, 
				Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);

			if (value != null) {
				// Only a trimmed value of exactly "preserve" counts: " preserve " gives true,
				// "default" gives false, and a null lookup leaves false.
				preserve = value.trim().equals("preserve");
			}
		}

		// When text is hidden, the outline still receives the preserve flag.
		if (settings.showText) {
			if (preserve) {
				return new CharView(text, settings);
			} else {
				return new WordView(text, settings);
			}
		} else {
			return new TextNodeOutline(text, preserve, settings);
		}
	}
	public TextNodeView createCommentView(Comment comment, ElementView parentView)
	{
		if (settings.showComment) {
			return new CharView(comment, settings);
		} else {
			return new TextNodeOutline(comment, true, settings);
		}
	}
	public TextNodeView createProcessingInstructionView(
		ProcessingInstruction pi, ElementView parentView)
	{
		if (settings.showPI) {
			return new CharView(pi, settings);
		} else {
			return new TextNodeOutline(pi, true, settings);
		}
	}
}
