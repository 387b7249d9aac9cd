/*
 * Robolectric tests of PluginManager's loading flow against a real plugin apk in the test assets.
 * Each test starts from a fresh singleton whose report calls are recorded by name. It then checks
 * the event sequence, the resulting Plugin fields, the mixed resources, the extracted native
 * libraries and the class loader injection. Downloads are simulated by writing
 * files/plugin_d/update.apk and, where needed, saving its MD5.
 */
package com.sq.plugin.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.sq.demo.plugin.PluginActivity;
import com.sq.demo.plugin.SdkApi;
import com.sq.mobile.standard.function.ISdkFullFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import plugin.framework.loader.core.PluginClassLoader;
import plugin.framework.loader.core.inject.PluginInjector;
import plugin.framework.loader.core.util.ApkUtils;
import plugin.framework.loader.core.util.FileUtils;
import plugin.framework.loader.core.util.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DeviceContextImpl shadow makes app.getClassLoader() return the injected mClassLoader, which
 * the injection assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceContextImpl.class)
public class PluginManagerTest {

    private static final String ASSET_APK = "sqplugin_3.apk";

    private Application app;
    private PluginManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the package-visible static singleton so that state from an earlier test is not
        // reused.
        PluginManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        manager = PluginManager.getInstance();
        // The proxy returns null for every method, which suits the void report callbacks, and
        // records method names in call order.
        manager.setPluginReport((IPluginReport) Proxy.newProxyInstance(IPluginReport.class.getClassLoader(),
                new Class<?>[]{IPluginReport.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));
    }

    private File loadedApk() {
        // getDir with mode 0 (MODE_PRIVATE) gives the app_plugin directory, where the manager is
        // expected to keep its current apk.
        return new File(app.getDir("plugin", 0), "plugin_loaded.apk");
    }

    private static String assetMd5() {
        // The expected hash of the asset plugin is read from the build's copy at
        // target/apk/plugin.apk.
        return ApkUtils.getFileHash(new File("target/apk/plugin.apk"));
    }

    /** Leaves a finished download in files/plugin_d and returns its MD5. */
    private String download(InputStream content) {
        File downloaded = new File(new File(app.getFilesDir(), "plugin_d"), "update.apk");
        FileUtils.copyStreamToFile(content, downloaded);
        return ApkUtils.getFileHash(downloaded);
    }

    @Test
    public void networkPluginReturnsTheHandlersResult() {
        // A null handler is expected to give an empty string rather than throw.
        assertEquals("handled", manager.networkPlugin(() -> "handled"));
        assertEquals("", manager.networkPlugin(null));
    }

    @Test
    public void firstStartCopiesAndLoadsTheAssetPlugin() throws Exception {
        // Captured before loading, because injection changes what app.getClassLoader() returns.
        ClassLoader hostLoader = app.getClassLoader();
        manager.loadPlugin(app);

        // No download exists on a first start, so no verify events are expected between preloading
        // and copying.
        assertEquals(Arrays.asList("preloadingStart", "copyAssetsApk", "pluginLoadStart", "pluginLoadSuccess"), events);
        Plugin plugin = manager.getPlugin();
        assertEquals(loadedApk().getAbsolutePath(), plugin.getPath());
        assertEquals(3, plugin.getVersionCode());
        assertEquals("1.3.0", plugin.getVersionName());
        assertEquals(assetMd5(), plugin.getHash());
        // assertSame requires the manager to return the very SdkApi object the test sees, not a
        // new instance.
        assertSame(SdkApi.getInstance(), manager.getSdkFunctionInstance());

        // mixed resources: the plugin's string and the host's
        Resources res = plugin.getResources();
        // Both lookups go through one Resources object: one reads the plugin package's string, the
        // other the host package's string.
        assertEquals("Hello from the plugin",
                res.getString(res.getIdentifier("plugin_greeting", "string", "com.sq.demo.plugin")));
        assertEquals("Demo host", res.getString(res.getIdentifier("host_name", "string", "com.sq.demo.host")));

        // native libraries of the first supported ABI
        assertTrue(new File(new File(app.getDir("plugin", 0), "lib"), "libplugin.so").isFile());

        // class loader: shared packages come from the host
        assertTrue(plugin.getClassLoader() instanceof PluginClassLoader);
        // Identical Class objects show that the shared package was routed to the host loader and
        // not defined again from the plugin.
        assertSame(hostLoader.loadClass(ISdkFullFunction.class.getName()),
                plugin.getClassLoader().loadClass(ISdkFullFunction.class.getName()));

        // injection: the host's loader now answers plugin components through the plugin
        ClassLoader injected = app.getClassLoader();
        assertTrue(injected instanceof PluginInjector.ComponentClassLoader);
        // A declared component resolves through the plugin loader, while PluginManager, which is
        // not in the descriptor, still comes from the original loader.
        assertSame(PluginActivity.class, injected.loadClass(PluginActivity.class.getName()));
        assertSame(PluginManager.class, injected.loadClass(PluginManager.class.getName()));
    }

