package com.sq.demo.plugin;

import android.app.Application;

/**
 * The test plugin's application. Stand-in for the plugin's dex code: the JVM can't run dex, so the plugin
 * class loader finds these classes through its parent, on the test class path.
 */
public class PluginApplication extends Application {
}
