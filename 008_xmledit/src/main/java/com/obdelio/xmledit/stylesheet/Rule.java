package com.obdelio.xmledit.stylesheet;

/**
 * Immutable pairing of a selector with the style spec it applies, identified by an int id.
 */
public final class Rule {
    private int id;
    private Selector selector;
    private StyleSpec spec;

    public Rule(int id, Selector selector, StyleSpec spec) {
	this.id = id;
	this.selector = selector;
	this.spec = spec;
    }

    public int getId() {
	return id;
    }

    public Selector getSelector() {
	return selector;
    }

    public StyleSpec getStyleSpec() {
	return spec;
    }
}
