/*
 * Parses DTD-like content-model strings into Particle trees. parseMixedContent runs a
 * token-by-token state machine over a mixed-content spec and builds a repeated choice of element
 * particles. parseElementContent drives a recursive-descent parser whose private overload reads
 * one term and its occurrence. Both parsers share the state constants, and the element parser
 * keeps its current token in the lookahead field across recursive calls, so one instance should
 * run only one parse at a time. strictSyntax rejects the '&' connector and '{m,n}' occurrences.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.util.XMLText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class ParticleParser
{
    /**
     * Checked error for malformed specs; its text comes from Msg keys.
     */
    public static class ParseException extends Exception
    {
	public ParseException(String message)
	{
	    super(message);
	}
    }

    private boolean strictSyntax;
    /**
     * Current unconsumed token of the element-content parser, or null at the end of input.
     */
    private String lookahead;

    /**
     * States shared by both parsers; each one names what the next token must be.
     */
    private static final int PARENTHESE = 0; // (
    private static final int CONNECTOR_OR_PARENTHESE = 1; // | , & )
    private static final int PCDATA = 2; // #PCDATA
    private static final int NAME = 3;
    private static final int TERM = 4; // name | "("
    private static final int OCCUR = 5; // *
    private static final int END = 6; // end of input
    private static final int OCCUR_OR_END = 7; // * or end of input

    private static final Particle[] NO_PARTICLES = new Particle[0];

    public ParticleParser(boolean strictSyntax)
    {
	this.strictSyntax = strictSyntax;
    }

    public boolean isStrictSyntax()
    {
	return strictSyntax;
    }

    // Example of mixed content: "(#PCDATA|first|second)*"
    // minOccurs and maxOccurs are ignored.
    public Particle parseMixedContent(String spec)
	throws ParseException
    {
	// Delimiters come back as tokens; spaces are not delimiters, so they stay inside tokens and
	// make them fail the checks, as with '#PCDATA ' in '(#PCDATA | a)'.
	StringTokenizer st = new StringTokenizer(spec, "(|)*", true);

	int state = PARENTHESE;

	LinearHashtable table = new LinearHashtable();
	boolean nonEmpty = false;

	// Trace of '(#PCDATA|a|b)*': '(' then '#PCDATA'; each '|' expects a name, and each name
	// returns to CONNECTOR_OR_PARENTHESE; ')' moves to OCCUR, which requires the '*'.
	while (true) {
	    if (!st.hasMoreTokens()) {
		// Input may end only after the ')' of '(#PCDATA)' or after the final '*'.
		switch (state) {
		case END:
		case OCCUR_OR_END:
		    break;

		default:
		    throw new ParseException(
			Msg.msg("PP.unexpectedEndOfSpec"));
		}
		// Leaves the while loop; the break inside the switch above only leaves the switch.
		break;
	    }
	    
	    String token = st.nextToken();

	    switch (state) {
	    case PARENTHESE:
		if (!token.equals("(")) {
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", "(", token));
		}
		state = PCDATA;
		break;

	    case PCDATA:
		if (!token.equals("#PCDATA")) {
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", "#PCDATA", token));
		}
		state = CONNECTOR_OR_PARENTHESE;
		break;

	    case CONNECTOR_OR_PARENTHESE:
		if (token.length() == 1) {
		    char c = token.charAt(0);
		    if (c == '|' || c == ')') {
			// With no names, '(#PCDATA)' may end here or take a '*'; once a name has been seen,
			// '*' is required.
			state = (c == '|') ? 
			    NAME : ((nonEmpty) ? OCCUR : OCCUR_OR_END);
			break;
		     }
		}
		throw new ParseException(
		    Msg.msg("PP.unexpectedToken", "|)", token));

	    case NAME:
		{
		    if (!XMLText.isName(token)) {
			throw new ParseException(
			    Msg.msg("PP.unexpectedToken", Msg.msg("PP.elementName"), token));
		    }

		    Name name = Name.get(token);
		    // put returns the previous value for a name already present, so duplicates are
		    // rejected.
		    if (table.put(name, name) != null) {
			throw new ParseException(
			    Msg.msg("PP.duplicateElementName", token));
		    }

		    nonEmpty = true;
		    state = CONNECTOR_OR_PARENTHESE;
		    break;
		}

	    case OCCUR:
		if (token.equals("*")) {
		    state = END;
		} else {
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", "*", token));
		}
		break;

	    case END:
		throw new ParseException(
		    Msg.msg("PP.unexpectedToken", Msg.msg("PP.endOfSpec"), token));

	    case OCCUR_OR_END:
		if (token.equals("*")) {
		    state = END;
		} else {
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", "*", token));
		}
		break;

	    default:
		throw new RuntimeException("internal error: unknown state " + state);
	    }
	}

	// Only END and OCCUR_OR_END reach here, because every other state threw when the input ran
	// out.
	switch (state) {
	case END:
	case OCCUR_OR_END:
	    if (nonEmpty == false) {
		// Text only: an empty sequence that occurs once.
		return new SequenceParticle(NO_PARTICLES, 1, 1);
	    } else {
		Particle[] particles = new Particle[table.size()];
		int i = 0;

		for (Iterator e = table.elements(); e.hasNext(); ) {
		    particles[i++] = new ElementParticle((Name)e.next(), 1, 1);
		}
		// Each name becomes an element that occurs once, and the choice repeats from zero to
		// unbounded times.
		return new ChoiceParticle(particles, 0, Particle.UNBOUNDED);
	    }

	default:
	    throw new RuntimeException("internal error: unknown state " + state);
	}
    }

    // Examples of element content: "par1", "(foo?, par2*)".
    // minOccurs and maxOccurs (e.g. in "foobar{2,4}") are accepted
    // unless strictSyntax is set.

    // Grammar:
    // content ::= '(' content ( connector content )* ')' occurrence?
    //          | name occurrence?
    // connector ::= ',' | '|'  | '&' /* '&' allowed only if strictSyntax is false */
    // occurrence ::= '?' | '*'  | '+' | '{' occur ( ',' occur? )? '}'
    // occur ::= number
    public Particle parseElementContent(String spec)
	throws ParseException
    {
	// Delimiters come back as tokens, so '(a,b)*' yields '(', 'a', ',', 'b', ')', '*'.
	StringTokenizer st = new StringTokenizer(spec, "(|,&)?*+{}", true);

	// easier to lookahead if the first token is pushed on a stack variable.
	lookahead = nextToken(st);
	// An empty spec has already failed in nextToken; the recursive parse leaves lookahead on the
	// first token it did not consume.
	Particle particle = parseElementContent(st);

	// Leftover input, such as the ')' in 'a)', is an error.
	if (lookahead != null) {
	    throw new ParseException(
		Msg.msg("PP.unexpectedToken", Msg.msg("PP.endOfSpec"), lookahead));
	}
	return particle;
    }

    /**
     * Reads one term, either a name or a parenthesized group, followed by an optional occurrence.
     * On entry lookahead holds the term's first token; on return it holds the next unconsumed
     * token, or null.
     */
    private Particle parseElementContent(StringTokenizer st)
	throws ParseException
    {
	Particle.Type particleType;

	Name elementName = null; // if particleType == ELEMENT
	Particle[] children = null; // otherwise

	if (lookahead.charAt(0) == '(') {
	    int state = TERM;

	    lookahead = nextToken(st);

	    // Set by the first connector found; none for a single child
	    // such as "(par1)".
	    char connector = '\0'; 
	    ArrayList list = new ArrayList();

	    loop:
	    while (true) {
		switch (state) {
		case TERM:
		    // The child consumes its own occurrence, so lookahead is now a connector or ')'.
		    list.add(parseElementContent(st));
		    state = CONNECTOR_OR_PARENTHESE;

		    if (lookahead == null) {
			throw new ParseException(
			    Msg.msg("PP.unexpectedToken", 
				 "|,&)", Msg.msg("PP.endOfSpec")));
		    }
		    break;

		case CONNECTOR_OR_PARENTHESE:
		    if (lookahead.length() == 1) {
			char c = lookahead.charAt(0);

			switch (c) {
			case ',':
			case '|':
			case '&':
			    // The first connector fixes the group's kind; mixing connectors, as in '(a,b|c)',
			    // is rejected.
			    if (connector == '\0') {
				connector = c;
			    } else if (c != connector) {
				throw new ParseException(
				    Msg.msg("PP.unexpectedToken", 
					 connector + ")", lookahead));
			    }
			    state = TERM;
			    lookahead = nextToken(st);
			    continue loop;

			case ')':
			    switch (connector) {
			    case '\0':
				{
				    // Single child: a plain element that occurs once lets the group collapse to
				    // that element, so '(a)*' becomes element a repeated; anything else, such as
				    // '(a?)*', is wrapped in a one-child sequence.
				    Particle particle = (Particle)list.get(0);
				    if (particle.getMinOccurs() != 1 ||
					particle.getMaxOccurs() != 1 ||
					(particle instanceof ElementParticle) == false) {
					particleType = Particle.Type.SEQUENCE;
				    } else {
					particleType = Particle.Type.ELEMENT;
					elementName = ((ElementParticle)particle).getElementName();
				    }
				    break;
				}
				
			    case ',':
				particleType = Particle.Type.SEQUENCE;
				break;

			    case '&':
				if (strictSyntax) {
				    throw new ParseException(
					Msg.msg("PP.strictSyntaxError", "&"));
				}
				particleType = Particle.Type.ALL;
				break;

			    case '|':
				particleType = Particle.Type.CHOICE;
				break;
			    
			    default:
				throw new RuntimeException(
				    "internal error: unknown connector " + connector);
			    }

			    if (particleType != Particle.Type.ELEMENT) {
				children = new Particle[list.size()];
				list.toArray(children);
			    }
			    break loop;
			}
		    }
		    // Multi-character tokens and any other character end up here.
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", "|,&)", lookahead));

		default:
		    throw new RuntimeException(
			"internal error: unknown state " + state);
		}
	    }
	} else {
	    // No need to check for strictSyntax : a name is a name anyway.
	    if (!XMLText.isName(lookahead)) {
		throw new ParseException(
		    Msg.msg("PP.unexpectedToken", Msg.msg("PP.elementName"), lookahead));
	    }

	    particleType = Particle.Type.ELEMENT;
	    elementName = Name.get(lookahead);
	}

	// Parse occurence.
	int minOccurs;
	int maxOccurs;

	// Treat minOccurs = maxOccurs = 1 as normal case.
	minOccurs = 1;
	maxOccurs = 1;    
	// A term may end the input, so the optional occurrence is read with nextTokenIfAny.
	lookahead = nextTokenIfAny(st);

	if (lookahead != null) {
	    // A token that is not an occurrence mark stays in lookahead for the caller.
	    switch (lookahead.charAt(0)) {
	    case '?':
		minOccurs = 0;
		maxOccurs = 1;
		lookahead = nextTokenIfAny(st);
		break;

	    case '*':
		minOccurs = 0;
		maxOccurs = Particle.UNBOUNDED;
		lookahead = nextTokenIfAny(st);
		break;

	    case '+':
		minOccurs = 1;
		maxOccurs = Particle.UNBOUNDED;
		lookahead = nextTokenIfAny(st);
		break;

	    case '{':
		if (strictSyntax) {
		    throw new ParseException(
			Msg.msg("PP.strictSyntaxError", "{m,n}"));
		}

		// '{3}' gives 3..3, '{2,}' gives 2..unbounded and '{2,4}' gives 2..4.
		lookahead = nextToken(st);
		minOccurs = parseOccur(lookahead);

		lookahead = nextToken(st);
		switch (lookahead.charAt(0)) {
		case '}':
		    maxOccurs = minOccurs;
		    break;

		case ',':
		    lookahead = nextToken(st);
		    if (lookahead.charAt(0) == '}') {
			maxOccurs = Particle.UNBOUNDED;
		    } else {
			maxOccurs = parseOccur(lookahead);

			lookahead = nextToken(st);
			if (lookahead.charAt(0) != '}') {
			    throw new ParseException(
				Msg.msg("PP.unexpectedToken", "}", lookahead));
			}
		    }
		    break;

		default:
		    throw new ParseException(
			Msg.msg("PP.unexpectedToken", ",}", lookahead));
		}

		// Rejects a zero maximum and a minimum above the maximum; for example '{0}' and '{4,2}'
		// fail.
		if (maxOccurs != 0 && (maxOccurs == Particle.UNBOUNDED || minOccurs <= maxOccurs)) {
		    lookahead = nextTokenIfAny(st);
		} else {
		    throw new ParseException(
			Msg.msg("PP.invalidMinMaxOccurs"));
		}
		break;
	    }
	}


	// A group collapsed to ELEMENT has no children array, so this branch must be tested first.
	if (particleType == Particle.Type.ELEMENT) {
	    return new ElementParticle(elementName, minOccurs, maxOccurs);
	} else if (children.length == 1 && 
		   minOccurs == 1 && maxOccurs == 1) {
	    // A one-child group that occurs once adds nothing and is replaced by its child; for
	    // example '(a?)' returns the element a? itself.
	    return children[0];
	} else {
	    switch (particleType) {
	    case SEQUENCE:
		return new SequenceParticle(children, minOccurs, maxOccurs);

	    case CHOICE:
		return new ChoiceParticle(children, minOccurs, maxOccurs);

	    case ALL:
		return new AllParticle(children, minOccurs, maxOccurs);
		
	    default:
		throw new RuntimeException(
		    "internal error: unknown particle type " + particleType);
	    }
	}
    }

    /**
     * Used where the input may end; returns null there.
     */
    private static String nextTokenIfAny(StringTokenizer st)
    {
	return (st.hasMoreTokens()) ? st.nextToken() : null;
    }

    /**
     * Used where more input is required; the end of input is a ParseException.
     */
    private static String nextToken(StringTokenizer st)
	throws ParseException
    {
	if (st.hasMoreTokens()) {
	    return st.nextToken();
	} else {
	    throw new ParseException(
		Msg.msg("PP.unexpectedEndOfSpec"));
	}
    }

    private static int parseOccur(String s)
	throws ParseException
    {
	int n;
	try {
	    n = Integer.parseInt(s);
	} catch (NumberFormatException e) {
	    // Not a number or too large: rejected below.
	    n = -1;
	}

	// Also rejects negative numbers that parse, such as the '-3' in '{-3}'.
	if (n < 0) {
	    throw new ParseException(
		Msg.msg("PP.unexpectedToken", Msg.msg("PP.occur"), s));
	}

	return n;
    }
}
