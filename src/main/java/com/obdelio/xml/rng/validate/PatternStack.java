/*
 * Stack over PatternList: push appends, and pop drops the top by shrinking size.
 */
package com.obdelio.xml.rng.validate;

final class PatternStack extends PatternList {
    public void push(Pattern p)
    {
	add(p);
    }

    public void pop()
    {
        if( size == 0 ) throw new RuntimeException();
        --size;
    }
}
