// Stand-in for Play services' fused location client: answers with LocationManager's last known fix (GPS, then network); a current-location request without one waits until cancelled.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Resolves at once with the last known fix; without one it waits for a fix, which never comes here, until the token cancels it. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        Location fix = lastKnownLocation();
        return (fix != null) ? Tasks.forResult(fix) : new TaskCompletionSource<Location>(token).getTask();
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastKnownLocation());
    }

    /** Throws SecurityException without a location permission, as the real client does. */
    private Location lastKnownLocation() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("No location permission granted");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return (gps != null) ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
