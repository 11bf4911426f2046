/*
 * Names the processing-instruction targets that open and close an inclusion.
 */
package com.obdelio.xmleditapp.genericincl;

interface Constants
{
    String BEGIN_PI_TARGET = "xxe-begin-inclusion";
    String END_PI_TARGET = "xxe-end-inclusion";
}
