/*
 * Holds the ordered shots of the current run as a process-wide singleton that turns each threshold
 * event into a ShotEvent. It tells the registered INewRecordListener about every add, every
 * removal and a reached shot limit, calling it without a null check, so the listener must be
 * registered before any shot arrives or is removed.
 */
package com.evtenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ResultList implements ITresholdListener{
	
    private static volatile ResultList instance = null;
    
	private LinkedList<ShotEvent> resultList = new LinkedList<ShotEvent>();

	private INewRecordListener listener;
	
	private int maxShots = 0;
	
	private boolean calibration = false;
	
	/**
	 * Double-checked locking on the volatile field creates one instance even when several threads
	 * make the first call at once.
	 */
	public static ResultList getInstance() {
	    ResultList localRef = instance;
	    if (localRef == null) {
	      synchronized(ResultList.class) {
	        localRef = instance;
	        if (localRef == null) {
	          instance = localRef = new ResultList();
	        }
	      }
	    }
	    return localRef;

	}
	
	public void setCalibration(boolean calibration) {
		this.calibration = calibration;
	}
	
	public void setMaxShots(int maxShots)
	{
		this.maxShots = maxShots;
	}
	
	public void registerNewRecordListener(INewRecordListener listener) {
		this.listener = listener;
	}
	
	private boolean add(ShotEvent shot) {
		
		if(!shot.hasSplit()) {

			// The first shot gets split 0; a later one is kept only if it comes more than
			// Utils.round(0.01*echoDelay) after the last, which is 0.15 at the default 15;
			// otherwise it is dropped and false is returned.
			if(resultList.size() == 0) {
				shot.setSplit(0f);
				resultList.add(shot);
				listener.eventNewRecord(shot);
			}
			else if( shot.getTime()-resultList.getLast().getTime() >  
						Utils.round(0.01*Options.getEchoDelay()) ) {
				double split = shot.getTime()-resultList.getLast().getTime();
				shot.setSplit(split);
				resultList.add(shot);
				listener.eventNewRecord(shot);	
			}
			else {
				return false;
			}
			return true;
		}
		else {
			resultList.add(shot);
			listener.eventNewRecord(shot);	
			return true;
		}
	
	}
	
	public ShotEvent getShot(int index) {
		return resultList.get(index);
		
	}
	
	public void removeShot(int index) {
		
		resultList.remove(index);
		
            // The shot that moved into index gets a split from its new neighbour: with times 1.0,
            // 1.5, 2.2, removing index 1 gives 2.2 a split of 1.2; removing the first shot sets
            // the new first split to 0, and removing the last changes nothing.
            if( resultList.size() != 0 ) {
                if( index == 0){
                    getShot(0).setSplit(0);
                } else if ( index < resultList.size() ){
                    double split = getShot(index).getTime()-getShot(index-1).getTime();
                    getShot(index).setSplit(split);
                }
            }
            listener.eventRemove(index);
	}
	
	public int getCount(){
		return resultList.size();
	}
	
    public ShotEvent lastShot() {
		return resultList.getLast();
	}
    
	public String getString() {
		StringBuilder builder =  new StringBuilder();
	
		for (int i=0; i < resultList.size(); i++) {
			builder.append("N" + (i+1) + " Time-" + resultList.get(i).getTime()
					+ " Split-" + resultList.get(i).getSplit() + "\n");

		}
		
		return builder.toString();
	}

	public void clear() {
		resultList.clear();
		
	}
	
	public ArrayList getAsArrayList() {
		
	    ArrayList listItem = new ArrayList();
	    
		for (int i=0; i < resultList.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			
			final ShotEvent shot = resultList.get(i);
			
			map.put("num", String.valueOf(i+1));
			map.put("time", String.valueOf(shot.getTime()));
			map.put("split", String.valueOf(shot.getSplit()));
			
			listItem.add(map);
		}
		
		return listItem;
		
	}

    @Override
    public void eventTreshold(int time) {
            ShotEvent shot = new ShotEvent(time);

            // In MODE_VIRGINIA or calibration only maxShots shots are kept, and with maxShots 0 or
            // less none are added; other modes add without limit.
            if( Options.getMode() == Options.MODE_VIRGINIA || calibration) {
                    if(maxShots > 0)
                    {
					
					if(resultList.size() <= maxShots-1) {
						// The add that brings the count to maxShots, e.g. the 5th of 5, fires
						// eventMaxShotsReached and ends calibration; an echo rejected at that
						// point does neither.
						if(resultList.size() == maxShots-1) {
							if(add(shot)) {
								listener.eventMaxShotsReached();
								calibration = false;
							}
						}
						else {
							add(shot);
						}
					}
					else {
						// Events after the limit add nothing but fire eventMaxShotsReached again.
						listener.eventMaxShotsReached();
						calibration = false;
					}
                    }
            } else {		
                    add(shot);
            }

    }

}
