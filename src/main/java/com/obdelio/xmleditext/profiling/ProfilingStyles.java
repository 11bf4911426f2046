/*
 * Adds styles to elements according to their profiling attributes. When the root element is
 * styled, the current profile set is compiled into entries keyed by attribute name. For every
 * element, attribute values are then matched against those entries, per-value styles are applied,
 * and the selected or unselected profile style is added depending on whether the element matches
 * the selected profile. Results pass through shared one-element Boolean cells: each cell belongs
 * to one attribute use of one profile and is referenced both from that profile's ProfileEntry and
 * from every AttributeValue that use accepts, so the value pass writes the cells and the profile
 * pass reads and clears them.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmleditapp.kit.App;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ProfilingStyles extends StyleSpecsBase
{
    public final StyledViewFactory styledViewFactory;

    /**
     * The profile set and selected profile id last compiled; comparing against them decides
     * whether the root element triggers recompilation.
     */
    private ProfileSet renderedProfileSet;
    private String renderedProfileId;

    private StyleSpec selectedProfileStyleSpec;
    private StyleSpec unselectedProfileStyleSpec;
    private ProfileEntry[] profileEntries;
    private AttributeEntry[] attributeEntries;

    public ProfilingStyles(StyledViewFactory svFactory) {
        this.styledViewFactory = svFactory;
    }

    @Override
    public int findStyleSpec(Element elem, StyleSpec[] specsInOut)
    {
        // Only the root element, whose parent is the document, refreshes the compiled state; every
        // other element reuses whatever the last root call compiled.
        Tree parent = elem.getParent();
        if (parent != null && parent.getType() == Node.Type.DOCUMENT) {
            Document doc = (Document) parent;

            App app = App.getApp(styledViewFactory.getDocumentView());

            // The array is the out-parameter read back after the call; it is cleared first so that
            // an id left from an earlier call is not taken as this call's result.
            selectedProfileId[0] = null;
            ProfileSet profileSet = 
                ProfileHelp.getProfileSet(app, doc, null, selectedProfileId);

            if (profileSet != renderedProfileSet ||
                !ObjectUtil.equals(selectedProfileId[0], renderedProfileId)) {

                // Dependencies registered for the old attribute entries are removed before those
                // entries are replaced, so each registration has a matching removal.
                if (attributeEntries != null)
                    unregisterDependencies(styledViewFactory, attributeEntries);

                // With no profile set, or one without styles, all compiled state is cleared and
                // findStyleSpec returns 0 for every element until the set or the id changes.
                if (profileSet != null && profileSet.hasStyles) {
                    this.compileProfileSet(profileSet, doc);
                            
                    if (attributeEntries != null)
                        registerDependencies(styledViewFactory, attributeEntries);
                } else {
                    this.unselectedProfileStyleSpec = null;

                    this.selectedProfileStyleSpec = null;
                    this.profileEntries = null;

                    this.attributeEntries = null;
                    this.selectedProfileId[0] = null;
                }

                renderedProfileSet = profileSet;
                renderedProfileId = selectedProfileId[0];
            }
        }

        // attributeEntries is null only when profileEntries is null as well, so this early return
        // also guards the profile loop below.
        if (attributeEntries == null)
            return 0;

        Iterator cur = elem.getAttributes(false /*readOnly*/);
        if (!cur.hasNext())
            return 0;

        StyleSpec specInOut = specsInOut[0];
        int modified = 0;

        while (cur.hasNext()) {
            Attribute attr = (Attribute) cur.next();

            // Attribute names are compared with ==, by identity.
            for (AttributeEntry ae: attributeEntries) {
                if (ae.name == attr.name) {
                    // Values of attr which are defined in profiles.xml.
                    String[] values;

                    // The separator comes from the attribute definition: 0 means the whole trimmed
                    // value is one value, a space splits it as an XML whitespace list, and any
                    // other character splits on that character, so "a,b" with ',' gives a and b.
                    switch (ae.valueSeparator) {
                    case 0: 
                        this.singleValue[0] = attr.value.trim();
                        values = this.singleValue;
                        break;

                    case ' ':
                        values = XMLText.splitList(attr.value);
                        break;
    
                    default:
                        values = StringUtil.split(attr.value, ae.valueSeparator);
                        break;
                    }

                    for (AttributeValue av: ae.values) {
                        // Is attribute.av among the values of this 
                        // attribute in profiles.xml ?
                        boolean found = false;

                        for (String value: values) {
                            if (value.equals(av.value)) {
                                found = true;
                                break;
                            }
                        }
                        
                        // Mark all profiles which use attribute.av.
                        for (Boolean[] profileRefs: av.profileRefs) {
                            if (found)
                                profileRefs[0] = Boolean.TRUE;
                            else if (profileRefs[0] == null)
                                profileRefs[0] = Boolean.FALSE;
                        }

                        // Per-value styles are applied whether or not the element belongs to the
                        // selected profile.
                        if (found && av.styleSpec != null) {
                            specInOut.put(av.styleSpec);
                            modified = 1;
                        }
                    }
                }
            }
        }
        
        Boolean elemSelected = null;

        // Only cells of the rendered profile decide selection, and any FALSE cell makes the
        // element unselected whatever the order. Cells of every profile are reset to null so the
        // next element starts clean. An element that touches none of that profile's attributes
        // leaves elemSelected null and gets neither profile style.
        for (ProfileEntry pe: profileEntries) {
            for (Boolean[] attributeRefs: pe.attributeRefs) {
                if (attributeRefs[0] != null) {
                    if (renderedProfileId != null &&
                        pe.profile.id.equals(renderedProfileId)) {

                        if (attributeRefs[0] == Boolean.TRUE) {
                            if (elemSelected == null)
                                elemSelected = Boolean.TRUE;
                        } else {
                            elemSelected = Boolean.FALSE;
                        }
                    }

                    attributeRefs[0] = null;
                }
            }
                
        }

        // modified ends as 1 when any style spec was merged into specsInOut[0], and 0 otherwise.
        if (elemSelected == Boolean.TRUE) {
            if (selectedProfileStyleSpec != null) {
                specInOut.put(selectedProfileStyleSpec);
                modified = 1;
            }
        } else if (elemSelected == Boolean.FALSE) {
            if (unselectedProfileStyleSpec != null) {
                specInOut.put(unselectedProfileStyleSpec);
                modified = 1;
            }
        }

        return modified;
    }

    /**
     * One per profile; each cell stands for one attribute use of the profile, in the same order as
     * profile.attributes.
     */
    private static final class ProfileEntry
    {
        public final Profile profile;

        // One-to-one mapping with profile.attributes.
        public final Boolean[][] attributeRefs;

        public ProfileEntry(Profile profile)
        {
            this.profile = profile;

            int numAttributes = profile.attributes.length;
            this.attributeRefs = new Boolean[numAttributes][];
            for (int i = 0; i < numAttributes; ++i)
                attributeRefs[i] = new Boolean[1];
        }
    }

    /**
     * Compiled form of one attribute definition: its name, its separator character (0 for
     * single-valued), and only the values that compileProfileSet kept.
     */
    private static final class AttributeEntry
    {
        public final Name name;

        public final char valueSeparator;

        public final AttributeValue[] values;

        public AttributeEntry(Name name, char valueSeparator, 
                              AttributeValue[] values)
        {
            this.name = name;
            this.valueSeparator = valueSeparator;
            this.values = values;
        }
    }

    /**
     * One accepted value of an attribute with its optional style and the cells of the profile
     * attribute uses that list this value; the cells are shared with ProfileEntry, not copied.
     */
    private static final class AttributeValue
    {
        // Name is implied by the AttributeEntry in which this AttributeValue
        // appears.

        public final String value;

        public final StyleSpec styleSpec;

        // Attribute references of the profiles which use this value.
        public final Boolean[][] profileRefs;

        public AttributeValue(String value, StyleSpec styleSpec, 
                              Boolean[][] profileRefs)
        {
            this.value = value;
            this.styleSpec = styleSpec;
            this.profileRefs = profileRefs;
        }
    }

    /**
     * Reused one-element arrays: the first is the out-parameter for the selected profile id, and
     * the second serves as the split result in the single-value case, so no array is allocated per
     * attribute.
     */
    private String[] selectedProfileId = new String[1];
    private String[] singleValue = new String[1];

    /**
     * Registers each profiled attribute's namespace and local name with the view factory;
     * unregisterDependencies issues the matching removals for the same entries.
     */
    private static void registerDependencies(StyledViewFactory svFactory, 
                                             AttributeEntry[] aes)
    {
        for (AttributeEntry ae: aes) {
            Name attrName = ae.name;
            svFactory.addDependency(null, null,
                                    attrName.namespace, attrName.localPart);
        }
    }

    private static void unregisterDependencies(StyledViewFactory svFactory, 
                                               AttributeEntry[] aes)
    {
        for (AttributeEntry ae: aes) {
            Name attrName = ae.name;
            svFactory.removeDependency(null, null,
                                       attrName.namespace, attrName.localPart);
        }
    }

    private void compileProfileSet(ProfileSet profileSet, Document doc)
    {
        // Style strings are parsed relative to the document's source URL.
        final URL baseURL = doc.getSourceURL();
        final StyleParser parser = new StyleParser();

        // ----------------------

        this.selectedProfileStyleSpec = null;

        String s = profileSet.selectedProfileStyle;
        if (s != null && s.length() > 0) {
            this.selectedProfileStyleSpec = new StyleSpec();
            parser.parse(s, baseURL, doc, selectedProfileStyleSpec);
        }

        this.unselectedProfileStyleSpec = null;

        s = profileSet.unselectedProfileStyle;
        if (s != null && s.length() > 0) {
            this.unselectedProfileStyleSpec = new StyleSpec();
            parser.parse(s, baseURL, doc, unselectedProfileStyleSpec);
        }

        // When neither profile style exists, profile membership has no visible effect, so a value
        // is compiled only if it has its own style.
        boolean hasStyleSpecs = selectedProfileStyleSpec != null || 
                unselectedProfileStyleSpec != null;

        // ----------------------

        Profile[] profiles = profileSet.profiles;
        final int numProfiles = profiles.length;
        profileEntries = new ProfileEntry[numProfiles];

        for (int i = 0; i < numProfiles; ++i)
            this.profileEntries[i] = new ProfileEntry(profiles[i]);

        // ----------------------

        ArrayList<Boolean[]> profileRefList = new ArrayList<Boolean[]>();

        AttributeDefinition[] defs = profileSet.attributes.attributes;
        final int numDefs = defs.length;

        this.attributeEntries = new AttributeEntry[numDefs];
        int numAttributes = 0;

        for (int i = 0; i < numDefs; ++i) {
            AttributeDefinition def = defs[i];

            int numValues = def.values.length;
            AttributeValue[] values = new AttributeValue[numValues];
            int numKeptValues = 0;

            for (int j = 0; j < numValues; ++j) {
                final String value = def.values[j];
                String style = def.styles[j];

                // profileRefList is a reused buffer; profileRefs copies it into a new array, so
                // each AttributeValue gets its own array of shared cells.
                Boolean[][] profileRefs = 
                    profileRefs(profileEntries, def.name, value, profileRefList);

                // A value is kept if it has a style string, even an empty one that yields no
                // StyleSpec, or if profile styles exist and some profile uses the value.
                if (style != null || (hasStyleSpecs && profileRefs.length != 0)) {
                    StyleSpec styleSpec = null;

                    if (style != null && style.length() > 0) {
                        styleSpec = new StyleSpec();
                        parser.parse(style, baseURL, doc, styleSpec);
                    }

                    values[numKeptValues++] = 
                        new AttributeValue(value, styleSpec, profileRefs);
                }
            }

            // Dropped values leave nulls at the end of the array, which trimming removes.
            if (numKeptValues != numValues)
                values =
                    ArrayUtil.trimToSize(values, numKeptValues);

            attributeEntries[numAttributes++] = 
                new AttributeEntry(def.name, def.separator, values);
        }

        // When there are no attribute definitions, all compiled state is cleared so findStyleSpec
        // returns 0 early.
        if (numAttributes == 0) {
            this.unselectedProfileStyleSpec = null;

            this.selectedProfileStyleSpec = null;
            this.profileEntries = null;

            this.attributeEntries = null;
        } else if (numAttributes != numDefs) {
            attributeEntries =
                ArrayUtil.trimToSize(attributeEntries, numAttributes);
        }
    }

    /**
     * Collects, over all profiles, the cells of attribute uses with the given name whose value
     * list contains the given value; a use of platform listing linux and windows contributes its
     * one cell to both values.
     */
    private static Boolean[][] profileRefs(ProfileEntry[] profileEntries,
                                           Name attrName,
                                           String attrValue,
                                           List<Boolean[]> returnValueCache)
    {
        returnValueCache.clear();

        for (ProfileEntry pe: profileEntries) {
            Profile p = pe.profile;
            int numAttributes = pe.attributeRefs.length;

            for (int k = 0; k < numAttributes; ++k) {
                AttributeUse au = p.attributes[k];

                if (au.name == attrName &&
                    StringList.contains(au.values, attrValue))
                    returnValueCache.add(pe.attributeRefs[k]);
            }
        }

        Boolean[][] returnValue = new Boolean[returnValueCache.size()][];
        returnValueCache.toArray(returnValue);

        return returnValue;
    }
}
