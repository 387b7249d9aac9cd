/*
 * Parses an apk's manifest once, at construction, including its activities, services, receivers
 * and providers. The apk path itself is kept as the resources path.
 * PluginInjector.createDescriptor can turn the parsed PackageInfo into a component list.
 */
package plugin.framework.loader.core.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PluginApkInfo {

    private final String resourcesPath;
    private final PackageInfo manifestInfo;

    public PluginApkInfo(Context context, String apkPath) {
        this.resourcesPath = apkPath;
        this.manifestInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                        | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
    }

    public String getResourcesPath() {
        return resourcesPath;
    }

    /**
     * 不是可读的 apk 时返回 null
     */
    public PackageInfo getManifestInfo() {
        return manifestInfo;
    }
}
