// Stand-in for Play Services' MapFragment (the maps API this code calls is not served): a plain
// view that holds a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attach(view);
        return view;
    }

    public GoogleMap getMap() {
        // Never null here, even before onCreateView; Play Services returns null until the
        // fragment's view is ready.
        return map;
    }
}
