package com.obdelio.xml.validate;

public interface SubDocumentType
{
}
