/*
 * Reads version data from apk files through the package manager and computes file MD5 hashes.
 * verifyMd5 compares a file's hash with an expected value.
 */
package plugin.framework.loader.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class ApkUtils {

    public static final String TAG = ApkUtils.class.getSimpleName();

    /**
     * Flag 0 parses only the basic package fields, which is all the version getters need. The
     * archive is parsed again on every call.
     */
    private static PackageInfo getArchiveInfo(Context context, String path) {
        return context.getPackageManager().getPackageArchiveInfo(path, 0);
    }

    /**
     * apk 的版本号，不是可读的 apk 时返回 -1
     */
    public static int getVersionCode(Context context, String path) {
        PackageInfo info = getArchiveInfo(context, path);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Returns null when the file is not a readable apk.
     */
    public static String getVersionName(Context context, String path) {
        PackageInfo info = getArchiveInfo(context, path);
        return info == null ? null : info.versionName;
    }

    /**
     * 文件的 MD5（小写十六进制），读取失败时返回空字符串
     */
    public static String getFileHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8192-byte chunks, so a large apk is never held in memory at once.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits, so the 16 digest bytes always give 32
                // characters; for example, 0x0a becomes 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.warn(TAG, "计算 MD5 失败：" + e);
            return "";
        }
    }

    public static boolean verifyMd5(String path, String md5) {
        // Case is ignored, so an upper-case expected hash still matches. A null md5 gives false.
        return getFileHash(new File(path)).equalsIgnoreCase(md5);
    }
}
