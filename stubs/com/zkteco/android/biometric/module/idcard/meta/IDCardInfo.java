// Stand-in for the ID card reader's SDK: not shipped, the host app brings the real one.
package com.zkteco.android.biometric.module.idcard.meta;

/**
 * What a read card holds; the fingerprint is null unless it was read.
 */
public class IDCardInfo {
    private final String name;
    private final String id;
    private final String fpdata;

    public IDCardInfo(String name, String id, String fpdata) {
        this.name = name;
        this.id = id;
        this.fpdata = fpdata;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getFpdata() {
        return fpdata;
    }
}
