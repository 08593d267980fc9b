/*
 * Stand-in for the emulator-detection library (the real one is a native library, not served by
 * any registry): decides from android.os.Build fields whether this device is an emulator.
 */
package com.kanxd.emulator.jni;

import android.content.Context;
import android.os.Build;

public class KxdEmulatorChecker {

    public static boolean isEmulator(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.startsWith("vbox")
                || product.startsWith("sdk") || product.contains("emulator") || product.contains("simulator");
    }
}
