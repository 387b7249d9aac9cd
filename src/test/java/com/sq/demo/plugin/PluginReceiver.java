package com.sq.demo.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The test plugin's receiver (stand-in for the plugin's dex code, see PluginApplication).
 */
public class PluginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
