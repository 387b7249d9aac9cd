/*
 * Loads plugin code from its own dex before asking the parent, except for shared packages, which
 * always go to the parent. sharedPkgNames must not be null, because every load walks it.
 */
package plugin.framework.loader.core;

import dalvik.system.DexClassLoader;

/**
 * 插件的 ClassLoader：共享包中的类（宿主与插件的约定）始终由宿主加载，
 * 其余的类先从插件中找，找不到再交给宿主
 */
public class PluginClassLoader extends DexClassLoader {

    private final String[] sharedPkgNames;

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
                             ClassLoader parent, String[] sharedPkgNames) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.sharedPkgNames = sharedPkgNames;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The added dot stops a package such as com.sq from matching com.sqx.Foo, while
        // subpackages still match. With com.sq.mobile.standard shared,
        // com.sq.mobile.standard.function.ISdkFullFunction goes to the parent, so host and plugin
        // see one Class object.
        for (String pkg : sharedPkgNames) {
            if (name.startsWith(pkg + ".")) {
                return getParent().loadClass(name);
            }
        }
        // Reuses a class this loader already defined. Otherwise it searches its own dex and falls
        // back to the parent only when that search fails.
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            try {
                clazz = findClass(name);
            } catch (ClassNotFoundException e) {
                clazz = getParent().loadClass(name);
            }
        }
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }
}
