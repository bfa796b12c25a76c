/*
 * Tests HHWIDCardController against the stub reader and host. setUp writes a three-line port file
 * and points idcard.port at it; the file holds two readable cards around a line with code 7. It
 * also installs a host that keeps only uhf_tag_event maps. Each test drives the module through
 * start, open, inventory and close, then checks the callback answers, the recorded events, the
 * static mIdCardReader and the beeps counted through Robolectric's SoundPool shadow. Card reads
 * arrive from the module's executor thread, so awaitEvents polls in real time, while the delayed
 * stop waits on the main looper, which tests advance by hand.
 */
package com.talvebex.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;

import com.albetia.mylibrary.R;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The module as uni-app joins it: the host stand-in records the global events, and the reader
 * stand-in reads a port file with two cards and a failed read between them.
 */
@RunWith(RobolectricTestRunner.class)
public class HHWIDCardControllerTest {
    /**
     * The exact params map the module fires when inventory stops; Map.of equality compares
     * entries, so any extra key fails the match.
     */
    private static final Map<String, Object> STOP_EVENT = Map.of("inventory_event", "stopInventory");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the executor thread adds events while the test thread reads their
     * size.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final HHWIDCardController module = new HHWIDCardController();
    /**
     * Taken after start and open, so that only beeps played during inventory are counted.
     */
    private int beepsBefore;

