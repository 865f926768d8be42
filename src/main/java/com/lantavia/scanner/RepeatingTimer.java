package com.lantavia.scanner;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTimer extends Timer {

    /**
     * new Handler() binds to the Looper of the constructing thread, so the timer must be built on
     * a thread that has one. Ticks run on that thread.
     */
    private Handler handler = new Handler();
    private Listener listener;

    private int repeatCount;
    private int runCount;
    private long totalDurationMs;

    public interface Listener {
        void onTick(int count);
    }

    public RepeatingTimer(int repeatCount, long totalDurationMs, Listener listener) {
        this.repeatCount = repeatCount;
        this.totalDurationMs = totalDurationMs;
        this.listener = listener;
    }

    public void start() {
        runCount = 1;

        // The first tick fires at once, then every totalDurationMs / repeatCount ms. For example,
        // 5000 ms over 10 repeats gives 500 ms. A repeatCount of 0 throws ArithmeticException; a
        // period that rounds to 0 is raised to 1 ms, which schedule requires.
        schedule(new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    public void run() {

                        if (listener != null) {
                            listener.onTick(runCount);

                            runCount++;

                            // runCount starts at 1 and the timer cancels once it reaches or
                            // passes repeatCount, so onTick sees 1 to repeatCount - 1, or 1 alone
                            // for a repeatCount below 2. For example, repeatCount 5 gives 4 ticks.
                            if (runCount >= repeatCount) {
                                RepeatingTimer.this.cancel();
                            }
                        }
                        else {
                            // Without a listener the timer stops on its first tick.
                            RepeatingTimer.this.cancel();
                        }
                    }
                });
            }
        }, 0, Math.max(1, totalDurationMs / repeatCount));
    }

    public int getRunCount() {
        return runCount;
    }
}
