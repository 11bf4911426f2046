/*
 * A small replacement for AdvancedSSHSettings of the commercial edition of edtFTPj
 * (com.enterprisedt.net.ftp), which no registry serves, written from this project's callers: the
 * SFTP authentication settings of a SecureFileTransferClient.
 */
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.ssh.SSHAuthenticationType;

public class AdvancedSSHSettings {
    private SSHAuthenticationType authenticationType = SSHAuthenticationType.PASSWORD;
    private String privateKeyFile;
    private String privateKeyFilePassphrase;

    public void setAuthenticationType(SSHAuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    public void setPrivateKeyFilePassphrase(String privateKeyFilePassphrase) {
        this.privateKeyFilePassphrase = privateKeyFilePassphrase;
    }
}
