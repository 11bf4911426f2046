/*
 * A small replacement for SecureFileTransferClient of the commercial edition of edtFTPj
 * (com.enterprisedt.net.ftp: FTP, FTPS and SFTP in one client), which no registry serves, written
 * from this project's callers. It keeps the connection settings it is given, but it runs only
 * under a licence that it can verify, and it verifies none (see License): connect() and every
 * operation on the server fail with an FTPException that gives the licence refusal, as an
 * unlicensed client cannot connect. Nothing is ever connected, so disconnecting and cancelling
 * transfers have nothing to do.
 */
package com.enterprisedt.net.ftp;

import com.enterprisedt.util.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

public class SecureFileTransferClient {
    private final AdvancedFTPSettings advancedFTPSettings = new AdvancedFTPSettings();
    private final AdvancedSSLSettings advancedSSLSettings = new AdvancedSSLSettings();
    private final AdvancedSSHSettings advancedSSHSettings = new AdvancedSSHSettings();

    private Protocol protocol = Protocol.FTP;
    private String remoteHost;
    private int remotePort;
    private String userName;
    private String password;
    private int timeout;
    private boolean keepAliveEnabled;
    private boolean serverValidationEnabled = true;
    private FTPTransferType contentType = FTPTransferType.BINARY;

    public AdvancedFTPSettings getAdvancedFTPSettings() {
        return advancedFTPSettings;
    }

    public AdvancedSSLSettings getAdvancedSSLSettings() {
        return advancedSSLSettings;
    }

    public AdvancedSSHSettings getAdvancedSSHSettings() {
        return advancedSSHSettings;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** In milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setKeepAliveEnabled(boolean keepAliveEnabled) {
        this.keepAliveEnabled = keepAliveEnabled;
    }

    public void setServerValidationEnabled(boolean serverValidationEnabled) {
        this.serverValidationEnabled = serverValidationEnabled;
    }

    public void setContentType(FTPTransferType contentType) {
        this.contentType = contentType;
    }

    /**
     * The licence is refused before any connection is made, e.g. "SFTP connection to
     * localhost:2222 refused: no licence details have been set".
     */
    private FTPException refused() {
        return new FTPException(protocol + " connection to " + remoteHost
                                + ((remotePort > 0) ? ":" + remotePort : "")
                                + " refused: " + License.getRefusal());
    }

    /**
     * Always throws, where edtFTPj's client opens the connection, so none of the settings above is
     * ever used.
     */
    public void connect() throws FTPException, IOException {
        throw refused();
    }

    public void disconnect(boolean immediate) throws FTPException, IOException {
    }

    public void cancelAllTransfers() {
    }

    public boolean exists(String path) throws FTPException, IOException {
        throw refused();
    }

    public String getRemoteDirectory() throws FTPException, IOException {
        throw refused();
    }

    public void changeDirectory(String path) throws FTPException, IOException {
        throw refused();
    }

    public Date getModifiedTime(String path) throws FTPException, IOException {
        throw refused();
    }

    public long getSize(String path) throws FTPException, IOException {
        throw refused();
    }

    /** Lists the current remote directory. */
    public FTPFile[] directoryList() throws FTPException, IOException, ParseException {
        throw refused();
    }

    public void createDirectory(String path) throws FTPException, IOException {
        throw refused();
    }

    public void deleteDirectory(String path, boolean recursive)
        throws FTPException, IOException {
        throw refused();
    }

    public void deleteFile(String path) throws FTPException, IOException {
        throw refused();
    }

    public void rename(String from, String to) throws FTPException, IOException {
        throw refused();
    }

    public InputStream downloadStream(String path) throws FTPException, IOException {
        throw refused();
    }

    public OutputStream uploadStream(String path) throws FTPException, IOException {
        throw refused();
    }
}
