package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.CharRange;
import com.obdelio.xmledit.doc.XPath;

/**
 * Various options used when serializing a document.
 ****/
public final class SaveOptions 
{
    /**
     * If <code>true</code>, entity references will be preserved i.e. they
     * will not be expanded, when possible.
     *
     * <p>Default: <code>false</code>.</p>
     ****/
    public boolean preserveEntityRefs;
    
    /**
     * If <code>true</code>, xi:include elements will be preserved i.e. they
     * will not be expanded.
     *
     * <p>Default: <code>false</code>.</p>
     ****/
    public boolean preserveXIncludes;

    /**
     * Encoding used when serializing a document.
     *
     * <p>Default: <code>UTF-8</code>.</p>
     ****/
    public String xmlEncoding;
       
    /**
     * If <code>true</code>, the characters found in the {@link
     * #charsSavedAsEntityRefs} field are saved as entity references.
     *
     * <p>Default: <code>false</code>.</p>
     * 
     * @see #charsSavedAsEntityRefs
     ****/
    public boolean saveCharsAsEntityRefs;
    
    /**
     * Characters (or character ranges) saved as entity references when
     * the {@link #saveCharsAsEntityRefs} field is set.
     *
     * <p>Default: <code>null</code>.</p>
     ****/
    public CharRange[] charsSavedAsEntityRefs;
    
    /**
     * If <code>true</code>, use preferred prefixes when available. 
     *
     * <p>Default: <code>true</code>.</p>
     ****/
    public boolean usePreferredPrefixes;

    /**
     * If <code>true</code>, use default namespace when available. 
     *
     * <p>Default: <code>true</code>.</p>
     ****/
    public boolean useDefaultNamespace;

    /**
     * XPath expressions selecting the elements saved as CDATA sections.
     *
     * <p>Default: <code>null</code>.</p>
     ****/
    public XPath[] cdataSectionElements;
    
    /**
     * An array of PI targets that must be ignored when serializing a document.
     * 
     * <p>Default: <code>null</code>.</p>
     ****/
    public String[] ignoredProcessingInstructions;

    /**
     * If <code>true</code> try to format a document so that it can be easily
     * edited with a non-XML (text-oriented) editor.
     *
     * <p>Default: <code>true</code>.</p>
     ****/
    public boolean favorInteroperability;

    /**
     * Number of spaces in an indentation level.
     *
     * <p>Default: 2.</p>
     ****/
    
    public int indent;

    /**
     * Try to format a document so that lines (generally) do not exceed
     * this length.
     * 
     * <p>Default: 78.</p>
     ****/
    public int maxLineLength;

    /**       
     * If <code>true</code>, add open lines when serializing a document.
     *
     * <p>Default: <code>true</code>.</p>
     ****/
    public boolean addOpenLines;
    
    /**
     * These values must match the defaults stated in each field's documentation. Fields are public
     * and are not checked here.
     */
    public SaveOptions()
    {
        saveCharsAsEntityRefs  = false;
        // Off by default and with no ranges, so no character is saved as an entity reference
        // unless both are set.
        charsSavedAsEntityRefs = null;
        
        preserveEntityRefs  = false;
        preserveXIncludes   = false;
        
        // Stored as an encoding name. Nothing here checks it is supported.
        xmlEncoding = "UTF-8";
        
        usePreferredPrefixes = true; 
	useDefaultNamespace = true;

        cdataSectionElements = null;
        ignoredProcessingInstructions = null;
        
        favorInteroperability = true;
        
        // Counts spaces per nesting level. For example, 2 puts a third-level element 4 spaces in.
        indent = 2;
        // A target only. Lines may still exceed it, as its documentation says "generally".
        maxLineLength = 78;
        addOpenLines = true;
    }
}
