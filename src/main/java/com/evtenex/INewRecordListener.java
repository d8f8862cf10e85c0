/*
 * Callbacks from ResultList for an added shot, a removed index, and a reached shot limit.
 */
package com.evtenex;

public interface INewRecordListener 
{
	public void eventNewRecord(ShotEvent shot);
	
	public void eventRemove(int index);
	
	public void eventMaxShotsReached();
}
