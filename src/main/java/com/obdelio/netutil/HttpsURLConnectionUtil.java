package com.obdelio.netutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Configures the defaults of {@link HttpsURLConnection}.
 */
public final class HttpsURLConnectionUtil
{
    private HttpsURLConnectionUtil() {}

    /**
     * The defaults found before validation was first turned off, restored
     * when it is turned on again.
     */
    private static SSLSocketFactory validatingSocketFactory;
    private static HostnameVerifier validatingHostnameVerifier;

    /**
     * Specifies whether HTTPS connections check the certificate of the server
     * and that it was issued for the host connected to. Not validating the
     * server allows to connect to a server having a self-signed certificate.
     */
    public static synchronized void setValidateServer(boolean validate)
    {
        // A null saved factory means validation is on, so there is nothing to restore.
        if (validate) {
            if (validatingSocketFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(
                    validatingSocketFactory);
                HttpsURLConnection.setDefaultHostnameVerifier(
                    validatingHostnameVerifier);
                validatingSocketFactory = null;
                validatingHostnameVerifier = null;
            }
        } else if (validatingSocketFactory == null) {
            // The defaults are saved only by the first call turning validation off, so repeated
            // calls never save the trust-all ones as those to restore.
            SSLContext context;
            try {
                context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source take the defaults of the provider.
                context.init(null, new TrustManager[] { new TrustAll() }, null);
            } catch (GeneralSecurityException e) {
                // Does not happen: TLS is always available.
                throw new RuntimeException(e);
            }

            validatingSocketFactory =
                HttpsURLConnection.getDefaultSSLSocketFactory();
            validatingHostnameVerifier =
                HttpsURLConnection.getDefaultHostnameVerifier();

            // Only the defaults change. Connections created before this call keep their own
            // factory and verifier.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                context.getSocketFactory());
            // Every host name is accepted for every session.
            HttpsURLConnection.setDefaultHostnameVerifier(
                (hostname, session) -> true);
        }
    }

    private static final class TrustAll implements X509TrustManager
    {
        /**
         * Both checks return without throwing, so every chain is accepted.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
