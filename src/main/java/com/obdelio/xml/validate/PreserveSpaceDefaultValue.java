package com.obdelio.xml.validate;

public class PreserveSpaceDefaultValue
{
}
