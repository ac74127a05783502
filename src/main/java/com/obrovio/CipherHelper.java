package com.obrovio;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class CipherHelper {
    SecretKey key;

    /**
     * Decrypts AES data.
     *
     * @param keyStr The key in Base64
     * @param data   The encrypted data in Base64
     * @return null on error; otherwise the plain text is returned
     */
    static String decrypt(String keyStr, String data) {
        // Uses the provider's default AES transformation, so data must match its mode and padding.
        // Any decode or decrypt failure returns null. Bytes are read in the platform default
        // charset.
        try {
            byte[] key = Base64.decode(keyStr, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decodedEncryptedData = Base64.decode(data, Base64.DEFAULT);
            byte[] decryptedData = cipher.doFinal(decodedEncryptedData);
            return new String(decryptedData);
        } catch (Exception e) {
            ReportSender.flush();
        }
        return null;
    }

    /**
     * DEFAULT flags add line breaks, so the text can end with a newline.
     */
    final String getEncodedKey() {
        byte[] encoded = key.getEncoded();
        return new String(Base64.encode(encoded, Base64.DEFAULT));
    }
}
