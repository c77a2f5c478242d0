// Stand-in for the Flutter engine's JNI handle; there is no native engine, so it holds nothing.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public FlutterJNI() {
    }

    public static class Factory {
        public FlutterJNI provideFlutterJNI() {
            return new FlutterJNI();
        }
    }
}
