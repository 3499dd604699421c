/*
 * Stand-in for the Google Maps SDK class of this name (Google Play services cannot run here, so
 * the real MapView never calls onMapReady). It keeps what the app gives it and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
