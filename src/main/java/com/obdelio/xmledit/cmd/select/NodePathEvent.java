/*
 * Carries one tag click from a NodePath: the press modifiers, the press point before overflow
 * translation, and the hit node. getNodePath casts the source back.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.xml.doc.Node;

import java.awt.Point;
import java.util.EventObject;

/**
 * @see NodePath
 */
public class NodePathEvent extends EventObject
{
    public final int modifiers;
    public final Point point;
    public final Node node;

    public NodePathEvent(NodePath nodePath, int modifiers,
                         Point point, Node node)
    {
        super(nodePath);

        this.modifiers = modifiers;
        this.point = point;
        this.node = node;
    }

    public NodePath getNodePath()
    {
        return (NodePath) source;
    }
}
