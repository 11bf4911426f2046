/*
 * Checks that HttpsURLConnectionUtil.setValidateServer swaps the JVM-wide HTTPS defaults out and
 * back. Turning validation off installs another socket factory and a verifier that accepts any
 * host. Turning it on puts back the very objects that were there before.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class HttpsURLConnectionUtilTest
{
    @Test
    public void validationOffThenOnRestoresDefaults()
    {
        // Captured before any change, so the final assertSame calls can prove that the original
        // objects come back, not equal copies.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

        HttpsURLConnectionUtil.setValidateServer(false);
        // Turning it off twice must not lose the validating defaults.
        HttpsURLConnectionUtil.setValidateServer(false);
        assertNotSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", null));

        HttpsURLConnectionUtil.setValidateServer(true);
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
