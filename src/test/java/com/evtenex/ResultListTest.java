/*
 * Feeds ResultList threshold events straight from the test and records, through the listener it
 * implements, each added time, each removed index and each max-shots signal. freshList clears the
 * singleton first so each test starts empty.
 */
package com.evtenex;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultListTest implements INewRecordListener {
    private final List<Double> added = new ArrayList<>();
    private final List<Integer> removed = new ArrayList<>();
    private int maxShotsReached;
    private ResultList list;

    @Before
    public void freshList() throws Exception {
        AppTest.setStatic(ResultList.class, "instance", null);
        Options.setContext(RuntimeEnvironment.getApplication());
        list = ResultList.getInstance();
        list.registerNewRecordListener(this);
    }

    @Override
    public void eventNewRecord(ShotEvent shot) {
        added.add(shot.getTime());
    }

    @Override
    public void eventRemove(int index) {
        removed.add(index);
    }

    @Override
    public void eventMaxShotsReached() {
        maxShotsReached++;
    }

    @Test
    public void soundWithinTheEchoDelayIsDroppedAndSplitIsTheGapToTheLastShot() {
        Options.setEchoDelay(15);
        list.eventTreshold(1000);
        list.eventTreshold(1100);
        // With an echo delay of 15, the event at 1100 comes too soon after 1000 and is dropped,
        // while 1400 is kept with split 1.4 − 1.0 = 0.4.
        list.eventTreshold(1400);
        assertEquals(2, list.getCount());
        assertEquals(0.0, list.getShot(0).getSplit(), 1e-9);
        assertEquals(0.4, list.getShot(1).getSplit(), 1e-9);
        assertEquals(2, added.size());
    }

    @Test
    public void removingAShotRecomputesTheNextSplit() {
        list.eventTreshold(1000);
        list.eventTreshold(1500);
        list.eventTreshold(2500);
        list.eventTreshold(3000);
        list.removeShot(1);
        // Removing 1.5 leaves 2.5 after 1.0, so its split becomes 2.5 − 1.0 = 1.5; removing the
        // first then zeros the new first split.
        assertEquals(1.5, list.getShot(1).getSplit(), 1e-9);
        list.removeShot(0);
        assertEquals(0.0, list.getShot(0).getSplit(), 1e-9);
        list.removeShot(1);
        assertEquals(1, list.getCount());
        assertEquals(List.of(1, 0, 1), removed);
    }

    @Test
    public void virginiaStopsAtTheLastShotAndAddsNothingAfterIt() {
        Options.setMode(Options.MODE_VIRGINIA);
        list.setMaxShots(2);
        list.eventTreshold(1000);
        assertEquals(0, maxShotsReached);
        list.eventTreshold(2000);
        assertEquals(1, maxShotsReached);
        list.eventTreshold(3000);
        assertEquals(2, list.getCount());
        // The third event is not added but reports max shots again.
        assertEquals(2, maxShotsReached);
    }
}
