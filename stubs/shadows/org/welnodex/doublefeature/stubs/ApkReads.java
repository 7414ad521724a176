/*
 * Stand-in for the device's APK reading (stubs/, see README): the platform's signature verifier maps
 * an APK into memory through a JDK-internal buffer class that this JVM does not give to Android's
 * classes, so every file is reported as one that must be read with pread instead, which works here.
 */
package org.welnodex.doublefeature.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ApkReads {
    @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
}
