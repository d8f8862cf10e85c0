/*
 * Holds a shot time and optional split, each rounded up to two decimals. The one-argument
 * constructor and setTime divide time by 1000 first, e.g. 1234 gives 1.24.
 */
package com.evtenex;

public class ShotEvent {

	private double time;
	private double split;
	private boolean splitSet = false;

	ShotEvent(double time) {
		this.time = Utils.round(time / 1000);
	}

	ShotEvent(double time, double split) {
		this.time = Utils.round(time);
		setSplit(split);
	}

	public boolean hasSplit() {
		return splitSet;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = Utils.round(time / 1000);
	}

	public double getSplit() {
		return split;
	}

	public void setSplit(double split) {
		this.split = Utils.round(split);
		splitSet = true;
	}

}
