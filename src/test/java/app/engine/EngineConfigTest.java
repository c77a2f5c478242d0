package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.loader.FlutterLoader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;

import melvalorserver.MelvalorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class EngineConfigTest {
    @Test
    public void launchedEngineUsesTheSharedLoaderInitializedOnAWorker() throws Exception {
        final App app = App.launch(new MelvalorServer(new JSONObject("{}")));
        try {
            final FlutterLoader loader = app.activity.getFlutterEngine().getFlutterLoader();
            assertSame(EngineConfig.getInstance().getFlutterLoader(), loader);
            final String thread = loader.initializationThreadName();
            assertTrue(thread, thread.matches("flutter-worker-\\d+"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void builderKeepsSetFieldsAndNumbersWorkerThreads() throws Exception {
        final EngineConfig.EngineConfigBuilder builder = new EngineConfig.EngineConfigBuilder();
        final FlutterJNI.Factory factory = new FlutterJNI.Factory();
        final FlutterLoader loader = new FlutterLoader(factory.provideFlutterJNI(), null);
        builder.jniFactory = factory;
        builder.flutterLoader = loader;
        final EngineConfig config = builder.build();
        assertSame(factory, config.getJniFactory());
        assertSame(loader, config.getFlutterLoader());
        final CyclicBarrier barrier = new CyclicBarrier(2);
        final Callable<String> name = () -> {
            barrier.await();
            return Thread.currentThread().getName();
        };
        final Set<String> names = new TreeSet<>();
        for (Future<String> future : config.getExecutor().invokeAll(List.of(name, name))) names.add(future.get());
        config.getExecutor().shutdown();
        assertEquals(Set.of("flutter-worker-0", "flutter-worker-1"), names);
    }
}
