package com.evtenex;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main (UI) thread: at once when called there, otherwise posted to it,
 * so the audio threads can touch views.
 */
public class UiThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // Running inline on the main thread keeps the command in order with its caller instead of
        // deferring it to a later loop turn.
        if (Looper.myLooper() == Looper.getMainLooper()) command.run();
        else handler.post(command);
    }
}
