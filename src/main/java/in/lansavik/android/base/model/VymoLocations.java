package in.lansavik.android.base.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of locations that starts empty rather than null.
 */
public class VymoLocations {
    private List<VymoLocation> locations = new ArrayList<>();

    public List<VymoLocation> getLocations() {
        return locations;
    }
}
