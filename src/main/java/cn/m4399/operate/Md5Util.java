package cn.m4399.operate;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.m4399.operate.support.Logger;

/**
 * MD5 digests of files and texts, in lower-case hex.
 */
public class Md5Util {

    /**
     * @return the file's MD5, or "" if it cannot be read
     */
    public static String md5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end; the last chunk is usually shorter than the buffer,
            // so only its n bytes are digested.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            Logger.error(e);
            // A real digest is always 32 hex characters, so "" can only mean a read failure.
            return "";
        }
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes
     */
    public static String md5Text(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true if the file's MD5 is the given one (in any case)
     */
    public static boolean verify(String filePath, String md5) {
        String actual = md5(filePath);
        // The empty check keeps an unreadable file from matching an empty expected value.
        return !actual.isEmpty() && actual.equalsIgnoreCase(md5);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The formatter treats a Byte as unsigned for %x: 15 gives "0f" and -1 gives "ff". 16
            // bytes make 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
