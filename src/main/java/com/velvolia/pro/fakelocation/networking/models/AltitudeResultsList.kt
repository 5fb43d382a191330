/*
 * Gson target for the elevation answer; a missing field keeps its default, null for results and
 * 0.0 for the numbers.
 */
package com.velvolia.pro.fakelocation.networking.models

/**
 * The elevation service's answer: {"results":[{"latitude":..,"longitude":..,"elevation":..}]}.
 */
class AltitudeResultsList {
    var results: List<AltitudeResult>? = null

    class AltitudeResult {
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        var elevation: Double = 0.0
    }
}
