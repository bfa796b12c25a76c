/*
 * Connects an ID-card reader on a serial port to the script side of a hybrid app, through methods
 * that the script calls. The script first calls startIDCardReader to build the reader and the
 * sound helper, then openIDCardReader, then startInventory. startInventory polls for a card over
 * and over on a scheduled executor and sends each card it reads as a global "uhf_tag_event".
 * stopInventory, called by the script or by the optional countdown, ends polling and sends a stop
 * event on the same channel. The reader sits in a static field shared with the inner polling task.
 * Open, close, start and stop lock on the module instance, but the polling task uses the reader
 * without that lock.
 */
package com.talvebex.idcard;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.IDCardReaderFactory;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HHWIDCardController extends UniModule {

    public final String TAG = HHWIDCardController.class.getSimpleName();
    /**
     * Volatile so that polling threads see a change made by setDebuggable on another thread.
     */
    public volatile boolean mDebugFlag = false;
    /**
     * Elapsed-realtime stamps taken at start and stop; for example, a start at 120000 and a stop
     * at 125000 log custime 5000.
     */
    public long enterTime, outTime; // 盤點時長
    public final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    /**
     * Replaced by a new executor on every start and shut down on stop.
     */
    public ScheduledExecutorService mScheduledExecutorService;
    private SoundPoolMgr mSoundPoolMgr;

    /**
     * The caller's tag goes into the message, and the class name is the real log tag. Error level
     * keeps the output visible while debugging is on.
     */
    public void log(String tag, String msg) {
        if (mDebugFlag) {
            Log.e(TAG, tag + ", " + msg);
        }
    }

    @UniJSMethod(uiThread = false)
    public void setDebuggable(boolean enable, UniJSCallback callback) {
        mDebugFlag = enable;
        callback.invoke(true);
    }

    /**
     * Static, so it is shared with the polling task and across module instances. It stays null
     * until startIDCardReader succeeds, and both inventory methods check that.
     */
    static IDCardReader mIdCardReader;

    /**
     * 身份證閱讀器初始化
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void startIDCardReader(UniJSCallback callback) {
        synchronized (this) {
            try {
                LogHelper.setLevel(7);

                // These keys give the factory the serial device path and baud rate; a capacity of
                // 2 fits the two entries.
                Map<String, Object> idrparams = new HashMap<>(2);
                idrparams.put("param.key.serialname", "/dev/ttyMT1");
                idrparams.put("param.key.baudrate", 115200);
                // If creation throws, the catch reports false and the previous reader value stays
                // in place.
                mIdCardReader = IDCardReaderFactory.createIDCardReader(mUniSDKInstance.getContext(), TransportType.SERIALPORT, idrparams);

                // Needed later by voiceTips when a card read asks for a beep.
                mSoundPoolMgr = SoundPoolMgr.getInstance(mUniSDKInstance.getContext());
                callback.invoke(true);
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke(false);
            }
        }
    }

    /**
     * opens the device
     *
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void openIDCardReader(UniJSCallback callback) {
        synchronized (this) {
            try {
                // If startIDCardReader never ran, the null reader throws here and the callback
                // gets false.
                mIdCardReader.open(0);
                callback.invoke(true);
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke(false);
            }
        }
    }

    /**
     * close the device
     *
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void closeIDCardReader(UniJSCallback callback) {
        synchronized (this) {
            try {
                mIdCardReader.close(0);
                callback.invoke(true);
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke(false);
            }
        }
    }

    /**
     * Guards against a second polling loop; start sets it and stop clears it, both under the
     * instance lock.
     */
    private volatile boolean inventoryFlag = false;

    /**
     * 閱讀器開始讀取
     *
     * @param needFP   needFP
     * @param delayMillis countdown length in milliseconds after which inventory stops; no timer if &lt;= 0
     * @param playsound  need to play beep sound
     */
    @UniJSMethod(uiThread = false)
    public void startInventory(boolean needFP, int delayMillis, boolean playsound) { // 開始盤點閱讀器
        synchronized (this) {
            // A call while polling is already running is ignored, so at most one executor and one
            // timer exist at a time.
            if (null == mIdCardReader || inventoryFlag) {
                log("startInventory", "mManager is null");
                return;
            }
            log("startInventory", "start");

            inventoryFlag = true;
            // A new executor is built on each start because the last one was shut down and would
            // reject tasks. With a fixed delay, the next scan starts 1 ms after the previous one
            // ends, so scans never overlap despite the 10 threads.
            mScheduledExecutorService = new ScheduledThreadPoolExecutor(10, threadFactory); // 创建一个线程池，有10个核心线程用于执行任务
            enterTime = SystemClock.elapsedRealtime();
            // create a timer.
            mScheduledExecutorService.scheduleWithFixedDelay(
                // 創建 InventoryRunnable() 內部類別 實例體
                new InventoryRunnable(needFP, playsound), // 類別是執行緒類(=>實作 Runnable 介面)
                0, // 第一次立即执行
                1, // 上一个任务执行结束后间隔多长时间执行
                TimeUnit.MILLISECONDS); // 间隔 1 毫秒时间单位

            // With zero or a negative value, polling runs until stopInventory is called.
            if (delayMillis <= 0) {
                log("startInventory", "no timer");
                return;
            }
            // create a countdownTimer; the value is used directly as milliseconds
            mCountDownTimer = new CountDownTimer(delayMillis, 1000) {
                // Ticks every 1000 ms, for logging only; with delayMillis 5000 it logs remaining
                // times of about 5000, 4000, 3000, 2000 and 1000 before onFinish.
                @Override
                public void onTick(long millisUntilFinished) {
                    log("countdown", "millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Cleared first so that stopInventory does not try to cancel the timer that is
                    // finishing.
                    mCountDownTimer = null;
                    log("countdown", "finish");
                    stopInventory();
                }
            }.start();
            log("startInventory", "end");
        }
    }

    /**
     * Set only when startInventory gets a positive delay; otherwise it stays null.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Stop inventory
     * 停止盤點閱讀器
     */
    @UniJSMethod(uiThread = false)
    public void stopInventory() {
        synchronized (this) {
            // Stopping when nothing runs does nothing, so a second stop sends no second event.
            if (null == mIdCardReader || !inventoryFlag) {
                log("stopInventory", "mManager is null");
                return;
            }
            log("stopInventory", "start");
            if (mScheduledExecutorService != null) {
                // A scan already running completes, but the executor schedules no further periodic
                // scan.
                mScheduledExecutorService.shutdown(); // rejects incoming tasks, 但會把先前提交的任務執行完
            }
            if (null != mCountDownTimer) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            inventoryFlag = false;
            outTime = SystemClock.elapsedRealtime();

            // uni.$on('uhf_tag_event', function(res) {}
            // 同app.vue的 uni.$emit
            Map<String, Object> data = new HashMap<>(1);
            // Listeners tell this stop event from a card event by its key, "inventory_event"
            // against "tag_info_list".
            data.put("inventory_event", "stopInventory");
            // Without a host instance, polling still stops, but no event is sent and no timing is
            // logged.
            if (null == mUniSDKInstance) {
                log("Inventory run", "mUniSDKInstance is not init");
                return;
            }
            // 呼叫全局事件，所有的监听的页面都会响应该回调。
            // 注意！全局事件回调不会占用普通事件监听的次数！
            mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", data);
            log("stopInventory", "custime: " + (outTime - enterTime));
            log("stopInventory", "end");
        }
    }

    /**
     * One scan pass: find, select, then read. Each failed step returns quietly, and the next pass
     * 1 ms later tries again.
     */
    public class InventoryRunnable implements Runnable {
        public final boolean mNeedFP;
        public final boolean mVoiceFlag;

        public InventoryRunnable(boolean needFP, boolean playsound) {
            this.mVoiceFlag = playsound;
            this.mNeedFP = needFP;
            log("Inventory run", "new InventoryRunnable");
        }

        @Override
        public void run() {
            try {
                // 尋找身份證，0是預設值
                boolean result = mIdCardReader.findCard(0); // 判断此模块是否发现ID卡号。
                if (!result) {
                    return;
                }
                // 连续选卡，如果成功后续可通过连续读卡接口读卡，或者可以直接调用单次读卡接口。此函数必需调用一次，如果弹出提示框未选择，按返回退出。在有些模块内部未选卡会返回false，有些模块内部不会，所以强制调用一次。
                result = mIdCardReader.selectCard(0);
                if (!result) {
                    return;
                }
                int nRet;
                if (!mNeedFP) {
                    // 连续读一卡多次，此接口第二个参数是是否读指纹
                    nRet = mIdCardReader.readCardEx(0, 0);
                } else {
                    // 连续读一卡多次，此接口第二个参数是是否读指纹
                    nRet = mIdCardReader.readCardEx(0, 1);
                }
                // Only return codes 1, 2 or 3 count as a read; any other code is dropped quietly.
                if (nRet == 1 || nRet == 2 || nRet == 3) {
                    IDCardInfo idCardInfo = mIdCardReader.getLastIDCardInfo();

                    // uni.$on('uhf_tag_event', function(res) {}
                    // 同app.vue的 uni.$emit
                    Map<String, Object> data = new HashMap<>(1);
                    // The whole card info object goes under this key, on the same event name the
                    // stop event uses.
                    data.put("tag_info_list", idCardInfo);
                    if (null == mUniSDKInstance) {
                        log("Inventory run", "mUniSDKInstance is not init");
                        return;
                    }
                    // 呼叫全局事件，所有的监听的页面都会响应该回调。
                    // 注意！全局事件回调不会占用普通事件监听的次数！
                    mUniSDKInstance.fireGlobalEventCallback("uhf_tag_event", data);
                    // Beeps only after the event has gone out, and only if startInventory asked
                    // for sound.
                    if (mVoiceFlag) voiceTips();
                }
            } catch (Exception e) {
                // Catching here matters: an exception thrown out of a periodic task would stop all
                // later scans.
                e.printStackTrace();
                Log.d("MainActivity", "Read card error = " + e.getMessage());
            }
        }
    }

    /**
     * Relies on startIDCardReader having set mSoundPoolMgr; key 1 is the only sound loaded.
     */
    private void voiceTips() {
        // 播放提示音
        mSoundPoolMgr.play(1);
    }
}
