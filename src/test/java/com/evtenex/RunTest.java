package com.evtenex;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunTest extends AppTest {
    @Test
    public void comstockStringTimesEachShotUntilStop() {
        launch(true);
        click(R.id.BtnStart);
        assertEquals("READY", text(R.id.mainCounter));
        assertEquals("Stop", text(R.id.BtnStart));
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
        click(R.id.BtnStart);
        assertEquals("Start", text(R.id.BtnStart));
        mic.shots++;
        waitFor(() -> mic.shots == 0);
        assertEquals(3, list.getCount());
    }
}
