package com.evtenex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * Two-thread pipeline: the record thread fills frames from the microphone and queues them, and the
 * process thread feeds them to FrameProcessor; pQueue is the hand-off between them.
 */
public class SoundCapture {
	private boolean calibration;
	Alarm alarm = null;

	FrameProcessor frameProcessor;

	private AudioRecord record;
	private AutomaticGainControl agc;
	private Thread recordThread = null;
	private Thread processThread = null;
	private volatile LinkedList<short[]> pQueue = new LinkedList<short[]>();

	private volatile boolean stopFlag = true;
	private volatile boolean recStopFlag = false;
	private volatile boolean procWaiting = false;
	private volatile int counter = 0;

	public ITresholdListener listener;
	public IMaxTimeListener maxTimeListener;

	final Runnable tRec = new Runnable() {
		public void run() {
			// If the recorder is missing or not initialized, the thread exits at once and never reads.
			if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
				short[] frameBuffer = new short[AudioOptions.getBuffer_size()];
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				Log.i("RecThread:", " Started");
				if (recordThread != null) {
					while (!recStopFlag) {
						// captured shorts
						int r = 0;
						boolean exitFlag = false;
						while (r < frameBuffer.length) {
							// The inner loop fills the buffer in several reads, because read may
							// return fewer shorts than requested.
							int shortsRead = record.read(frameBuffer, r, frameBuffer.length - r);
							switch (shortsRead) {
								case AudioRecord.ERROR_INVALID_OPERATION:
									Log.e("Android recorder:", "Invalid operation!");
									exitFlag = true;
									break;
								case AudioRecord.ERROR_BAD_VALUE:
									Log.e("Android recorder:","Bad value!)");
									exitFlag = true;
									break;
								default:
									// Any other negative code is an error too, such as a dead recorder.
									exitFlag = shortsRead < 0;
							}
							if (exitFlag) {
								break;
							}
							r += shortsRead;
							// Full frames are queued only while processing runs, that is, after
							// start() and before pause(). Reading goes on either way, which keeps
							// the recorder drained.
							if (!stopFlag && r == frameBuffer.length) {
								synchronized (pQueue) {
									// Each queued frame is a copy, as the next read refills the buffer.
									pQueue.add(frameBuffer.clone());
									counter++;
								}
								// Wakes the process thread only when it has announced that it is
								// waiting, to avoid a notify on every frame.
								if (procWaiting) {
									synchronized (processThread) {
										processThread.notify();
										procWaiting = false;
									}
								}
							}
						}
						// A failed read ends the thread, as reading again would fail the same way.
						if (exitFlag) {
							break;
						}
					}
				}
			} else {
				Log.e("Android recorder:", "Can't start recording! Audio not initialized!");
			}
		}
	};

	private double maxTime = 0;

	final Runnable tProc = new Runnable() {
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			frameProcessor = new FrameProcessor();
			if (calibration)
				frameProcessor.setCalibration(calibration);
			frameProcessor.setMaxTime(maxTime);
			frameProcessor.registerIMaxTimeListener(maxTimeListener);
			frameProcessor.registerTresholdListener(listener);
			if (processThread != null) {
				while (!stopFlag) {
					if (!pQueue.isEmpty()) {
						synchronized (pQueue) {
							for (int i = 0; i < pQueue.size(); i++) {
								// The second argument gives the frame number, counted back from
								// the total read so far by the number of frames still queued.
								frameProcessor.process(pQueue.removeFirst(), counter - pQueue.size());
							}
						}
					} else {
						synchronized (processThread) {
							try {
								procWaiting = true;
								// Stays blocked until the record thread queues a frame and
								// notifies, or pause() stops processing.
								if (!stopFlag) processThread.wait();
							} catch (InterruptedException e) {
								Log.e("process Thread", e.toString());
							}
						}
					}
				}
			}
		}
	};

	public SoundCapture(Context context) {
		// Detect minimum buffer size
		int baseBufferSize = AudioRecord.getMinBufferSize(AudioOptions.getSampleRate(),
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The recorder buffer is five times the minimum, giving slack while the read thread is
		// busy.
		int recBufferSize = baseBufferSize * 5;

		// Initialize Audio Recorder.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioOptions.getSampleRate(),
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recBufferSize);

		} catch (Exception e) {
			Log.e("Android recorder:", "Can't initialize recorder!");
		}

		// Disable automatic gain control so it doesn't affect sensitivity
		if (record != null) {
			if (AutomaticGainControl.isAvailable()) {
				agc = AutomaticGainControl.create(record.getAudioSessionId());
				// Gain control is switched off so that the level compared against the threshold is
				// not adjusted by the device.
				if (agc != null) agc.setEnabled(false);
			}
		}

		try {
			// start recording
			if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
			} else {
				Log.e("Android recorder:", "Can't start recording!");
			}
		} catch (IllegalArgumentException e) {
			Log.e("Android recorder:", "Can't start recording!");
			Toast toast = Toast.makeText(context, "Sorry, can't start audio.", Toast.LENGTH_LONG);
			toast.show();
		}

		// Start the thread that reads audio frames.
		recordThread = new Thread(tRec, "RecordThread");
		recordThread.start();
	}

	// запускает процесс обработки сигналов.
	public void start(boolean calibration) {
		this.calibration = calibration;
		processThread = new Thread(tProc, "ProcessThread");
		stopFlag = false;
		counter = 0;
		processThread.start();
	}

	// останавливает процесс обработки сигналов.
	public void pause() {
		stopFlag = true;
		synchronized (pQueue) {
			pQueue.clear();
			counter = 0;
		}
		// Wakes a process thread that waits for a frame, so that it sees the stop and ends.
		if (processThread != null) {
			synchronized (processThread) {
				processThread.notify();
			}
		}
	}

	public void exit() {
		pause();
		recStopFlag = true;
		if (agc != null) agc.release();
		if (record == null) return;
		// stop() is called only while recording, and release() frees the recorder, so this object
		// cannot be used after exit().
		if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			record.stop();
		}
		record.release();
	}

	// задает максимальное время стрельбы.
	public void setMaxTime(double maxTime) {
		this.maxTime = maxTime;
	}

	/**
	 * Number of frames queued since the last start(); it returns to 0 on pause().
	 */
	public long getCurrentFrameNumber() {
		return counter;
	}
}
