/*
 * Runs HHWIDCardController the way a page would, under Robolectric, with a host and a callback
 * that both print. It turns debug on, then starts, opens, reads for two seconds and closes, and
 * finally prints how many beeps the sound pool's shadow recorded.
 */
package com.talvebex.idcard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the uni-app host's part for a page that reads cards for two seconds.
 * Run by "mvn -q test -Dtest=Example"; -Didcard.port=FILE names the port file (default the
 * stubs/ sample), -Didcard.needFP=true asks for fingerprints.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        // Writes the property back to its own value, or to the sample file when it is unset, so
        // that the stub factory reads its cards from that file.
        System.setProperty("idcard.port", System.getProperty("idcard.port", "stubs/sample-cards.txt"));
        HHWIDCardController module = new HHWIDCardController();
        module.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        UniJSCallback print = data -> System.out.println("callback: " + data);

        module.setDebuggable(true, print);
        module.startIDCardReader(print);
        module.openIDCardReader(print);
        // Boolean.getBoolean is true only when the system property idcard.needFP holds the string
        // true, in any case.
        module.startInventory(Boolean.getBoolean("idcard.needFP"), 2000, true);
        // The pool polls in real time while the main looper runs the 2000 ms timer.
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 100 ms add up to the 2000 ms delay, so the stop timer on the looper
            // falls due at the last step.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        module.closeIDCardReader(print);

        // Reflection reaches the private mSoundPool inside the module's private mSoundPoolMgr, and
        // the shadow's playedSounds holds one entry per play.
        Object pool = ReflectionHelpers.getField(ReflectionHelpers.getField(module, "mSoundPoolMgr"), "mSoundPool");
        List<?> beeps = ReflectionHelpers.getField(Shadow.extract(pool), "playedSounds");
        System.out.println("beeps: " + beeps.size());
    }
}
