/*
 * A small replacement for SSHAuthenticationType of the commercial edition of edtFTPj
 * (com.enterprisedt.net.ftp.ssh), which no registry serves, written from this project's callers:
 * how an SFTP client authenticates.
 */
package com.enterprisedt.net.ftp.ssh;

public final class SSHAuthenticationType {
    public static final SSHAuthenticationType PASSWORD = new SSHAuthenticationType("password");
    public static final SSHAuthenticationType PUBLIC_KEY = new SSHAuthenticationType("publickey");

    private final String name;

    private SSHAuthenticationType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
