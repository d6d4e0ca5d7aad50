/*
 * Wraps a step in a self-reposting Runnable on the main looper; nothing in this class posts it or
 * sets running.
 */
package com.teldarel.anashed_mshary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every interval milliseconds on the main thread while running is set. The caller
 * posts task and sets running; the task posts itself again until running is cleared.
 */
public class ProgressBlinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;

    public ProgressBlinker(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Checked after the step, so once running is cleared a pending run happens at most
                // once more.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
