package com.obdelio.xmledit.stylesheet;

/**
 * Pairing of a selector with the style spec it applies, identified by an int id. The id orders
 * rules of equal specificity: the higher, the more recent.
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

    public void setId(int id) {
	this.id = id;
    }

    public Selector getSelector() {
	return selector;
    }

    public StyleSpec getStyleSpec() {
	return spec;
    }
}
