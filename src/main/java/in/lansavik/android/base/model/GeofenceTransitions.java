/*
 * Wraps a list of transitions that starts empty and is never replaced.
 */
package in.lansavik.android.base.model;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitions {
    private List<GeofenceTransition> transitons = new ArrayList<>();

    /**
     * Returns the live list, so callers add and clear entries on it directly.
     */
    public List<GeofenceTransition> getTransitions() {
        return transitons;
    }
}
