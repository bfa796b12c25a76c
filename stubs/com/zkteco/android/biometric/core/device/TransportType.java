// Stand-in for the ID card reader's SDK: not shipped, the host app brings the real one.
package com.zkteco.android.biometric.core.device;

/**
 * How the reader is attached.
 */
public enum TransportType {
    SERIALPORT
}
