/*
 * Reads and writes strings in the private preferences file plugin_loader, which is opened again on
 * every call. Writes use apply, so later reads see them at once while they reach disk in the
 * background.
 */
package plugin.framework.loader.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    public static final String PREFERENCE_NAME = "plugin_loader";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
