/*
 * Lets native code hand work to the UI thread. Each Run bumps an atomic counter and posts a task
 * that calls the native RunPendingRunnables and then decrements it. Flush spins until every posted
 * task has finished, so it must not be called on the UI thread, where those tasks run.
 */
package com.pelrivia.android;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadScheduler {

    private Activity mainActivity;
    private long peer;
    private AtomicInteger runnablesCount = new AtomicInteger(0);

    ThreadScheduler(Activity mainActivity, long peer) {
        this.mainActivity = mainActivity;
        this.peer = peer;
    }

    public void Flush() {
        while(runnablesCount.get() > 0) {
            // Wait
        }
    }

    public void Run() {
        runnablesCount.incrementAndGet();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RunPendingRunnables();
                runnablesCount.decrementAndGet();
            }
        });
    }

    public native void RunPendingRunnables();

}
