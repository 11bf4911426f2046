package com.obdelio.xml.validate;

/**
 * The kind of schema on which a {@link SubDocumentType} or a
 * {@link DocumentType} is built.
 */
public enum SchemaKind
{
    /**
     * No schema at all (e.g. {@link AnyDocumentType}).
     */
    NONE {
        // toString gives a localized label that varies with the locale. name() and valueOf still
        // use the constant names.
        public String toString() {
            return Msg.msg("NONE_SCHEMA");
        }
    },

    /**
     * A DTD.
     */
    DTD {
        public String toString() {
            return Msg.msg("DTD_SCHEMA");
        }
    },

    /**
     * A W3C XML Schema.
     */
    WXS {
        public String toString() {
            return Msg.msg("WXS_SCHEMA");
        }
    },

    /**
     * A RELAX NG schema.
     */
    RNG {
        public String toString() {
            return Msg.msg("RNG_SCHEMA");
        }
    }
}
