// Stand-in for the Flutter engine's activity-result listener interface.
package j5;

import android.content.Intent;

public interface l_2 {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
