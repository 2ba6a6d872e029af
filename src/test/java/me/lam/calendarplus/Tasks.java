package me.lam.calendarplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Usage: call Tasks.idle() first in a test (or its @Before) and after every call that starts background work or a service. */
public final class Tasks {

    private static final Queue<Runnable> queued = new ConcurrentLinkedQueue<>();
    private static Application application;

    /**
     * From the first call on, a test's AsyncTasks queue here and run on the calling thread; tasks
     * started before it (the application's own) are waited for. Returns when the service threads,
     * the queue, the pool and the main looper are all quiet. Tasks a previous test left are dropped.
     */
    public static void idle() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            queued.clear();
        }
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = queued.poll();
            if (task != null) {
                task.run();
                quiet = 0;
                continue;
            }
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
