package com.pelnenix.bearing.robolectric;

import android.security.keystore.AndroidKeyStoreStandIn;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.security.Security;

/**
 * The host's part of a device's start: the device's key store provider is installed before the
 * app runs, once for each test JVM (each test class and the start). Registered as surefire's
 * listener in pom.xml.
 */
public class DeviceKeyStore extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // The listener may run more than once in the same JVM. The check keeps a second provider
        // from being added.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }
}
