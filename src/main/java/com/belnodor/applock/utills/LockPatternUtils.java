/*
 * Hashes a drawn pattern into lower-case hex SHA-1, one byte per cell, so each order of cells maps
 * to a fixed 40-character string.
 */
package com.belnodor.applock.utills;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

    /** The SHA-1 of one byte a cell, row * 3 + column, as lower-case hex. */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Top-left is 0 and bottom-right is 8; for example row 1, column 2 gives 5.
            bytes[i] = (byte) (pattern.get(i).row * 3 + pattern.get(i).column);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
