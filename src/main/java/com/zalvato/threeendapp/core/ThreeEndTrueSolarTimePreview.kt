/*
 * Converts a standard clock time to approximate apparent solar time at a given longitude,
 * correcting for the distance from the zone's reference meridian and an equation-of-time estimate.
 */
package com.zalvato.threeendapp.core

import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

object ThreeEndTrueSolarTimePreview {
    const val ALGORITHM_VERSION: String = "A483-TrueSolarTimeCalculator-v1"

    fun calculate(
        standardTime: LocalDateTime,
        longitude: Double,
        zoneId: ZoneId,
    ): LocalDateTime {
        val offsetSeconds = zoneId.rules
            .getOffset(standardTime.atZone(zoneId).toInstant())
            .totalSeconds
        // The meridian that corresponds to the zone's current offset, at 240 seconds per degree;
        // for example, an offset of +08:00 gives 28800 / 240 = 120 degrees east.
        val standardLongitude = offsetSeconds / 240.0
        val dayOfYear = standardTime.dayOfYear.toDouble()
        val b = (360.0 / 365.0) * (dayOfYear - 81.0)
        val equationOfTimeMinutes =
            9.87 * sin(Math.toRadians(2.0 * b)) -
                7.53 * cos(Math.toRadians(b)) -
                1.5 * sin(Math.toRadians(b))

        // Each degree of longitude is 4 minutes, so a place east of the meridian gets a negative
        // difference; at 116.4 degrees in +08:00 the longitude term is 4 * (120 - 116.4) = 14.4
        // minutes.
        val totalDiffMinutes =
            4.0 * (standardLongitude - longitude) - equationOfTimeMinutes
        val diffSeconds = (totalDiffMinutes * 60.0).roundToLong()
        // Subtracting the difference moves the time earlier for places west of the meridian and
        // later for places east of it.
        return standardTime.plusSeconds(-diffSeconds)
    }
}
