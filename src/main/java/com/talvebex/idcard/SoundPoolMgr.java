/*
 * Plays one short beep for card reads through an audio pool with a single stream. getInstance
 * first finds the beep file: it prefers a barcodebeep.ogg packaged under any app folder in the
 * assets and falls back to a bundled raw resource. It then raises media volume to the maximum and
 * returns the one shared instance, whose constructor loads that file under key 1. play maps a key
 * to its pool id and plays that sound once at full volume.
 */
package com.talvebex.idcard;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import com.albetia.mylibrary.R;

import java.io.File;
import java.io.IOException;

/**
 * 播放声音
 * Soundpool是一个小型的音频管理类，可以实现把多个音频文件加载到内存中, 并且提供了重复播放和停止播放的实现方法.
 */
public class SoundPoolMgr {
    /**
     * The constructor's load() reads this field. Only the first getInstance call opens the beep;
     * later calls keep it and open no other.
     */
    private static AssetFileDescriptor sFd; // sound file
    /**
     * Built with media-stream attributes, so the volume that getInstance raises applies to the
     * beep.
     */
    private final SoundPool mSoundPool; //声音池
    private final SparseIntArray mSoundArray = new SparseIntArray(); //记录声音ID及文件

    private SoundPoolMgr() {
        SoundPool.Builder builder = new SoundPool.Builder();
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(audioAttributesBuilder.build());
        // At most one beep sounds at a time.
        builder.setMaxStreams(1); // 來設定允許同時播放的串流的最大數量
        mSoundPool = builder.build();
        // Needs sFd already set; getInstance ensures that before it touches the holder.
        load();
    }

    /**
     * The holder class initializes on the first read of its field in getInstance, so the instance
     * is built once, lazily, under the JVM's class-initialization lock.
     */
    private static class SoundPoolMgrHolder {
        private final static SoundPoolMgr S_SOUND_POOL_MGR = new SoundPoolMgr();
    }

    private static AssetFileDescriptor getVoiceFd(final Context context) {
        AssetManager assetManager = context.getAssets();
        String[] appsList = new String[0];
        try {
            // If listing fails, the empty array skips the loop and the raw resource is used.
            appsList = assetManager.list("apps/");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String currentUniAppId : appsList) {
            String voice = "apps/" + currentUniAppId + "/www/static/audio/barcodebeep.ogg";
            AssetFileDescriptor assetFileDescriptor;
            try {
                // openFd throws for a missing file, and the catch moves on to the next folder;
                // with folders A and B where only B has the beep, B's file is used.
                assetFileDescriptor = assetManager.openFd(voice);
                Log.e("HHWUHFController", "getVoicePath assetFileDescriptor: " + assetFileDescriptor);
                if (null != assetFileDescriptor) {
                    return assetFileDescriptor;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 找不到時使用內建的 raw 資源
        return context.getResources().openRawResourceFd(R.raw.barcodebeep);
    }

    private static String getVoicePath(final Context context) {
        String appsPath = context.getApplicationContext().getExternalCacheDir().getAbsolutePath();
        appsPath = appsPath.substring(0, appsPath.lastIndexOf("/") + 1);
        appsPath += "apps/";

        String[] appsList = new File(appsPath).list();

        if (null == appsList) {
            return null;
        }

        for (String currentUniAppId : appsList) {
            String voice = appsPath + currentUniAppId + "/www/static/audio/barcodebeep.ogg";
            if (new File(voice).exists()) {
                return voice;
            }
        }

        return null;
    }

    public static SoundPoolMgr getInstance(final Context context) {
        // Only the first call resolves the file; contexts passed in later do not change it.
        if (null == sFd) {
            sFd = getVoiceFd(context);
        }
        Log.i("HHWUHFController", "getInstance sFd: " + sFd);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio manager the volume stays as it is, but the instance is still returned.
        if (audioManager == null) {
            Log.e("Alex,SoundPoolMgr",
                    "initialize SoundPoolMgr fail with get AudioManager returns null");
        } else {
            // 使用媒體音量來控制音頻播放時的音量
            int music_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int music_cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Every call sets media volume to its maximum, for example from 7 of 15 up to 15, with
            // a flag that removes the system's own feedback sound and vibration.
            Log.e("Alex,SoundPoolMgr", "music_max:" + music_max + ", cur:" + music_cur);
            // 參數：STREAM_MUSIC=媒體音量來控制音頻播放時的音量
            // 參數：設置音量
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    music_max,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        return SoundPoolMgrHolder.S_SOUND_POOL_MGR;
    }

    /**
     * Key 1 maps to the pool id that load returns for sFd.
     */
    private void load() {
        // 相對於音效池，設置ID和相對應的音效
        // priority：播放的优先级，目前未使用。
        mSoundArray.put(1, mSoundPool.load(sFd, 1));
    }

    // 播放指定 soundID的音效
    public void play(int sound) {
        // A key that was never loaded maps to 0, which is SparseIntArray's default.
        mSoundPool.play(
                // sound 放出來的樂曲聲音 id 藉由 array 取得
                mSoundArray.get(sound),
                // 左 聲道 控制：有效角度為0.0到1.0。 （由於您幾乎不在Android設備上播放立體聲，因此您會將其設置為浮動標量到音頻音量，即與之相同）
                1,
                // 右 聲道 控制：有效角度為0.0到1.0。 （由於您幾乎不在Android設備上播放立體聲，因此您會將其設置為浮動標量到音頻音量，即與之相同）
                1,
                // 優先順序：優先順序=較高，優先順序= 0=較低
                0,
                // 循環：是否迴圈 (對於無限循環，使用-1。值= 0表示不回圈，即僅播放一次。)
                0,
                // 播放的速度
                1.0f
        );
    }

    public void release() {
    }
}
