/*
 * Scans each buffer of 16-bit samples for its loudest sample and, when that peak beats the
 * threshold, reports the shot time to the registered ITresholdListener. In MODE_PARTIME it first
 * checks elapsed time and, once maxTime is reached, notifies IMaxTimeListener and skips the
 * buffer. In calibration mode it reports no shots and instead lowers the stored threshold to just
 * under the loudest peak seen.
 */
package com.evtenex;

import android.util.Log;

class FrameProcessor 
{
	private final int PROC_FRAME = 160;		// Process every 20ms
	/**
	 * Read once at construction, so a threshold changed later in Options, including by
	 * calibration, affects only processors created afterwards.
	 */
	private final float th = Options.getTreshold();
	private final double b = 0.05;
	private double maxTh = 5;
	private boolean calibration = false;
	
	private float varVolt = (float) 0.29795;    // variance, smaller variance, 
	// the more obvious
	private float varProcess = (float) 0.005; //  Process variance
	private float Pc = (float) 0.0;
	private float G = (float) 0.0;
	private float P = (float) 1;
	private float Xp = (float) 0.0;
	private float Zp = (float) 0.0;
	private float Xe = (float) 0.0;


	public void setCalibration(boolean calibration) {
		this.calibration = calibration;
	}
	
	float filter(float value) {
	      Pc = P + varProcess;
	          G = Pc/(Pc + varVolt);    // kalman gain
	          P = (1-G)*Pc;
	          Xp = Xe;
	          Zp = Xp;
	          Xe = G*(value-Zp)+Xp;   // the Kalman correction value
	          return Xe;
	}

	public void process(short audioSamples[], int frameCounter) {
		float max = 0;
		float peak = 0;
		int index = 0;
		
		// frameCounter*frameCount*20/100 turns elapsed 20 ms frames into tenths of a second: with
		// frameCount 4 and frameCounter 50 it gives 40, which reaches a maxTime of 4.0.
		if(!calibration && Options.getMode() == Options.MODE_PARTIME &&
				AudioOptions.getFrameCount()*frameCounter*20/100 >= maxTime*10)
		{
			fireMaxTimeEvent();
			return;
		}
		
		// Each short is one sample, read on the threshold's scale, where full scale is 256.
		for( int i=0; i<audioSamples.length; i++ ) {
			int audioSample = audioSamples[i];
			float level = Math.abs(audioSample/128f);
			if( level > max ) max = level;
			// peak only changes when max grows, so index ends on the first sample with the largest
			// magnitude.
			if( peak < max ) {
				peak = max;
				index = i;
			}
		
		}
		
		// During the first 6 frames a peak must beat ten times the threshold, e.g. above 50 when
		// th is 5.
		if(!calibration & frameCounter < 6) {
			if( peak > th*10) {
				fireTresholdEvent(frameCounter, index);
			}
		}
		else {		
			if( !calibration && peak > th) {
				fireTresholdEvent(frameCounter, index);
			}
		}
		
		// Calibration for NOISE DETECTION
		if(calibration) {
			if(maxTh < peak) {
				maxTh = peak;
				Log.i("FP:","maxTh: " + maxTh);
				
				// The threshold is set 2 below the loudest calibration peak, truncated to an int;
				// because maxTh starts at 5, peaks of 5 or less change nothing.
				Options.setTreshold((int) (maxTh-2));
			}
		}
		
	}
	
	private float prep(short audioSamples[])
	{
		float peak = 0;
		float RMS = 0;
		float estimate = 0;
		float[] values = new float[audioSamples.length];
		
		for(int i=0; i<b; i++)
		{
			int audioSample = audioSamples[i];
					
			
			float level = Math.abs(audioSample/32768f);
			
			if( level > peak ) peak = level;
			
			//Extract RMS 
			RMS = (float)Math.sqrt((RMS + audioSample*audioSample)/values.length);
			
			if(estimate > peak) 
			{
				Log.i("FP:","lastPeak: " + estimate + " RMS: " + RMS);
				estimate = 0.875f*estimate;
			}
			else 
			{
				estimate = peak;
			}
			Log.i("FP:","Peak: " + estimate + " RMS: " + RMS);
			peak = estimate;
		}
		
		return estimate;
	}
	
	private IMaxTimeListener maxTimeListener = null;
	private double maxTime;
	
	public void registerIMaxTimeListener(IMaxTimeListener listener) {
		maxTimeListener = listener;
	}
	
	public void setMaxTime(double maxTime)
	{
		this.maxTime = maxTime;
	}
	
	private void fireMaxTimeEvent() {
		if(maxTimeListener != null) {
			maxTimeListener.eventMaxTimeReached();
		}
	}
	
	
	private ITresholdListener listener = null;
	
	public void registerTresholdListener(ITresholdListener listener) {
		this.listener = listener;
	}
	
	private void fireTresholdEvent(int frameCounter, int index) {
		if( listener != null ) {
			// The time is the frame's start, frameCounter*4*20 ms, plus the sample offset at 0.125
			// ms per sample: frameCounter 10 and index 400 give 800+50 = 850.
			listener.eventTreshold(frameCounter*AudioOptions.getFrameCount()*20 + (int)(index*AudioOptions.getPositionConstant()));
		}
	}
};
