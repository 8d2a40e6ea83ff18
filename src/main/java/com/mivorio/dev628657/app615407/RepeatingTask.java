/*
 * Runs a task repeatedly on a Handler bound to the constructing thread's Looper. Each run is
 * followed by a repost intervalMs later, 500 ms by default; stop removes the pending repost and
 * clears running.
 */
package com.mivorio.dev628657.app615407;

import android.os.Handler;

public final class RepeatingTask
{
    boolean running;
    int intervalMs = 500;
    Runnable task;
    Runnable repeater;
    Handler handler;


    public RepeatingTask(Runnable task) {
        this.task = task;
        repeater = new Runnable() {

            @Override
            public final void run()
            {
                // A null task ends the cycle without a repost.
                if (RepeatingTask.this.task == null)
                    return;
                RepeatingTask.this.task.run();
                handler.postDelayed(repeater, intervalMs);
            }
         };
        handler = new Handler();
    }


    public final void stop()
    {
        handler.removeCallbacks(repeater);
        running = false;
    }

}
