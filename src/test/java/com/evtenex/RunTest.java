/*
 * Plays whole strings through MainActivity with the scripted microphone: each test launches with
 * permission, sets the mode or microphone behaviour, starts a string, fires shots and checks the
 * counters, the result table and how the string ends. Ends are checked by feeding one more shot
 * afterwards and confirming the list does not grow, and by waiting for the capture threads to die.
 */
package com.evtenex;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RunTest extends AppTest {
    @Test
    public void comstockStringTimesEachShotUntilStop() throws Exception {
        launch(true);
        click(R.id.BtnStart);
        assertEquals("READY", text(R.id.mainCounter));
        assertEquals("Stop", text(R.id.BtnStart));
        // Start vibrates for 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        beepEnds();
        shoot();
        shoot();
        shoot();
        ResultList list = ResultList.getInstance();
        assertEquals("3", text(R.id.shotCounter));
        assertEquals(String.valueOf(list.getShot(2).getTime()), text(R.id.mainCounter));
        assertEquals(String.valueOf(list.getShot(2).getSplit()), text(R.id.splitCounter));
        assertTrue(list.getShot(2).getSplit() > 0);
        assertEquals(3, ((ListView) view(R.id.resultListView)).getAdapter().getCount());
        // Taken while the string runs, so the same thread can be watched after Stop.
        Thread process = captureThread("processThread");
        click(R.id.BtnStart);
        assertEquals("Start", text(R.id.BtnStart));
        mic.shots++;
        // The extra shot is consumed by a read after Stop, yet the count stays 3.
        waitFor(() -> mic.shots == 0);
        assertEquals(3, list.getCount());
        waitFor(() -> !process.isAlive());
    }

    @Test
    public void firstFrameAfterTheBeepIsFrameOne() {
        // Every read is loud while shots last, with no silent gap.
        mic.gap = 0;
        mic.shots = Integer.MAX_VALUE;
        launch(true);
        startString();
        ResultList list = ResultList.getInstance();
        waitFor(() -> list.getCount() >= 2);
        assertEquals(0.08, list.getShot(0).getTime(), 1e-9);
        // The first loud frame after the beep is timed at 1 × 80 ms = 0.08 s; the next kept shot
        // is frame three at 0.24 s, so frame two does not appear.
        assertEquals(0.24, list.getShot(1).getTime(), 1e-9);
    }

    @Test
    public void virginiaStringEndsItselfAtTheSetShotCount() {
        Options.setMode(Options.MODE_VIRGINIA);
        launch(true);
        assertEquals("virginia", text(R.id.modeIndicator));
        click(R.id.BtnStart);
        assertEquals("Please set max. shots!", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(R.id.BtnStart));
        // A long press on plus jumps to 10, on minus to 0.
        view(R.id.BtnPlusVirg).performLongClick();
        assertEquals("10", text(R.id.parCounter));
        click(R.id.BtnMinusVirg);
        assertEquals("9", text(R.id.parCounter));
        view(R.id.BtnMinusVirg).performLongClick();
        assertEquals("0", text(R.id.parCounter));
        click(R.id.BtnPlusVirg);
        click(R.id.BtnResetVirg);
        assertEquals("0", text(R.id.parCounter));
        for (int i = 0; i < 3; i++) click(R.id.BtnPlusVirg);
        assertEquals("3", text(R.id.parCounter));
        startString();
        shoot();
        shoot();
        shoot();
        // After the third shot the string ends on its own, its button back to Start.
        waitFor(() -> text(R.id.BtnStart).equals("Start"));
        mic.shots++;
        waitFor(() -> mic.shots == 0);
        assertEquals(3, ResultList.getInstance().getCount());
        assertEquals(3, ((ListView) view(R.id.resultListView)).getAdapter().getCount());
    }

    @Test
    public void virginiaStringStoppedByHandStartsAgain() {
        Options.setMode(Options.MODE_VIRGINIA);
        launch(true);
        for (int i = 0; i < 3; i++) click(R.id.BtnPlusVirg);
        startString();
        shoot();
        click(R.id.BtnStart);
        assertEquals("Start", text(R.id.BtnStart));
        startString();
        shoot();
        // Restarting begins a fresh list, so only the second string's shot is there.
        assertEquals(1, ResultList.getInstance().getCount());
    }

    @Test
    public void parTimeStringEndsAtTheParTimeOrOnStop() {
        Options.setMode(Options.MODE_PARTIME);
        launch(true);
        assertEquals("PAR", text(R.id.modeIndicator));
        click(R.id.BtnStart);
        assertEquals("Please set max. time!", ShadowToast.getTextOfLatestToast());
        click(R.id.BtnPlusSec);
        click(R.id.BtnReset);
        assertEquals("0.0", text(R.id.parCounter));
        // These six presses take the par from 0.0 to 2.2.
        for (int id : new int[]{R.id.BtnPlusSec, R.id.BtnPlusSec, R.id.BtnPlusSec, R.id.BtnMinus, R.id.BtnPlus, R.id.BtnPlus}) click(id);
        assertEquals("2.2", text(R.id.parCounter));
        click(R.id.BtnMinusSec);
        assertEquals("2.1", text(R.id.parCounter));
        // The microphone hands over half a frame a read, so each frame takes two reads.
        mic.most = AudioOptions.getBuffer_size() / 2;
        long started = System.currentTimeMillis();
        startString();
        shoot();
        waitFor(() -> text(R.id.BtnStart).equals("Start"));
        // Reads sleep in real time, so a string that ends at the 2.1 s par takes at least 2000 ms
        // of wall time despite the shot.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertEquals(1, ResultList.getInstance().getCount());
        // Lets the end beep finish before the next string starts.
        beepEnds();
        startString();
        click(R.id.BtnStart);
        assertEquals("Start", text(R.id.BtnStart));
    }

    @Test
    public void randomStartBeepsAfterAWaitWithinTheRange() throws Exception {
        Options.setRandomDelay(2);
        Options.setRandomDelay_min(10);
        launch(true);
        long started = System.currentTimeMillis();
        click(R.id.BtnStart);
        // Clicking Start must return without waiting out the random delay.
        assertTrue(System.currentTimeMillis() - started < 900);
        assertEquals("READY", text(R.id.mainCounter));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        // 990 ms in, no capture thread exists yet; after a further 1360 ms the beep has played and
        // a shot is timed.
        assertNull(captureThread("processThread"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010 + BEEP_MS + 50));
        shoot();
    }

    @Test
    public void recorderErrorEndsTheRecordThread() throws Exception {
        launch(true);
        Thread recorder = captureThread("recordThread");
        assertTrue(recorder.isAlive());
        mic.error = AudioRecord.ERROR_DEAD_OBJECT;
        // A read returning the dead-object error must end the record thread.
        waitFor(() -> !recorder.isAlive());
    }

    @Test
    public void leftAndRightBrowseTheShots() {
        launch(true);
        startString();
        shoot();
        shoot();
        shoot();
        click(R.id.BtnLeft);
        assertEquals("2", text(R.id.shotCounter));
        assertEquals(String.valueOf(ResultList.getInstance().getShot(1).getTime()), text(R.id.mainCounter));
        click(R.id.BtnRight);
        assertEquals("3", text(R.id.shotCounter));
        click(R.id.BtnRight);
        // Right at the last shot stays there; a long press on Left jumps to the first, on Right to
        // the last.
        assertEquals("3", text(R.id.shotCounter));
        view(R.id.BtnLeft).performLongClick();
        idle();
        assertEquals("1", text(R.id.shotCounter));
        click(R.id.BtnLeft);
        assertEquals("1", text(R.id.shotCounter));
        view(R.id.BtnRight).performLongClick();
        idle();
        assertEquals("3", text(R.id.shotCounter));
    }

    @Test
    public void removingAShotRecomputesTheNextSplitAndRenumbers() {
        launch(true);
        startString();
        shoot();
        shoot();
        shoot();
        ResultList list = ResultList.getInstance();
        double first = list.getShot(0).getTime(), third = list.getShot(2).getTime();
        ListView table = view(R.id.resultListView);
        // Measuring and laying out the ListView makes it build its row views, so the second row's
        // remove button can be clicked.
        table.measure(0, 0);
        table.layout(0, 0, 480, 800);
        table.getChildAt(1).findViewById(R.id.btnRemove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to remove shot #2?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getCount());
        // The old third shot is now second, and its split is the gap back to the first.
        assertEquals(Utils.round(third - first), list.getShot(1).getSplit(), 1e-9);
        assertEquals(2, table.getAdapter().getCount());
        // A second layout rebuilds the rows after removal, so the number shown reflects the
        // renumbering.
        table.layout(0, 0, 480, 800);
        assertEquals("2", ((TextView) table.getChildAt(1).findViewById(R.id.listNumValue)).getText());
        assertEquals("2", text(R.id.shotCounter));
    }
}
