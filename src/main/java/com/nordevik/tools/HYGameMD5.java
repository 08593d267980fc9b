/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 uppercase hex characters.
 */
package com.nordevik.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HYGameMD5 {

    public static String upperCaseMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps the leading zero, e.g. byte 0x0A becomes "0A" rather than "A".
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
