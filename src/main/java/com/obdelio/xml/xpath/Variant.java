package com.obdelio.xml.xpath;

/**
 * The value of an expression whose type is only known once evaluated: a
 * string, a number, a boolean, a node-set or (extension functions) any Java
 * object.
 */
public interface Variant
{
    public boolean isString();

    public boolean isNumber();

    public boolean isBoolean();

    public boolean isNodeSet();

    /**
     * Returns true for a Java object which is none of the XPath types.
     */
    public boolean isObject();

    /**
     * A node-set variant may consume its nodes on conversion; call makePermanent first to convert
     * it more than once.
     */
    public String convertToString() throws EvalException;

    public double convertToNumber() throws EvalException;

    public boolean convertToBoolean() throws EvalException;

    /**
     * Returns the nodes of this node-set in document order.
     *
     * @exception EvalException if this variant is not a node-set
     */
    public NodeIterator convertToNodeSet() throws EvalException;

    /**
     * Returns this value as a Java object: a String, a Double, a Boolean, an
     * array of XNodes or the wrapped object.
     */
    public Object convertToObject() throws EvalException;

    /**
     * Returns a variant which can be converted any number of times (a
     * node-set variant may otherwise be converted only once).
     */
    public Variant makePermanent() throws EvalException;
}
