package com.sq.plugin.core.plugin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ContextImpl always answers getClassLoader() with its sandbox loader; this test shadow lets
 * the framework's own getClassLoader() run, as on a device, so that an injected mClassLoader is the one in use.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {

    @RealObject
    private Context realContextImpl;

    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        return reflector(ContextImplReflector.class, realContextImpl).getClassLoader();
    }

    @ForType(className = "android.app.ContextImpl")
    interface ContextImplReflector {

        @Direct
        ClassLoader getClassLoader();
    }
}
