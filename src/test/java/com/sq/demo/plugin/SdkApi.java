package com.sq.demo.plugin;

import com.sq.mobile.standard.function.ISdkFullFunction;

/**
 * The test plugin's SDK object, sdkApiClassName in plugin_config.properties (stand-in for the plugin's dex code).
 */
public class SdkApi implements ISdkFullFunction {

    private static final SdkApi INSTANCE = new SdkApi();

    public static SdkApi getInstance() {
        return INSTANCE;
    }
}
