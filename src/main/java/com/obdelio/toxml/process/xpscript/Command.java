/*
 * Base class of all commands, plus the argument conversion shared by them. parseArguments takes
 * the raw script arguments (XPathExpr or XMLTemplate objects) and a flat array of
 * name/type/default triples, and returns typed Java values. It hands each supplied argument to one
 * of the parseArgument overloads, one for XPath expressions and one for templates. Parameters with
 * no argument get their default from a third overload, which parses the default string. Each
 * overload returns null when the value does not fit the type, and parseArguments turns that into
 * an IllegalArgumentException. The NULL_VALUE marker carries a real null through that check.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.util.ArrayList;

/**
 * A predefined command or a macro.
 */
public abstract class Command
{
   protected Command()
   { }

   /**
    * Executes the command.
    *
    * @param arguments command arguments.
    * @param contextNode XPath context node.
    * @param exprContext expression evaluation context.
    * @param prefixMap namespace prefixes used by the script (but not
    * necessarily the prefixes used by the document to transform).
    * @param console console.
    *
    * @throws Exception in case an error occurred during execution.
    */
   public abstract void executeCommand(Object[] arguments,
                                       XNode contextNode,
                                       ExprContext exprContext,
                                       NamespacePrefixMap prefixMap,
                                       Console console)
      throws Exception;

   //
   // Command arguments.
   //

   /**
    * Default value marking a parameter which takes all the remaining
    * arguments. Such a parameter must appear last.
    */
   protected static final String VAR_ARGS = "...";

   /**
    * Default value standing for <code>null</code>. Also used internally
    * for an optional (<code>?</code>) node argument which evaluates to
    * no node.
    */
   protected static final String NULL_VALUE = "(null value)";

   /**
    * Default value standing for the context node. May be used only
    * with <code>Element</code>, <code>Node</code> and
    * <code>XNode</code> parameters.
    */
   protected static final String CONTEXT_NODE = "(context node)";
   

