package com.evvelin.xcertplay.transport

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * The head unit's own position for the phone's maps: GPS fixes from [LocationManager], taken
 * while the phone asks for location reports (between [start] and [stop]).
 */
class Iap2LocationProvider(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    @Volatile
    private var latest: Location? = null

    @Volatile
    private var started = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            latest = location
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    /** False when there is no GPS or no permission to read it. */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(): Boolean {
        if (started) return true
        val locationManager = manager ?: return false
        if (appContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (!locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)) return false
        latest = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
        started = true
        return true
    }

    /** The newest fix, or null before the first one. */
    fun latest(): Location? = latest

    @Synchronized
    fun stop() {
        if (!started) return
        started = false
        manager?.removeUpdates(listener)
    }
}
