/*
 * Describes a language by a code and two display names. Identity, hashing and ordering all go by
 * the code alone, so entries with the same code but different names are equal and sort together.
 */
package com.obdelio.xmledit.spellchecker;

public final class LanguageInfo implements Comparable<LanguageInfo> {
    /**
     * Shared zero-length array for callers with no languages to report.
     */
    public static final LanguageInfo[] EMPTY_LIST = new LanguageInfo[0];
    
    public final String code;
    public final String name;
    public final String localName;
    
    public LanguageInfo(String code, String name, String localName) {
        this.code = code;
        this.name = name;
        this.localName = localName;
    }
    
    public int hashCode() {
        return code.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LanguageInfo)) {
            return false;
        }
        
        LanguageInfo other = (LanguageInfo) obj;
        return code.equals(other.code);
    }
    
    /**
     * A null name prints as nothing after its label.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append("LanguageInfo[code=");
        buf.append(code);
        
        buf.append(",name=");
        if (name != null) {
            buf.append(name);
        }
        
        buf.append(",localName=");
        if (localName != null) {
            buf.append(localName);
        }
        
        buf.append(']');
        return buf.toString();
    }
    
    public int compareTo(LanguageInfo other) {
        return code.compareTo(other.code);
    }
}
