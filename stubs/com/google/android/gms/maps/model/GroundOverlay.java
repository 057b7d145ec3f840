/* Stand-in for Google Maps (play-services-maps): an image laid on a stand-in GoogleMap. */
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final BitmapDescriptor image;
    private final LatLngBounds bounds;

    /** Made by GoogleMap.addGroundOverlay from the options. */
    public GroundOverlay(GroundOverlayOptions options) {
        if (options.image == null || options.bounds == null) {
            throw new IllegalArgumentException("Options doesn't have an image and a position set.");
        }
        this.image = options.image;
        this.bounds = options.bounds;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }
}
