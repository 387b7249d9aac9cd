/*
 * Lets the host's own class loader hand out a plugin's declared components. createDescriptor
 * copies the application class and component names from a parsed PackageInfo. injectPlugin then
 * reaches the innermost base context and replaces its loader with a ComponentClassLoader that
 * sends those names to the plugin loader and everything else to the replaced loader. Injecting
 * twice wraps the previous ComponentClassLoader again.
 */
package plugin.framework.loader.core.inject;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;

import plugin.framework.loader.core.util.Logger;

import java.lang.reflect.Field;
import java.util.List;

public class PluginInjector {

    public static final String TAG = PluginInjector.class.getSimpleName();

    public static PluginDescriptor createDescriptor(Context context, PackageInfo packageInfo) {
        PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.packageName = packageInfo.packageName;
        if (packageInfo.applicationInfo != null) {
            descriptor.applicationClassName = packageInfo.applicationInfo.className;
        }
        addNames(descriptor.activities, packageInfo.activities);
        addNames(descriptor.services, packageInfo.services);
        addNames(descriptor.receivers, packageInfo.receivers);
        addNames(descriptor.providers, packageInfo.providers);
        return descriptor;
    }

    /**
     * A null array, as when a manifest declares no component of that type, adds nothing.
     */
    private static void addNames(List<String> names, ComponentInfo[] components) {
        if (components != null) {
            for (ComponentInfo component : components) {
                names.add(component.name);
            }
        }
    }

    /**
     * 把宿主正在使用的 ClassLoader 换成 ComponentClassLoader：
     * ContextImpl.mClassLoader 不为空时换它，否则换 LoadedApk.mClassLoader
     */
    public static void injectPlugin(Context context, ClassLoader pluginLoader, PluginDescriptor descriptor)
            throws Exception {
        // Unwraps every ContextWrapper layer, so an Application or Activity leads to the base
        // context that holds the loader field.
        Object holder = context;
        while (holder instanceof ContextWrapper) {
            holder = ((ContextWrapper) holder).getBaseContext();
        }
        Field field = field(holder, "mClassLoader");
        // A null mClassLoader on the context means the field on the object in its mPackageInfo is
        // replaced instead.
        if (field.get(holder) == null) {
            holder = field(holder, "mPackageInfo").get(holder);
            field = field(holder, "mClassLoader");
        }
        // The replaced loader becomes the parent of the new one, so classes not in the descriptor
        // still resolve as before.
        ClassLoader original = (ClassLoader) field.get(holder);
        field.set(holder, new ComponentClassLoader(original, pluginLoader, descriptor));
        Logger.debug(TAG, "已注入插件组件：" + descriptor.packageName);
    }

    /**
     * getDeclaredField sees only fields declared by the object's exact class, not inherited ones.
     * A missing field throws NoSuchFieldException out of injectPlugin.
     */
    private static Field field(Object object, String name) throws NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * 插件的组件类由插件的 ClassLoader 加载，其余照旧由原来的 ClassLoader 加载
     */
    public static class ComponentClassLoader extends ClassLoader {

        private final ClassLoader pluginLoader;
        private final PluginDescriptor descriptor;

        public ComponentClassLoader(ClassLoader parent, ClassLoader pluginLoader, PluginDescriptor descriptor) {
            super(parent);
            this.pluginLoader = pluginLoader;
            this.descriptor = descriptor;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Listed names are loaded by the plugin loader, and the resolve flag is not passed on.
            // Any other name follows normal parent delegation to the replaced loader.
            if (descriptor.hasClass(name)) {
                return pluginLoader.loadClass(name);
            }
            return super.loadClass(name, resolve);
        }
    }
}
