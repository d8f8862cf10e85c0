/*
 * Shows a settings screen whose four seek bars and mode spinner start from values read from
 * Options and write back to it. Options.setContext comes before any getter, and each init method
 * finds its view, sets the start value, then attaches a listener. Dragging a bar only updates its
 * text view; Options is written when the touch ends, while a spinner pick is written at once. The
 * random start bar turns the minimum bar on or off.
 */
package com.evtenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	private boolean billing = false;

	// GUI items
	private SeekBar seekBarSens;
	private TextView textViewSeekValue;
	private SeekBar seekBarRS;
	private SeekBar seekBarRSmin;
	private TextView textViewRSSeekValue;
	private TextView textViewRandStartMin;
	private TextView textViewEchoSeekValue;
	private SeekBar seekBarEcho;
	private Context context;

	Button sendButton;

	Button adFreeButton;
	LinearLayout aboutLayaout;

	@Override
	public void finish() {
		Intent intent = new Intent();
		// The caller's result callback sees RESULT_OK rather than the default canceled result.
		setResult(RESULT_OK, intent);
		Log.d("Settings Activity: ", "Finish!");
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Options.setContext(this);
		// The bars get their start values before their listeners are attached, so these
		// setProgress calls store nothing back into Options and touch no text view, which is still
		// null here.
		initSeekBarSens(Options.getTreshold());
		initSeekBarSRS(Options.getRandomDelay());
		initSeekBarEcho(Options.getEchoDelay());

		initSendButton();

		initSpinner();
		initSeekBarSRSMin();

		context = this;

		textViewSeekValue = (TextView) findViewById(R.id.TextViewSeekValue);
		// Sensitivity is the raw progress with one decimal, right-aligned in ten characters and
		// followed by a newline, e.g. 35 shows as 35.0.
		textViewSeekValue.setText(String.format("%10.1f\n",
				(float) seekBarSens.getProgress()));

		textViewRSSeekValue = (TextView) findViewById(R.id.TextViewRSSeekValue);
		textViewRSSeekValue.setText(String.valueOf(seekBarRS.getProgress()));

		textViewEchoSeekValue = (TextView) findViewById(R.id.TextViewEchoSeekValue);
		// Echo progress is shown in hundredths with two decimals, e.g. progress 25 shows as 0.25.
		textViewEchoSeekValue.setText(String.format("%10.2f\n", seekBarEcho.getProgress() * 0.01));

		textViewRandStartMin = (TextView) findViewById(R.id.TextViewRandStartMinSeekValue);
		// The minimum random start is shown as ten times the stored value, e.g. 3 shows as 30,
		// matching what the bar's listener displays.
		textViewRandStartMin.setText(String.valueOf(Options.getRandomDelay_min() * 10));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Takes the ad-free button out of the about layout, finding the layout on first use; clearing
	 * the field makes later calls do nothing.
	 */
	private void removeAdFreeButton() {
		if (adFreeButton != null) {
			if (aboutLayaout == null) {
				aboutLayaout = (LinearLayout) findViewById(R.id.about);
			}
			aboutLayaout.removeView(adFreeButton);
			adFreeButton = null;
		}
	}

	private void initSeekBarSens(int treshold) {
		seekBarSens = (SeekBar) findViewById(R.id.SeekBarSens);
		seekBarSens.setProgress(treshold);
		seekBarSens
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						textViewSeekValue.setText(String.format("%10.1f\n",
								(float) seekBarSens.getProgress()));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Options.setTreshold(seekBarSens.getProgress());
					}
				});
	}

	private void initSeekBarEcho(int echo_delay) {
		seekBarEcho = (SeekBar) findViewById(R.id.SeekBarEcho);
		seekBarEcho.setProgress(echo_delay);
		seekBarEcho.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textViewEchoSeekValue.setText(String.format("%10.2f\n",
						seekBarEcho.getProgress() * 0.01));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Options.setEchoDelay(seekBarEcho.getProgress());
			}
		});
	}

	private void initSpinner() {
		String[] modes = {"Comstock", "Virginia", "Par time"};
		Spinner spinMode = (Spinner) findViewById(R.id.SpinnerMode);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, modes);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMode.setAdapter(modeAdapter);

		// The stored mode is a position into the three entries in the order listed above, and
		// onItemSelected writes the chosen position back the same way.
		spinMode.setSelection(Options.getMode());

		spinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				Options.setMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private void initSeekBarSRS(int randomDelay) {
		seekBarRS = (SeekBar) findViewById(R.id.SeekBarRS);
		seekBarRS.setProgress(randomDelay);
		seekBarRS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Options.setRandomDelay(seekBarRS.getProgress());						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						textViewRSSeekValue.setText(String.valueOf(seekBarRS
										.getProgress()));
						// A random delay of zero turns the minimum bar off; any other value turns
						// it back on, matching the start state set in initSeekBarSRSMin.
						if(progress == 0 ){
							seekBarRSmin.setEnabled(false);
						}else {
							if (!seekBarRSmin.isEnabled()){
								seekBarRSmin.setEnabled(true);
							}
						}
					}
				});
	}
	
	private void initSeekBarSRSMin() {
		seekBarRSmin = (SeekBar) findViewById(R.id.SeekBarRandStartMin);
		seekBarRSmin.setProgress(Options.getRandomDelay_min());
		// Starts disabled when the stored random delay is zero, the same rule the random start
		// bar's listener applies while dragging.
		if (Options.getRandomDelay() == 0)
			seekBarRSmin.setEnabled(false);
		
		seekBarRSmin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Options.setRandomDelay_min(seekBarRSmin.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textViewRandStartMin.setText(String.valueOf(seekBarRSmin.getProgress() * 10));
			}
		});

	}

	private void initSendButton() {
	}
}
