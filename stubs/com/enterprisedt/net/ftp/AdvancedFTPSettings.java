/*
 * A small replacement for AdvancedFTPSettings of the commercial edition of edtFTPj
 * (com.enterprisedt.net.ftp), which no registry serves, written from this project's callers: the
 * locales in which a SecureFileTransferClient parses the dates of directory listings.
 */
package com.enterprisedt.net.ftp;

import java.util.Locale;

public class AdvancedFTPSettings {
    private Locale[] parserLocales = { Locale.getDefault() };

    public void setParserLocales(Locale[] parserLocales) {
        // Only stored: nothing here reads these locales, whereas edtFTPj parses the dates of
        // directory listings with them.
        this.parserLocales = parserLocales;
    }
}
