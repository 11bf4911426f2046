/*
 * Checks xsd:unique, xsd:key and xsd:keyref constraints over an element subtree. check sets up
 * per-run state, traverses the subtree so handleElement can evaluate each declared constraint, and
 * only afterwards resolves the recorded keyrefs against the keys gathered during traversal. For
 * each constraint, apply turns the selected elements into KeySequence objects of typed field
 * values. Unique and key sequences are checked at once, while keyref sequences are kept until
 * traversal ends. Each violation is appended to the caller's ValidationErrors and clears checked,
 * which check returns.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.util.ArrayList;
import java.util.HashMap;

final class IdentityConstraintChecker extends ElementHandler {
    /**
     * Keyref sequences saved during traversal, paired with the name of the key they must match.
     */
    private static final class KeyrefRecord {
        public Name referencedKey;

        // Contains only KeySequence objects that are complete. This avoids
        // troubles later, when we will check the constraint. Incomplete
        // sequences can't refer to any defined key.
        public KeySequence[] keySequences;

        public KeyrefRecord(Name referencedKey,
                            KeySequence[] keySequences) {
            this.referencedKey = referencedKey;
            this.keySequences = keySequences;
        }
    }

    private ValidationErrors errors;

    // The validation root of the checked subtree.
    private Element ancestor;

    // Current identity constraint support.
    private HashMap uniques;
    /**
     * Maps a key constraint's Name to a HashMap whose keys are its complete KeySequences,
     * collected from every element handled in the subtree that carries that key.
     */
    private HashMap definedKeysByName;
    private ArrayList keyrefRecords;
    /**
     * Starts true on each check call and becomes false on the first reported violation; it is the
     * result of check.
     */
    private boolean checked;

    public IdentityConstraintChecker(Schema schema) {
        super(schema);
    }

    public boolean check(Element e, Element ancestor, ValidationErrors errors) {
        this.errors = errors;
        this.ancestor = ancestor;
        // The maps and list are created fresh for each call, so results from a previous subtree
        // never carry over into this one.
        this.uniques = new HashMap();
        this.definedKeysByName = new HashMap();
        this.keyrefRecords = new ArrayList();
        this.checked = true;

        // Keyrefs are resolved only after the traversal, so a reference may match a key recorded
        // for an element that comes later in the subtree.
        traverse(e, ancestor);

        // Now, if any, check <xsd:keyref>.
        for (int i = 0, size = keyrefRecords.size(); i < size; ++i) {
            KeyrefRecord r = (KeyrefRecord) keyrefRecords.get(i);
            KeySequence[] keySequences = r.keySequences;

            HashMap keys = (HashMap) definedKeysByName.get(r.referencedKey);

            for (int j = 0; j < keySequences.length; ++j) {
                KeySequence refed = keySequences[j];

                // A null map means no complete key of that name was recorded, so every reference
                // fails. Otherwise the lookup uses KeySequence equality on field values, which
                // ignores the element the values came from.
                if (keys == null || !keys.containsKey(refed)) {
                    errors.append(refed.selected, "cvc-identity-constraint.4.3",
                                  Msg.msg("badKeyref", refed.toString())); // nls
                    checked = false;
                }
            }
        }

        // Dropping the per-run references releases the document and maps between calls; checked is
        // left as is and returned.
        this.errors = null;
        this.ancestor = null;
        this.uniques = null;
        this.definedKeysByName = null;
        this.keyrefRecords = null;

        return checked;
    }

    protected Object handleElement(Element e, ElementDeclaration decl,
                                   Type t) {
        // Elements without a declaration or without constraints contribute nothing; the return
        // value is always null.
        if (decl == null) {
            return null;
        }

        IdentityConstraint[] idcs = decl.getIdentityConstraints();

        if (idcs == null || idcs.length == 0) {
            return null;
        }

        for (int i = 0; i < idcs.length; ++i) {
            IdentityConstraint idc = idcs[i];
            KeySequence[] keySequences = apply(idc, e);

            switch (idc.getType()) {
            case IdentityConstraint.UNIQUE:
                checkUnique(keySequences);
                break;

            case IdentityConstraint.KEY:
                checkKey(idc.getName(), keySequences);
                break;

            case IdentityConstraint.KEYREF:
                recordKeyref(idc.getReferencedKey(), keySequences);
                break;

            default:
                throw new RuntimeException("unknown IdentityConstraint type "+
                                           idc.getType());
            }
        }

        return null;
    }

    private KeySequence[] apply(IdentityConstraint idc, Element e) {
        XPath selector = idc.getSelector();

        // Sample selectors:
        // "."
        // "./director/person"
        XNode[] selectedNodes = selector.select(e);

        // One KeySequence per selected node, in selector order; each node is cast to Element, so
        // the selector is expected to return only elements.
        KeySequence[] keySequences = new KeySequence[selectedNodes.length];
        XPath[] fields = idc.getFields();

        for (int i = 0; i < selectedNodes.length; ++i) {
            Element selected = (Element)selectedNodes[i];

            // Get field value -- should be a simpleType (whatever it means
            // for xsd:element or xsd:attribute).
            Value[] fieldValues = new Value[fields.length];

            // Sample fields:
            // "@ISBN"
            // "genre"
            // "."
            // ".//@ISBN"

            for (int j = 0; j < fields.length; ++j) {
                XPath field = fields[j];

                XNode[] fieldNodes = field.select(selected, true);

                // No node for a field leaves its slot null, which makes the sequence incomplete
                // without reporting an error here; checkUnique and checkKey decide later whether
                // that matters.
                if (fieldNodes.length == 0) {
                    fieldValues[j] = null;
                    continue;
                }

                // error1 marks an undeclared, untyped or unparsable field node; error2 marks a
                // second non-null value for the same field. Both only produce messages: the
                // sequence is still built with whatever values were found.
                boolean error1 = false;
                boolean error2 = false;

                for (int k = 0; k < fieldNodes.length; ++k) {
                    Value fieldValue = null;

                    if (fieldNodes[k] instanceof Attribute) {
                        Attribute att = (Attribute)fieldNodes[k];
                        AttributeDeclaration adecl;

                        adecl = schema.findAttributeDeclaration(att.element,
                                                                ancestor,
                                                                att.name);

                        // An undeclared attribute is an error only when it has a value; with a
                        // null value it just leaves the slot empty.
                        if (adecl == null) {
                            // Attribute not declared in the Schema.
                            // But check that att.value == null.
                            if (att.value != null) {
                                error1 = true;
                            }
                        } else {
                            DataType dt = adecl.getDataType();

                            if (att.value == null) {
                                // An attribute without a value takes its declared default.
                                fieldValue = adecl.getDefaultValue();
                            } else {
                                try {
                                    fieldValue = dt.valueOf(att.value,
                                                                   att.element);
                                } catch (InvalidDataException x) {
                                    fieldValue = null;
                                    error1 = true;
                                }
                            }
                        }
                    } else { // Element
                        Element el = (Element)fieldNodes[k];
                        ElementDeclaration edecl;

                        edecl = schema.findElementDeclaration(el, ancestor);

                        if (edecl == null) { // decl unknown
                            error1 = true;
                        } else {
                            DataType dt = edecl.getType().getDataType();
                            String fieldText = el.getText();

                            // An element field needs text and a simple data type; whitespace-only
                            // text takes the declared default instead of being parsed.
                            if (fieldText == null) {
                                error1 = true;
                            } else if (dt == null) {
                                error1 = true;
                            } else if (fieldText.trim().length() == 0) {
                                fieldValue = (Value) edecl.getDefaultValue();
                            } else {
                                try {
                                    fieldValue = dt.valueOf(fieldText, el);
                                } catch (InvalidDataException x) {
                                    fieldValue = null;
                                    error1 = true;
                                }
                            }
                        }
                    }

                    // The first non-null value fills the slot; a second one sets error2 and stops
                    // scanning, keeping the first value. For example, a field .//@ISBN that finds
                    // two ISBN attributes under one selected element gives a value plus a
                    // badField2 error.
                    if (fieldValue != null) {
                        if (fieldValues[j] == null) {
                            fieldValues[j] = fieldValue;
                        } else {
                            // More than one value for the same field.
                            error2 = true;
                            break;
                        }
                    }
                } // for k

                // At most one message is appended per field and selected element, and error1 is
                // reported in preference to error2.
                if (error1) {
                    errors.append(selected, "cvc-identity-constraint.3",
                                  Msg.msg("badField1", //nls
                                          field.toString(selected),
                                          idc.getName().format(false, selected)));
                    checked = false;
                } else if (error2) {
                    errors.append(selected, "cvc-identity-constraint.3",
                                  Msg.msg("badField2", // nls
                                          field.toString(selected),
                                          idc.getName().format(false, selected)));
                    checked = false;
                }
            } // for j

            keySequences[i] = new KeySequence(selected, fieldValues);
        } // for i

        return keySequences;
    }

    private void checkUnique(KeySequence[] keySequences) {
        // uniques is scratch space cleared for each constraint, so uniqueness is checked only
        // among the sequences this constraint selected from this element.
        uniques.clear();

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence keySequence = keySequences[i];

            // Incomplete key sequences are allowed here.
            if (keySequence.isComplete()) {
                // HashMap.put returns the earlier equal sequence, so a non-null result means two
                // selected elements share the same field values; for example, {7;a} appearing
                // twice reports the second one.
                KeySequence dup = (KeySequence) uniques.put(keySequence,
                                                            keySequence);

                if (dup != null) {
                    errors.append(keySequence.selected, "cvc-identity-constraint.4.1",
                                  Msg.msg("notUnique", // nls
                                          keySequence.toString()));
                    checked = false;
                }
            }
        }

        return;
    }

    private void checkKey(Name idcName, KeySequence[] keySequences) {
        uniques.clear();

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence keySequence = keySequences[i];

            // Unlike unique, a key requires every field to have a value.
            if (!keySequence.isComplete()) {
                errors.append(keySequence.selected, "cvc-identity-constraint.4.2.1",
                              // Either the field is missing or it was syntactically incorrect.
                              Msg.msg("badKey", idcName.format(false, keySequence.selected))); // nls
                checked = false;
            } else {
                KeySequence dup = (KeySequence) uniques.put(keySequence,
                                                            keySequence);

                if (dup != null) {
                    errors.append(keySequence.selected, "cvc-identity-constraint.4.2.2",
                                  Msg.msg("notAKey", // nls
                                          keySequence.toString()));
                    checked = false;
                }

                // Each complete sequence, duplicates included, is added to the per-name key set
                // used later by keyref resolution; sets from several elements with the same key
                // name merge.
                HashMap keys = (HashMap) definedKeysByName.get(idcName);

                if (keys == null) {
                    keys = new HashMap();
                    definedKeysByName.put(idcName, keys);
                }

                keys.put(keySequence, keySequence);
            }
        }

        return;
    }

    private void recordKeyref(Name referencedKey, KeySequence[] keySequences) {
        // Only complete sequences are kept: three selected elements of which two have all fields
        // give a two-element array, and if none are complete nothing is recorded.
        KeySequence[] complete = new KeySequence[keySequences.length];

        int n = 0;

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence keyRef = keySequences[i];

            if (keyRef.isComplete()) {
                complete[n++] = keyRef;
            }
        }

        if (n == 0) { // no complete
            return;
        }

        if (n != complete.length) {
            KeySequence[] tmp = new KeySequence[n];
            System.arraycopy(complete, 0, tmp, 0, n);
            complete = tmp;

            // Incomplete key sequences depending upon this key ref are
            // silently ignored.
        }

        keyrefRecords.add(new KeyrefRecord(referencedKey, complete));

        return;
    }
}
