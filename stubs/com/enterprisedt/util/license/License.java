/*
 * A small replacement for License of the commercial edition of edtFTPj
 * (com.enterprisedt.util.license), which no registry serves, written from this project's callers:
 * holds the licence details that the application sets. A licence key can only be verified by the
 * library it was issued for; this replacement verifies none, so every licence is refused and the
 * licensed client (SecureFileTransferClient) opens no connection.
 */
package com.enterprisedt.util.license;

public final class License {
    private static String licensee;
    private static String licenseKey;

    private License() {}

    public static synchronized void setLicenseDetails(String licensee, String licenseKey) {
        License.licensee = licensee;
        License.licenseKey = licenseKey;
    }

    /**
     * Why the licence set last is refused: there are no details, or the key cannot be verified.
     */
    public static synchronized String getRefusal() {
        if (licensee == null || licensee.isEmpty() || licenseKey == null || licenseKey.isEmpty()) {
            return "no licence details have been set";
        }
        return "the licence key of \"" + licensee + "\" cannot be verified";
    }
}
