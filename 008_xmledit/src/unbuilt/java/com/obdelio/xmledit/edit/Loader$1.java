/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.obdelio.xmledit.edit;

class Loader$1 {}
