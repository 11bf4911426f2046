/*
 * Role of a row group or row; parse defaults to BODY.
 */
package com.obdelio.xmledit.cmd.table;

public enum Role { HEADER, BODY, FOOTER }
