/*
 * Turns a confirmed watch location into the location line and coordinate line shown on the
 * geography screen. A null location gives the placeholder "--" with no coordinate. Otherwise the
 * name is compacted and the coordinate comes from the per-user stored text for the location's
 * hash. If that text is empty, the coordinate falls back to the longitude.
 */
package com.zalvato.threeendapp.ui

import android.content.Context
import com.zalvato.threeendapp.core.watch.ThreeEndWatchLocationCoordinate
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge

internal object GeographyLocationText {
    const val LOCATION_LABEL = "地点："

    data class Rows(
        val locationLine: String,
        val coordinateLine: String
    )

    fun rows(
        context: Context,
        userId: String,
        confirmed: AwakeFlame2DataBridge.WatchConfirmedLocationClock?
    ): Rows {
        /**
         * With no confirmed location the coordinate text is never looked up.
         */
        if (confirmed == null) {
            return Rows(
                locationLine = LOCATION_LABEL + "--",
                coordinateLine = ""
            )
        }
        /**
         * Only a blank name becomes "--". A name made only of separators keeps its original text.
         */
        val location = compactLocationDisplay(confirmed.locationName).ifEmpty { "--" }
        return Rows(
            locationLine = LOCATION_LABEL + location,
            coordinateLine = coordinateText(context, userId, confirmed)
        )
    }

    fun coordinateText(
        context: Context,
        userId: String,
        confirmed: AwakeFlame2DataBridge.WatchConfirmedLocationClock
    ): String {
        // A failing lookup counts as having no stored coordinate.
        val cached = runCatching {
            ThreeEndWatchLocationCoordinate.text(context, userId, confirmed.locationHash)
        }.getOrDefault("")
        if (cached.isNotEmpty()) {
            return cached
        }
        val raw = confirmed.longitude.trim()
        // For example, longitude " 116.4 " gives "经116.4", and a blank longitude gives an empty
        // line.
        return if (raw.isEmpty()) "" else "经$raw"
    }

    // Drops empty and consecutive duplicate "·"-separated parts of a location name.
    internal fun compactLocationDisplay(value: String?): String {
        val text = value?.trim().orEmpty()
        // Names with no separator are returned trimmed but otherwise unchanged.
        if (text.isEmpty() || !text.contains("·")) {
            return text
        }
        val output = StringBuilder()
        var previous = ""
        text.split("·").forEach { rawPart ->
            val part = rawPart.trim()
            // previous changes only when a part is appended, so "A··A" becomes "A".
            if (part.isNotEmpty() && part != previous) {
                if (output.isNotEmpty()) {
                    output.append("·")
                }
                output.append(part)
                previous = part
            }
        }
        // If every part is empty, as in "·", the trimmed input is returned instead of an empty
        // string.
        return output.toString().ifEmpty { text }
    }
}
