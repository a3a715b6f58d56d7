/*
 * Checks that ThreadScheduler runs work requested from a worker thread on the main thread, and
 * that Flush blocks until that work has run.
 */
package com.pelrivia.android;

import static com.pelrivia.android.HostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThreadSchedulerTest {

    @Test
    public void runsOnUiThreadAndFlushWaitsForAll() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records, for each RunPendingRunnables call, whether it ran on the main looper.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        ThreadScheduler scheduler = new ThreadScheduler(activity, 1) {
            @Override public void RunPendingRunnables() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
        };
        Thread worker = new Thread(() -> { scheduler.Run(); scheduler.Run(); });
        worker.start();
        worker.join();
        Thread flusher = new Thread(scheduler::Flush);
        flusher.start();
        // After 200 ms Flush is still blocked, because the main looper has not yet run the two
        // queued calls.
        flusher.join(200);
        assertTrue(flusher.isAlive());
        assertTrue(onMainThread.isEmpty());

        // idle() runs both calls on the main thread, which releases Flush; the 5 s join only
        // bounds the wait.
        idle();
        flusher.join(5000);
        assertFalse(flusher.isAlive());
        assertEquals(List.of(true, true), onMainThread);
    }
}
