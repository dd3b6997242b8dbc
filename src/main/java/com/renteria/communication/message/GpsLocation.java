/*
 * Holds a three-coordinate position and how it was obtained, with chained setters and no range
 * checks.
 */
package com.renteria.communication.message;

public class GpsLocation {
    public static final int GPS_TYPE_NONE = 0; // 未定位
    public static final int GPS_TYPE_GPS = 1; // GPS定位
    public static final int GPS_TYPE_AGPS = 2; // 网络AGPS定位

    private double mGpsX;
    private double mGpsY;
    private double mGpsZ;

    /**
     * One of the GPS_TYPE_ values. As an int field it starts at 0, which equals GPS_TYPE_NONE, so
     * a new object reads as not located until setGpsType is called.
     */
    private int mGpsType;

    public double getGpsX() {
        return mGpsX;
    }

    public GpsLocation setGpsX(double gpsX) {
        mGpsX = gpsX;
        return this;
    }

    public double getGpsY() {
        return mGpsY;
    }

    public GpsLocation setGpsY(double gpsY) {
        mGpsY = gpsY;
        return this;
    }

    public double getGpsZ() {
        return mGpsZ;
    }

    public GpsLocation setGpsZ(double gpsZ) {
        mGpsZ = gpsZ;
        return this;
    }

    public int getGpsType() {
        return mGpsType;
    }

    public GpsLocation setGpsType(int gpsType) {
        mGpsType = gpsType;
        return this;
    }
}
