/*
 * A small replacement for CharSequence of the spell-checker engine com.obdelio.spellcheck, written
 * from this project's callers: marks a text that the editor hands to the engine. The engine reads
 * any java.lang.CharSequence.
 */
package com.obdelio.spellcheck.util;

public interface CharSequence extends java.lang.CharSequence {
}
