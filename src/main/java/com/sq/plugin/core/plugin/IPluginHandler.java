/*
 * Callback that does some plugin work and returns a string result.
 */
package com.sq.plugin.core.plugin;

public interface IPluginHandler {

    String handlePlugin();
}
