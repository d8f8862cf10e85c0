/*
 * Callback for FrameProcessor when MODE_PARTIME elapsed time reaches the set maximum.
 */
package com.evtenex;

public interface IMaxTimeListener 
{
	public void eventMaxTimeReached();
}
