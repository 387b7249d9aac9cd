/*
 * Builds a Resources object whose asset manager holds the plugin apk first and the host apk
 * second, so identifiers from either package resolve through one object. It copies the host's
 * display metrics and configuration.
 */
package com.sq.plugin.core.resources;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Method;

/**
 * 插件与宿主的混合资源：一个 AssetManager 同时持有插件 apk 和宿主 apk
 */
public class MixResources extends Resources {

    public MixResources(String resourcesPath, Application host, String apkPath) throws Exception {
        super(createAssetManager(resourcesPath, host.getPackageResourcePath()),
                host.getResources().getDisplayMetrics(), host.getResources().getConfiguration());
    }

    /**
     * addAssetPath is looked up by reflection and called once per path, in the order given.
     */
    private static AssetManager createAssetManager(String... paths) throws Exception {
        AssetManager assetManager = AssetManager.class.getConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
        for (String path : paths) {
            addAssetPath.invoke(assetManager, path);
        }
        return assetManager;
    }
}
