package com.evtenex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Sends a tick to the handler's thread about once a second until its state is set to DONE.
 */
public class ProgressThread extends Thread {

    // Class constants defining state of the thread
    final static int DONE = 0;
    final static int RUNNING = 1;
    
    Handler mHandler;

    // Current state of the the thread
    volatile int mState;

    // Number of ticks sent so far
    int total;

    // Constructor with an argument that specifies Handler on main thread
    // to which messages will be sent by this thread.
    
    ProgressThread(Handler h) {
        mHandler = h;
    }
    
    // Override the run() method that will be invoked automatically when 
    // the Thread starts. Once a second, send a message with the current tick
    // count to the Handler on the main UI thread.
    
    @Override
    public void run() {
        mState = RUNNING;
        total = 0;
        
        // State is volatile, so a change made on another thread is seen at the next check.
        while (mState == RUNNING) {
            // The method Thread.sleep throws an InterruptedException if Thread.interrupt() 
            // were to be issued while thread is sleeping; the exception must be caught.
            
           try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("ERROR", "Thread was Interrupted");
            }
            
            // Send message (with current value of  total as data) to Handler on UI thread
            
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            // The value sent starts at 0 and is the number of ticks sent before this one.
            b.putInt("total", total);
            msg.setData(b);
            mHandler.sendMessage(msg);

            total++;
           
            
        }
    }
    
    // Method to set current state of thread from UI thread.
     
    public void setState(int state) {
        // Setting DONE stops the loop only after the current sleep and message finish.
        mState = state;
    }
}
