// Stand-in for the ID card reader's SDK: not shipped, the host app brings the real one.
package com.zkteco.android.biometric.module.idcard;

import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A reader whose serial port is a text file of the cards laid on it, one a line:
 * "code,name,ID number[,fingerprint]". The code is what readCardEx returns (1, 2 and 3 read).
 * A read card leaves the reader, so the next find takes the next line.
 */
public class IDCardReader {
    private final String mPort;
    private BufferedReader mReader;
    private String[] mCard;
    private IDCardInfo mLastInfo;

    IDCardReader(String port) {
        mPort = port;
    }

    public synchronized void open(int index) throws IOException {
        // The index is ignored and the port is read as a text file, whereas the SDK's reader opens
        // the serial device.
        mReader = new BufferedReader(new FileReader(mPort));
    }

    public synchronized void close(int index) throws IOException {
        if (mReader != null) {
            mReader.close();
        }
        mReader = null;
        mCard = null;
    }

    public synchronized boolean findCard(int index) throws IOException {
        if (mReader == null) {
            return false;
        }
        if (mCard == null) {
            String line = mReader.readLine();
            mCard = line == null || line.isBlank() ? null : line.split(",", 4);
        }
        return mCard != null;
    }

    public synchronized boolean selectCard(int index) {
        return mCard != null;
    }

    /**
     * Reads the found card, with its fingerprint only when mode is 1, and returns its code.
     */
    public synchronized int readCardEx(int index, int mode) {
        if (mCard == null) {
            return 0;
        }
        String[] card = mCard;
        mCard = null; // leaves the reader even when its line is malformed
        int code = Integer.parseInt(card[0].trim());
        if (code >= 1 && code <= 3) {
            String fp = mode == 1 && card.length > 3 ? card[3] : null;
            mLastInfo = new IDCardInfo(card[1], card[2], fp);
        }
        return code;
    }

    public synchronized IDCardInfo getLastIDCardInfo() {
        return mLastInfo;
    }
}
