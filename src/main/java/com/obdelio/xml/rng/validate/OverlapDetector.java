package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;

/**
 * Tells whether two name classes have a name in common.
 * <p>
 * Each name class is reduced to a few representative names: its single
 * names, a name of each of its namespaces which no schema can name (local
 * part {@link Name#NOT_A_LOCAL_PART}), and a name which belongs to no
 * namespace of the schema for <tt>anyName</tt>. Two name classes overlap
 * if and only if one of the representative names of either is contained in
 * both.
 */
final class OverlapDetector implements NameClassVisitor
{
    /**
     * A name in a namespace which no schema uses: the representative of
     * <tt>anyName</tt>.
     */
    private static final Name ANY_REPRESENTATIVE =
        Name.get(Namespace.get("http://www.obdelio.com/xmleditor/namespace/private/overlap"),
                 Name.NOT_A_LOCAL_PART);

    private final ArrayList<Name> names = new ArrayList<Name>();

    private OverlapDetector()
    {
    }

    /**
     * Returns true if some name is contained in both name classes.
     */
    public static boolean overlap(NameClassBase nameClass1,
                                  NameClassBase nameClass2)
    {
        // A fresh detector per call, so samples never carry over between calls.
        OverlapDetector detector = new OverlapDetector();
        nameClass1.accept(detector);
        nameClass2.accept(detector);

        // Samples of both classes share one list; duplicates can occur and only repeat a test.
        for (Name name : detector.names) {
            if (nameClass1.containsName(name) &&
                nameClass2.containsName(name)) {
                // The first sample found in both classes settles the answer.
                return true;
            }
        }
        return false;
    }

    public void visitName(Name name)
    {
        names.add(name);
    }

    public void visitNsName(Namespace namespace)
    {
        names.add(Name.get(namespace, Name.NOT_A_LOCAL_PART));
    }

    public void visitNsNameExcept(Namespace namespace, NameClassBase except)
    {
        names.add(Name.get(namespace, Name.NOT_A_LOCAL_PART));
        // Names singled out by the exception are candidates too, since an overlap can hinge on
        // exactly those names.
        except.accept(this);
    }

    public void visitAnyName()
    {
        names.add(ANY_REPRESENTATIVE);
    }

    public void visitAnyNameExcept(NameClassBase except)
    {
        names.add(ANY_REPRESENTATIVE);
        // Same reasoning as for nsName except: the exception's names are tested too.
        except.accept(this);
    }

    public void visitChoice(NameClassBase nameClass1,
                            NameClassBase nameClass2)
    {
        nameClass1.accept(this);
        nameClass2.accept(this);
    }
}
