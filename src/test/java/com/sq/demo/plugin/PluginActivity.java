package com.sq.demo.plugin;

import android.app.Activity;

/**
 * The test plugin's activity (stand-in for the plugin's dex code, see PluginApplication).
 */
public class PluginActivity extends Activity {
}
