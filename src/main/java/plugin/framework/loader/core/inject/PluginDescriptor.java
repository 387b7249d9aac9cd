/*
 * Lists the class names a plugin declares, as filled by PluginInjector.createDescriptor. hasClass
 * matches exact names against the application class and the four component lists. A null className
 * throws, while a null applicationClassName just never matches.
 */
package plugin.framework.loader.core.inject;

import java.util.ArrayList;
import java.util.List;

public class PluginDescriptor {

    public String packageName;
    public String applicationClassName;
    public final List<String> activities = new ArrayList<>();
    public final List<String> services = new ArrayList<>();
    public final List<String> receivers = new ArrayList<>();
    public final List<String> providers = new ArrayList<>();

    public boolean hasClass(String className) {
        return className.equals(applicationClassName) || activities.contains(className)
                || services.contains(className) || receivers.contains(className)
                || providers.contains(className);
    }
}
