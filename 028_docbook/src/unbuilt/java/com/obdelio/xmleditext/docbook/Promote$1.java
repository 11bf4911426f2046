/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obdelio.xmleditext.docbook;

class Promote$1
{
}
