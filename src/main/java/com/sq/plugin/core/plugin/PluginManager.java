/*
 * Loads a plugin APK at startup by choosing among a downloaded copy in plugin_d, the previously
 * installed plugin_loaded.apk in the private plugin directory, and an APK packaged in assets.
 * loadPlugin initializes the configuration and then calls verifyDownloadedPlugin, which picks a
 * source and copies it as needed. Every branch of that choice ends in loadPluginTimed, which
 * clears plugin_d and the stored MD5 and then builds the class loader, resources and injection.
 * pluginPath carries the chosen file between these steps. Once loading finishes, initSdkFunction
 * fetches the SDK entry object from the plugin through reflection.
 */
package com.sq.plugin.core.plugin;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.sq.mobile.standard.function.ISdkFullFunction;
import com.sq.plugin.core.config.ConfigManager;
import com.sq.plugin.core.resources.MixResources;

import plugin.framework.loader.core.PluginClassLoader;
import plugin.framework.loader.core.apk.PluginApkInfo;
import plugin.framework.loader.core.inject.PluginDescriptor;
import plugin.framework.loader.core.inject.PluginInjector;
import plugin.framework.loader.core.util.ApkUtils;
import plugin.framework.loader.core.util.FileUtils;
import plugin.framework.loader.core.util.Logger;
import plugin.framework.loader.core.util.NativeLibReleaser;
import plugin.framework.loader.core.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class PluginManager {


    public static final String TAG = PluginManager.class.getSimpleName();


    /**
     * Assigned by loadPlugin; nearly every method dereferences it, so loadPlugin must run before
     * them, savePluginMD5 included.
     */
    public Application application;
    /**
     * Null until loadPluginApk runs; each load replaces it with a new Plugin.
     */
    public Plugin plugin;
    /**
     * Stays null, or keeps its previous value, when the reflective lookup in initSdkFunction
     * fails.
     */
    public ISdkFullFunction sdkFunction;


    /**
     * Optional progress listener; every callback is null-guarded, so it must be set before
     * loadPlugin to receive the preload and load events.
     */
    public IPluginReport pluginReport;

    public static PluginManager instance;


    /**
     * 单例
     */
    public static PluginManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops a second
        // thread that passed the outer check from creating another instance.
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Path of the APK that loadPluginTimed will load; the verification and fallback methods
     * overwrite it before each load.
     */
    public String pluginPath;


    /**
     * 交由 handler 处理插件
     */
    public String networkPlugin(IPluginHandler handler) {
        // A null handler yields an empty string instead of delegating.
        if (handler == null) {
            return "";
        }
        return handler.handlePlugin();
    }


    public final void initSdkFunction() {
        try {
            // Needs a loaded plugin: if getPlugin() is still null, the resulting exception is
            // caught below and sdkFunction is not set.
            Class<?> aClass = getInstance().getPlugin().getClassLoader().loadClass(ConfigManager.getInstance().getSdkApiClassName());
            Method method = aClass.getMethod("getInstance");
            // invoke(null) calls the static getInstance; the cast target's package,
            // com.sq.mobile.standard.function, is among the shared package names given to
            // PluginClassLoader.
            sdkFunction = (ISdkFullFunction) method.invoke(null);

        } catch (Exception e) {
            // Failure is only logged, and loadPlugin returns normally.
            e.printStackTrace();
            Logger.warn(TAG, e.toString());
        }
    }


    /**
     * 插件加载的入口
     */
    public void loadPlugin(Application application) {
        Logger.debug(TAG, "--loadPlugin--");
        // Stored first because config init and every later step read application.
        this.application = application;
        // 初始化配置文件
        ConfigManager.getInstance().init(application);
        // 校验下载的插件是否可用
        verifyDownloadedPlugin();
        //初始化 sdkFunction
        initSdkFunction();
    }

    /**
     * 清理插件加载预处理
     */
    public void cleanDownPlugin() {
        // Runs before every load, so a download is used at most once: whether it is copied or
        // rejected, the directory and its MD5 are removed.
        Logger.debug(TAG, "插件加载预处理，删除 plugin_d 目录和 SP 中的插件 MD5 值");
        // 删除downPlugin文件夹
        File file = new File(application.getFilesDir(), "plugin_d");
        FileUtils.deleteFile(file);
        // 清空mD5
        PreferenceHelper.remove(application, "KEY_PLUGIN_APK_MD5");
    }

    /**
     * 私有目录 plugin 中是否存在 plugin_loaded.apk
     */
    public final boolean hasPluginLoadedApk() {
        // 获取私有目录中 plugin 文件夹的路径
        File pluginDir = application.getDir("plugin", Context.MODE_PRIVATE);
        Logger.debug(TAG, "插件加载预处理，私有目录中 plugin 的绝对路径：" + pluginDir.getAbsolutePath());
        if (!pluginDir.exists()) {
            Logger.debug(TAG, "插件加载预处理，私有目录中 plugin 文件夹不存在，不存在 plugin_loaded.apk");
            return false;
        }
        if (!pluginDir.isDirectory()) {
            Logger.debug(TAG, "插件加载预处理，私有目录中 plugin 不是文件夹，不存在 plugin_loaded.apk");
            return false;
        }
        // 获取目录中所有的文件
        String[] children = pluginDir.list();
        if (children == null || children.length < 1) {
            Logger.warn(TAG, "插件加载预处理，plugin 文件夹为空，不存在 plugin_loaded.apk");
            return false;
        }

        // 判断是否存在插件文件
        //plugin_loaded.apk
        for (String child : children) {
            // Only the exact file name counts; other entries in the directory are ignored.
            if ("plugin_loaded.apk".equals(child)) {
                Logger.debug(TAG, "插件加载预处理，plugin 中存在 plugin_loaded.apk");
                return true;
            }
        }
        Logger.warn(TAG, "插件加载预处理，plugin 中不存在 plugin_loaded.apk");
        return false;
    }

    /**
     * 获取插件已加载 apk的路径
     */
    public final String getPluginLoadedApkPath() {
        // 获取私有目录中 plugin 文件夹的路径
        File pluginDir = application.getDir("plugin", Context.MODE_PRIVATE);
        Logger.debug(TAG, "插件加载预处理，私有目录中的 plugin 的路径：" + pluginDir.getAbsolutePath());
        // 如果不存在，则创建目录
        if (!pluginDir.exists()) {
            Logger.debug(TAG, "插件加载预处理，创建私有目录中的 plugin");
            // The result of mkdirs is not checked; the same path is returned either way.
            pluginDir.mkdirs();
        }
        // The destination name is fixed, so every copy, whether from a download or from assets,
        // overwrites this one file.
        String path = pluginDir.getAbsolutePath() + File.separator + "plugin_loaded.apk";
        Logger.debug(TAG, "插件加载预处理，私有目录中 plugin_loaded.apk 的路径：" + path);
        return path;
    }


    /**
     * 校验下载的插件
     */
    public final void verifyDownloadedPlugin() {
        if (pluginReport != null) {
            pluginReport.preloadingStart();
        }
        // Empty when plugin_d is missing or empty; only the first listed entry is ever considered.
        pluginPath = getDownloadedPluginPath();
        if (TextUtils.isEmpty(pluginPath)) {
            Logger.debug(TAG, "插件加载预处理，plugin_d 中不存在插件");
            loadPluginLoadedOrFallback();
            return;
        }

        if (pluginReport != null) {
            pluginReport.downloadVerifyStart();
        }
        // The expected hash is stored by savePluginMD5; without it the download cannot be checked
        // and is not used.
        String md5 = PreferenceHelper.getString(application, "KEY_PLUGIN_APK_MD5", "");
        Logger.debug(TAG, "插件加载预处理，插件apk的MD5：" + md5);
        if (TextUtils.isEmpty(md5)) {
            if (pluginReport != null) {
                pluginReport.downloadVerifyFail("插件MD5为空");
            }
            loadPluginLoadedOrFallback();
            return;
        }
        // The download is checked before copying so that a bad file never overwrites the installed
        // plugin.
        boolean isValid = ApkUtils.verifyMd5(pluginPath, md5);
        if (isValid) {
            Logger.debug(TAG, "插件加载预处理，下载的插件校验成功，开始覆盖现有插件");
            try {
                boolean copySuccess = FileUtils
                        .copyStreamToFile(new FileInputStream(pluginPath),
                                new File(getPluginLoadedApkPath()));
                // The copy is hashed again to catch an incomplete write; short-circuiting skips
                // the hash when the copy already failed.
                boolean isVerified = copySuccess && ApkUtils.verifyMd5(getPluginLoadedApkPath(), md5);
                if (copySuccess && isVerified) {
                    Logger.debug(TAG, "插件加载预处理，现有插件覆盖成功且 MD5 校验通过");
                    if (pluginReport != null) {
                        pluginReport.downloadVerifySuccess();
                    }
                    // Switches to the copied file, because loadPluginTimed deletes plugin_d before
                    // it loads anything.
                    pluginPath = getPluginLoadedApkPath();
                    loadPluginTimed();
                } else {
                    Logger.debug(TAG, "插件加载预处理，现有插件覆盖失败或 MD5 校验未通过");
                    if (pluginReport != null) {
                        pluginReport.downloadVerifyFail("插件覆盖失败或覆盖成功但MD5校验未通过，从assets中复制插件apk");
                    }
                    // plugin_loaded.apk may already be partly overwritten here, so the asset APK
                    // replaces it instead of falling back to it.
                    copyAssetPluginAndLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn(TAG, "插件加载预处理，现有插件覆盖失败：" + e.getMessage());
                if (pluginReport != null) {
                    pluginReport.downloadVerifyFail("插件覆盖异常，从assets中复制插件apk，异常信息：" + e.getMessage());
                }
                copyAssetPluginAndLoad();
            }
        } else {
            Logger.warn(TAG, "插件加载预处理，下载的插件校验失败，尝试加载 plugin_loaded.apk");
            if (pluginReport != null) {
                pluginReport.downloadVerifyFail("MD5不匹配，MD5=" + md5 + "，插件路径=" + pluginPath);
            }
            // The rejected download is not loaded; cleanDownPlugin, run inside loadPluginTimed,
            // later deletes it.
            loadPluginLoadedOrFallback();
        }
    }


    /**
     * 优先加载 plugin_loaded.apk ,否则从 assets 中复制插件 apk
     */
    public final void loadPluginLoadedOrFallback() {
        // 存在插件才加载，否则从 assets 中复制插件 apk
        if (hasPluginLoadedApk()) {
            int assetsVersion = getAssetPluginVersion();
            String pluginLoadedPath = getPluginLoadedApkPath();
            int pluginLoadedVersion = ApkUtils.getVersionCode(application, pluginLoadedPath);
            Logger.debug(TAG, "插件加载预处理, 存在 plugin_loaded.apk, 版本号:" + pluginLoadedVersion
                + ", assets 中插件的版本号:" + assetsVersion);
            // Example: installed version 3 and asset version 5 means the asset is copied over it;
            // equal versions keep the installed file.
            if (pluginLoadedVersion < assetsVersion) {
                copyAssetPluginAndLoad();
            } else {
                if (pluginReport != null) {
                    pluginReport.loadPluginLoadedApk();
                }
                pluginPath = pluginLoadedPath;
                loadPluginTimed();
            }
        } else {
            // With no installed copy, the packaged asset is the only source.
            copyAssetPluginAndLoad();
        }
    }

    /**
     * 从 assets 中复制插件到私有目录，并加载插件
     */
    public final void copyAssetPluginAndLoad() {
        if (pluginReport != null) {
            pluginReport.copyAssetsApk();
        }
        String namePrefix = ConfigManager.getInstance().getPluginApkNamePrefix();
        // 从 assets 中复制插件 apk
        pluginPath = copyPluginFromAssets(application, namePrefix);
        // 加载插件并统计耗时
        loadPluginTimed();
    }


    /**
     * 复制插件Apk.
     */
    public final String copyPluginFromAssets(Context context, String apkPrefix) {
        Logger.debug(TAG, "插件加载预处理，从 assets 中复制插件，pluginNamePrefix：" + apkPrefix);
        InputStream is = null;
        try {
            AssetManager am = context.getAssets();
            // Only the assets root is scanned, and the first name matching both prefix and
            // extension wins.
            for (String path : am.list("")) {
                if (path.startsWith(apkPrefix) && path.endsWith(".apk")) {
                    Logger.debug(TAG, "插件加载预处理，从 assets 中复制插件，文件名：" + path);
                    is = am.open(path);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no asset matched or listing threw, is is still null at this point, and the copy and
        // returned path proceed unchanged.
        String path = getPluginLoadedApkPath();
        FileUtils.copyStreamToFile(is, new File(path));
        Logger.debug(TAG, "插件加载预处理，从 assets 中复制插件完毕, 插件路径：" + path);
        return path;
    }


    /**
     * 从 assets 中插件 apk 的文件名解析版本号，解析失败返回 0
     */
    public final int getAssetPluginVersion() {
        String pluginApkNamePrefix = ConfigManager.getInstance().getPluginApkNamePrefix();
        Logger.debug(TAG, "插件加载预处理，获取 assets 中插件的版本号，插件名前缀：" + pluginApkNamePrefix);
        try {
            AssetManager assets = application.getAssets();
            for (String name : assets.list("")) {
                Logger.debug(TAG, "插件加载预处理，获取 assets 中插件的版本号，遍历 assets 目录，文件名：" + name);
                if (name.startsWith(pluginApkNamePrefix) && name.endsWith(".apk")) {
                    // Example: prefix "plugin" and name "plugin_7.apk" leave "_7", which splits
                    // into ["", "7"], so arr[1] parses to 7; a non-numeric part throws and the
                    // method returns 0.
                    String[] arr = name.substring(pluginApkNamePrefix.length(), name.length() - 4).split("_");
                    int version = 0;
                    if (arr.length > 1) {
                        version = Integer.parseInt(arr[1]);
                    }
                    // Negative numbers are clamped to 0, so any parsed asset version is at least
                    // 0.
                    return version >= 0 ? version : 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取下载好的插件地址，不存在时返回空字符串
     */
    public final String getDownloadedPluginPath() {
        // 从 plugin_d 目录中获取
        File downFolder = new File(application.getFilesDir(), "plugin_d");
        Logger.debug(TAG, "插件加载预处理，plugin_d 的路径：" + downFolder.getAbsolutePath());
        if (!downFolder.exists()) {
            Logger.warn(TAG, "插件加载预处理，不存在 plugin_d 文件夹");
            return "";
        }
        if (!downFolder.isDirectory()) {
            Logger.warn(TAG, "插件加载预处理，plugin_d 不是文件夹");
            return "";
        }
        String[] fileList = downFolder.list();
        if (fileList == null || fileList.length < 1) {
            Logger.warn(TAG, "插件加载预处理，plugin_d 文件夹为空");
            return "";
        }

        // Only the first entry is taken, and File.list gives no ordering, so plugin_d is expected
        // to hold a single file.
        String filePath = downFolder.getAbsolutePath() + File.separator + fileList[0];
        Logger.debug(TAG, "插件加载预处理，plugin_d 中存在插件，路径：" + filePath);
        return filePath;
    }

    /**
     * 加载插件Apk
     */
    public final void loadPluginApk(String path) {
        Logger.debug(TAG, "真正开始插件加载，插件绝对路径：" + path);
        if (pluginReport != null) {
            pluginReport.pluginLoadStart();
        }
        // A fresh Plugin replaces any earlier one, even if the load later fails.
        plugin = new Plugin();
        plugin.setPath(path);
        //创建插件classLoad
        File pluginPathFile = new File(path);

        // Version and hash metadata are filled in only for an existing file; the class loader is
        // built regardless.
        if (pluginPathFile.exists()) {
            plugin.setVersionCode(ApkUtils.getVersionCode(application, path));
            plugin.setVersionName(ApkUtils.getVersionName(application, path));
            plugin.setHash(ApkUtils.getFileHash(pluginPathFile));
        }
        // Native libraries are extracted into a lib folder beside the APK, inside the private
        // plugin directory.
        File libFile = new File(pluginPathFile.getParent(), "lib");
        //解压加载插件的so文件
        boolean releaseSoFiles = NativeLibReleaser.releaseSoFiles(application, pluginPathFile, libFile.getAbsolutePath());
        Logger.debug(TAG, "releaseSoFileResult " + releaseSoFiles);
        // 优化目录
        File optimizedDirectoryFile = application.getDir("plugin_opti", Context.MODE_PRIVATE);
        // These package names are passed to the class loader as shared with the host, alongside
        // the host's class loader as parent.
        String[] sharedPkgNames = {"com.sq.mobile.standard.component", "com.sq.mobile.standard.function",
                                   "com.sq.mobile.standard.listener", "com.bun.supplier"};
        PluginClassLoader pluginClassLoader = new PluginClassLoader(
                path,
                optimizedDirectoryFile.getAbsolutePath(),
                libFile.getAbsolutePath(), application.getClassLoader(), sharedPkgNames);
        plugin.setClassLoader(pluginClassLoader);

        try {
            PluginApkInfo pluginApkInfo = new PluginApkInfo(application, path);
            // Resources are built from the APK's resources path together with the host
            // application.
            MixResources mixResources = new MixResources(pluginApkInfo.getResourcesPath(), application, path);
            plugin.setResources(mixResources);
            // Without manifest info, injection is skipped but success is still reported.
            if (pluginApkInfo.getManifestInfo() != null) {
                // 创建 PluginDescriptor 对象然后 注入
                PluginDescriptor descriptor = PluginInjector.createDescriptor(application,
                        pluginApkInfo.getManifestInfo());
                PluginInjector.injectPlugin(application, pluginClassLoader, descriptor);
            }
            if (pluginReport != null) {
                pluginReport.pluginLoadSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (pluginReport != null) {
                pluginReport.pluginLoadFail(e.getMessage());
            }
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }


    public ISdkFullFunction getSdkFunctionInstance() {
        return sdkFunction;
    }


    public void savePluginMD5(String pluginMD5) {
        Logger.debug(TAG, "插件下载与缓存，保存插件 MD5： " + pluginMD5);
        // Written under the same key that verifyDownloadedPlugin reads and cleanDownPlugin
        // removes.
        PreferenceHelper.putString(application, "KEY_PLUGIN_APK_MD5", pluginMD5);
    }

    public void setPluginReport(IPluginReport pluginReport) {
        this.pluginReport = pluginReport;
    }


    public final void loadPluginTimed() {
        // Cleanup comes first; by now every path that reaches here has pointed pluginPath outside
        // plugin_d.
        cleanDownPlugin();
        // The timing covers only loadPluginApk, not the cleanup.
        long start = System.currentTimeMillis();
        loadPluginApk(pluginPath);
        Logger.info("插件加载耗时：" + (System.currentTimeMillis() - start) + "ms");
    }
}