    @Test
    public void verifiedDownloadReplacesTheLoadedPlugin() throws Exception {
        manager.loadPlugin(app);
        // Downloading the asset apk itself yields a valid apk whose MD5 is known.
        String md5 = download(app.getAssets().open(ASSET_APK));
        // Saving the hash in upper case checks that verification ignores case.
        manager.savePluginMD5(md5.toUpperCase());
        events.clear();
        manager.loadPlugin(app);

        assertEquals(Arrays.asList("preloadingStart", "downloadVerifyStart", "downloadVerifySuccess",
                "pluginLoadStart", "pluginLoadSuccess"), events);
        assertEquals(md5, ApkUtils.getFileHash(loadedApk()));
        assertEquals(loadedApk().getAbsolutePath(), manager.getPlugin().getPath());
        // A successful update is expected to remove the download directory and the MD5 stored
        // under KEY_PLUGIN_APK_MD5.
        assertFalse(new File(app.getFilesDir(), "plugin_d").exists());
        assertEquals("", PreferenceHelper.getString(app, "KEY_PLUGIN_APK_MD5", ""));
    }

    @Test
    public void unverifiedDownloadIsNotLoaded() throws Exception {
        manager.loadPlugin(app);
        // Two failing cases run here: a hash that does not match, and a pass that saves no new
        // hash. Each must report downloadVerifyFail yet still load the asset plugin.
        for (String md5 : new String[]{"0123456789abcdef0123456789abcdef", null}) {
            // Writes bytes that are not an apk as the download.
            download(new ByteArrayInputStream("not the plugin".getBytes()));
            if (md5 != null) {
                manager.savePluginMD5(md5);
            }
            events.clear();
            manager.loadPlugin(app);
            assertTrue(events.contains("downloadVerifyFail"));
            assertTrue(events.contains("pluginLoadSuccess"));
            assertEquals(assetMd5(), manager.getPlugin().getHash());
        }
    }

    @Test
    public void laterStartKeepsTheLoadedPluginUnlessOlderThanTheAsset() {
        manager.loadPlugin(app);
        assertEquals(3, manager.getAssetPluginVersion());
        events.clear();
        manager.loadPlugin(app);
        // With the loaded apk already current, the second start reuses it instead of copying the
        // asset again.
        assertTrue(events.contains("loadPluginLoadedApk"));
        assertFalse(events.contains("copyAssetsApk"));

        // Overwriting the loaded apk with non-apk bytes makes its version unreadable, and the
        // manager is expected to copy the asset back.
        FileUtils.copyStreamToFile(new ByteArrayInputStream("no apk".getBytes()), loadedApk());
        events.clear();
        manager.loadPlugin(app);
        assertFalse(events.contains("loadPluginLoadedApk"));
        assertTrue(events.contains("copyAssetsApk"));
        assertEquals(assetMd5(), manager.getPlugin().getHash());
    }
}
