/*
 * Checks an RSA signature: verify() rebuilds the public key from X.509-encoded bytes on every
 * call, runs SHA1withRSA over data, and reports whether signature matches. Malformed key bytes or
 * unavailable algorithms surface as the declared checked exceptions rather than as false.
 */
package com.obdelio.xmleditapp.edition;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class Verify
{
    // X.509-encoded RSA public key used to verify signatures.
    private static final byte [] publicKeyBytes = {
        /* PUBLIC_KEY_BYTES_PLACEHOLDER */
    };

    public static boolean verify(byte [] data, byte [] signature)
        throws NoSuchAlgorithmException, InvalidKeySpecException,
               InvalidKeyException, SignatureException
    {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(keySpec);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        
        verifier.initVerify(pub);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
