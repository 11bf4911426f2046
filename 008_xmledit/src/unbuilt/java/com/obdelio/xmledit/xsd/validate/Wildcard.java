package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Name;

import java.io.Serializable;

/**
 * Uniquely describes a wildcard: an xs:any or an xs:anyAttribute.
 * {@code ANY} is what we also call the <i>universal wildcard</i>.<p>
 */
public final class Wildcard implements Serializable
{
   /**
    * Values of the XSD processContents attribute; getProcessContentsName maps each back to its
    * keyword.
    */
   public static final int STRICT = 0;
   public static final int LAX = 1;
   public static final int SKIP = 2;

   /** {@code ##any}, the universal wildcard. */
   public static final Wildcard ANY = new Wildcard(NameWildcard.ANY, STRICT);

   /**
    * The name part of the wildcard; match and hashCode delegate to it.
    */
   private NameWildcard nameWildcard;
   private int processContents;

   public Wildcard(NameWildcard nameWildcard, int processContents)
   {
      this.nameWildcard = nameWildcard;
      this.processContents = processContents;
   }

   /**
    * Returns the {@code NameWildcard} matched by this wildcard.
    */
   public NameWildcard getNameWildcard()
   { 
      return nameWildcard;
   }

   /**
    * Returns the processContents: {@code STRICT}, {@code LAX} or {@code SKIP}.
    */
   public int getProcessContents()
   { 
      return processContents;
   }

   /**
    * Returns the processContents as a string:
    * {@code strict}, {@code lax} or {@code skip}.
    */
   public String getProcessContentsName()
   { 
      // Any value other than the three constants yields null here.
      switch (processContents) {
      case STRICT:
         return "strict";
      case LAX:
         return "lax";
      case SKIP:
         return "skip";
      }

      return null;
   }

   /**
    * Returns true if this wildcard matches the specified name.
    */
   public boolean match(Name name)
   {
      return nameWildcard.match(name);
   }

   /**
    * Returns a hash code value for this wildcard.
    */
   public int hashCode()
   {
      // Only the name wildcard is hashed, so two wildcards differing only in processContents share
      // a hash code, which still agrees with equals.
      return nameWildcard.hashCode();
   }

   /**
    * Compares this wildcard with the specified object.
    */
   public boolean equals(Object obj)
   {
      // The null test is redundant with instanceof, which is false for null.
      if (obj != null && obj instanceof Wildcard) {
         Wildcard other = (Wildcard) obj;
         return nameWildcard.equals(other.nameWildcard) &&
            processContents == other.processContents;
      }

      return false;
   }
}
