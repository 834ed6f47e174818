// Stands in for the Baidu location SDK (com.baidu.location; it needs native code that cannot load here): small
// working replacement, the client's settings. The scan span is the interval between fixes, openGps adds the GPS
// provider, isNeedAddress asks Android's Geocoder for the address. The coordinates are those Android gives
// (WGS-84) whatever coorType names; the mode is not used.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    public boolean openGps;
    public boolean isNeedAddress;
    private int scanSpan;
    private String coorType = "";
    private LocationMode locationMode = LocationMode.Hight_Accuracy;

    public int getScanSpan() {
        return scanSpan;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
