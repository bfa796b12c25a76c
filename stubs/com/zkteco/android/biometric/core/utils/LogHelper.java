// Stand-in for the ID card reader's SDK: not shipped, the host app brings the real one.
package com.zkteco.android.biometric.core.utils;

/**
 * The SDK's log level; the stand-in reader logs nothing, so the level is ignored.
 */
public class LogHelper {
    public static void setLevel(int level) {
    }
}
