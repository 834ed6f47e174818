// Stands in for the Baidu location SDK (com.baidu.location; it needs native code that cannot load here): small
// working replacement. start() asks Android's LocationManager for fixes (network and other providers, GPS too when
// the option's openGps is set) every scan span, hands the freshest last known fix and then each new one to the
// listeners on the main thread, with the address from Android's Geocoder when the option asks for it.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationClient {

    // one background thread for every client's address look-ups
    private static final ExecutorService GEOCODER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "geocoder");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener locationListener = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    // Baidu's indoor positioning: Android has nothing more to offer here
    public void startIndoorMode() {
    }

    // Baidu's foreground-service notification, which this replacement does not run
    public void disableLocInForeground(boolean removeNotification) {
    }

    public void start() {
        started = true;
        List<String> providers = new ArrayList<>();
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) ? option.openGps
                    : !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                providers.add(provider);
            }
        }
        try {
            Location last = null;
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, option.getScanSpan(), 0f, locationListener,
                        Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            }
            if (last != null) {
                deliver(last);
            } else if (providers.isEmpty()) {
                deliverNoFix();
            }
        } catch (SecurityException e) {
            deliverNoFix();
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(locationListener);
    }

    private void deliver(Location location) {
        BDLocation bdLocation = new BDLocation();
        bdLocation.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 61 : 161;
        bdLocation.latitude = location.getLatitude();
        bdLocation.longitude = location.getLongitude();
        bdLocation.radius = location.getAccuracy();
        bdLocation.direction = location.getBearing();
        bdLocation.poiList = Collections.singletonList(new Poi(""));
        if (!option.isNeedAddress || !Geocoder.isPresent()) {
            send(bdLocation);
            return;
        }
        GEOCODER.execute(() -> {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(
                        bdLocation.latitude, bdLocation.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    bdLocation.addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
                    bdLocation.province = orEmpty(address.getAdminArea());
                    bdLocation.city = orEmpty(address.getLocality());
                    bdLocation.district = orEmpty(address.getSubLocality());
                    bdLocation.poiList = Collections.singletonList(new Poi(orEmpty(address.getFeatureName())));
                }
            } catch (IOException | IllegalArgumentException e) {
                // no address: the fix goes out with empty address parts
            }
            send(bdLocation);
        });
    }

    private void deliverNoFix() {
        BDLocation bdLocation = new BDLocation();
        bdLocation.locType = 62;
        bdLocation.poiList = Collections.emptyList();
        send(bdLocation);
    }

    private void send(BDLocation bdLocation) {
        handler.post(() -> {
            if (!started) return;
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(bdLocation);
            }
        });
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
