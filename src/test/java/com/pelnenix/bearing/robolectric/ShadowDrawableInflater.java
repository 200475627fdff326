package com.pelnenix.bearing.robolectric;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of a device's class loading. Resources made with the public constructor (the
 * app's ResourceProxy) load the drawable classes that framework XML names (for example the
 * progress bar's AnimationScaleListDrawable) through the system class loader. On a device that
 * loader reaches the framework through its boot parent; under Robolectric it is the JVM's own
 * loader, which holds a second, uninstrumented copy of the framework. Such inflaters load through
 * the sandbox's loader instead, as the device's would. Registered in robolectric.properties.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // Only the system class loader is replaced. Any other loader passes through unchanged. The
        // inflater class's own loader is the sandbox's, because it is the sandbox that loads the
        // inflater class.
        ClassLoader loader = classLoader == ClassLoader.getSystemClassLoader()
                ? DrawableInflater.class.getClassLoader() : classLoader;
        // Runs the real constructor with the chosen loader, so the inflater otherwise behaves as
        // usual.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, loader));
    }
}
