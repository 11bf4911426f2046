/*
 * Carries one single click on a NodePath item to its listeners: the source NodePath, the click's
 * modifier mask, the click point and the path node found under it.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Node;

import java.awt.Point;
import java.util.EventObject;

public class NodePathEvent extends EventObject
{
    private int modifiers;
    private Point point;
    private Node node;

    public NodePathEvent(NodePath source, int modifiers, Point point, Node node) {
	super(source);

	this.modifiers = modifiers;
	this.point = point;
	this.node = node;
    }

    public NodePath getNodePath() { return (NodePath)source; }

    public int getModifiers() { return modifiers; }

    public Point getPoint() { return point; }

    public Node getNode() { return node; }
}
