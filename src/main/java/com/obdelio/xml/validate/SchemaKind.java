package com.obdelio.xml.validate;

public enum SchemaKind
{
    NONE, DTD, WXS, RNG
}
