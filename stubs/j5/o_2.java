// Stand-in for the Flutter engine's permission-result listener interface.
package j5;

public interface o_2 {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