   /**
    * Converts arguments according to their <code>argSpecs</code>
    * specifications.
    *
    * @param arguments command arguments: {@link XPathExpr} or
    * {@link XMLTemplate} objects.
    * @param argSpecs a sequence of blocks made from 3 strings: the
    * parameter name, the parameter type (<code>null</code> if any
    * value is allowed) and the default value (<code>null</code> if
    * none, {@link #VAR_ARGS}, {@link #NULL_VALUE},
    * {@link #CONTEXT_NODE} or a string to be parsed).
    * Node types may end with <code>?</code> (a missing node gives
    * <code>null</code>), <code>*</code> (zero or more nodes) or
    * <code>+</code> (one or more nodes).
    * @param cmdName name of the command, used in error messages.
    * @param contextNode XPath context node.
    * @param exprContext expression evaluation context.
    * @param prefixMap namespace prefixes used by the script.
    *
    * @return parsed arguments.
    *
    * @throws IllegalArgumentException in case the values of arguments
    * cannot be parsed as expected by argSpecs.
    */
   protected static Object[] parseArguments(Object[] arguments,
                                            String[] argSpecs,
                                            String cmdName,
                                            XNode contextNode,
                                            ExprContext exprContext,
                                            NamespacePrefixMap prefixMap)
      throws IllegalArgumentException
   {
      // Integer division drops any incomplete trailing triple. The VAR_ARGS, NULL_VALUE and
      // CONTEXT_NODE defaults are compared by identity further down, so a spec must pass these
      // exact constants and not equal strings.
      int nspecs = argSpecs.length / 3;

      int nargs = arguments.length;
      // Sized for both cases. For example, two specs ending with VAR_ARGS and five arguments need
      // five slots, while three specs and one argument need three slots, two of them filled from
      // defaults. n always equals i, so each value keeps its argument's position.
      Object[] pargs = new Object[Math.max(nspecs, nargs)];

      int n = 0;
      // These two flags enforce the order of parameters as the arguments reach them: required
      // parameters first, then parameters with defaults, or a single VAR_ARGS parameter last with
      // no defaulted one before it. Any other layout is reported through invalidArgSpec.
      boolean hasDefault = false;
      boolean hasVarArgs = false;

      int i = 0;
      while (i < nargs) {
         Object argValue = null;
         // Extra arguments are matched by the last (variadic) parameter.
         int spec = (i >= nspecs ? nspecs - 1 : i);

         String name = argSpecs[3 * spec ];
         String type = argSpecs[3 * spec + 1];
         String defaultValue = argSpecs[3 * spec + 2];

         // An argument past the last spec is accepted only if that last spec is VAR_ARGS. The flag
         // was set when the argument at its position was handled. For example, with specs (a, b
         // VAR_ARGS) and four arguments, argument 1 sets the flag and arguments 2 and 3 reuse spec
         // b.
         if (i >= nspecs) {
            if (!hasVarArgs) {
               throw new IllegalArgumentException(
                                Msg.msg("tooManyArguments", cmdName));
            }
         } else if (defaultValue == VAR_ARGS) {
            // A second VAR_ARGS spec, or one after a defaulted parameter, is a spec error.
            if (!hasVarArgs) {
               hasVarArgs = true;
               if (hasDefault) invalidArgSpec(argSpecs, cmdName);
            } else {
               invalidArgSpec(argSpecs, cmdName);
            }
         } else if (defaultValue != null) {
            // Only the first defaulted parameter is checked: it must not follow a VAR_ARGS one.
            if (!hasDefault) {
               hasDefault = true;
               if (hasVarArgs) invalidArgSpec(argSpecs, cmdName);
            }
         } else {
            // A required parameter after a defaulted or VAR_ARGS one is a spec error.
            if (hasVarArgs || hasDefault) invalidArgSpec(argSpecs, cmdName);
         }

         Object arg = arguments[i];

         String cause = null;

         // With a null type, the raw XPathExpr or XMLTemplate is passed on unevaluated for the
         // command to handle.
         if (type == null) {
            // Whatever type.
            argValue = arg;
         } else {
            try {
               // Any argument that is not an XPathExpr is treated as an XMLTemplate.
               if (arg instanceof XPathExpr) {
                  argValue = parseArgument(name, type,
                                           ((XPathExpr) arg).expr,
                                           contextNode, exprContext,
                                           prefixMap);
               } else {
                  argValue = parseArgument(name, type,
                                           (XMLTemplate) arg,
                                           contextNode, exprContext,
                                           prefixMap);
               }
            } catch (EvalException ex) {
               // The evaluation error is not rethrown. argValue stays null, so the mismatch branch
               // below reports it with this reason appended.
               cause = ThrowableUtil.reason(ex);
            }

            // Null means the value does not fit the type. Examples are 0 for a PositiveInteger, a
            // text node for an Element, an empty node set for a plain Node, or a type name that no
            // branch handles. All of these become a cannotEvaluateArgAs error naming the command,
            // the parameter and the type.
            if (argValue == null) {
               String message =
                  Msg.msg(
                     "cannotEvaluateArgAs", cmdName, name, type);
               if (cause != null) {
                  message = message + ": " + cause;
               }

               throw new IllegalArgumentException(message);
            }

            // This comes after the null check, so an optional "?" node type with no node is
            // accepted as null, while a required one was rejected above.
            if (argValue == NULL_VALUE) {
               argValue = null;
            }
         }

         pargs[n++] = argValue;
         ++i;
      }

      // The remaining parameters with no argument take their defaults, parsed anew on each call
      // against the current context node.
      while (i < nspecs) {
         String name = argSpecs[3 * i ];
         String type = argSpecs[3 * i + 1];
         String defaultValue = argSpecs[3 * i + 2];

         // A required parameter with no argument is an error, and so is a VAR_ARGS parameter with
         // no argument, which therefore needs at least one argument.
         if (defaultValue == null ||
             defaultValue == VAR_ARGS) {
            throw new IllegalArgumentException(
                         Msg.msg("tooFewArguments", cmdName));
         }

         Object defaultValueValue = null;

         // A NULL_VALUE default gives null without being parsed.
         if (defaultValue != NULL_VALUE) {
            if (type != null) {
               defaultValueValue = parseArgument(name, type, defaultValue,
                                                 contextNode, prefixMap);
            }

            // A default that cannot be parsed is a fault in the spec, not in the script. This
            // covers any non-NULL_VALUE default on an untyped parameter, a literal that does not
            // fit, such as "abc" for Integer, and CONTEXT_NODE when the context node's kind does
            // not fit.
            if (defaultValueValue == null) {
               invalidArgSpec(argSpecs, cmdName);
            }
         }

         pargs[n++] = defaultValueValue;
         ++i;
      }

      return pargs;
   }

   /**
    * Always throws, so callers never continue past it. The message includes the whole spec
    * rendered by argSpecToString.
    */
   private static void invalidArgSpec(String[] argSpecs, String cmdName)
      throws IllegalArgumentException
   {
      throw new IllegalArgumentException(
                   Msg.msg("invalidArgSpec", argSpecToString(argSpecs),
                           cmdName));
   }

