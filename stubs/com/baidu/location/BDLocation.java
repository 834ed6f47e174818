// Stands in for the Baidu location SDK (com.baidu.location; it needs native code that cannot load here): small
// working replacement, one fix as LocationClient reports it. locType is 61 for a GPS fix, 161 for any other
// provider's and 62 when no fix can be had (no permission or no provider on). The address parts are "" when
// Android's Geocoder knows none; poiList holds the one place Geocoder names there ("" when it names none).
package com.baidu.location;

import java.util.List;

public class BDLocation {

    int locType;
    double latitude;
    double longitude;
    float radius;
    float direction;
    String addrStr = "";
    String province = "";
    String city = "";
    String district = "";
    List<Poi> poiList;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
