/*
 * Extracts a plugin apk's native libraries for a single ABI into a target directory.
 */
package plugin.framework.loader.core.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibReleaser {

    public static final String TAG = NativeLibReleaser.class.getSimpleName();

    /**
     * 把 Build.SUPPORTED_ABIS 中插件含有的第一个 ABI 的 lib/abi/*.so 解压到 libDir；apk 不可读时返回 false
     */
    public static boolean releaseSoFiles(Context context, File apk, String libDir) {
        try (ZipFile zip = new ZipFile(apk)) {
            // SUPPORTED_ABIS lists the device's ABIs in order of preference. The first ABI the apk
            // has any library for wins, and later ABIs are never tried, even if copying fails.
            for (String abi : Build.SUPPORTED_ABIS) {
                String prefix = "lib/" + abi + "/";
                List<ZipEntry> soEntries = new ArrayList<>();
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Only files directly under the ABI folder count: lib/arm64-v8a/libplugin.so
                    // is kept, but lib/arm64-v8a/sub/x.so is not.
                    if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0) {
                        soEntries.add(entry);
                    }
                }
                if (soEntries.isEmpty()) {
                    continue;
                }
                boolean success = true;
                for (ZipEntry entry : soEntries) {
                    // Dropping the lib/abi/ prefix puts libplugin.so directly in libDir.
                    File target = new File(libDir, entry.getName().substring(prefix.length()));
                    // &= keeps copying the remaining libraries after one fails and still reports
                    // the failure.
                    success &= FileUtils.copyStreamToFile(zip.getInputStream(entry), target);
                }
                return success;
            }
            // An apk with no libraries for any supported ABI needs nothing extracted, so this
            // counts as success.
            return true;
        } catch (Exception e) {
            Logger.warn(TAG, "解压 so 失败：" + e);
            return false;
        }
    }
}
