/*
 * Drives FrameProcessor directly with single-peak frames and checks the shot times, the par-time
 * signal and the calibrated threshold it reports to its two listeners, which record into shots and
 * maxTimeReached.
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
public class FrameProcessorTest {
    private final List<Integer> shots = new ArrayList<>();
    private int maxTimeReached;

    @Before
    public void defaults() {
        Options.setContext(RuntimeEnvironment.getApplication());
    }

    private FrameProcessor processor() {
        FrameProcessor processor = new FrameProcessor();
        processor.registerTresholdListener(shots::add);
        processor.registerIMaxTimeListener(() -> maxTimeReached++);
        return processor;
    }

    /** A frame of silence with one sample whose peak, on the threshold's scale of 256, is the given one. */
    private static short[] frame(int index, int peak) {
        short[] samples = new short[AudioOptions.getBuffer_size()];
        // Scaling by 128 puts a peak of 100 at sample value 12800.
        samples[index] = (short) (peak * 128);
        return samples;
    }

    @Test
    public void peakOverTheThresholdGivesItsTimeInMs() {
        FrameProcessor processor = processor();
        processor.process(frame(80, 5), 10);
        processor.process(frame(80, 6), 10);
        processor.process(frame(81, -6), 11);
        // Only two times are expected from three frames: the peak of 5 does not count while 6 and
        // -6 do. The times read as 80 ms a frame plus 10 ms for sample 80 or 81: 10 × 80 + 10 =
        // 810 and 11 × 80 + 10 = 890.
        assertEquals(List.of(10 * 80 + 10, 11 * 80 + 10), shots);
    }

    @Test
    public void firstSixFramesNeedTenTimesTheThreshold() {
        FrameProcessor processor = processor();
        processor.process(frame(0, 20), 5);
        assertTrue(shots.isEmpty());
        processor.process(frame(0, 51), 5);
        processor.process(frame(0, 20), 6);
        // A peak of 20 at frame 5 is not enough but 51 is; at frame 6 a peak of 20 suffices,
        // giving 5 × 80 = 400 and 6 × 80 = 480.
        assertEquals(List.of(400, 480), shots);
    }

    @Test
    public void parTimeEndsOnceTheFramesPassIt() {
        Options.setMode(Options.MODE_PARTIME);
        FrameProcessor processor = processor();
        processor.setMaxTime(1.0);
        // At 80 ms a frame, frame 12 gives 960 ms, under the 1.0 s par; frame 13 reaches 1040 ms
        // and ends it, and its loud peak adds no shot.
        processor.process(frame(0, 0), 12);
        assertEquals(0, maxTimeReached);
        processor.process(frame(0, 100), 13);
        assertEquals(1, maxTimeReached);
        assertTrue(shots.isEmpty());
    }

    @Test
    public void calibrationStoresTheLoudestPeakLessTwoOnceAPeakPassesFive() {
        Options.setTreshold(40);
        FrameProcessor processor = processor();
        processor.setCalibration(true);
        processor.process(frame(0, 4), 10);
        assertEquals(40, Options.getTreshold());
        processor.process(frame(0, 30), 11);
        processor.process(frame(0, 100), 12);
        processor.process(frame(0, 50), 13);
        // A peak of 4 leaves the stored 40 alone; once peaks pass five the loudest, 100, less two
        // is stored: 98.
        assertEquals(98, Options.getTreshold());
        assertTrue(shots.isEmpty());
    }
}
