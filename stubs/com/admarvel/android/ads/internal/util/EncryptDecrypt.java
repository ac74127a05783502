// Stand-in for the AdMarvel SDK's payload decryption. No ad server encrypts anything here, so the
// payload is returned as it came; this stand-in decrypts nothing.
package com.admarvel.android.ads.internal.util;

public class EncryptDecrypt {
    public String decrypt(String payload) {
        return payload;
    }
}
