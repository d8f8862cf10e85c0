/*
 * Shows the about screen from the about layout and, whenever it closes, reports RESULT_OK with an
 * empty Intent to whichever activity started it for a result.
 */
package com.evtenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class AboutActivity extends Activity
{
	Button sendButton;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
            
    }

    @Override
    public void finish() 
    {
    	Intent intent = new Intent();
    	
    	setResult(RESULT_OK, intent);
    	Log.i("About Activity: ", "Finish!");
    	
    	super.finish();
    }

    
}
