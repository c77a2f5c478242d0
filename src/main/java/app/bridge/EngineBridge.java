/*
 * Contract for binding to a FlutterJNI engine, taking a platform callback, posting masked events
 * and reading strings by id and key.
 */
package app.bridge;

import platform.PlatformCallback;

import io.flutter.embedding.engine.FlutterJNI;

public interface EngineBridge {
    void attach(FlutterJNI flutterJNI);

    void detach();

    void setHandler(PlatformCallback handler);

    void notifyEvent(int mask, String format);

    String resolveString(int id, String key);

    boolean hasEntry(int id, String key);
}
