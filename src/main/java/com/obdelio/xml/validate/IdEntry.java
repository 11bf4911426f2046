package com.obdelio.xml.validate;

public class IdEntry
{
}
