package com.melvalor.android.internal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class SafetyUtil {

    private static final String TAG = "Safety";

    public static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static final AtomicInteger sThreadCount = new AtomicInteger();
    private static final ExecutorService sBackgroundExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "melvalor-bg-" + sThreadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static boolean isOnMain() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertOnMain() {
        if (!isOnMain()) {
            assertFail(Logger.ERROR, "Not on main thread", null, false);
        }
    }

    /**
     * Logs a failed assertion. With showStack and no throwable, a stack trace of the call site is
     * logged too.
     */
    public static void assertFail(int level, String message, @Nullable Throwable throwable, boolean showStack) {
        if (throwable == null && showStack) {
            throwable = new Throwable("Call site");
        }
        Logger.log(level, TAG, throwable, message);
    }

    /**
     * Runs at once when already on main, otherwise posts to the main handler.
     */
    public static void runOnMain(Runnable runnable) {
        if (isOnMain()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }

    public static void runAsyncOnHandler(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    public static void runAfterDelay(long delayMillis, Handler handler, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * @return false when the background executor rejects the runnable
     */
    public static boolean runInBackground(Runnable runnable) {
        try {
            sBackgroundExecutor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public static void closeSafely(@Nullable Closeable closeable, boolean logErrors) {
        if (closeable == null) { return; }
        try {
            closeable.close();
        } catch (Exception e) {
            if (logErrors) {
                Logger.log(Logger.WARN, TAG, e, "Unable to close ", closeable.getClass().getName());
            }
        }
    }

    /**
     * Catches and logs anything thrown by runImpl().
     */
    public abstract static class SafeRunnable implements Runnable {
        @Override
        public final void run() {
            try {
                runImpl();
            } catch (Throwable t) {
                Logger.log(Logger.ERROR, TAG, t, "Exception in runnable");
            }
        }

        public abstract void runImpl();
    }

    /**
     * Holds its SafeRunnable weakly, so a posted instance does not keep the owner alive. Runs it
     * only while it is still reachable.
     */
    public static class WeakSafeRunnable implements Runnable {
        private final WeakReference<SafeRunnable> reference;

        public WeakSafeRunnable(SafeRunnable runnable) {
            reference = new WeakReference<>(runnable);
        }

        @Override
        public void run() {
            SafeRunnable runnable = reference.get();
            if (runnable != null) { runnable.run(); }
        }
    }

    /**
     * Posts a runnable after a delay on a handler. Firing does not cancel the timer: it counts as
     * started from restartWithDelay() until cancel().
     */
    public static class Timer {
        private final Handler handler;
        private final Runnable runnable;
        private volatile boolean started;

        public Timer(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        public void restartWithDelay(long delayMillis) {
            handler.removeCallbacks(runnable);
            started = true;
            handler.postDelayed(runnable, delayMillis);
        }

        public void cancel() {
            started = false;
            handler.removeCallbacks(runnable);
        }

        public boolean isCancelledOrNotStarted() {
            return !started;
        }
    }
}
