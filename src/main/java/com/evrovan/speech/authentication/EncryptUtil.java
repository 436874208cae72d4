/*
 * encrypt and decrypt are inverses. encrypt runs the bytes through utils.EncryptUtil's cipher with
 * its key, then Base64. decrypt undoes the Base64 with the DEFAULT flag, which skips line breaks,
 * then deciphers with the same key and reads the bytes as UTF-8. Cipher failures surface as
 * GeneralSecurityException.
 */
package com.evrovan.speech.authentication;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * The licence file's text: the AES of the JSON (utils.EncryptUtil), in Base64. The flag picks
 * wrapped lines (true) or one line (false); decrypt reads either.
 */
class EncryptUtil {
    static String encrypt(byte[] bytes, boolean wrap) throws GeneralSecurityException {
        byte[] enc = com.evrovan.speech.utils.EncryptUtil.encrypt(bytes,
                com.evrovan.speech.utils.EncryptUtil.getKey());
        return Base64.encodeToString(enc, wrap ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    static String decrypt(byte[] fileBytes, boolean wrapped) throws GeneralSecurityException {
        byte[] dec = com.evrovan.speech.utils.EncryptUtil.decrypt(Base64.decode(fileBytes, Base64.DEFAULT),
                com.evrovan.speech.utils.EncryptUtil.getKey());
        return new String(dec, StandardCharsets.UTF_8);
    }
}
