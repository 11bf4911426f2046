/*
 * An empty package-private class with no members.
 */
package com.obdelio.xmleditapp.app;

class CommandHistoryAction$1 {
}
