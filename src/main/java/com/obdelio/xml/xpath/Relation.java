/*
 * Abstract comparison operator that applies XPath's rules for comparing values of mixed types.
 * Subclasses supply only the string, boolean and number forms of relate; the remaining methods
 * reduce the other operand combinations to those forms. Two node-sets relate if any pair of node
 * string values does. A node-set against a number or string relates if any single node does. A
 * node-set against a boolean relates by the set's non-emptiness. Two non-node-set operands go to
 * relateAtomic. The left-to-right order of operands is kept in every path, so order-sensitive
 * subclasses see their operands the right way round.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
abstract class Relation
{
    abstract boolean relate(String v1, String v2);

    abstract boolean relate(boolean v1, boolean v2);

    abstract boolean relate(double v1, double v2);

    boolean relate(NodeIterator nodes1, 
                   NodeIterator nodes2) throws EvalException
    {
        // nodes2 is scanned once per node of nodes1, so it is wrapped to support clone; every scan
        // uses a copy and leaves the original at its start.
        if (!(nodes2 instanceof CloneableNodeIterator)) {
            nodes2 = new CloneableNodeIteratorImpl(nodes2);
        }

        XNode node1;
        for (;;) {
            node1 = nodes1.next();

            if (node1 == null) {
                // Reached when nodes1 runs out without a match, so an empty nodes1 gives false; an
                // empty nodes2 also gives false because the inner loop never matches.
                return false;
            }

            // Each left node's string value is computed once and reused against every right node.
            String value1 = Converter.toString(node1);

            // Each node of nodes1 is compared against a fresh copy of nodes2.
            NodeIterator nodes2Copy =
                (NodeIterator) ((CloneableNodeIterator) nodes2).clone();

            for (;;) {
                XNode node2 = nodes2Copy.next();

                if (node2 == null) {
                    break;
                }

                if (relate(value1, Converter.toString(node2))) {
                    return true;
                }
            }
        }
    }

    boolean relate(NodeIterator nodes, boolean value) throws EvalException
    {
        // Only one node is pulled: a node-set counts as true exactly when it has at least one
        // node, so an empty set compared with true relates false against true.
        return relate(nodes.next() != null, value);
    }

    boolean relate(NodeIterator nodes, double value) throws EvalException
    {
        for (;;) {
            XNode node = nodes.next();
            
            if (node == null) {
                return false;
            }

            String v1 = Converter.toString(node);
            // Each node is converted through its string value to a number, then compared; the loop
            // stops at the first node that relates.
            double v2 = Converter.toNumber(v1);

            if (relate(v2, value)) {
                return true;
            }
        }
    }

    boolean relate(NodeIterator nodes, String value) throws EvalException
    {
        for (;;) {
            XNode node = nodes.next();
            
            if (node == null) {
                return false;
            }

            String v = Converter.toString(node);
            if (relate(v, value)) {
                return true;
            }
        }
    }

    boolean relate(boolean value, NodeIterator nodes) throws EvalException
    {
        return relate(value, nodes.next() != null);
    }

    boolean relate(double value, NodeIterator nodes) throws EvalException
    {
        for (;;) {
            XNode node = nodes.next();
            
            if (node == null) {
                return false;
            }

            String v1 = Converter.toString(node);
            double v2 = Converter.toNumber(v1);

            // The constant stays on the left here, the mirror of the node-set-first overload, so
            // order-sensitive comparisons keep their operand order.
            if (relate(value, v2)) {
                return true;
            }
        }
    }

    boolean relate(String value, NodeIterator nodes) throws EvalException
    {
        for (;;) {
            XNode node = nodes.next();
            
            if (node == null) {
                return false;
            }
            
            String v = Converter.toString(node);
            if (relate(value, v)) {
                return true;
            }
        }
    }
    
    boolean relate(Variant operand1, 
                   Variant operand2) throws EvalException
    {
        // Dispatch order: a node-set on either side takes priority. The type of the other operand
        // then picks the overload, and a string is the default when the operand is neither a
        // number nor a boolean.
        if (operand1.isNodeSet()) {
            if (operand2.isNodeSet()) {
                return relate(operand1.convertToNodeSet(), 
                              operand2.convertToNodeSet());
            } else {
                if (operand2.isNumber()) {
                    double d = operand2.convertToNumber();
                    return relate(operand1.convertToNodeSet(), d);
                } else if (operand2.isBoolean()) {
                    boolean b = operand2.convertToBoolean();
                    return relate(operand1.convertToNodeSet(), b);
                } else {
                    String s = operand2.convertToString();
                    return relate(operand1.convertToNodeSet(), s);
                }
            }
        } else if (operand2.isNodeSet()) {
            if (operand1.isNumber()) {
                double d = operand1.convertToNumber();
                return relate(d, operand2.convertToNodeSet());
            } else if (operand1.isBoolean()) {
                boolean b = operand1.convertToBoolean();
                return relate(b, operand2.convertToNodeSet());
            } else {
                String s = operand1.convertToString();
                return relate(s, operand2.convertToNodeSet());
            }
        } else {
            // Neither operand is a node-set, so the comparison reduces to one of the three
            // abstract atomic forms.
            return relateAtomic(operand1, operand2);
        }
    }

    boolean relateAtomic(Variant a1, Variant a2) 
                                                   throws EvalException
    {
        // Boolean takes precedence over number, and number over string. For example, number 1
        // against string "1.0" has no boolean, so both are converted to numbers and relate(1.0,
        // 1.0) is called.
        if (a1.isBoolean() || a2.isBoolean()) {
            return relate(a1.convertToBoolean(), a2.convertToBoolean());
        } else if (a1.isNumber() || a2.isNumber()) {
            return relate(a1.convertToNumber(), a2.convertToNumber());
        } else {
            return relate(a1.convertToString(), a2.convertToString());
        }
    }
}
