/*
 * Holds one index entry as typed public fields: up to three term levels with their sort keys, a
 * zone list, a range name, and up to three see and see-also targets, plus any extra properties
 * inherited from PropertySet. check validates those fields against the entry's Type and stops at
 * the first problem. It returns that field's name, or null when the entry is consistent, and can
 * also write a localized message into message[0]. The private helpers emptyField, notAnID and
 * excludeField build those messages, using fieldLabel to turn a field name into a display label.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.PropertySet;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.util.Arrays;
import java.util.Iterator;

public final class IndexTerm extends PropertySet
{
    public enum Type
    {
	SINGULAR, ZONE, START_RANGE, END_RANGE, SEE;

	/**
	 * Maps each constant to a message key and looks its text up through Msg.msg, so the label
	 * shown depends on the loaded messages. A trailing colon is dropped and the rest trimmed, so a
	 * text such as "Zone :" becomes "Zone".
	 */
	public String toString()
	{
	    String key;

	    switch (this) {
	    case SINGULAR:    
		key = "IT.type.singular";    
		break;
	    case ZONE:    
		key = "IT.type.zone";    
		break;
	    case START_RANGE:    
		key = "IT.type.startRange";    
		break;
	    case END_RANGE:    
		key = "IT.type.endRange";   
		break;
	    case SEE:    
		key = "IT.type.see";
		break;
	    default:
		// Reached only by a constant that has no case above.
		return "???";
	    }
	    
	    String t = Msg.msg(key);

	    if (t.endsWith(":")) {
		t = t.substring(0, t.length()-1).trim();
	    }

	    return t;
	}
    }

    public Type type;
    public String term1, term2, term3;
    public String sortAs1, sortAs2, sortAs3;
    /**
     * Each entry must be an XML name when type is ZONE, as check enforces.
     */
    public String[] zone;
    public String rangeName;
    public String see1, see2, see3;
    public String seeAlso1, seeAlso2, seeAlso3;

    public IndexTerm()
    {
	// Only type gets a default; every other field starts as null, meaning unset.
	type = Type.SINGULAR;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof IndexTerm) {
	    IndexTerm that = (IndexTerm) obj;
	    // Arrays.equals compares zone element by element and treats two null arrays as equal. The
	    // properties inherited from PropertySet are not part of this comparison.
	    return
		this.type == that.type &&
		ObjectUtil.equals(this.term1, that.term1) &&
		ObjectUtil.equals(this.term2, that.term2) &&
		ObjectUtil.equals(this.term3, that.term3) &&
		ObjectUtil.equals(this.sortAs1, that.sortAs1) &&
		ObjectUtil.equals(this.sortAs2, that.sortAs2) &&
		ObjectUtil.equals(this.sortAs3, that.sortAs3) &&
		Arrays.equals(this.zone, that.zone) &&
		ObjectUtil.equals(this.rangeName, that.rangeName) &&
		ObjectUtil.equals(this.see1, that.see1) &&
		ObjectUtil.equals(this.see2, that.see2) &&
		ObjectUtil.equals(this.see3, that.see3) &&
		ObjectUtil.equals(this.seeAlso1, that.seeAlso1) &&
		ObjectUtil.equals(this.seeAlso2, that.seeAlso2) &&
		ObjectUtil.equals(this.seeAlso3, that.seeAlso3);
	} else {
	    return false;
	}
    }

    public String toString()
    {
	// For an entry with type ZONE, term1 "a", zone {"x","y"} and one property k=v, the result is
	// IndexTerm[type=ZONE,term1=a,zone=x y;k=v].
	StringBuilder out = new StringBuilder("IndexTerm[");

	if (type != null) {
	    out.append("type=");
	    out.append(type.name());
	}
	if (term1 != null) {
	    out.append(",term1=");
	    out.append(term1);
	}
	if (term2 != null) {
	    out.append(",term2=");
	    out.append(term2);
	}
	if (term3 != null) {
	    out.append(",term3=");
	    out.append(term3);
	}	
	if (sortAs1 != null) {
	    out.append(",sortAs1=");
	    out.append(sortAs1);
	}
	if (sortAs2 != null) {
	    out.append(",sortAs2=");
	    out.append(sortAs2);
	}
	if (sortAs3 != null) {
	    out.append(",sortAs3=");
	    out.append(sortAs3);
	}
	if (zone != null) {
	    out.append(",zone=");
	    out.append(StringUtil.join(' ', zone));
	}
	if (rangeName != null) {
	    out.append(",rangeName=");
	    out.append(rangeName);
	}
	if (see1 != null) {
	    out.append(",see1=");
	    out.append(see1);
	}	
	if (see2 != null) {
	    out.append(",see2=");
	    out.append(see2);
	}
	if (see3 != null) {
	    out.append(",see3=");
	    out.append(see3);
	}
	if (seeAlso1 != null) {
	    out.append(",seeAlso1=");
	    out.append(seeAlso1);
	}	
	if (seeAlso2 != null) {
	    out.append(",seeAlso2=");
	    out.append(seeAlso2);
	}
	if (seeAlso3 != null) {
	    out.append(",seeAlso3=");
	    out.append(seeAlso3);
	}

	// Properties come after all typed fields, each as ;name=value, where p[0] is the name and p[1]
	// the value.
	Iterator<Object[]> i = getProperties();
	while (i.hasNext()) {		
	    Object[] p = i.next();
	    out.append(';');
	    out.append(p[0]);
	    out.append('=');
	    out.append(p[1]);
	}

	out.append(']');
	return out.toString(); 
    }

    //--

    //. Note. Tries to report only the first error and stops as soon as it
    //  finds one.
    public String check(boolean strict, String[] message)
    {
	//-- Check consistency of term1, term2, and term3:

	if (type != Type.END_RANGE) {
	    // Every type except END_RANGE needs term1. Since this returns when term1 is null, the
	    // later term1 tests below only matter if this one changes.
	    if (term1 == null) {
		return emptyField("term1", message);
	    }
	    if (term2 != null && term1 == null) {
		return emptyField("term1", message);
	    }
	    // A third level needs the second. With term1 "a", term2 null and term3 "c", the field
	    // reported is "term2".
	    if (term3 != null && (term1 == null || term2 == null)) {
		return emptyField(term1 == null? "term1" : "term2", message);
	    }

	    if (sortAs1 != null && term1 == null) {
		return emptyField("term1", message);
	    }
	    // A sort key is only allowed when the term at its level is set.
	    if (sortAs2 != null && term2 == null) {
		return emptyField("term2", message);
	    }
	    if (sortAs3 != null && term3 == null) {
		return emptyField("term3", message);
	    }
	}

	//--

	switch (type) {
	// SINGULAR entries may carry terms, sort keys and see-also targets, but no zone, range name or
	// see target.
	case SINGULAR:
	    {
		//-- term1, term2, term3: OK
		//-- sortAs1, sortAs2, sortAs3: OK

		String f = excludeField(message, type, 
					"zone", zone, "rangeName", rangeName,
					"see1", see1, "see2", see2, "see3", see3);
		if (f != null) {
		    return f;
		}

		//-- seeAlso1, seeAlso2, seeAlso3: OK
	    }
	    break;
	case ZONE:
	    {
		//-- term1, term2, term3: OK
		//-- sortAs1, sortAs2, sortAs3: OK
		
		if (zone == null) {
		    // A null zone fails here, while an empty array passes because the loop below never
		    // runs.
		    return emptyField("zone", message);
		} else {
		    for (String zn : zone) {
			// The first entry that is not an XML name is reported, and its message quotes that
			// value rather than the field label.
			if (!XMLText.isName(zn)) {
			    return notAnID("zone", zn, message);
			}
		    }
		}

		String f = excludeField(message, type,
					"rangeName", rangeName, 
					"see1", see1, "see2", see2, "see3", see3);
		if (f != null) {
		    return f;
		}

		//-- seeAlso1, seeAlso2, seeAlso3: OK
	    }
	    break;
	case START_RANGE:
	case END_RANGE:
	    {
		// Both range ends need a name, but its XML-name syntax is only enforced when strict is
		// true.
		if (rangeName == null) {
		    return emptyField("rangeName", message);
		} else if (strict && !XMLText.isName(rangeName)) {
		    return notAnID("rangeName", rangeName, message);
		}

		if (type == Type.END_RANGE) {
		    // An END_RANGE entry may carry nothing but its range name. Every other field must stay
		    // null, and the first non-null one in this argument order is the one reported.
		    String f = excludeField(message, type, 
					    "term1", term1, 
					    "term2", term2, 
					    "term3", term3,
					    "sortAs1", sortAs1,
					    "sortAs2", sortAs2,
					    "sortAs3", sortAs3,
					    "zone", zone, 
					    "see1", see1, "see2", see2, "see3", see3,
					    "seeAlso1", seeAlso1, 
					    "seeAlso2", seeAlso2,
					    "seeAlso3", seeAlso3);
		    if (f != null) {
			return f;
		    }
		    //-- term1, term2, term3: excluded
		    //-- sortAs1, sortAs2, sortAs3: excluded

		    //-- zone: excluded

		    //-- see1, see2, see3: excluded    

		    //-- seeAlso1, seeAlso2, seeAlso3: excluded
		} else {
		    //-- term1, term2, term3: OK
		    //-- sortAs1, sortAs2, sortAs3: OK

		    String f = excludeField(message, type, 
					    "zone", zone, 
					    "see1", see1, "see2", see2, "see3", see3);
		    if (f != null) {
			return f;
		    }
		    //-- zone: excluded

		    //-- see1, see2, see3: excluded    

		    //-- seeAlso1, seeAlso2, seeAlso3: OK
		}
	    }
	    break;
	case SEE:
	    {
		//-- term1, term2, term3: OK
		//-- sortAs1, sortAs2, sortAs3: OK

		if (see1 == null) {
		    // A SEE entry needs at least one target, and the targets fill in order see1, see2,
		    // see3.
		    return emptyField("see1", message);
		}
		if (see2 != null && see1 == null) {
		    return emptyField("see1", message);
		}
		if (see3 != null && (see1 == null || see2 == null)) {
		    return emptyField(see1 == null? "see1" : "see2", message);
		}

		String f = excludeField(message, type, 
					"zone", zone, "rangeName", rangeName,
					"seeAlso1", seeAlso1,
					"seeAlso2", seeAlso2,
					"seeAlso3", seeAlso3);
		if (f != null) {
		    return f;
		}

		//-- zone: excluded
		    
		//-- rangeName: excluded

		//-- seeAlso1, seeAlso2, seeAlso3: excluded
	    }
	    break;
	}

	//--

	switch (type) {
	// END_RANGE and SEE have already rejected any see-also field above, so the ordering test below
	// only runs for the other types.
	case END_RANGE:
	case SEE:
	    //-- nothing
	    break;
	default:
	    // see-also targets are optional, but they too must fill in order. With only seeAlso3 set,
	    // the field reported is "seeAlso1".
	    if (seeAlso2 != null && seeAlso1 == null) {
		return emptyField("seeAlso1", message);
	    }
	    if (seeAlso3 != null && (seeAlso1 == null || seeAlso2 == null)) {
		return emptyField(seeAlso1 == null? "seeAlso1" : "seeAlso2", 
				  message);
	    }
	}

	// Returning null means the entry is consistent, and message is left untouched.
	return null;
    }

    private static final String emptyField(String field, String[] message)
    {
	// message is an optional out-parameter of which only element 0 is written, so a caller that
	// passes one must give it at least one slot.
	if (message != null) {
	    message[0] = Msg.msg("IT.emptyField", fieldLabel(field));
	}

	return field;	
    }

    private static final String notAnID(String field, String id, 
					String[] message)
    {
	if (message != null) {
	    message[0] = Msg.msg("IT.notAnID", id);
	}

	return field;
    }

    // args holds pairs of field name and field value.
    private static final String excludeField(String[] message, 
					     Type type, Object... args)
    {
	// args alternates field name and value, so i steps by two. The first pair with a non-null
	// value decides which field is reported.
	for (int i = 0; i < args.length; i += 2) {
	    String field = (String) args[i];
	    if (args[i+1] != null) {
		if (message != null) {
		    message[0] = 
			Msg.msg("IT.inconsistentField", fieldLabel(field), type);
		}
		return field;
	    }
	}

	return null;
    }

    private static final String fieldLabel(String field)
    {
	// field must be non-empty. A trailing digit from 1 to 3 is split off and the base name looked
	// up, so "see2" gives the "IT.field.see" text followed by " 2", while "term1" gives just the
	// "IT.field.term" text, and "zone" is looked up unchanged.
	int last = field.length() - 1;
	char lastChar = field.charAt(last);
	boolean numbered = lastChar >= '1' && lastChar <= '3';

	if (numbered) {
	    field = field.substring(0, last);
	}

	String label = Msg.msg("IT.field." + field);

	return (numbered && lastChar > '1')? label + ' ' + lastChar : label;
    }
}
