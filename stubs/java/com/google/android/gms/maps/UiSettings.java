package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK UI settings (see GoogleMap): kept flags; the map view stand-in
 * lets the user drag the camera only while scroll gestures are enabled.
 */
public final class UiSettings {
    private boolean mCompass = true, mMapToolbar = true, mMyLocationButton = true, mIndoorLevelPicker = true;
    private boolean mScrollGestures = true, mZoomGestures = true, mTiltGestures = true, mRotateGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPicker = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGestures = mZoomGestures = mTiltGestures = mRotateGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGestures;
    }
}
