/*
 * Holds fixed capture settings: 8000 Hz samples read in buffers of 4 frames of 160 samples, which
 * is 640 samples or 80 ms, and 0.125 is one sample's length in milliseconds.
 */
package com.evtenex;

public class AudioOptions 
{
	// ~20ms/frame
	private static int frameCount = 4;		// Mode frame count
	private static int sampleRate = 8000;	
	private static int buffer_zise = frameCount*160;
	private static double positionConstant = 0.125;
	
	public final static int getSampleRate() {
		return sampleRate;
	}
	
	public final static int getFrameCount() {
		return frameCount;
	}
	
	public static final int getBuffer_size() {
		return buffer_zise;
	}

	public static final double getPositionConstant() {
		return positionConstant;
	}
	
	
	
}
