/*
 * Launches MainActivity under Robolectric as Android runs it around the permission dialog, and
 * feeds it a scripted microphone through ShadowAudioRecord. Each test has resetApp clear the
 * static ResultList and permission flag, then calls launch; click, startString and shoot drive the
 * screen, while waitFor keeps running the main looper so work posted from the capture threads
 * reaches the views. The Microphone is shared state: the test thread raises shots, error or most,
 * and the recording thread reads them on every read.
 */
package com.evtenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does around its permission dialog, with a scripted microphone. */
abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
    static final int BEEP_MS = 300;
    final Microphone mic = new Microphone();
    /**
     * Set on whichever thread builds the AudioRecord, so volatile lets the test thread see it.
     */
    volatile AudioRecord record;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetApp() throws Exception {
        // Statics outlive a test, so without these resets a list or a granted permission from an
        // earlier test would carry into the next.
        setStatic(ResultList.class, "instance", null);
        setStatic(MainActivity.class, "permissionToRecordAccepted", false);
        // Every beep reports BEEP_MS of playing time, which beepEnds relies on to let it finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(BEEP_MS, 0));
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return mic;
        });
        Options.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void finishApp() {
        if (activity != null && !activity.isFinishing()) activity.finish();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    MainActivity launch(boolean grant) {
        // setup() takes the activity through create, start and resume, as an app opening does
        // before its dialog appears.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (grant) shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The permission dialog pauses the activity; the result arrives while paused, and an
        // activity that a refusal has finished must not be resumed.
        controller.pause();
        activity.onRequestPermissionsResult(200, PERMISSIONS, new int[]{result, result});
        if (!activity.isFinishing()) controller.resume();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the start or end beep play to its end. */
    static void beepEnds() {
        // 50 ms past BEEP_MS so the beep's completion is surely due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BEEP_MS + 50));
    }

    /**
     * Polls for up to 15 s, running the main looper before each 10 ms sleep, since results from
     * the capture threads reach the list and views only through posts to it; a timeout fails the
     * test.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle lets work posted just as the condition came true reach the views.
        idle();
    }

    /** A thread of the running SoundCapture: "recordThread" or "processThread". */
    Thread captureThread(String name) throws Exception {
        Field soundCapture = MainActivity.class.getDeclaredField("soundCapture");
        soundCapture.setAccessible(true);
        Field thread = SoundCapture.class.getDeclaredField(name);
        thread.setAccessible(true);
        return (Thread) thread.get(soundCapture.get(activity));
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Clicks Start and lets the start beep end, so capture begins. */
    void startString() {
        click(R.id.BtnStart);
        beepEnds();
    }

    /** One shot heard by the microphone, waited for until the list holds it. */
    void shoot() {
        int before = ResultList.getInstance().getCount();
        mic.shots++;
        // Waiting on the list rather than on shots makes the shot's processing finish before the
        // test reads the screen.
        waitFor(() -> ResultList.getInstance().getCount() > before);
    }

    /**
     * Real-time reads of silence, with a loud read for each shot asked for and a pause after it;
     * a read gives at most {@code most} samples, or the {@code error} code once one is set.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * 12800 is 100 × 128, a peak of 100 on the threshold scale used by
         * FrameProcessorTest.frame.
         */
        static final short LOUD = 12800;
        volatile int shots;
        volatile int error;
        int most = Integer.MAX_VALUE;
        /**
         * Silent reads after each loud one, so that consecutive shots come apart.
         */
        int gap = 4;
        int quiet;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            size = Math.min(size, most);
            try {
                // Sleeps size / 8 ms to pace reads like a live device: a read of 800 samples takes
                // 100 ms. An interrupt, as when capture stops, ends the read with an error code.
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            // Checked after the sleep, so once error is set every later read returns it at the
            // same pace.
            if (error != 0) return error;
            Arrays.fill(data, offset, offset + size, (short) 0);
            if (quiet > 0) {
                quiet--;
            } else if (shots > 0) {
                for (int i = offset + 1; i < offset + size; i += 2) data[i] = LOUD;
                shots--;
                // With gap 0 every read is loud while shots last.
                quiet = gap;
            }
            return size;
        }
    }
}
