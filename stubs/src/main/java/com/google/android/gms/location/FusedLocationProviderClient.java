/*
 * Stand-in for Play services' FusedLocationProviderClient, built on Android's own LocationManager:
 * requestLocationUpdates listens to the GPS and network providers (those that exist) with one
 * LocationListener per callback, on the given looper, and passes every fix on to the callback
 * (the request's interval is a wish, as with the fused provider, not a floor, so no fix is held
 * back). Without any location permission the request throws a SecurityException, as Play
 * services does; the GPS provider needs ACCESS_FINE_LOCATION, the network provider fine or coarse. Requesting again with the same
 * callback replaces its earlier request; removeLocationUpdates stops it.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public synchronized void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || callback == null) return;
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!coarse) throw new SecurityException("No location permission");
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> providers = manager.getAllProviders();
        boolean requested = false;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers == null || !providers.contains(provider)) continue;
            if (LocationManager.GPS_PROVIDER.equals(provider) && !fine) continue;
            try {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
                requested = true;
            } catch (SecurityException | IllegalArgumentException e) {
                // Not allowed or not available: this provider contributes no fixes.
            }
        }
        if (requested) listeners.put(callback, listener);
    }

    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener == null) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(listener);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
