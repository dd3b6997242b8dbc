/*
 * Merges fixes from the GPS and network location providers into one GpsLocation, which it creates
 * and keeps, and reports each update to a GpsLocationListener. GPS fixes take priority: network
 * callbacks change the shared position only while its type is not GPS (1). startGpsListener must
 * run before any callback, because it creates the position object and location manager that both
 * inner listeners use. stopGpsListener unregisters both and clears all state, including the
 * listener given to the constructor.
 */
package com.renteria.unit;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.renteria.communication.message.GpsLocation;

import java.util.List;

public class LocationHelper {
    private LocationManager mLocationMge;
    private GpsLocationListener mListener;
    private GpsLocation mGpsPos;

    public LocationHelper(GpsLocationListener listener) {
        mListener = listener;
    }

    // GPS type: 0 = none, 1 = GPS, 2 = network (AGPS)
    private LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Longitude goes to X, latitude to Y and altitude to Z; the same object is passed on
            // every call, so a receiver that keeps it sees later changes.
            mGpsPos.setGpsType(1);
            mGpsPos.setGpsX(location.getLongitude());
            mGpsPos.setGpsY(location.getLatitude());
            mGpsPos.setGpsZ(location.getAltitude());
            if (mListener != null) mListener.onChanged(mGpsPos);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Location location = mLocationMge.getLastKnownLocation(provider);
            if (location != null) {
                mGpsPos.setGpsType(1);
                mGpsPos.setGpsX(location.getLongitude());
                mGpsPos.setGpsY(location.getLatitude());
                mGpsPos.setGpsZ(location.getAltitude());
                if (mListener != null) mListener.onChanged(mGpsPos);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning GPS off resets the position to type 0 and zeros even if the network had a
            // fix, which lets later network updates take over again.
            mGpsPos.setGpsType(0);
            mGpsPos.setGpsX(0d);
            mGpsPos.setGpsY(0d);
            mGpsPos.setGpsZ(0d);
            if (mListener != null) mListener.onChanged(mGpsPos);
        }
    };

    /**
     * Handles the network provider, whose results are type 2 and never replace a GPS fix.
     */
    private LocationListener mAgpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // After one GPS fix sets type 1, network fixes are ignored until the GPS provider is
            // disabled.
            if (mGpsPos.getGpsType() != 1) {
                mGpsPos.setGpsType(2);
                mGpsPos.setGpsX(location.getLongitude());
                mGpsPos.setGpsY(location.getLatitude());
                mGpsPos.setGpsZ(location.getAltitude());
                if (mListener != null) mListener.onChanged(mGpsPos);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (mGpsPos.getGpsType() != 1) {
                Location location = mLocationMge.getLastKnownLocation(provider);
                if (location != null) {
                    mGpsPos.setGpsType(2);
                    mGpsPos.setGpsX(location.getLongitude());
                    mGpsPos.setGpsY(location.getLatitude());
                    mGpsPos.setGpsZ(location.getAltitude());
                    if (mListener != null) mListener.onChanged(mGpsPos);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (mGpsPos.getGpsType() != 1) {
                mGpsPos.setGpsType(0);
                mGpsPos.setGpsX(0d);
                mGpsPos.setGpsY(0d);
                mGpsPos.setGpsZ(0d);
                if (mListener != null) mListener.onChanged(mGpsPos);
            }
        }
    };

    /**
     * Both listeners are removed before registering, so calling this again does not register them
     * twice; an existing mGpsPos is kept across calls.
     */
    public void startGpsListener(Activity activity) {
        mLocationMge = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (mGpsPos == null) mGpsPos = new GpsLocation();
        mLocationMge.removeUpdates(mGpsListener);
        mLocationMge.removeUpdates(mAgpsListener);
        // GPS updates are requested only when the device lists a GPS provider, at most once per
        // 1000 ms and only after 1 meter of movement; the app needs location permission for these
        // calls.
        if (hasGpsDevice(activity)) mLocationMge.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 1, mGpsListener); // 1 second receive one, 1 meter to filter
        mLocationMge.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 1000, 1, mAgpsListener); // 1 second receive one, 1 meter to filter

        // Starts true so that a device without GPS prompts only by the network state; onOpenGps
        // fires only when both checked providers are off, which can never happen without a GPS
        // device.
        boolean isEnabled = true;
        if (hasGpsDevice(activity)) isEnabled = mLocationMge.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean is2GEnabled = mLocationMge.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isEnabled && !is2GEnabled && mListener != null) mListener.onOpenGps();
    }

    /**
     * Also drops the listener, which only the constructor sets, so this instance reports nothing
     * after it.
     */
    public void stopGpsListener() {
        if (mLocationMge != null) {
            mLocationMge.removeUpdates(mGpsListener);
            mLocationMge.removeUpdates(mAgpsListener);
        }
        mLocationMge = null;
        mListener = null;
        mGpsPos = null;
    }

    /**
     * Checks whether the GPS provider name is in the list of all providers, whether enabled or
     * not.
     */
    private boolean hasGpsDevice(Context context) {
        boolean isRegister = false;
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (mgr != null) {
            List<String> providers = mgr.getAllProviders();
            if (providers != null) {
                isRegister = providers.contains(LocationManager.GPS_PROVIDER);
            }
        }

        return isRegister;
    }

    /**
     * onChanged receives the shared position object, and onOpenGps fires from startGpsListener
     * when no checked provider is enabled.
     */
    public static interface GpsLocationListener {
        public void onChanged(GpsLocation gps);

        public void onOpenGps();
    }
}
