/*
 * Virtual drive backed by a remote server reached over FTP, explicit FTPS or SFTP, all through a
 * single SecureFileTransferClient. doConnect must run first: it takes login details from the URI,
 * the SFTP key table or an Authenticator prompt, connects the shared client and records the root
 * URI. forceDisconnect cancels transfers and drops the client, after which the other methods need
 * a new connect. Operations pass paths through unchanged and detect folders by trying to enter
 * them. They list directories by temporarily changing the remote working directory and rethrow
 * FTPException failures as IOException carrying the reason text.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.enterprisedt.net.ftp.AdvancedSSHSettings;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.SecureFileTransferClient;
import com.enterprisedt.net.ftp.ssh.SSHAuthenticationType;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public final class FTPDrive extends Drive
{
    /**
     * Table of per-server key entries; it may be null, in which case no key lookup is done.
     */
    private final SFTPPublicKeys sftpPublicKeys;
    /**
     * Set by doConnect and set to null by forceDisconnect; every operation below uses it, and
     * folder probes and listings also move its current directory.
     */
    private SecureFileTransferClient ftpClient;

    /**
     * 256 KiB (262144 bytes) buffer wrapped around every download and upload stream.
     */
    private static final int STREAM_BUFFER_SIZE = 256 * 1024;

    FTPDrive(SFTPPublicKeys sftpPublicKeys)
    {
        this.sftpPublicKeys = sftpPublicKeys;
    }

    protected String doConnect(URI uri, int timeout) throws IOException
    {
        String scheme = uri.getScheme();

        String host = checkHost(uri);
        int port = uri.getPort();

        String userName = null;
        String password = null;
        // User info is kept raw, still quoted, so it can be reused unchanged in the root URI; only
        // the split parts are decoded. The split is at the first colon, so "a:b:c" gives user "a"
        // and password "b:c", and "a" alone gives an empty password.
        String rawUserInfo = uri.getRawUserInfo();
        if (rawUserInfo != null) {
            int colon = rawUserInfo.indexOf(':');
            if (colon < 0) {
                userName = URIComponent.decode(rawUserInfo);
                password = "";
            } else {
                userName =
                    URIComponent.decode(rawUserInfo.substring(0, colon));
                password =
                    URIComponent.decode(rawUserInfo.substring(colon + 1));
            }
        }

        // "sftp" and "ftps" select SFTP and explicit FTPS; any other scheme falls back to plain
        // FTP.
        Protocol protocol;
        if ("sftp".equals(scheme)) {
            protocol = Protocol.SFTP;
        } else if ("ftps".equals(scheme)) {
            protocol = Protocol.FTPS_EXPLICIT;
        } else {
            protocol = Protocol.FTP;
        }

        // sftp (but not ftp/ftps)
        File privateKeyFile = null;
        String privateKeyPassword = null;

        // The key table is consulted only when the URI names no user; port is -1 when the URI has
        // none, and the lookup receives that value.
        if ((userName == null || userName.length() == 0) &&
            protocol == Protocol.SFTP && sftpPublicKeys != null) {

            SFTPPublicKeys.Entry entry = sftpPublicKeys.getEntry(host, port);
            if (entry != null) {
                userName = entry.userName;
                privateKeyFile = entry.privateKeyFile;
                privateKeyPassword = entry.privateKeyPassword;
            }
        }

        if ((userName == null || userName.length() == 0) &&
            URLConnection.getDefaultAllowUserInteraction()) {

            StringBuilder prompt = new StringBuilder(scheme);
            prompt.append("://").append(host);
            if (port > 0) {
                prompt.append(':');
                prompt.append(port);
            }
            prompt.append('/');

            PasswordAuthentication pa =
                Authenticator.requestPasswordAuthentication(host,
                    null, port, scheme, prompt.toString(),
                    scheme.toUpperCase() + " LOGIN");

            // A reply replaces any password from the URI; a null reply leaves the user name empty,
            // and the check just below then fails.
            if (pa != null) {
                userName = pa.getUserName();
                password = new String(pa.getPassword());
            }
        }

        if (userName == null || userName.length() == 0) {
            throw new IOException(Msg.msg("loginInfoRequired"));
        }

        String reason = null;

        ftpClient = new SecureFileTransferClient();
        // Listings are parsed with the US locale first, then the default one.
        ftpClient.getAdvancedFTPSettings().setParserLocales(
            new Locale[] { Locale.US, Locale.getDefault() });

        // Any value of this system property, even an empty one, turns off SSL session resumption.
        if (System.getProperty("XXE_FTP_DISABLE_SESSION_RESUMPTION") != null) {
            ftpClient.getAdvancedSSLSettings().
               setDisableSessionResumption(true);
        }

        try {
            // Accept any certificate.
            ftpClient.setServerValidationEnabled(false);

            ftpClient.setProtocol(protocol);
            ftpClient.setRemoteHost(host);
            if (port > 0) {
                ftpClient.setRemotePort(port);
            }

            ftpClient.setUserName(userName);

            // Non-null only when an SFTP key entry was found; in that case any password is not
            // passed to the client.
            if (privateKeyFile != null) {
                // Substitute public key authentication to the
                // password authentication used by default.
                AdvancedSSHSettings advancedSSHSettings =
                    ftpClient.getAdvancedSSHSettings();

                advancedSSHSettings.setAuthenticationType(
                    SSHAuthenticationType.PUBLIC_KEY);
                advancedSSHSettings.setPrivateKeyFile(privateKeyFile.getPath());

                if (privateKeyPassword != null &&
                    privateKeyPassword.length() > 0) {
                    advancedSSHSettings.setPrivateKeyFilePassphrase(
                        privateKeyPassword);
                }
            } else {
                if (password != null && password.length() > 0) {
                    ftpClient.setPassword(password);
                }
            }

            // A timeout of zero or less keeps the client's own default.
            if (timeout > 0) {
                ftpClient.setTimeout(timeout);
            }
            ftpClient.setKeepAliveEnabled(true);

            ftpClient.connect();
            // Binary transfer type, so files move byte for byte.
            ftpClient.setContentType(FTPTransferType.BINARY);

        } catch (IOException ex) {
            reason = ThrowableUtil.reason(ex);

        } catch (FTPException ex) {
            reason = ThrowableUtil.reason(ex);
        }

        // Both exception kinds end up here: the partly set-up client is dropped before the failure
        // is reported.
        if (reason != null) {
            forceDisconnect();
            throw new IOException(reason);
        }

        // The root URI reuses the scheme, raw user info, host and port with path "/"; the method
        // itself returns the decoded path of the given URI, e.g. "/dir/a.xml".
        String rootURISpec =
            URIComponent.joinQuotedComponents(scheme, rawUserInfo, null,
                host, port, "/", null, null);
        try {
            rootURI.set(new URI(rootURISpec));
        } catch (URISyntaxException ex) {
            forceDisconnect();
            throw new IOException("cannot create URI from spec='" +
                                  rootURISpec + "': " +
                                  ThrowableUtil.reason(ex));
        }

        return uri.getPath();
    }

    /**
     * Turns the reason text of a failed disconnect into an IOException; the client is dropped in
     * either case.
     */
    protected void doDisconnect() throws IOException
    {
        String reason = forceDisconnect();
        if (reason != null) {
            throw new IOException(reason);
        }
    }

    /**
     * @return null iff OK.
     */
    private String forceDisconnect()
    {
        ftpClient.cancelAllTransfers();

        String reason = null;
        try {
            ftpClient.disconnect(true);
        } catch (IOException ex) {
            reason = ThrowableUtil.reason(ex);
        } catch (FTPException ex) {
            reason = ThrowableUtil.reason(ex);
        }

        // Cleared even when disconnect failed, so the drive needs a new doConnect afterwards.
        ftpClient = null;
        return reason;
    }

    protected PropertyList[] doGetProperties(String path, String[] propNames,
                                             boolean recurse)
                        throws IOException
    {
        path = toFTPPath(path);

        // The empty result is returned when the path is neither a folder nor an existing file.
        PropertyList[] result = PropertyList.NO_PROPERTY_LISTS;

        try {
            if (isFolder(path)) {
                PropertyList current = new PropertyList(
                    path, getProps(path, true, propNames));

                // Recursion goes one level deep only: the folder itself, then one list per direct
                // child, built from the listing without further requests.
                if (recurse) {
                    ArrayList<PropertyList> list = new ArrayList<PropertyList>();
                    list.add(current);

                    FTPFile[] files = directoryList(path);
                    if (files != null) {
                        for (FTPFile file : files) {
                            String name = fromFTPPath(file.getName());

                            // Self and parent entries, if the listing contains them, are skipped.
                            if (!".".equals(name) && !"..".equals(name)) {
                                list.add(new PropertyList(
                                    PathUtil.resolve(path, name),
                                    getProps(file, propNames)));
                            }
                        }
                    }

                    result = list.toArray(PropertyList.NO_PROPERTY_LISTS);

                } else {
                    result = new PropertyList[] { current };
                }

            } else if (ftpClient.exists(path)) {
                // A plain file yields a single list.
                PropertyList current = new PropertyList(
                    path, getProps(path, false, propNames));

                result = new PropertyList[] { current };
            }

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }

        return result;
    }

    // Paths are passed to the FTP client as is.
    private static final String toFTPPath(String s)
    {
        return s;
    }

    // The opposite of toFTPPath.
    private static final String fromFTPPath(String s)
    {
        return s;
    }

    /**
     * A path counts as a folder when the client can change into it, after which the previous
     * directory is restored. Any IOException or FTPException gives false, so a missing path and a
     * plain file look the same.
     */
    private boolean isFolder(String path)
    {
        try {
            String cwd = ftpClient.getRemoteDirectory();
            ftpClient.changeDirectory(path);
            ftpClient.changeDirectory(cwd);

            return true;

        } catch (IOException ignored) {
        } catch (FTPException ignored) {
        }

        return false;
    }

    /**
     * Builds one Property per requested name, in the same order. Names other than IS_DIRECTORY,
     * LAST_MODIFIED and LENGTH get a null value; for folders the date and length also stay null,
     * while a file costs one server request for each.
     */
    private Property[] getProps(String path, boolean isFolder,
                                String[] propNames)
                 throws IOException, FTPException
    {
        int npn = propNames.length;
        Property[] props = new Property[npn];

        for (int n = 0; n < npn; ++n) {
            String name = propNames[n];
            Object value = null;

            if ("IS_DIRECTORY".equals(name)) {
                value = (isFolder ? Boolean.TRUE : Boolean.FALSE);

            } else if ("LAST_MODIFIED".equals(name)) {
                if (!isFolder) {
                    value = ftpClient.getModifiedTime(path);
                }

            } else if ("LENGTH".equals(name)) {
                if (!isFolder) {
                    value = new Long(ftpClient.getSize(path));
                }
            }

            props[n] = new Property(name, value);
        }

        return props;
    }

    /**
     * The listing is taken inside the target directory, and finally restores the previous
     * directory even when listing fails; a listing the client cannot parse becomes an IOException.
     */
    private FTPFile[] directoryList(String path)
                        throws IOException, FTPException
    {
        FTPFile[] files = null;

        String cwd = ftpClient.getRemoteDirectory();
        ftpClient.changeDirectory(path);

        try {
            files = ftpClient.directoryList();

        } catch (ParseException ex) {
            throw new IOException(ThrowableUtil.reason(ex));

        } finally {
            ftpClient.changeDirectory(cwd);
        }

        return files;
    }

    /**
     * Handles names the same way as the path-based getProps, but reads values from an already
     * fetched listing entry, so folders get a date and size here too.
     */
    private Property[] getProps(FTPFile file, String[] propNames)
    {
        int npn = propNames.length;
        Property[] props = new Property[npn];

        for (int n = 0; n < npn; ++n) {
            String name = propNames[n];
            Object value = null;

            if ("IS_DIRECTORY".equals(name)) {
                value = (file.isDir() ? Boolean.TRUE : Boolean.FALSE);
            } else if ("LAST_MODIFIED".equals(name)) {
                value = file.lastModified();
            } else if ("LENGTH".equals(name)) {
                value = new Long(file.size());
            }

            props[n] = new Property(name, value);
        }

        return props;
    }

    protected boolean doMkdir(String path) throws IOException
    {
        path = toFTPPath(path);

        // Returns false for an existing folder; any other case is left to createDirectory, whose
        // failure becomes an IOException.
        if (isFolder(path)) {
            return false; // already exists
        }

        try {
            ftpClient.createDirectory(path);
            return true;

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }

    protected boolean doDelete(String path) throws IOException
    {
        path = toFTPPath(path);

        try {
            // Folders are deleted with the recursive flag set, so their content goes too; false is
            // returned when the path does not exist.
            if (isFolder(path)) {
                ftpClient.deleteDirectory(path, true);
                return true;

            } else if (ftpClient.exists(path)) {
                ftpClient.deleteFile(path);
                return true;

            } else {
                return false;
            }

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }

    protected void doCopy(String sourcePath, String destinationPath,
                          boolean overwrite, boolean recursive)
              throws IOException
    {
        sourcePath = toFTPPath(sourcePath);
        destinationPath = toFTPPath(destinationPath);

        try {
            // The destination is checked and cleared before any data is copied.
            checkOverwrite(sourcePath, destinationPath, overwrite);
            doCopy(sourcePath, destinationPath, recursive);

        } catch (FTPException ex) {
            throw new  IOException(ThrowableUtil.reason(ex));
        }
    }

    /**
     * The source must exist. An existing destination, folder or file, is refused without overwrite
     * and deleted with it, so the following copy or rename starts from an empty destination.
     */
    private void checkOverwrite(String sourcePath,
                                String destinationPath, boolean overwrite)
                 throws IOException, FTPException
    {
        if (!isFolder(sourcePath) && !ftpClient.exists(sourcePath)) {
            throw new IOException(
                Msg.msg("doesNotExist", fromFTPPath(sourcePath)));
        }

        if (isFolder(destinationPath)) {
            if (!overwrite) {
                throw new IOException(
                    Msg.msg("willNotOverwrite",
                            fromFTPPath(destinationPath)));
            }

            ftpClient.deleteDirectory(destinationPath, true);

        } else if (ftpClient.exists(destinationPath)) {
            if (!overwrite) {
                throw new IOException(
                    Msg.msg("willNotOverwrite",
                            fromFTPPath(destinationPath)));
            }

            ftpClient.deleteFile(destinationPath);
        }
    }

    /**
     * A folder source only creates the destination folder, which stays empty unless recursive is
     * set. Children are then copied with recursive forced to true, each name joined onto both
     * paths.
     */
    private void doCopy(String sourcePath, String destinationPath,
                        boolean recursive)
                 throws IOException, FTPException
    {
        boolean isFolder = isFolder(sourcePath);

        if (isFolder) {
            ftpClient.createDirectory(destinationPath);
        } else {
            doCopy(sourcePath, destinationPath);
        }

        if (isFolder && recursive) {
            FTPFile[] files = directoryList(sourcePath);
            if (files != null) {
                for (FTPFile file : files) {
                    String name = file.getName();

                    if (!".".equals(name) && !"..".equals(name)) {
                        doCopy(joinFTPPath(sourcePath, name),
                               joinFTPPath(destinationPath, name),
                               true);
                    }
                }
            }
        }
    }

    /**
     * A slash is added only when head lacks one: ("/a", "b") gives "/a/b" and ("/", "b") gives
     * "/b".
     */
    private static String joinFTPPath(String head, String tail)
    {
        StringBuilder result = new StringBuilder();

        result.append(head);
        if (!head.endsWith("/")) {
            result.append('/');
        }
        result.append(tail);

        return result.toString();
    }

    /**
     * Bytes are downloaded and uploaded again through two buffered streams rather than copied on
     * the server.
     */
    private void doCopy(String sourcePath, String destinationPath)
                 throws IOException, FTPException
    {
        InputStream in = new BufferedInputStream(
            ftpClient.downloadStream(sourcePath), STREAM_BUFFER_SIZE);

        OutputStream out;

        try {
            out = new BufferedOutputStream(
                ftpClient.uploadStream(destinationPath), STREAM_BUFFER_SIZE);

        } catch (FTPException ex) {
            // If the upload cannot be opened, the already open download is closed before the
            // exception is rethrown.
            in.close();
            throw ex;
        }

        FileUtil.copyBytes(in, out);
    }

    protected void doMove(String sourcePath, String destinationPath,
                          boolean overwrite)
              throws IOException
    {
        sourcePath = toFTPPath(sourcePath);
        destinationPath = toFTPPath(destinationPath);

        try {
            checkOverwrite(sourcePath, destinationPath, overwrite);
            // The server renames the path once checkOverwrite has cleared the destination.
            ftpClient.rename(sourcePath, destinationPath);

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }

    protected InputStream doOpenInputStream(String path) throws IOException
    {
        path = toFTPPath(path);

        try {
            return new BufferedInputStream(
                ftpClient.downloadStream(path), STREAM_BUFFER_SIZE);

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }

    protected OutputStream doOpenOutputStream(String path, String contentType)
              throws IOException
    {
        path = toFTPPath(path);

        try {
            return new BufferedOutputStream(
                ftpClient.uploadStream(path), STREAM_BUFFER_SIZE);

        } catch (FTPException ex) {
            throw new IOException(ThrowableUtil.reason(ex));
        }
    }
}