   /**
    * Renders the specs for error messages. {"count","Integer","1", "rest",null,VAR_ARGS} gives:
    * count : Integer : "1"; rest : - ... In the output, "-" stands for a null type or a missing
    * default. Values are wrapped in single quotes when they contain a double quote. NULL_VALUE is
    * printed quoted like any other literal; only CONTEXT_NODE is printed bare.
    */
   private static String argSpecToString(String[] argSpecs)
   {
      StringBuilder buf = new StringBuilder();

      for (int i = 0; i < argSpecs.length; i += 3) {
         String name = argSpecs[i ];
         String type = argSpecs[i + 1];
         String value = argSpecs[i + 2];

         if (i > 0) {
            buf.append("; ");
         }

         buf.append(name);
         buf.append(" : ");

         buf.append(type == null ? "-" : type);

         if (value == VAR_ARGS) {
            buf.append(' ');
            buf.append(VAR_ARGS);
         } else {
            buf.append(" : ");

            if (value == CONTEXT_NODE) {
               buf.append(CONTEXT_NODE);
            } else if (value != null) {
               char quote = (value.indexOf('"') >= 0 ? '\'' : '"');
               buf.append(quote);
               buf.append(value);
               buf.append(quote);
            } else {
               buf.append('-');
            }
         }
      }

      return buf.toString();
   }

