/*
 * Receives one call per step of preloading, verifying a download and loading a plugin, with a
 * message on failure.
 */
package com.sq.plugin.core.plugin;

public interface IPluginReport {

    void preloadingStart();

    void downloadVerifyStart();

    void downloadVerifyFail(String msg);

    void downloadVerifySuccess();

    void loadPluginLoadedApk();

    void copyAssetsApk();

    void pluginLoadStart();

    void pluginLoadSuccess();

    void pluginLoadFail(String msg);
}
