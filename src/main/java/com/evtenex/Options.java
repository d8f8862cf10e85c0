/*
 * Keeps the app's timer settings as static fields mirrored in the "IPSC_Timer_Settings"
 * preferences file. setContext must run first: it opens the file and its editor, then calls load,
 * which reads every key and writes its default when the key is absent. Each setter updates its
 * field and commits at once, and dereferences the editor without a null check, so every setter
 * needs setContext to have run.
 */
package com.evtenex;

import android.content.Context;
import android.content.SharedPreferences;

public class Options
{
	// Modes
	public static final int MODE_COMSTOCK = 0;
	public static final int MODE_VIRGINIA = 1;
	public static final int MODE_PARTIME = 2;
	
	static Context context;
	
	
    public static final String 	PREFS_NAME = "IPSC_Timer_Settings";
    
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
	
	static private int treshold;
	static private int mode;
	static private int randomDelay;	
	static private int randomDelay_min;	
	static private int echoDelay;	
	private static boolean stop;
	static private boolean purchased; 
	
	
	public static void setContext(Context ctx) {
		context = ctx;
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		load();
	}

	/**
	 * Only writes the stored defaults; the static fields keep their old values until load runs
	 * again.
	 */
	public static void setDefault()
	{
		if(editor != null) {
		editor.putInt("treshold",5);
		editor.putInt("mode", MODE_COMSTOCK);
		editor.putInt("randomDelay", 0);
		editor.putInt("randomDelay_min", 0);
		editor.putInt("echoDelay", 15);
		editor.putBoolean("PurchasedStatus", false);
		editor.commit();
		}
	}
	
	public static void load() {
		if( editor != null ) {
			// Committing first flushes any pending edits so the reads below see them.
			editor.commit();
			
			// Keys are checked with contains so that a missing key is written with its default
			// rather than only read; the defaults are threshold 5, MODE_COMSTOCK, random delays 0,
			// echo delay 15 and not purchased.
			if(settings.contains("treshold")) {
			    
			    treshold = settings.getInt("treshold", 5);        	
			}
			else
			{
				setTreshold(5);
			}
			
			if(settings.contains("mode")) {
				mode = settings.getInt("mode", MODE_COMSTOCK);
		    	
			}
			else
			{
				setMode(MODE_COMSTOCK);
			}
			
			if(settings.contains("randomDelay")) {
				randomDelay = settings.getInt("randomDelay", 0);
				
			}
			else
			{
				setRandomDelay(0);
			}
			
			if(settings.contains("randomDelay_min")) {
				randomDelay_min = settings.getInt("randomDelay_min", 0);
				
			}
			else
			{
				setRandomDelay_min(0);
			}
			
			if(settings.contains("echoDelay")) {
				echoDelay = settings.getInt("echoDelay", 15);
				
			}
			else
			{
				setEchoDelay(15);
			}
			
			if(settings.contains("PurchasedStatus")) {
				purchased = settings.getBoolean("PurchasedStatus", false);
				
			}
			else
			{
				setPurchasedStatus(false);
			}
		}
	}
	
	public static int getRandomDelay_min() {
		return randomDelay_min;
	}

	public static void setRandomDelay_min(int value) {
		randomDelay_min = value;
		editor.putInt("randomDelay_min", randomDelay_min);
		editor.commit();
	}
	
	public static boolean getPurchasedStatus() {
		return purchased;
	}
	
	public static void setPurchasedStatus(boolean status) {
		purchased = status;
		editor.putBoolean("PurchasedStatus", purchased);
		editor.commit();
	}

	public static int getTreshold() {
		return treshold;
	}
	
	public static void setTreshold(int value) {
		treshold = value;
		editor.putInt("treshold", treshold);
		editor.commit();
	}

	public static int getMode() {
		return mode;
	}
	
	public static void setMode(int value) {
		mode = value;
		editor.putInt("mode", mode);
		editor.commit();
	}
	
	public static int getRandomDelay() {
		return randomDelay;
	}

	public static void setRandomDelay(int randomDelay) {
		Options.randomDelay = randomDelay;
		editor.putInt("randomDelay", Options.randomDelay);
		editor.commit();
	}

	public static int getEchoDelay() {
		return echoDelay;
	}

	/**
	 * ResultList reads this value as a minimum gap of 0.01 times it between shots, so the default
	 * 15 gives 0.15.
	 */
	public static void setEchoDelay(int echoDelay) {
		Options.echoDelay = echoDelay;
		editor.putInt("echoDelay", Options.echoDelay);
		editor.commit();
	}

	




}
