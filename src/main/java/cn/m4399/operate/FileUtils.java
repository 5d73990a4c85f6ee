package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.m4399.operate.support.Logger;

/**
 * Paths, folders and files of the SDK.
 */
public class FileUtils {

    /**
     * @return the base path followed by each part, separated by the file separator
     */
    public static String join(String base, String... parts) {
        File file = new File(base);
        for (String part : parts) {
            file = new File(file, part);
        }
        return file.getPath();
    }

    public static String joinPath(String base, String... parts) {
        return join(base, parts);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Makes the folder and its parents when missing.
     *
     * @return true if the folder exists afterwards
     */
    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean mkdirs(String dir) {
        return mkdirs(new File(dir));
    }

    public static boolean ensureDir(File dir) {
        return mkdirs(dir);
    }

    public static boolean ensureDir(String dir) {
        return mkdirs(dir);
    }

    /**
     * @return true if the file was there and is gone
     */
    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /**
     * @return the file's text in UTF-8, or "" if it cannot be read
     */
    public static String readText(String path) {
        try {
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * Reads a whole stream as UTF-8 text, and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Writes all of the stream into the other, and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }
}
