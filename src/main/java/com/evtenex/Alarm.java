/*
 * Plays the bundled test2.wav asset through one MediaPlayer that is loaded and prepared in the
 * constructor, restarted on each play and freed by release, after which it cannot play again.
 */
package com.evtenex;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class Alarm 
{
	MediaPlayer player;

	Context context;
	
	public Alarm(Context context) 
	{
		this.context = context;
		
		player = new MediaPlayer();
		
		AssetManager amanager = context.getAssets();
		
		try 
		{
			AssetFileDescriptor fd = amanager.openFd("test2.wav");
			
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} 
		
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void play() 
	{
		// Seeking to 0 first lets a sound that already finished or is still playing start over
		// from its beginning.
		player.seekTo(0);
		player.start();
	}
	
	public void setOnCompleateListener(MediaPlayer.OnCompletionListener listener) 
	{
		player.setOnCompletionListener(listener);
	}
	
	public void release() 
	{
		player.stop();
		player.release();
	}
}
