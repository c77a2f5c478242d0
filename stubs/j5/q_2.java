// Stand-in for the Flutter engine's standard message codec; messages stay as Java objects, so it
// does no encoding.
package j5;

public class q_2 {
    public static final q_2 a = new q_2();
}
