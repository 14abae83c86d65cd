/*
 * Stand-in for Play services' LocationCallback: MainActivity subclasses it to receive fixes.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
