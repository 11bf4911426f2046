/*
 * Declares an empty package-private class with no members.
 */
package com.obdelio.xmleditapp.spreadsheet;

class TranslatedFormula$1
{
}
