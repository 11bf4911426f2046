/*
 * A small replacement for AdvancedSSLSettings of the commercial edition of edtFTPj
 * (com.enterprisedt.net.ftp), which no registry serves, written from this project's callers: the
 * FTPS settings of a SecureFileTransferClient.
 */
package com.enterprisedt.net.ftp;

public class AdvancedSSLSettings {
    private boolean disableSessionResumption;

    public void setDisableSessionResumption(boolean disableSessionResumption) {
        this.disableSessionResumption = disableSessionResumption;
    }
}
