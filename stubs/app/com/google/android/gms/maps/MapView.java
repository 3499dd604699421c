/*
 * Stand-in for the Google Maps SDK class of this name (Google Play services cannot run here, so
 * the real MapView never calls onMapReady). It keeps what the app gives it and draws nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As in the real SDK: the map surface (id 1) and the my-location button (id 2) share a
        // RelativeLayout inside the MapView.
        RelativeLayout holder = new RelativeLayout(context);
        View surface = new View(context);
        surface.setId(1);
        holder.addView(surface, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView myLocation = new ImageView(context);
        myLocation.setId(2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.addView(myLocation, params);
        addView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Calls back on the main thread once the current work there is done, as the SDK does, unless
     * the map has left the screen by then.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            public void run() {
                if (isAttachedToWindow()) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
