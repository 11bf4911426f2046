/*
 * A small replacement for SpellException of the spell-checker engine com.obdelio.spellcheck,
 * written from this project's callers: the checker cannot do what was asked (no dictionary, no
 * language selected, unknown language or dictionary name).
 */
package com.obdelio.spellcheck.engine;

public class SpellException extends Exception {
    public SpellException(String message) {
        super(message);
    }
}
