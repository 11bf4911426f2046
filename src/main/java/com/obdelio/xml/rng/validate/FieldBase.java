/*
 * A pattern for a named field, pairing a name class with a content pattern and reporting it
 * through Field. The getters return a Name when the name class is a SingleNameClass, otherwise the
 * name class itself, plus a printable label. initDataType reads the content's data pattern and
 * derives one data type from it: the plain type, an enumeration built from one value or from a
 * choice of values of one type, or a list type bounded by the list's occurrence marker. When
 * nothing can be derived it falls back to a ComplexDataType. Both constructors route through
 * init0, but the no-argument one leaves every field null until init0 is called.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.Value;

abstract class FieldBase extends Pattern implements Field
{
    public NameClassBase nameClass;

    public Pattern pattern;

    public Builder builder;

    public DataType dataType;
    public Data fixedValue;
        
    protected FieldBase(NameClassBase nameClass, Pattern pattern,
                        Builder builder)
    {
        init0(nameClass, pattern, builder);
    }

    protected FieldBase() {}

    protected void init0(NameClassBase nameClass, Pattern pattern, 
                         Builder builder)
    {
        // Marks this pattern as not nullable, so it never matches empty content.
        nullable = false;
        this.nameClass = nameClass;
        this.pattern = pattern;
        this.builder = builder;
    }

    protected void initDataType()
    {
        Pattern pattern2;
        pattern2 = pattern.findDataPattern();

        // With no data pattern the method returns at once, so dataType and fixedValue keep
        // whatever they held before.
        if (pattern2 == null) {
            return;
        }

        dataType = null;
        fixedValue = null;

        Occurrence occurrence = null;
        Pattern pattern3 = pattern2;
        int minOccurs = 1;
        int maxOccurs = 1;

        // The occurrence marker around a list's item pattern becomes list length bounds; for
        // example, zero or more gives 0 to Integer.MAX_VALUE, while no marker keeps 1 to 1.
        if (pattern3 instanceof ListPattern) {
            occurrence = Occurrence.which(((ListPattern) pattern3).pattern);

            pattern3 = occurrence.pattern;
            switch(occurrence.occurrence) {
            case 1: // optional
                minOccurs = 0;
                maxOccurs = 1;
                break;
            case 2: // zero or more
                minOccurs = 0;
                maxOccurs = Integer.MAX_VALUE;
                break;
            case 3: // one or more
                minOccurs = 1;
                maxOccurs = Integer.MAX_VALUE;
                break;
            default:
                minOccurs = 1;
                maxOccurs = 1;
                break;
            }
        }

        // Derive dataType or fixedValue or leave both null.
        if (pattern3 instanceof DataPattern) {
            DataPattern dataPattern = (DataPattern) pattern3;
            dataType = dataPattern.dataType;
        } else if (pattern3 instanceof ValuePattern) {
            ValuePattern valuePattern = (ValuePattern) pattern3;
            Restriction restriction = new Restriction(
                (com.obdelio.xml.wxs.datatype.DataType) valuePattern.dataType);
            try {
                restriction.setEnumeration(new Value[] {
                    (Value) valuePattern.value
                });

                // This is an enumeration of exactly one value; if derivation throws, dataType
                // stays null and no fixedValue is recorded.
                dataType = (DataType) restriction.derive();
            } catch (InvalidTypeException e) {
                dataType = null;
            }

            if (dataType != null) {
                fixedValue = valuePattern.value;
            }
        } else if (pattern3 instanceof ChoicePattern) {
            PatternList choices = new PatternList();
            ChoicePattern choicePattern = (ChoicePattern) pattern3;
            choicePattern.getChoices(choices);

            DataType commonDataType = null;
            // Every choice must be a ValuePattern, and all must share an equal data type; any
            // other kind of choice or any differing type clears commonDataType and stops the loop,
            // as does an empty choice list.
            for (int i = 0; i < choices.size; ++i) {
                if (choices.list[i] instanceof ValuePattern) {
                    ValuePattern valuePattern = 
                            (ValuePattern) choices.list[i]; 

                    if (commonDataType == null) {
                        commonDataType = valuePattern.dataType;
                    } else if (! valuePattern.dataType.equals(commonDataType)) {
                        commonDataType = null;
                        break;
                    }
                } else {
                    commonDataType = null;
                    break;
                }
            }

            if (commonDataType != null) {
                // Every entry is a ValuePattern here, since the loop above would otherwise have
                // cleared commonDataType.
                Value[] enumeration = new Value[choices.size];
                for (int i = 0; i < choices.size; ++i) {
                    enumeration[i] = (Value)
                        ((ValuePattern) choices.list[i]).value;
                }

                Restriction restriction = new Restriction(
                    (com.obdelio.xml.wxs.datatype.DataType) commonDataType);
                try {
                    restriction.setEnumeration(enumeration);
                    dataType = (DataType) restriction.derive();
                } catch (InvalidTypeException e) {
                    dataType = null;
                }
            }
        }

        // Once the item type is wrapped in a ListType, fixedValue is dropped because dataType now
        // describes the whole list.
        if (dataType != null &&
            (minOccurs != 1 || maxOccurs != 1)) {
            fixedValue = null;
            dataType = new ListType(
                (com.obdelio.xml.wxs.datatype.DataType) dataType);

            // Zero or more needs no facets; one or more sets only minLength 1, and optional sets
            // only maxLength 1 because minOccurs is 0. If derivation fails, the unrestricted list
            // type is kept.
            if (minOccurs != 0 || maxOccurs != Integer.MAX_VALUE) {
                Restriction restriction = new Restriction(
                    (com.obdelio.xml.wxs.datatype.DataType) dataType);
                try {
                    if (minOccurs != 0) {
                        restriction.setMinLength(minOccurs, false);
                    }

                    if (maxOccurs != Integer.MAX_VALUE) {
                        restriction.setMaxLength(maxOccurs, false);
                    }

                    dataType = (DataType) restriction.derive();
                } catch (InvalidTypeException e) {
                    // Just try...
                }
            }
        }

        // The fallback is built from pattern2, the data pattern as found, not from the unwrapped
        // item pattern.
        if (dataType == null) {
            // Use a ComplexDataType instead.
            dataType = new ComplexDataType(pattern2, builder);
        }
    }

    // Field.

    public Name getFieldName()
    {
        // For a non-null nameClass, exactly one of getFieldName and getFieldNameClass returns
        // non-null.
        if (nameClass instanceof SingleNameClass) {
            return ((SingleNameClass) nameClass).name;
        } else {
            return null;
        }
    }

    public NameClass getFieldNameClass()
    {
        if (nameClass instanceof SingleNameClass) {
            return null;
        } else {
            return nameClass;
        }
    }

    public String getFieldLabel(boolean fullName, NamespaceToPrefixes context)
    {
        if (nameClass instanceof SingleNameClass) {
            return ((SingleNameClass) nameClass).name.format(fullName, context);
        } else {
            // Other name classes write their label into the buffer, and its white space is then
            // collapsed.
            StringBuffer buffer = new StringBuffer();
            nameClass.toLabel(fullName, context, buffer);

            return XMLText.collapseWhiteSpace(buffer.toString());
        }
    }
}
