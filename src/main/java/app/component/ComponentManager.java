/*
 * Contract for listing components as strings and setting a component's enabled state, a change
 * that may throw ComponentException.
 */
package app.component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentManager {
    List<String> listComponents();
    void setComponentEnabled(Context ctx, ComponentName component, int state)
            throws ComponentException;
}
