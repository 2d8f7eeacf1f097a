/*
 * Sends GPS fixes to the listener. The constructor hands over the last known fix at once, and
 * startLocationUpdates registers this tracker for live fixes, each forwarded unchanged through
 * onLocationChanged. stop and destroy unregister it. Without location permission, the
 * SecurityException is swallowed and no fix arrives. When GPS is off, the user is asked only once
 * per tracker, and the caller has to call startLocationUpdates again after returning from the
 * settings screen.
 */
package com.normefen.ais.aismotp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * GPS updates for the activity's listener; when GPS is off it offers the location settings
 * (request 2001).
 */
public class LocationTracker implements LocationListener {
    private final Activity activity;
    private final LocationUpdateListener listener;
    private final LocationManager locationManager;
    /**
     * Once set it stays set, so a cancelled prompt is not shown again by this tracker; later calls
     * with GPS off simply return.
     */
    private boolean askedForGps = false;

    public LocationTracker(Activity activity, LocationUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) listener.onLocationChanged(last);
        } catch (SecurityException e) {
            // no location permission: the data goes without a location
        }
    }

    public void startLocationUpdates() {
        // With GPS disabled nothing is registered, so no fixes arrive until startLocationUpdates
        // runs again after GPS is turned on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!askedForGps) askForGps();
            return;
        }
        try {
            // Asks for a fix at most every 1000 ms with no minimum distance, so a phone standing
            // still still gets fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // no location permission: the data goes without a location
        }
    }

    private void askForGps() {
        askedForGps = true;
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.gpssettings))
                .setMessage(activity.getString(R.string.gpssettingsnotactive))
                .setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started under request 2001, so the activity's
                        // result handler can call startLocationUpdates again.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2001);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .show();
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    public void destroy() {
        // Same as stop: this tracker holds no other resource to release.
        stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }
}
