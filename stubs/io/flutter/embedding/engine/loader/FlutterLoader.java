// Stand-in for the Flutter engine's FlutterLoader: initialization is one background task that
// only records the thread it ran on.
package io.flutter.embedding.engine.loader;

import android.content.Context;

import app.engine.Logger;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class FlutterLoader {
    private static final String TAG = "FlutterLoader";

    private final FlutterJNI flutterJNI;
    private final ExecutorService executor;
    private Future<String> initialization;

    public FlutterLoader(FlutterJNI flutterJNI, ExecutorService executor) {
        this.flutterJNI = flutterJNI;
        this.executor = executor;
    }

    /** Submits the initialization task on the first call; later calls do nothing. */
    public synchronized void startInitialization(Context appContext) {
        if (initialization != null) {
            return;
        }
        Logger.logInfo(TAG, "startInitialization");
        initialization = executor.submit(() -> {
            String name = Thread.currentThread().getName();
            Logger.logInfo(TAG, "initialized on " + name);
            return name;
        });
    }

    /** Waits for the initialization task and returns its thread's name; null if not started or failed. */
    public String initializationThreadName() {
        Future<String> task;
        synchronized (this) {
            task = initialization;
        }
        if (task == null) {
            return null;
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.logErrorWithThrowable(TAG, "initialization interrupted", e);
            return null;
        } catch (ExecutionException e) {
            Logger.logErrorWithThrowable(TAG, "initialization failed", e.getCause());
            return null;
        }
    }
}
