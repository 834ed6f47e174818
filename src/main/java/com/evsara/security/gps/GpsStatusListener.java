/*
 * Callbacks for GPS start, satellite counts, fix gained or lost, and stop.
 */
package com.evsara.security.gps;

public interface GpsStatusListener {

    void onStart();

    void onSignalStrength(int usedSatellites, int totalSatellites);

    void onFixed();

    void onUnFixed();

    void onStop();
}