    @Before
    public void setUp() throws Exception {
        // The reader is static and shared across module instances and tests, so a reader left from
        // an earlier test would otherwise carry over.
        HHWIDCardController.mIdCardReader = null;
        File port = tmp.newFile();
        // Traced through the stub: the first line reads with code 1 and gives Li Lei with fp1. The
        // second line's code 7 is outside 1 to 3, so it makes no new card info and no event, and
        // it leaves the reader. The third line gives Han Meimei with fp2.
        Files.writeString(port.toPath(), "1,Li Lei,110101199003071234,fp1\n7,Bad Read,000\n2,Han Meimei,440305198512120028,fp2\n");
        System.setProperty("idcard.port", port.getPath());
        module.mUniSDKInstance = new AbsSDKInstance(context) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                if (eventName.equals("uhf_tag_event")) {
                    events.add(params);
                }
            }
        };
    }

    @After
    public void tearDown() {
        // Stops any executor still polling after each test; stopInventorySendsTheStopEventOnce
        // shows that a repeat call fires no second event.
        module.stopInventory();
        // Cleared so that Example, if it runs later in the same JVM, falls back to its sample file
        // instead of a deleted temporary file.
        System.clearProperty("idcard.port");
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Waits at most 500 × 10 ms = 5 s and stops early once enough events have arrived; the
        // assertion also fails if too many arrived.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, events.size());
    }

    private IDCardInfo card(int index) {
        // The module puts the IDCardInfo object itself under tag_info_list.
        return (IDCardInfo) events.get(index).get("tag_info_list");
    }

    private static int beeps(Object soundPoolMgr) {
        // mSoundPool is private, so reflection fetches it; the Robolectric shadow's playedSounds
        // list grows by one on each play.
        Object pool = ReflectionHelpers.getField(soundPoolMgr, "mSoundPool");
        return ReflectionHelpers.<List<?>>getField(Shadow.extract(pool), "playedSounds").size();
    }

    /** Starts and opens the reader, then inventory, as a page does; beeps are counted from here. */
    private void startReading(boolean needFP, int delayMillis, boolean playsound) {
        module.startIDCardReader(results::add);
        module.openIDCardReader(results::add);
        beepsBefore = beeps(ReflectionHelpers.getField(module, "mSoundPoolMgr"));
        module.startInventory(needFP, delayMillis, playsound);
    }

    private int beepsSinceStart() {
        return beeps(ReflectionHelpers.getField(module, "mSoundPoolMgr")) - beepsBefore;
    }

    @Test
    public void setDebuggableTurnsTheLogOnAndOff() {
        // Without a started reader, startInventory must log nothing while debug is off and exactly
        // one line once it is on; both setDebuggable calls answer true.
        module.setDebuggable(false, results::add);
        module.startInventory(false, 0, false);
        assertTrue(ShadowLog.getLogsForTag(module.TAG).isEmpty());
        module.setDebuggable(true, results::add);
        module.startInventory(false, 0, false);
        assertEquals(1, ShadowLog.getLogsForTag(module.TAG).size());
        assertEquals(List.of(true, true), results);
    }

    @Test
    public void startIDCardReaderMakesTheReaderAndSetsTheVolume() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The volume starts at 0, so the next assertion passes only if startIDCardReader raised
        // the music stream to its maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        module.startIDCardReader(results::add);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HHWIDCardController.mIdCardReader.open(0);
        assertTrue(HHWIDCardController.mIdCardReader.findCard(0));

        // A module with no host instance answers false, and so does one whose context throws
        // SecurityException from getSystemService, which gives true, false, false.
        new HHWIDCardController().startIDCardReader(results::add); // no host instance
        module.mUniSDKInstance = new AbsSDKInstance(new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) { // as with Do Not Disturb on
                throw new SecurityException("Not allowed to change Do Not Disturb state");
            }
        });
        module.startIDCardReader(results::add);
        assertEquals(List.of(true, false, false), results);
    }

    @Test
    public void openIDCardReaderAnswersWhetherThePortOpens() {
        // Opening before any start answers false, because setUp cleared the reader; after start it
        // answers true.
        module.openIDCardReader(results::add);
        module.startIDCardReader(results::add);
        module.openIDCardReader(results::add);
        System.setProperty("idcard.port", new File(tmp.getRoot(), "missing").getPath());
        module.startIDCardReader(results::add);
        // start still answers true with a path to a nonexistent file, because the stub factory
        // only stores the path; open then answers false once FileReader fails.
        module.openIDCardReader(results::add);
        assertEquals(List.of(false, true, true, true, false), results);
    }

    @Test
    public void closeIDCardReaderStopsTheReading() throws Exception {
        // Closing before start answers false; after start and open it answers true.
        module.closeIDCardReader(results::add);
        module.startIDCardReader(results::add);
        module.openIDCardReader(results::add);
        module.closeIDCardReader(results::add);
        assertEquals(List.of(false, true, true, true), results);
        // Inventory after close must fire nothing within 200 ms of real time, because the closed
        // stub reader finds no card.
        module.startInventory(false, 0, false);
        Thread.sleep(200);
        assertTrue(events.isEmpty());
    }

    @Test
    public void startInventorySendsEachCardWithItsFingerprintAndBeep() throws Exception {
        startReading(true, 0, true);
        ScheduledExecutorService pool = module.mScheduledExecutorService;
        // A second startInventory while polling keeps the same executor, and the assertions below
        // expect the first call's fingerprint and beep settings to hold for both cards.
        module.startInventory(false, 0, false);
        assertSame(pool, module.mScheduledExecutorService);
        awaitEvents(2);
        module.stopInventory();
        // Two card events plus the stop event; the code 7 line yields none.
        assertEquals(3, events.size());
        assertEquals("Li Lei", card(0).getName());
        assertEquals("110101199003071234", card(0).getId());
        assertEquals("fp1", card(0).getFpdata());
        assertEquals("Han Meimei", card(1).getName());
        assertEquals("fp2", card(1).getFpdata());
        // One beep per card read, none for the code 7 line.
        assertEquals(2, beepsSinceStart());
    }

    @Test
    public void startInventoryWithADelayStopsByItselfWithoutFingerprintOrBeep() throws Exception {
        startReading(false, 500, false);
        awaitEvents(2);
        // With needFP false the stub is not read in mode 1, so the fingerprint is null.
        assertNull(card(0).getFpdata());
        // Looper time moves only through idleFor here, so the 500 ms stop timer has not fired
        // during awaitEvents and fires exactly at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(STOP_EVENT, events.get(2));
        assertTrue(module.mScheduledExecutorService.isShutdown());
        assertEquals(0, beepsSinceStart());
    }

    @Test
    public void stopInventorySendsTheStopEventOnce() {
        module.startIDCardReader(results::add);
        // The reader is started but never opened, so no card is found and the only event is the
        // stop; the second stopInventory adds nothing.
        module.startInventory(false, 0, false);
        module.stopInventory();
        module.stopInventory();
        assertEquals(List.of(STOP_EVENT), events);
        assertTrue(module.mScheduledExecutorService.isShutdown());
    }

    @Test
    public void soundPoolMgrLoadsTheLibraryBeepAndPlaysIt() {
        SoundPoolMgr beep = SoundPoolMgr.getInstance(context);
        // Counts this process's open descriptors through /proc/self/fd, which exists on Linux. Ten
        // more getInstance calls must each return the same instance and together add fewer than
        // five descriptors.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            assertSame(beep, SoundPoolMgr.getInstance(context));
        }
        assertTrue(new File("/proc/self/fd").list().length - openFiles < 5);
        // The sFd the manager loaded must cover the same bytes of the library's barcodebeep
        // resource, compared by start offset and length.
        AssetFileDescriptor own = context.getResources().openRawResourceFd(R.raw.barcodebeep);
        AssetFileDescriptor loaded = ReflectionHelpers.getStaticField(SoundPoolMgr.class, "sFd");
        assertEquals(own.getStartOffset(), loaded.getStartOffset());
        assertEquals(own.getLength(), loaded.getLength());
        int before = beeps(beep);
        beep.play(1);
        assertEquals(1, beeps(beep) - before);
    }
}
