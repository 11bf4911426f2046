/*
 * Checks the DocBook character entity table: getChar maps an entity name to its code point,
 * including ISO Greek names, and returns -1 for an unknown name.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharEntitiesTest
{
    @Test
    public void docBookEntitiesMapNamesToCharacters()
    {
        CharEntities entities = CharEntities.getDocBookInstance();

        assertEquals(0x00E9, entities.getChar("eacute"));
        assertEquals(0x2014, entities.getChar("mdash"));
        assertEquals(0x03B1, entities.getChar("alpha"));
        assertEquals('<', entities.getChar("lt"));
        assertEquals(-1, entities.getChar("noSuchEntity"));
        // ISO Greek 1 name of the capital alpha.
        assertEquals(0x0391, entities.getChar("Agr"));
    }
}
