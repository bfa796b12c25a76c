// Stand-in for the ID card reader's SDK: not shipped, the host app brings the real one.
package com.zkteco.android.biometric.module.idcard;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * Makes the reader on the serial port named by "param.key.serialname", or on the file that the
 * system property "idcard.port" names instead.
 */
public class IDCardReaderFactory {
    public static IDCardReader createIDCardReader(Context context, TransportType type, Map<String, Object> params) {
        return new IDCardReader(System.getProperty("idcard.port", (String) params.get("param.key.serialname")));
    }
}
