/*
 * Runs a shot-timer screen. It asks for microphone permission, builds the controls, and takes each
 * string of fire from a start beep, through microphone capture, to an end condition. Pressing
 * start calls start, which clears the results and posts startBeep on handler after a fixed or
 * random delay. startBeep plays the alarm, and when that sound completes onCompletion starts
 * soundCapture. Detected shots pass from soundCapture to resultList, which calls eventNewRecord
 * here so showShot can update the counters and the table. A run ends by a stop press, by the shot
 * limit given to resultList, by the time limit given to soundCapture, or by the ten-step
 * calibration driven by ProgressThread; the capture objects are rebuilt by mainInit from onResume
 * and torn down by mainStop and finish.
 */
package com.evtenex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Random;

/**
 * Acts as listener for three sources: resultList (registered at the end of onCreate), the alarm's
 * completion (set in mainInit), and soundCapture's maxTimeListener (also set in mainInit).
 */
public class MainActivity extends AppCompatActivity implements INewRecordListener, OnCompletionListener, IMaxTimeListener {

    /**
     * The value only has to match between requestPermissions and the check in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Static, so it outlives a single activity instance. It decides whether onResume runs mainInit
     * on M and later, whether onPause calls mainStop, and whether finish exits soundCapture.
     */
    private static boolean permissionToRecordAccepted = false;
    private final UiThreadExecutor uiThreadExecutor = new UiThreadExecutor();
    /**
     * True while the calibration dialog is up. It is passed to soundCapture.start, and while it is
     * set eventNewRecord ignores new shots.
     */
    protected boolean calibration;
    private AudioManager aManager;
    private SoundCapture soundCapture;
    private Alarm alarm;
    private Vibrator myVib;
    private WakeLock wl;
    private PowerManager pm;
    private Context context;
    /**
     * One-based index of the shot on display, with 0 meaning none. showShot reads entry
     * currentShot - 1 from resultList.
     */
    private int currentShot = 0;
    /**
     * Virginia shot limit set by the plus and minus buttons. A value of 0 keeps the start button
     * from starting in that mode.
     */
    private int maxShots = 0;
    /**
     * Par limit, changed in steps of 0.1 and 1.0 and shown with one decimal. A value of 0 keeps
     * the start button from starting in par mode.
     */
    private double maxTime = 0;
    private boolean purchased = false;
    private boolean capturing = false;
    /**
     * Only index 0 (RECORD_AUDIO) is checked in the permission result; onResume checks both
     * entries.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
    private MyCustomAdapter adapter;
    private ResultList resultList;
    private ImageView recImage;
    private LinearLayout parLayout, virgLayout, mainLayout;
    private FrameLayout dispLayout;
    private Button startButton;
    private ListView resultListView;
    private TextView splitLabel, numberLabel, modeLabel, par_virgLable, mainCounter, splitCounter, shotCounter, parCounter, modeIndicator;
    private Typeface tf, tf2;
    /**
     * Built without a looper argument, so it binds to the looper of the thread that creates the
     * activity, which is the main thread. ProgressThread's progress messages and the delayed
     * startBeep both run there.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            //Get the current total from the message data and update the progress bar.
            int total = msg.getData().getInt("total");
            calibrationDialog.setProgress(total);
            // Ten matches the dialog maximum set by the calibration button. On the tenth tick the
            // thread is told to stop, and calibration ends through the same method as a reached
            // shot limit.
            if (total == 10) {
                progressThread.setState(ProgressThread.DONE);
                eventMaxShotsReached();
            }
        }
    };
    private ProgressDialog calibrationDialog;
    private ProgressThread progressThread;

    /**
     * Static holder for the headset receiver. initHS registers it and finish unregisters it.
     */
    private static BroadcastReceiver bReceiver;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Only the first result is read. An empty array, which the platform gives when the
            // request is interrupted, counts as denied.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // Any callback that leaves the flag false closes the activity, because nothing can be
        // timed without the microphone.
        if (!permissionToRecordAccepted) finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        this.tf = Typeface.createFromAsset(getAssets(), "fonts/lcd2.ttf");
        this.tf2 = Typeface.createFromAsset(getAssets(), "fonts/lcd1.ttf");
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        // Options needs the context before any setting is read, and initTextViews reads the mode a
        // few lines later.
        Options.setContext(this);
        // The request runs asynchronously; its answer arrives in onRequestPermissionsResult, which
        // sets the flag onResume waits for.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
        // Makes the hardware volume keys adjust the music stream, the one the beeps are expected
        // to use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright. startRoutine acquires it when a run is armed, and stop, run
        // end, onPause and finish release it.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ShotTimer:STWakeLock");
        context = this;
        aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        aManager.setMode(AudioManager.MODE_NORMAL);
        AppRater.app_launched(this);
        dispLayout = (FrameLayout) findViewById(R.id.displayLayout);
        mainLayout = (LinearLayout) findViewById(R.id.MainLayout);
        recImage = (ImageView) findViewById(R.id.recImageView);
        recImage.setVisibility(View.INVISIBLE);
        virgLayout = (LinearLayout) findViewById(R.id.VirgLinearLayout);
        parLayout = (LinearLayout) findViewById(R.id.ParLinearLayout);

