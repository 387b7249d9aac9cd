/*
 * Mutable holder for one loaded plugin: its apk path, version code and name, file hash, the class
 * loader for its code and the resources built for it. Every field starts as null or zero and is
 * filled only through its setter. Nothing here checks that the fields agree with each other.
 */
package com.sq.plugin.core.plugin;

import android.content.res.Resources;

public class Plugin {

    private String path;
    private int versionCode;
    private String versionName;
    private String hash;
    private ClassLoader classLoader;
    private Resources resources;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }
}
