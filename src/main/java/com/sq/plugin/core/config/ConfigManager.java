/*
 * Lazily creates one shared instance that loads the host asset plugin_config.properties into a
 * Properties object and hands out the SDK class name and the plugin apk name prefix. init must run
 * before the getters. Until it does, or if the file is missing or unreadable, both getters return
 * null.
 */
package com.sq.plugin.core.config;

import android.content.Context;

import plugin.framework.loader.core.util.Logger;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取宿主 assets 中的 plugin_config.properties
 */
public class ConfigManager {

    public static final String TAG = ConfigManager.class.getSimpleName();

    private static ConfigManager instance;

    private final Properties properties = new Properties();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Failures are only logged. Calling init again loads the file on top of the keys already held.
     */
    public void init(Context context) {
        try (InputStream is = context.getAssets().open("plugin_config.properties")) {
            properties.load(is);
        } catch (Exception e) {
            Logger.warn(TAG, "读取 plugin_config.properties 失败：" + e);
        }
    }

    public String getSdkApiClassName() {
        return properties.getProperty("sdkApiClassName");
    }

    public String getPluginApkNamePrefix() {
        return properties.getProperty("pluginApkNamePrefix");
    }
}
