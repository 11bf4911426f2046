package com.obdelio.xml.validate;

public enum ContentType
{
    EMPTY, DATA
}
