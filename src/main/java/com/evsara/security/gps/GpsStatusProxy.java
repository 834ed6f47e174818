/*
 * Merges the system's satellite status into one set of GpsStatusListener callbacks through a
 * single shared instance. register uses GnssStatus.Callback where the SDK offers it and the older
 * GpsStatus.Listener otherwise. The GNSS callback feeds its start, stop and first-fix events into
 * the older listener's switch, so both paths drive the same fixed flag. That flag rises on a first
 * fix or on notifyLocation, which also records the time of the last location. It falls when GPS
 * stops or when a satellite report comes more than FIX_TIMEOUT after that time.
 */
package com.evsara.security.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the system's GPS status to the GpsStatusListeners: start and stop, the satellites used
 * in the fix and seen, and whether a fix is held (a location came in within FIX_TIMEOUT).
 */
public class GpsStatusProxy {

    /**
     * A satellite report more than 10000 ms after the last notifyLocation marks the fix lost: with
     * a location at t=0, a report at t=10001 ms unfixes, while one at t=10000 does not.
     */
    private static final long FIX_TIMEOUT = 10000;

    private static GpsStatusProxy instance;

    private final LocationManager locationManager;
    private final List<GpsStatusListener> listeners = new ArrayList<>();
    /**
     * Starts at 0, so before the first location every satellite report finds the timeout passed.
     */
    private long lastLocationTime = 0;
    private boolean fixed = false;

    private final GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @SuppressLint("MissingPermission")
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    for (GpsStatusListener listener : listeners) listener.onStart();
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    setFixed(false);
                    for (GpsStatusListener listener : listeners) listener.onStop();
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    setFixed(true);
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    GpsStatus status = locationManager.getGpsStatus(null);
                    // A null status skips this report entirely: no counts reach the listeners and
                    // no timeout check runs.
                    if (status == null) break;
                    int inUse = 0;
                    int visible = 0;
                    for (GpsSatellite satellite : status.getSatellites()) {
                        visible++;
                        if (satellite.usedInFix()) inUse++;
                    }
                    for (GpsStatusListener listener : listeners) listener.onSignalStrength(inUse, visible);
                    if (System.currentTimeMillis() - lastLocationTime > FIX_TIMEOUT) setFixed(false);
                    break;
            }
        }
    };

    // Android 7+ reports the same through GnssStatus (GpsStatus is refused from Android 12 on to apps that target it)
    private final GnssStatus.Callback gnssCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new GnssStatus.Callback() {
        @Override
        public void onStarted() {
            statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        }

        @Override
        public void onStopped() {
            statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int inUse = 0;
            // Satellites are read by index from 0 to getSatelliteCount()-1, and the total is
            // passed as the visible count, as in the older path.
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) inUse++;
            }
            for (GpsStatusListener listener : listeners) listener.onSignalStrength(inUse, status.getSatelliteCount());
            if (System.currentTimeMillis() - lastLocationTime > FIX_TIMEOUT) setFixed(false);
        }
    };

    private GpsStatusProxy(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GpsStatusProxy getInstance(Context context) {
        // Only the application context is used, so the single instance does not hold on to an
        // activity.
        if (instance == null) instance = new GpsStatusProxy(context.getApplicationContext());
        return instance;
    }

    public void addListener(GpsStatusListener listener) {
        // A listener that is already in the list is not added again, so it hears each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @SuppressLint("MissingPermission")
    public void register() {
        if (gnssCallback != null) locationManager.registerGnssStatusCallback(gnssCallback);
        else locationManager.addGpsStatusListener(statusListener);
    }

    public void unRegister() {
        if (gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
        else locationManager.removeGpsStatusListener(statusListener);
        // All listeners are dropped as well, so each must be added again before the next register.
        listeners.clear();
    }

    public void notifyLocation(Location location) {
        lastLocationTime = System.currentTimeMillis();
        setFixed(true);
    }

    private void setFixed(boolean fixed) {
        // Listeners hear only changes: a repeated fix or a repeated loss calls nothing.
        if (this.fixed == fixed) return;
        this.fixed = fixed;
        for (GpsStatusListener listener : listeners) {
            if (fixed) listener.onFixed();
            else listener.onUnFixed();
        }
    }
}
