/*
 * Holds the four objects used to set up the Flutter engine: loader, optional deferred component
 * manager, JNI factory and executor. A single shared instance is built lazily through the builder
 * with every default filled in. The builder's fillDefaults keeps any field already set and creates
 * only the missing ones. It creates the JNI factory and executor before the loader, because the
 * loader is built from both.
 */
package app.engine;

import androidx.annotation.Nullable;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.deferredcomponents.DeferredComponentManager;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class EngineConfig {

    /**
     * Set to true on every getInstance call, including calls that only return the existing
     * instance.
     */
    public static boolean instanceCreated;

    public static EngineConfig instance;

    public FlutterLoader flutterLoader;

    public DeferredComponentManager deferredComponentManager;

    public ExecutorService executor;

    public FlutterJNI.Factory jniFactory;

    public EngineConfig(FlutterLoader flutterLoader,@Nullable DeferredComponentManager deferredComponentManager,FlutterJNI.Factory jniFactory,ExecutorService executor) {
        this.flutterLoader = flutterLoader;
        this.deferredComponentManager = deferredComponentManager;
        this.jniFactory = jniFactory;
        this.executor = executor;
    }

    public static EngineConfig getInstance() {
        // Set before the null check, so it records that getInstance was called, not that a new
        // instance was built.
        instanceCreated = true;
        // Built on the first call with all builder defaults; later calls return that same object.
        if (instance == null) {
            instance = new EngineConfigBuilder()
                        .build();
        }
        return instance;
    }

    @Nullable
    public DeferredComponentManager getDeferredComponentManager() {
        return deferredComponentManager;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public FlutterLoader getFlutterLoader() {
        return flutterLoader;
    }

    public FlutterJNI.Factory getJniFactory() {
        return jniFactory;
    }

    /**
     * EngineConfig構築Builder
     */
    public static final class EngineConfigBuilder {

        public DeferredComponentManager deferredComponentManager;
        public FlutterLoader flutterLoader;
        public FlutterJNI.Factory jniFactory;
        public ExecutorService executor;

        /**
         * Order matters: jniFactory and executor must exist before flutterLoader is built from
         * them. Fields assigned before build are kept. deferredComponentManager has no default and
         * stays null if unset.
         */
        public final void fillDefaults() {
            if(jniFactory == null) {
                jniFactory = new FlutterJNI.Factory();
            }
            if(executor == null) {
                // A cached pool creates threads on demand and reuses idle ones; each new thread is
                // named by WorkerThreadFactory.
                executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
            }
            if(flutterLoader == null) {
                 flutterLoader = new FlutterLoader(jniFactory.provideFlutterJNI(),executor);
            }
        }

        public EngineConfig build() {
            fillDefaults();
            return new EngineConfig(flutterLoader, deferredComponentManager, jniFactory, executor);
        }

        public class WorkerThreadFactory implements ThreadFactory {

            /**
             * Per-factory counter, so one pool's threads are named flutter-worker-0,
             * flutter-worker-1, and so on.
             */
            public int counter = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("flutter-worker-" + counter++);
                return thread;
            }
        }
    }
}
