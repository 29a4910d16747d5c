/*
 * Small static helpers: Base64 with Android's DEFAULT flags, an MD5 hex digest, recursive deletion
 * and the app's internal files path.
 */
package com.selrilin.sdk.utils;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;

/**
 * 通用工具：编码、摘要、文件
 */
public class CommonUtils {

    public static String base64Encode(byte[] data) {
        // Base64.DEFAULT wraps long output into lines and ends it with a newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * 32位小写十六进制MD5
     */
    public static String md5Digest32(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from formatting sign-extended; each byte
                // gives two digits, so 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions, and the NullPointerException from a null text, come out wrapped
            // in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * 删除文件或整个目录
     */
    public static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because a directory must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * SDK数据根目录
     */
    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
