package com.obdelio.xmleditext.docbook;

/**
 * Has no members of its own.
 */
class Demote$1
{

}
