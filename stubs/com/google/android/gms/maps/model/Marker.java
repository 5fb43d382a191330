// Stand-in for Google Play services maps' Marker: a point with a title and a tag on the
// (unrendered) map. showInfoWindow asks the map's InfoWindowAdapter for the window's view and
// keeps it; a click on that view goes to the map's OnInfoWindowClickListener, as a tap on the
// window does.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private Object tag;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * As on the real map, the adapter's getInfoWindow is asked first and getInfoContents when it
     * gives null. Only one marker shows its window at a time.
     */
    public void showInfoWindow() {
        map.onInfoWindowShown(this);
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindow = view;
        infoWindowShown = true;
        // Without an adapter, or when both adapter calls give null, no view is kept, so no
        // info-window click can reach the listener; Google Maps then shows its default window with
        // the title, and a tap on it does reach the listener.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleMap.OnInfoWindowClickListener listener = map.getOnInfoWindowClickListener();
                    if (listener != null) {
                        listener.onInfoWindowClick(Marker.this);
                    }
                }
            });
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            infoWindow.setOnClickListener(null);
            infoWindow = null;
        }
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
