/*
 * Callback interface that gets LocationTracker's last known fix as well as its live updates.
 */
package com.normefen.ais.aismotp;

import android.location.Location;

/**
 * Receives each location fix that LocationTracker gets.
 */
public interface LocationUpdateListener {
    void onLocationChanged(Location location);
}
