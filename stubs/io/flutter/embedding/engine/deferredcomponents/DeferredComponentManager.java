// Stand-in for the Flutter engine's deferred component manager; no component is ever deferred.
package io.flutter.embedding.engine.deferredcomponents;

public interface DeferredComponentManager {
}
