/*
 * Checks what the main screen does once the permission dialog is answered: the start state when
 * granted, the app staying up when no recorder can be built, and the app closing on refusal.
 */
package com.evtenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.media.AudioRecord;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Test
    public void grantedShowsComstockModeWithLcdCountersAndBanner() {
        launch(true);
        // The first permission requested from the dialog is RECORD_AUDIO.
        assertEquals(PERMISSIONS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Comstock", text(R.id.modeIndicator));
        Typeface lcd = ((TextView) view(R.id.mainCounter)).getTypeface();
        assertNotNull(lcd);
        // The LCD face is a loaded typeface, not the default.
        assertNotEquals(Typeface.DEFAULT, lcd);
        assertTrue(view(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(shadows = LaunchTest.NoRecordingFormat.class)
    public void aRecorderThatCannotBeMadeLeavesTheAppRunning() {
        launch(true);
        assertEquals("Comstock", text(R.id.modeIndicator));
        // Starting and then stopping a string must still work with no usable recorder, ending on
        // the Start label.
        startString();
        click(R.id.BtnStart);
        assertEquals("Start", text(R.id.BtnStart));
        activity.finish();
    }

    /** A device with no recording format: the minimum buffer size is an error code. */
    @Implements(AudioRecord.class)
    public static class NoRecordingFormat {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    public void refusedClosesTheApp() {
        launch(false);
        assertTrue(activity.isFinishing());
    }
}
