/*
 * Adds test-provider bookkeeping to Robolectric's LocationManager shadow. addTestProvider records
 * a name in testProviders. Enabling a provider, setting a location on it or removing it first
 * requires that name, so each of these throws IllegalArgumentException until the provider is
 * added, and again after it is removed. A location that is set reaches listeners through
 * ShadowLocationManager.simulateLocation.
 */
package com.velvolia.pro.fakelocation

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/**
 * The device's test providers, which Robolectric's LocationManager leaves out: a test provider
 * reports the locations set on it as the provider's own, and an unknown one is refused as the
 * device refuses it. Registered for every test in robolectric.properties.
 */
@Implements(LocationManager::class)
class ShadowTestProviderLocationManager : ShadowLocationManager() {
    val testProviders = mutableSetOf<String>()

    @Implementation
    protected fun addTestProvider(
        provider: String, requiresNetwork: Boolean, requiresSatellite: Boolean, requiresCell: Boolean,
        hasMonetaryCost: Boolean, supportsAltitude: Boolean, supportsSpeed: Boolean, supportsBearing: Boolean,
        powerUsage: Int, accuracy: Int
    ) {
        testProviders.add(provider)
    }

    @Implementation
    protected fun setTestProviderEnabled(provider: String, enabled: Boolean) {
        require(provider in testProviders) { "Provider \"$provider\" unknown" }
        setProviderEnabled(provider, enabled)
    }

    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) {
        require(provider in testProviders) { "Provider \"$provider\" unknown" }
        require(location.isComplete) { "Incomplete location object" }
        // Copying leaves the caller's Location as it was, so a fix made for gps but set on a
        // provider named fake reaches listeners marked fake.
        simulateLocation(provider, Location(location).apply { this.provider = provider })
    }

    @Implementation
    protected fun removeTestProvider(provider: String) {
        // Set.remove returns false for an unknown name, so this one call both removes and checks,
        // and a second removal throws.
        require(testProviders.remove(provider)) { "Provider \"$provider\" unknown" }
    }
}
