/*
 * Encrypts strings with a built-in RSA public key and returns Base64 text. The constructor
 * prepares the key and cipher once, and encrypt returns null whenever either is missing or
 * encryption fails.
 */
package com.obrovio;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

final class RsaEncryptor {
    private Cipher cipher;
    private PublicKey publicKey;

    RsaEncryptor() {
        try {
            // The Base64 text is decoded as an X.509 public key; any failure here leaves both
            // fields null.
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJHz5rYyjP4OdTotQP4QUKHHk0YP+YM/axTmaG2FO+AS0WG9vtLijYptdMACMeIvPANrey0HmQBqYmsCCFY7HO8CAwEAAQ==", 0)));
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final String encrypt(String aString) {
        try {
            if (this.cipher != null && this.publicKey != null) {
                // Mode 1 is Cipher.ENCRYPT_MODE. getBytes uses the platform default charset, and
                // input longer than PKCS#1 padding allows for this key throws, which yields null.
                this.cipher.init(1, this.publicKey);
                return Base64.encodeToString(this.cipher.doFinal(aString.getBytes()), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
