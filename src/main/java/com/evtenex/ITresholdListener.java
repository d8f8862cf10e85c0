/*
 * Callback receiving a detected peak's time, which FrameProcessor computes; ResultList implements
 * it.
 */
package com.evtenex;

public interface ITresholdListener {

	public void eventTreshold(int time);
}
