/*
 * Stand-in for the Google Maps SDK class of this name (Google Play services cannot run here, so
 * the real MapView never calls onMapReady). It keeps what the app gives it and draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Always succeeds: 0 is the SDK's code for success. */
    public static int initialize(Context context) {
        return 0;
    }
}
