// Stand-in for Play Services' Marker: a point kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * The position is fixed at construction, unlike a Play Services marker, which setPosition can
     * move.
     */
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
