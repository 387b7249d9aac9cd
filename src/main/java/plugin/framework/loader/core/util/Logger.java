/*
 * Thin wrapper over android.util.Log. debug and warn take the caller's tag, while info always uses
 * PluginLoader.
 */
package plugin.framework.loader.core.util;

import android.util.Log;

public class Logger {

    public static final String TAG = "PluginLoader";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
