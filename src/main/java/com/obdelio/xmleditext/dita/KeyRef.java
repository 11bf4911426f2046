/*
 * A mutable key and id pair in which either field may be null; equality and hash use both fields,
 * and toString joins them through DITAHelp.joinKeyref.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;

/**
 * A key reference.
 */
public final class KeyRef {
    public String key;

    public String id;

    public KeyRef() {
    }

    public KeyRef(String key, String id) {
        this.key = key;
        this.id = id;
    }

    public boolean equals(Object object) {
        if(object != null && (object instanceof KeyRef)) {
            KeyRef other = (KeyRef) object;
            return (ObjectUtil.equals(key, other.key) &&
                    ObjectUtil.equals(id, other.id));
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A null field contributes 0.
        return (key == null ? 0 : key.hashCode()) * 31 +
               (id == null ? 0 : id.hashCode());
    }

    public String toString() {
        return DITAHelp.joinKeyref(key, id);
    }
}
