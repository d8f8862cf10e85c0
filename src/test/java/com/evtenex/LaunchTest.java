package com.evtenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Test
    public void grantedShowsComstockModeWithLcdCountersAndBanner() {
        launch(true);
        assertEquals(PERMISSIONS[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Comstock", text(R.id.modeIndicator));
        Typeface lcd = ((TextView) view(R.id.mainCounter)).getTypeface();
        assertNotNull(lcd);
        assertNotEquals(Typeface.DEFAULT, lcd);
        assertTrue(view(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedClosesTheApp() {
        launch(false);
        assertTrue(activity.isFinishing());
    }
}
