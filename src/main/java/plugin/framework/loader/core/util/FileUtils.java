/*
 * Deletes directory trees and copies streams into files, logging copy errors rather than throwing
 * them.
 */
package plugin.framework.loader.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    public static void deleteFile(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion. Children go
        // first because a non-empty directory cannot be deleted. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * 把流复制到文件（按需创建父目录），复制后关闭流；流为空或读写出错时返回 false
     */
    public static boolean copyStreamToFile(InputStream is, File file) {
        if (is == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The input stream is declared as a resource too, so it is closed even when the output
        // file cannot be opened. An existing file is overwritten.
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "复制文件失败：" + e);
            return false;
        }
    }
}