   private static Object parseArgument(String argName, String argType,
                                       VariantExpr argExpr,
                                       XNode contextNode,
                                       ExprContext exprContext,
                                       NamespacePrefixMap prefixMap)
      throws EvalException
   {
      // The expression is evaluated once, and the Variant result is then converted according to
      // the type name.
      Variant value = argExpr.eval(contextNode, exprContext);
      Object argValue = null;

      if ("String".equals(argType)) {
         argValue = value.convertToString();
      } else if (argType.endsWith("Name")) {
         boolean qualifiedName = "Name".equals(argType);
         String qname = value.convertToString();
         argValue = Name.parse(qname, qualifiedName, prefixMap);
      } else if ("Boolean".equals(argType)) {
         // The shared Boolean constants are returned, so null here can only mean a different type.
         if (value.convertToBoolean()) {
            argValue = Boolean.TRUE;
         } else {
            argValue = Boolean.FALSE;
         }
      } else if ("Double".equals(argType) ||
                 argType.endsWith("Integer")) {
         // A type ending in "Integer" is rounded with Math.rint, which rounds halves to even: 2.5
         // gives 2, 3.5 gives 4, and 2.6 gives 3. The int cast then turns NaN into 0 and clamps
         // out-of-range values to Integer.MIN_VALUE or MAX_VALUE. After that comes the range check
         // for the sign-restricted variants. Plain "Integer" accepts any result.
         double d = value.convertToNumber();

         if ("Double".equals(argType)) {
            argValue = new Double(d);
         } else {
            int i = (int) Math.rint(d);
            Integer I = new Integer(i);

            if ("PositiveInteger".equals(argType)) {
               if (i < 1) {
                  I = null;
               }
            } else if ("NonNegativeInteger".equals(argType)) {
               if (i < 0) {
                  I = null;
               }
            } else if ("NonPositiveInteger".equals(argType)) {
               if (i > 0) {
                  I = null;
               }
            } else if ("NegativeInteger".equals(argType)) {
               if (i > -1) {
                  I = null;
               }
            }

            argValue = I;
         }
      } else if ("Object".equals(argType)) {
         argValue = value.convertToObject();
      } else if (argType.startsWith("Element") ||
                 argType.startsWith("Node") ||
                 argType.startsWith("XNode")) {
         // Types starting with "Element" accept only elements, types starting with "Node" accept
         // any node except attributes, and types starting with "XNode" accept any node. The "*"
         // and "+" suffixes ask for an array; no suffix or "?" asks for a single node.
         boolean onlyElemNodes = argType.startsWith("Element");
         boolean onlyNoAttrs = (onlyElemNodes || argType.startsWith("Node"));
         boolean single = (!argType.endsWith("*") && !argType.endsWith("+"));

         XNode theOne = null;
         ArrayList<XNode> xnodes = null;

         Node node1 = null;
         ArrayList<Node> nodes = null;

         Element elem1 = null;
         ArrayList<Element> elements = null;

         // One scalar and one lazily created list are kept per category, and only the pair for the
         // requested category is filled. The list appears only when a second node arrives, and it
         // starts with the first node.
         NodeIterator nodeset = value.convertToNodeSet();
         for (;;) {
            XNode node = nodeset.next();
            if (node == null) {
               break;
            }

            // A node of a kind the type does not allow fails the whole argument, because returning
            // null makes parseArguments report a mismatch; the node is not just skipped. Node
            // kinds not listed in the switch are neither collected nor rejected.
            switch (node.type()) {
            case ATTRIBUTE:
               if (onlyNoAttrs) {
                  return null;
               }
               // Fall through: attributes are accepted as XNodes.

            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION:
            case DOCUMENT_TYPE_DECLARATION:
            case DOCUMENT:
               if (onlyElemNodes) {
                  return null;
               }
               // else fall through

            case ELEMENT:
               // The casts hold because earlier cases already returned for kinds the category
               // excludes.
               if (onlyElemNodes) {
                  if (elem1 == null) {
                     elem1 = (Element) node;
                  } else {
                     if (elements == null) {
                        elements = new ArrayList<Element>();
                        elements.add(elem1);
                     }

                     elements.add((Element) node);
                  }
               } else if (onlyNoAttrs) {
                  if (node1 == null) {
                     node1 = (Node) node;
                  } else {
                     if (nodes == null) {
                        nodes = new ArrayList<Node>();
                        nodes.add(node1);
                     }

                     nodes.add((Node) node);
                  }
               } else {
                  if (theOne == null) {
                     theOne = node;
                  } else {
                     if (xnodes == null) {
                        xnodes = new ArrayList<XNode>();
                        xnodes.add(theOne);
                     }
                     xnodes.add(node);
                  }
               }
            }

            // For a single-node type only the first node is examined. A set whose first node is an
            // element and whose second node is text still satisfies "Element".
            if (single) {
               break;
            }
         }

         // For a single node the result is the first node, or, when the set is empty, NULL_VALUE
         // for a "?" type and null otherwise. For arrays it is every node in a typed array
         // matching the category, so commands can cast to Element[], Node[] or XNode[]. An empty
         // set gives an empty array for "*" and null for "+".
         if (onlyElemNodes) {
            if (single) {
               if (elements != null) {
                  argValue = elements.get(0);
               } else if (elem1 != null) {
                  argValue = elem1;
               } else {
                  if (argType.endsWith("?")) {
                     argValue = NULL_VALUE;
                  } else {
                     argValue = null;
                  }
               }
            } else {
               if (elements != null) {
                  argValue = elements.toArray(new Element[] { });
               } else if (elem1 != null) {
                  argValue = new Element[] { elem1 };
               } else {
                  if (argType.endsWith("*")) {
                     argValue = new Element[] { };
                  } else {
                     argValue = null;
                  }
               }
            }
         } else if (onlyNoAttrs) {
            if (single) {
               if (nodes != null) {
                  argValue = nodes.get(0);
               } else if (node1 != null) {
                  argValue = node1;
               } else {
                  if (argType.endsWith("?")) {
                     argValue = NULL_VALUE;
                  } else {
                     argValue = null;
                  }
               }
            } else {
               if (nodes != null) {
                  argValue = nodes.toArray(new Node[] { });
               } else if (node1 != null) {
                  argValue = new Node[] { node1 };
               } else {
                  if (argType.endsWith("*")) {
                     argValue = new Node[] { };
                  } else {
                     argValue = null;
                  }
               }
            }
         } else {
            if (single) {
               if (xnodes != null) {
                  argValue = xnodes.get(0);
               } else if (theOne != null) {
                  argValue = theOne;
               } else {
                  if (argType.endsWith("?")) {
                     argValue = NULL_VALUE;
                  } else {
                     argValue = null;
                  }
               }
            } else {
               if (xnodes != null) {
                  argValue = xnodes.toArray(new XNode[] { });
               } else if (theOne != null) {
                  argValue = new XNode[] { theOne };
               } else {
                  if (argType.endsWith("*")) {
                     argValue = new XNode[] { };
                  } else {
                     argValue = null;
                  }
               }
            }
         }
      }

      return argValue;
   }

