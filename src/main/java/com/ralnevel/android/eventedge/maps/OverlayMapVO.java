/*
 * Holds one ground overlay for a Google map: an id, the LatLngBounds the image covers, the image
 * reference and a center LatLng, each set and read through plain accessors.
 */
package com.ralnevel.android.eventedge.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * One ground overlay image of a Google map (an event_map_overlay_images row).
 */
public class OverlayMapVO {

    private int overlayId;
    private LatLngBounds overlayBounds;
    private String image;
    /**
     * The center is stored on its own and is not derived from overlayBounds here, so callers
     * setting both must keep them consistent.
     */
    private LatLng latLngCenter;

    public void setOverlayId(int overlayId) {
        this.overlayId = overlayId;
    }

    public LatLngBounds getOverlayBounds() {
        return overlayBounds;
    }

    public void setOverlayBounds(LatLngBounds overlayBounds) {
        this.overlayBounds = overlayBounds;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public LatLng getLatLngCenter() {
        return latLngCenter;
    }

    public void setLatLngCenter(LatLng latLngCenter) {
        this.latLngCenter = latLngCenter;
    }
}
