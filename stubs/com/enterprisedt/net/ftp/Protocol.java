/*
 * A small replacement for Protocol of the commercial edition of edtFTPj (com.enterprisedt.net.ftp),
 * which no registry serves, written from this project's callers: the protocols of a
 * SecureFileTransferClient.
 */
package com.enterprisedt.net.ftp;

public final class Protocol {
    public static final Protocol FTP = new Protocol("FTP");
    public static final Protocol FTPS_EXPLICIT = new Protocol("FTPS (explicit)");
    public static final Protocol SFTP = new Protocol("SFTP");

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
