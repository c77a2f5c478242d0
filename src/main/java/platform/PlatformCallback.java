package platform;

/** Receives platform events passed to EngineBridge.setHandler. */
public interface PlatformCallback {
    void onPlatformEvent(int mask, String payload);
}
