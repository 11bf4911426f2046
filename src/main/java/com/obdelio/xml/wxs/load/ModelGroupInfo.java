/*
 * Shared base for model groups. init reads minOccurs and maxOccurs, then builds an Info for each
 * recognised child element and appends them in document order. toParticle converts the children
 * into particles and hands the surviving ones to the subclass's createParticle, while toParticle2
 * passes the element declaration map to each child in turn. Both conversions treat a 0..0 group as
 * absent.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Particle;

import java.util.IdentityHashMap;

abstract class ModelGroupInfo extends Info
{
    protected ModelGroupInfo(Info parent)
    {
        super(parent);
    }

    /**
     * Grows the array by one on each call, copying all existing entries; the order of calls
     * becomes the particle order.
     */
    public void add(Info particleInfo)
    {
        if (this.particleInfo == null)
        {
            this.particleInfo = new Info[] { particleInfo };
        }
        else
        {
            Info[] newList = new Info[this.particleInfo.length + 1];

            System.arraycopy(this.particleInfo, 0,
                             newList, 0, this.particleInfo.length);
            newList[this.particleInfo.length] = particleInfo;
            this.particleInfo = newList;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors errors, SchemaErrors loadErrors)
    {
        super.init(element, schemaInfo, context, errors, loadErrors);

        // Both bounds default to 1 when the attribute is absent.
        this.minOccurs = getNonNegativeIntAttribute(
            element, _MIN_OCCURS, 1
        );
        
        this.maxOccurs = getMaxOccursAttribute(
            element, _MAX_OCCURS, 1
        );

        // Elements with any other name are skipped without error, as are non-element nodes.
        for (Node child=element.getFirstChild();
             child != null; child=child.getNextSibling())
        {
            // Element nodes only.
            if (child.getType() == Node.Type.ELEMENT)
            {
                // Reuses the element parameter for the current child; the group's own element is
                // not needed after the occurs attributes are read.
                element = (Element)child;

                Name name = element.getName();

                if (name == XSD_ELEMENT)
                {
                    ElementInfo elementInfo = new ElementInfo(this);

                    elementInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(elementInfo);
                }
                else if (name == XSD_SEQUENCE)
                {
                    SequenceInfo sequenceInfo = new SequenceInfo(this);

                    sequenceInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(sequenceInfo);
                }
                else if (name == XSD_CHOICE)
                {
                    ChoiceInfo choiceInfo = new ChoiceInfo(this);

                    choiceInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(choiceInfo);
                }
                else if (name == XSD_ALL)
                {
                    AllInfo allInfo = new AllInfo(this);

                    allInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(allInfo);
                }
                else if (name == XSD_GROUP)
                {
                    GroupInfo groupInfo = new GroupInfo(this);

                    groupInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(groupInfo);
                }
                else if (name == XSD_ANY)
                {
                    AnyInfo anyInfo = new AnyInfo(this);

                    anyInfo.init(element, schemaInfo, context, errors, loadErrors);
                    add(anyInfo);
                }
            }
        }
    }

    public boolean toParticle(Particle[] parts, int index, LoadState state)
    {
        // A failed occurs check aborts the conversion. A 0..0 group stores null before its
        // children are converted, so they are never turned into particles.
        if (!checkOccurs(minOccurs, maxOccurs, state))
            return false;
        else if (minOccurs==0 && maxOccurs==0)
        {
            // cos-all-limited.2?
            parts[index] = null;
            return true;
        }

        Info[] list = (particleInfo != null) ? particleInfo : NO_PARTICLE_INFO;

        Particle[] children = new Particle[list.length];
        int count = 0;
        int min = minOccurs;

        for (int i=0; i < list.length; ++i)
        {
            // A child that yields null does not advance count, so the next child overwrites its
            // slot. Such an empty branch makes a choice optional.
            if (!list[i].toParticle(children, count, state))
                return false;

            // Example: a choice of an element and a 0..0 sequence. The sequence leaves slot 1
            // null, count stays 1 and min becomes 0, giving a one-particle choice with minOccurs
            // 0. In a non-choice group, null children are simply dropped.
            if (children[count] != null)
                ++count;
            else if (this instanceof ChoiceInfo)
                min = 0;
        }

        if (count == 0)
        {
            // There's not a single interesting child => ignore
            // this model group.
            parts[index] = null;
        }
        else
        {
            // Trimming ensures createParticle receives exactly count non-null particles; for
            // example, 3 children with 1 dropped become a 2-element array.
            if (count < children.length)
            {
                // Trim list.
                Particle[] newList = new Particle[count];
                System.arraycopy(children, 0, newList, 0, count);
                children = newList;
            }

            // min differs from minOccurs only for a choice with an empty branch; a null result
            // from createParticle is reported as failure.
            parts[index] = createParticle(children, min, maxOccurs, state);

            if (parts[index] == null)
                return false;
        }

        return true;
    }

    protected abstract Particle createParticle(
        Particle[] children, int minOccurs, int maxOccurs, LoadState state
    );

    /**
     * checkOccurs is not rerun here. A 0..0 group skips its children, and the first child
     * returning false stops the walk.
     */
    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> eltDecls,
                               LoadState state)
    {
        if (minOccurs==0 && maxOccurs==0)
        {
            // cos-all-limited.2?
            return true;
        }

        if (particleInfo != null)
        {
            for (int i=0; i < particleInfo.length; ++i)
            {
                if (!particleInfo[i].toParticle2(eltDecls,
                                                 state))
                {
                    return false;
                }
            }
        }

        return true;
    }

    // properties

    public Info[] particleInfo = null;
    public int minOccurs = 1;
    public int maxOccurs = 1;

    /**
     * A shared empty array lets a childless group loop zero times without a null check.
     */
    private static final Info[] NO_PARTICLE_INFO=new Info[0];
}
