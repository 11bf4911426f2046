/*
 * Double dispatch over name classes: a name class's accept calls one of these methods with its own
 * parts, and except and choice parts arrive as NameClassBase so a visitor can recurse into them.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Visits the kinds of name class (see {@link NameClassBase#accept}).
 */
interface NameClassVisitor
{
    void visitName(Name name);

    void visitNsName(Namespace namespace);

    void visitNsNameExcept(Namespace namespace, NameClassBase except);

    void visitAnyName();

    void visitAnyNameExcept(NameClassBase except);

    void visitChoice(NameClassBase nameClass1, NameClassBase nameClass2);
}
