/*
 * Covers the screens and dialogs around timing: calibration, the settings screen and its saved
 * preferences, the headset receiver, exit, the calculator, save and list dialogs, the rating
 * prompt, the about screen and XML export. Most tests launch MainActivity through AppTest with
 * permission granted; the about test builds AboutActivity alone. Dialogs are found through
 * Robolectric's latest-dialog shadows and answered by clicking their buttons, after which the main
 * looper is idled so their handlers run.
 */
package com.evtenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
    @Test
    public void calibrationStoresTheLoudestPeakLessTwo() throws Exception {
        Options.setTreshold(40);
        launch(true);
        click(R.id.btnCallibration);
        // Opening calibration drops the threshold to 5 before any sound is heard.
        assertEquals(5, Options.getTreshold());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(R.drawable.callibration, shadowOf(dialog).getIconId());
        // One loud read with peak 100 sets the threshold to 100 − 2 = 98.
        mic.shots = 1;
        waitFor(() -> mic.shots == 0);
        waitFor(() -> Options.getTreshold() == 98);
        dialog.cancel();
        idle();
        assertFalse(dialog.isShowing());
        // Cancelling reports the new threshold in a toast, padded as shown.
        assertEquals("Threshold set to       98.0", ShadowToast.getTextOfLatestToast());
        // Lets the beep play out, after which the processing thread ends and calibration has left
        // no shot in the list.
        beepEnds();
        Thread process = captureThread("processThread");
        waitFor(() -> !process.isAlive());
        assertEquals(0, ResultList.getInstance().getCount());
    }

    @Test
    public void settingsAreSavedAndUsedWhenTheMainScreenResumes() {
        Options.setTreshold(7);
        launch(true);
        click(R.id.btnSettings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The stored threshold of 7 shows on the seek bar and in its label on opening.
        assertEquals(7, ((SeekBar) settings.findViewById(R.id.SeekBarSens)).getProgress());
        assertEquals("       7.0\n", ((TextView) settings.findViewById(R.id.TextViewSeekValue)).getText().toString());
        SeekBar minimum = settings.findViewById(R.id.SeekBarRandStartMin);
        // The minimum random delay bar stays disabled while the random delay is 0 and is enabled
        // once it is raised.
        assertFalse(minimum.isEnabled());
        letGo(settings, R.id.SeekBarSens, 40);
        letGo(settings, R.id.SeekBarRS, 5);
        assertTrue(minimum.isEnabled());
        letGo(settings, R.id.SeekBarRandStartMin, 3);
        letGo(settings, R.id.SeekBarEcho, 25);
        ((Spinner) settings.findViewById(R.id.SpinnerMode)).setSelection(Options.MODE_PARTIME);
        idle();
        // Finishing the settings screen writes each value to the shared preferences under the keys
        // checked below.
        settings.finish();
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences(Options.PREFS_NAME, 0);
        assertEquals(40, saved.getInt("treshold", 0));
        assertEquals(5, saved.getInt("randomDelay", 0));
        assertEquals(3, saved.getInt("randomDelay_min", 0));
        assertEquals(25, saved.getInt("echoDelay", 0));
        assertEquals(Options.MODE_PARTIME, saved.getInt("mode", 0));
        // Pausing and resuming the main screen reloads the options, switching it to the par-time
        // layout.
        controller.pause().resume();
        idle();
        assertEquals("PAR", text(R.id.modeIndicator));
        assertEquals(View.VISIBLE, view(R.id.ParLinearLayout).getVisibility());
        letGo(settings, R.id.SeekBarRS, 0);
        assertFalse(minimum.isEnabled());
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, and the settings screen acts on
     * release, so this calls the listener as a finger lifting would.
     */
    private static void letGo(Activity screen, int id, int progress) {
        SeekBar bar = screen.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void pluggingAHeadsetIsToldOnlyWhenPlugged() {
        launch(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        // A state of 0, unplugged, shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals("Headset plugged!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksThenReleasesMicrophoneWakeLockAndReceiver() {
        launch(true);
        click(R.id.BtnStart);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A running string holds a wake lock.
        assertTrue(wakeLock.isHeld());
        click(R.id.btnExit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the application ?", shadowOf(dialog).getMessage());
        // No keeps the app open; the back key then asks the same question.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the application ?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Yes finishes the activity, releases the wake lock and the recorder, and unregisters the
        // headset receiver.
        assertFalse(wakeLock.isHeld());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }

    @Test
    public void comingSoonButtonsShowTheirDialogsWithIcons() {
        launch(true);
        // Each row pairs a button with the icon its dialog must show; titles gives the expected
        // titles in the same order.
        int[][] buttons = {{R.id.btnCalculator, R.drawable.calculator}, {R.id.btnSave, R.drawable.database}, {R.id.btnList, R.drawable.list}};
        String[] titles = {"Hit factor calculator", "Save result", "Result list"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i][0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
            assertEquals(buttons[i][1], shadowOf(dialog).getIconId());
        }
    }

    @Test
    public void ratePromptComesFromTheThirdLaunchAfterThreeDays() {
        launch(true);
        AppRater.app_launched(activity);
        AppRater.app_launched(activity);
        // Two more launches, with the first launch just stored, show no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        long first = prefs.getLong("date_firstlaunch", 0);
        // Moves the first launch back 3 days, 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, so the
        // next launch prompts.
        prefs.edit().putLong("date_firstlaunch", first - 3L * 24 * 60 * 60 * 1000).commit();
        AppRater.app_launched(activity);
        clickRateButton("Remind me later");
        // Remind me later lets the prompt come back on the next launch.
        AppRater.app_launched(activity);
        clickRateButton("Rate IPSC Shot Timer");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens the store page for this package.
        assertEquals("market://details?id=com.evtenex", store.getDataString());
        AppRater.app_launched(activity);
        clickRateButton("No, thanks");
        Dialog last = ShadowDialog.getLatestDialog();
        AppRater.app_launched(activity);
        // After No, thanks no further prompt appears, so the latest dialog is unchanged.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    private static void clickRateButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // Finds the button by searching the dialog's view tree for its text.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutScreenShowsItsLayoutAndReturnsOk() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The content frame holds one child, the inflated layout.
        assertEquals(1, ((ViewGroup) about.findViewById(android.R.id.content)).getChildCount());
        about.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }

    @Test
    public void xmlSaveWritesEachShotAndAsksBeforeOverwriting() throws Exception {
        launch(true);
        ResultList list = ResultList.getInstance();
        list.eventTreshold(1000);
        list.eventTreshold(1500);
        new XMLSave(activity, "match", list).save();
        assertEquals("Saved on SD card to match.xml file", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStorageDirectory(), "ShotTimer/match.xml");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("<match>"));
        // Times and splits are written in seconds: 1000 and 1500 become 1.0 and 1.5, with split
        // 0.5.
        assertTrue(saved.contains("<shot number=\"1\" time=\"1.0\" split=\"0.0\" />"));
        assertTrue(saved.contains("<shot number=\"2\" time=\"1.5\" split=\"0.5\" />"));
        list.eventTreshold(2000);
        new XMLSave(activity, "match", list).save();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File already exists. Do you want to rewrite it?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Refusing to overwrite leaves the file holding only the first two shots.
        assertEquals(saved, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