        // initTextViews has to run before initVirgMenu and initPARMenu, because those immediately
        // write into shotCounter and parCounter.
        this.initStartButton();
        this.initLeftButton();
        this.initRightButton();
        this.initTextViews();
        this.initVirgMenu();
        this.initTable();
        this.initHS();
        this.initPARMenu();
        this.initSettingsButton();
        this.initCalibrationButton();
        this.initCalcButton();
        this.initSaveButton();
        this.initListButton();
        this.initExitButton();

        // resultList is a shared singleton. Registering this activity makes resultList deliver
        // eventNewRecord and eventRemove here. The button handlers only read resultList when
        // clicked, after this assignment.
        resultList = ResultList.getInstance();
        resultList.registerNewRecordListener(this);
    }

    private void initTextViews() {
        mainCounter = (TextView) findViewById(R.id.mainCounter);
        mainCounter.setTypeface(tf);
        splitCounter = (TextView) findViewById(R.id.splitCounter);
        splitCounter.setTypeface(tf);
        shotCounter = (TextView) findViewById(R.id.shotCounter);
        shotCounter.setTypeface(tf);
        parCounter = (TextView) findViewById(R.id.parCounter);
        parCounter.setTypeface(tf);
        modeLabel = (TextView) findViewById(R.id.modeLabel);
        modeLabel.setTypeface(tf);
        modeIndicator = (TextView) findViewById(R.id.modeIndicator);
        modeIndicator.setTypeface(tf);
        numberLabel = (TextView) findViewById(R.id.numberLabel);
        numberLabel.setTypeface(tf);
        par_virgLable = (TextView) findViewById(R.id.par_virgLable);
        par_virgLable.setTypeface(tf);
        splitLabel = (TextView) findViewById(R.id.splitLabel);
        splitLabel.setTypeface(tf);
        // The label follows the saved mode. In Comstock mode neither branch matches and the
        // layout's own text stays.
        if (Options.getMode() == Options.MODE_PARTIME) {
            par_virgLable.setText("TIME:");
        } else if (Options.getMode() == Options.MODE_VIRGINIA) {
            par_virgLable.setText("SHOTS:");
        }
    }


    /**
     * Reached from the exit dialog and from a denied permission. soundCapture exists only after
     * mainInit has run, which needs the grant, hence the flag check before exit.
     */
    public void finish() {
        unregisterReceiver(bReceiver);
        if (permissionToRecordAccepted) {
            soundCapture.exit();
        }
        if (wl.isHeld()) {
            wl.release();
        }
        super.finish();
    }

    private void mainInit() {
        // A new SoundCapture and Alarm are built on every call, because mainStop exits the
        // previous capture when the activity pauses.
        soundCapture = new SoundCapture(this);
        alarm = new Alarm(this);
        alarm.setOnCompleateListener(this);
        // Detected shots go straight to resultList, which in turn notifies this activity.
        // Time-limit events from soundCapture come back to eventMaxTimeReached.
        soundCapture.listener = resultList;
        soundCapture.maxTimeListener = this;


        // Virginia limits by shot count through resultList. Every other mode passes maxTime to
        // soundCapture.
        if (resultList != null && soundCapture != null) {
            if (Options.getMode() == Options.MODE_VIRGINIA) {
                resultList.setMaxShots(maxShots);
                par_virgLable.setText("SHOTS:");
            } else {
                soundCapture.setMaxTime(maxTime);
                par_virgLable.setText("TIME:");
            }
        }
        // The microphone stays muted between runs. Only onCompletion after a start beep and the
        // calibration button unmute it.
        aManager.setMicrophoneMute(true);

        // Picks the mode name and the limit panel shown. Comstock hides both panels because it
        // needs no limit.
        if (Options.getMode() == Options.MODE_VIRGINIA) {
            uiThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (Options.getMode() == Options.MODE_VIRGINIA) modeIndicator.setText("virginia");
                }
            });

            virgLayout.setVisibility(View.VISIBLE);
            parLayout.setVisibility(View.INVISIBLE);
        } else if (Options.getMode() == Options.MODE_PARTIME) {
            parLayout.setVisibility(View.VISIBLE);
            virgLayout.setVisibility(View.INVISIBLE);
            uiThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    modeIndicator.setText("PAR");
                }
            });

        } else {
            parLayout.setVisibility(View.INVISIBLE);
            virgLayout.setVisibility(View.INVISIBLE);

            uiThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    modeIndicator.setText("Comstock");
                }
            });


        }
    }

    private void initHS() {
        // register receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // RESULT_CANCELED is 0, the same value the headset broadcast uses for unplugged,
                // and also the default when the extra is missing. So a broadcast without a state
                // counts as unplugged.
                int state = intent.getIntExtra("state", RESULT_CANCELED);
                if (state == RESULT_CANCELED) {
                    aManager.setWiredHeadsetOn(false);
                } else {
                    aManager.setWiredHeadsetOn(true);
                    Toast.makeText(context, "Headset plugged!", Toast.LENGTH_LONG).show();
                }
            }
        };
        registerReceiver(bReceiver, filter);
    }

    /**
     * Removes any pending startBeep first, so a delayed beep cannot fire after the stop. It then
     * re-enables start, clears the beep pairing, exits capture and unmutes the microphone. It is
     * called from onPause and before opening settings.
     */
    private void mainStop() {
        handler.removeCallbacks(startBeep);
        startButton.setEnabled(true);
        capturing = false;
        soundCapture.pause();
        soundCapture.exit();
        startButton.setText("Start");
        aManager.setMicrophoneMute(false);
    }

    /**
     * Asks for confirmation. Only the Yes button calls finish; No just dismisses the dialog.
     */
    public void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("Do you want to close the application ?");

        // Add the buttons
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                finish();
                // User clicked OK button
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void onPause() {
        super.onPause();
        recImage.setVisibility(View.INVISIBLE);
        if (wl.isHeld()) wl.release();
        // Guarded by the grant flag because soundCapture is created only once permission is
        // granted.
        if (permissionToRecordAccepted) mainStop();
    }

    public void onResume() {
        super.onResume();
        // The context is set again because this instance may be resuming after another activity,
        // such as settings, has been in front.
        Options.setContext(this);

        // On M and later nothing is set up until the grant flag is true. Below M, permissions are
        // granted at install and mainInit always runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionToRecordAccepted) {
                // Requests again only when both checks fail. Otherwise it builds the capture
                // objects and applies the current mode.
                if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permissions: ", "Not enough permissions!");
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                } else mainInit();
            }
        } else mainInit();
    }

    private void initSettingsButton() {
        ImageButton btn = (ImageButton) findViewById(R.id.btnSettings);
        btn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Capture is stopped before settings open. When the user comes back, onResume runs
                // mainInit again, so a changed mode takes effect.
                mainStop();
                Intent settingsActivity = new Intent(context, SettingsActivity.class);
                startActivityForResult(settingsActivity, 0);
            }

        });
    }

    private void initCalibrationButton() {

        ImageButton btn = (ImageButton) findViewById(R.id.btnCallibration);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                aManager.setMicrophoneMute(false);
                // Calibration starts from threshold 5 with resultList in calibration mode. When it
                // ends, eventMaxShotsReached reads the resulting threshold back from Options for
                // its message.
                Options.setTreshold(5);
                resultList.setCalibration(true);
                calibration = true;
                calibrationDialog = new ProgressDialog(context);
                calibrationDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                calibrationDialog.setIcon(R.drawable.callibration);
                calibrationDialog.setMax(10);
                calibrationDialog.setTitle("Calibration");
                calibrationDialog.setMessage("Listening for shot for 10 sec. Make one shot...");
                // Cancelling the dialog ends calibration the same way as the tenth progress tick.
                calibrationDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressThread.setState(ProgressThread.DONE);
                        eventMaxShotsReached();
                    }
                });
                progressThread = new ProgressThread(handler);
                progressThread.start();
                calibrationDialog.show();
                aManager.setMicrophoneMute(false);
                // Capture starts at once with the calibration flag set. No start beep is played,
                // so onCompletion is not involved until the end beep.
                soundCapture.start(calibration);
            }
        });
    }

    private void initCalcButton() {
        ImageButton btn = (ImageButton) findViewById(R.id.btnCalculator);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows an information dialog. The OK handler is empty because the alert
                // dialog closes by itself when a button is pressed.
                new AlertDialog.Builder(context)
                        .setTitle("Hit factor calculator")
                        .setMessage("Sorry! This feature will be available in the next version of IPSC timer.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.calculator)
                        .show();
            }
        });
    }

    private void initSaveButton() {
        ImageButton btn = (ImageButton) findViewById(R.id.btnSave);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same information dialog as the calculator button, with a different title and
                // icon.
                new AlertDialog.Builder(context)
                        .setTitle("Save result")
                        .setMessage("Sorry! This feature will be available in the next version of IPSC timer.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.database)
                        .show();
            }
        });
    }

    private void initListButton() {
        ImageButton btn = (ImageButton) findViewById(R.id.btnList);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same information dialog again, with the list title and icon.
                new AlertDialog.Builder(context)
                        .setTitle("Result list")
                        .setMessage("Sorry! This feature will be available in the next version of IPSC timer.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.list)
                        .show();
            }
        });
    }

    private void initExitButton() {
        ImageButton btn = (ImageButton) findViewById(R.id.btnExit);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    private void initPARMenu() {
        // Shows the starting limit with one decimal, so 0 appears as "0.0".
        parCounter.setText(String.format("%1.1f", maxTime));
        Button btnReset = (Button) findViewById(R.id.BtnReset);
        btnReset.setTypeface(tf);
        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already on the UI thread inside the click, so the view and soundCapture are
                // updated directly.
                maxTime = 0;
                parCounter.setText(String.format("%1.1f", maxTime));
                soundCapture.setMaxTime(maxTime);
            }
        });

        Button btnPlus = (Button) findViewById(R.id.BtnPlus);
        btnPlus.setTypeface(tf);
        btnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxTime >= 0) {
                    // Steps are binary fractions: three presses give 0.30000000000000004, which
                    // "%1.1f" still shows as "0.3".
                    maxTime += 0.1;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.format("%1.1f", maxTime));
                            soundCapture.setMaxTime(maxTime);
                        }
                    });
                }
            }
        });

        Button btnPlusSec = (Button) findViewById(R.id.BtnPlusSec);
        btnPlusSec.setTypeface(tf);
        btnPlusSec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxTime >= 0) {
                    // Whole step up. The display and soundCapture's limit are refreshed together
                    // through uiThreadExecutor, as for the other steps.
                    maxTime += 1.0;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.format("%1.1f", maxTime));
                            soundCapture.setMaxTime(maxTime);
                        }
                    });
                }
            }
        });

        Button btnMinus = (Button) findViewById(R.id.BtnMinus);
        btnMinus.setTypeface(tf);
        btnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxTime > 0) {
                    // Clamped at zero: 0.5 minus 1.0 gives -0.5, which is stored as 0.
                    maxTime -= 1.0;
                    if (maxTime < 0) maxTime = 0;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.format("%1.1f", maxTime));
                            soundCapture.setMaxTime(maxTime);
                        }
                    });
                }
            }
        });

        Button btnMinusSec = (Button) findViewById(R.id.BtnMinusSec);
        btnMinusSec.setTypeface(tf);
        btnMinusSec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxTime > 0) {
                    // Same clamp for the small step, so the limit never goes below 0.
                    maxTime -= 0.1;
                    if (maxTime < 0) maxTime = 0;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.format("%1.1f", maxTime));
                            soundCapture.setMaxTime(maxTime);
                        }
                    });
                }
            }
        });
    }

    private void initVirgMenu() {
        // Shows the starting shot limit, 0, before any button is pressed.
        shotCounter.setText(String.valueOf(maxShots));
        Button btnPlus = (Button) findViewById(R.id.BtnPlusVirg);
        Button btnMinus = (Button) findViewById(R.id.BtnMinusVirg);
        Button btnReset = (Button) findViewById(R.id.BtnResetVirg);
        btnPlus.setTypeface(tf);
        btnMinus.setTypeface(tf);
        btnReset.setTypeface(tf);
        btnPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (maxShots >= 0) {
                    maxShots++;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // In Virginia mode the count is the shot limit held by resultList.
                            // Other modes receive it through soundCapture.setMaxTime.
                            parCounter.setText(String.valueOf(maxShots));
                            if (Options.getMode() == Options.MODE_VIRGINIA) {
                                resultList.setMaxShots(maxShots);
                            } else {
                                // Outside Virginia the shot count is passed as a time limit.
                                soundCapture.setMaxTime(maxShots);
                            }
                        }
                    });
                }
            }
        });

        // Long press adds 10. Returning true consumes the press, so the plain click handler does
        // not add another 1.
        btnPlus.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (maxShots >= 0) {
                    maxShots = maxShots + 10;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.valueOf(maxShots));
                            if (Options.getMode() == Options.MODE_VIRGINIA) {
                                resultList.setMaxShots(maxShots);
                            } else {
                                soundCapture.setMaxTime(maxShots);
                            }
                        }
                    });
                }
                return true;
            }
        });

        btnReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                maxShots = 0;
                // Runs directly on the UI thread inside the click, like the par reset.
                parCounter.setText(String.valueOf(maxShots));
                if (Options.getMode() == Options.MODE_VIRGINIA) {
                    resultList.setMaxShots(maxShots);
                } else {
                    soundCapture.setMaxTime(maxShots);
                }
            }
        });

        btnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at zero, so the count never goes negative.
                if (maxShots > 0) {
                    maxShots--;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.valueOf(maxShots));
                            if (Options.getMode() == Options.MODE_VIRGINIA) {
                                resultList.setMaxShots(maxShots);
                            } else {
                                soundCapture.setMaxTime(maxShots);
                            }
                        }
                    });
                }
            }
        });

        btnMinus.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (maxShots > 0) {
                    // Floors at zero: 7 becomes 0 and 15 becomes 5.
                    if (maxShots < 10) maxShots = 0;
                    else maxShots = maxShots - 10;
                    uiThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            parCounter.setText(String.valueOf(maxShots));
                            if (Options.getMode() == Options.MODE_VIRGINIA) {
                                resultList.setMaxShots(maxShots);
                            } else {
                                soundCapture.setMaxTime(maxShots);
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    private void initStartButton() {
        startButton = (Button) findViewById(R.id.BtnStart);
        startButton.setTypeface(tf2);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mode value that matches no case does nothing on press.
                switch (Options.getMode()) {
                    case Options.MODE_COMSTOCK:
                        startRoutine();
                        break;
                    case Options.MODE_VIRGINIA:
                        // Virginia and par time need a positive limit before starting. Comstock
                        // starts without one.
                        if (maxShots > 0) startRoutine();
                        else
                            Toast.makeText(context, "Please set max. shots!", Toast.LENGTH_LONG).show();
                        break;
                    case Options.MODE_PARTIME:
                        if (maxTime > 0) startRoutine();
                        else
                            Toast.makeText(context, "Please set max. time!", Toast.LENGTH_LONG).show();
                        break;
                }
            }

        });

    }

    private void startRoutine() {
        // The button text is the run state. The stop branch, mainStop and eventMaxShotsReached set
        // it back to "Start".
        if (startButton.getText().equals("Start")) {
            myVib.vibrate(50);
            mainCounter.setText("READY");
            splitCounter.setText("----");
            shotCounter.setText("0");
            startButton.setText("Stop");
            startButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen));
            recImage.setVisibility(View.VISIBLE);

            // The screen stays on from arming until the run stops or ends.
            if (!wl.isHeld()) wl.acquire();
            // A fixed delay of 0 means the start beep is posted immediately unless a random delay
            // is configured.
            start(0);
        } else {
            // In par mode a stop press ends the run through eventMaxTimeReached, with the end
            // beep. Other modes pause silently here.
            if (Options.getMode() != Options.MODE_PARTIME) {
                myVib.vibrate(50);
                soundCapture.pause();
                // No end beep follows a stop by hand, so the next start beep begins capture.
                capturing = false;
                startButton.setText("Start");
                startButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRed));
                aManager.setMicrophoneMute(true);
                recImage.setVisibility(View.INVISIBLE);
                if (wl.isHeld()) wl.release();
                // If no shot was recorded, the READY prompt is replaced with dashes.
                if (mainCounter.getText().equals("READY")) mainCounter.setText("----");
            } else {
                eventMaxTimeReached();
            }
        }
    }

    private void initTable() {
        resultListView = (ListView) findViewById(R.id.resultListView);
        resultListView.setHeaderDividersEnabled(true);
        // The adapter receives the row maps from addRowInResultTable and is emptied at the start
        // of each run.
        adapter = new MyCustomAdapter(this);
        resultListView.setAdapter(adapter);
    }

    private void initLeftButton() {
        Button btnLeft = (Button) findViewById(R.id.BtnLeft);
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(50);
                // Moves back one shot unless the first shot or nothing is shown. For example, with
                // 5 shots and shot 3 displayed, it shows shot 2. The non-short-circuit & evaluates
                // all three tests, none of which has side effects.
                if (currentShot != 1 & (currentShot != 0) & (resultList.getCount() != 0)) {
                    currentShot--;
                    showShot(currentShot, false);
                }
            }
        });

        btnLeft.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (resultList.getCount() != 0) {
                    // Long press jumps to the first shot.
                    currentShot = 1;
                    showShot(currentShot, false);
                }
                return true;
            }
        });
    }

    private void initRightButton() {
        Button btnNext = (Button) findViewById(R.id.BtnRight);
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myVib.vibrate(50);
                // Moves forward one shot until the last recorded one, resultList.getCount().
                if (currentShot != resultList.getCount() & (currentShot != 0) & (resultList.getCount() != 0)) {
                    currentShot++;
                    showShot(currentShot, false);
                }
            }
        });

        btnNext.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (resultList.getCount() != 0) {
                    // Long press jumps to the newest shot.
                    currentShot = resultList.getCount();
                    showShot(currentShot, false);
                }
                return true;
            }
        });
    }

    /**
     * num is one-based. The strings are read from resultList before posting, and the views are
     * written through uiThreadExecutor.
     */
    private void showShot(int num, boolean addToTable) {
        final String time = String.valueOf(resultList.getShot(num - 1).getTime());
        final String split;
        // Splits under 100 are shown as numbers; a split of 100 or more, such as 100.0, appears as
        // "----".
        if (resultList.getShot(num - 1).getSplit() < 100) {
            split = String.valueOf(resultList.getShot(num - 1).getSplit());
        } else split = "----";
        final String number = String.valueOf(num);
        uiThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mainCounter.setText(time);
                splitCounter.setText(split);
                shotCounter.setText(number);
                // Only eventNewRecord passes true, so stepping through shots with the arrows never
                // adds duplicate rows.
                if (addToTable) addRowInResultTable(number, time, split);
            }
        });
    }

    private void addRowInResultTable(String num, String time, String split) {
        // Each table row is a map with the keys num, time and split. notifyDataSetChanged then
        // redraws the list.
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("num", num);
        temp.put("time", time);
        temp.put("split", split);
        adapter.add(temp);
        adapter.notifyDataSetChanged();
    }

    public void eventNewRecord(ShotEvent event) {
        if (!calibration) {
            // The newest shot is the last entry, so its one-based index equals the count.
            currentShot = resultList.getCount();
            showShot(currentShot, true);
        }
    }

    public void eventRemove(int num) {
        // Steps back to the previous shot after a removal. When none remain, all three counters
        // show zeros instead.
        currentShot--;
        if (currentShot != 0) showShot(currentShot, false);
        else {
            uiThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mainCounter.setText("0.0");
                    splitCounter.setText("0.0");
                    shotCounter.setText("0");
                }
            });

        }
    }

    public void start(int before) {
        // Each run starts with an empty result list and table.
        resultList.clear();
        adapter.clean();

        int delay = 0;
        // A random delay setting of 0 means the fixed delay of before seconds is used.
        if (Options.getRandomDelay() == 0) {
            // Fixed delay of 'before' seconds.
            delay = before * 1000;
        } else {
            Random rn = new Random();
            int t;
            // Random delay in seconds, between the configured minimum share and the maximum
            while (delay == 0) {

                // The range runs from getRandomDelay()/10 * min up to getRandomDelay(), in whole
                // seconds. For example, delay 20 and min 3 give 6 + nextInt(15), so 6 to 20. With
                // delay 5, 5/10 is 0 in integer division, so the result is 0 to 5, and a 0 repeats
                // the loop. nextInt needs a positive bound, so the lower end must not exceed the
                // upper.
                t = Options.getRandomDelay() / 10 * Options.getRandomDelay_min()
                        + rn.nextInt(Options.getRandomDelay() - (Options.getRandomDelay() / 10 * Options.getRandomDelay_min() - 1));
                delay = t * 1000;
            }
        }

        // The start beep comes after the delay through the handler, so the screen is not held up
        // while it waits. Start stays disabled until then, and a pause takes the beep back.
        startButton.setEnabled(false);
        // The delay is in milliseconds. mainStop removes this callback if the activity pauses
        // before it fires.
        handler.postDelayed(startBeep, delay);
    }

    private final Runnable startBeep = new Runnable() {
        @Override
        public void run() {
            startButton.setEnabled(true);
            // The microphone stays muted while the beep plays. onCompletion unmutes it once
            // capture has started.
            aManager.setMicrophoneMute(true);

            alarm.play();
        }
    };

    /**
     * Called when the alarm sound finishes. In Virginia and par time the flag alternates: the
     * first completion (the start beep) begins capture and sets capturing, and the next completion
     * (the end beep) only clears it. The end of calibration sets it too, so that its end beep only
     * clears it. Comstock sets it nowhere else, so its start beeps begin capture.
     */
    public void onCompletion(MediaPlayer mp) {
        if (!capturing) {
            if (Options.getMode() == Options.MODE_PARTIME || Options.getMode() == Options.MODE_VIRGINIA) capturing = true;
            // The calibration flag is passed on so soundCapture can tell a calibration run from a
            // timed one.
            soundCapture.start(calibration);
            aManager.setMicrophoneMute(false);
        } else capturing = false;
    }

    /**
     * Ends a run. It plays the end beep, and on the UI thread it pauses capture, resets the start
     * button and releases the wake lock. During calibration it also closes the dialog, leaves
     * calibration mode and reports the threshold.
     */
    public void eventMaxShotsReached() {
        alarm.play();
        uiThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Both sides of & are evaluated, but the right side is a plain boolean field, so a
                // null dialog is never dereferenced.
                if ((calibrationDialog != null) & calibration) {
                    calibrationDialog.dismiss();
                    calibration = false;
                    // The end beep's completion then only clears the flag and starts no capture.
                    capturing = true;
                    resultList.setCalibration(false);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // "%10.1f" pads to ten characters with one decimal, so a threshold of 5 shows
                    // as "       5.0".
                    Toast.makeText(context, "Threshold set to " + String.format("%10.1f", (float) Options.getTreshold()), Toast.LENGTH_LONG).show();

                }
                myVib.vibrate(200);
                // Capture is paused rather than exited, so the next start can reuse the same
                // SoundCapture.
                soundCapture.pause();
                startButton.setText("Start");
                if (mainCounter.getText().equals("READY"))
                    mainCounter.setText("----");
                recImage.setVisibility(View.INVISIBLE);
                if (wl.isHeld()) wl.release();
            }
        });

    }

    public void eventMaxTimeReached() {
        // Time-limit events end the run only in par mode; other modes ignore them.
        if (Options.getMode() == Options.MODE_PARTIME) {
            eventMaxShotsReached();
            alarm.play();
        }
    }


    /**
     * The back key asks for confirmation instead of leaving right away.
     */
    public void onBackPressed() {
        exit();
    }

}
