/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obdelio.xmleditapp.spreadsheet;

class FormulaFunctions$1 {
}
