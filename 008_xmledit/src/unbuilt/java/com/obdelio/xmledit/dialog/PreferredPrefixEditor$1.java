/*
 * Declares an empty package-private class with no members.
 */
package com.obdelio.xmledit.dialog;

class PreferredPrefixEditor$1 {
}
