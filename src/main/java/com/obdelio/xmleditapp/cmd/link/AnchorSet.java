/*
 * Holds the anchors that a link scheme collects from one XML document, and records a load failure
 * as a message instead of throwing it. Anchors can be passed in, collected from an already parsed
 * document, or left null so that getAnchors loads them from location on first use. ungetAnchors
 * drops the anchors and the set of referenced URLs derived from them, so the next access reloads
 * both. Each lazy load changes state, which lets callers notice reloaded content. combineWith
 * swaps in another set's anchors for that set's document.
 */
package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.net.URL;
import java.util.HashSet;

/**
 * Collection of anchors found in a given XML document.
 *
 */
public final class AnchorSet {
	/**
	 * The location of the XML document.
	 * 
	 */
	public final URL location;

	/**
	 * The scheme of all the anchors stored in this AnchorSet.
	 * 
	 */
	public final LinkScheme linkScheme;

	private Anchor[] anchors;
	private String loadError;

	/**
	 * Starts at 0 in every constructor and changes only in loadAnchors, where it wraps from
	 * Integer.MAX_VALUE back to 0 instead of going negative.
	 */
	private int state;
	/**
	 * Built lazily by referencesURL from location plus each anchor location, and set to null
	 * whenever the anchors are reloaded or dropped.
	 */
	private HashSet<URL> referencedURLs;

	public AnchorSet(URL location, LinkScheme linkScheme) {
		this(location, linkScheme, null, null);
	}

	public AnchorSet(URL location, LinkScheme linkScheme, Anchor[] anchors, String loadError) {
		this.location = location;
		this.linkScheme = linkScheme;
		this.anchors = anchors;
		this.loadError = loadError;

		this.state = 0;
	}

	public AnchorSet(Document xdoc, boolean focusNodeAvailable, LinkScheme linkScheme) {
		this.location = xdoc.getSourceURL();
		this.linkScheme = linkScheme;

		try {
			anchors = linkScheme.collectAnchors(xdoc, focusNodeAvailable);
			loadError = null;
		} catch (Exception e) {
			// A failed collection leaves an empty, non-null array, so getAnchors won't retry until
			// ungetAnchors is called.
			anchors = new Anchor[0];
			loadError = ThrowableUtil.reason(e);
		}

		state = 0;
	}

	public Anchor[] getAnchors() {
		if (anchors == null)
			loadAnchors();
		return anchors;
	}

	private void loadAnchors() {
		try {
			Document xdoc = LinkSchemeUtil.loadDocument(linkScheme, location);
			anchors = linkScheme.collectAnchors(xdoc, true);
			loadError = null;
		} catch (Exception e) {
			anchors = new Anchor[0];
			loadError = ThrowableUtil.reason(e);
		}

		if (state == Integer.MAX_VALUE)
			state = 0;
		else
			++state;

		// The cached URLs were derived from the previous anchors and must be rebuilt from the new
		// ones.
		referencedURLs = null;
	}

	public String getLoadError() {
		return loadError;
	}

	public int getState() {
		return state;
	}

	public void ungetAnchors() {
		if (anchors != null) {
			anchors = null;
			referencedURLs = null;
		}
	}

	public Anchor[] getAnchors(LinkType linkType, URL loadBase) {
		Anchor[] anchors = getAnchors();
		if (linkType == null)
			return anchors;

		// The result starts at full length and is trimmed afterwards: for example, 5 anchors of
		// which 2 can be targeted yield an array of 2.
		int len = anchors.length;
		Anchor[] retval = new Anchor[len];

		int j = 0;
		for (int i = 0; i < len; ++i) {
			Anchor a = anchors[i];
			if (linkType.canTarget(a, loadBase))
				retval[j++] = a;
		}

		if (j != retval.length)
			retval = ArrayUtil.trimToSize(retval, j);
		return retval;
	}

	public boolean referencesURL(URL url) {
		if (referencedURLs == null) {
			Anchor[] anchors = getAnchors();
			referencedURLs = new HashSet<URL>();
			// Adding location means a set always references its own document, even when it has no
			// anchors.
			referencedURLs.add(location);

			for (int i = 0, len = anchors.length; i < len; ++i)
				referencedURLs.add(anchors[i].getLocation());
		}

		return referencedURLs.contains(url);
	}

	public AnchorSet combineWith(AnchorSet other) {
		Anchor[] anchors = getAnchors();
		int count1 = anchors.length;
		String loadError = getLoadError();

		// The merge happens only if both sets loaded without error, this set references the
		// other's location, and both use schemes of the same name; otherwise this set is returned
		// unchanged.
		if (loadError != null)
			return this;

		URL url = other.location;
		if (!referencesURL(url))
			return this;

		if (!other.linkScheme.getName().equals(linkScheme.getName()))
			return this;

		Anchor[] anchors2 = other.getAnchors();
		int count2 = anchors2.length;
		String loadError2 = other.getLoadError();

		if (loadError2 != null)
			return this;

		Anchor[] retval = new Anchor[count1 + count2];

		int j = 0;
		int i = 0;
		// This set's anchors at the other's location are replaced by the other's anchors there.
		// For example, 3 own anchors with 1 at url plus 4 others with 2 at url give a length-7
		// array trimmed to 4.
		for (; i < count1; ++i) {
			Anchor a = anchors[i];
			if (!a.getLocation().equals(url))
				retval[j++] = a;
		}

		for (i = 0; i < count2; ++i) {
			Anchor a = anchors2[i];
			if (a.getLocation().equals(url))
				retval[j++] = a;
		}

		if (j != retval.length)
			retval = ArrayUtil.trimToSize(retval, j);

		// Passing the anchors with a null error means the new set never loads lazily.
		return new AnchorSet(location, linkScheme, retval, null);
	}

	/**
	 * Produces a textual representation of this AnchorSet.
	 * 
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("------------------------------------------------\n");
		sb.append(location);
		sb.append("\n------------------------------------------------\n");

		Anchor[] anchors = getAnchors();
		for (int i = 0; i < anchors.length; ++i) {
			if (i > 0)
				sb.append('\n');
			toString(anchors[i], sb);
		}

		sb.append("\n================================================\n");
		return sb.toString();
	}

	/**
	 * Produces a textual representation of an anchor.
	 * 
	 */
	public static String toString(Anchor anchor) {
		StringBuilder sb = new StringBuilder();
		toString(anchor, sb);
		return sb.toString();
	}

	/**
	 * Produces a textual representation of an anchor.
	 * 
	 * @param output the output StringBuilder
	 */
	public static void toString(Anchor anchor, StringBuilder output) {
		output.append(anchor.getLabel());
		String description = anchor.getDescription();
		if (description != null) {
			output.append(" \"");
			output.append(description);
			output.append('"');
		}

		output.append("\n(");
		output.append(anchor.getLocation().toExternalForm());
		output.append(')');
	}
}
