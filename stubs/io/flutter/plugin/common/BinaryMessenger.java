// Stand-in for the Flutter engine's BinaryMessenger; messages are routed in memory as MethodCalls.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the native handler for a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from native code to the Dart side; callback may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