   /**
    * A template argument as a String is its formatted text. Prefix entries are supplied only when
    * the prefix map is a Script, and null otherwise. For any node category the template is
    * expanded into one Element, which fits all three categories, and it is wrapped in a
    * one-element array for "*" or "+". Any other type, such as Boolean, Integer, Name or Object,
    * returns null, so templates are rejected there.
    */
   private static Object parseArgument(String argName, String argType,
                                       XMLTemplate argTemplate,
                                       XNode contextNode,
                                       ExprContext exprContext,
                                       NamespacePrefixMap prefixMap)
      throws EvalException
   {
      Object argValue = null;

      if ("String".equals(argType)) {
         PrefixEntry[] prefixes = null;
         if (prefixMap instanceof Script) {
            prefixes = ((Script) prefixMap).getNamespacePrefixes();
         }

         argValue = argTemplate.format(true, prefixes);
      } else if (argType.startsWith("Element")) {
         Element value = argTemplate.expand(contextNode, exprContext);
         if (!argType.endsWith("*") && !argType.endsWith("+")) {
            argValue = value;
         } else {
            argValue = new Element[] { value };
         }
      } else if (argType.startsWith("Node")) {
         Element value = argTemplate.expand(contextNode, exprContext);
         if (!argType.endsWith("*") && !argType.endsWith("+")) {
            argValue = value;
         } else {
            argValue = new Node[] { value };
         }
      } else if (argType.startsWith("XNode")) {
         Element value = argTemplate.expand(contextNode, exprContext);
         if (!argType.endsWith("*") && !argType.endsWith("+")) {
            argValue = value;
         } else {
            argValue = new XNode[] { value };
         }
      }

      return argValue;
   }

   /**
    * Parses a default string, with no expression evaluation. Only the exact strings "true" and
    * "false" become Booleans, so "TRUE" fails. Integer types do not round, so "2.5" fails for
    * Integer. Types not handled here, such as Object, return null, so their only valid default is
    * NULL_VALUE.
    */
   private static Object parseArgument(String argName, String argType,
                                       String argValue,
                                       XNode contextNode,
                                       NamespacePrefixMap prefixMap)
   {
      Object value = null;

      if ("String".equals(argType)) {
         value = argValue;
      } else if (argType.endsWith("Name")) {
         boolean qualifiedName = "Name".equals(argType);
         value = Name.parse(argValue, qualifiedName, prefixMap);
      } else if ("Boolean".equals(argType)) {
         if ("false".equals(argValue)) {
            value = Boolean.FALSE;
         } else if ("true".equals(argValue)) {
            value = Boolean.TRUE;
         }
      } else if ("Double".equals(argType)) {
         try {
            value = new Double(argValue);
         } catch (NumberFormatException ex) {
            // Not a number: value remains null.
         }
      } else if (argType.endsWith("Integer")) {
         Integer I = null;

         try {
            I = new Integer(argValue);
            int i = I.intValue();

            if ("PositiveInteger".equals(argType)) {
               if (i < 1) {
                  I = null;
               }
            } else if ("NonNegativeInteger".equals(argType)) {
               if (i < 0) {
                  I = null;
               }
            } else if ("NonPositiveInteger".equals(argType)) {
               if (i > 0) {
                  I = null;
               }
            } else if ("NegativeInteger".equals(argType)) {
               if (i > -1) {
                  I = null;
               }
            }
         } catch (NumberFormatException ex) {
            // Not a number: value remains null.
         }

         value = I;
      } else if ((argType.startsWith("Element") ||
                  argType.startsWith("Node") ||
                  argType.startsWith("XNode")) &&
                 (argValue == CONTEXT_NODE)) {
         // A node default must be the CONTEXT_NODE marker itself. The context node must be an
         // element for Element types, and must not be an attribute for Node types; XNode types
         // take any context node.
         if (argType.startsWith("Element")) {
            if (contextNode.type() == XNode.Type.ELEMENT) {
               if (!argType.endsWith("*") && !argType.endsWith("+")) {
                  value = contextNode;
               } else {
                  value = new Element[] { (Element) contextNode };
               }
            }
         } else if (argType.startsWith("Node")) {
            if (contextNode.type() != XNode.Type.ATTRIBUTE) {
               if (!argType.endsWith("*") && !argType.endsWith("+")) {
                  value = contextNode;
               } else {
                  value = new Node[] { (Node) contextNode };
               }
            }
         } else {
            if (!argType.endsWith("*") && !argType.endsWith("+")) {
               value = contextNode;
            } else {
               value = new XNode[] { contextNode };
            }
         }
      }

      return value;
   }

   /**
    * Throws an {@link IllegalArgumentException} (default message).
    */
   protected void illegalArgument(String argName, String argType,
                                  String value)
      throws IllegalArgumentException
   {
      // Never returns normally. The message is built from the argument name, its type and the
      // rejected value, for a command that rejects an already parsed value.
      throw new IllegalArgumentException(
                   Msg.msg("illegalArgument", argName, argType, value));
   }
}
