// Stand-in for the Flutter engine's DartExecutor: routes channel messages in memory and plays the
// Dart side (the start script and tests call native handlers and script Dart's answers here).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {

    /** One native-to-Dart call. */
    public static final class Received {
        public final String channel;
        public final String method;
        public final Object arguments;

        public Received(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    /** Every native-to-Dart call, in order. */
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** Optional; called for each native-to-Dart call. */
    public volatile Consumer<Received> listener;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Consumer<MethodChannel.Result>> answers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        Received r = new Received(channel, call.method, call.arguments);
        received.add(r);
        Consumer<Received> l = listener;
        if (l != null) {
            l.accept(r);
        }
        if (callback != null) {
            Consumer<MethodChannel.Result> answer = answers.get(call.method);
            if (answer == null) {
                callback.success(null);
            } else {
                answer.accept(callback);
            }
        }
    }

    // ---- Dart side ----

    /** Dart invokes a method on a channel; the native handler (if any) answers through reply. */
    public void callNative(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Dart answers success(value) when native code invokes method. */
    public void answer(String method, Object value) {
        answers.put(method, result -> result.success(value));
    }

    /** Dart answers with an error when native code invokes method. */
    public void answerError(String method, String code) {
        answers.put(method, result -> result.error(code, null, null));
    }

    /** Dart has no handler for method. */
    public void answerNotImplemented(String method) {
        answers.put(method, MethodChannel.Result::notImplemented);
    }
}
