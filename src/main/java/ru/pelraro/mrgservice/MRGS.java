/*
 * Computes lowercase hexadecimal MD5 digests of a string's UTF-8 bytes or of a file's contents.
 * Both paths get a fresh MessageDigest from newDigest and format its 16 result bytes with hex, so
 * every result is 32 characters long.
 */
package ru.pelraro.mrgservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MRGS {

    public static String md5(String text) {
        try {
            return hex(newDigest().digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Null when the file can not be read.
    public static String md5File(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = newDigest();
            // The file is read in 8192-byte chunks, so a large file is never held in memory whole.
            // update takes only the count actually read, because the last chunk is usually shorter
            // than the buffer.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (IOException e) {
            MRGSLog.error("MRGS.md5File can not read " + path, e);
            return null;
        } finally {
            // in stays null when the FileInputStream constructor fails, so there is nothing to
            // close. A close failure is ignored because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff widens the signed byte to 0..255 so that %02x always gives two digits: byte
            // -1 becomes 255, written ff, and 10 becomes 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
