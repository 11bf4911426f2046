/*
 * Abstract base for content-model particles. It holds the minOccurs and maxOccurs bounds and
 * leaves the kind, rangeMin, rangeMax and the body text to subclasses. toString joins the subclass
 * text written by toString(StringBuilder) with a DTD-style occurrence suffix.
 */
package com.obdelio.xml.wxs.validate;

import java.io.Serializable;

public abstract class Particle implements Serializable, Cloneable
{
  /**
   * The kinds of particle.
   */
  public enum Type {
    SEQUENCE, CHOICE, ALL, ELEMENT, WILDCARD
  }

  /**
   * Stored in maxOccurs to mean no upper bound; since it is negative, it would fail plain min <=
   * max checks, so code tests for it first.
   */
  public static final int UNBOUNDED = -1; // maxOccurs

  protected int minOccurs;
  protected int maxOccurs;

  protected Particle(int minOccurs, int maxOccurs)
  {
    setOccurs(minOccurs, maxOccurs);
  }

  /**
   * No range check is made: a minimum above the maximum, or a negative value other than UNBOUNDED,
   * is stored as given.
   */
  public final void setOccurs(int minOccurs, int maxOccurs)
  {
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public abstract Type getType();

  public String getTypeName()
  {
    switch (getType()) {
    case SEQUENCE:
      return "sequence";

    case CHOICE:
      return "choice";

    case ALL:
      return "all";

    case ELEMENT:
      return "element";

    case WILDCARD:
      return "any";

    default:
      // Unknown or unspecified type.
      return null; 
    }
  }

  public final int getMinOccurs()
  {
    return minOccurs;
  }

  public final int getMaxOccurs()
  {
    return maxOccurs;
  }

  public final boolean isEmptiable()
  {
    // Emptiable when the particle itself may occur zero times, or when the subclass's rangeMin
    // reports zero.
    return (minOccurs == 0) ||
      (rangeMin() == 0);
  }

  public abstract int rangeMin();
  public abstract int rangeMax();

  public Particle simplify()
  {
    // A particle allowed exactly zero times is dropped, so callers must handle a null result.
    if (minOccurs == 0 && maxOccurs == 0) {
      return null;
    } else {
      return this;
    }
  }

  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    toString(buffer);

    // Suffix examples: 0..1 gives '?', 0..UNBOUNDED '*', 1..UNBOUNDED '+', 2..UNBOUNDED '{2,}',
    // 3..3 '{3}', 2..5 '{2,5}'; 1..1 adds nothing.
    if (maxOccurs == 1) {
      if (minOccurs == 0) {
        // minOccurs == 1 && maxOccurs == 1 -> nothing.
        buffer.append('?');
      }
    } else if (maxOccurs == UNBOUNDED) {
      if (minOccurs == 0) {
        buffer.append('*');
      } else if (minOccurs == 1) {
        buffer.append('+');
      } else {
        buffer.append('{');
        buffer.append(minOccurs);
        buffer.append(",}");
      }
    } else {
      buffer.append('{');
      buffer.append(minOccurs);
      if (maxOccurs != minOccurs) {
        buffer.append(',');
        buffer.append(maxOccurs);
      }
      buffer.append('}');
    }
    return buffer.toString();
  }

  protected abstract void toString(StringBuilder buffer);
}
