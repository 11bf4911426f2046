package com.obdelio.xml.validate;

public class MultiDocumentType
{
}
