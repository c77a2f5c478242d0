// Stand-in for the Flutter engine's standard message codec; messages stay as Java objects, so it
// does no encoding.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
