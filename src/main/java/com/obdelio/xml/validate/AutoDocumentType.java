package com.obdelio.xml.validate;

public class AutoDocumentType
{
}
